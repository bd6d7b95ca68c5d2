/*
 * Shows how one audit's garment measurements conform. onCreate reads the audit code from the
 * launching intent, opens a progress box and starts GetData. GetData posts the code to
 * quonda/measurement-points.php off the main thread, then parses the JSON reply on the main
 * thread. The reply fills the header fields, and each measurement point becomes a MeasurementPoint
 * with a packed sort key. The points are ordered so the worst come first, and one inflated row
 * with a two-level progress bar is added per point. The progress box is closed once the reply has
 * been handled.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.CombinedChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementsConformity extends HeaderFooter {

    /**
     * Filled from the reply in GetData.onPostExecute; sColor must be in a form Color.parseColor
     * accepts, such as "#RRGGBB".
     */
    private String sAuditCode = "", sAuditStage = "", sColor = "";

    /**
     * Opened in onCreate and closed either after the reply is handled or in onDestroy.
     */
    private ProgressBox pbLoading;
    private CombinedChart objChart;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.measurements_conformity);

        ((ImageView)findViewById(R.id.ivReports)).setImageResource(R.drawable.reports2);

        // Leaves the screen when App.sUser is empty; onResume repeats the check each time the
        // screen returns.
        if(App.sUser.equalsIgnoreCase("")) finish();

        // The code is sent as the only POST parameter and is also shown in the header.
        sAuditCode = getIntent().getStringExtra("AuditCode");

        ((TextView)findViewById(R.id.tvQuonda)).setText(Html.fromHtml("QUONDA<sup><small>&reg;</small></sup>"));
        ((TextView)findViewById(R.id.tvAuditCode)).setText(Html.fromHtml("Audit Code: <b>" + sAuditCode + "</b>"));

        // Show Progress Bar
        pbLoading = ProgressBox.show(MeasurementsConformity.this);

        // Get Measurement Conformity Results Data
        new MeasurementsConformity.GetData().execute();
    }

    @Override
    protected void onStart() {

        super.onStart();

        // If No Internet
        if(!Common.checkInternetConnection(this.getBaseContext())) {
            // Show the "No Internet" message
            Toast.makeText(MeasurementsConformity.this, "No Internet connection found!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if(App.sUser.equalsIgnoreCase("")) finish();
    }

    @Override
    protected void onDestroy() {

        // The box of a request still running goes with the screen
        try { pbLoading.dismiss(); } catch (Exception e) { }

        super.onDestroy();
    }


    /**
     * Runs the request on a background thread and does all UI work in onPostExecute, which the
     * framework calls on the main thread with doInBackground's return value.
     */
    private class GetData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            ContentValues value_pairs = new ContentValues();

            // Setup Parameters to be posted
            value_pairs.put("AuditCode", sAuditCode);

            // Get Measurement Points
            return API.POST("quonda/measurement-points.php", value_pairs);
        }

        @Override
        protected void onPostExecute(String sResponse) {

            // Declared outside the try so it keeps 0 if parsing fails before Samples is read.
            int iSamples = 0;

            try {
                JSONObject jsonResponse = new JSONObject(sResponse);

                // If Success
                if (jsonResponse.getString("Status").equalsIgnoreCase("OK")) {

                    sAuditStage = jsonResponse.getString("AuditStage");
                    sColor = jsonResponse.getString("Color");
                    String sBrand = jsonResponse.getString("Brand");
                    String sVendor = jsonResponse.getString("Vendor");
                    String sPo = jsonResponse.getString("Po");
                    String sStyle = jsonResponse.getString("Style");
                    // Samples arrives as a string; an empty or non-numeric value throws a
                    // JSONException, handled below.
                    iSamples = jsonResponse.getInt("Samples");

                    ((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
                    ((TextView) findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));
                    ((TextView) findViewById(R.id.tvBrand)).setText(sBrand);
                    ((TextView) findViewById(R.id.tvVendor)).setText(sVendor);
                    ((TextView) findViewById(R.id.tvPo)).setText(sPo);
                    ((TextView) findViewById(R.id.tvStyle)).setText(sStyle);
                    ((TextView) findViewById(R.id.tvTotalSamples)).setText("Total Samples Inspected for Measurement Discrepancies: " + iSamples);

                    // The tvZero and tvSamples labels mark the two ends of the scale only when at
                    // least one sample exists; with 0 samples both stay blank.
                    if(iSamples > 0) {
                        ((TextView) findViewById(R.id.tvZero)).setText("0");
                        ((TextView) findViewById(R.id.tvSamples)).setText(String.valueOf(iSamples));
                    } else {
                        ((TextView) findViewById(R.id.tvZero)).setText("");
                        ((TextView) findViewById(R.id.tvSamples)).setText("");
                    }

                    // Measurements
                    List<MeasurementPoint> alPoints = new ArrayList<>();

                    JSONArray objJsonMeasPoints = jsonResponse.getJSONArray("Points");

                    for(int i = 0; i < objJsonMeasPoints.length(); i++) {

                        // Each point must carry all six keys; a missing key throws JSONException
                        // and aborts the whole list, not just that point.
                        String sPointId = objJsonMeasPoints.getJSONObject(i).getString("PointId");
                        String sPointCode = objJsonMeasPoints.getJSONObject(i).getString("PointCode");
                        String sPoint = objJsonMeasPoints.getJSONObject(i).getString("Point");
                        int iExactMatch = objJsonMeasPoints.getJSONObject(i).getInt("ExactMatch");
                        int iWithinTolerance = objJsonMeasPoints.getJSONObject(i).getInt("WithinTolerance");
                        int iBeyondTolerance = objJsonMeasPoints.getJSONObject(i).getInt("BeyondTolerance");

                        // Add Measurement Point to List; no count exceeds iSamples, so each one
                        // has its own digit in base iSamples + 1 and a lower one never outweighs it.
                        alPoints.add(new MeasurementsConformity.MeasurementPoint(sPointId, sPointCode, sPoint, iExactMatch, iWithinTolerance, iBeyondTolerance, ((iBeyondTolerance * (iSamples + 1)) + iWithinTolerance) * (iSamples + 1) + iExactMatch));
                    }

                    // Sort List
                    Collections.sort(alPoints);
                    // Collections.sort uses compareTo, which orders by iPosition ascending;
                    // reversing puts the largest key first. For example, with 5 samples (base 6),
                    // B=2, W=1, E=2 packs to (2*6+1)*6+2 = 80. B=1, W=5, E=5 packs to (1*6+5)*6+5
                    // = 71. So the point with more beyond-tolerance counts is listed first, and
                    // ties fall to within-tolerance, then exact-match counts.
                    Collections.reverse(alPoints);

                    LinearLayout llMeasurements = findViewById(R.id.llMeasurements);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                    // Clears any earlier rows so the container holds only the rows for this reply.
                    llMeasurements.removeAllViews();

                    for(int i = 0; i < alPoints.size(); i++) {

                        MeasurementsConformity.MeasurementPoint measurementPoint = alPoints.get(i);

                        // Inflating with a null root attaches no parent, so each row is added to
                        // llMeasurements separately below.
                        LinearLayout llPoint = (LinearLayout)inflater.inflate(R.layout.measurements_conformity_point, null);
                        ProgressBar pbMeasurement = llPoint.findViewById(R.id.pbMeasurements);

                        ((TextView)llPoint.findViewById(R.id.tvPoint)).setText(measurementPoint.sPoint);
                        ((TextView)llPoint.findViewById(R.id.tvSamples)).setText(String.valueOf(measurementPoint.iBeyondTolerance + measurementPoint.iWithinTolerance + measurementPoint.iExactMatch));

                        // Float operands keep the division fractional; with ints, 2/5 would be 0
                        // before the multiply by 100.
                        float fBeyond = measurementPoint.iBeyondTolerance;
                        float fTotal = iSamples;

                        // The primary bar shows the beyond-tolerance share of all samples,
                        // floored. For 5 samples with B=2 this is floor(0.4*100) = 40.
                        int primary_progress = (int) Math.floor((fBeyond / fTotal) * 100);

                        // The secondary bar stacks within-tolerance on top of beyond-tolerance.
                        // With B=2 and W=1 of 5 samples it reaches 60, so the 40–60 band shows
                        // within-tolerance.
                        float fWithin = measurementPoint.iBeyondTolerance + measurementPoint.iWithinTolerance;
                        fTotal = iSamples;

                        int secondary_progress = (int) Math.floor((fWithin / fTotal) * 100);

                        pbMeasurement.setProgress(primary_progress);
                        pbMeasurement.setSecondaryProgress(secondary_progress);

                        llMeasurements.addView(llPoint);
                    }

                } else {
                    // A Status other than OK shows the server's Message text, and no rows are
                    // built.
                    Toast.makeText(getBaseContext(), jsonResponse.getString("Message"), Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                // Also reached when a key is missing or an int field is not numeric, so a partly
                // filled screen can remain.
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Hide Progress
            try {
                // Runs after every outcome of the try, so the box closes on success, server error
                // and parse failure alike; errors from an already dismissed box are ignored.
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                // --
            }
        }
    }

    /**
     * Holds one point's three counts plus iPosition, the packed key that both ordering methods
     * compare.
     */
    private class MeasurementPoint implements Comparator<MeasurementsConformity.MeasurementPoint>, Comparable<MeasurementsConformity.MeasurementPoint> {
        protected String sPointId;
        protected String sPointCode;
        protected String sPoint;
        protected int iExactMatch;
        protected int iWithinTolerance;
        protected int iBeyondTolerance;
        /**
         * Packed as (beyond*(n+1)+within)*(n+1)+exact with n samples, so comparing this one int
         * ranks beyond, then within, then exact.
         */
        protected int iPosition;

        protected MeasurementPoint(String _sPointId, String _sPointCode, String _sPoint, int _iExactMatch, int _iWithinTolerance, int _iBeyondTolerance, int _iPosition) {
            sPointId = _sPointId;
            sPointCode = _sPointCode;
            sPoint = _sPoint;
            iExactMatch = _iExactMatch;
            iWithinTolerance = _iWithinTolerance;
            iBeyondTolerance = _iBeyondTolerance;
            iPosition = _iPosition;
        }

        @Override
        public String toString() {
            // Returns the point id, so the object prints as the id.
            return sPointId;
        }

        @Override
        public int compareTo(MeasurementsConformity.MeasurementPoint m) {
            int iFirst = this.iPosition;
            int iSecond = m.iPosition;
            return (iFirst > iSecond ? 1 : (iFirst < iSecond ? -1 : 0));
        }

        @Override
        public int compare(MeasurementsConformity.MeasurementPoint m1, MeasurementsConformity.MeasurementPoint m2) {
            int iFirst = m1.iPosition;
            int iSecond = m2.iPosition;
            return (iFirst > iSecond ? -1 : (iFirst < iSecond ? 1 : 0));
        }
    }


}
