/*
 * Shows an auditor's schedule as a scrolling list of days and a two-hour grid of audit buttons for
 * the selected day. GetSchedule posts to quonda/tabular.php, or reads the cached first page when
 * offline, then fills the day list and picks today's entry. It then hands that day to
 * GetDaySchedule, which builds the grid. Taps, scrolling, returning from the audit dashboard and
 * REFRESH_DATA broadcasts all lead back into these two tasks. The bProcessing and bReload flags
 * make sure that only one load runs at a time and that a refresh asked for during a load happens
 * once the load ends.
 */
package com.dradaza.manager;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on HeaderFooter, which supplies the shared header and footer and the scheduleAudit hook
 * overridden below; all list, grid and task state lives in the fields here and is touched on the
 * main thread, apart from the file and network work in the tasks' doInBackground.
 */
public class TabularMode extends HeaderFooter {
    /**
     * Days that have at least one audit, apart from the selected day, kept sorted newest first by
     * Day.compareTo; this vector is the adapter's backing list, so notifyDataSetChanged must
     * follow every change to it.
     */
    private Vector<Day> vDays = null;
    private DaysAdapter objAdapter;
    private LayoutInflater objInflater;
    private ProgressBox pbLoading;
    /**
     * sToday is the selected day as "yyyy-MM-dd", the same form as Day.toString, so the two can be
     * compared as strings. sLastDate is the paging cursor the server returns, sent back to fetch
     * older days; the value "0000-00-00" stops further paging.
     */
    private String sToday = "", sLastDate = "";
    /**
     * The selected day, whose audits fill the grid; it is kept out of vDays so it never appears
     * twice, and null means no day is selected yet.
     */
    private Day objCurrent = null;
    /**
     * bProcessing is true from the start of GetSchedule until GetDaySchedule ends, or until
     * GetSchedule ends when no day is selected; while it is set, refresh requests only set
     * bReload, which GetDaySchedule turns into a fresh REFRESH_DATA broadcast when it finishes.
     */
    private boolean bProcessing = false, bReload = false;
    /**
     * Set when the context menu is built for a completed audit, then read in
     * onContextItemSelected, so it always refers to the button that was long-pressed last.
     */
    private Audit objSelectedAudit;

    /**
     * Request code for AuditDashboard; onActivityResult reloads the schedule only for this code.
     */
    private static final int AUDIT_DASHBOARD = 1111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabular_mode);

        // When the static user is empty, for example after the process was restarted, it is
        // restored from the UserInfo preferences; if it is still empty there, the app's start
        // activity is opened and this screen finishes.
        if(App.sUser.equalsIgnoreCase("")) {
            SharedPreferences objSharedPref = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            App.sUser = objSharedPref.getString("User", "");
            App.sUserType = objSharedPref.getString("UserType", "");
            App.sEmail = objSharedPref.getString("Email", "");
            if(App.sUser.equalsIgnoreCase("")) {
                Intent objIntent = new Intent(getApplicationContext(), App.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(objIntent);
                finish();
            }
        }

        ImageView ivAuditorMode = findViewById(R.id.ivAuditorMode);
        ivAuditorMode.setImageResource(R.drawable.auditor_mode2);

        // Month and day are zero-padded so that sToday matches the "yyyy-MM-dd" form that
        // Day.toString builds from the server's fields.
        Calendar objCalendar = Calendar.getInstance();
        String[] sDate = {String.valueOf(objCalendar.get(Calendar.YEAR)),
                String.format("%02d", (objCalendar.get(Calendar.MONTH) + 1)),
                String.format("%02d", objCalendar.get(Calendar.DATE))};
        this.sToday = sDate[0] + "-" + sDate[1] + "-" + sDate[2];
        // Paging starts from today, though the first request sends an empty date and the server's
        // reply overwrites this cursor.
        this.sLastDate = this.sToday;
        ((TextView) findViewById(R.id.tvToday)).setText(sDate[2] + " " +
                new SimpleDateFormat("MMM").format(objCalendar.getTime()));
        ((TextView) findViewById(R.id.tvYear)).setText(sDate[0]);

        ((Switch) findViewById(R.id.sView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent objIntent = new Intent(getApplicationContext(), CalendarMode.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(objIntent);
                ((Switch) findViewById(R.id.sView)).setChecked(false);
            }
        });

        this.objInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.vDays = new Vector<Day>();
        this.vDays.clear();
        // DaysAdapter reads vDays directly, so the list reflects whatever vDays holds at the next
        // notifyDataSetChanged.
        this.objAdapter = new DaysAdapter(this, R.layout.tabular_mode_day_view, R.id.tvDay, this.vDays);
        ((ListView) findViewById(R.id.lvDays)).setAdapter(this.objAdapter);
        ((ListView) findViewById(R.id.lvDays)).setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int iFirstVisibleItem, int iVisibleItems, int iTotalItems) {
                if (!Common.checkInternetConnection(getBaseContext())) {
                    return ;
                }
                LinearLayout llLoading = (LinearLayout) findViewById(R.id.llLoading);
                if ((iFirstVisibleItem + iVisibleItems) == iTotalItems) {
                    if (iTotalItems >= 10) {
                        if (llLoading.getVisibility() != View.VISIBLE) {
                            if (!sLastDate.equalsIgnoreCase("0000-00-00")) {
                                llLoading.setVisibility(View.VISIBLE);
                                new GetSchedule().execute(sLastDate);
                            }
                        }
                    }
                }
            }
        });
        // An empty date asks the server for the first page; GetSchedule also caches that page and
        // falls back to it when offline.
        this.pbLoading = ProgressBox.show(this);
        new GetSchedule().execute("");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(App.sUser.equalsIgnoreCase("")) {
            finish();
        }

        // Paired with the unregister in onPause, so refresh broadcasts only reach this screen
        // while it is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.brRefreshData, new IntentFilter("REFRESH_DATA"));

        App.sCurrentActivity = "TabularMode";
        if (this.objCurrent != null) {
            if (!this.bProcessing) {
                if (this.pbLoading == null || !this.pbLoading.isShowing()) {
                    this.pbLoading = ProgressBox.show(this);
                }
                new GetDaySchedule().execute(this.objCurrent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brRefreshData);
        } catch (Exception e) {}

        // Clearing the name makes brRefreshData ignore broadcasts even if one is still delivered
        // after the pause.
        App.sCurrentActivity = "";
    }

    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent objData) {
        // When AuditDashboard returns RefreshData "Y", the whole schedule is reloaded from the
        // first page, with the list and selection cleared first; if a load is already running, the
        // reload is deferred through bReload.
        if (iResultCode == TabularMode.RESULT_OK) {
            switch (iRequestCode) {
                case TabularMode.AUDIT_DASHBOARD:
                    if (objData.hasExtra("RefreshData")) {
                        if (objData.getStringExtra("RefreshData").equalsIgnoreCase("Y")) {
                            if (!this.bProcessing) {
                                this.vDays.clear();
                                this.objAdapter.notifyDataSetChanged();
                                this.objCurrent = null;
                                if (this.pbLoading == null || !this.pbLoading.isShowing()) {
                                    this.pbLoading = ProgressBox.show(this);
                                }
                                new GetSchedule().execute("");
                            } else {
                                this.bReload = true;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(iRequestCode, iResultCode, objData);
    }

    /**
     * Left empty; the mode change is handled by the Switch's click listener set in onCreate.
     */
    public void switchMode(View objView) {
    }

    @Override
    public void scheduleAudit(View objView) {
        Intent objIntent = new Intent(getApplicationContext(), AddSchedule.class);
        objIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(objIntent);
    }

    /**
     * Click handler for a day row, whose tag holds its Day. The previously selected day goes back
     * into the list, the tapped day leaves it and becomes objCurrent, and the list is sorted again
     * so it stays newest first. The header then shows the new day and GetDaySchedule rebuilds the
     * grid.
     */
    public void daySchedule(View objView) {
        LinearLayout llDayRow = (LinearLayout) objView;
        Day objDay = (Day) llDayRow.getTag();
        if (objDay != null) {
            Date objDate = new Date();
            String sMonth = "";
            try {
                // If parsing fails, objDate keeps the current time and sMonth stays empty, so the
                // header shows the day number alone.
                objDate = new SimpleDateFormat("yyyy-MM-dd").parse(objDay.toString());
                sMonth = new SimpleDateFormat("MMM").format(objDate.getTime());
            } catch (Exception e) {
            }
            if (this.objCurrent != null) {
                // Returning the old selection to vDays before the re-sort keeps every loaded day
                // reachable from the list.
                this.vDays.add(this.objCurrent);
            }
            this.objCurrent = objDay;
            this.vDays.remove(objDay);
            Collections.sort(this.vDays);
            this.objAdapter.notifyDataSetChanged();

            // sToday now holds the selected day, not the calendar date; the adapter hides rows
            // that match it, and the grid's buttons pass it to AuditDashboard as AuditDate.
            this.sToday = objDay.toString();
            ((TextView) findViewById(R.id.tvToday)).setText(objDay.sDay + " " + sMonth);
            ((TextView) findViewById(R.id.tvYear)).setText(objDay.sYear);

            if (this.pbLoading == null || !this.pbLoading.isShowing()) {
                this.pbLoading = ProgressBox.show(this);
            }
            new GetDaySchedule().execute(objDay);
        }
    }

   @Override
    public void onCreateContextMenu(ContextMenu objMenu, View objView, ContextMenu.ContextMenuInfo objMenuInfo) {
        super.onCreateContextMenu(objMenu, objView, objMenuInfo);
       Audit objAudit = (Audit) objView.getTag();
       if (objAudit != null) {
           if (Common.checkInternetConnection(getBaseContext())) {
               this.objSelectedAudit = objAudit;

               objMenu.setHeaderTitle("Audit Code: " + objAudit.sAuditCode);
               // Both items share group, id and order, so onContextItemSelected tells them apart
               // only by their titles.
               objMenu.add(0, objView.getId(), 0, "Email Report");
               objMenu.add(0, objView.getId(), 0, "Download Report");
           }
       }
    }

    @Override
    public boolean onContextItemSelected(MenuItem objItem) {
        if (objItem.getTitle().toString().equalsIgnoreCase("Download Report")) {
            downloadReport(this.objSelectedAudit.sAuditCode);
        } else if (objItem.getTitle().toString().equalsIgnoreCase("Email Report")) {
            Intent objIntent = new Intent(getApplicationContext(), EmailReport.class);
            objIntent.putExtra("AuditCode", this.objSelectedAudit.sAuditCode);
            objIntent.putExtra("AuditStage", this.objSelectedAudit.sAuditStage);
            objIntent.putExtra("Color", this.objSelectedAudit.sColor);
            objIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(objIntent);
        }
        return true;
    }

    /**
     * Reloads the full schedule from the first page when a REFRESH_DATA broadcast arrives and this
     * screen is the current one. During a load it only sets bReload, and GetDaySchedule sends the
     * broadcast again when it finishes.
     */
    private BroadcastReceiver brRefreshData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context objContext, Intent intent) {
            if (App.sCurrentActivity.equalsIgnoreCase("TabularMode")){
                if (!bProcessing) {
                    vDays.clear();
                    objAdapter.notifyDataSetChanged();
                    objCurrent = null;
                    if (pbLoading == null || !pbLoading.isShowing()) {
                        pbLoading = ProgressBox.show(TabularMode.this);
                    }
                    new GetSchedule().execute("");
                } else {
                    bReload = true;
                }
            }
        }
    };

    /**
     * One schedule day with its audits and counters; iDay is a sortable number built from the date
     * strings, and toString gives the "yyyy-MM-dd" key that is compared with sToday.
     */
    private class Day implements Comparable {
        protected int iDay = 0;
        protected String sDay = "", sMonth = "", sYear = "";
        protected JSONArray jaAudits;
        protected int iPlanned = 0, iCompleted = 0, iPending = 0;

        protected Day(String _sDay, String _sMonth, String _sYear, JSONArray _jaAudits,
                      int _iPlanned, int _iCompleted, int _iPending) {
            // Year, month and day strings are joined and parsed as one number, so when the parts
            // are zero-padded, a later day gives a larger number. A non-numeric part throws
            // NumberFormatException, which the JSONException handler in GetSchedule.onPostExecute
            // does not catch.
            this.iDay = Integer.valueOf(_sYear + _sMonth + _sDay);
            this.sDay = _sDay;
            this.sMonth = _sMonth;
            this.sYear = _sYear;
            this.jaAudits = _jaAudits;
            this.iPlanned = _iPlanned;
            this.iCompleted = _iCompleted;
            this.iPending = _iPending;
        }

        @Override
        public String toString() {
            return this.sYear + "-" + this.sMonth + "-" + this.sDay;
        }

        @Override
        public int compareTo(Object objComparable) {
            Day objDay = (Day) objComparable;
            return (this.iDay > objDay.iDay ? -1 : (this.iDay == objDay.iDay ? 0 : 1));
        }
    }

    /**
     * Renders each day in vDays as a row with the day number, short month name, a coloured month
     * badge and a per-stage count of its audits.
     */
    private class DaysAdapter extends ArrayAdapter<Day> {
        Context context;

        public DaysAdapter(Context context, int resource, int textViewResourceId, List<Day> objects) {
            super(context, resource, textViewResourceId, objects);
            this.context = context;
        }

        @Override
        public View getView(int iPosition, View vDay, ViewGroup vgParents) {
            Day objDay = getItem(iPosition);
            LinearLayout llDayRow, llDayMonth;
            TextView tvDay, tvMonth, tvStats;
            String sStats = "";

            objInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and the recycled view is not reused, so no
            // state leaks between rows at the cost of extra inflation.
            vDay = objInflater.inflate(R.layout.tabular_mode_day_view, null);

            ViewHolder objHolder = new ViewHolder(vDay);
            llDayRow = objHolder.getDayRow();
            llDayMonth = objHolder.getDayMonth();

            // A row whose date equals the selected day is hidden. Normally that day is objCurrent
            // and is not in vDays, so this only matters if the same date is loaded twice.
            if (objDay.toString().equalsIgnoreCase(sToday)) {
                llDayRow.setVisibility(View.GONE);
            }
            llDayRow.setTag(objDay);

            // Even positions are white and odd ones light grey, giving striped rows.
            if ((iPosition % 2) == 0) {
                llDayRow.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                llDayRow.setBackgroundColor(Color.parseColor("#f7f7f7"));
            }

            // The badge drawable ramps up from 1 to 8 and back down over every 14 positions: 0→1,
            // 7→8, 8→7, 13→2. For example, position 15 gives 15 % 14 = 1 and so day_2.
            switch (iPosition % 14){
                case 0:
                    llDayMonth.setBackgroundResource(R.drawable.auditor_mode_day_1);
                    break;
                case 1:
                case 13:
                    llDayMonth.setBackgroundResource(R.drawable.auditor_mode_day_2);
                    break;
                case 2:
                case 12:
                    llDayMonth.setBackgroundResource(R.drawable.auditor_mode_day_3);
                    break;
                case 3:
                case 11:
                    llDayMonth.setBackgroundResource(R.drawable.auditor_mode_day_4);
                    break;
                case 4:
                case 10:
                    llDayMonth.setBackgroundResource(R.drawable.auditor_mode_day_5);
                    break;
                case 5:
                case 9:
                    llDayMonth.setBackgroundResource(R.drawable.auditor_mode_day_6);
                    break;
                case 6:
                case 8:
                    llDayMonth.setBackgroundResource(R.drawable.auditor_mode_day_7);
                    break;
                case 7:
                    llDayMonth.setBackgroundResource(R.drawable.auditor_mode_day_8);
                    break;
                default:
                    break;
            }

            try {
                // Counts audits per AuditStageText with a case-insensitive key match that keeps
                // the first spelling seen. For stages "X", "x" and "Y", the counts are X=2 and
                // Y=1, in order of first appearance.
                ArrayList<KeyValue> lStats = new ArrayList<KeyValue>();
                for (int iIndex = 0; iIndex < objDay.jaAudits.length(); iIndex++) {
                    String sAuditStage = objDay.jaAudits.getJSONObject(iIndex).getString("AuditStageText");
                    boolean bExists = false;

                    for (int iIndex1 = 0; iIndex1 < lStats.size(); iIndex1++){
                        if (lStats.get(iIndex1).getKey().equalsIgnoreCase(sAuditStage)){
                            int iValue = Integer.valueOf(lStats.get(iIndex1).getValue());
                            iValue++;
                            lStats.get(iIndex1).setValue(String.valueOf(iValue));
                            bExists = true;
                            break;
                        }
                    }

                    if (!bExists){
                        lStats.add(new KeyValue(sAuditStage, "1"));
                    }
                }

                // Each count is zero-padded to two digits, one stage per line. For example, X=2
                // gives "02 X Audit". If any audit lacks the stage field, the exception drops the
                // remaining stats and the text built so far is shown.
                for (int iIndex = 0; iIndex < lStats.size(); iIndex++) {
                    sStats += (String.format("%02d", Integer.valueOf(lStats.get(iIndex).getValue())) + " " +
                            lStats.get(iIndex).getKey() + " Audit" + "\n");
                }
            } catch (Exception e) {
            }

            // As in daySchedule, a parse failure leaves the month label empty.
            Date objDate = new Date();
            String sMonth = "";
            try {
                objDate = new SimpleDateFormat("yyyy-MM-dd").parse(objDay.toString());
                sMonth = new SimpleDateFormat("MMM").format(objDate.getTime());
            } catch (Exception e) {
            }
            objHolder.getDay().setText(objDay.sDay);
            objHolder.getMonth().setText(sMonth);
            objHolder.getStats().setText(sStats);

            return vDay;
        }

        /**
         * Looks up each child view of the row on first use and caches it; a holder is created per
         * inflated row and is not stored on the view.
         */
        private class ViewHolder {
            private View vDay = null;
            private LinearLayout llDayRow = null;
            private LinearLayout llDayMonth = null;
            private TextView tvDay = null;
            private TextView tvMonth = null;
            private TextView tvStats = null;

            public ViewHolder(View vRow) {
                vDay = vRow;
            }

            public LinearLayout getDayRow() {
                if (llDayRow == null) {
                    llDayRow = (LinearLayout) vDay.findViewById(R.id.llDayRow);
                }
                return llDayRow;
            }

            public LinearLayout getDayMonth() {
                if (llDayMonth == null) {
                    llDayMonth = (LinearLayout) vDay.findViewById(R.id.llDayMonth);
                }
                return llDayMonth;
            }

            public TextView getDay() {
                if (tvDay == null) {
                    tvDay = (TextView) vDay.findViewById(R.id.tvDay);
                }
                return tvDay;
            }

            public TextView getMonth() {
                if (tvMonth == null) {
                    tvMonth = (TextView) vDay.findViewById(R.id.tvMonth);
                }
                return tvMonth;
            }

            public TextView getStats() {
                if (tvStats == null) {
                    tvStats = (TextView) vDay.findViewById(R.id.tvStats);
                }
                return tvStats;
            }
        }
    }

    /**
     * Draws the selected day's audits into twelve two-hour grids. Its background step only waits,
     * so all drawing happens in onPostExecute on the main thread.
     */
    private class GetDaySchedule extends AsyncTask<Day, String, Day> {
        @Override
        protected void onPreExecute() {
            // bProcessing is set again here because GetSchedule hands straight over to this task,
            // and it must stay true until onPostExecute clears it. It is set on the main thread as
            // the task starts, so no refresh can start a second load before doInBackground runs.
            bProcessing = true;
        }

        @Override
        protected Day doInBackground(Day... vParams) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            return vParams[0];
        }

        @Override
        protected void onPostExecute(Day objDay) {
            try {
                ((TextView) findViewById(R.id.tvPlanned)).setText(String.valueOf(objDay.iPlanned));
                ((TextView) findViewById(R.id.tvCompleted)).setText(String.valueOf(objDay.iCompleted));
                ((TextView) findViewById(R.id.tvPending)).setText(String.valueOf(objDay.iPending));

                // The order of this list matters: index i is the grid that a "Block" value of i
                // selects, from the midnight block at 0 to the 10pm block at 11.
                ArrayList<GridLayout> alGridLayouts = new ArrayList<GridLayout>(12);
                alGridLayouts.clear();
                alGridLayouts.add(((GridLayout) findViewById(R.id.gl12am)));
                alGridLayouts.add(((GridLayout) findViewById(R.id.gl02am)));
                alGridLayouts.add(((GridLayout) findViewById(R.id.gl04am)));
                alGridLayouts.add(((GridLayout) findViewById(R.id.gl06am)));
                alGridLayouts.add(((GridLayout) findViewById(R.id.gl08am)));
                alGridLayouts.add(((GridLayout) findViewById(R.id.gl10am)));
                alGridLayouts.add(((GridLayout) findViewById(R.id.gl12pm)));
                alGridLayouts.add(((GridLayout) findViewById(R.id.gl02pm)));
                alGridLayouts.add(((GridLayout) findViewById(R.id.gl04pm)));
                alGridLayouts.add(((GridLayout) findViewById(R.id.gl06pm)));
                alGridLayouts.add(((GridLayout) findViewById(R.id.gl08pm)));
                alGridLayouts.add(((GridLayout) findViewById(R.id.gl10pm)));

                //clear grid layout components
                for (int iIndex = 0; iIndex < 12; iIndex++) {
                    // Running blink animations are cleared before the buttons are removed, so old
                    // buttons leave no animations behind.
                    View llComponent;
                    int iComponents = alGridLayouts.get(iIndex).getChildCount();
                    for (int iComponent = 0; iComponent < iComponents; iComponent++) {
                        llComponent = alGridLayouts.get(iIndex).getChildAt(iComponent);
                        llComponent.clearAnimation();
                    }
                    alGridLayouts.get(iIndex).removeAllViews();
                }

                int iIndex, iMargin = 0;
                // The margin is 3 instead of 5 when the third value returned by Common.getSettings
                // is 600 or less.
                int iData[] = Common.getSettings(getBaseContext());
                iMargin = 5;
                if (iData[2] <= 600) {
                    iMargin = 3;
                }

                // Fades from full to zero opacity over 600 ms and back, without end; one animation
                // object is shared by every blinking button in this pass.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(600); //You can manage the blinking time with this parameter
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);

                String sImei = "";
                try {
                    // Without the phone permission, the device id stays empty. Audits with a
                    // non-empty DeviceId then count as scheduled on another phone, unless they are
                    // completed.
                    TelephonyManager tmData = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    sImei = tmData.getDeviceId();
                } catch (SecurityException e) {}

                JSONArray jaData = null;
                Button btnAudit = null;
                SharedPreferences objData = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

                // Every field below is read with getString, so an audit missing any of them throws
                // and stops the grid build at that point.
                jaData = objDay.jaAudits;
                for (iIndex = 0; iIndex < jaData.length(); iIndex++) {
                    String sDeviceId = jaData.getJSONObject(iIndex).getString("DeviceId");
                    String sAuditCode = jaData.getJSONObject(iIndex).getString("AuditCode");
                    String sStyleId = jaData.getJSONObject(iIndex).getString("StyleId");
                    String sAuditStage = jaData.getJSONObject(iIndex).getString("AuditStageText");
                    String sAuditResult = jaData.getJSONObject(iIndex).getString("AuditResult");
                    String sReportId = jaData.getJSONObject(iIndex).getString("ReportId");
                    String sOnGoing = jaData.getJSONObject(iIndex).getString("OnGoing");
                    String sColor = jaData.getJSONObject(iIndex).getString("Color");
                    String sBlock = jaData.getJSONObject(iIndex).getString("Block");
                    String sCompleted = jaData.getJSONObject(iIndex).getString("Completed");
                    String sSampleSize = jaData.getJSONObject(iIndex).getString("SampleSize");
                    String sStyle = jaData.getJSONObject(iIndex).getJSONObject("AuditView").getString("Style");
                    String sAuditDate = jaData.getJSONObject(iIndex).getJSONObject("AuditView").getString("AuditDate");
                    String sAuditStatus = "";
                    // Per-audit folder on external storage; completed.txt or progress.txt files in
                    // it mark a local audit's state.
                    String sPath = Environment.getExternalStorageDirectory().toString() + File.separator +
                            "quonda" + File.separator + sAuditCode + File.separator;

                    //Set Audit status if completed
                    File objFile = new File(sPath, "completed.txt");

                    // "C" (conducted locally) is set when completed.txt exists or UserInfo holds
                    // any entry under this audit code. Otherwise "S" (started) is set when
                    // progress.txt exists, and the status stays empty when neither is true.
                    if (objFile.exists() || objData.contains(sAuditCode) || objData.getString(sAuditCode, "").equalsIgnoreCase("C")) {
                        sAuditStatus = "C";
                    } else {
                        //Check if audit has a progress file
                        objFile = new File(sPath, "progress.txt");
                        if (objFile.exists()) {
                            sAuditStatus = "S";
                        }
                    }

                    LinearLayout llRow = (LinearLayout) objInflater.inflate(R.layout.tabular_mode_audit_button, null);
                    btnAudit = (Button) llRow.findViewById(R.id.btnAudit);
                    btnAudit.setTextColor(Color.parseColor("#ffffff"));
                    btnAudit.setText(sAuditCode + " (" + sStyle + ")");
                    // The content description carries the click behaviour: "Y" for audits the
                    // server marks completed, "D" for unfinished audits scheduled on another
                    // device, and otherwise the StyleId that is passed to AuditDashboard.
                    btnAudit.setContentDescription((sCompleted.equalsIgnoreCase("Y") ? "Y" : sStyleId));
                    if (!sDeviceId.equalsIgnoreCase("")) {
                        if (!sDeviceId.equalsIgnoreCase(sImei)) {
                            if (!sCompleted.equalsIgnoreCase("Y")) {
                                btnAudit.setContentDescription("D");
                            }
                        }
                    }

                    GradientDrawable objGradient = new GradientDrawable();
                    // Audits without a result are filled grey, the others with the server's
                    // colour. The 3px outline is the pending colour for ongoing audits and
                    // otherwise follows the result code P, F or H, with grey for anything else.
                    objGradient.setColor(Color.parseColor((sAuditResult.equalsIgnoreCase("") ? "#cccccc" : sColor)));
                    if (sOnGoing.equalsIgnoreCase("Y")) {
                        objGradient.setStroke(3, getResources().getColor(R.color.auditPending));
                    } else {
                        if (sAuditResult.equalsIgnoreCase("P")) {
                            objGradient.setStroke(3, getResources().getColor(R.color.auditPass));
                        } else if (sAuditResult.equalsIgnoreCase("F")) {
                            objGradient.setStroke(3, getResources().getColor(R.color.auditFail));
                        } else if (sAuditResult.equalsIgnoreCase("H")) {
                            objGradient.setStroke(3, getResources().getColor(R.color.auditHold));
                        } else {
                            objGradient.setStroke(3, Color.parseColor("#bbbbbb"));
                        }
                    }
                    // This background colour is replaced on the next line by the gradient
                    // drawable, which carries the same fill together with the outline.
                    btnAudit.setBackgroundColor(Color.parseColor((sAuditResult.equalsIgnoreCase("") ? "#cccccc" : sColor)));
                    btnAudit.setBackgroundDrawable(objGradient);

                    GridLayout.LayoutParams objParam = new GridLayout.LayoutParams();
                    objParam.setMargins(iMargin, iMargin, iMargin, iMargin);
                    // Each button is 6px narrower than its block's current width. A block that has
                    // not been laid out yet reports width 0, which gives a negative width.
                    objParam.width = (int) Math.floor(alGridLayouts.get(Integer.valueOf(sBlock)).getWidth() - 6f);
                    alGridLayouts.get(Integer.valueOf(sBlock)).addView(llRow, objParam);

                    // Ongoing audits and audits with local progress or completion blink, unless
                    // the server already marks them completed.
                    if (sOnGoing.equalsIgnoreCase("Y") || (sAuditStatus.equalsIgnoreCase("C") || sAuditStatus.equalsIgnoreCase("S"))) {
                        if (!sCompleted.equalsIgnoreCase("Y")){
                            btnAudit.startAnimation(anim);
                        }
                    }

                    // Only completed audits get an Audit tag and a long-press menu for emailing or
                    // downloading the report; the context menu is registered on the first long
                    // press and then opened.
                    if (sCompleted.equalsIgnoreCase("Y")) {
                        btnAudit.setTag(new Audit(sAuditCode, sAuditStage, sAuditResult, sAuditDate, sColor, sReportId, sSampleSize, sStyle));
                        btnAudit.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                registerForContextMenu(v);
                                openContextMenu(v);
                                return true;
                            }
                        });
                    }

                    // Copied into a final local so the click listener can read this audit's local
                    // status.
                    final String sStatus = sAuditStatus;
                    btnAudit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        // The audit code is taken back from the button's "code (style)" label by
                        // cutting at " (", then the content description picks the action.
                        Button btnTagged = (Button) v;

                        String sCode = btnTagged.getText().toString();
                        if (sCode.contains(" (")) {
                            sCode = sCode.substring(0, sCode.indexOf(" ("));
                        }

                        // "D" only shows a message, "Y" opens the finished report, and any other
                        // value either starts a sync for a locally completed audit or opens
                        // AuditDashboard for a result that reloads the list.
                        if (btnTagged.getContentDescription().toString().equalsIgnoreCase("D")) {
                            Toast.makeText(getBaseContext(),
                                "Sorry, You cannot conduct selected Audit on this Phone." +
                                    " Please use the same phone which was used for Scheduling.", Toast.LENGTH_LONG).show();
                        } else if (btnTagged.getContentDescription().toString().equalsIgnoreCase("Y")) {
                        Intent iIntent = new Intent(getApplicationContext(), AuditReport.class);
                        iIntent.putExtra("AuditCode", sCode);
                            startActivity(iIntent);
                        } else {
                            // A locally completed audit is not reopened; the sync is started so
                            // the server can catch up. In both branches, Common.syncAudits runs
                            // after the action.
                            if (sStatus.equalsIgnoreCase("C")) {
                                Toast.makeText(getBaseContext(),
                                    "Audit completed, wait for report sync.", Toast.LENGTH_LONG).show();
                                Common.syncAudits(getBaseContext(), TabularMode.this);
                            } else {
                                Intent intent = new Intent(getApplicationContext(), AuditDashboard.class);
                                intent.putExtra("AuditCode", sCode);
                                intent.putExtra("AuditDate", sToday);
                                intent.putExtra("StyleId", btnTagged.getContentDescription().toString());
                                startActivityForResult(intent, AUDIT_DASHBOARD);
                                Common.syncAudits(getBaseContext(), TabularMode.this);
                            }
                        }
                        }
                    });
                }

                // Scrolls the schedule so the frame holding the fifth grid, from R.id.gl08am, sits
                // at the top.
                FrameLayout objFrame = (FrameLayout) alGridLayouts.get(4).getParent();
                ScrollView objContainer = ((ScrollView) findViewById(R.id.svSchedule));
                objContainer.smoothScrollTo(0, objFrame.getTop());
            } catch (Exception e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Closing the box is wrapped in try because pbLoading may never have been shown or may
            // already be dismissed.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
            }
            // The load chain ends here. A refresh deferred during it is replayed as a broadcast,
            // which brRefreshData handles only while this screen is current.
            bProcessing = false;
            if (bReload) {
                bReload = false;
                try {
                    Intent objIntent = new Intent("REFRESH_DATA");
                    LocalBroadcastManager.getInstance(TabularMode.this).sendBroadcast(objIntent);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Fetches one page of days, caches the first page, merges its audits into user-audits.txt and,
     * in onPostExecute, fills the list and selects today's day; the single parameter is the paging
     * date, empty for the first page.
     */
    private class GetSchedule extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            bProcessing = true;
        }

        @Override
        protected String doInBackground(String... vParams) {
            String sPath = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator;
            File objDir = new File(sPath);
            objDir.mkdirs();

            File objFile = new File(sPath, "tabular-view.txt");
            String sResponse = "";
            // Only the first page can be served offline, from the cache written below. Older pages
            // always go to the network, even when it is unavailable.
            if (!Common.checkInternetConnection(getBaseContext()) && vParams[0].equalsIgnoreCase("")) {
                String sData = "";
                try {
                BufferedReader objBuffer = new BufferedReader(new FileReader(objFile));
                    StringBuilder objBuilder = new StringBuilder("");
                    while ((sData = objBuffer.readLine()) != null) {
                        objBuilder = objBuilder.append(sData);
                    }
                    objBuffer.close();
                    return objBuilder.toString();
                } catch (Exception e) {
                }
            } else {
                try {
                    // Before the schedule is fetched, the locally stored last audit is checked
                    // with the server; if the server reports it deleted, it is removed and
                    // replaced by the "LastAudit" the server returns, if any. Any failure here is
                    // ignored and the fetch continues.
                    JSONObject jsonData = Common.getLastAudit();
                    if (jsonData != null) {
                        if (jsonData.has("AuditCode")) {
                            ContentValues queryValues = new ContentValues();
                            queryValues.put("AuditCode", jsonData.getString("AuditCode"));
                            String sUrl = "quonda/check-audit.php", sData = API.POST(sUrl, queryValues);
                            jsonData = new JSONObject(sData);
                            if (jsonData.getString("Status").equalsIgnoreCase("DELETED")) {
                                Common.removeLastAudit();
                                if (jsonData.has("LastAudit")) {
                                    Common.setLastAudit(jsonData.getJSONObject("LastAudit"));
                                }
                            }
                        }
                    }
                } catch (Exception e) {}

                // The Date parameter is empty for the first page and otherwise the sLastDate
                // cursor from the previous page.
                ContentValues queryValues = new ContentValues();
                queryValues.put("Date", vParams[0]);
                String sUrl = "quonda/tabular.php";
                sResponse = API.POST(sUrl, queryValues);

                // Only the first page is written to tabular-view.txt, replacing the previous
                // cache, so offline use always shows the latest first page that was fetched.
                if (vParams[0].equalsIgnoreCase("")) {
                    try {
                    BufferedWriter objBuffer = new BufferedWriter(new FileWriter(objFile));
                        objBuffer.write(sResponse);
                        objBuffer.close();
                    } catch (Exception e) {
                    }
                }
            }

            //merge the received audits into the local audit store, keyed by audit code
            try {
                JSONObject jsonData = new JSONObject(sResponse);
                if (jsonData.getString("Status").equalsIgnoreCase("OK")) {
                    File objAuditsFile = new File(sPath, "user-audits.txt");
                    JSONObject jsonAudits;
                    try {
                        BufferedReader objBuffer = new BufferedReader(new FileReader(objAuditsFile));
                        StringBuilder objBuilder = new StringBuilder("");
                        String sLine;
                        while ((sLine = objBuffer.readLine()) != null) {
                            objBuilder.append(sLine);
                        }
                        objBuffer.close();
                        jsonAudits = new JSONObject(objBuilder.toString());
                        // A stored object that holds a "Status" key is treated as no audit store
                        // and replaced with an empty one, as is a missing or unreadable file.
                        if (jsonAudits.has("Status")) {
                            jsonAudits = new JSONObject();
                        }
                    } catch (Exception e) {
                        jsonAudits = new JSONObject();
                    }

                    // Later entries overwrite earlier ones with the same code, so each audit is
                    // stored once as its JSON text.
                    JSONArray jaDays = jsonData.getJSONArray("Days");
                    for (int iIndex = 0; iIndex < jaDays.length(); iIndex++) {
                        JSONArray jaAudits = jaDays.getJSONObject(iIndex).getJSONArray("Audits");
                        for (int iIndex1 = 0; iIndex1 < jaAudits.length(); iIndex1++) {
                            jsonAudits.put(jaAudits.getJSONObject(iIndex1).getString("AuditCode"),
                                    jaAudits.getJSONObject(iIndex1).toString());
                        }
                    }

                    BufferedWriter objWriter = new BufferedWriter(new FileWriter(objAuditsFile));
                    objWriter.write(jsonAudits.toString());
                    objWriter.close();
                }
            } catch (Exception e) {
            }
            return sResponse;
        }

        @Override
        protected void onPostExecute(String sData) {
            try {
                JSONObject jsonData = new JSONObject(sData);
                if (jsonData.getString("Status").equalsIgnoreCase("OK")) {
                    JSONArray jaData = jsonData.getJSONArray("Days");
                    // The next scroll-triggered load sends this date back; "0000-00-00" stops
                    // paging in the scroll listener.
                    sLastDate = jsonData.getString("Date");

                    if (jaData.length() > 0) {
                        // Days are walked from last to first. The order of vDays comes from the
                        // sort below, not from this loop.
                        for (int iIndex = (jaData.length() - 1); iIndex >= 0; iIndex--) {
                            String sDay = jaData.getJSONObject(iIndex).getString("Day");
                            String sMonth = jaData.getJSONObject(iIndex).getString("Month");
                            String sYear = jaData.getJSONObject(iIndex).getString("Year");
                            JSONArray jaAudits = jaData.getJSONObject(iIndex).getJSONArray("Audits");

                            // The header counters are set from the raw response even when today
                            // has no audits and so gets no Day object.
                            if (sToday.equalsIgnoreCase(sYear + "-" + sMonth + "-" + sDay)) {
                                TextView tvPlanned = (TextView) findViewById(R.id.tvPlanned);
                                tvPlanned.setText(jaData.getJSONObject(iIndex).getString("Planned"));
                                TextView tvCompleted = (TextView) findViewById(R.id.tvCompleted);
                                tvCompleted.setText(jaData.getJSONObject(iIndex).getString("Completed"));
                                TextView tvPending = (TextView) findViewById(R.id.tvPending);
                                tvPending.setText(jaData.getJSONObject(iIndex).getString("Pending"));
                            }

                            // Days without audits are skipped. A day that matches sToday becomes
                            // the selection instead of a list row, so a later page holding that
                            // date would replace objCurrent.
                            if (jaAudits.length() > 0) {
                                Day objDay = new Day(sDay, sMonth, sYear, jaAudits,
                                    jaData.getJSONObject(iIndex).getInt("Planned"),
                                    jaData.getJSONObject(iIndex).getInt("Completed"),
                                    jaData.getJSONObject(iIndex).getInt("Pending"));
                                if (sToday.equalsIgnoreCase(sYear + "-" + sMonth + "-" + sDay)) {
                                    objCurrent = objDay;
                                } else {
                                    vDays.add(objDay);
                                }
                            }
                        }
                        // Sorting after each page merges older pages into one newest-first list.
                        Collections.sort(vDays);
                        objAdapter.notifyDataSetChanged();
                    }

                    // Stores the server's most recent audit for the check at the start of the next
                    // fetch.
                    if (jsonData.has("LastAudit")) {
                        Common.setLastAudit(jsonData.getJSONObject("LastAudit"));
                    }

                } else {
                    Toast.makeText(getBaseContext(), jsonData.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            // A visible footer spinner means this was a paging load started from the scroll
            // listener, so only the footer is hidden; otherwise the full progress box from the
            // first load or refresh is closed.
            if (((LinearLayout) findViewById(R.id.llLoading)).getVisibility() == View.VISIBLE) {
                ((LinearLayout) findViewById(R.id.llLoading)).setVisibility(View.GONE);
            } else {
                try {
                    pbLoading.hide();
                    pbLoading.dismiss();
                } catch (Exception e) {
                }
            }
            // bProcessing stays true while the grid is built for the selected day, which
            // GetDaySchedule then clears; without a selected day, the load ends here.
            if (objCurrent != null) {
                if (pbLoading == null || !pbLoading.isShowing()) {
                    pbLoading = ProgressBox.show(TabularMode.this);
                }
                new GetDaySchedule().execute(objCurrent);
            } else {
                bProcessing = false;
            }
        }
    }

    /**
     * Data kept on the button of a completed audit for the long-press menu; toString returns the
     * audit code.
     */
    private class Audit {
        protected String sAuditCode = "", sAuditResult = "", sAuditDate = "", sColor = "", sReportId = "", sSampleSize = "",
                sStyle = "", sAuditStage = "";

        protected Audit(String _sAuditCode, String _sAuditStage, String _sAuditResult, String _sAuditDate, String _sColor,
                        String _sReportId, String _sSampleSize, String _sStyle) {
            this.sAuditCode = _sAuditCode;
            this.sAuditStage = _sAuditStage;
            this.sAuditResult = _sAuditResult;
            this.sAuditDate = _sAuditDate;
            this.sColor = _sColor;
            this.sReportId = _sReportId;
            this.sSampleSize = _sSampleSize;
            this.sStyle = _sStyle;
        }

        @Override
        public String toString() {
            return this.sAuditCode;
        }
    }
}
