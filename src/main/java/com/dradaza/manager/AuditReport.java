/*
 * Shows one audit's summary screen. Audit fields come from saved state or the launching intent,
 * and GetAuditDetails then refreshes them from the server and draws a two-slice defect-rate donut
 * with the stage, sample size, defective pieces, AQL and result. Tapping the donut runs
 * GetDefectDetails, which swaps in a defect-classification pie whose slices open DefectTypes.
 * sDefectTypes records which chart is showing, so Back or a RESULT_OK return redraws the rate
 * chart without a request. bProcessing and bReload hold back a REFRESH_DATA broadcast that arrives
 * mid-task and replay it when the task ends.
 */
package com.dradaza.manager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditReport extends HeaderFooter {

    /**
     * Audit values seeded from the intent or saved bundle, then overwritten by
     * GetAuditDetails.doInBackground on the worker thread before its onPostExecute reads them on
     * the UI thread.
     */
    private String sAuditCode, sSampleSize, sAuditResult, sAuditStage, sAql, sDefectivePcs;
    /**
     * sDefectTypes is "Y" only while the classification pie is visible and "N" otherwise;
     * GetAuditDetails reads it to decide whether to skip the server call.
     */
    private String sDr, sBrand, sVendor, sAuditDate, sColor, sReportId, sAuditorId, sDefectTypes = "N";
    /**
     * bProcessing is set in either task's onPreExecute and cleared in its onPostExecute; bReload
     * marks a refresh request that arrived during that window.
     */
    private boolean bProcessing = false, bReload = false;

    private BroadcastReceiver brRefreshData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // App.sCurrentActivity is set to "AuditReport" in onResume and cleared in onPause, so
            // broadcasts reaching this receiver while another screen is current are ignored.
            if (App.sCurrentActivity.equalsIgnoreCase("AuditReport")) {
                if (!bProcessing) {
                    // Forcing "N" makes GetAuditDetails fetch from the server instead of taking
                    // its redraw-only shortcut.
                    sDefectTypes = "N";
                    new GetAuditDetails().execute();
                } else {
                    // The running task sees this flag in onPostExecute and re-sends REFRESH_DATA,
                    // so the reload happens once, after the current work.
                    bReload = true;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_report);
        if (App.sUser.equalsIgnoreCase("")) {
            // With no user in memory, the login saved under "UserInfo" is restored before the
            // screen is built.
            SharedPreferences settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            App.sUser     = settings.getString("User", "");
            App.sUserType = settings.getString("UserType", "");
            App.sEmail    = settings.getString("Email", "");
            if (App.sUser.equalsIgnoreCase("")) {
                Intent intent = new Intent(getApplicationContext(), App.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                // setFlags replaces every flag set so far, so this intent carries only
                // FLAG_ACTIVITY_CLEAR_TOP; the same pairing recurs in the navigation methods
                // below.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
        // On recreation the bundle wins over the intent extras and also restores sDefectTypes,
        // which decides whether the first GetAuditDetails contacts the server.
        if (savedInstanceState != null) {
            sAuditCode = savedInstanceState.getString("AuditCode");
            sSampleSize = savedInstanceState.getString("SampleSize");
            sAuditResult = savedInstanceState.getString("AuditResult");
            sDr = savedInstanceState.getString("Dr");
            sBrand = savedInstanceState.getString("Brand");
            sVendor = savedInstanceState.getString("Vendor");
            sAuditDate = savedInstanceState.getString("AuditDate");
            sColor = savedInstanceState.getString("Color");
            sReportId = savedInstanceState.getString("ReportId");
            sAuditorId = savedInstanceState.getString("AuditorId");
            sAuditStage = savedInstanceState.getString("AuditStage");
            sAql = savedInstanceState.getString("Aql");
            sDefectivePcs = savedInstanceState.getString("DefectivePcs");
            sDefectTypes = savedInstanceState.getString("DefectTypes");
        } else {
            // First launch leaves sDefectTypes at "N", so these extras are replaced as soon as the
            // server returns an OK schedule.
            Intent objIntent = getIntent();
            sAuditCode = objIntent.getStringExtra("AuditCode");
            sSampleSize = objIntent.getStringExtra("SampleSize");
            sAuditResult = objIntent.getStringExtra("AuditResult");
            sDr = objIntent.getStringExtra("Dr");
            sAuditorId = objIntent.getStringExtra("AuditorId");
            sBrand = objIntent.getStringExtra("Brand");
            sVendor = objIntent.getStringExtra("Vendor");
            sAuditDate = objIntent.getStringExtra("AuditDate");
            sColor = objIntent.getStringExtra("Color");
            sReportId = objIntent.getStringExtra("ReportId");
            sAuditStage = objIntent.getStringExtra("AuditStage");
            sAql = objIntent.getStringExtra("Aql");
            sDefectivePcs = objIntent.getStringExtra("DefectivePcs");
        }
        ((ImageView) findViewById(R.id.ivReports)).setImageResource(R.drawable.reports2);
        ((ImageView) findViewById(R.id.ivReports)).setContentDescription(sAuditCode);
        ((TextView) findViewById(R.id.tvQuonda)).setText(Html.fromHtml("QUONDA<sup><small>&reg;</small></sup>"));
        ((TextView) findViewById(R.id.tvAuditCode)).setText(Html.fromHtml("Audit Code: <b>" + sAuditCode + "</b>"));
        // With a restored "Y" this redraws the rate chart from the bundle values without a request
        // and then resets the flag to "N".
        new GetAuditDetails().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (App.sUser.equalsIgnoreCase("")) finish();
        // The connectivity check only warns; the sync call and receiver registration still run.
        if (!Common.checkInternetConnection(getBaseContext())) {
            Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
        }
        Common.syncAudits(getBaseContext(), this);
        // Registration here and removal in onPause keep the receiver active only while the screen
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(brRefreshData, new IntentFilter("REFRESH_DATA"));
        App.sCurrentActivity = "AuditReport";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Exceptions from unregistering are swallowed so onPause always reaches the line that
        // clears the current-activity marker.
        try { LocalBroadcastManager.getInstance(this).unregisterReceiver(brRefreshData); } catch (Exception e) {}
        App.sCurrentActivity = "";
    }

    @Override
    public void onBackPressed() {
        // While the classification pie is showing, Back returns to the rate chart (GetAuditDetails
        // skips the network when the flag is "Y") instead of leaving the screen.
        if (sDefectTypes.equalsIgnoreCase("Y")) {
            new GetAuditDetails().execute();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle objBundle) {
        // Every audit field plus sDefectTypes is saved under the same keys onCreate reads back.
        objBundle.putString("AuditCode", sAuditCode);
        objBundle.putString("SampleSize", sSampleSize);
        objBundle.putString("AuditResult", sAuditResult);
        objBundle.putString("Dr", sDr);
        objBundle.putString("Brand", sBrand);
        objBundle.putString("Vendor", sVendor);
        objBundle.putString("AuditDate", sAuditDate);
        objBundle.putString("Color", sColor);
        objBundle.putString("ReportId", sReportId);
        objBundle.putString("AuditorId", sAuditorId);
        objBundle.putString("AuditStage", sAuditStage);
        objBundle.putString("Aql", sAql);
        objBundle.putString("DefectivePcs", sDefectivePcs);
        objBundle.putString("DefectTypes", sDefectTypes);
        super.onSaveInstanceState(objBundle);
    }

    public void notifications(View v) {
    }

    public void keyStats(View v) {
        Intent intent = new Intent(getApplicationContext(), KeyStatsImages.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Brand", sBrand);
        intent.putExtra("Vendor", sVendor);
        // The date range repeats the audit date on both sides of the colon, for example "d:d",
        // giving a single-day range.
        intent.putExtra("DateRange", sAuditDate + ":" + sAuditDate);
        intent.putExtra("Audits", "F");
        intent.putExtra("AuditCode", sAuditCode);
        startActivity(intent);
    }

    public void measurementsConformity(View v) {
        Intent intent = new Intent(getApplicationContext(), MeasurementsConformity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("AuditCode", sAuditCode);
        startActivity(intent);        
    }

    public void reportAudit(View v) {
    }

    public void styleProgression(View v) {
        Intent intent = new Intent(getApplicationContext(), AuditProgression.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Brand", sBrand);
        intent.putExtra("Vendor", sVendor);
        intent.putExtra("DateRange", sAuditDate + ":" + sAuditDate);
        intent.putExtra("Audits", "F");
        intent.putExtra("AuditCode", sAuditCode);
        startActivity(intent);
    }

    public void brandProgression(View v) {
        Intent intent = new Intent(getApplicationContext(), BrandProgression.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Brand", sBrand);
        intent.putExtra("Vendor", sVendor);
        intent.putExtra("DateRange", sAuditDate + ":" + sAuditDate);
        intent.putExtra("Audits", "F");
        intent.putExtra("AuditCode", sAuditCode);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With RESULT_OK from any child, sDefectTypes is still "Y", so GetAuditDetails redraws
        // from the cached fields without a request.
        super.onActivityResult(requestCode, resultCode, data);
        // DefectTypes' "Defect Rate" link returns here: back to the DR chart.
        if (resultCode == RESULT_OK) new GetAuditDetails().execute();
    }

    public void downloadReport(View v) {
        // Calls the String overload with this audit's code.
        downloadReport(sAuditCode);
        ((ImageButton) findViewById(R.id.ibDownload)).setEnabled(false);
        // The download button stays disabled until the handler re-enables it 30000 ms (30 seconds)
        // later.
        Toast.makeText(getBaseContext(), "Audit Report Download started ...", Toast.LENGTH_LONG).show();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ImageButton) findViewById(R.id.ibDownload)).setEnabled(true);
            }
        }, 30000);
    }

    public void emailReport(View v) {
        Intent intent = new Intent(getApplicationContext(), EmailReport.class);
        intent.putExtra("AuditCode", sAuditCode);
        intent.putExtra("AuditStage", sAuditStage);
        intent.putExtra("Color", sColor);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void editReport(View v) {
        CharSequence[] items = {"Add Defect", "Delete Defects/Images", "Edit Report"};
        AlertDialog.Builder adbEditReport = new AlertDialog.Builder(this);
        adbEditReport.setTitle("Audit Code: " + sAuditCode);
        adbEditReport.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Only item index 1, "Delete Defects/Images", acts: it opens KeyStatsImages for
                // this audit's single day with Delete set to "Y"; the other two items just close
                // the dialog.
                if (item != 1) return;
                Intent intent = new Intent(getApplicationContext(), KeyStatsImages.class);
                intent.putExtra("Brand", sBrand).putExtra("Vendor", sVendor).putExtra("DateRange", sAuditDate + ":" + sAuditDate)
                        .putExtra("Audits", "F").putExtra("AuditCode", sAuditCode).putExtra("Delete", "Y");
                startActivity(intent);
            }    
        });
        adbEditReport.show();
    }

    /**
     * Posts the audit code to the defect-details endpoint and, on an OK status, replaces the rate
     * donut with a pie of defect counts per type.
     */
    private class GetDefectDetails extends AsyncTask<String, Void, String> {

        private ProgressBox pbLoading;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading = ProgressBox.show(AuditReport.this);
            // Marks work in progress so a REFRESH_DATA broadcast arriving now is deferred through
            // bReload.
            bProcessing = true;
        }

        @Override
        protected String doInBackground(String... sParams) {
            // Without a connection the request is still attempted; the toast is only a warning.
            if (!Common.checkInternetConnection(getBaseContext())) {
                // Toasts must be shown on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
                    }
                });
            }
            ContentValues cv = new ContentValues();
            cv.put("AuditCode", sAuditCode);
            return API.POST("quonda/audit-defect-details.php", cv);
        }

        @Override
        protected void onPostExecute(String sResponse) {
            try {
                JSONObject jsonResponse = new JSONObject(sResponse);
                if (jsonResponse.getString("Status").equalsIgnoreCase("OK")) {
                    // A missing "Defects" array or a malformed response throws into the outer
                    // catch, which shows the generic error toast and leaves the rate chart in
                    // place.
                    JSONArray jsonDefects = jsonResponse.getJSONArray("Defects");
                    ((PieChart) findViewById(R.id.acDrChart)).setVisibility(View.GONE);
                    ((PieChart) findViewById(R.id.acDefectsChart)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvHint)).setText("Defect Classification");
                    ((TextView) findViewById(R.id.tvHint)).setTextSize(14);
                    PieChart chart = (PieChart) findViewById(R.id.acDefectsChart);
                    List<PieEntry> pieEntries = new ArrayList<PieEntry>();
                    // An unparseable or null sDr leaves the center label at 0.0%.
                    Float fPercentage = (float) 0.00;
                    try {
                        fPercentage = Float.valueOf(sDr);
                    } catch (Exception ee) {}
                    // One color per defect row; Color.parseColor throws on an invalid string,
                    // which also lands in the outer catch.
                    int[] colors = new int[jsonDefects.length()];
                    for (int i = 0; i < jsonDefects.length(); i++) {
                        // Slices hold raw defect counts; setUsePercentValues turns them into
                        // shares, so counts 3 and 1 display as 75.0 % and 25.0 %.
                        pieEntries.add(new PieEntry(jsonDefects.getJSONObject(i).getInt("Defects"), jsonDefects.getJSONObject(i).getString("Type")));
                        colors[i] = Color.parseColor(jsonDefects.getJSONObject(i).getString("Color"));
                    }
                    PieDataSet dataSet = new PieDataSet(pieEntries, "");
                    PieData data = new PieData(dataSet);
                    dataSet.setHighlightEnabled(true);
                    dataSet.setColors(colors);
                    dataSet.setDrawValues(true);
                    dataSet.setSliceSpace(0);
                    dataSet.setValueTextSize(10);
                    dataSet.setValueLineColor(Color.WHITE);
                    dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
                    dataSet.setValueTextColor(Color.WHITE);
                    dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
                    // Formats each slice label with one decimal and a trailing percent sign.
                    dataSet.setValueFormatter(new PercentFormatter());
                    Legend legend = chart.getLegend();
                    legend.setEnabled(false);
                    legend.setTextSize(10);
                    legend.setTextColor(Color.WHITE);
                    chart.setNoDataText("No Data Available");
                    chart.setDescription(null);
                    chart.setHoleColor(Color.parseColor("#666666"));
                    chart.setDrawHoleEnabled(true);
                    chart.setCenterText(Html.fromHtml("<center><u style='color:#9a9a9a'>DR</u><br /><big><big><b>" + fPercentage + "%</b></big></big></center>"));
                    chart.setUsePercentValues(true);
                    chart.setHoleRadius(70);
                    chart.setCenterTextColor(Color.parseColor("#ffffff"));
                    chart.setData(data);
                    chart.setRotationEnabled(true);
                    chart.setTouchEnabled(true);
                    // A tap on any slice opens DefectTypes for a result, which onActivityResult
                    // uses to return to the rate chart.
                    chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                        @Override
                        public void onValueSelected(Entry e, Highlight h) {
                            Intent intent = new Intent(getApplicationContext(), DefectTypes.class);
                            intent.putExtra("Brand", sBrand);
                            intent.putExtra("Vendor", sVendor);
                            intent.putExtra("DateRange", sAuditDate + ":" + sAuditDate);
                            intent.putExtra("Audits", "F");
                            intent.putExtra("AuditCode", sAuditCode);
                            startActivityForResult(intent, 0);
                        }
                        @Override
                        public void onNothingSelected() {
                        }
                    });
                    chart.invalidate();
                    // Set only after the pie is built, so a failed load leaves the flag unchanged
                    // and Back keeps its previous meaning.
                    sDefectTypes = "Y";
                } else {
                    Toast.makeText(getBaseContext(), jsonResponse.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            try {
                // Hide or dismiss failures are ignored so the flags below are always reset.
                pbLoading.hide(); pbLoading.dismiss();
            } catch (Exception ef) {}
            bProcessing = false;
            // Replays a refresh deferred during this task; the receiver then resets sDefectTypes
            // to "N" and runs a full GetAuditDetails.
            if (bReload) {
                bReload = false;
                try {
                    Intent intent = new Intent("REFRESH_DATA");
                    LocalBroadcastManager.getInstance(AuditReport.this).sendBroadcast(intent);
                } catch (Exception ee) {}
            }
        }
    }

    /**
     * Implements both the value and axis formatter interfaces with the same output, the number
     * plus " %".
     */
    public class PercentFormatter implements IValueFormatter, IAxisValueFormatter {
        protected DecimalFormat mFormat;

        public PercentFormatter() {
            // The pattern gives one decimal with grouping, so 1234.56 becomes "1,234.6" in an
            // English locale and 33.333 becomes "33.3".
            mFormat = new DecimalFormat("###,###,##0.0");
        }

        public PercentFormatter(DecimalFormat format) {
            this.mFormat = format;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {
            return mFormat.format(value) + " %";
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return mFormat.format(value) + " %";
        }
    }

    /**
     * Fetches the audit schedule into the fields, then draws the rate donut and summary labels, or
     * closes the screen when the load fails.
     */
    private class GetAuditDetails extends AsyncTask<String, Void, String> {

        private ProgressBox pbLoading;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoading = ProgressBox.show(AuditReport.this);
            bProcessing = true;
        }

        @Override
        protected String doInBackground(String... sParams) {
            // Returning "" is the redraw-only path: onPostExecute skips status handling and draws
            // from the current fields.
            if (sDefectTypes != null && sDefectTypes.equalsIgnoreCase("Y")) return "";
            if (!Common.checkInternetConnection(getBaseContext())) {
                // Toasts must be shown on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
                    }
                });
            }
            ContentValues cv = new ContentValues();
            cv.put("AuditCode", sAuditCode);
            // The response is parsed here on the worker thread, so the fields are set before
            // onPostExecute runs.
            String sResponse = API.POST("quonda/audit-schedule.php", cv);
            try {
                JSONObject jsonResponse = new JSONObject(sResponse);
                if (jsonResponse.getString("Status").equalsIgnoreCase("OK")) {
                    sSampleSize = jsonResponse.getJSONObject("Schedule").getString("SampleSize");
                    sAuditResult = jsonResponse.getJSONObject("Schedule").getString("AuditResult");
                    // Server key names differ from the fields: "Dhu" fills sDr, "ReportType" fills
                    // sReportId and "AuditStageText" fills sAuditStage.
                    sDr = jsonResponse.getJSONObject("Schedule").getString("Dhu");
                    sBrand = jsonResponse.getJSONObject("Schedule").getString("Brand");
                    sVendor = jsonResponse.getJSONObject("Schedule").getString("Vendor");
                    sAuditDate = jsonResponse.getJSONObject("Schedule").getString("AuditDate");
                    sColor = jsonResponse.getJSONObject("Schedule").getString("Color");
                    sReportId = jsonResponse.getJSONObject("Schedule").getString("ReportType");
                    sAuditorId = jsonResponse.getJSONObject("Schedule").getString("AuditorId");
                    sAuditStage = jsonResponse.getJSONObject("Schedule").getString("AuditStageText");
                    sAql = jsonResponse.getJSONObject("Schedule").getString("Aql");
                    sDefectivePcs = jsonResponse.getJSONObject("Schedule").getString("DefectivePcs");
                    // Single-quoted JSON is accepted by org.json's lenient parser when
                    // onPostExecute reads it back.
                    return "{'Status':'OK','Message':''}";
                }
            } catch (Exception e) {}
            // Reached on a non-OK status, a missing key or any parse failure.
            return "{'Status':'ERROR','Message':'An ERROR while Fetching Audit Details!'}";
        }

        @Override
        protected void onPostExecute(String sResponse) {
            // The empty string marks the redraw-only path, which has no status to check.
            if (!sResponse.equalsIgnoreCase("")) {
                try {
                    JSONObject jsonResponse = new JSONObject(sResponse);
                    if (jsonResponse.getString("Status").equalsIgnoreCase("ERROR")) {
                        Toast.makeText(getBaseContext(), jsonResponse.getString("Message"), Toast.LENGTH_LONG).show();
                        // The screen closes on a failed load.
                        finish();
                    }
                } catch (Exception e) {}
            }
            try {
                pbLoading.hide(); pbLoading.dismiss();
            } catch (Exception ef) {}
            // After finish() on an ERROR status nothing is drawn.
            if (isFinishing()) return;
            ((PieChart) findViewById(R.id.acDrChart)).setVisibility(View.VISIBLE);
            ((PieChart) findViewById(R.id.acDefectsChart)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tvHint)).setText("(Based on No. of Garments)");
            ((TextView) findViewById(R.id.tvHint)).setTextSize(11);
            PieChart objPieChart = (PieChart) findViewById(R.id.acDrChart);
            List<PieEntry> pieEntries = new ArrayList<PieEntry>();
            // sDr "12.5" gives slices of 12.5 and 87.5 and center text "12.5%"; an unparseable
            // value gives 0.0 and 100.0.
            Float fPercentage = (float) 0.00;
            try {
                fPercentage = Float.valueOf(sDr);
            } catch (Exception e) {}
            pieEntries.add(new PieEntry(fPercentage, ""));
            pieEntries.add(new PieEntry(100 - fPercentage, ""));
            PieDataSet dataSet = new PieDataSet(pieEntries, "");
            PieData data = new PieData(dataSet);
            dataSet.setHighlightEnabled(true);
            // This overload resolves the color resource ids through the activity context.
            dataSet.setColors(new int[]{R.color.dr, R.color.white}, AuditReport.this);
            dataSet.setDrawValues(false);
            dataSet.setSliceSpace(2);
            Legend legend = objPieChart.getLegend();
            legend.setEnabled(false);
            objPieChart.setNoDataText("No Data Available");
            objPieChart.setDescription(null);
            objPieChart.setHoleColor(Color.parseColor("#666666"));
            objPieChart.setDrawHoleEnabled(true);
            objPieChart.setCenterText(Html.fromHtml("<center><u style='color:#9a9a9a'>DR</u><br /><big><big><b>" + fPercentage + "%</b></big></big></center>"));
            objPieChart.setUsePercentValues(true);
            objPieChart.setHoleRadius(70);
            objPieChart.setCenterTextColor(Color.parseColor("#ffffff"));
            objPieChart.setBackgroundColor(Color.TRANSPARENT);
            objPieChart.setData(data);
            objPieChart.setRotationEnabled(false);
            objPieChart.setTouchEnabled(true);
            objPieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    float fValue = ((PieEntry)e).getValue();
                    // Both slices qualify because their values lie strictly between 0 and 100; at
                    // a rate of 0 the slices are 0 and 100, so no tap opens the classification
                    // pie.
                    if (Common.checkInternetConnection(getBaseContext()) &&fValue > 0 && fValue < 100) {
                        new GetDefectDetails().execute();
                    }
                }
                @Override
                public void onNothingSelected() {
                }
            });
            objPieChart.invalidate();
            ((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
            ((TextView) findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));
            ((TextView) findViewById(R.id.tvSampleSize)).setText(sSampleSize);
            ((TextView) findViewById(R.id.tvDefective)).setText(sDefectivePcs);
            ((TextView) findViewById(R.id.tvAql)).setText("@ AQL: " + sAql);
            // The AQL label is hidden for these three stage names.
            if (sAuditStage.equalsIgnoreCase("PP Sample") || sAuditStage.equalsIgnoreCase("PP Meeting") || sAuditStage.equalsIgnoreCase("TOP Sample")) {
                ((TextView) findViewById(R.id.tvAql)).setVisibility(View.INVISIBLE);
            }
            // "P" shows Pass and colors the defective count, "F" shows Fail, and any other value
            // shows Hold.
            if (sAuditResult.equalsIgnoreCase("P")) {
                ((TextView) findViewById(R.id.tvAuditResult)).setBackgroundColor(getResources().getColor(R.color.auditPass));
                ((TextView) findViewById(R.id.tvAuditResult)).setText("Pass");
                ((TextView) findViewById(R.id.tvDefective)).setTextColor(getResources().getColor(R.color.auditPass));
            } else if (sAuditResult.equalsIgnoreCase("F")) {
                ((TextView) findViewById(R.id.tvAuditResult)).setBackgroundColor(getResources().getColor(R.color.auditFail));
                ((TextView) findViewById(R.id.tvAuditResult)).setText("Fail");
            } else {
                ((TextView) findViewById(R.id.tvAuditResult)).setBackgroundColor(getResources().getColor(R.color.auditHold));
                ((TextView) findViewById(R.id.tvAuditResult)).setText("Hold");
            }
            // Clearing the flag here means a later Back leaves the screen instead of redrawing.
            sDefectTypes = "N";
            bProcessing = false;
            // Replays a refresh that was deferred while this task ran.
            if (bReload) {
                bReload = false;
                try {
                    Intent intent = new Intent("REFRESH_DATA");
                    LocalBroadcastManager.getInstance(AuditReport.this).sendBroadcast(intent);
                } catch (Exception ee) {}
            }
        }
    }
}
