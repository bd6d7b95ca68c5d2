/*
 * Collects free-text meeting points in rows the user adds at runtime and stores them on the device
 * for one audit. onCreate copies the audit details from the Intent. addPoint appends an input row.
 * save() gathers the non-empty points into a JSON array, all stamped with one timestamp.
 * SavePpMeeting then writes the array to a per-audit file on a worker thread. On success the
 * screen moves to AuditComments with the same extras and starts an audit sync; on failure the save
 * button is re-enabled. pbLoading is shown in save() and dismissed in onPostExecute.
 */
package com.dradaza.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditPpMeeting extends HeaderFooter {
    
    private ProgressBox pbLoading;
    /**
     * Copied from Intent extras in onCreate and forwarded unchanged to AuditComments.
     */
    private String sAuditCode, sAuditStage, sAuditDate, sReportId, sAuditResult, sColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_pp_meeting);

        if (App.sUser.equalsIgnoreCase(""))
            finish();

        ((ImageView) findViewById(R.id.ivAuditorMode)).setImageResource(R.drawable.auditor_mode2);

        Intent oIntent = getIntent();
        sAuditCode = oIntent.getStringExtra("AuditCode");
        sAuditDate = oIntent.getStringExtra("AuditDate");
        sReportId = oIntent.getStringExtra("ReportId");
        sAuditResult = oIntent.getStringExtra("AuditResult");
        sAuditStage = oIntent.getStringExtra("AuditStage");
        // sAuditStage and sColor are dereferenced below, so both extras must be present. sColor
        // must be a format Color.parseColor accepts.
        sColor = oIntent.getStringExtra("Color");
        
        ((TextView) findViewById(R.id.tvAuditCode)).setText(sAuditCode);
        ((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
        ((TextView) findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));
        
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        if (App.sUser.equalsIgnoreCase(""))
            finish();
        
        // Runs on every resume. Permissions are requested first, and GPS is checked only once they
        // are held.
        if(!Common.hasPermissions(this))
            Common.getPermissions(this, this);
        else if(!Common.isGpsOn(this))
            Common.turnOnGps(this);
    }
    
    
    /**
     * Adds one empty point row at the end of llPoints. Rows are never removed here; blank rows are
     * simply skipped by save().
     */
    public void addPoint(View oView) {
        LayoutInflater oLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout llPoints = (LinearLayout) findViewById(R.id.llPoints);
        // With a null root, the row's own layout_ attributes are not applied, so LinearLayout
        // gives it default parameters. The row must contain an etPoint view because save() looks
        // it up.
        llPoints.addView((LinearLayout) oLayoutInflater.inflate(R.layout.audit_pp_meeting_row, null));
    }
    
    
    public void save(View oView) {
        
        // Taken once when save is tapped, so every point in this save shares the same time. The
        // offset is fixed at GMT+05:00, not the device zone.
        SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        oSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
        String sCurrentDateTime = oSimpleDateFormat.format(new Date()); //Device Date Time
        
        LinearLayout llPoints = (LinearLayout) findViewById(R.id.llPoints);
        JSONArray oJSONArray = new JSONArray();
        
        // Every child of llPoints is cast to LinearLayout, so it may hold only row layouts that
        // contain etPoint.
        for (int iIndex = 0; iIndex < llPoints.getChildCount(); ++iIndex) {
            LinearLayout llPoint = (LinearLayout) llPoints.getChildAt(iIndex);
            
            // Only an exactly empty field is skipped. A row holding just spaces still becomes a
            // point.
            if(!((EditText) llPoint.findViewById(R.id.etPoint)).getText().toString().equalsIgnoreCase(""))
                try {
                    JSONObject oJSONObject = new JSONObject();
                    oJSONObject.put("Point", ((EditText) llPoint.findViewById(R.id.etPoint)).getText().toString());
                    oJSONObject.put("DateTime", sCurrentDateTime);
                    oJSONArray.put(oJSONObject);
                } catch (Exception oException) {}
        }
        
        // At least one non-empty point is required; with none, nothing is saved and the button
        // stays enabled.
        if(oJSONArray.length() == 0) {
            Toast.makeText(getBaseContext(), "Please enter at least one Meeting Point to continue.", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Disabled before the task starts to block a second save. It is turned back on only on the
        // error paths.
        findViewById(R.id.btnSave).setEnabled(false);
        pbLoading = ProgressBox.show(this);
        // The array is passed as its string form because the task takes String parameters.
        new SavePpMeeting().execute(oJSONArray.toString());
    }
    
    
    private class SavePpMeeting extends AsyncTask<String, Void, String> {
        
        @Override
        protected String doInBackground(String... values) {
            
            // Folder <external storage>/quonda/<AuditCode>/. If it cannot be created, the write
            // fails and the catch returns an ERROR status.
            String sFolder = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
            new File(sFolder).mkdirs();
            
            try {
                // A fixed name opened without append, so each save replaces the earlier minutes
                // for this audit.
                File oFile = new File(sFolder, "pp-meeting.txt");
                JSONObject oJSONObject = new JSONObject();
                oJSONObject.put("User", App.sUser);
                oJSONObject.put("AuditCode", sAuditCode);
                // Stored as a string, so the point array appears as an escaped JSON string, not as
                // a nested array.
                oJSONObject.put("Observations", values[0]);
                
                try (BufferedWriter oBufferedWriter = new BufferedWriter(new FileWriter(oFile))) {
                    oBufferedWriter.write(oJSONObject.toString());
                }
                
                return "{'Status':'OK','Message':'Meeting Minutes Saved Successfully!'}";
                
            } catch (Exception e) {
                // Any JSON or file failure becomes this single ERROR reply, which the org.json
                // parser accepts despite the single quotes.
                return "{'Status':'ERROR','Message':'An ERROR occurred while saving data!'}";
            }
        }


        @Override
        protected void onPostExecute(String sResponse) {
            
            try {
                JSONObject oResponse = new JSONObject(sResponse);
                
                if(oResponse.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), oResponse.getString("Message"), Toast.LENGTH_LONG).show();

                    // Unlike the measurements screen, success always leads to AuditComments,
                    // whatever the stage.
                    Intent oIntent = new Intent(getApplicationContext(), AuditComments.class);
                    oIntent.putExtra("AuditCode", sAuditCode);
                    oIntent.putExtra("ReportId", sReportId);
                    oIntent.putExtra("AuditDate", sAuditDate);
                    oIntent.putExtra("AuditResult", sAuditResult);
                    oIntent.putExtra("AuditStage", sAuditStage);
                    oIntent.putExtra("Color", sColor);
                    oIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    oIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(oIntent);
                    
                    // The screen finishes first, then the sync runs with this activity passed in.
                    finish();
                    
                    //Sync Audits
                    Common.syncAudits(getBaseContext(), AuditPpMeeting.this);

                } else { //Error
                    findViewById(R.id.btnSave).setEnabled(true);
                    Toast.makeText(getBaseContext(), oResponse.getString("Message"), Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                // Reached only when the reply cannot be parsed or lacks a key. The button is
                // re-enabled so the user can retry.
                findViewById(R.id.btnSave).setEnabled(true);
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Runs on every path; an exception during dismissal is ignored.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception oException) {}
        }
    }
    
}
