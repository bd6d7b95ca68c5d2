/*
 * Runs the audit summary checklist screen, where each inspection item gets a pass or fail choice
 * plus remarks. onCreate takes the audit's identity from the launching intent, shows its code and
 * stage, and gives every checklist radio button one shared style. save reads the form into an
 * ordered list of strings and hands it to a background task. That task writes the values as JSON
 * to summary.txt in a folder for the audit. On success the screen opens either the comments or the
 * quantity screen, chosen by the stage's code, then calls the shared sync routine. Each time the
 * screen resumes it again requires a logged-in user, location permission and GPS.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are filled once in onCreate, read by the inner save task on both of its
 * threads, and passed on to whichever screen comes next.
 */
public class AuditSummary extends HeaderFooter {

    /**
     * Assigned only in save just before the task starts, and closed at the end of onPostExecute on
     * every path.
     */
    private ProgressBox pbLoading;
    /**
     * The first five come from the launching intent and are passed on unchanged to the next screen
     * under the same extra keys. sAuditStage is also matched against the stored stage names to
     * pick that screen.
     */
    private String sAuditCode, sAuditDate, sReportId, sAuditResult, sAuditStage, sColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty App.sUser means no one is logged in. finish() only schedules the close, so the
        // rest of onCreate still runs.
        setContentView(R.layout.audit_summary);

        if (App.sUser.equalsIgnoreCase(""))
            finish();
        ((ImageView) findViewById(R.id.ivAuditorMode)).setImageResource(R.drawable.auditor_mode2);

        // sAuditStage and sColor must be present. The lines below call toUpperCase and
        // Color.parseColor on them, and parseColor needs a form such as "#RRGGBB" or a named
        // color.
        Intent intent = getIntent();
        sAuditCode = intent.getStringExtra("AuditCode");
        sAuditDate = intent.getStringExtra("AuditDate");
        sReportId = intent.getStringExtra("ReportId");
        sAuditResult = intent.getStringExtra("AuditResult");
        sAuditStage = intent.getStringExtra("AuditStage");
        sColor = intent.getStringExtra("Color");

        ((TextView)findViewById(R.id.tvAuditCode)).setText(sAuditCode);
        ((TextView)findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
        ((TextView)findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));

        // Looks up the framework radio drawable by name at run time and applies it to all three
        // buttons of each checklist item. getIdentifier returns 0 when no drawable of that name
        // exists. save reads only the Pass and Fail button of each trio, so the third one leaves
        // that item as an empty string.
        int resId = android.content.res.Resources.getSystem().getIdentifier("btn_radio_holo_light", "drawable", "android");
        ((RadioButton)findViewById(R.id.rbPassStyle)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailStyle)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbStyle)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassColor)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailColor)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbColor)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassAssortment)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailAssortment)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbAssortment)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassFabricWeight)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailFabricWeight)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFabricWeight)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassLining)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailLining)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbLining)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassLabelingMain)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailLabelingMain)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbLabelingMain)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassLabelingOthers)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailLabelingOthers)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbLabelingOthers)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassHangtag)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailHangtag)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbHangtag)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassPriceTicket)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailPriceTicket)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPriceTicket)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassExportCarton)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailExportCarton)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbExportCarton)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassAnsLabel)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailAnsLabel)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbAnsLabel)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassPackaging)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailPackaging)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPackaging)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassAppearance)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailAppearance)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbAppearance)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassPolybagQualitySize)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailPolybagQualitySize)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPolybagQualitySize)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassPolybagSticker)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailPolybagSticker)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPolybagSticker)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassHanger)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailHanger)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbHanger)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassEmbroidery)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailEmbroidery)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbEmbroidery)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassButtoning)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailButtoning)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbButtoning)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassWashEffect)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailWashEffect)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbWashEffect)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassDummyFit)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailDummyFit)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbDummyFit)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbPassProductSafety)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbFailProductSafety)).setButtonDrawable(resId);
        ((RadioButton)findViewById(R.id.rbProductSafety)).setButtonDrawable(resId);

        // Stops the soft keyboard from opening on entry, even though the form holds many remark
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked again on every resume, so a screen brought back after logout closes itself.
        if (App.sUser.equalsIgnoreCase(""))
            finish();

        // GPS is checked only once permissions are already held. If permission is asked for here,
        // GPS is checked on a later resume. Each answer arrives in onRequestPermissionsResult or
        // onActivityResult, and a refusal in either closes the screen.
        if (!Common.hasPermissions(this)) {
            Common.getPermissions(this, this);
        } else {
            if (!Common.isGpsOn(this)) {
                Common.turnOnGps(this);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first entry of grantResults decides the outcome. An empty array, which comes
        // back when the request is interrupted, counts as a denial and closes the screen.
        if (requestCode == App.LOCATION_PERMISSION_REQUEST) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getBaseContext(), "Thanks for Granting the Location Permissions", Toast.LENGTH_LONG).show();
                } else {
                    // Permission request denied
                    Toast.makeText(getBaseContext(), "Permissions request denied", Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                // Permission request denied
                Toast.makeText(getBaseContext(), "Permissions request denied", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // Other request codes go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and RESULT_CANCELED do anything here. Any other result code for this
        // request passes through silently.
        if (requestCode == App.REQUEST_ENABLE_LOCATION) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // All required changes were successfully made
                    Toast.makeText(getBaseContext(), "Thanks for enabling the Location Feature", Toast.LENGTH_LONG).show();
                    break;
                case Activity.RESULT_CANCELED:
                    // The user was asked to change settings, but chose not to
                    Toast.makeText(getBaseContext(), "Location Enable request denied", Toast.LENGTH_LONG).show();
                    finish();
                    break;
                default:
                    break;
            }
        }

        // The superclass gets every result, including this one, after the handling above.
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Takes a View so it can act as a click handler. Builds the 46 task arguments in a fixed order
     * that doInBackground reads back by index.
     */
    public void save (View view) {

        // Each item becomes "P" when its Pass button is checked, "F" when its Fail button is
        // checked, and "" otherwise, with Pass tested first. For example, Fail checked gives "F";
        // neither checked, or only the third button, gives "". The remarks next to it are stored
        // exactly as typed, possibly empty.
        String Style = "";
        if (((RadioButton) findViewById(R.id.rbPassStyle)).isChecked())
            Style = "P";
        else if (((RadioButton) findViewById(R.id.rbFailStyle)).isChecked())
            Style = "F";
        String StyleRemarks = ((EditText) findViewById(R.id.etStyle)).getText().toString();

        String Color = "";
        if (((RadioButton) findViewById(R.id.rbPassColor)).isChecked())
            Color = "P";
        else if (((RadioButton) findViewById(R.id.rbFailColor)).isChecked())
            Color = "F";
        String ColorRemarks = ((EditText) findViewById(R.id.etColor)).getText().toString();

        String Assortment = "";
        if (((RadioButton) findViewById(R.id.rbPassAssortment)).isChecked())
            Assortment = "P";
        else if (((RadioButton) findViewById(R.id.rbFailAssortment)).isChecked())
            Assortment = "F";
        String AssortmentRemarks = ((EditText) findViewById(R.id.etAssortment)).getText().toString();

        String FabricWeight = "";
        if (((RadioButton) findViewById(R.id.rbPassFabricWeight)).isChecked())
            FabricWeight = "P";
        else if (((RadioButton) findViewById(R.id.rbFailFabricWeight)).isChecked())
            FabricWeight = "F";
        String FabricWeightRemarks = ((EditText) findViewById(R.id.etFabricWeight)).getText().toString();

        String Lining = "";
        if (((RadioButton) findViewById(R.id.rbPassLining)).isChecked())
            Lining = "P";
        else if (((RadioButton) findViewById(R.id.rbFailLining)).isChecked())
            Lining = "F";
        String LiningRemarks = ((EditText) findViewById(R.id.etLining)).getText().toString();

        String LabelingMain = "";
        if (((RadioButton) findViewById(R.id.rbPassLabelingMain)).isChecked())
            LabelingMain = "P";
        else if (((RadioButton) findViewById(R.id.rbFailLabelingMain)).isChecked())
            LabelingMain = "F";
        String LabelingMainRemarks = ((EditText) findViewById(R.id.etLabelingMain)).getText().toString();

        String LabelingOthers = "";
        if (((RadioButton) findViewById(R.id.rbPassLabelingOthers)).isChecked())
            LabelingOthers = "P";
        else if (((RadioButton) findViewById(R.id.rbFailLabelingOthers)).isChecked())
            LabelingOthers = "F";
        String LabelingOthersRemarks = ((EditText) findViewById(R.id.etLabelingOthers)).getText().toString();

        String Hangtag = "";
        if (((RadioButton) findViewById(R.id.rbPassHangtag)).isChecked())
            Hangtag = "P";
        else if (((RadioButton) findViewById(R.id.rbFailHangtag)).isChecked())
            Hangtag = "F";
        String HangtagRemarks = ((EditText) findViewById(R.id.etHangtag)).getText().toString();

        String PriceTicket = "";
        if (((RadioButton) findViewById(R.id.rbPassPriceTicket)).isChecked())
            PriceTicket = "P";
        else if (((RadioButton) findViewById(R.id.rbFailPriceTicket)).isChecked())
            PriceTicket = "F";
        String PriceTicketRemarks = ((EditText) findViewById(R.id.etPriceTicket)).getText().toString();

        String ExportCarton = "";
        if (((RadioButton) findViewById(R.id.rbPassExportCarton)).isChecked())
            ExportCarton = "P";
        else if (((RadioButton) findViewById(R.id.rbFailExportCarton)).isChecked())
            ExportCarton = "F";
        String ExportCartonRemarks = ((EditText) findViewById(R.id.etExportCarton)).getText().toString();

        String AnsLabel = "";
        if (((RadioButton) findViewById(R.id.rbPassAnsLabel)).isChecked())
            AnsLabel = "P";
        else if (((RadioButton) findViewById(R.id.rbFailAnsLabel)).isChecked())
            AnsLabel = "F";
        String AnsLabelRemarks = ((EditText) findViewById(R.id.etAnsLabel)).getText().toString();

        String Packaging = "";
        if (((RadioButton) findViewById(R.id.rbPassPackaging)).isChecked())
            Packaging = "P";
        else if (((RadioButton) findViewById(R.id.rbFailPackaging)).isChecked())
            Packaging = "F";
        String PackagingRemarks = ((EditText) findViewById(R.id.etPackaging)).getText().toString();

        String Appearance = "";
        if (((RadioButton) findViewById(R.id.rbPassAppearance)).isChecked())
            Appearance = "P";
        else if (((RadioButton) findViewById(R.id.rbFailAppearance)).isChecked())
            Appearance = "F";
        String AppearanceRemarks = ((EditText) findViewById(R.id.etAppearance)).getText().toString();

        String PolybagQualitySize = "";
        if (((RadioButton) findViewById(R.id.rbPassPolybagQualitySize)).isChecked())
            PolybagQualitySize = "P";
        else if (((RadioButton) findViewById(R.id.rbFailPolybagQualitySize)).isChecked())
            PolybagQualitySize = "F";
        String PolybagQualitySizeRemarks = ((EditText) findViewById(R.id.etPolybagQualitySize)).getText().toString();

        String PolybagSticker = "";
        if (((RadioButton) findViewById(R.id.rbPassPolybagSticker)).isChecked())
            PolybagSticker = "P";
        else if (((RadioButton) findViewById(R.id.rbFailPolybagSticker)).isChecked())
            PolybagSticker = "F";
        String PolybagStickerRemarks = ((EditText) findViewById(R.id.etPolybagSticker)).getText().toString();

        String Hanger = "";
        if (((RadioButton) findViewById(R.id.rbPassHanger)).isChecked())
            Hanger = "P";
        else if (((RadioButton) findViewById(R.id.rbFailHanger)).isChecked())
            Hanger = "F";
        String HangerRemarks = ((EditText) findViewById(R.id.etHanger)).getText().toString();

        String Embroidery = "";
        if (((RadioButton) findViewById(R.id.rbPassEmbroidery)).isChecked())
            Embroidery = "P";
        else if (((RadioButton) findViewById(R.id.rbFailEmbroidery)).isChecked())
            Embroidery = "F";
        String EmbroideryRemarks = ((EditText) findViewById(R.id.etEmbroidery)).getText().toString();

        String Buttoning = "";
        if (((RadioButton) findViewById(R.id.rbPassButtoning)).isChecked())
            Buttoning = "P";
        else if (((RadioButton) findViewById(R.id.rbFailButtoning)).isChecked())
            Buttoning = "F";
        String ButtoningRemarks = ((EditText) findViewById(R.id.etButtoning)).getText().toString();

        String WashEffect = "";
        if (((RadioButton) findViewById(R.id.rbPassWashEffect)).isChecked())
            WashEffect = "P";
        else if (((RadioButton) findViewById(R.id.rbFailWashEffect)).isChecked())
            WashEffect = "F";
        String WashEffectRemarks = ((EditText) findViewById(R.id.etWashEffect)).getText().toString();

        String DummyFit = "";
        if (((RadioButton) findViewById(R.id.rbPassDummyFit)).isChecked())
            DummyFit = "P";
        else if (((RadioButton) findViewById(R.id.rbFailDummyFit)).isChecked())
            DummyFit = "F";
        String DummyFitRemarks = ((EditText) findViewById(R.id.etDummyFit)).getText().toString();

        String ProductSafety = "";
        if (((RadioButton) findViewById(R.id.rbPassProductSafety)).isChecked())
            ProductSafety = "P";
        else if (((RadioButton) findViewById(R.id.rbFailProductSafety)).isChecked())
            ProductSafety = "F";
        String ProductSafetyRemarks = ((EditText) findViewById(R.id.etProductSafety)).getText().toString();

        // Four free-text remark fields not tied to any one checklist item. They fill the last four
        // task arguments.
        String Remarks1 = ((EditText) findViewById(R.id.etRemarks1)).getText().toString();
        String Remarks2 = ((EditText) findViewById(R.id.etRemarks2)).getText().toString();
        String Remarks3 = ((EditText) findViewById(R.id.etRemarks3)).getText().toString();
        String Remarks4 = ((EditText) findViewById(R.id.etRemarks4)).getText().toString();

        ((Button) findViewById(R.id.btnSave)).setEnabled(false);
        pbLoading = ProgressBox.show(this);
        // Argument order is the contract with doInBackground. Item k, counting from 0 in the order
        // above, sits at index 2k and its remarks at 2k+1, which covers indices 0 to 41, and
        // Remarks1 to Remarks4 take 42 to 45. Adding, removing or moving an item means renumbering
        // every params index there.
        new SaveAuditSummary().execute(Style,StyleRemarks,Color,ColorRemarks,Assortment,AssortmentRemarks,FabricWeight,FabricWeightRemarks,Lining,LiningRemarks,LabelingMain,LabelingMainRemarks,LabelingOthers,LabelingOthersRemarks,Hangtag,HangtagRemarks,PriceTicket,PriceTicketRemarks,ExportCarton,ExportCartonRemarks,AnsLabel,AnsLabelRemarks,Packaging,PackagingRemarks,Appearance,AppearanceRemarks,PolybagQualitySize,PolybagQualitySizeRemarks,PolybagSticker,PolybagStickerRemarks,Hanger,HangerRemarks,Embroidery,EmbroideryRemarks,Buttoning,ButtoningRemarks,WashEffect,WashEffectRemarks,DummyFit,DummyFitRemarks,ProductSafety,ProductSafetyRemarks,Remarks1,Remarks2,Remarks3,Remarks4);
    }

    /**
     * Inner, non-static task, so it can read the outer audit fields and call the activity's
     * methods. doInBackground runs on a worker thread and onPostExecute on the UI thread.
     */
    private class SaveAuditSummary extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Always replaced below by one of two fixed JSON strings, so onPostExecute only ever
            // sees OK or ERROR.
            String sResponse = "";

            // Create folder if not exists and write to it
            String sFolderPath = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
            // The boolean result is ignored; mkdirs also returns false when the folder already
            // exists. If the folder really cannot be made, the FileWriter below throws and the
            // catch reports ERROR.
            new File(sFolderPath).mkdirs();
            try {
                File file = new File(sFolderPath,"summary.txt");
                // The record holds the user and audit code, then one key per item plus a matching
                // "…Remarks" key, then Remarks1 to Remarks4.
                JSONObject childData = new JSONObject();
                childData.put("User", App.sUser);
                childData.put("AuditCode", sAuditCode);
                // The index follows the pairing set up in save. For example, Hangtag is item 7
                // counting from 0, so its result is params[14] and its remarks params[15].
                childData.put("Style", params[0]);
                childData.put("StyleRemarks", params[1]);
                childData.put("Color", params[2]);
                childData.put("ColorRemarks", params[3]);
                childData.put("Assortment", params[4]);
                childData.put("AssortmentRemarks", params[5]);
                childData.put("FabricWeight", params[6]);
                childData.put("FabricWeightRemarks", params[7]);
                childData.put("Lining", params[8]);
                childData.put("LiningRemarks", params[9]);
                childData.put("LabelingMain", params[10]);
                childData.put("LabelingMainRemarks", params[11]);
                childData.put("LabelingOthers", params[12]);
                childData.put("LabelingOthersRemarks", params[13]);
                childData.put("Hangtag", params[14]);
                childData.put("HangtagRemarks", params[15]);
                childData.put("PriceTicket", params[16]);
                childData.put("PriceTicketRemarks", params[17]);
                childData.put("ExportCarton", params[18]);
                childData.put("ExportCartonRemarks", params[19]);
                childData.put("AnsLabel", params[20]);
                childData.put("AnsLabelRemarks", params[21]);
                childData.put("Packaging", params[22]);
                childData.put("PackagingRemarks", params[23]);
                childData.put("Appearance", params[24]);
                childData.put("AppearanceRemarks", params[25]);
                childData.put("PolybagQualitySize", params[26]);
                childData.put("PolybagQualitySizeRemarks", params[27]);
                childData.put("PolybagSticker", params[28]);
                childData.put("PolybagStickerRemarks", params[29]);
                childData.put("Hanger", params[30]);
                childData.put("HangerRemarks", params[31]);
                childData.put("Embroidery", params[32]);
                childData.put("EmbroideryRemarks", params[33]);
                childData.put("Buttoning", params[34]);
                childData.put("ButtoningRemarks", params[35]);
                childData.put("WashEffect", params[36]);
                childData.put("WashEffectRemarks", params[37]);
                childData.put("DummyFit", params[38]);
                childData.put("DummyFitRemarks", params[39]);
                childData.put("ProductSafety", params[40]);
                childData.put("ProductSafetyRemarks", params[41]);
                // The four general remarks come after the 21 item pairs, at indices 42 to 45.
                childData.put("Remarks1", params[42]);
                childData.put("Remarks2", params[43]);
                childData.put("Remarks3", params[44]);
                childData.put("Remarks4", params[45]);

                // FileWriter without an append flag truncates the file, so saving again replaces
                // the earlier summary.txt. try-with-resources closes the writer even when write
                // throws.
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                    bw.write(childData.toString());
                }

                // Uses single quotes, which the org.json parser in onPostExecute accepts.
                sResponse = "{'Status':'OK','Message':'Audit Summary Saved Successfully!'}";
            } catch (Exception e) {
                // Error in saving audit summary
                sResponse = "{'Status':'ERROR','Message':'An ERROR occurred while saving data!'}";
            }

            return sResponse;
        }

        @Override
        protected void onPostExecute(String sResponse) {
            // A JSONException from parsing or a missing key re-enables Save, just like an ERROR
            // status does.
            try {
                JSONObject json = new JSONObject(sResponse);
                if (json.getString("Status").equalsIgnoreCase("OK")) {
                    // Save/Submit Successful
                    Toast.makeText(getBaseContext(), json.getString("Message"), Toast.LENGTH_LONG).show();

                    // Stays empty unless a stored stage with a matching name is found, and empty
                    // sends the user to AuditComments.
                    String sAuditStageCode = "";
                    // "AuditStages" holds a JSON array of objects with "name" and "code". Names
                    // are compared to sAuditStage ignoring case, and the first match wins.
                    String sStages = getSharedPreferences("UserInfo", MODE_PRIVATE).getString("AuditStages", "");
                    try {
                        JSONArray jaStages = new JSONArray(sStages);
                        for (int i = 0; i < jaStages.length(); i++) {
                            if (jaStages.getJSONObject(i).getString("name").equalsIgnoreCase(sAuditStage)) {
                                sAuditStageCode = jaStages.getJSONObject(i).getString("code");
                                break;
                            }
                        }
                    } catch (Exception e) {

                    }

                    Intent intent = new Intent(getApplicationContext(), AuditComments.class);
                    // For example, a stage stored with code "RF" or "F", in any case, opens
                    // AuditQuantity. Any other code, or none, keeps AuditComments.
                    if (sAuditStageCode.equalsIgnoreCase("F") || sAuditStageCode.equalsIgnoreCase("RF"))
                        intent = new Intent(getApplicationContext(), AuditQuantity.class);

                    // Passes on the same six values this screen received, so the next screen gets
                    // the same audit identity and header color.
                    intent.putExtra("AuditCode", sAuditCode);
                    intent.putExtra("ReportId", sReportId);
                    intent.putExtra("AuditDate", sAuditDate);
                    intent.putExtra("AuditResult", sAuditResult);
                    intent.putExtra("AuditStage", sAuditStage);
                    intent.putExtra("Color", sColor);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // If the target activity is already in the task, the activities above it are
                    // cleared rather than a new copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                    // Runs after the next screen has been started and this one told to finish.
                    // This activity is still passed in as the context for the sync.
                    Common.syncAudits(getBaseContext(), AuditSummary.this);
                } else {
                    ((Button) findViewById(R.id.btnSave)).setEnabled(true);
                    // The ERROR message from doInBackground is shown, and Save is enabled again so
                    // the user can retry.
                    Toast.makeText(getBaseContext(), json.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                ((Button) findViewById(R.id.btnSave)).setEnabled(true);
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Runs on every path. Any exception while closing the progress box is swallowed so it
            // cannot escape onPostExecute.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {

            }
        }
    }

}
