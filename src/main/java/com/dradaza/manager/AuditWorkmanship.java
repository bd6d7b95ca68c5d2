/*
 * Runs the workmanship step of an audit, where each sample is approved or flagged as a critical,
 * major or minor defect. A flagged sample takes a camera photo and then opens AuditDefect for
 * details; an approved sample sets bNext and runs UpdateProgress. UpdateProgress reads and
 * rewrites progress.txt in the audit's folder, computes the defect rate and, once all samples are
 * counted, the pass or fail result, and logs each approved sample to a sample-N.txt file. Every
 * action button first disables all five buttons; UpdateProgress.onPostExecute or onActivityResult
 * turns them back on, or finishAudit moves to the result screen. Location fixes are posted to the
 * server, and guideline HTML fetched per report is shown in a WebView for the chosen defect type.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the audit's running counters in fields shared with its inner tasks. UpdateProgress reads
 * and changes them on both its background and main-thread halves, and bNext and sDefectLogged
 * record what the current sample is waiting on.
 */
public class AuditWorkmanship extends HeaderFooter
{
	// UI
	private ProgressBox pbLoading;
	
	// Location Manager
	protected LocationManager locManager;
	/**
	 * Built anew in every onStart; every fix it gets starts a SaveLocation task.
	 */
	protected LocationListener locListner;

	// Audit Details
	private String sAuditCode;
	/**
	 * Compared with each defect type's comma-separated reports list, and sent with the guideline
	 * request and the progress file.
	 */
	private String sReportId;
	private String sAuditStage;
	private String sAuditDate;
	private String sColor;
	/**
	 * Zero marks an open-ended audit: no progress bar or AQL table, a defect rate based on the
	 * checked count, and a result that is always P.
	 */
	private int iSampleSize = 0;
	/**
	 * Counts completed samples, so the screen shows iChecked + 1 as the current sample until the
	 * sample size is reached.
	 */
	private int iChecked = 0;
	/**
	 * iDefective and iDefects are not saved in the bundle; UpdateProgress reloads them from
	 * progress.txt on every run.
	 */
	private int iDefective = 0;
	private int iDefects = 0;
	/**
	 * Limit for defect points (majors plus minors counted in threes); more points than this, or
	 * any critical, fails the audit.
	 */
	private int iDefectsAllowed = 0;
	/**
	 * Defect rate in percent, replaced by the Dr value each successful UpdateProgress run returns.
	 */
	private float fCurrentDr = 0;
	private float fAql = 0;
	/**
	 * Severity sent to AuditDefect: 2 for critical, 1 for major, 0 for minor.
	 */
	private int iNature = 0;
	/**
	 * Name of the latest defect photo inside the audit folder; gotoDefect checks that this file
	 * exists.
	 */
	protected String sPicture;
	/**
	 * Either empty, "P" or "F"; set from UpdateProgress's reply and passed to the result screen.
	 */
	protected String sAuditResult = "";
	private String sStyleDetails;

	// Defect Details
	private boolean bNext = false;
	/**
	 * "Y" after AuditDefect returns RESULT_OK, which makes updateStats grey the approve button as
	 * a next step; approved() sets it back to "N".
	 */
	private String sDefectLogged = "N";
	/**
	 * Request codes told apart in the default branch of onActivityResult; one equal to
	 * App.REQUEST_ENABLE_LOCATION would be routed to the location branch instead.
	 */
	private int DEFECT_PICTURE = 111;
	private int DEFECT_DETAILS = 222;
	private int MEASUREMENT_SPECS = 333;
	/**
	 * Position 0 is always the placeholder with key "0", which the spinner listener treats as no
	 * selection.
	 */
	private ArrayAdapter<KeyValue> aaDefectType;
	
	// Guide	
	private WebView wvGuide;
	/**
	 * Pairs a defect type id with its guideline HTML; filled by GetGuidelines and searched when a
	 * defect type is chosen.
	 */
	private ArrayList<KeyValue> alGuidelines = new ArrayList<KeyValue>();

    /**
     * Reads audit details from the saved bundle when the activity is recreated and from the
     * launching intent otherwise, then builds the defect-type list and the guide view.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_workmanship);
		
		// finish() only schedules the close, so the rest of onCreate still runs.
		if (App.sUser.equalsIgnoreCase(""))
			finish();

		// Turns the screen on and keeps it on while this audit screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		((ImageView) findViewById(R.id.ivAuditorMode)).setImageResource(R.drawable.auditor_mode2);
		
		// Only the bundle path restores Picture and DefectLogged; a fresh start keeps sPicture
		// null and sDefectLogged at "N".
		if (savedInstanceState != null)
		{
			sAuditCode = savedInstanceState.getString("AuditCode");
			sReportId = savedInstanceState.getString("ReportId");
			sAuditStage = savedInstanceState.getString("AuditStage");
			sAuditDate = savedInstanceState.getString("AuditDate");
			sColor = savedInstanceState.getString("Color");
			iSampleSize = savedInstanceState.getInt("SampleSize", 0);
			iChecked = savedInstanceState.getInt("Checked", 0);
			iDefectsAllowed = savedInstanceState.getInt("DefectsAllowed", 0);
			fCurrentDr = savedInstanceState.getFloat("Dr", 0);
			fAql = savedInstanceState.getFloat("Aql", 0);
			iNature = savedInstanceState.getInt("Nature", 0);
			sPicture = savedInstanceState.getString("Picture");
			sAuditResult = savedInstanceState.getString("AuditResult");
			sStyleDetails = savedInstanceState.getString("StyleDetails");
			sDefectLogged = savedInstanceState.getString("DefectLogged");
		}
		else
		{
			// getStringExtra gives null for a missing extra, so a missing AuditResult replaces the
			// empty default with null.
			Intent oIntent = getIntent();
			sAuditCode = oIntent.getStringExtra("AuditCode");
			sReportId = oIntent.getStringExtra("ReportId");
			sAuditStage = oIntent.getStringExtra("AuditStage");
			sAuditDate = oIntent.getStringExtra("AuditDate");
			sColor = oIntent.getStringExtra("Color");
			iSampleSize = oIntent.getIntExtra("SampleSize", 0);
			iChecked = oIntent.getIntExtra("Checked", 0);
			iDefectsAllowed = oIntent.getIntExtra("DefectsAllowed", 0);
			fCurrentDr = oIntent.getFloatExtra("Dr", 0);
			fAql = oIntent.getFloatExtra("Aql", 0);
			iNature = oIntent.getIntExtra("Nature", 0);
			sAuditResult = oIntent.getStringExtra("AuditResult");
			sStyleDetails = oIntent.getStringExtra("StyleDetails");
		}
		
		((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
		((TextView) findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));
		((TextView) findViewById(R.id.tvAuditCode)).setText(sAuditCode);
		((TextView) findViewById(R.id.tvCurrentSample)).setText(String.valueOf(iChecked + 1));
		((TextView) findViewById(R.id.tvSampleSize)).setText(String.valueOf(iSampleSize));
		((TextView) findViewById(R.id.tvTotal)).setText(String.valueOf(iSampleSize));
		((TextView) findViewById(R.id.tvAql)).setText(String.valueOf(fAql));
		((TextView) findViewById(R.id.tvCurrentDr)).setText(String.valueOf(fCurrentDr));

		// Load the Defect Types
		aaDefectType = new ArrayAdapter<KeyValue>(AuditWorkmanship.this, R.layout.custom_spinner);
		// The later setText, toUpperCase and Color.parseColor calls need the stage name and colour
		// to be present, and parseColor throws on a colour string it cannot parse.
		aaDefectType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Added before the sorted types so the placeholder stays at position 0.
		aaDefectType.add(new KeyValue("0", "Select Defect Type"));
		((Spinner) findViewById(R.id.spnrDefectType)).setAdapter(aaDefectType);
		
		// Load the Defect Types from Shared Preferences
		SharedPreferences oUser = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		// Both values are JSON array strings; the empty default makes the JSONArray constructors
		// throw, which is caught, so only the placeholder remains.
		String sDefectTypes = oUser.getString("DefectTypes", "");
		String sStages = oUser.getString("AuditStages", "");
		
		// Stays empty when no stage name matches, and then only types with an empty stages list
		// (or one holding an empty code) pass the stage test.
		String sStageCode = "";
		try
		{
			// The first stage whose name matches sAuditStage, ignoring case, gives the code; later
			// matches are ignored.
			JSONArray jaStages = new JSONArray(sStages);
			for (int i = 0; i < jaStages.length(); i++)
			{
				if (jaStages.getJSONObject(i).getString("name").equalsIgnoreCase(sAuditStage))
				{
					sStageCode = jaStages.getJSONObject(i).getString("code");
					break;
				}
			}
		}
		catch (Exception ex)
		{

		}
		
		try
		{
			// A missing id, name, stages or reports key on any entry throws and skips the whole
			// list, because addAll runs only after the loop.
			JSONArray jaDefectTypes = new JSONArray(sDefectTypes);
			ArrayList<KeyValue> alTypes = new ArrayList<KeyValue>();
			
			for (int i = 0; i < jaDefectTypes.length(); i++)
			{
				String sId = jaDefectTypes.getJSONObject(i).getString("id");
				String sName = jaDefectTypes.getJSONObject(i).getString("name");
				String sTypeStages = jaDefectTypes.getJSONObject(i).getString("stages");
				String sReports = jaDefectTypes.getJSONObject(i).getString("reports");
				
				String[] aStages = sTypeStages.split(",");
				String[] aReports = sReports.split(",");
				boolean bInStage = false;
				boolean bInReport = false;
				
				// An empty stages string means the type applies to every stage. For example,
				// stages "A,B" with stage code "B" matches, while "A,C" does not.
				if (sTypeStages.equalsIgnoreCase(""))
					bInStage = true;
				
				for (int i1 = 0; i1 < aStages.length; i1++)
				{
					if (aStages[i1].equalsIgnoreCase(sStageCode))
					{
						bInStage = true;
						break;
					}
				}
				
				// Reports have no empty shortcut: "".split(",") yields one empty item, so an empty
				// reports string matches only an empty report id.
				for (int i1 = 0; i1 < aReports.length; i1++)
				{
					if (aReports[i1].equalsIgnoreCase(sReportId))
					{
						bInReport = true;
						break;
					}
				}
				
				if (bInReport == true && bInStage == true)
				{
					try 
					{
						// Rebuilds the name by decoding its default-charset bytes as UTF-8; if
						// that throws, the name stays as read.
						sName = new String(sName.getBytes(), "UTF-8");
					}
					catch (Exception ex)
					{
						
					}
					
					alTypes.add(new KeyValue(sId, sName));
				}
			}
						
			// Ordered by KeyValue's own comparison before being added after the placeholder.
			Collections.sort(alTypes);
			aaDefectType.addAll(alTypes);                    
		}
		catch (JSONException e)
		{

		}
		
		// Load the Guide
		wvGuide = (WebView) findViewById(R.id.wvGuide);
		WebSettings webSettings = wvGuide.getSettings();
		// JavaScript is on and the cache is off, so each guideline page is loaded fresh.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// Prompt page shown until a defect type is picked; the spinner listener loads the same
		// text when position 0 is chosen.
		String sGuide = "<!DOCTYPE html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /></head><body>"+
				"<br /><br /><center><b style='color:#888888;'>Please select a Defect Type<br />to see the Guidelines</b></center>"+
				"</body></html>";
		wvGuide.loadData(sGuide, "text/html", "UTF-8");
		wvGuide.clearCache(true);
		wvGuide.clearHistory();
		wvGuide.setVerticalScrollBarEnabled(true);
		// Any load error replaces the page with the bundled error.html asset.
		wvGuide.setWebViewClient(new WebViewClient()
		{
		    @Override 
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		    {
		        super.onReceivedError(view, errorCode, description, failingUrl);
		        view.loadUrl("file:///android_asset/error.html");
		    }
		});
		
		((Spinner) findViewById(R.id.spnrDefectType)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		    // Position 0 is the placeholder and shows the prompt; any other position looks up that
		    // type's guideline by key.
		    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		    {
			    if (arg2 > 0)
			    {
			    	KeyValue ov = (KeyValue) arg0.getItemAtPosition(arg2);
			    	
			    	String sBody = "<br /><center>No Guideline available for this Defect Type</center>";
			    	// The first guideline whose key matches the type id, ignoring case, wins; with
			    	// no match the fallback message is shown.
			    	for (int i = 0; i < alGuidelines.size(); i++)
			    	{
			    		if (alGuidelines.get(i).getKey().equalsIgnoreCase(ov.getKey()))
			    		{
			    			sBody = alGuidelines.get(i).getValue();
			    			break;
			    		}
			    	}
			    	
					try
					{
						sBody = new String(sBody.getBytes(), "UTF-8");
					}
					catch (Exception ex)
					{
						
					}
					
					// String.replace swaps every "app." for "portal." in the api.server system
					// property (or its default), and the result is used as the base URL so
					// relative links and images in the guideline HTML resolve against it.
					String sApi = System.getProperty("api.server", "https://audits.example/").replace("app.", "portal.");
		    		// Wraps the body with a viewport and a stylesheet that caps image width at the
		    		// screen, with padding and fixed font sizes.
		    		String sGuide = "<!DOCTYPE html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' />" +
		    						"<meta name='viewport' content='width=device-width, initial-scale=1.0' />" +
		    						"<base href='"+sApi+"' />" +
		    						"<style type='text/css'>" +
		    						"body{padding:10px;margin:0px;} img{max-width:100%;} " +
		    						"body,td,div,p,li,span,b,strong,h1,h2,h3,h4,h5,h6{font-family:verdana;font-size:12px; color:#333333;} " +
		    						"h1{font-size:16px;} h2{font-size:15px;} h3{font-size:14px;} h4{font-size:13px;}" +
		    						"</style></head><body>"+						
				    				sBody + "</body></html>";
		    		wvGuide.clearCache(true);
		    		wvGuide.clearHistory();		    		
		    		// Clearing the cache and history first means the WebView keeps only the page
		    		// just loaded.
		    		wvGuide.loadDataWithBaseURL(sApi, sGuide, "text/html", "utf-8", null);
			    }
			    else
			    {			    	
			    	String sGuide = "<!DOCTYPE html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /></head><body>"+
									"<br /><br /><center><b style='color:#888888;'>Please select a Defect Type<br />to see the Guidelines</b></center>"+
									"</body></html>";

			    	String sApi = System.getProperty("api.server", "https://audits.example/").replace("app.", "portal.");
		    		wvGuide.clearCache(true);
		    		wvGuide.clearHistory();
		    		wvGuide.loadDataWithBaseURL(sApi, sGuide, "text/html", "utf-8", null);
			    }
			}
			
			public void onNothingSelected(AdapterView<?> arg0)
			{
				
			}
		});
	}

	/**
	 * Registers for location fixes and, when online, refreshes the guidelines each time the screen
	 * becomes visible.
	 */
	public void onStart()
	{
		super.onStart();

		// Get the Location Manager
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locListner = new LocationListener()
		{
			public void onLocationChanged(Location location)
			{
				new SaveLocation().execute(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
			}

			public void onProviderDisabled(String provider)
			{
				
			}

			public void onProviderEnabled(String provider)
			{

			}

			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				
			}
		};

		// Updates are requested only while the GPS provider is on, and then from both GPS and
		// network with the same listener; a SecurityException from missing permission is
		// swallowed, leaving no updates.
		if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			try
			{
				locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, App.MINIMUM_TIME_BETWEEN_UPDATES, App.MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, locListner);
				locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, App.MINIMUM_TIME_BETWEEN_UPDATES, App.MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, locListner);
			}
			catch (SecurityException se)
			{

			}
		}
		
		// Offline, alGuidelines keeps whatever it held, and the guide button keeps its current
		// visibility.
		if (Common.checkInternetConnection(getBaseContext()))
		{
			new GetGuidelines().execute();
		}
	}

	public void onStop()
	{
		super.onStop();

		// The listener of this start is removed; onStart registers a new one.
		locManager.removeUpdates(locListner);
	}

	/**
	 * Keys match the reads in onCreate; the defect counters are left out because UpdateProgress
	 * rereads them from progress.txt in onResume.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putString("AuditCode", sAuditCode);
		savedInstanceState.putString("ReportId", sReportId);
		savedInstanceState.putString("AuditStage", sAuditStage);
		savedInstanceState.putString("AuditDate", sAuditDate);
		savedInstanceState.putString("Color", sColor);
		savedInstanceState.putInt("SampleSize", iSampleSize);
		savedInstanceState.putInt("Checked", iChecked);
		savedInstanceState.putInt("DefectsAllowed", iDefectsAllowed);
		savedInstanceState.putFloat("Dr", fCurrentDr);
		savedInstanceState.putFloat("Aql", fAql);
		savedInstanceState.putString("Picture", sPicture);
		savedInstanceState.putInt("Nature", iNature);
		savedInstanceState.putString("AuditResult", sAuditResult);
		savedInstanceState.putString("StyleDetails", sStyleDetails);
		savedInstanceState.putString("DefectLogged", sDefectLogged);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Back first closes the guide overlay; only when it is hidden does back leave the screen.
	 */
	public void onBackPressed()
	{
		if (((FrameLayout) findViewById(R.id.flGuide)).getVisibility() == View.VISIBLE)
		{
			((FrameLayout) findViewById(R.id.flGuide)).setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Each return to this screen, including after the camera, AuditDefect or the measurement
	 * screen, redraws the stats and reruns UpdateProgress, which now has bNext false, so it
	 * rewrites progress.txt without counting a new sample.
	 */
	protected void onResume()
	{
		super.onResume();
		
		if (App.sUser.equalsIgnoreCase(""))
			finish();
		
		// The 100 ms delay lets updateStats run after the resume has finished, on the main thread
		// that created the Handler.
		Handler hSync = new Handler();
		hSync.postDelayed(new Runnable()
		{
			public void run()
			{
				updateStats();
			}
		}, 100);
		
		pbLoading = ProgressBox.show(AuditWorkmanship.this);
		new UpdateProgress().execute();

		// Requests missing permissions first; the GPS check runs only once permissions are already
		// held.
		if (!Common.hasPermissions(AuditWorkmanship.this))
		{
			Common.getPermissions(AuditWorkmanship.this, AuditWorkmanship.this);
		}
		else
		{
			if (!Common.isGpsOn(AuditWorkmanship.this))
				Common.turnOnGps(AuditWorkmanship.this);
		}
	}

	/**
	 * Only the first grant result is checked; a denial or an empty result, as when the request is
	 * cancelled, closes the screen.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case App.LOCATION_PERMISSION_REQUEST:
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						Toast.makeText(getBaseContext(), "Thanks for Granting the Location Permissions", Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(getBaseContext(), "Permissions request denied", Toast.LENGTH_LONG).show();
						finish();
					}
				}
				else
				{
					Toast.makeText(getBaseContext(), "Permissions request denied", Toast.LENGTH_LONG).show();
					finish();
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Redraws counters, the approve button's label and colour, and the progress bar from the
	 * fields, then counts the measurement spec files in the audit folder.
	 */
	public void updateStats()
	{
		// An open-ended audit hides the progress row, the "of N" text and the AQL table, and shows
		// the finish row once at least one sample is checked.
		if (iSampleSize == 0)
		{
			if (iChecked > 0)
				((LinearLayout) findViewById(R.id.llFinish)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.llAuditProgress)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.tvOf)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.tvSampleSize)).setVisibility(View.GONE);
			((TableLayout) findViewById(R.id.tlAQL)).setVisibility(View.GONE);
		}
		
		// A logged defect greys the approve button. The label chosen here can be overridden below:
		// with a sample size of 10 and iChecked 9 the NEXT/APPROVED branch runs, then the later
		// check sets "APPROVE & FINISH".
		if (sDefectLogged.equalsIgnoreCase("Y"))
		{
			((Button) findViewById(R.id.btnApproved)).setBackgroundColor(Color.parseColor("#888888"));
			
			if (iChecked >= iSampleSize && iSampleSize != 0)
			{
				if (iChecked >= iSampleSize - 1)
					((Button) findViewById(R.id.btnApproved)).setText("FINISH AUDIT");
			}
			else
				((Button) findViewById(R.id.btnApproved)).setText("NEXT >");
		}
		else
		{
			((Button) findViewById(R.id.btnApproved)).setBackgroundColor(Color.parseColor("#83ae00"));
			
			if (iChecked >= iSampleSize && iSampleSize != 0)
			{
				if (iChecked >= iSampleSize - 1)
					((Button) findViewById(R.id.btnApproved)).setText("APPROVE & FINISH");
			}
			else
				((Button) findViewById(R.id.btnApproved)).setText("APPROVED");
		}
		
		if (iSampleSize > 0)
		{
			int iTotal = 0;
			int[] aFooter = Common.getSettings(getBaseContext());
			// Bar width is aFooter[2] from Common.getSettings less 20 dp in pixels.
			iTotal = aFooter[2] - Common.dp2px(20, getBaseContext());
			
			// Example: iTotal 1000, sample size 8 and 3 checked give a width of round(375.0) = 375
			// and fPercent round(37.5) = 38, shown as "38.0%" because fPercent is a float.
			int iWidth = (Math.round((float) iTotal / (float) iSampleSize * (float) iChecked));
			float fPercent = Math.round((float) iChecked / (float) iSampleSize * (float) 100);
			
			((TextView) findViewById(R.id.tvSampleSize)).setText(String.valueOf(iSampleSize));
			((TextView) findViewById(R.id.tvTotal)).setText(String.valueOf(iSampleSize));
			((TextView) findViewById(R.id.tvCompleted)).setText(String.valueOf(fPercent + "%"));
			((LinearLayout) findViewById(R.id.llProgressBar)).setLayoutParams(new LinearLayout.LayoutParams(iWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		
		((TextView) findViewById(R.id.tvAllowed)).setText(String.valueOf(iDefectsAllowed));
		((TextView) findViewById(R.id.tvDefective)).setText(String.valueOf(iDefective));
		((TextView) findViewById(R.id.tvDefects)).setText(String.valueOf(iDefects));
		
		// Once all samples are done the count stops at iChecked, so 10 of 10 shows 10 and not 11.
		if (iChecked >= iSampleSize && iSampleSize != 0)
			((TextView) findViewById(R.id.tvCurrentSample)).setText(String.valueOf(iChecked));
		else
			((TextView) findViewById(R.id.tvCurrentSample)).setText(String.valueOf(iChecked + 1));		
		
		// Going through Float.toString keeps the short decimal form before rounding half up to two
		// places; for example, 12.345f becomes "12.345" and then 12.35.
		BigDecimal bd = new BigDecimal(Float.toString(fCurrentDr));
        ((TextView) findViewById(R.id.tvCurrentDr)).setText(String.valueOf(bd.setScale(2, BigDecimal.ROUND_HALF_UP)));
		
		// Runs after the label choice above, so from the last sample onward the label is always
		// "APPROVE & FINISH" when there is a fixed sample size.
		if (iChecked >= iSampleSize - 1 && iSampleSize > 0)
		{
			((Button) findViewById(R.id.btnApproved)).setText("APPROVE & FINISH");
		}
		
		Common.syncAudits(getBaseContext(), this);
		
		FilenameFilter filter = new FilenameFilter()
    	{
			public boolean accept(File dir, String name)
			{
				return name.toLowerCase().startsWith("size-specs-") && name.toLowerCase().endsWith(".txt");
			}
        };
        
        // Per-audit folder on external storage, shared by photo, gotoDefect and UpdateProgress;
        // the result of mkdirs is not checked.
        String sPath = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
		File f = new File(sPath);
		f.mkdirs();
		
		// The count covers only files whose names start with "size-specs-" and end with ".txt",
		// ignoring case.
		// A folder that cannot be created or read lists as null, which counts as none.
		String[] aFiles = f.list(filter);        
		((TextView) findViewById(R.id.tvSpecsCount)).setText(String.valueOf(aFiles == null ? 0 : aFiles.length));
		
		Common.syncAudits(getBaseContext(), this);
	}
	
	/**
	 * Shows the guide overlay and moves the spinner back to the placeholder.
	 */
	public void guide(View v)
	{
		((FrameLayout) findViewById(R.id.flGuide)).setVisibility(View.VISIBLE);
		((Spinner) findViewById(R.id.spnrDefectType)).setSelection(0);
	}
	
	public void hideGuide(View v)
	{
		((FrameLayout) findViewById(R.id.flGuide)).setVisibility(View.GONE);
	}

	/**
	 * The result comes back to onActivityResult; a non-OK result re-enables the buttons, and
	 * onResume then recounts the spec files through updateStats.
	 */
	public void specs(View view)
	{
		Intent intent = new Intent(getApplicationContext(), AuditMeasurements.class);
		intent.putExtra("AuditCode", sAuditCode);
		intent.putExtra("AuditStage", sAuditStage);
		intent.putExtra("ReportId", sReportId);
		intent.putExtra("Color", sColor);
		intent.putExtra("SampleSize", iSampleSize);
		intent.putExtra("Checked", iChecked);
		intent.putExtra("StyleDetails", sStyleDetails);
		startActivityForResult(intent, MEASUREMENT_SPECS);
	}

	/**
	 * Unlike finishAudit(), this skips UpdateProgress and the delay, handing the current
	 * sAuditResult straight to the result screen and closing this one.
	 */
	public void finishAudit(View view)
	{
		((Button) findViewById(R.id.btnApproved)).setEnabled(false);
		((Button) findViewById(R.id.btnCritical)).setEnabled(false);
		((Button) findViewById(R.id.btnMajor)).setEnabled(false);
		((Button) findViewById(R.id.btnMinor)).setEnabled(false);
		((Button) findViewById(R.id.btnFinish)).setEnabled(false);
		
		Intent intent = new Intent(getApplicationContext(), AuditMeasurementsResult.class);
		intent.putExtra("AuditCode", sAuditCode);
		intent.putExtra("AuditStage", sAuditStage);
		intent.putExtra("AuditDate", sAuditDate);
		intent.putExtra("ReportId", sReportId);
		intent.putExtra("Color", sColor);
		intent.putExtra("AuditResult", sAuditResult);
		startActivity(intent);
		finish();
	}

	/**
	 * Marks the current sample as passed: clears the defect flag and sets bNext so UpdateProgress
	 * counts and logs it.
	 */
	public void approved(View view)
	{
		((Button) findViewById(R.id.btnApproved)).setEnabled(false);
		((Button) findViewById(R.id.btnCritical)).setEnabled(false);
		((Button) findViewById(R.id.btnMajor)).setEnabled(false);
		((Button) findViewById(R.id.btnMinor)).setEnabled(false);
		((Button) findViewById(R.id.btnFinish)).setEnabled(false);
		sDefectLogged = "N";
		bNext = true;
		
		// The box is shown and closed at once, so nothing is visible during this run; the later
		// dismiss in onPostExecute meets a closed box inside its try block.
		pbLoading = ProgressBox.show(this);
		try 
		{
			pbLoading.hide();
			pbLoading.dismiss();
		}
		catch (Exception ex)
		{
			
		}
		
		new UpdateProgress().execute();
	}
	
	/**
	 * With all samples already checked, a defect button only reruns UpdateProgress, whose
	 * onPostExecute then calls finishAudit(); otherwise the severity is stored and the camera
	 * opens.
	 */
	public void critical(View view)
	{
		((Button) findViewById(R.id.btnApproved)).setEnabled(false);
		((Button) findViewById(R.id.btnCritical)).setEnabled(false);
		((Button) findViewById(R.id.btnMajor)).setEnabled(false);
		((Button) findViewById(R.id.btnMinor)).setEnabled(false);
		((Button) findViewById(R.id.btnFinish)).setEnabled(false);
		
		if (iChecked >= iSampleSize && iSampleSize > 0)
		{
			pbLoading = ProgressBox.show(this);
			new UpdateProgress().execute();
		}
		else
		{
			iNature = 2;
			photo();
		}
	}
	
	/**
	 * Same flow as critical() with severity 1.
	 */
	public void major(View view)
	{
		((Button) findViewById(R.id.btnApproved)).setEnabled(false);
		((Button) findViewById(R.id.btnCritical)).setEnabled(false);
		((Button) findViewById(R.id.btnMajor)).setEnabled(false);
		((Button) findViewById(R.id.btnMinor)).setEnabled(false);
		((Button) findViewById(R.id.btnFinish)).setEnabled(false);
		
		if (iChecked >= iSampleSize && iSampleSize > 0)
		{
			pbLoading = ProgressBox.show(this);
			new UpdateProgress().execute();
		}
		else
		{
			iNature = 1;
			photo();
		}
	}
	
	/**
	 * Same flow as critical() with severity 0.
	 */
	public void minor(View view)
	{
		((Button) findViewById(R.id.btnApproved)).setEnabled(false);
		((Button) findViewById(R.id.btnCritical)).setEnabled(false);
		((Button) findViewById(R.id.btnMajor)).setEnabled(false);
		((Button) findViewById(R.id.btnMinor)).setEnabled(false);
		((Button) findViewById(R.id.btnFinish)).setEnabled(false);
		
		if (iChecked >= iSampleSize && iSampleSize > 0)
		{
			pbLoading = ProgressBox.show(this);
			new UpdateProgress().execute();
		}
		else
		{
			iNature = 0;
			photo();		
		}
	}
	
	/**
	 * Relabels the approve button as the next step to take after the defect, then starts the
	 * camera to write the photo into the audit folder.
	 */
	public void photo()
	{
		Button btnNext = (Button) findViewById(R.id.btnApproved);
		
		if (iSampleSize > 0 && iChecked >= iSampleSize - 1)
			btnNext.setText("FINISH");
		else
			btnNext.setText("NEXT >");
		
		btnNext.setBackgroundColor(Color.parseColor("#888888"));
		
		String sPath = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
		File f = new File(sPath);
		f.mkdirs();
		
		// If the folder cannot be made, the buttons are re-enabled so the user can try again.
		if (f.exists())
		{
			Date date = new Date();
			// Seconds since local midnight name the photo; for example, 14:05:09 gives 14*3600 +
			// 5*60 + 9 = 50709 and the file "<audit code>_50709.jpg".
			int iCurrentTime = (date.getHours() * 60 * 60) + (date.getMinutes() * 60) + date.getSeconds();

			sPicture = sAuditCode + "_" + String.valueOf(iCurrentTime) + ".jpg";
			// The authority must match the FileProvider declared for the app; the grant flags let
			// the camera app write to this URI.
			Uri FilePath = FileProvider.getUriForFile(this, "com.dradaza.manager.provider", new File(f, sPicture));
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FilePath);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
			startActivityForResult(intent, DEFECT_PICTURE);
		}
		else
		{
			((Button) findViewById(R.id.btnApproved)).setEnabled(true);
			((Button) findViewById(R.id.btnCritical)).setEnabled(true);
			((Button) findViewById(R.id.btnMajor)).setEnabled(true);
			((Button) findViewById(R.id.btnMinor)).setEnabled(true);
			((Button) findViewById(R.id.btnFinish)).setEnabled(true);
		}
	}
	
	/**
	 * Location-enable results either thank the user or close the screen on cancel. For other
	 * codes, an OK photo leads to gotoDefect and an OK defect form sets sDefectLogged; any non-OK
	 * result, such as a cancelled camera, re-enables the buttons.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case App.REQUEST_ENABLE_LOCATION:
				switch(resultCode)
				{
					case Activity.RESULT_OK:
						Toast.makeText(getBaseContext(), "Thanks for enabling the Location Feature", Toast.LENGTH_LONG).show();
						break;
					case Activity.RESULT_CANCELED:
						Toast.makeText(getBaseContext(), "Location Enable request denied", Toast.LENGTH_LONG).show();
						finish();
						break;
				}
				
				break;
			default:
				if (resultCode == Activity.RESULT_OK)
				{
					if (requestCode == DEFECT_PICTURE)
					{
						gotoDefect();
					}
					else if (requestCode == DEFECT_DETAILS)
					{							
						// No UpdateProgress starts here; onResume runs next and refreshes the
						// counts and labels.
						sDefectLogged = "Y";
					}
				}
				else
				{
					((Button) findViewById(R.id.btnApproved)).setEnabled(true);
					((Button) findViewById(R.id.btnCritical)).setEnabled(true);
					((Button) findViewById(R.id.btnMajor)).setEnabled(true);
					((Button) findViewById(R.id.btnMinor)).setEnabled(true);
					((Button) findViewById(R.id.btnFinish)).setEnabled(true);
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Opens the defect form only if the photo file was really written; otherwise the buttons are
	 * re-enabled so the sample can be redone.
	 */
	public void gotoDefect()
	{
		if (sPicture != null && !sPicture.equalsIgnoreCase(""))
		{
			String sPath = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
			File fAuditDir = new File(sPath);
			File sourceLocation = new File(fAuditDir, sPicture);
			fAuditDir.mkdirs();

			if (sourceLocation.exists())
			{
				try 
				{
					// Closes any progress box left from an earlier run before the form opens.
					pbLoading.dismiss();
				}
				catch (Exception ex)
				{
					
				}

				Intent intent = new Intent(getApplicationContext(), AuditDefect.class);
				intent.putExtra("AuditCode", sAuditCode);
				intent.putExtra("ReportId", sReportId);
				intent.putExtra("AuditStage", sAuditStage);
				intent.putExtra("AuditDate", sAuditDate);
				intent.putExtra("Color", sColor);
				intent.putExtra("SampleSize", iSampleSize);
				intent.putExtra("Checked", iChecked);
				intent.putExtra("Nature", iNature);
				intent.putExtra("Picture", sPicture);

				startActivityForResult(intent, DEFECT_DETAILS);
			}
			else
			{
				((Button) findViewById(R.id.btnApproved)).setEnabled(true);
				((Button) findViewById(R.id.btnCritical)).setEnabled(true);
				((Button) findViewById(R.id.btnMajor)).setEnabled(true);
				((Button) findViewById(R.id.btnMinor)).setEnabled(true);
				((Button) findViewById(R.id.btnFinish)).setEnabled(true);
			}
		}
		else
		{
			((Button) findViewById(R.id.btnApproved)).setEnabled(true);
			((Button) findViewById(R.id.btnCritical)).setEnabled(true);
			((Button) findViewById(R.id.btnMajor)).setEnabled(true);
			((Button) findViewById(R.id.btnMinor)).setEnabled(true);
			((Button) findViewById(R.id.btnFinish)).setEnabled(true);
		}
	}
	
	/**
	 * Background half recomputes totals from progress.txt, writes them back and, for an approval,
	 * appends a sample record; the main-thread half applies the reply to the fields and buttons.
	 */
	private class UpdateProgress extends AsyncTask<Void, Void, String>
	{
		protected String doInBackground(Void... sParams)
		{
			int iDefectsPoints = 0;
			int iCritical = 0;
			int iMajor = 0;
			int iMinor = 0;
			// This local shadows the field, so the field changes only in onPostExecute, from the
			// returned JSON.
			String sAuditResult = "";
			float fDr = 0;
			String sStartDateTime = "";
			String sEndDateTime = "";
			
			String sPath = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
			File f = new File(sPath);
			f.mkdirs();
			f = new File(sPath, "progress.txt");
			
			// Includes the sample being approved; for example, iChecked 31 with bNext true gives
			// 32.
			int iSamplesChecked = (bNext == true) ? iChecked + 1 : iChecked;
			// Reset before reading, so a missing file yields zeros; an unreadable file keeps
			// whatever values were read before the failure.
			iDefective = 0;
			iDefects = 0;
			
			if (f.exists())
			{
				try 
				{
					StringBuilder text = new StringBuilder("");
				    BufferedReader br = new BufferedReader(new FileReader(f));
				    String line;

				    while ((line = br.readLine()) != null)
					{
				        text.append(line);
				    }
				    
				    br.close();
					JSONObject joResponse = new JSONObject(text.toString());
				    
					if (joResponse.has("Defective"))
						iDefective = joResponse.getInt("Defective");
					
					if (joResponse.has("Defects"))
						iDefects = joResponse.getInt("Defects");
				    
					if (joResponse.has("Critical"))
						iCritical = joResponse.getInt("Critical");
	
					if (joResponse.has("Major"))
						iMajor = joResponse.getInt("Major");
	
					if (joResponse.has("Minor"))
						iMinor = joResponse.getInt("Minor");
										
					// The stored start time is kept and written back below, so the first run fixes
					// it; if it is missing or blank, the current time at a fixed GMT+05:00 offset
					// is used.
					if (joResponse.has("StartDateTime") && !joResponse.getString("StartDateTime").equalsIgnoreCase(""))
						sStartDateTime = joResponse.getString("StartDateTime");
					else
					{
						SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						originalFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
						sStartDateTime = originalFormat.format(new Date());
					}
						
				} 
				catch (Exception ex) 
				{

					SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					originalFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
					sStartDateTime = originalFormat.format(new Date());
				}
			}
			else
			{
				SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				originalFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
				sStartDateTime = originalFormat.format(new Date());
			}
			
			// Open-ended with none checked: 100 if any defective, else 0. Otherwise, when a sample
			// is in progress, iChecked + 1 is the divisor: 1 defective, 4 checked and a fifth
			// being approved give 100 * 1/5 = 20.
			if (iSampleSize == 0)
			{
				if (iChecked <= 0)
				{
					if (iDefective > 0)
						fDr = (float) 100;
					else
						fDr = (float) 0;
				}
				else
				{
					if (sDefectLogged.equalsIgnoreCase("Y") || bNext == true)
						fDr = (float) 100 * (Float.valueOf(iDefective) / Float.valueOf(iChecked + 1));
					else
						fDr = (float) 100 * (Float.valueOf(iDefective) / Float.valueOf(iChecked));
				}
			}
			else
			{
				// With a fixed sample size the rate is taken over the whole sample, not the
				// checked count: 2 defective out of 50 gives 4.0.
				fDr = (float) 100 * (Float.valueOf(iDefective) / Float.valueOf(iSampleSize));
			}
			
			// A result and an end time are set only once every sample is counted, or always for an
			// open-ended audit; otherwise both are written as empty.
			if (iSamplesChecked >= iSampleSize || iSampleSize == 0)
			{
				if (iSampleSize > 0)
				{
					// Every three minor defects count as one major defect
					double dA = Math.ceil(iMinor / 3.0F);
					// Example: 2 majors and 4 minors give ceil(4/3) = 2, so 4 points; with 3
					// allowed that fails, and any critical fails regardless.
					iDefectsPoints = iMajor + (int) dA;
					if (iCritical > 0 || iDefectsPoints > iDefectsAllowed)
						sAuditResult = "F";
					else
						sAuditResult = "P";
				}
				else
				{
					sAuditResult = "P";
				}
			
				SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				originalFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
				sEndDateTime = originalFormat.format(new Date());
			}
			
			try
			{
				JSONObject joData = new JSONObject();
				joData.put("User", App.sUser);
				joData.put("AuditDate", sAuditDate);
				joData.put("Critical", iCritical);
				joData.put("Major", iMajor);
				joData.put("Minor", iMinor);
				joData.put("Defects", iDefects);
				joData.put("Defective", iDefective);
				joData.put("AuditResult", sAuditResult);
				joData.put("SampleChecked", (bNext == true) ? iChecked + 1 : iChecked);
				joData.put("Dr", fDr);
				joData.put("SampleSize", iSampleSize);
				joData.put("StartDateTime", sStartDateTime);
				joData.put("EndDateTime", sEndDateTime);
				joData.put("ReportId", sReportId);
				
				// Overwrites progress.txt with the full state each run.
				BufferedWriter writer = new BufferedWriter(new FileWriter(f));
		        writer.write(joData.toString());
		        writer.close();
			}
			catch (Exception ex)
			{
				// org.json accepts the single-quoted form, so onPostExecute can parse these
				// replies.
				return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
			}
			
			if (bNext == true)
			{
				// About 50 samples per file: iChecked 0 to 49 goes to sample-1.txt, 50 to 99 to
				// sample-2.txt, and 120 to sample-3.txt.
				int iFileNumber = iChecked > 1 ? iChecked / 50 + 1 : 1;
				String sShortFile = "sample-" + String.valueOf(iFileNumber) + ".txt";
				f = new File(sPath, sShortFile);
				
				try
				{
					SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					originalFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
					String sDateTime = originalFormat.format(new Date());
					
					StringBuilder text = new StringBuilder("");
					JSONArray jaSamples;
					
					if (f.exists())
					{
					    BufferedReader br = new BufferedReader(new FileReader(f));
					    String line;

					    while ((line = br.readLine()) != null)
						{
					        text.append(line);
					    }
					    
					    br.close();
					}

					// A missing or empty file starts a new array; the whole array is rewritten
					// with the new record added.
					if (text.toString().equalsIgnoreCase(""))
						jaSamples = new JSONArray();
					else
						jaSamples = new JSONArray(text.toString());
					
					JSONObject joData = new JSONObject();
					joData.put("User", App.sUser);
					joData.put("AuditCode", sAuditCode);
					// Sample numbers are 1-based strings, so the first approval logs "1".
					joData.put("SampleNo", String.valueOf(iChecked + 1));
					joData.put("DateTime", sDateTime);
					
					jaSamples.put(joData);
					
					BufferedWriter writer = new BufferedWriter(new FileWriter(f));
			        writer.write(jaSamples.toString());
			        writer.close();
				}
				catch (Exception ex)
				{
					return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
				}
			}
						
			// Dr is sent as a string and parsed back with Float.valueOf in onPostExecute.
			return "{'Status':'OK','Dr':'" + fDr + "','AuditResult':'" + sAuditResult + "'}";
	    }
	    
	    /**
	     * Runs on the main thread: applies the rate and result, advances the sample for an
	     * approval, then either finishes the audit or re-enables the buttons.
	     */
	    protected void onPostExecute(String sResponse)
	    {
			Button btnApproved = (Button) findViewById(R.id.btnApproved);
			Button btnCritical = (Button) findViewById(R.id.btnCritical);
			Button btnMajor = (Button) findViewById(R.id.btnMajor);
			Button btnMinor = (Button) findViewById(R.id.btnMinor);
			Button btnFinish = (Button) findViewById(R.id.btnFinish);
			
			try
			{
				JSONObject joResponse = new JSONObject(sResponse);
				if (joResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					fCurrentDr = Float.valueOf(joResponse.getString("Dr"));
					sAuditResult = joResponse.getString("AuditResult");
			    	
					if (bNext == true)
					{
				    	// Never advances past the sample size; with 10 samples, iChecked 9 becomes
				    	// 10, and a later run at 10 stays at 10.
				    	if (iChecked < iSampleSize || iSampleSize == 0)
				    	{
				    		iChecked++;
				    	
					    	if (btnApproved.getText().toString().equalsIgnoreCase("NEXT >"))
					    	{
					    		btnApproved.setText("APPROVED");
					    		btnApproved.setBackgroundColor(Color.parseColor("#83ae00"));
					    	}
				    	}
				    	
				    	if (iChecked >= iSampleSize - 1 && iSampleSize > 0)
				    		btnApproved.setText("APPROVE & FINISH");
					}
			    	
			    	updateStats();
			    	
			    	// When all samples are done the buttons stay disabled and finishAudit() takes
			    	// over.
			    	if (iChecked >= iSampleSize && iSampleSize > 0)
					{
						finishAudit();
					}
					else
					{			    	
						btnApproved.setEnabled(true);				
				    	btnCritical.setEnabled(true);
				    	btnMajor.setEnabled(true);
				    	btnMinor.setEnabled(true);
				    	btnFinish.setEnabled(true);
					}
				}
				else
				{
					btnApproved.setEnabled(true);				
			    	btnCritical.setEnabled(true);
			    	btnMajor.setEnabled(true);
			    	btnMinor.setEnabled(true);
			    	btnFinish.setEnabled(true);
					// Error replies carry a Message that is shown to the user.
					Toast.makeText(getBaseContext(), joResponse.getString("Message"), Toast.LENGTH_LONG).show();		
				}
			}
			catch (Exception e)
			{
				btnApproved.setEnabled(true);				
		    	btnCritical.setEnabled(true);
		    	btnMajor.setEnabled(true);
		    	btnMinor.setEnabled(true);
		    	btnFinish.setEnabled(true);
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
			}
			
			try 
			{
				pbLoading.hide();
				pbLoading.dismiss();
			}
			catch (Exception ex)
			{
				
			}
			
			// Cleared last, so reruns from onResume or an end-of-audit defect button do not count
			// another sample.
			bNext = false;
		}
	}
	
	/**
	 * Disables every button, then after one second on the button's message queue closes the
	 * progress box and opens the result screen with the latest sAuditResult, closing this screen.
	 */
	public void finishAudit()
	{
		final Button btnApproved = (Button) findViewById(R.id.btnApproved);
		final Button btnCritical = (Button) findViewById(R.id.btnCritical);
		final Button btnMajor = (Button) findViewById(R.id.btnMajor);
		final Button btnMinor = (Button) findViewById(R.id.btnMinor);
		final Button btnFinish = (Button) findViewById(R.id.btnFinish);
		            		
		btnApproved.setEnabled(false);
		btnCritical.setEnabled(false);
		btnMajor.setEnabled(false);
		btnMinor.setEnabled(false);
		btnFinish.setEnabled(false);
		
		btnApproved.postDelayed(new Runnable()
		{
			public void run()
			{
				try 
				{
					pbLoading.hide();
					pbLoading.dismiss();
				}
				catch (Exception ex)
				{
					
				}
				
				Intent intent = new Intent(getApplicationContext(), AuditMeasurementsResult.class);
				intent.putExtra("AuditCode", sAuditCode);
				intent.putExtra("AuditStage", sAuditStage);
				intent.putExtra("AuditDate", sAuditDate);
				intent.putExtra("ReportId", sReportId);
				intent.putExtra("Color", sColor);
				intent.putExtra("AuditResult", sAuditResult);
				startActivity(intent);
				finish();
			}
		}, 1000);
	}
	
	/**
	 * Posts one location fix to location.php; an OK reply stops further updates until the next
	 * onStart registers a new listener.
	 */
	private class SaveLocation extends AsyncTask<String, Void, String>
	{
		protected String doInBackground(String... sParams)
		{
			if (!Common.checkInternetConnection(getBaseContext()))
			{
				// The empty reply offline makes the JSONObject parse throw, which is caught, so
				// updates continue.
				return "";
			}
			else
			{
				ContentValues params = new ContentValues();
				params.put("Latitude", sParams[0]);
				params.put("Longitude", sParams[1]);

				String sAPI = "location.php";
				return API.POST(sAPI, params);
			}
	    }
	    
	    protected void onPostExecute(String sResponse)
	    {
			try
			{
				JSONObject joResponse = new JSONObject(sResponse);
				if (joResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					locManager.removeUpdates(locListner);
				}
			}
			catch (JSONException e)
			{
				
			}
		}
	}
	
	/**
	 * Fetches the guidelines for sReportId and replaces alGuidelines with the parsed list.
	 */
	private class GetGuidelines extends AsyncTask<Void, Void, String>
	{
		protected String doInBackground(Void... sParams)
		{
			if (!Common.checkInternetConnection(getBaseContext()))
			{
				return "";
			}
			else
			{
				ContentValues params = new ContentValues();
				params.put("Report", sReportId);
				
				String sAPI = "quonda/defect-guidelines.php";
				return API.POST(sAPI, params);
			}
	    }
	    
	    protected void onPostExecute(String sResponse)
	    {
			try
			{
				JSONObject joResponse = new JSONObject(sResponse);
				if (joResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					alGuidelines.clear();
					alGuidelines.addAll(KeyValue.list(joResponse.getString("Guidelines")));
					// The guide button is shown only when at least one guideline came back;
					// otherwise its visibility is left unchanged.
					if (alGuidelines.size() > 0)
						((ImageButton) findViewById(R.id.btnGuide)).setVisibility(View.VISIBLE);
				}
			}
			catch (JSONException e)
			{
				
			}
		}
	}
}
