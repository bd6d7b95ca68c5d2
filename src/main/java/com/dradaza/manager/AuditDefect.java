/*
 * Records one defect for the current sample of an audit. It shows a picture already saved in the
 * audit's folder, lets the user pick a defect type, code and area from lists cached in shared
 * preferences and filtered by report and stage, then saves in the background. onCreate builds the
 * type and area lists and a combined code list, and picking a type in onActivityResult narrows the
 * codes to that type. save checks the three picks, builds a file name and runs SaveDefect, which
 * appends the defect to defects.txt, writes a part file and updates the counters in progress.txt,
 * undoing the first two writes if the progress step fails. The chosen keys are kept in each
 * button's content description, which the pickers and save both read.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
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
 * Activity built on HeaderFooter; it hands back RESULT_OK after a successful save and
 * RESULT_CANCELED when the user backs out.
 */
public class AuditDefect  extends HeaderFooter {



    /**
     * Planned number of samples; 0 means no fixed size, so the "of N" counter is hidden and the
     * defect rate falls back to samples checked so far.
     */
    private int iSampleSize   = 0;
    /**
     * Samples already checked; the sample number shown, stored in SampleNo and used in part file
     * names is always iChecked + 1.
     */
    private int iChecked      = 0;
    /**
     * Severity of this defect as counted in progress.txt: 2 adds to Critical, 1 to Major, 0 to
     * Minor; any other value only adds to the total.
     */
    private int iNature;

    /**
     * Audit identity and display values, taken from the launch intent or from saved state.
     */
    private String sAuditCode;
    private String sReportId;
    private String sAuditStage;
    private String sAuditDate;
    private String sColor;
    /**
     * File name of the defect picture inside the audit folder; it is deleted on back and after a
     * successful save.
     */
    private String sPicture;
    /**
     * Name the picture is recorded under in the defect entry, built in save.
     */
    private String sDefectFile = "";

    /**
     * Set by SaveDefect on success so onDestroy can show the confirmation once the screen closes.
     */
    private boolean bUploaded = false;

    /**
     * Progress dialog shown from save until onPostExecute.
     */
    private ProgressBox pbLoading;

    /**
     * Request codes that tell onActivityResult which picker returned; App.REQUEST_ENABLE_LOCATION
     * is checked before them.
     */
    private static int SELECT_DEFECT_TYPE = 1111;
    private static int SELECT_DEFECT_CODE = 2222;
    private static int SELECT_DEFECT_AREA = 3333;

    /**
     * Types offered to the picker, with a prompt entry keyed "0" first; a key of "0" always means
     * nothing chosen.
     */
    private ArrayList<KeyValue> alDefectTypes     = new ArrayList<>();
    private ArrayList<KeyValue> alDefectAreas     = new ArrayList<>();
    /**
     * Every code for this report and stage, keyed "typeId-codeId" so the list can later be split
     * by type.
     */
    private ArrayList<KeyValue> alDefectCodes     = new ArrayList<>();
    /**
     * Codes of the currently chosen type; empty until a type is picked and rebuilt on each type
     * pick.
     */
    private ArrayList<KeyValue> alDefectTypeCodes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_defect);
        // Without a logged-in user the screen is closed.
        if (App.sUser.equalsIgnoreCase(""))
            finish();
        ((ImageView)findViewById(R.id.ivAuditorMode)).setImageResource(R.drawable.auditor_mode2);
        // Saved state wins over the intent, so a recreated activity keeps the same audit, sample
        // and picture; the keys match onSaveInstanceState.
        if (savedInstanceState != null) {
            sAuditCode       = savedInstanceState.getString("AuditCode");
            sReportId        = savedInstanceState.getString("ReportId");
            sAuditStage      = savedInstanceState.getString("AuditStage");
            sAuditDate       = savedInstanceState.getString("AuditDate");
            sColor           = savedInstanceState.getString("Color");
            iSampleSize      = savedInstanceState.getInt("SampleSize", 0);
            iChecked         = savedInstanceState.getInt("Checked", 0);
            iNature          = savedInstanceState.getInt("Nature", 0);
            sPicture         = savedInstanceState.getString("Picture");
        } else {
            Intent intent = getIntent();
            sAuditCode       = intent.getStringExtra("AuditCode");
            sReportId        = intent.getStringExtra("ReportId");
            iNature          = intent.getIntExtra("Nature", 0);
            sPicture         = intent.getStringExtra("Picture");
            sAuditStage      = intent.getStringExtra("AuditStage");
            sAuditDate       = intent.getStringExtra("AuditDate");
            sColor           = intent.getStringExtra("Color");
            iSampleSize      = intent.getIntExtra("SampleSize", 0);
            iChecked         = intent.getIntExtra("Checked", 0);
        }
        // The stage name is mapped to its code through the cached AuditStages list, since the
        // stage filters below compare codes. If the list is missing, unparsable or has no match,
        // sStage stays empty and then only matches entries whose stage list is empty or holds an
        // empty item.
        SharedPreferences sp      = getSharedPreferences("UserInfo", MODE_PRIVATE);
        String sStages = sp.getString("AuditStages", "");
        String sStage = "";
        try {
            JSONArray jaStages = new JSONArray(sStages);
            String sStageName = "";
            for (int i = 0; i < jaStages.length(); i++) {
                sStageName = jaStages.getJSONObject(i).getString("name");
                if (sStageName.equalsIgnoreCase(sAuditStage)) {
                    sStage = jaStages.getJSONObject(i).getString("code");
                    break;
                }
            }
        } catch (Exception exception) { }
        ((TextView)findViewById(R.id.tvAuditCode)).setText(sAuditCode);
        ((TextView)findViewById(R.id.tvCurrentSample)).setText(String.valueOf(iChecked + 1));
        ((TextView)findViewById(R.id.tvSampleSize)).setText(String.valueOf(iSampleSize));
        ((TextView)findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
        ((TextView)findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));
        // With no fixed sample size only the current sample number is shown.
        if (iSampleSize == 0) {
            ((TextView) findViewById(R.id.tvOf)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tvSampleSize)).setVisibility(View.GONE);
        }
        // The picture must already exist in the audit folder on external storage; if it is missing
        // the user is told and the screen closes.
        File fPictureFile = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator, sPicture);
        if (fPictureFile.exists()) {
            try {
                // The EXIF orientation tag picks the angle passed to Common.rotateImage; a missing
                // tag reads as 0 and, like a normal orientation, matches no case, so no rotation
                // is requested. Errors here are ignored and the picture is still shown.
                ExifInterface exif = new ExifInterface(fPictureFile.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        Common.rotateImage(fPictureFile, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        Common.rotateImage(fPictureFile, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        Common.rotateImage(fPictureFile, 270);
                        break;
                }
            } catch (Exception exception) {}
            // The Glide cache signature is the file URI, a 20% thumbnail is shown first and the
            // no_image drawable stands in while loading.
            GlideApp.with(AuditDefect.this)
                    .load(Uri.fromFile(fPictureFile).toString())
                    .signature(new ObjectKey(Uri.fromFile(fPictureFile).toString()))
                    .thumbnail(0.2f)
                    .placeholder(R.drawable.no_image)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into((ImageView)findViewById(R.id.ivPicture));
        } else {
            Toast.makeText(getBaseContext(), "Please select a Defect Picture", Toast.LENGTH_LONG).show();
            finish();
        }

        // Prompts are added before the loaded items, and loaded items are sorted on their own
        // before appending, so each prompt stays at index 0.
        alDefectTypes.add(new KeyValue("0", "Select Defect Type"));
        alDefectAreas.add(new KeyValue("0", "Select Defect Area"));

        // An empty or invalid cached string makes the JSONArray constructor throw, leaving that
        // list with only its prompt.
        String sDefectTypes = sp.getString("DefectTypes", "");
        String sDefectCodes = sp.getString("DefectCodes", "");
        String sDefectAreas = sp.getString("DefectAreas", "");

        try {
            JSONArray jaDefectTypes = new JSONArray(sDefectTypes);
            String sDefectTypeId = "";
            String sDefectTypeName = "";
            String sDefectTypeStages = "";
            String sDefectTypeReports = "";
            ArrayList<KeyValue> alData = new ArrayList<>();
            for (int i = 0; i < jaDefectTypes.length(); i++) {
                sDefectTypeId      = jaDefectTypes.getJSONObject(i).getString("id");
                sDefectTypeName    = jaDefectTypes.getJSONObject(i).getString("name");
                sDefectTypeStages  = jaDefectTypes.getJSONObject(i).getString("stages");
                sDefectTypeReports = jaDefectTypes.getJSONObject(i).getString("reports");
                // A type is offered only when its stage list is empty or contains sStage and its
                // report list contains sReportId. Unlike stages, an empty report list matches only
                // an empty report id. Example: stages "1,3", reports "5,8", sStage "3", sReportId
                // "5" gives an included type.
                String[] arrStages = sDefectTypeStages.split(",");
                String[] arrReports = sDefectTypeReports.split(",");
                boolean bAddStage = false;
                if (sDefectTypeStages.equalsIgnoreCase("")) {
                    bAddStage = true;
                } else {
                    for (int k = 0; k < arrStages.length; k++) {
                        if (arrStages[k].equalsIgnoreCase(sStage)) {
                            bAddStage = true;
                            break;
                        }
                    }
                }
                boolean bReportSet = false;
                for (int k = 0; k < arrReports.length; k++) {
                    if (arrReports[k].equalsIgnoreCase(sReportId)) {
                        bReportSet = true;
                        break;
                    }
                }
                if (bReportSet == true && bAddStage == true) {
                    try {
                        byte[] bytes = sDefectTypeName.getBytes();
                        sDefectTypeName = new String(bytes, "UTF-8");
                    } catch (Exception exception) {}
                    alData.add(new KeyValue(sDefectTypeId, sDefectTypeName));
                }
            }
            // Sorted with KeyValue's own ordering.
            Collections.sort(alData);
            alDefectTypes.addAll(alData);
        } catch (JSONException e) {}

        // Codes are grouped per report; only the first group whose report equals sReportId is
        // read, then the loop breaks. A code passes when its stage list is empty or contains
        // sStage, and its key joins type and id, so type "4" and id "17" give "4-17". These are
        // not sorted here; sorting happens per type when a type is picked.
        try {
            JSONArray jaDefectCodes = new JSONArray(sDefectCodes);
            String sDefectTypeId = "";
            for (int i = 0; i < jaDefectCodes.length(); i++) {
                sDefectTypeId = jaDefectCodes.getJSONObject(i).getString("report");
                if (sDefectTypeId.equalsIgnoreCase(sReportId)) {
                    JSONArray jaCodes = jaDefectCodes.getJSONObject(i).getJSONArray("codes");
                    String sDefectCodeId = "";
                    String sDefectType = "";
                    String sDefectCode = "";
                    String sCodeStages = "";
                    for (int j = 0; j < jaCodes.length(); j++) {
                        sDefectCodeId = jaCodes.getJSONObject(j).getString("id");
                        sDefectType = jaCodes.getJSONObject(j).getString("type");
                        sDefectCode = jaCodes.getJSONObject(j).getString("defect");
                        sCodeStages = jaCodes.getJSONObject(j).getString("stages");
                        String[] arrStages = sCodeStages.split(",");
                        boolean bAddStage = false;
                        if (!sCodeStages.equalsIgnoreCase("")) {
                            for (int k = 0; k < arrStages.length; k++) {
                                if (arrStages[k].equalsIgnoreCase(sStage)) {
                                    bAddStage = true;
                                    break;
                                }
                            }
                        } else {
                            bAddStage = true;
                        }
                        if (bAddStage == true) {
                            try {
                                byte[] bytes = sDefectCode.getBytes();
                                sDefectCode = new String(bytes, "UTF-8");
                            } catch (Exception exception) {}
                            alDefectCodes.add(new KeyValue(sDefectType + "-" + sDefectCodeId, sDefectCode));
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {}

        // Areas are filtered by report only, and an empty reports field admits the area for every
        // report.
        try {
            JSONArray jaDefectAreas = new JSONArray(sDefectAreas);
            String sDefectAreaId   = "";
            String sDefectAreaName = "";
            String sDefectAreaReports = "";
            ArrayList<KeyValue> alData = new ArrayList<>();
            for (int i = 0; i < jaDefectAreas.length(); i++) {
                sDefectAreaId      = jaDefectAreas.getJSONObject(i).getString("id");
                sDefectAreaName    = jaDefectAreas.getJSONObject(i).getString("name");
                sDefectAreaReports = jaDefectAreas.getJSONObject(i).getString("reports");
                String[] arrReports = sDefectAreaReports.split(",");
                boolean bReportSet = false;
                if (!sDefectAreaReports.equalsIgnoreCase("")) {
                    for (int k = 0; k < arrReports.length; k++) {
                        if (arrReports[k].equalsIgnoreCase(sReportId)) {
                            bReportSet = true;
                            break;
                        }
                    }
                } else {
                    bReportSet = true;
                }
                if (bReportSet == true) {
                    alData.add(new KeyValue(sDefectAreaId, sDefectAreaName));
                }
            }
            Collections.sort(alData);
            alDefectAreas.addAll(alData);
        } catch (JSONException ex) {}

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Keeps the launch values under the same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("AuditCode", sAuditCode);
        outState.putString("ReportId", sReportId);
        outState.putString("AuditStage", sAuditStage);
        outState.putString("AuditDate", sAuditDate);
        outState.putString("Color", sColor);
        outState.putInt("SampleSize", iSampleSize);
        outState.putInt("Checked", iChecked);
        outState.putString("Picture", sPicture);
        outState.putInt("Nature", iNature);
        super.onSaveInstanceState(outState);
    }

    /**
     * Backing out discards the picture so it is not left in the audit folder, and reports
     * RESULT_CANCELED to the caller.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (sPicture != null && !sPicture.equalsIgnoreCase("")) {
            String sPath = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
            File fPictureFile = new File(sPath, sPicture);
            fPictureFile.delete();
        }
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
    }

    /**
     * The success toast is shown here, after onPostExecute has finished the activity, using
     * bUploaded.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bUploaded) {
            Toast.makeText(getBaseContext(), "Defect Saved Successfully", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each resume re-checks the login, then the permissions, and only when they are held asks
     * Common to turn on GPS if it is off.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (App.sUser.equalsIgnoreCase(""))
            finish();
        if (Common.hasPermissions(this) == false) {
            Common.getPermissions(AuditDefect.this, this);
        } else {
            if (Common.isGpsOn(AuditDefect.this) == false)
                Common.turnOnGps(AuditDefect.this);
        }
    }

    /**
     * Only the location permission request is handled here; a denial or an empty result array
     * closes the screen. Other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case App.LOCATION_PERMISSION_REQUEST:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(AuditDefect.this.getBaseContext(), "Thanks for Granting the Location Permissions", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(AuditDefect.this.getBaseContext(), "Permissions request denied", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    Toast.makeText(AuditDefect.this.getBaseContext(), "Permissions request denied", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Each picker opens SearchableList with its list and the current key from the button's content
     * description; the choice returns through onActivityResult with the matching request code.
     */
    public void selectDefectType(View v) {
        Intent intent = new Intent(getApplicationContext(),SearchableList.class);
        intent.putParcelableArrayListExtra("List", alDefectTypes);
        intent.putExtra("Selected", ((Button)findViewById(R.id.btnDefectType)).getContentDescription().toString());
        startActivityForResult(intent, SELECT_DEFECT_TYPE);
    }

    /**
     * Before a type is chosen, alDefectTypeCodes is empty, so the picker gets no codes.
     */
    public void selectDefectCode(View v) {
        Intent intent = new Intent(getApplicationContext(),SearchableList.class);
        intent.putParcelableArrayListExtra("List", alDefectTypeCodes);
        intent.putExtra("Selected", ((Button)findViewById(R.id.btnDefectCode)).getContentDescription().toString());
        startActivityForResult(intent, SELECT_DEFECT_CODE);

    }

    public void selectDefectArea(View v) {
        Intent intent = new Intent(getApplicationContext(),SearchableList.class);
        intent.putParcelableArrayListExtra("List", alDefectAreas);
        intent.putExtra("Selected", ((Button)findViewById(R.id.btnDefectArea)).getContentDescription().toString());
        startActivityForResult(intent, SELECT_DEFECT_AREA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The location-enable result is handled first; cancelling closes the screen and other
        // result codes do nothing.
        if (requestCode == App.REQUEST_ENABLE_LOCATION) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Toast.makeText(AuditDefect.this.getBaseContext(), "Thanks for enabling the Location Feature", Toast.LENGTH_LONG).show();
                    break;
                case Activity.RESULT_CANCELED:
                    Toast.makeText(AuditDefect.this.getBaseContext(), "Location Enable request denied", Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        } else {
            // Only RESULT_OK picker results change a selection, and a returned key of "" or "0"
            // (the prompt) is ignored, leaving the previous choice in place.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == SELECT_DEFECT_TYPE) {
                    String sKey   = data.getStringExtra("Key");
                    String sValue = data.getStringExtra("Value");
                    if (!sKey.equalsIgnoreCase("") && !sKey.equalsIgnoreCase("0")) {
                        ((Button) findViewById(R.id.btnDefectType)).setText(sValue);
                        ((Button) findViewById(R.id.btnDefectType)).setContentDescription(sKey);
                        // The code list is rebuilt from alDefectCodes entries whose key starts
                        // with the type key plus "-", with that prefix removed. Example: type "4"
                        // keeps "4-17" as "17" but skips "14-2", because the dash is part of the
                        // prefix.
                        alDefectTypeCodes.clear();
                        alDefectTypeCodes.add(new KeyValue("0", "Select Defect Code"));
                        ArrayList<KeyValue> alTemp = new ArrayList<>();
                        for (int i = 0; i < alDefectCodes.size(); i++) {
                            if (alDefectCodes.get(i).getKey().startsWith(sKey + "-")) {
                                alTemp.add(new KeyValue(alDefectCodes.get(i).getKey().replace(sKey + "-", ""), alDefectCodes.get(i).getValue()));
                            }
                        }
                        // After sorting, the code button is reset to the prompt with key "0", so a
                        // code from the previous type cannot stay selected.
                        Collections.sort(alTemp);
                        alDefectTypeCodes.addAll(alTemp);
                        ((Button) findViewById(R.id.btnDefectCode)).setText("Select Defect Code");
                        ((Button) findViewById(R.id.btnDefectCode)).setContentDescription("0");
                    }
                } else if (requestCode == SELECT_DEFECT_CODE) {
                    String sKey   = data.getStringExtra("Key");
                    String sValue = data.getStringExtra("Value");
                    // Same rule as for types: the prompt or an empty key leaves the code
                    // unchanged.
                    if (!sKey.equalsIgnoreCase("") && !sKey.equalsIgnoreCase("0")) {
                        ((Button) findViewById(R.id.btnDefectCode)).setText(sValue);
                        ((Button) findViewById(R.id.btnDefectCode)).setContentDescription(sKey);
                    }
                } else if (requestCode == SELECT_DEFECT_AREA) {
                    String sKey   = data.getStringExtra("Key");
                    String sValue = data.getStringExtra("Value");
                    // Same rule for the area selection.
                    if (!sKey.equalsIgnoreCase("") && !sKey.equalsIgnoreCase("0")) {
                        ((Button) findViewById(R.id.btnDefectArea)).setText(sValue);
                        ((Button) findViewById(R.id.btnDefectArea)).setContentDescription(sKey);
                    }
                }
            }
        }
        // The superclass sees every result, after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void save(View v) {

        // Keys come from the content descriptions set in onActivityResult; "0" means not chosen.
        String sDefectType = ((Button) findViewById(R.id.btnDefectType)).getContentDescription().toString();
        String sDefectCode = ((Button) findViewById(R.id.btnDefectCode)).getContentDescription().toString();
        String sDefectArea = ((Button) findViewById(R.id.btnDefectArea)).getContentDescription().toString();
        // The code label is split on " - " and its first part goes into the file name; a label
        // without " - " is used whole.
        String sCode = ((Button) findViewById(R.id.btnDefectCode)).getText().toString();
        String[] arrCode = sCode.split(" - ");
        // Checks run in the order type, code, area, and the first missing one stops the save with
        // a toast and moves focus to its button.
        if (sDefectType.equalsIgnoreCase("0")) {
            Toast.makeText(getBaseContext(), "Please select the Defect Type.", Toast.LENGTH_SHORT).show();
            ((Button) findViewById(R.id.btnDefectType)).requestFocus();
            return;
        }
        if (sDefectCode.equalsIgnoreCase("0")) {
            Toast.makeText(getBaseContext(), "Please select the Defect Code.", Toast.LENGTH_SHORT).show();
            ((Button) findViewById(R.id.btnDefectCode)).requestFocus();
            return;
        }
        if (sDefectArea.equalsIgnoreCase("0")) {
            Toast.makeText(getBaseContext(), "Please select the Defect Area.", Toast.LENGTH_SHORT).show();
            ((Button) findViewById(R.id.btnDefectArea)).requestFocus();
            return;
        }

        // Seconds since local midnight, appended so names in one day rarely clash. Example:
        // 14:05:09 gives 14*3600 + 5*60 + 9 = 50709.
        Date d = new Date();
        long lSeconds = 60 * 60 * d.getHours();
        lSeconds += 60 * d.getMinutes();
        lSeconds += d.getSeconds();

        // single-digit area ids are zero-padded in the file name
        sDefectFile  = sAuditCode + "_" + arrCode[0] + "_";
        // Example: audit "A1", code label "D12 - Stitch", area "7", 50709 seconds gives
        // "A1_D12_07_50709.jpg".
        sDefectFile += sDefectArea.length() != 1 ? "" : "0";
        sDefectFile += sDefectArea + "_" + lSeconds + ".jpg";

        ((Button)findViewById(R.id.btnSave)).setEnabled(false);
        // The save button stays disabled while the task runs; onPostExecute re-enables it on error
        // or finishes on success, so the same defect is not submitted twice.
        pbLoading = ProgressBox.show(AuditDefect.this);
        // Order matters: doInBackground reads type, code, area and file name by index 0 to 3.
        String[] sParam = new String[] {sDefectType, sDefectCode, sDefectArea, sDefectFile};
        new SaveDefect().execute(sParam);
    }

    /**
     * Runs off the main thread and returns a JSON status string for onPostExecute; it reads the
     * activity's fields directly.
     */
    private class SaveDefect extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... sParams) {
            // The timestamp uses a fixed GMT+05:00 offset, not the device's time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
            String sDateTime = sdf.format(new Date());
            String sPath = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
            // Creates the audit folder if needed before any file in it is read or written.
            new File(sPath).mkdirs();
            File imageFile = new File(sPath, sPicture);

            // defects.txt holds a JSON array of all defects of the audit; its old text is kept in
            // sDefects so restoreDefects can put it back. A read or parse error stops the save
            // before anything is written.
            File defectFile = new File(sPath, "defects.txt");
            StringBuilder text = new StringBuilder("");
            String sDefects = "";
            JSONArray alDefects = new JSONArray();
            if (defectFile.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(defectFile));
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    br.close();
                    sDefects = text.toString();
                    if (!text.toString().equalsIgnoreCase("")) {
                        alDefects = new JSONArray(sDefects);
                    }
                } catch (Exception ex) {
                    return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
                }
            }


            // Picks the first free part number for this sample. Example: for sample 3 with
            // defect-3-1.txt and defect-3-2.txt present, the new file is defect-3-3.txt.
            String sPart = "defect-" + (iChecked + 1) + "-1.txt";
            File defectPartFile = new File(sPath, sPart);
            int iPart = 1;
            while (defectPartFile.exists()) {
                iPart++;
                sPart = "defect-" + (iChecked + 1) + "-" + iPart + ".txt";
                defectPartFile = new File(sPath, sPart);
            }

            int iDefective = 0;
            try {
                // The picture is resized into a TMP- copy; when Common.resizeImage returns false
                // the original file's data is used instead. The copy is removed either way.
                File tmpPictureFile = new File(sPath, "TMP-" + imageFile.getName());
                String sPictureData = "";
                if (!Common.resizeImage(imageFile, tmpPictureFile, App.DEFECT_IMG_MAX_SIZE)) {
                    sPictureData = Common.getFileData(imageFile.getAbsolutePath());
                } else {
                    sPictureData = Common.getFileData(tmpPictureFile.getAbsolutePath());
                }
                if (tmpPictureFile.exists())
                    tmpPictureFile.delete();

                JSONObject jo = new JSONObject();
                jo.put("User", App.sUser);
                jo.put("AuditCode", sAuditCode);
                jo.put("ReportId", sReportId);
                jo.put("Nature", iNature);
                jo.put("SampleNo", iChecked + 1);
                jo.put("DefectType", sParams[0]);
                jo.put("DefectCode", sParams[1]);
                jo.put("DefectArea", sParams[2]);
                jo.put("Picture", sParams[3]);
                jo.put("PictureData", sPictureData);
                // PictureSize is the length of the picture data string, not of the file.
                jo.put("PictureSize", sPictureData.length());
                jo.put("DateTime", sDateTime);
                alDefects.put(jo);

                // The single entry goes to the part file first, then the whole array, new entry
                // included, replaces defects.txt.
                BufferedWriter bw = new BufferedWriter(new FileWriter(defectPartFile));
                bw.write(jo.toString());
                bw.close();

                bw = new BufferedWriter(new FileWriter(defectFile));
                bw.write(alDefects.toString());
                bw.close();

                // iDefective counts distinct SampleNo values across all entries, including the new
                // one, so it is the number of samples with at least one defect. Example: entries
                // for samples 1, 1 and 3 give 2.
                ArrayList<Integer> alSamples = new ArrayList<>();
                for (int i = 0; i < alDefects.length(); i++) {
                    if (alSamples.contains(alDefects.getJSONObject(i).getInt("SampleNo")) == false) {
                        iDefective++;
                        alSamples.add(alDefects.getJSONObject(i).getInt("SampleNo"));
                    }
                }

            } catch (Exception exception) {
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }

            // progress.txt must exist and be readable; otherwise this defect's writes are undone.
            File progressFile = new File(sPath, "progress.txt");
            text = new StringBuilder("");
            try {
                BufferedReader br = new BufferedReader(new FileReader(progressFile));
                String line = "";
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
            } catch (Exception ex) {
                // The part file written above is removed and defects.txt is put back when progress
                // cannot be read or updated. A retry then reuses the same part index and logs the
                // defect once.
                defectPartFile.delete();
                restoreDefects(defectFile, sDefects);
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }

            String sAuditResult = "";
            String sStartDateTime = "";
            String sEndDateTime = "";
            int iDefects = 0;
            int iCritical = 0;
            int iMajor = 0;

            // The earlier counters are read first; any missing key throws JSONException and
            // triggers the undo below.
            try {
                JSONObject jo = new JSONObject(text.toString());
                sAuditResult = jo.getString("AuditResult");
                sStartDateTime = jo.getString("StartDateTime");
                sEndDateTime = jo.getString("EndDateTime");
                iDefects = jo.getInt("Defects");
                iCritical = jo.getInt("Critical");
                iMajor = jo.getInt("Major");
                int iMinor = jo.getInt("Minor");

                // The total always grows by one, and at most one severity counter grows with it.
                iDefects++;

                if (iNature == 2)
                    iCritical++;
                else if (iNature == 1)
                    iMajor++;
                else if (iNature == 0)
                    iMinor++;

                // Defect rate in percent: defective samples over the fixed sample size, else over
                // samples checked including this one, else 100 for a first sample with no size.
                // Example: size 0, iChecked 4, 2 defective gives 100 * 2 / 5 = 40.0; size 20 with
                // 3 defective gives 15.0.
                float fDr = 0;
                if (iSampleSize > 0) {
                    float fDefective = Integer.valueOf(iDefective).floatValue();
                    float fSamples = Integer.valueOf(iSampleSize).floatValue();
                    fDr = 100 * (fDefective / fSamples);
                } else if (iChecked > 0) {
                    float fDefective = Integer.valueOf(iDefective).floatValue();
                    float fSamples = Integer.valueOf(iChecked + 1).floatValue();
                    fDr = 100 * (fDefective / fSamples);
                } else {
                    fDr = 100;
                }

                // progress.txt is rewritten whole; AuditResult and the start and end times are
                // carried over unchanged, and SampleChecked stores iChecked, not iChecked + 1.
                jo = new JSONObject();
                jo.put("User", App.sUser);
                jo.put("Critical", iCritical);
                jo.put("Major", iMajor);
                jo.put("Minor", iMinor);
                jo.put("Defects", iDefects);
                jo.put("Defective", iDefective);
                jo.put("AuditResult", sAuditResult);
                jo.put("SampleChecked", iChecked);
                jo.put("Dr", fDr);
                jo.put("StartDateTime", sStartDateTime);
                jo.put("EndDateTime", sEndDateTime);
                jo.put("ReportId", sReportId);
                jo.put("SampleSize", iSampleSize);

                BufferedWriter bw = new BufferedWriter(new FileWriter(progressFile));
                bw.write(jo.toString());
                bw.close();

                // The source picture is deleted only after all three files are written, since its
                // data now lives in the entries.
                if (imageFile.exists())
                    imageFile.delete();
                return "{'Status':'OK','Message':'Defect Saved Successfully!'}";
            } catch (JSONException e) {
                defectPartFile.delete();
                restoreDefects(defectFile, sDefects);
            } catch (Exception e) {
                defectPartFile.delete();
                restoreDefects(defectFile, sDefects);
            }

            // Reached only through the two catch blocks above.
            return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
        }

        // defects.txt as it was read before this defect: deleted when it was missing or empty.
        private void restoreDefects(File defectFile, String sDefects) {
            // Write errors are ignored, so a failed restore leaves defects.txt as it was last
            // written.
            try {
                if (sDefects.equalsIgnoreCase("")) {
                    defectFile.delete();
                } else {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(defectFile));
                    bw.write(sDefects);
                    bw.close();
                }
            } catch (Exception e) {}
        }

        @Override
        protected void onPostExecute(String sResponse) {
            try {
                // org.json's parser accepts the single-quoted strings built in doInBackground.
                JSONObject jo  = new JSONObject(sResponse);
                String sStatus = jo.getString("Status");
                if (sStatus.equalsIgnoreCase("OK")) {
                    // Set before finish so onDestroy, which runs after it, shows the success
                    // toast.
                    bUploaded = true;
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(AuditDefect.this.getBaseContext(), jo.getString("Message"), Toast.LENGTH_LONG).show();
                    ((Button)findViewById(R.id.btnSave)).setEnabled(true);
                }
            } catch (JSONException e) {
                Toast.makeText(AuditDefect.this.getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                ((Button)findViewById(R.id.btnSave)).setEnabled(true);
            }
            // The dialog is closed on every outcome, and any error while closing it is ignored.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {}
        }
    }
}
