/*
 * Shows a paged, filterable list of audits as cards that expand on tap, and lets the user open,
 * email or download each audit's report. Filter values come from the intent extras, or from the
 * saved state after a rotation, and GetAudits posts them with a page number to quonda/audits.php.
 * Each JSON page becomes Audit objects that AuditsAdapter inserts into the shared alAudits list.
 * Scrolling to the last row loads the next page of 25 until a shorter page sets iPageNo to 0. A
 * REFRESH_DATA local broadcast, heard only while the screen is resumed, clears the list and
 * reloads from page 1, and is held back through bReload while a load is running.
 */
package com.dradaza.manager;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;

import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dashboard extends HeaderFooter {

  // Globals
  private String sFromDate, sToDate, sCountry, sDefectRate, sVendor, sUnit, sBrand, sReportType, sAuditStage;
  /**
   * Search filters, read in onCreate, kept through rotation by onSaveInstanceState and sent
   * unchanged with every page request; a filter with no extra stays null.
   */
  private String sAuditResult, sAuditCode, sPo, sStyle, sStyleId, sAuditorId, sAuditor, sSearch;
  /**
   * Next page to request. Page 1 is the first; onPostExecute sets 0 after a short page, which
   * stops the scroll listener from loading more until a refresh resets it to 1.
   */
  private int iPageNo = 1;
  /**
   * bProcessing is true while a GetAudits task runs; bReload records a refresh broadcast that
   * arrived meanwhile, so the reload is replayed when the task finishes.
   */
  private boolean bProcessing = false, bReload = false;
  /**
   * Audit behind the last long-pressed card, set when the context menu is built and read when one
   * of its items is chosen.
   */
  private Audit objSelectedAudit = null;
  /**
   * The adapter and the GetAudits task both work on this one alAudits list, so clearing it here is
   * seen by the adapter.
   */
  protected RecyclerView rvAudits;
  protected ArrayList<Audit> alAudits;
  protected AuditsAdapter objAdapter;
  /**
   * The one card currently shown in its details form, or null when none is open. The adapter's
   * click listeners share it so that opening a card collapses the one opened before.
   */
  private LinearLayout llSelectedSummary = null, llSelectedDetails = null;
  
  
  
  // On create activity
  @Override
  public void onCreate(Bundle objBundle) {   
    // The layout must be set before any findViewById call below.
    super.onCreate(objBundle);
    setContentView(R.layout.dashboard);
    // Turns on crash collection and tags each report with the signed-in user's id, type and email
    // held in App.
    FirebaseCrashlytics oFiebase = FirebaseCrashlytics.getInstance();
    oFiebase.setCrashlyticsCollectionEnabled(true);
    oFiebase.setUserId(App.sUser);
    oFiebase.setCustomKey("UserType", App.sUserType);
    oFiebase.setCustomKey("Email", App.sEmail);
    
    // Get local variables
    ImageView ivDashboard = (ImageView) findViewById(R.id.ivDashboard);
    // Marks the dashboard entry of the shared header and footer as the current one.
    ivDashboard.setImageResource(R.drawable.dashboard2);
    
    // On screen rotation 
    if (objBundle != null) {
      // A non-null bundle means the activity is being recreated, for example after rotation. The
      // keys must match those written in onSaveInstanceState.
      sFromDate = objBundle.getString("FromDate");
      sToDate = objBundle.getString("ToDate");
      sCountry = objBundle.getString("Country");
      sDefectRate = objBundle.getString("DefectRate");
      sVendor = objBundle.getString("Vendor");
      sUnit = objBundle.getString("Unit");
      sBrand = objBundle.getString("Brand");
      sReportType = objBundle.getString("ReportType");
      sAuditStage = objBundle.getString("AuditStage");
      sAuditResult = objBundle.getString("AuditResult");
      sAuditCode = objBundle.getString("AuditCode");
      sPo = objBundle.getString("Po");
      sStyle = objBundle.getString("Style");
      sStyleId = objBundle.getString("StyleId");
      sAuditorId = objBundle.getString("AuditorId");
      sAuditor = objBundle.getString("Auditor");
      sSearch = objBundle.getString("Search");
    }
    else {
      // Get intent data
      Intent intent = getIntent();
      // On a fresh start the filters come from the launching intent; any extra that is absent
      // leaves its field null.
      sFromDate = intent.getStringExtra("FromDate");
      sToDate = intent.getStringExtra("ToDate");
      sCountry = intent.getStringExtra("Country");
      sDefectRate = intent.getStringExtra("DefectRate");
      sVendor = intent.getStringExtra("Vendor");
      sUnit = intent.getStringExtra("Unit");
      sBrand = intent.getStringExtra("Brand");
      sReportType = intent.getStringExtra("ReportType");
      sAuditStage = intent.getStringExtra("AuditStage");
      sAuditResult = intent.getStringExtra("AuditResult");
      sAuditCode = intent.getStringExtra("AuditCode");
      sPo = intent.getStringExtra("Po");
      sStyle = intent.getStringExtra("Style");
      sStyleId = intent.getStringExtra("StyleId");
      sAuditorId = intent.getStringExtra("AuditorId");
      sAuditor = intent.getStringExtra("Auditor");
      sSearch = intent.getStringExtra("Search");
      try {
        // Jumps straight to the report of one audit when an audit code is given and the
        // AuditReport extra is "Y". A missing AuditReport extra makes equalsIgnoreCase throw, and
        // the empty catch then skips the jump.
        if (sAuditCode != null && !sAuditCode.equals("") && intent.getStringExtra("AuditReport").equalsIgnoreCase("Y")) {
          Intent nextScreen = new Intent(getApplicationContext(), AuditReport.class);
          nextScreen.putExtra("AuditCode", sAuditCode);
          startActivity(nextScreen);
          // Clearing the code after the jump means the list that loads next is not narrowed to
          // that single audit.
          sAuditCode = "";
        }
      }
      catch (Exception e) { }
    }
      
    // Initialize local variables
    rvAudits = (RecyclerView) findViewById(R.id.rvAudits);
    // The adapter keeps a reference to this same list, so the list and the adapter must be created
    // together.
    alAudits = new ArrayList<Audit>(); 
    objAdapter = new AuditsAdapter(this, alAudits);
    rvAudits.setHasFixedSize(false);
    rvAudits.setAdapter(objAdapter);
    // Declared final so that the scroll listener below can read item counts and positions from it.
    final LinearLayoutManager llManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    rvAudits.setLayoutManager(llManager);
    
    // On scroll captures next page
    rvAudits.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int iX, int iY) {
        // Only downward scrolls (iY > 0) with a connection can start a page load; offline, only
        // the cached first page is available.
        if (Common.checkInternetConnection(getBaseContext()) && iY > 0) {
          LinearLayout llLoading = (LinearLayout) findViewById(R.id.llLoading); 
          // The last row is visible when visible count plus first visible position equals the
          // total. For example, 5 visible rows starting at position 20 in a list of 25 means row
          // 24 is on screen.
          int iVisibleItemCount = llManager.getChildCount();
          int iTotalItemCount = llManager.getItemCount();
          int iFirstVisibleItem = llManager.findFirstVisibleItemPosition();
          // A page is requested only while iPageNo is at least 1 (pages remain) and the loading
          // bar is hidden. The visible bar blocks duplicate requests during fast scrolling until
          // onPostExecute hides it again.
          if (iVisibleItemCount + iFirstVisibleItem == iTotalItemCount && iTotalItemCount > 0 && iPageNo >= 1 && llLoading.getVisibility() != View.VISIBLE) {
            llLoading.setVisibility(View.VISIBLE); 
            // "N" loads the page without the modal progress box; the inline loading bar is shown
            // instead.
            new GetAudits("N").execute(new String[0]);
          }
        }
      }
    });
    
    // Initialize on load
    new GetAudits("Y").execute(new String[0]); 
  }
  
  
  
  // On resume activity
  @Override
  protected void onResume() {
    // Monitor the refresh_data broadcast
    super.onResume();
    // An empty user means the session has ended, so the screen closes instead of showing data.
    if (App.sUser.equalsIgnoreCase(""))
      finish();
    // The receiver is registered only while the activity is resumed, so refresh broadcasts sent
    // while it is paused are missed.
    LocalBroadcastManager.getInstance(this).registerReceiver(brRefreshData, new IntentFilter("REFRESH_DATA"));
    // brRefreshData reloads only when this value is "Dashboard"; onPause clears it.
    App.sCurrentActivity = "Dashboard";  
  }
  
  
  // On pause activity
  @Override
  protected void onPause() {
    super.onPause();
    // Unregistering a receiver that was never registered throws, and the empty catch ignores it.
    try { LocalBroadcastManager.getInstance(this).unregisterReceiver(brRefreshData); }
    catch(Exception e) { }
    App.sCurrentActivity = "";
  }
  
  
  // On save instance save local variables
  @Override
  public void onSaveInstanceState(Bundle objBundle) {
    // The keys written here are the ones onCreate reads back from the bundle.
    objBundle.putString("FromDate", sFromDate);
    objBundle.putString("ToDate", sToDate);
    objBundle.putString("Country", sCountry);
    objBundle.putString("DefectRate", sDefectRate);
    objBundle.putString("Vendor", sVendor);
    objBundle.putString("Unit", sUnit);
    objBundle.putString("Brand", sBrand);
    objBundle.putString("ReportType", sReportType);
    objBundle.putString("AuditStage", sAuditStage);
    objBundle.putString("AuditResult", sAuditResult);
    objBundle.putString("AuditCode", sAuditCode);
    objBundle.putString("Po", sPo);
    objBundle.putString("Style", sStyle);
    objBundle.putString("StyleId", sStyleId);
    objBundle.putString("AuditorId", sAuditorId);
    objBundle.putString("Auditor", sAuditor);
    objBundle.putString("Search", sSearch);
    // Called last so that the superclass saves its own view state into the same bundle.
    super.onSaveInstanceState(objBundle);
  }
  
  
  // Displays context menu
  @Override
  public void onCreateContextMenu(ContextMenu objContextMenu, View view, ContextMenu.ContextMenuInfo objContextMenuInfo) {
    super.onCreateContextMenu(objContextMenu, view, objContextMenuInfo);
    // The long-pressed view is a card summary whose Audit was tagged under the R.id.llAuditDetails
    // key in onBindViewHolder. Menus are registered only on those summaries, so the tag is there.
    objSelectedAudit = (Audit) view.getTag(R.id.llAuditDetails);
    objContextMenu.setHeaderTitle("Audit Code: " + objSelectedAudit.sAuditCode);
    // Both items use the view's id as item id, so onContextItemSelected tells them apart by title
    // text. The titles here and there must stay identical.
    objContextMenu.add(0, view.getId(), 0, "Email Report");
    objContextMenu.add(0, view.getId(), 0, "Download Report");
  }
  
  
  // Actions for context menu
  @Override
  public boolean onContextItemSelected(MenuItem objItem) {
    
    // Get the document
    if (objItem.getTitle().toString().equalsIgnoreCase("Download Report"))
      downloadReport(objSelectedAudit.sAuditCode);
    else if (objItem.getTitle().toString().equalsIgnoreCase("Email Report")) {
      // Opens the email screen for the audit that was long-pressed, passing its code, stage and
      // colour.
      Intent nextScreen = new Intent(getApplicationContext(), EmailReport.class);
      nextScreen.putExtra("AuditCode", objSelectedAudit.sAuditCode);
      nextScreen.putExtra("AuditStage", objSelectedAudit.sAuditStage);
      nextScreen.putExtra("Color", objSelectedAudit.sColor);
      nextScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
      nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(nextScreen);
    }
    // True marks the selection as handled, whichever item it was.
    return true;
  }
  

  
  
  // ###############################################################
  // ########## DEFINE AUDIT CLASS ##########
  // ###############################################################
  public class Audit implements Serializable, Comparable {
    /**
     * Holds one audit row as parsed from the server JSON. iIndex is the row's position in the
     * overall result, used for sorting. An iAudit of 0 marks the blank "no data" placeholder.
     */
    protected int iIndex, iAudit, iAuditor, iReportId, iVendorId, iBrandId; 
    protected String sAuditCode, sVendor, sPicture, sPo, sStyle, sBrand, sSeason;
    protected String sAuditStage, sAuditStageCode, sEtdRequired, sSampleSize, sDefects;
    protected String sDefective, sAql, sDr, sAuditResult, sAuditorId, sAuditDate, sAuditDir, sColor;

    

    
    // Constructors
    protected Audit() {
      // Builds the blank placeholder: every string is empty and every id 0. The iAudit value of 0
      // is what the adapter checks to choose the empty layout and to skip binding.
      this.iIndex = 0;
      this.iAudit = 0;
      this.sAuditCode = "";
      this.sVendor = "";
      this.sPicture = "";
      this.sPo = "";
      this.sStyle = "";
      this.sBrand = "";
      this.sSeason = "";
      this.sAuditStage = "";
      this.sAuditStageCode = "";
      this.sEtdRequired = "";
      this.sSampleSize = "";
      this.sDefects = "";
      this.sDefective = "";
      this.sAql = "";
      this.sDr = "";
      this.sAuditResult = "";
      this.sAuditorId = "";
      this.sAuditDate = "";
      this.sAuditDir = "";
      this.sColor = "";
      this.iAuditor = 0;
      this.iReportId = 0;
      this.iVendorId = 0;
      this.iBrandId = 0;
    }
    

    
    
    // Constructors
    protected Audit(int iIndex, int iAudit, String sAuditCode, String sVendor, String sPicture, 
                    String sPo, String sEtdRequired, String sStyle, String sBrand, String sSeason, 
                    String sAuditStage, String sAuditStageCode, String sSampleSize, String sDefects, String sDefective, 
                    String sAql, String sDr, String sAuditResult, String sAuditorId, String sAuditDate, 
                    String sAuditDir, String sColor, int iAuditor, int iReportId, int iVendorId, int iBrandId) {
      // The parameter order differs from the field order (sPo and sEtdRequired come before sStyle
      // here), so callers must follow this signature exactly.
      this.iIndex = iIndex;
      this.iAudit = iAudit;
      this.sAuditCode = sAuditCode;
      this.sVendor = sVendor;
      this.sPicture = sPicture;
      this.sPo = sPo;
      this.sStyle = sStyle;
      this.sBrand = sBrand;
      this.sSeason = sSeason;
      this.sAuditStage = sAuditStage;
      this.sAuditStageCode = sAuditStageCode;
      this.sEtdRequired = sEtdRequired;
      this.sSampleSize = sSampleSize;
      this.sDefects = sDefects;
      this.sDefective = sDefective;
      this.sAql = sAql;
      this.sDr = sDr;
      this.sAuditResult = sAuditResult;
      this.sAuditorId = sAuditorId;
      this.sAuditDate = sAuditDate;
      this.sAuditDir = sAuditDir;
      this.sColor = sColor;
      this.iAuditor = iAuditor;
      this.iReportId = iReportId;
      this.iVendorId = iVendorId;
      this.iBrandId = iBrandId;
    }

    

    // toString will return the audit code
    public String toString() {
      // Returns the audit code as the text form of the object.
      return this.sAuditCode;
    }
    

    
    // Compare audits based on the list index
    public int compareTo(Object objComparable) {
      // Throws ClassCastException if given anything other than an Audit.
      Audit objAudit = (Audit) objComparable;
      Integer iIndexA = this.iIndex;
      Integer iIndexB = objAudit.iIndex;
      // Orders by descending iIndex: for indexes 7 and 3, the audit with 7 sorts first.
      // onPostExecute reverses the sorted list afterwards, so rows end in ascending server order.
      if (iIndexA.intValue() > iIndexB.intValue())
        return -1;
      else if (iIndexA.intValue() == iIndexB.intValue())
        return 0;
      else
        return 1;
    }
    

  } // End Of Audit Class
  

  
  
  // ###############################################################
  // ########## DEFINE AUDIT ADAPTER CLASS ###############
  // ###############################################################
  public class AuditsAdapter extends RecyclerView.Adapter<AuditsAdapter.ViewHolder> {
    /**
     * The same list object as the activity's alAudits. The adapter and the activity change it in
     * place and never swap it for another list.
     */
    private List<Audit> lAudits;
    
    // RecyclerView Holder Class
    public class ViewHolder extends RecyclerView.ViewHolder {
      
      // Define global views
      private LinearLayout llSummary = null, llResult = null, llDetails = null; 
      /**
       * Every view is looked up once per holder. In the empty layout these ids do not exist and
       * the fields stay null, which is safe only because placeholder rows are never bound.
       */
      private TextView tvAuditCode = null, tvVendor = null, tvAuditCode2 = null, tvVendor2 = null;
      private TextView tvAuditResult = null, tvDefects = null, tvSampleSize = null, tvDr = null;
      private TextView tvStyle = null, tvBrand = null, tvSeason = null, tvPo = null; 
      private TextView tvAuditStage = null, tvEtdRequired = null;
      private Button btnAuditStage = null, btnAuditStage2 = null; 
      private ImageView ivPicture = null;
      private LinearLayout llResult2 = null, llPicture = null, llAuditDetails = null;
      
      
      // Constructor
      public ViewHolder(View v) {
        // Caches the child views of one card so that binding needs no further lookups.
        super(v);
        llSummary = (LinearLayout) v.findViewById(R.id.llSummary);
        llResult = (LinearLayout) v.findViewById(R.id.llResult);
        tvAuditCode = (TextView) v.findViewById(R.id.tvAuditCode);
        tvVendor = (TextView) v.findViewById(R.id.tvVendor);
        btnAuditStage = (Button) v.findViewById(R.id.btnAuditStage);
        llDetails = (LinearLayout) v.findViewById(R.id.llDetails);
        llResult2 = (LinearLayout) v.findViewById(R.id.llResult2);
        tvAuditCode2 = (TextView) v.findViewById(R.id.tvAuditCode2);
        tvAuditResult = (TextView) v.findViewById(R.id.tvAuditResult);
        tvDefects = (TextView) v.findViewById(R.id.tvDefects);
        tvSampleSize = (TextView) v.findViewById(R.id.tvSampleSize);
        tvDr = (TextView) v.findViewById(R.id.tvDr);
        tvVendor2 = (TextView) v.findViewById(R.id.tvVendor2);
        btnAuditStage2 = (Button) v.findViewById(R.id.btnAuditStage2);
        ivPicture = (ImageView) v.findViewById(R.id.ivPicture);
        llPicture = (LinearLayout) v.findViewById(R.id.llPicture);
        llAuditDetails = (LinearLayout) v.findViewById(R.id.llAuditDetails);
        tvStyle = (TextView) v.findViewById(R.id.tvStyle);
        tvBrand = (TextView) v.findViewById(R.id.tvBrand);
        tvSeason = (TextView) v.findViewById(R.id.tvSeason);
        tvPo = (TextView) v.findViewById(R.id.tvPo);
        tvAuditStage = (TextView) v.findViewById(R.id.tvAuditStage);
        tvEtdRequired = (TextView) v.findViewById(R.id.tvEtdRequired);
      }
    }
    
    
    
    // Constructor
    public AuditsAdapter(Context c, List<Audit> lAudits) {
      // The Context argument is not stored; inflation uses the parent's context instead.
      this.lAudits = lAudits;
    }
    
    
    
    // Create view holder base on the view
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // The parent's context is used so that the card takes the RecyclerView's theme.
      LayoutInflater oInflater = LayoutInflater.from(parent.getContext());
      // Each card layout holds both the collapsed summary and the expanded details.
      View v = oInflater.inflate(R.layout.dashboard_audit, parent, false);
      // When the list holds only the blank placeholder, the empty layout is used. This depends on
      // getItemViewType giving the placeholder a type of its own, so the holder is not reused for
      // a real row.
      if (alAudits.size() == 1 && alAudits.get(0).iAudit == 0)
        v = oInflater.inflate(R.layout.dashboard_empty, parent, false);
      // Each view type gets a holder of its own, so a holder made from the empty layout is only
      // ever used for the placeholder.
      return new ViewHolder(v);
    }

    
    
    // Fills card rows
    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(final ViewHolder vHolder, int pos) {
      // Rows whose iAudit is 0 are the placeholder, so the whole body is skipped and the empty
      // layout is left as inflated.
      Audit objAudit = lAudits.get(pos);
      if (objAudit.iAudit != 0 && objAudit != null) {
        
        // Summary backgrounds
        if (pos % 2 == 0)
          vHolder.llSummary.setBackgroundColor(Color.parseColor("#e7e7e7"));
        else
          vHolder.llSummary.setBackgroundColor(Color.parseColor("#f3f3f3"));
        // Result code "P" and "F" each get their own strip colour; any other code, including an
        // empty one, gets the third colour. The summary and details strips always match.
        if (objAudit.sAuditResult.equalsIgnoreCase("P")) {
          vHolder.llResult.setBackgroundColor(Color.parseColor("#83af00"));
          vHolder.llResult2.setBackgroundColor(Color.parseColor("#83af00"));
        }    
        else if (objAudit.sAuditResult.equalsIgnoreCase("F")) {
          vHolder.llResult.setBackgroundColor(Color.parseColor("#e40001"));
          vHolder.llResult2.setBackgroundColor(Color.parseColor("#e40001"));
        }         
        else {
          vHolder.llResult.setBackgroundColor(Color.parseColor("#fe7100"));
          vHolder.llResult2.setBackgroundColor(Color.parseColor("#fe7100"));
        }
                       
        // Only "P" and "F" get a label; any other result shows an empty label.
        String sAuditResult = "";
        if (objAudit.sAuditResult.equalsIgnoreCase("P")) sAuditResult = "Pass";
        else if (objAudit.sAuditResult.equalsIgnoreCase("F")) sAuditResult = "Fail";
        
        // Summary
        vHolder.tvAuditCode.setText(objAudit.sAuditCode);
        // Collapsed view: audit code, vendor and stage code, the last shown on a badge button.
        vHolder.tvVendor.setText(objAudit.sVendor);
        vHolder.btnAuditStage.setText(objAudit.sAuditStageCode);
        // The default badge is set first and then replaced for a known stage code, so both badges
        // carry a background for every code.
        vHolder.btnAuditStage.setBackgroundResource(R.drawable.audit_stage);
        vHolder.btnAuditStage2.setBackgroundResource(R.drawable.audit_stage);
        // The codes il, ip and ii share one badge drawable. Each other known code has its own, and
        // an unknown code falls to the last branch.
        if (objAudit.sAuditStageCode.equalsIgnoreCase("il") || objAudit.sAuditStageCode.equalsIgnoreCase("ip") || objAudit.sAuditStageCode.equalsIgnoreCase("ii")) {
          vHolder.btnAuditStage.setBackgroundResource(R.drawable.audit_stage_il);
          vHolder.btnAuditStage2.setBackgroundResource(R.drawable.audit_stage_il);
        }
        else if (objAudit.sAuditStageCode.equalsIgnoreCase("pr")) {
          vHolder.btnAuditStage.setBackgroundResource(R.drawable.audit_stage_pr);
          vHolder.btnAuditStage2.setBackgroundResource(R.drawable.audit_stage_pr);
        }          
        else if (objAudit.sAuditStageCode.equalsIgnoreCase("rf")) {
          vHolder.btnAuditStage.setBackgroundResource(R.drawable.audit_stage_rf);
          vHolder.btnAuditStage2.setBackgroundResource(R.drawable.audit_stage_rf);
        }          
        else if (objAudit.sAuditStageCode.equalsIgnoreCase("ps")) {
          vHolder.btnAuditStage.setBackgroundResource(R.drawable.audit_stage_ps);
          vHolder.btnAuditStage2.setBackgroundResource(R.drawable.audit_stage_ps);
        }          
        else if (objAudit.sAuditStageCode.equalsIgnoreCase("pm")) {
          vHolder.btnAuditStage.setBackgroundResource(R.drawable.audit_stage_pm);
          vHolder.btnAuditStage2.setBackgroundResource(R.drawable.audit_stage_pm);
        }          
        else if (objAudit.sAuditStageCode.equalsIgnoreCase("ts")) {
          vHolder.btnAuditStage.setBackgroundResource(R.drawable.audit_stage_ts);
          vHolder.btnAuditStage2.setBackgroundResource(R.drawable.audit_stage_ts);
        }          
        else {
          vHolder.btnAuditStage.setBackgroundResource(R.drawable.audit_stage_f);
          vHolder.btnAuditStage2.setBackgroundResource(R.drawable.audit_stage_f);
        }
        
        // Details
        vHolder.tvAuditCode2.setText(objAudit.sAuditCode);
        // Expanded view: the same code, vendor and stage, plus the result and the quality figures.
        vHolder.tvVendor2.setText(objAudit.sVendor);
        vHolder.btnAuditStage2.setText(objAudit.sAuditStageCode);
        vHolder.tvAuditResult.setText(sAuditResult);
        vHolder.tvDefects.setText("DEFECTS: " + objAudit.sDefects);
        vHolder.tvSampleSize.setText("SAMPLE SIZE: " +objAudit.sSampleSize);
        // The Dhu value from the server is shown as a percent under the DHU label.
        vHolder.tvDr.setText("DHU: " + objAudit.sDr + "%");
        // Html.fromHtml turns the bold tags into styled text. The single-argument form is the
        // deprecated one, which is why the method carries @SuppressWarnings.
        vHolder.tvStyle.setText(Html.fromHtml("<b>STYLE:</b> " + objAudit.sStyle));
        vHolder.tvBrand.setText(Html.fromHtml("<b>BRAND:</b> " + objAudit.sBrand));
        vHolder.tvSeason.setText(Html.fromHtml("<b>SEASON:</b> " + objAudit.sSeason));
        // A holder is bound again after a refresh, so PO and ETD are shown again for an audit with
        // a PO. PO and ETD are both hidden when the PO is empty or N/A.
        if (objAudit.sPo.equalsIgnoreCase("") || objAudit.sPo.equalsIgnoreCase("N/A")) vHolder.tvPo.setVisibility(View.GONE);
        else { vHolder.tvPo.setVisibility(View.VISIBLE); vHolder.tvPo.setText(Html.fromHtml("<b>PO NO:</b> " + objAudit.sPo)); }
        // Same check as for the PO line, because the ETD line is shown only with a PO.
        if (objAudit.sPo.equalsIgnoreCase("") || objAudit.sPo.equalsIgnoreCase("N/A")) vHolder.tvEtdRequired.setVisibility(View.GONE);
        else { vHolder.tvEtdRequired.setVisibility(View.VISIBLE); vHolder.tvEtdRequired.setText(Html.fromHtml("<b>ETD:</b> " + objAudit.sEtdRequired)); }
        vHolder.tvAuditStage.setText(Html.fromHtml("<b>AUDIT STAGE:</b> " + objAudit.sAuditStage));
        
        // Picture
        if (objAudit.sPicture.toString().contains("default.jpg") || objAudit.sPicture.equalsIgnoreCase("")) vHolder.llPicture.setVisibility(View.VISIBLE);
        else vHolder.llPicture.setVisibility(View.GONE);
        // Keeps the picture URL on the image view itself, where the click listener below reads it
        // back instead of capturing the audit.
        vHolder.ivPicture.setContentDescription(objAudit.sPicture);
        // The signature built from the picture string makes Glide cache the image per URL.
        // thumbnail(0.4f) shows a 40% size copy first, and the placeholder covers the image until
        // the load ends.
        GlideApp.with(Dashboard.this)
               .load(objAudit.sPicture)
               .signature(new ObjectKey(objAudit.sPicture))      
               .thumbnail(0.4f)
               .placeholder(R.drawable.style_picture)
               .transition(DrawableTransitionOptions.withCrossFade())
               .into(vHolder.ivPicture);

        // Show summary and hide details
        vHolder.llSummary.setVisibility(View.VISIBLE);
        // Every newly bound card starts collapsed, even if the holder was expanded before.
        vHolder.llDetails.setVisibility(View.GONE);

        // Tag objects for switching between summary and details
        vHolder.llSummary.setTag(R.id.llSummary, vHolder.llDetails);
        // Two keyed tags on the summary: the matching details view, which the click listener
        // reads, and the Audit, which onCreateContextMenu reads. The details view gets a plain tag
        // pointing back at its summary.
        vHolder.llSummary.setTag(R.id.llAuditDetails, objAudit);
        // Storing the views in tags lets the listeners find the other half of a card through the
        // clicked view alone.
        vHolder.llDetails.setTag(vHolder.llSummary);

        // Show details of the card and collapse the previously opened one
        vHolder.llSummary.setOnClickListener(new View.OnClickListener() {
          // A tap on a summary swaps in that card's details and collapses the card opened before.
          @Override
          public void onClick(View v) {
            // The clicked view is the summary because this listener is set only on llSummary.
            LinearLayout llSummary = (LinearLayout) v;
            LinearLayout llDetails = (LinearLayout) llSummary.getTag(R.id.llSummary);
            llSummary.setVisibility(View.GONE);
            llDetails.setVisibility(View.VISIBLE);
            // The previously opened card's views are reset here even if that card has scrolled off
            // screen. If the same summary is tapped again, its details are hidden and the summary
            // shown once more.
            if (llSelectedSummary != null && llSelectedDetails != null) {
              llSelectedDetails.setVisibility(View.GONE);
              llSelectedSummary.setVisibility(View.VISIBLE);
            }
            // Remembers this card as the open one for the next tap.
            llSelectedSummary = llSummary;
            llSelectedDetails = llDetails;
          }
        });
        
        // Collapse the card back to its summary
        vHolder.llDetails.setOnClickListener(new View.OnClickListener() {
          // A tap on the details collapses that card and clears the record of an open card.
          @Override
          public void onClick(View v) {
            // The details view's plain tag is the summary set during binding.
            LinearLayout llDetails = (LinearLayout) v;
            LinearLayout llSummary = (LinearLayout) llDetails.getTag();
            llDetails.setVisibility(View.GONE);
            llSummary.setVisibility(View.VISIBLE);
            // With no card recorded as open, the next summary tap has nothing to collapse.
            llSelectedSummary = null;
            llSelectedDetails = null;
          }
        });
        
        // Open the picture in full screen
        vHolder.ivPicture.setOnClickListener(new View.OnClickListener() {  
          // A tap on the picture opens it full screen, but only for a real picture.
          @Override
          public void onClick(View v) {
            ImageView ivPicture = (ImageView) v;
            // Defaults and empty URLs are ignored, matching the check that shows the llPicture
            // layout.
            if (!ivPicture.getContentDescription().toString().contains("default.jpg") && !ivPicture.getContentDescription().toString().equalsIgnoreCase("")) {
              Intent nextScreen = new Intent(Dashboard.this, Picture.class);
              nextScreen.putExtra("Picture", ivPicture.getContentDescription().toString());
              startActivity(nextScreen);
            }
          }
        });     
        
        // Show audit report
        vHolder.llAuditDetails.setTag(objAudit);
        // A tap on the details block opens the full audit report with the figures of this row.
        vHolder.llAuditDetails.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The Audit is read back from the view's tag, so the listener always uses the row it
            // was last bound to.
            Audit objAudit2 = (Audit) ((LinearLayout) v).getTag();
            Intent nextScreen = new Intent(Dashboard.this, AuditReport.class);
            nextScreen.putExtra("AuditCode", objAudit2.sAuditCode);
            nextScreen.putExtra("AuditResult", objAudit2.sAuditResult);
            nextScreen.putExtra("Dr", objAudit2.sDr);
            nextScreen.putExtra("SampleSize", objAudit2.sSampleSize);
            nextScreen.putExtra("Defects", objAudit2.sDefects);
            nextScreen.putExtra("Aql", objAudit2.sAql);
            nextScreen.putExtra("Defective", objAudit2.sDefective);
            nextScreen.putExtra("AuditorId", objAudit2.sAuditorId);
            // Brand, vendor and report ids are sent as strings of their int values.
            nextScreen.putExtra("Brand", String.valueOf(objAudit2.iBrandId));
            nextScreen.putExtra("Vendor", String.valueOf(objAudit2.iVendorId));
            nextScreen.putExtra("AuditDate", objAudit2.sAuditDate);
            nextScreen.putExtra("Color", objAudit2.sColor);
            nextScreen.putExtra("AuditStage", objAudit2.sAuditStage);
            nextScreen.putExtra("ReportId", String.valueOf(objAudit2.iReportId));
            // The defective count goes out twice, under "Defective" and "DefectivePcs".
            nextScreen.putExtra("DefectivePcs", objAudit2.sDefective);
            startActivity(nextScreen);
          }
        });

        // Display context menu when the summary is long pressed
        registerForContextMenu(vHolder.llSummary);
      } 
    }

    
    
    // Get total number
    @Override
    public int getItemCount() {
      // Counts the blank placeholder too, so a list with only the placeholder has a count of 1.
      return lAudits.size();
    }
    
    
    
    // Add to list
    public void add(Audit objAudit) {
      // Adds at the top. onPostExecute later sorts the whole list back into server order.
      lAudits.add(0, objAudit);
      notifyItemInserted(0);
    }
    
    /**
     * Inserts at the given position and tells the view about that single row.
     */
    public void add(int iIndex, Audit objAudit) {
      lAudits.add(iIndex, objAudit);
      notifyItemInserted(iIndex);
    }
    
    /**
     * The audit must be in the list; an absent one gives an index of -1, and List.remove then
     * throws.
     */
    public void remove(Audit objAudit) {
      // indexOf relies on Audit's equals, which Audit does not override, so only the same object
      // instance is found.
      int iIndex = lAudits.indexOf(objAudit);
      lAudits.remove(iIndex);
      notifyItemRemoved(iIndex);
    }
    
    /**
     * Removes by position and tells the view that the row is gone.
     */
    public void remove(int iIndex) {
      lAudits.remove(iIndex);
      notifyItemRemoved(iIndex);
    }

    
    
    // Checks if the audit already exists
    public boolean exists(Audit objAudit) {
      // Two audits count as the same when their iAudit ids match, so a page that repeats an audit
      // already loaded does not add it twice.
      boolean bExists = false;
      for(int index = 0; index < this.lAudits.size(); index++) {
        // Linear scan over the whole list for each incoming audit.
        if (this.lAudits.get(index).iAudit == objAudit.iAudit) {
          bExists = true;
          break;
        }
      }
      return bExists;
    }

    
    
    // Overriden methods
    @Override
    public long getItemId(int pos) {
      // The item id is the row position.
      return (long) pos;
    }
    // The placeholder has type 0 and each audit row the type of its position plus one
    @Override
    public int getItemViewType(int pos) {
      // The type of each real row is its position plus one. For example, position 4 gets type 5,
      // so the placeholder's 0 never clashes with a real row.
      return lAudits.get(pos).iAudit == 0 ? 0 : pos + 1;
    }

  } // End of Audits Adapter Class

  
  
  
  // ###############################################################
  // ########## DEFINE GET AUDITS CLASS ##########
  // ###############################################################
  private class GetAudits extends AsyncTask<String, Void, String> {
    /**
     * Only set when the modal progress box is requested; otherwise it stays null.
     */
    private ProgressBox pbLoading;
    /**
     * "Y" shows a modal progress box for the load; any other value relies on the inline loading
     * bar.
     */
    private String sProgressBox;
    
    /**
     * Takes the progress box flag; the task reads the filters and page number from the activity's
     * fields when it runs.
     */
    public GetAudits(String sProgressBox) {
      this.sProgressBox = sProgressBox;
    }
    
    // Function runs before background operation
    @Override
    protected void onPreExecute() {
      // Marks a load as running, so a refresh broadcast arriving now sets bReload instead of
      // starting a second task.
      super.onPreExecute();
      bProcessing = true;
      if (sProgressBox.equalsIgnoreCase("Y"))
        pbLoading = ProgressBox.show(Dashboard.this);
    }
    
    // Function runs in background
    @Override
    protected String doInBackground(String... params) {
      // Cache file for page 1 under the app's private files directory; mkdirs ensures the folder
      // exists before reading or writing.
      File fDirectory = new File(getFilesDir(), "quonda");
      fDirectory.mkdirs(); 
      File fTxt = new File(fDirectory, "dashboard.txt");

      // Offline the first page is read from the cached copy
      if (!Common.checkInternetConnection(getBaseContext()) && iPageNo == 1) {
        // Lines are joined without line breaks, which JSON parsing accepts. If the file is missing
        // or unreadable, the exception is ignored and the request below is still tried.
        try {
          BufferedReader oReader = new BufferedReader(new FileReader(fTxt));
          StringBuilder sTxt = new StringBuilder("");
          String sLine;
          while ((sLine = oReader.readLine()) != null)
            sTxt.append(sLine);
          oReader.close();
          return sTxt.toString();
        }
        catch (Exception e) { }      
      }
      // Every filter is sent on every page, together with the page number, so each page comes from
      // the same query.
      ContentValues objValues = new ContentValues();
      objValues.put("Status", "Any");
      objValues.put("FromDate", sFromDate);
      objValues.put("ToDate", sToDate);
      objValues.put("Country", sCountry);
      objValues.put("Vendor", sVendor);
      objValues.put("Unit", sUnit);
      objValues.put("Brand", sBrand);
      objValues.put("DefectRate", sDefectRate);
      objValues.put("ReportType", sReportType);
      objValues.put("AuditStage", sAuditStage);
      objValues.put("AuditResult", sAuditResult);
      objValues.put("AuditCode", sAuditCode);
      objValues.put("Po", sPo);
      objValues.put("Style", sStyle);
      objValues.put("StyleId", sStyleId);
      objValues.put("AuditorId", sAuditorId);
      objValues.put("Auditor", sAuditor);
      // PageId tells the server which block of 25 audits to return.
      objValues.put("PageId", String.valueOf(iPageNo));
      // The raw response text is returned and parsed on the UI thread in onPostExecute.
      String sData = API.POST("quonda/audits.php", objValues);
      // Only the first page is cached, because it is the only page the offline branch reads back.
      // Each page-1 load answered OK overwrites the file; a failed one keeps the cached page.
      if (iPageNo == 1) {
        try {
          // Parsing a response that is not JSON, or that has no Status key, throws, and the catch
          // skips writing the cache.
          if (new JSONObject(sData).getString("Status").equalsIgnoreCase("OK")) {
            BufferedWriter oWriter = new BufferedWriter(new FileWriter(fTxt));
            oWriter.write(sData);
            oWriter.close();
          }
        }
        catch(Exception e) { }
      }
      // The text goes to onPostExecute whatever its content.
      return sData;
    }
    
    // Complete
    @Override
    protected void onPostExecute(String sResponse) {
      // Any parsing failure, such as a missing key or a non-numeric id, drops the rest of this
      // page through the catch below.
      try {
        JSONObject objJson = new JSONObject(sResponse);
        // A status other than OK leaves the list and iPageNo unchanged.
        if (objJson.getString("Status").equalsIgnoreCase("OK")) {
          
          // Get list of audits
          JSONArray jaAudits = objJson.getJSONArray("Audits");
          
          // The scroll position is saved before rows are inserted and restored below for pages
          // after the first.
          int iYpos = rvAudits.getScrollY();
          for(int i = 0; i < jaAudits.length(); i++) {
            // The overall position is (iPageNo - 1) * 25 + i. For example, the fourth audit (i =
            // 3) of page 2 gets 2*25 + 3 - 25 = 28. This value drives the later sort.
            Audit objAudit = new Audit(iPageNo * 25 + i - 25,
                                       Integer.valueOf(jaAudits.getJSONObject(i).getString("AuditId")).intValue(),
                                       jaAudits.getJSONObject(i).getString("AuditCode"),
                                       jaAudits.getJSONObject(i).getString("Vendor"),
                                       jaAudits.getJSONObject(i).getString("Picture"),
                                       jaAudits.getJSONObject(i).getString("Po"),
                                       jaAudits.getJSONObject(i).getString("EtdRequired"),
                                       jaAudits.getJSONObject(i).getString("Style"),
                                       jaAudits.getJSONObject(i).getString("Brand"),
                                       jaAudits.getJSONObject(i).getString("Season"),
                                       jaAudits.getJSONObject(i).getString("AuditStage"),
                                       jaAudits.getJSONObject(i).getString("AuditStageCode"),
                                       jaAudits.getJSONObject(i).getString("SampleSize"),
                                       jaAudits.getJSONObject(i).getString("Defects"),
                                       jaAudits.getJSONObject(i).getString("DefectiveGmts"),
                                       jaAudits.getJSONObject(i).getString("Aql"),
                                       jaAudits.getJSONObject(i).getString("Dhu"),
                                       jaAudits.getJSONObject(i).getString("AuditResult"),
                                       jaAudits.getJSONObject(i).getString("AuditorMd5Id"),
                                       jaAudits.getJSONObject(i).getString("AuditDate"),
                                       jaAudits.getJSONObject(i).getString("AuditDir"),
                                       jaAudits.getJSONObject(i).getString("Color"),
                                       Integer.valueOf(jaAudits.getJSONObject(i).getString("AuditorId")).intValue(),
                                       Integer.valueOf(jaAudits.getJSONObject(i).getString("ReportId")).intValue(),
                                       Integer.valueOf(jaAudits.getJSONObject(i).getString("VendorId")).intValue(),
                                       Integer.valueOf(jaAudits.getJSONObject(i).getString("BrandId")).intValue());
            // New audits are added at the top, so at this point a page sits in reverse order above
            // older rows.
            if (!objAdapter.exists(objAudit)) objAdapter.add(objAudit);
            objAdapter.notifyDataSetChanged();
          }
          // Sorting puts the highest iIndex first and the reverse then puts the lowest first. The
          // result is ascending iIndex, matching the server's order across all loaded pages.
          Collections.sort(alAudits);
          // Together with the sort, this undoes the reversed order left by the inserts at position
          // 0.
          Collections.reverse(alAudits);
          
          // Scroll up
          if (iPageNo == 1)
            rvAudits.scrollToPosition(0);
          else
            rvAudits.setScrollY(iYpos);
          
          // If returns record with lenth less than expected then stop 
          if (jaAudits.length() < 25) iPageNo = 0;
          else iPageNo++;
        }
      }
      catch (Exception e) { }
      
      // If no audits are found with the search criteria then display no data
      if (objAdapter.getItemCount() == 0)
        objAdapter.add(new Audit());
      
      // Hide loading
      new Handler().postDelayed(new Runnable() {
        // Runs 200 ms after the load so that the loading bar, which blocks new page requests,
        // stays up a moment after the rows arrive.
        public void run() {
          // Hides the bar that the scroll listener showed for a page load.
          LinearLayout llLoading = (LinearLayout) findViewById(R.id.llLoading);
          llLoading.setVisibility(View.GONE);
        }
      }, 200);
      
      // Hide progress bar
      try { pbLoading.hide(); pbLoading.dismiss(); } catch (Exception e) { }
      // Cleared only after the list is updated, so a refresh broadcast received during the load is
      // held back until here.
      bProcessing = false;
      
      // Reload data
      if (bReload) {
        // A refresh that was held back is replayed by sending the broadcast again, which runs the
        // receiver's reload path now that no task is running.
        bReload = false;
        try {
          // The intent action must match the filter registered in onResume.
          Intent broadcastIntent = new Intent("REFRESH_DATA");
          LocalBroadcastManager.getInstance(Dashboard.this).sendBroadcast(broadcastIntent);
        }
        catch (Exception e) { }
      }
    }
    
  } // End of GetAudits Class
  
  
  
  
  // ###############################################################
  // ########## DEFINE BROADCAST ###############
  // ###############################################################
  // Monitor the refresh_data broadcast
  private BroadcastReceiver brRefreshData = new BroadcastReceiver() {
    // Handles the REFRESH_DATA local broadcast by reloading the list from page 1.
    @Override
    public void onReceive(Context context, Intent intent) {
      // Ignores the broadcast unless the dashboard is the resumed screen; onPause clears the
      // marker.
      if (App.sCurrentActivity.equalsIgnoreCase("Dashboard")) {
        // A load already running is never joined by a second one; bReload makes onPostExecute
        // resend the broadcast instead.
        if (!bProcessing) {
          // Resetting to page 1 also restarts paging after the last page set iPageNo to 0.
          iPageNo = 1;
          // The list is cleared and the view told at once, so no stale rows show while the reload
          // runs.
          alAudits.clear();
          objAdapter.notifyDataSetChanged();
          // "Y" shows the modal progress box for the full reload.
          new GetAudits("Y").execute(new String[0]);
        }
        else
          bReload = true;
      }
    }           
  };
 
}
