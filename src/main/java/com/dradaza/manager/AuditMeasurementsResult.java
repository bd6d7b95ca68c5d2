/*
 * Lets the auditor record a pass or fail measurement result with remarks for one audit and stores
 * it on the device. onCreate copies the audit details from the launching Intent into fields and
 * fills the result spinner. save() checks that a result was picked, then starts
 * SaveMeasurementResult. That task writes a JSON record to a per-audit folder on a worker thread.
 * On success it opens the next screen with the same extras and starts an audit sync; on failure it
 * re-enables the save button. pbLoading is created in save() and dismissed in onPostExecute.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AuditMeasurementsResult extends HeaderFooter {
    
    /**
     * Stays null until the first save() call; onPostExecute always tries to dismiss it.
     */
    private ProgressBox pbLoading;
    /**
     * Filled once from Intent extras in onCreate, read by the background task, and passed
     * unchanged to the next screen.
     */
    private String sAuditCode, sAuditStage, sAuditDate, sReportId, sColor, sAuditResult;
    /**
     * Index 0 is a placeholder with an empty key; only the keys "P" and "F" are ever stored as a
     * result.
     */
    private ArrayAdapter<KeyValue> aaMeasurementResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_measurements_result);

        // An empty App.sUser is read as no signed-in user, and the screen is closed.
        if (App.sUser.equalsIgnoreCase(""))
            finish();

        ((ImageView) findViewById(R.id.ivAuditorMode)).setImageResource(R.drawable.auditor_mode2);

        // sAuditStage and sColor are dereferenced just below, so both extras must be present.
        // sColor must be a form Color.parseColor accepts, such as "#RRGGBB", or an
        // IllegalArgumentException is thrown.
        Intent oIntent = getIntent();
        sAuditCode = oIntent.getStringExtra("AuditCode");
        sAuditStage = oIntent.getStringExtra("AuditStage");
        sAuditDate = oIntent.getStringExtra("AuditDate");
        sReportId = oIntent.getStringExtra("ReportId");
        sColor = oIntent.getStringExtra("Color");
        sAuditResult = oIntent.getStringExtra("AuditResult");
        
        ((TextView) findViewById(R.id.tvAuditCode)).setText(sAuditCode);
        ((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
        ((TextView) findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));
        
        // The adapter backs the spinner, so the selected position maps directly to an item here.
        // For example, choosing "Fail" is position 2, whose key "F" save() sends as the result.
        aaMeasurementResult = new ArrayAdapter<KeyValue>(this, android.R.layout.simple_spinner_item);
        aaMeasurementResult.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aaMeasurementResult.add(new KeyValue("", "Select Result"));
        aaMeasurementResult.add(new KeyValue("P", "Pass"));
        aaMeasurementResult.add(new KeyValue("F", "Fail"));
        ((Spinner) findViewById(R.id.spnrResult)).setAdapter(aaMeasurementResult);
        
        // Keeps the keyboard closed when the screen opens, even though there is a remarks field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        if (App.sUser.equalsIgnoreCase(""))
            finish();
        
        // Runs on every resume, so coming back from the permission dialog or location settings
        // checks again. GPS is only checked once permissions are held. Answers arrive in
        // onRequestPermissionsResult and onActivityResult.
        if(!Common.hasPermissions(this))
            Common.getPermissions(this, this);
        else if(!Common.isGpsOn(this))
            Common.turnOnGps(this);
    }
    
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        
        switch (requestCode) {
            // This must match the request code used by Common.getPermissions. An empty grant
            // array, which arrives when the request is interrupted, is treated as a denial, and
            // only the first grant is checked.
            case App.LOCATION_PERMISSION_REQUEST: //Location permissions request
                
                if(grantResults.length > 0)
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        Toast.makeText(getBaseContext(), "Thanks for Granting the Location Permissions", Toast.LENGTH_LONG).show();
                    else {
                        Toast.makeText(getBaseContext(), "Permissions request denied", Toast.LENGTH_LONG).show();
                        finish();
                    }
                else {
                    Toast.makeText(getBaseContext(), "Permissions request denied", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            
            default:
                // Request codes this screen does not own are handed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        switch (requestCode) {
            // This must match the request code used by Common.turnOnGps. Any result other than OK
            // or CANCELED is ignored and the screen stays open.
            case App.REQUEST_ENABLE_LOCATION: //Enable GPS request
                
                if(resultCode == Activity.RESULT_OK)
                    Toast.makeText(getBaseContext(), "Thanks for enabling the Location Feature", Toast.LENGTH_LONG).show();
                else if(resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getBaseContext(), "Location Enable request denied", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
        
        // Runs for every request code, including the GPS one, after it has been handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    public void save(View oView) {
        
        Spinner oSpinner = (Spinner) findViewById(R.id.spnrResult);
        // The key of the selected KeyValue; the placeholder gives an empty string.
        String sResult = aaMeasurementResult.getItem(oSpinner.getSelectedItemPosition()).getKey().toString();
        String sRemarks = ((EditText) findViewById(R.id.etRemarks)).getText().toString();
        
        // An empty key means the placeholder is still selected, so nothing is saved and focus
        // returns to the spinner.
        if (sResult.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Measurement Result.", Toast.LENGTH_SHORT).show();
            oSpinner.requestFocus();
            return;
        }

        // Disabled before the task starts so a second tap cannot start a parallel save. Only the
        // error paths in onPostExecute turn it back on.
        findViewById(R.id.btnSave).setEnabled(false);
        pbLoading = ProgressBox.show(this);
        // The order matters: doInBackground reads values[0] as the result key and values[1] as the
        // remarks.
        new SaveMeasurementResult().execute(new String[] {sResult, sRemarks});
    }
    
    
    /**
     * doInBackground runs on a worker thread and never throws; it returns a small status JSON
     * string. onPostExecute runs on the UI thread and acts on that status.
     */
    private class SaveMeasurementResult extends AsyncTask<String, Void, String> {
        
        @Override
        protected String doInBackground(String... values) {
            
            // Builds the path <external storage>/quonda/<AuditCode>/. mkdirs does nothing if the
            // folder already exists. If it cannot be created, the FileWriter below fails and the
            // catch returns an ERROR status.
            String sFolder = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
            new File(sFolder).mkdirs();
            
            try {
                SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // Uses a fixed GMT+05:00 offset instead of the device time zone. A device clock at
                // 12:00 UTC is written as "... 17:00:00".
                oSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
                String sCurrentDateTime = oSimpleDateFormat.format(new Date()); //Device Date Time
                
                // The file name is fixed for each audit, and FileWriter opens it without append.
                // Each save replaces the previous record, so only the latest result is kept.
                File oFile = new File(sFolder, "measurements.txt");
                JSONObject oJSONObject = new JSONObject();
                oJSONObject.put("User", App.sUser);
                oJSONObject.put("AuditCode", sAuditCode);
                oJSONObject.put("ReportId", sReportId);
                oJSONObject.put("Result", values[0]);
                oJSONObject.put("Remarks", values[1]);
                oJSONObject.put("DateTime", sCurrentDateTime);
                
                // try-with-resources closes the writer even when the write fails; the failure then
                // reaches the outer catch.
                try (BufferedWriter oBufferedWriter = new BufferedWriter(new FileWriter(oFile))) {
                    oBufferedWriter.write(oJSONObject.toString());
                }
                
                // org.json's parser accepts single-quoted strings, so onPostExecute can read this
                // reply.
                return "{'Status':'OK','Message':'Measurement Result Saved Successfully!'}";
                
            } catch (Exception e) {
                // Any failure, whether building the JSON or writing the file, is reported through
                // this one ERROR status.
                return "{'Status':'ERROR','Message':'An ERROR occurred while saving data!'}";
            }
        }
        
        
        @Override
        protected void onPostExecute(String sResponse) {
            
            try {
                JSONObject oResponse = new JSONObject(sResponse);

                // Status is compared case-insensitively; any other value takes the error branch.
                if(oResponse.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), oResponse.getString("Message"), Toast.LENGTH_LONG).show();

                    // AuditSummary is the default next screen; the stage check below may replace
                    // it.
                    Intent oIntent = new Intent(getApplicationContext(), AuditSummary.class);
                    //Sample stages continue to the comments screen
                    if(sAuditStage.equalsIgnoreCase("PS") || sAuditStage.equalsIgnoreCase("TS") || sAuditStage.equalsIgnoreCase("PP Sample") || sAuditStage.equalsIgnoreCase("TOP Sample"))
                        oIntent = new Intent(getApplicationContext(), AuditComments.class);

                    // Forwards the same six extras this screen received, so the next screen gets
                    // the full audit context.
                    oIntent.putExtra("AuditCode", sAuditCode);
                    oIntent.putExtra("AuditStage", sAuditStage);
                    oIntent.putExtra("AuditDate", sAuditDate);
                    oIntent.putExtra("ReportId", sReportId);
                    oIntent.putExtra("Color", sColor);
                    oIntent.putExtra("AuditResult", sAuditResult);
                    oIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // If the target activity is already in the back stack, the activities above it
                    // are cleared. NO_ANIMATION suppresses the transition.
                    oIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(oIntent);
                    
                    // The screen finishes before the sync starts. The sync still receives this
                    // activity as a parameter.
                    finish();
                    
                    //Sync Audits
                    Common.syncAudits(getBaseContext(), AuditMeasurementsResult.this);

                } else { //Error
                    // Lets the user retry after a write failure.
                    findViewById(R.id.btnSave).setEnabled(true);
                    Toast.makeText(getBaseContext(), oResponse.getString("Message"), Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                // Reached only if the reply cannot be parsed or lacks a key.
                findViewById(R.id.btnSave).setEnabled(true);
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Runs on every path. Exceptions are ignored, for example when the dialog's window is
            // already gone after finish().
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception oException) {}
        }
    }
    
}
