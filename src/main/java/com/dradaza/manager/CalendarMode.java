/*
 * Shows a month of scheduled audits in a CustomCalendar, loading the data off the main thread
 * through GetSchedule, which GetAudits starts. When the device is offline and the current month is
 * requested, the task returns the cached calendar-view.txt; otherwise it posts to the server,
 * caches the current month's reply and merges OK replies' audits into user-audits.txt.
 * onPostExecute parses that JSON on the main thread, fills the month header and counters, and adds
 * one calendar event per audit with an HTML title and a locally derived status. The flags
 * bProcessing and bReload make a REFRESH_DATA broadcast that arrives during a load wait and rerun
 * once that load ends. Receivers are registered in onResume and removed in onPause, and the
 * refresh receiver only acts while App.sCurrentActivity holds "CalendarMode", which onResume sets
 * and onPause clears.
 */
package com.dradaza.manager;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradaza.manager.calendar.AppConstants;
import com.dradaza.manager.calendar.CustomCalendar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarMode extends HeaderFooter {
    /**
     * Kept as a field so the click listener below can anchor the view-mode popup menu to it.
     */
    private ImageView ivCalendarView;

    private CustomCalendar objCalendar;

    private ProgressBox pbLoading;

    /**
     * Current month as year, hyphen and two-digit month, fixed in onCreate; GetSchedule compares
     * the requested month with it to decide whether the cache file may be read or written.
     */
    private String sYearMonth;
    /**
     * Filled from the "MonthYear" value of each OK response.
     */
    public String sApiMonthYear = "";
    /**
     * True from GetAudits until the end of onPostExecute; while set, refresh broadcasts are
     * deferred instead of starting a second task.
     */
    private boolean bProcessing = false;
    /**
     * Records that a refresh arrived during a load, so onPostExecute can rebroadcast REFRESH_DATA
     * once it finishes.
     */
    private boolean bReload = false;

    /**
     * Reloads the current month, not whatever month was shown last, and only while this screen has
     * set App.sCurrentActivity in onResume.
     */
    private BroadcastReceiver brRefreshData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (App.sCurrentActivity.equalsIgnoreCase("CalendarMode")) {
                if (!bProcessing) {
                    GetAudits(sYearMonth);
                } else {
                    bReload = true;
                }
            }
        }
    };

    /**
     * Scrolls the content to a fixed vertical offset of 2220 pixels, posted 200 ms later rather
     * than done inside onReceive.
     */
    private BroadcastReceiver brCalendarDateClick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ScrollView svContents = (ScrollView) findViewById(R.id.svContents);
                    svContents.smoothScrollTo(0, 2220);
                }
            }, 200);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_mode);

        ImageView ivAuditorMode = (ImageView) findViewById(R.id.ivAuditorMode);
        ivAuditorMode.setImageResource(R.drawable.auditor_mode2);

        // finish() only schedules the close, so the rest of onCreate, including the first
        // GetAudits call, still runs for an empty user.
        if (App.sUser.equalsIgnoreCase("")) {
            finish();
        }

        Calendar objCal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1; month index 2 gives "03" after %02d padding,
        // so the key keeps a fixed width.
        sYearMonth = objCal.get(Calendar.YEAR) + "-" + String.format("%02d", objCal.get(Calendar.MONTH) + 1);

        TextView tvMonth = (TextView) findViewById(R.id.tvMonth);

        // "MMM" yields the abbreviated month name in the default locale; onPostExecute later
        // overwrites it with the server's month.
        SimpleDateFormat simpleDateFormatMonth = new SimpleDateFormat("MMM");
        String sMonth = simpleDateFormatMonth.format(objCal.getTime());

        tvMonth.setText(sMonth);

        TextView tvYear = (TextView) findViewById(R.id.tvYear);
        tvYear.setText(String.valueOf(objCal.get(Calendar.YEAR)));

        objCalendar = (CustomCalendar) findViewById(R.id.cCalendar);
        objCalendar.showMonthView();

        objCalendar.setExtraDatesOfMonthTextColor("#bbbbbb");
        objCalendar.setDatesOfMonthTextColor("#707070");
        objCalendar.setWeekDayLayoutTextColor("#444444");
        objCalendar.setCurrentDateTextColor("#ffffff");
        objCalendar.setEventCellTextColor("#444444");

        // Shared static event list, emptied before the first load so that addEvent calls start
        // from an empty list.
        AppConstants.eventList.clear();

        ivCalendarView = (ImageView) findViewById(R.id.ivCalendarView);
        // The popup switches the calendar between month-with-events, week and day views; the
        // ContextThemeWrapper applies the R.style.popup theme to it.
        ivCalendarView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(CalendarMode.this, R.style.popup);

                PopupMenu objPopupMenu = new PopupMenu(contextThemeWrapper, ivCalendarView);
                MenuInflater inflater = objPopupMenu.getMenuInflater();
                Menu menu = objPopupMenu.getMenu();

                inflater.inflate(R.menu.calendar_modes, menu);
                objPopupMenu.show();

                // Attaching the listener after show() still works, since item clicks only happen
                // after the menu is on screen.
                objPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch(item.getItemId()) {
                            case R.id.miMonth:
                                objCalendar.showMonthViewWithBelowEvents();
                                break;
                            case R.id.miWeek:
                                objCalendar.showWeekView();
                                break;
                            case R.id.miDay:
                                objCalendar.showDayView();
                                break;
                        }
                        // Returning true marks the click as handled for every item, including ids
                        // not listed in the switch.
                        return true;
                    }
                });
            }
        });

        Switch sView = (Switch) findViewById(R.id.sView);
        // Any click on the switch replaces this screen with TabularMode; CLEAR_TOP drops
        // activities above an existing TabularMode, and finish() removes this one.
        sView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent objIntent = new Intent(getApplicationContext(), TabularMode.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(objIntent);

                finish();
            }
        });

        ScrollView svContents = (ScrollView) findViewById(R.id.svContents);
        svContents.smoothScrollTo(0, 0);

        // First load, for the current month.
        GetAudits(sYearMonth);
    }

    protected void onResume() {
        super.onResume();

        if (App.sUser.equalsIgnoreCase("")) {
            finish();
        }

        // Receivers are registered here and removed in onPause, so broadcasts reach them only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(brRefreshData, new IntentFilter("REFRESH_DATA"));
        LocalBroadcastManager.getInstance(this).registerReceiver(brCalendarDateClick, new IntentFilter("CALENDAR_DATE_CLICK"));

        // Read by brRefreshData; a refresh is ignored unless this value matches.
        App.sCurrentActivity = "CalendarMode";
    }

    protected void onPause() {
        super.onPause();

        // Each unregister has its own try so a failure on the first still lets the second run;
        // exceptions are ignored.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brCalendarDateClick);
        } catch (Exception ignored){}
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brRefreshData);
        } catch (Exception ignored){}

        // Cleared so any refresh arriving while paused fails the name check in brRefreshData.
        App.sCurrentActivity = "";
    }

    /**
     * Takes a View so it can serve as a click handler; opens AddSchedule without closing this
     * screen.
     */
    public void scheduleAudit(View view) {
        Intent objIntent = new Intent(getApplicationContext(), AddSchedule.class);
        objIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(objIntent);
    }

    /**
     * Each call replaces pbLoading with a new progress box, which onPostExecute hides when this
     * task finishes.
     */
    public void GetAudits(String sYearMonth) {
        // Set here, on the main thread, as the load starts, and cleared in onPostExecute.
        bProcessing = true;
        pbLoading = ProgressBox.show(CalendarMode.this);
        new GetSchedule().execute(sYearMonth);
    }

    /**
     * doInBackground does file and network work and returns the raw JSON text; onPostExecute
     * applies it to the views on the main thread.
     */
    private class GetSchedule extends AsyncTask<String, String, String> {
        protected String doInBackground(String... sParams) {
            // Both cache files live in a "quonda" folder on external storage; the mkdirs() result
            // is ignored, and a failed write is caught later.
            String sDirPath = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator;
            new File(sDirPath).mkdirs();

            File objCalendarFile = new File(sDirPath, "calendar-view.txt");
            String sResponse = "";

            // The cache is read only when offline and the requested month is the current one; an
            // offline request for another month still goes to the server.
            if (!Common.checkInternetConnection(getBaseContext()) && (sYearMonth.equalsIgnoreCase(sParams[0]))) {
                // Offline: serve the cached calendar of the current month as is
                try {
                    BufferedReader objBufferedReader = new BufferedReader(new FileReader(objCalendarFile));
                    StringBuilder objStringBuilder = new StringBuilder("");
                    String sLine;

                    // Lines are joined with no separator, which is harmless for JSON text.
                    while ((sLine = objBufferedReader.readLine()) != null) {
                        objStringBuilder.append(sLine);
                    }

                    objBufferedReader.close();
                    // Returning here skips the user-audits merge below, so cached data never
                    // updates user-audits.txt; if reading fails, sResponse stays "" and
                    // onPostExecute shows the error toast.
                    return objStringBuilder.toString();
                } catch (Exception ignored) {
                }
            } else {
                try {
                    // Before the calendar request, asks the server about the locally stored last
                    // audit; on "DELETED" it is removed and replaced by the server's LastAudit
                    // when one is sent. Any failure is ignored so the calendar request still runs.
                    JSONObject objAudit = Common.getLastAudit();

                    if (objAudit.has("AuditCode")) {
                        ContentValues objParameters = new ContentValues();
                        objParameters.put("AuditCode", objAudit.getString("AuditCode"));

                        String sAuditResponse = API.POST("quonda/check-audit.php", objParameters);

                        JSONObject objCheckAudit = new JSONObject(sAuditResponse);
                        String sStatus = objCheckAudit.getString("Status");

                        if (sStatus.equalsIgnoreCase("DELETED")) {
                            Common.removeLastAudit();

                            if (objCheckAudit.has("LastAudit")) {
                                Common.setLastAudit(objCheckAudit.getJSONObject("LastAudit"));
                            }
                        }
                    }
                } catch (Exception ignored){}

                ContentValues objParameters = new ContentValues();
                objParameters.put("YearMonth", sParams[0]);

                // Requests the calendar of the month passed to execute(), which may differ from
                // sYearMonth.
                sResponse = API.POST("quonda/calendar.php", objParameters);

                // Only the current month is cached, overwriting the file each time, whatever the
                // response's Status.
                if (sYearMonth.equalsIgnoreCase(sParams[0])) {
                    try {
                        BufferedWriter objBufferedWriter = new BufferedWriter(new FileWriter(objCalendarFile));
                        objBufferedWriter.write(sResponse);
                        objBufferedWriter.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // Merges this month's audits into user-audits.txt: a missing or unreadable file, or
            // one holding a "Status" key, starts an empty object. Each audit is stored as a JSON
            // string keyed by AuditCode, so a repeated code overwrites its earlier entry, and the
            // whole object is written back.
            try {
                JSONObject objResponse = new JSONObject(sResponse);

                if (objResponse.getString("Status").equalsIgnoreCase("OK")) {
                    File objUserAudits = new File(sDirPath, "user-audits.txt");
                    JSONObject objCurrentUserAudits = new JSONObject();

                    try {
                        BufferedReader objBufferedReader = new BufferedReader(new FileReader(objUserAudits));
                        StringBuilder objStringBuilder = new StringBuilder("");
                        String sLine;

                        while ((sLine = objBufferedReader.readLine()) != null) {
                            objStringBuilder.append(sLine);
                        }

                        objBufferedReader.close();

                        objCurrentUserAudits = new JSONObject(objStringBuilder.toString());

                        if (objCurrentUserAudits.has("Status")) {
                            objCurrentUserAudits = new JSONObject();
                        }
                    } catch (Exception ignored) {
                    }

                    JSONArray oCalendarList = objResponse.getJSONArray("Calendar");

                    for (int i = 0; i < oCalendarList.length(); i++) {
                        JSONArray oAudits = oCalendarList.getJSONObject(i).getJSONArray("Audits");

                        for (int j = 0; j < oAudits.length(); j++) {
                            objCurrentUserAudits.put(oAudits.getJSONObject(j).getString("AuditCode"), oAudits.getJSONObject(j).toString());
                        }
                    }

                    BufferedWriter objBufferedWriter = new BufferedWriter(new FileWriter(objUserAudits));
                    objBufferedWriter.write(objCurrentUserAudits.toString());
                    objBufferedWriter.close();
                }
            } catch (Exception ignored) {
            }

            return sResponse;
        }

        /**
         * Any JSONException here, including from the empty string left by a failed read or
         * request, ends processing with the generic error toast; events added before the failure
         * stay added.
         */
        protected void onPostExecute(String sResponse) {
            try {
                JSONObject objFinal = new JSONObject(sResponse);

                if (objFinal.getString("Status").equalsIgnoreCase("OK")) {
                    Date objDate = new Date();

                    // Builds the first day of the returned month; if parsing fails, objDate keeps
                    // the current time, so the header shows the current month.
                    try {
                        objDate = new SimpleDateFormat("yyyy-MM-dd").parse(objFinal.getString("YearMonth") + "-01");
                    } catch (Exception ignored) {
                    }

                    sApiMonthYear = objFinal.getString("MonthYear");

                    TextView tvMonth = (TextView) findViewById(R.id.tvMonth);

                    SimpleDateFormat simpleDateFormatMonth = new SimpleDateFormat("MMM");
                    String sMonth = simpleDateFormatMonth.format(objDate.getTime());

                    tvMonth.setText(sMonth);

                    TextView tvYear = (TextView) findViewById(R.id.tvYear);
                    // The year is taken as the first four characters of the returned YearMonth.
                    tvYear.setText(objFinal.getString("YearMonth").substring(0, 4));

                    TextView tvPlanned = (TextView) findViewById(R.id.tvPlanned);
                    tvPlanned.setText(objFinal.getString("Planned"));

                    TextView tvCompleted = (TextView) findViewById(R.id.tvCompleted);
                    tvCompleted.setText(objFinal.getString("Completed"));

                    TextView tvPending = (TextView) findViewById(R.id.tvPending);
                    tvPending.setText(objFinal.getString("Pending"));

                    // Audit codes stored in the "UserInfo" preferences count as completed in the
                    // status check below.
                    final SharedPreferences objSharedPref = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor objEditor = objSharedPref.edit();

                    JSONArray oCalendarList = objFinal.getJSONArray("Calendar");

                    for (int i = 0; i < oCalendarList.length(); i++) {
                        JSONArray oAudits = oCalendarList.getJSONObject(i).getJSONArray("Audits");

                        for (int j = 0; j < oAudits.length(); j++) {
                            // Every field is read with a strict getter, so one missing key in any
                            // audit aborts all remaining events through the JSONException handler.
                            String sDeviceId = oAudits.getJSONObject(j).getString("DeviceId");
                            String sAuditCode = oAudits.getJSONObject(j).getString("AuditCode");
                            String sAuditStage = oAudits.getJSONObject(j).getString("AuditStage");
                            String sAuditType = oAudits.getJSONObject(j).getString("AuditStageText");
                            String sAuditResult = oAudits.getJSONObject(j).getString("AuditResult");
                            String sReportId = oAudits.getJSONObject(j).getString("ReportId");
                            String sColorCode = oAudits.getJSONObject(j).getString("Color");
                            String sStartTime = oAudits.getJSONObject(j).getString("StartTime");
                            String sEndTime = oAudits.getJSONObject(j).getString("EndTime");
                            String sCompleted = oAudits.getJSONObject(j).getString("Completed");
                            String sSampleSize = oAudits.getJSONObject(j).getString("SampleSize");
                            String sVendor = oAudits.getJSONObject(j).getJSONObject("AuditView").getString("Vendor");
                            String sStyleDetails = oAudits.getJSONObject(j).getJSONObject("AuditView").getString("StyleDetails");
                            String sStyle = oAudits.getJSONObject(j).getJSONObject("AuditView").getString("Style");
                            String sPo = oAudits.getJSONObject(j).getJSONObject("AuditView").getString("Po");
                            String sBrandName = oAudits.getJSONObject(j).getJSONObject("AuditView").getJSONObject("Brand").getString("name");
                            String sBrandLogo = oAudits.getJSONObject(j).getJSONObject("AuditView").getJSONObject("Brand").getString("logo_jpg");
                            String sSeason = oAudits.getJSONObject(j).getJSONObject("AuditView").getString("Season");
                            String sOrderQty = oAudits.getJSONObject(j).getJSONObject("AuditView").getString("OrderQty");
                            String sAql = oAudits.getJSONObject(j).getJSONObject("AuditView").getString("Aql");
                            String sEtdRequired = oAudits.getJSONObject(j).getJSONObject("AuditView").getString("EtdRequired");
                            String sDate = oAudits.getJSONObject(j).getJSONObject("AuditView").getString("AuditDate");
                            String sStyleComments = oAudits.getJSONObject(j).getJSONObject("AuditView").getString("StyleComments");
                            String sSizeSpecs = String.valueOf(oAudits.getJSONObject(j).getJSONArray("SizeSpecs"));
                            int iDefectsAllowed = oAudits.getJSONObject(j).getJSONObject("AuditView").getInt("DefectsAllowed");

                            String sEventDate = "";
                            String sFormattedDate = "";

                            // AuditDate arrives as yyyy-MM-dd; the calendar gets dd-MM-yyyy, and
                            // the title gets a "dd MMM yyyy" form. If parsing fails, both stay
                            // empty strings.
                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                SimpleDateFormat simpleDateFormatEvent = new SimpleDateFormat("dd-MM-yyyy");
                                simpleDateFormatMonth = new SimpleDateFormat("dd MMM yyyy");
                                Date objEventDate = simpleDateFormat.parse(sDate);
                                sEventDate = simpleDateFormatEvent.format(objEventDate);
                                sFormattedDate = simpleDateFormatMonth.format(objEventDate);
                            } catch (Exception ignored){}

                            // Default title for audits without a P or F result, as HTML with grey
                            // connecting words.
                            String sEventTitle = "<b>" + sAuditType + " Audit</b> (" + sAuditCode + ") <span style='color:#a8a8a8;'>scheduled in</span> " + sVendor + " <span style='color:#a8a8a8;'>for</span> " + sFormattedDate + ". " + "<span style='color:#a8a8a8;'>PO #</span> " + sPo + ", <span style='color:#a8a8a8;'>Style #</span> " + sStyle + "</span>";

                            // A P or F result replaces the default title with a wording ending in
                            // "Passed" or "Failed", dropping the scheduled date.
                            if ((sAuditResult.equalsIgnoreCase("P")) || (sAuditResult.equalsIgnoreCase("F"))) {
                                sEventTitle = "<b>" + sAuditType + " Audit</b> (" + sAuditCode + ") <span style='color:#a8a8a8;'> in</span> " + sVendor + " <span style='color:#a8a8a8;'>against PO #</span> " + sPo + ", <span style='color:#a8a8a8;'>Style #</span> " + sStyle + "</span>, ";

                                if (sAuditResult.equalsIgnoreCase("P")) {
                                    sEventTitle += "Passed";
                                } else {
                                    sEventTitle += "Failed";
                                }
                            }

                            // An H result keeps the default title and appends a reminder to
                            // finalise the held report.
                            if ((sAuditResult.equalsIgnoreCase("H"))) {
                                sEventTitle += "<br /><br /><span style='color:#a8a8a8;'>Please make sure you finalise the report for the Held</span> " + "<b>" + sAuditType + " Audit</b> (" + sAuditCode + ")";
                            }

                            // Status priority: "C" when completed.txt exists or the preferences
                            // hold any value for the code; then "S" when progress.txt exists; then
                            // "Y" when the server's Completed is "Y"; otherwise it stays empty.
                            String sStatus = "";

                            // Per-audit folder named by the audit code inside the same "quonda"
                            // folder.
                            String sDirPath = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
                            File objProgress = new File(sDirPath, "progress.txt");
                            File objCompleted = new File(sDirPath, "completed.txt");

                            if ((objCompleted.exists()) || (objSharedPref.contains(sAuditCode)) || (objSharedPref.getString(sAuditCode, "").equalsIgnoreCase("C"))) {
                                sStatus = "C";
                            } else if (objProgress.exists()) {
                                sStatus = "S";
                            } else {
                                if (sCompleted.equalsIgnoreCase("Y")) {
                                    sStatus = "Y";
                                }
                            }

                            // Arguments are positional and must stay in the order
                            // CustomCalendar.addEvent declares; mixing two String arguments would
                            // not fail at compile time.
                            objCalendar.addEvent(sEventDate, sStartTime, sEndTime, sEventTitle, sAuditResult, sAuditCode, sSampleSize, sAuditType, sBrandName, sVendor, sPo, sSeason, sStyle, sOrderQty, sStyleDetails, sEtdRequired, sAql, sAuditStage, sReportId, sColorCode, sSizeSpecs, iDefectsAllowed, sBrandLogo, sStyleComments, sDate, sStatus, sDeviceId);
                        }
                    }

                    // Stores the server's latest audit, the same record the check-audit request in
                    // doInBackground reads.
                    if (objFinal.has("LastAudit")) {
                        Common.setLastAudit(objFinal.getJSONObject("LastAudit"));
                    }

                    // Redraws the month view with events 200 ms after all events are added.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            objCalendar.showMonthViewWithBelowEvents();
                        }
                    }, 200);
                } else {
                    // A non-OK status shows the server's Message, leaving counters and events from
                    // an earlier load unchanged.
                    Toast.makeText(getBaseContext(), objFinal.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Hiding and dismissing are wrapped so a progress box whose window is already gone
            // does not throw out of onPostExecute.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception ignored) {
            }

            // Scrolls back to the top after each load, whatever the result.
            ScrollView svContents = (ScrollView) findViewById(R.id.svContents);
            svContents.smoothScrollTo(0, 0);

            // Cleared only after the UI work, so a refresh arriving during onPostExecute is still
            // deferred through bReload.
            bProcessing = false;

            // The deferred refresh is rebroadcast, not run directly, so it passes brRefreshData's
            // screen check again and reloads the current month.
            if (bReload) {
                bReload = false;

                try {
                    Intent intent = new Intent("REFRESH_DATA");
                    LocalBroadcastManager.getInstance(CalendarMode.this).sendBroadcast(intent);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
