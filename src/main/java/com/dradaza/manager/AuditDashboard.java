/*
 * Shows one audit and starts its next step. onCreate looks up the audit named by the "AuditCode"
 * extra in the offline store and keeps its JSON in joAudit, which startAudit later reads. A PP
 * Meeting opens AuditPpMeeting with the common extras. Any other stage opens AuditWorkmanship,
 * which also gets the sample limits and the progress saved in the audit's own folder. Both child
 * screens, and EditSchedule, use one request code, and onActivityResult ignores both codes.
 */
package com.dradaza.manager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

/**
 * One scheduled audit, read from the offline store user-audits.txt, and its steps: conducting it
 * (the PP meeting points for a PP Meeting, else workmanship) and re-scheduling.
 * Whatever happens, the caller is told to reload with "RefreshData" = "Y".
 */
public class AuditDashboard extends HeaderFooter {
    /**
     * One request code serves every child screen, because any return is handled the same way.
     */
    private static final int AUDIT_STEP = 1;

    /**
     * sPath ends with a separator, so sPath + sAuditCode names the audit's own folder, where
     * progress.txt lives.
     */
    private String sAuditCode, sAuditDate, sPath;
    private JSONObject joAudit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_dashboard);

        // An empty App.sUser closes the screen.
        if (App.sUser.equalsIgnoreCase(""))
            finish();

        ((ImageView) findViewById(R.id.ivAuditorMode)).setImageResource(R.drawable.auditor_mode2);

        sAuditCode = getIntent().getStringExtra("AuditCode");
        sAuditDate = getIntent().getStringExtra("AuditDate");
        // The store and the per-audit folders both sit under this directory on external storage.
        sPath = Environment.getExternalStorageDirectory().toString() + File.separator + App.APP_DIR + File.separator;

        try {
            // The store maps each AuditCode to that audit's JSON as a string.
            joAudit = new JSONObject(read(new File(sPath, "user-audits.txt")).getString(sAuditCode));
            // AuditView holds the brand, vendor, style and PO shown here, plus the limits that
            // startAudit passes on.
            JSONObject joView = joAudit.getJSONObject("AuditView");

            ((TextView) findViewById(R.id.tvAuditCode)).setText(sAuditCode);
            ((TextView) findViewById(R.id.tvAuditStage)).setText(joAudit.getString("AuditStageText").toUpperCase());
            ((TextView) findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(joAudit.getString("Color")));
            ((TextView) findViewById(R.id.tvBrand)).setText("Brand: " + joView.getJSONObject("Brand").getString("name"));
            ((TextView) findViewById(R.id.tvVendor)).setText("Vendor: " + joView.getString("Vendor"));
            ((TextView) findViewById(R.id.tvStyle)).setText("Style: " + joView.getString("Style"));
            ((TextView) findViewById(R.id.tvPo)).setText("PO: " + joView.getString("Po"));
            ((TextView) findViewById(R.id.tvAuditDate)).setText("Audit Date: " + sAuditDate);
            ((TextView) findViewById(R.id.tvSampleSize)).setText("Sample Size: " + joAudit.getString("SampleSize"));
            ((TextView) findViewById(R.id.tvAuditResult)).setText("Result: " + joAudit.getString("AuditResult"));
        } catch (Exception e) {
            // A missing store file, a missing code or key, or a colour string that
            // Color.parseColor rejects all land here. The screen then closes without setting a
            // result, so the caller sees RESULT_CANCELED.
            Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The user check is repeated on each resume, so a user cleared while this screen was in
        // the background closes it on return.
        if (App.sUser.equalsIgnoreCase(""))
            finish();
    }

    public void startAudit(View v) {
        try {
            Intent objIntent;

            // The stage code is compared case-insensitively. The PP Meeting screen gets only the
            // common extras added below.
            if (joAudit.getString("AuditStage").equalsIgnoreCase("PM")) {
                objIntent = new Intent(getApplicationContext(), AuditPpMeeting.class);
            } else {
                JSONObject joView = joAudit.getJSONObject("AuditView");
                int iChecked = 0;
                float fDr = 0;

                // A started audit resumes from the counts it saved.
                File fProgress = new File(sPath + sAuditCode, "progress.txt");
                // Without a progress file the audit starts at 0 checked and Dr 0. If the file
                // lacks SampleChecked or Dr, getInt or getDouble throws and the start is aborted.
                if (fProgress.exists()) {
                    JSONObject joProgress = read(fProgress);
                    iChecked = joProgress.getInt("SampleChecked");
                    fDr = (float) joProgress.getDouble("Dr");
                }

                objIntent = new Intent(getApplicationContext(), AuditWorkmanship.class);
                // Stages without a sample size are open ended (0).
                objIntent.putExtra("SampleSize", joAudit.optInt("SampleSize", 0));
                objIntent.putExtra("Checked", iChecked);
                // DefectsAllowed and StyleDetails are required, so a missing one aborts the start.
                // Aql is optional and defaults to 0.
                objIntent.putExtra("DefectsAllowed", joView.getInt("DefectsAllowed"));
                objIntent.putExtra("Dr", fDr);
                objIntent.putExtra("Aql", (float) joView.optDouble("Aql", 0));
                objIntent.putExtra("StyleDetails", joView.getString("StyleDetails"));
            }

            objIntent.putExtra("AuditCode", sAuditCode);
            // The child receives the display text AuditStageText under the key "AuditStage", not
            // the stage code.
            objIntent.putExtra("AuditStage", joAudit.getString("AuditStageText"));
            objIntent.putExtra("AuditDate", sAuditDate);
            objIntent.putExtra("ReportId", joAudit.getString("ReportId"));
            objIntent.putExtra("Color", joAudit.getString("Color"));
            objIntent.putExtra("AuditResult", joAudit.getString("AuditResult"));
            startActivityForResult(objIntent, AUDIT_STEP);
        } catch (Exception e) {
            // On failure the dashboard stays open, so the user can retry.
            Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
        }
    }

    public void reschedule(View v) {
        Intent objIntent = new Intent(getApplicationContext(), EditSchedule.class);
        objIntent.putExtra("AuditCode", sAuditCode);
        startActivityForResult(objIntent, AUDIT_STEP);
    }

    @Override
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent objData) {
        super.onActivityResult(iRequestCode, iResultCode, objData);
        // This runs whether the child finished with OK or was cancelled, since neither code is
        // checked.
        refreshData();
    }

    @Override
    public void onBackPressed() {
        // super is not called; refreshData sets the result and finishes the screen itself.
        refreshData();
    }

    private void refreshData() {
        Intent objIntent = new Intent();
        objIntent.putExtra("RefreshData", "Y");
        setResult(RESULT_OK, objIntent);
        finish();
    }

    /**
     * Lines are joined without separators, so the whole file must parse as a single JSON object.
     * An I/O or parse error propagates to the caller.
     */
    private JSONObject read(File fFile) throws Exception {
        StringBuilder sbData = new StringBuilder("");
        BufferedReader brData = new BufferedReader(new FileReader(fFile));
        String sLine;

        while ((sLine = brData.readLine()) != null) {
            sbData.append(sLine);
        }

        brData.close();
        return new JSONObject(sbData.toString());
    }
}
