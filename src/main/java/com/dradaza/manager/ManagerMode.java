/*
 * Shows a day's audit schedule as coloured buttons laid out in twelve grids, with spinners that
 * filter the schedule by auditor and by vendor. onResume, and any later change to a spinner, runs
 * GetSchedule. When online it posts the two filter keys to the server and caches an OK reply in a
 * file; when offline it reads that file back. onPostExecute fills in the day's totals, rebuilds
 * every grid from the Audits array and refills both spinners from the reply. Tapping a button
 * fills the details panel through an AuditClickListener that holds that audit's fields, and
 * tapping the panel or pressing back hides it.
 */
package com.dradaza.manager;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerMode extends HeaderFooter {
	
	/**
	 * In both adapters item 0 is a placeholder with key "", which asks for no filter; the other
	 * items come from the last OK reply.
	 */
	private ArrayAdapter<KeyValue> aaVendor;
	private ArrayAdapter<KeyValue> aaAuditor;
	/**
	 * Each flag turns true after its spinner's first selection callback, and a fetch starts from
	 * either spinner only once both flags are true, so the first callback from each spinner does
	 * not start a fetch.
	 */
	private boolean bVendorLoaded = false;
	private boolean bAuditorLoaded = false;

	/**
	 * The progress dialog is shown before each GetSchedule run and dismissed in onPostExecute.
	 */
	private ProgressBox pbLoading; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manager_mode);

		// An empty App.sUser closes the screen.
		if (App.sUser.equalsIgnoreCase("")) finish(); // User Verification
		
		final ImageView ivLogo = (ImageView) findViewById(R.id.ivAuditorMode);
        ivLogo.setImageResource(R.drawable.auditor_mode2);         

        aaVendor = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
		aaVendor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		aaVendor.add(new KeyValue("", "All Vendors"));
		Spinner spnrVendor = (Spinner) findViewById(R.id.spnrVendor);
		spnrVendor.setAdapter(aaVendor);
		spnrVendor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// Reads the other spinner's current key as well, so every fetch sends both filters
				// together.
				String sVendor = aaVendor.getItem(position).getKey().toString();
				String sAuditor = aaAuditor.getItem(((Spinner) findViewById(R.id.spnrAuditor)).getSelectedItemPosition()).getKey().toString();
				
				// When offline, the vendor spinner goes back to item 0 and no fetch runs; the flag
				// is already true on this path, so returning early skips nothing.
				if (bAuditorLoaded && bVendorLoaded) {
					if (Common.checkInternetConnection(getBaseContext())) {
						pbLoading = ProgressBox.show(ManagerMode.this);
						new ManagerMode.GetSchedule().execute(sAuditor, sVendor);
					} else {
						((Spinner) findViewById(R.id.spnrVendor)).setSelection(0);
				        Toast.makeText(ManagerMode.this, "You are in Offline Mode!", Toast.LENGTH_LONG).show();
				        return;
					}
				}
				bVendorLoaded = true;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		aaAuditor = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
		aaAuditor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		aaAuditor.add(new KeyValue("", " All Auditors"));
		Spinner spnrAuditor = (Spinner) findViewById(R.id.spnrAuditor);
		spnrAuditor.setAdapter(aaAuditor);
		spnrAuditor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// Mirrors the vendor listener with the roles of the two spinners swapped.
				String sAuditor = aaAuditor.getItem(position).getKey().toString();
				String sVendor = aaVendor.getItem(((Spinner) findViewById(R.id.spnrVendor)).getSelectedItemPosition()).getKey().toString();
				
				if (bAuditorLoaded && bVendorLoaded) {
					if (Common.checkInternetConnection(getBaseContext())) {
						pbLoading = ProgressBox.show(ManagerMode.this);
						new ManagerMode.GetSchedule().execute(sAuditor, sVendor);
					} else {
						((Spinner) findViewById(R.id.spnrAuditor)).setSelection(0);
				        Toast.makeText(ManagerMode.this, "You are in Offline Mode!", Toast.LENGTH_LONG).show();
				        return;
					}
				}
				bAuditorLoaded = true;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		((LinearLayout) findViewById(R.id.llDetails)).setOnClickListener(new View.OnClickListener() {
			// Tapping anywhere on the details panel hides it.
			public void onClick(View v) {
				((LinearLayout) findViewById(R.id.llDetails)).setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open details panel, and leaves the screen only when the panel is
		// already hidden.
		LinearLayout llDetails = (LinearLayout) findViewById(R.id.llDetails);
		if (llDetails.getVisibility() == View.VISIBLE) {
			llDetails.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (App.sUser.equalsIgnoreCase("")) finish(); // User Verification
		
		((LinearLayout) findViewById(R.id.llDetails)).setVisibility(View.GONE);
		
		// Every resume reloads the unfiltered schedule, passing empty auditor and vendor keys.
		pbLoading = ProgressBox.show(ManagerMode.this);
		new ManagerMode.GetSchedule().execute("", "");	
	}

	/**
	 * Takes two parameters, the auditor key and then the vendor key, and returns the reply's JSON
	 * text for onPostExecute to parse on the UI thread.
	 */
	private class GetSchedule extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... sParams) {
			String sResponse;
			JSONObject joResponse;
			ContentValues cvPost;
			File fSavedFile;
			String sDirectory;
			BufferedReader bReader;
	        String sRead;
	        StringBuilder sbContent;
			
	        // The cache file sits in a folder under external storage; mkdirs creates the folder
	        // when it is absent and has no effect when it already exists.
	        sDirectory = Environment.getExternalStorageDirectory().toString()+File.separator+"quonda"+File.separator;
			new File(sDirectory).mkdirs();
			
			fSavedFile = new File(sDirectory, "manager-schedule.txt");
			
			// Check if Connection available or not
			if (Common.checkInternetConnection(getBaseContext())) {
				// Create container to enclose all parameters to be send.
				cvPost = new ContentValues();
				cvPost.put("Auditor", sParams[0]);
				cvPost.put("Vendor", sParams[1]);
				
				// Perform Execution & Receive the response
				sResponse = API.POST("quonda/auditors-schedule.php", cvPost);
				    
				// Cache the schedule for offline use on success
				try {
					joResponse = new JSONObject(sResponse);
					// Only an OK reply replaces the cached file, so a failed request leaves the
					// last good schedule for offline use; any parse or write error is ignored and
					// the raw reply is still returned.
					if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
						BufferedWriter bWriter = new BufferedWriter(new FileWriter(fSavedFile));
						bWriter.write(sResponse);
						bWriter.close();
					}
				}
				catch (Exception e) {}
				
				return sResponse;
			} else {
				try {
		            // Offline, the cached reply is read line by line and joined without
		            // separators, which keeps the JSON text parseable.
		            bReader = new BufferedReader(new FileReader(fSavedFile));
		            sbContent = new StringBuilder("");

		            while ((sRead = bReader.readLine()) != null) sbContent.append(sRead);

		            bReader.close();

		            return sbContent.toString();       
		        } catch (Exception e) {
		        }
		        // Returned when no cache can be read; onPostExecute parses it and shows its
		        // Message in a toast.
		        return "{'Status':'ERROR','Message':'No Auditors Schedule Found!'}";
			}
		}

		protected void onPostExecute(String sResult) {
			JSONObject joResult;
				
			try	{
				joResult = new JSONObject(sResult);
				// Any Status other than OK shows the reply's Message, and a JSONException anywhere
				// below shows a generic retry toast instead.
				if (joResult.getString("Status").equalsIgnoreCase("OK")) {
					String sDay;
					String sPlanned;
					String sCompleted;
					String sPending;
					List<GridLayout> lGrids;
					
					JSONObject joToday = joResult.getJSONObject("Today");
					sDay = joToday.getString("Day");
					sPlanned = joToday.getString("Planned");
					sCompleted = joToday.getString("Completed");
					sPending = joToday.getString("Pending");

			        ((TextView) findViewById(R.id.tvToday)).setText(sDay);
			        ((TextView) findViewById(R.id.tvPlanned)).setText(sPlanned);
			        ((TextView) findViewById(R.id.tvCompleted)).setText(sCompleted);
			        ((TextView) findViewById(R.id.tvPending)).setText(sPending);
					
			        // The twelve grids are listed in display order, and each audit's Block value
			        // is used as an index into this list, so Block must be between 0 and 11.
			        lGrids = new ArrayList<GridLayout>(12);  
					lGrids.clear();
					lGrids.add((GridLayout) findViewById(R.id.gl12am));
					lGrids.add((GridLayout) findViewById(R.id.gl02am));
					lGrids.add((GridLayout) findViewById(R.id.gl04am));
					lGrids.add((GridLayout) findViewById(R.id.gl06am));
					lGrids.add((GridLayout) findViewById(R.id.gl08am));
					lGrids.add((GridLayout) findViewById(R.id.gl10am));
					lGrids.add((GridLayout) findViewById(R.id.gl12pm));
					lGrids.add((GridLayout) findViewById(R.id.gl02pm));
					lGrids.add((GridLayout) findViewById(R.id.gl04pm));
					lGrids.add((GridLayout) findViewById(R.id.gl06pm));
					lGrids.add((GridLayout) findViewById(R.id.gl08pm));
					lGrids.add((GridLayout) findViewById(R.id.gl10pm));
					
					// Old buttons may carry an infinitely repeating animation, so each one is
					// cleared before the grid is emptied for the new reply.
					for (int iI = 0; iI < 12; iI++) {
						for (int iJ = 0, iChildren = lGrids.get(iI).getChildCount(); iJ < iChildren; iJ++) {
							lGrids.get(iI).getChildAt(iJ).clearAnimation();
						}
						lGrids.get(iI).removeAllViews();
					}
			        
					int iMargin = 7;
			        int iPadding = 17;
			        int iVPadding = 6;
					int iTextSize = 17;

					// The third settings value picks the sizes: 600 or less gives smaller text,
					// padding and margins, 900 or more gives larger padding and margins, and
					// anything in between keeps the defaults; for example 750 leaves text 17,
					// padding 17 and margin 7.
					int[] iaSize = Common.getSettings(getBaseContext());
					if (iaSize[2] <= 600) {
						iTextSize = 14;
						iPadding = 11;
						iVPadding = 4;
						iMargin = 4;
					}
					if (iaSize[2] >= 900) {
						iPadding = 18;
						iMargin = 8;
					}
					
					// This one animation instance is shared by the buttons of every ongoing audit.
					Animation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
					animation.setDuration(600);
					animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
					animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
					animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
					
					JSONArray jaAudits = joResult.getJSONArray("Audits");
					for (int iI = 0; iI < jaAudits.length(); iI++) {
						String sAuditCode = jaAudits.getJSONObject(iI).getString("AuditCode");
						String sVendor = jaAudits.getJSONObject(iI).getString("Vendor");
						String sBrand = jaAudits.getJSONObject(iI).getString("Brand");
						String sPo = jaAudits.getJSONObject(iI).getString("Po");
						String sStyle = jaAudits.getJSONObject(iI).getString("Style");
						String sSeason = jaAudits.getJSONObject(iI).getString("Season");
						String sEtdRequired = jaAudits.getJSONObject(iI).getString("EtdRequired");
						String sReportType = jaAudits.getJSONObject(iI).getString("ReportType");
						String sAuditStage = jaAudits.getJSONObject(iI).getString("AuditStage");
						String sAuditStageText = jaAudits.getJSONObject(iI).getString("AuditStageText");
						String sAuditTime = jaAudits.getJSONObject(iI).getString("AuditTime");
						String sSampleSize = jaAudits.getJSONObject(iI).getString("SampleSize");
						String sLine = jaAudits.getJSONObject(iI).getString("Line");
						String sDefects = jaAudits.getJSONObject(iI).getString("Defects");
						String sAuditResult = jaAudits.getJSONObject(iI).getString("AuditResult");
						String sPicture = jaAudits.getJSONObject(iI).getString("Picture");
						String sColor = jaAudits.getJSONObject(iI).getString("Color");
						String sBlock = jaAudits.getJSONObject(iI).getString("Block");
						String sOnGoing = jaAudits.getJSONObject(iI).getString("OnGoing");
						String sAuditor = jaAudits.getJSONObject(iI).getString("Auditor");
						String sGroup = jaAudits.getJSONObject(iI).getString("Group");
						
						Button btnButton = new Button (ManagerMode.this);
						// Stages FI, ST, S and OF, matched case-insensitively, get a different
						// text colour from every other stage.
						if (sAuditStage.equalsIgnoreCase("FI") || sAuditStage.equalsIgnoreCase("ST") ||
								sAuditStage.equalsIgnoreCase("S") || sAuditStage.equalsIgnoreCase("OF")) {
							btnButton.setTextColor(Color.parseColor("#666666"));
						} else {
							btnButton.setTextColor(Color.parseColor("#ffffff"));
						}
						btnButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, iTextSize);
						btnButton.setText(sAuditStage);
						btnButton.setPadding(iPadding, iVPadding, iPadding, iVPadding);
						btnButton.setContentDescription(sAuditCode);
						
						GradientDrawable gdShape =  new GradientDrawable();
						// The fill comes from the audit's own Color, and the 3-pixel stroke marks
						// the result. Pass and Fail use the same colours the details panel uses
						// for them, an ongoing audit with neither result gets its own stroke
						// colour, and otherwise the stroke equals the fill, so no border shows.
						gdShape.setColor(Color.parseColor(sColor));
						if (sAuditResult.equalsIgnoreCase("Pass")) {
							gdShape.setStroke(3, Color.parseColor("#83ae00"));
						} else if (sAuditResult.equalsIgnoreCase("Fail")) {
							gdShape.setStroke(3, Color.parseColor("#fc0307"));
						} else {
							if (sOnGoing.equalsIgnoreCase("Y")) {
								gdShape.setStroke(3, Color.parseColor("#777777"));
							} else {
								gdShape.setStroke(3, Color.parseColor(sColor));
							}
						}
						btnButton.setBackgroundColor(Color.parseColor(sColor));
						btnButton.setBackgroundDrawable(gdShape);
						
						GridLayout.LayoutParams lpParams = new GridLayout.LayoutParams();
				        lpParams.setMargins(iMargin, iMargin, iMargin, iMargin); // left,top,right,bottom
						// Block selects the target grid by its index in lGrids.
						lGrids.get(Integer.valueOf(sBlock)).addView(btnButton, lpParams);
						
						// Each button gets its own listener holding that audit's fields; the
						// listener receives AuditStageText for the details panel, while the button
						// itself shows the short AuditStage.
						btnButton.setOnClickListener(new AuditClickListener(sAuditCode, sAuditor, sGroup, sVendor, sBrand,
								sPo, sStyle, sSeason, sEtdRequired, sReportType, sAuditStageText, sAuditTime, sSampleSize,
								sLine, sDefects, sAuditResult, sPicture));
						
						if (sOnGoing.equalsIgnoreCase("Y")) btnButton.startAnimation(animation);
					}
					
					// Scrolls so that the frame holding the fifth grid (gl08am) sits at the top of
					// the visible area.
					FrameLayout flparent = (FrameLayout)lGrids.get(4).getParent();
					final ScrollView svSchedule = (ScrollView) findViewById(R.id.svSchedule);
					svSchedule.smoothScrollTo(0, flparent.getTop());
					
					// Both spinner lists are rebuilt from this reply, each with the no-filter
					// placeholder first and the remaining pairs sorted by value through
					// KeyValue.sort.
					aaAuditor.clear();
					aaAuditor.add(new KeyValue("", "All Auditors"));
					aaAuditor.addAll(KeyValue.sort(joResult.getString("Auditors")));
					aaVendor.clear();
					aaVendor.add(new KeyValue("", "All Vendors"));
					aaVendor.addAll(KeyValue.sort(joResult.getString("Vendors")));
					
				} else {
				    Toast.makeText(getBaseContext(), joResult.getString("Message"), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}
			
			// Any error while closing the dialog is ignored.
			try {
				pbLoading.hide();
				pbLoading.dismiss();
			} catch (Exception e) {}
		}
	}

	/**
	 * Holds one audit's display fields, captured when its button is built, so the details panel
	 * can be filled on a tap without reading the reply again.
	 */
	public class AuditClickListener implements View.OnClickListener {
		String sAuditCode;
		String sAuditor;
		String sGroup;
		String sVendor;
		String sBrand;
		String sPo;
		String sStyle;
		String sSeason;
		String sEtdRequired;
		String sReportType;
		String sAuditStage;
		String sAuditTime;
		String sSampleSize;
		String sLine;
		String sDefects;
		String sAuditResult;
		String sPicture;

		public AuditClickListener(String sAuditCode, String sAuditor, String sGroup, String sVendor, String sBrand,
				String sPo, String sStyle, String sSeason, String sEtdRequired, String sReportType,
				String sAuditStage, String sAuditTime, String sSampleSize, String sLine,
				String sDefects, String sAuditResult, String sPicture) {
			this.sAuditCode = sAuditCode;
			this.sAuditor = sAuditor;
			this.sGroup = sGroup;
			this.sVendor = sVendor;
			this.sBrand = sBrand;
			this.sPo = sPo;
			this.sStyle = sStyle;
			this.sSeason = sSeason;
			this.sEtdRequired = sEtdRequired;
			this.sReportType = sReportType;
			this.sAuditStage = sAuditStage;
			this.sAuditTime = sAuditTime;
			this.sSampleSize = sSampleSize;
			this.sLine = sLine;
			this.sDefects = sDefects;
			this.sAuditResult = sAuditResult;
			this.sPicture = sPicture;
		}

		/**
		 * Fills every detail field and appends the group on a new line only when it is non-empty;
		 * for example, auditor X with group G shows "X" followed by "(Group: G)".
		 */
		public void onClick(View v) {
			((TextView) findViewById(R.id.tvAuditCode)).setText(sAuditCode);
			((TextView) findViewById(R.id.tvAuditor)).setText(sAuditor +
					(sGroup.equalsIgnoreCase("") ? "" : ("\r\n(Group: "+sGroup+")")));
			((TextView) findViewById(R.id.tvVendor)).setText(sVendor);
			((TextView) findViewById(R.id.tvBrand)).setText(sBrand);
			((TextView) findViewById(R.id.tvPo)).setText(sPo);
			((TextView) findViewById(R.id.tvStyle)).setText(sStyle);
			((TextView) findViewById(R.id.tvSeason)).setText(sSeason);
			((TextView) findViewById(R.id.tvEtdRequired)).setText(sEtdRequired);
			((TextView) findViewById(R.id.tvReportType)).setText(sReportType);
			((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage);
			((TextView) findViewById(R.id.tvAuditTime)).setText(sAuditTime);
			((TextView) findViewById(R.id.tvSampleSize)).setText(sSampleSize);
			((TextView) findViewById(R.id.tvLine)).setText(sLine);
			((TextView) findViewById(R.id.tvDefects)).setText(sDefects);
			((TextView) findViewById(R.id.tvAuditResult)).setText(sAuditResult);
			
			((ImageView) findViewById(R.id.ivPicture)).setImageResource(R.drawable.no_image);
			((ImageView) findViewById(R.id.ivPicture)).setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The picture is reset to the placeholder first, so an audit with no picture shows the
			// placeholder rather than the last image. Glide then loads the URL, using the URL
			// string as its cache signature, shows a thumbnail at 0.2 of the full size first and
			// cross-fades in the full image.
			if (sPicture != null && !sPicture.equalsIgnoreCase("")) {
				ImageView imageView = (ImageView) findViewById(R.id.ivPicture);
				GlideApp.with(ManagerMode.this)
						.load(sPicture)
						.signature(new ObjectKey(sPicture))
						.thumbnail(0.2f)
						.placeholder(R.drawable.no_image)
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(imageView);
			}
			
			// The result text uses the same Pass and Fail colours as the button strokes, with a
			// third colour for any other result.
			if (sAuditResult.equalsIgnoreCase("Pass"))
				((TextView) findViewById(R.id.tvAuditResult)).setTextColor(Color.parseColor("#83ae00"));
			else if (sAuditResult.equalsIgnoreCase("Fail"))
				((TextView) findViewById(R.id.tvAuditResult)).setTextColor(Color.parseColor("#fc0307"));
			else
				((TextView) findViewById(R.id.tvAuditResult)).setTextColor(Color.parseColor("#fa9900"));
			
			((LinearLayout) findViewById(R.id.llDetails)).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens TabularMode without a transition animation and with FLAG_ACTIVITY_CLEAR_TOP, then
	 * finishes this screen so the two modes do not stack.
	 */
	public void switchMode(View view) {
		Intent intent;
		
		intent = new Intent(getApplicationContext(), TabularMode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
