/*
 * Builds and submits an audit schedule: the user picks an audit stage, brand, vendor, factory,
 * style, POs, colors, sizes, sample size, date and time, and the result is posted to the server.
 * onCreate fills the brand, vendor, factory and stage choices from JSON cached in the "UserInfo"
 * preferences and auto-picks any level that has exactly one real option. The brand, vendor and
 * factory choices cascade through SearchableList results handled in onActivityResult. Once all
 * three ids are set, GetBrandVendorStyles loads styles into the auto-complete field. A matched
 * style triggers GetStylePosColorsSizes, whose rows are narrowed by the selected POs into colors
 * and then by colors into sizes. schedule validates the form and hands it to ScheduleAudit. The
 * selected ids are kept in the buttons' content descriptions, with "0" meaning unset. The one
 * progress box is shared by all three tasks, and the date and time are held in static fields
 * shared with the picker fragments.
 */
package com.dradaza.manager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The brand, vendor and factory ids are not kept in fields; each lives in the content description
 * of its button, and the placeholder id "0" marks an unset choice. Every method that needs an id
 * reads it back from the button.
 */
public class AddSchedule extends HeaderFooter {
    /**
     * The request codes for the three SearchableList launches; onActivityResult tells the results
     * apart only by these values, so they must stay distinct.
     */
    private static int SELECT_VENDOR = 11111;
    private static int SELECT_UNIT   = 22222;
    private static int SELECT_BRAND  = 33333;

    /**
     * These are static so the static DatePickerFragment and TimePickerFragment can read and write
     * them without a reference to the activity. onCreate overwrites the placeholders with the
     * current date ("yyyy-MM-dd") and time ("HH:mm") before either picker can open.
     */
    private static String sAuditDate = "0000-00-00";
    private static String sAuditTime = "00:00";
    /**
     * Ids of a style and PO taken from the launching intent. Each is used once, after its list has
     * loaded, by the matching task's onPostExecute, which then resets it to "".
     */
    private static String sSearchStyleId = "";
    private static String sSearchPoId = "";

    /**
     * Reassigned by every network call before its task starts. Each task's onPostExecute hides and
     * dismisses whichever box is current. The style text watcher also checks it to avoid starting
     * a second style request.
     */
    private ProgressBox pbLoading;

    /**
     * Each picker list starts with a placeholder whose key is "0". Code elsewhere treats a size of
     * 2 as "exactly one real option" and auto-selects index 1.
     */
    private ArrayList<KeyValue> alVendors        = new ArrayList<>();
    private ArrayList<KeyValue> alUnits          = new ArrayList<>();
    /**
     * alVendorUnits is looked up by vendor id, and the value it finds is passed to KeyValue.filter
     * to narrow lVendorUnits down to that vendor's factories.
     */
    private ArrayList<KeyValue> alVendorUnits    = new ArrayList<>();
    private ArrayList<KeyValue> alBrands         = new ArrayList<>();
    /**
     * This list is handed to StylesAdapter, so the adapter's clear() and add() calls change it in
     * place. Common.getKey searches it to turn the typed style name into a style id.
     */
    private List<KeyValue> alStyles              = new ArrayList<>();
    private ArrayList<KeyValue> alPos            = new ArrayList<>();
    /**
     * sPos, sColors and sSizes hold the labels (sValue) of the checked entries, not their ids.
     * Common.getSelectedValues pairs them with alPos, alColors or alSizes to get comma-separated
     * ids.
     */
    private ArrayList<String> sPos               = new ArrayList<>();
    /**
     * One row per style, PO, color and size combination from the style-pos response. It is the
     * only source for the derived color list and, later, the size list.
     */
    private ArrayList<PoColorSize> alPoColorSizes = new ArrayList<>();
    private ArrayList<KeyValue> alSizes          = new ArrayList<>();
    private ArrayList<String> sSizes             = new ArrayList<>();
    private ArrayList<KeyValue> alColors         = new ArrayList<>();
    private ArrayList<String> sColors            = new ArrayList<>();

    private ArrayAdapter<KeyValue> aaSampleSize;
    private ArrayAdapter<KeyValue> aaAuditStage;

    private AutoCompleteTextView actvStyle;

    /**
     * lBrandVendors is the full sorted vendor list from the "Vendors" preference. alBrandVendors
     * is looked up by brand id, and its value is passed to KeyValue.filter to pick the brand's
     * vendors out of lBrandVendors.
     */
    private List<KeyValue> lBrandVendors = new ArrayList<>();
    private List<KeyValue> lVendorUnits = new ArrayList<>();
    private ArrayList<KeyValue> alBrandVendors = new ArrayList<>();

    /**
     * Maps a report id to a comma-separated list of stage codes; filterStages treats an empty list
     * as "all stages".
     */
    private ArrayList<KeyValue> alReportStages = new ArrayList<>();

    protected StylesAdapter objAdapter;

    /**
     * Every known stage, kept in ascending position order; filterStages copies from it in that
     * order.
     */
    private List<AuditStage> lAuditStages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_schedule);

        // An empty user name ends the activity.
        if (App.sUser.equalsIgnoreCase("")) {
            finish();
        }

        ((ImageView) findViewById(R.id.ivAuditorMode)).setImageResource(R.drawable.auditor_mode2);

        Spinner spnrAuditStage = findViewById(R.id.spnrAuditStage);
        Spinner spnrSampleSize = findViewById(R.id.spnrSampleSize);

        // The closed spinner uses the app's own spinner layout, and the open list uses the
        // platform dropdown row.
        aaSampleSize = new ArrayAdapter<>(this, R.layout.spinner);
        aaSampleSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aaAuditStage = new ArrayAdapter<>(this, R.layout.spinner);
        aaAuditStage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // An empty default reaches new JSONArray("") for the stage and report strings below; that
        // throws JSONException, which is caught, so those lists stay empty.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        String sVendors      = sharedPreferences.getString("Vendors", "");
        String sUnits        = sharedPreferences.getString("Units", "");
        String sVendorUnits  = sharedPreferences.getString("VendorUnits", "");
        String sBrands       = sharedPreferences.getString("Brands", "");
        String sBrandVendors = sharedPreferences.getString("BrandVendors", "");
        String sReports      = sharedPreferences.getString("Reports", "");
        String sAuditStages  = sharedPreferences.getString("AuditStages", "");

        // Index 0 is the placeholder in each list; the real entries follow from the cached
        // strings.
        alBrands.add(new KeyValue("0", "Select Brand"));
        alBrands.addAll(KeyValue.sort(sBrands));
        alBrandVendors.addAll(KeyValue.list(sBrandVendors));
        // alVendors gets only its placeholder here; vendors are added once a brand id is known,
        // either from the single-brand check, the intent or a SearchableList result.
        lBrandVendors = KeyValue.sort(sVendors);

        alUnits.add(new KeyValue("0", "Select Factory"));
        alVendorUnits.addAll(KeyValue.list(sVendorUnits));
        lVendorUnits = KeyValue.sort(sUnits);

        alVendors.add(new KeyValue("0", "Select Vendor"));

        aaAuditStage.add(new KeyValue("0", "Select Stage"));

        // The key and label of each sample size are the same number. Index 0 is the placeholder
        // that schedule rejects for stages that need a sample size.
        aaSampleSize.add(new KeyValue("0", "Select Sample Size"));
        aaSampleSize.add(new KeyValue("2", "2"));
        aaSampleSize.add(new KeyValue("3", "3"));
        aaSampleSize.add(new KeyValue("5", "5"));
        aaSampleSize.add(new KeyValue("8", "8"));
        aaSampleSize.add(new KeyValue("13", "13"));
        aaSampleSize.add(new KeyValue("20", "20"));
        aaSampleSize.add(new KeyValue("32", "32"));
        aaSampleSize.add(new KeyValue("50", "50"));
        aaSampleSize.add(new KeyValue("80", "80"));
        aaSampleSize.add(new KeyValue("125", "125"));
        aaSampleSize.add(new KeyValue("200", "200"));
        aaSampleSize.add(new KeyValue("315", "315"));
        aaSampleSize.add(new KeyValue("500", "500"));
        aaSampleSize.add(new KeyValue("800", "800"));
        aaSampleSize.add(new KeyValue("1250", "1250"));

        // Auditor type 2 never sees the PS and PM stages. A malformed entry throws out of the loop
        // before the sort, leaving the stages parsed so far in JSON order.
        try {
            JSONArray jsonArrStages = new JSONArray(sAuditStages);
            for (int i = 0; i < jsonArrStages.length(); i++) {
                String sCode = jsonArrStages.getJSONObject(i).getString("code");
                String sName = jsonArrStages.getJSONObject(i).getString("name");
                int iPosition = jsonArrStages.getJSONObject(i).getInt("position");
                if (App.iAuditorType == 2 && (sCode.equalsIgnoreCase("PS") || sCode.equalsIgnoreCase("PM"))) {
                    continue;
                }
                lAuditStages.add(new AuditStage(sCode, sName, iPosition));
            }
            // Sorting uses AuditStage.compareTo, so stages end up in ascending position order.
            Collections.sort(lAuditStages);
        } catch (JSONException e) {
        }

        // Each report keeps its id and its raw "stages" string; filterStages splits the string on
        // commas when it is needed.
        try {
            JSONArray jsonArrReports = new JSONArray(sReports);
            for (int i = 0; i < jsonArrReports.length(); i++) {
                String sId = jsonArrReports.getJSONObject(i).getString("id");
                String sStages = jsonArrReports.getJSONObject(i).getString("stages");
                alReportStages.add(new KeyValue(sId, sStages));
            }
        } catch (JSONException e) {
        }

        spnrSampleSize.setAdapter(aaSampleSize);
        spnrAuditStage.setAdapter(aaAuditStage);

        actvStyle = findViewById(R.id.actvStyle);
        // Suggestions appear only after at least two characters are typed.
        actvStyle.setThreshold(2);
        objAdapter = new StylesAdapter(this, R.layout.actv_item, R.id.tvName, alStyles);
        actvStyle.setAdapter(objAdapter);

        // The text watcher is how a style gets chosen: picking a suggestion or typing a full name
        // both end up in onTextChanged.
        actvStyle.addTextChangedListener(new TextWatcher() {
            String sFieldValue = "";

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The trimmed old text is saved so onTextChanged can tell a real change from one
                // that only alters case or surrounding spaces.
                sFieldValue = s.toString().trim();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String sCurrentValue = s.toString().trim();
                if (!sCurrentValue.equalsIgnoreCase(sFieldValue)) {
                    // Any real change clears POs, colors and sizes, because those belong to the
                    // previous style.
                    resetFields(false, true, true, true, false, false);
                }
                // An exact, case-insensitive name match starts the PO/color/size request for that
                // style. alStyles is empty until the styles request returns, so text set before
                // then matches nothing.
                for (int i = 0; i < alStyles.size(); i++) {
                    if (sCurrentValue.equalsIgnoreCase(alStyles.get(i).sValue)) {
                        // No request is started while a progress box is showing, so a match made
                        // during a pending request does not start a second one.
                        if (!pbLoading.isShowing()) {
                            getStylePosColorsSizes(alStyles.get(i).sKey);
                        }
                        break;
                    }
                }
            }

            public void afterTextChanged(Editable s) {
                return;
            }
        });

        // A new stage clears every PO, color and size choice, because the style-pos request sends
        // the stage and its rows can differ per stage.
        spnrAuditStage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> l, View v, int position, long id) {
                Spinner spnrAuditStage = findViewById(R.id.spnrAuditStage);
                int iAuditStage = spnrAuditStage.getSelectedItemPosition();
                KeyValue auditStage = aaAuditStage.getItem(iAuditStage);

                sPos.clear();
                sColors.clear();
                sSizes.clear();
                alPos.clear();
                alColors.clear();
                alSizes.clear();
                alPoColorSizes.clear();
                ((Button) findViewById(R.id.btnPos)).setText("Select PO(s)");
                ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");
                ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

                ((LinearLayout) findViewById(R.id.llPos)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.llColors)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.llSizes)).setVisibility(View.VISIBLE);

                ((LinearLayout) findViewById(R.id.llSampleSize)).setVisibility(View.VISIBLE);

                // Stage codes decide which sections stay visible. PS hides POs, colors and sample
                // size but keeps sizes. PM hides all four sections. TS hides only the sample size.
                // The same rules apply in schedule's validation.
                if (auditStage.getKey().equalsIgnoreCase("PS")) {
                    ((LinearLayout) findViewById(R.id.llPos)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llColors)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llSampleSize)).setVisibility(View.GONE);
                }
                else if (auditStage.getKey().equalsIgnoreCase("PM")) {
                    ((LinearLayout) findViewById(R.id.llPos)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llColors)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llSizes)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llSampleSize)).setVisibility(View.GONE);
                }
                else if (auditStage.getKey().equalsIgnoreCase("TS")) {
                    ((LinearLayout) findViewById(R.id.llSampleSize)).setVisibility(View.GONE);
                }

                // An empty id means the text matches no loaded style, and then no request is sent.
                // Otherwise rows are fetched again for the new stage.
                String sActvStyleValue = actvStyle.getText().toString();
                String sStyleId = Common.getKey(alStyles, sActvStyleValue);
                if (!sStyleId.equalsIgnoreCase("")) {
                    getStylePosColorsSizes(sStyleId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
                return;
            }
        });

        final Calendar calDefault = Calendar.getInstance();
        // Calendar months are zero-based, so 1 is added; month index 2 becomes "03". %02d pads the
        // day, hour and minute to two digits in the same way, so 9:05 gives "09:05".
        sAuditDate = calDefault.get(Calendar.YEAR) + "-" + String.format("%02d", (calDefault.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", calDefault.get(Calendar.DAY_OF_MONTH));
        sAuditTime = String.format("%02d", calDefault.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calDefault.get(Calendar.MINUTE));

        ((Button) findViewById(R.id.btnAuditDate)).setText(sAuditDate);
        ((Button) findViewById(R.id.btnAuditTime)).setText(sAuditTime);

        // Must run after lAuditStages and alReportStages are filled. It rebuilds the stage spinner
        // with only the stages listed for report type "46", the same type ScheduleAudit posts.
        filterStages("46");

        // A count of 2 means the placeholder plus one stage. That stage is selected, and the same
        // visibility rules as the stage listener are applied at once.
        if (aaAuditStage.getCount() == 2) {
            spnrAuditStage.setSelection(1);
            if (aaAuditStage.getItem(1).sKey.equalsIgnoreCase("PS")) {
                ((LinearLayout) findViewById(R.id.llPos)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llColors)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llSampleSize)).setVisibility(View.GONE);
            }
            if (aaAuditStage.getItem(1).sKey.equalsIgnoreCase("PM")) {
                ((LinearLayout) findViewById(R.id.llPos)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llColors)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llSizes)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llSampleSize)).setVisibility(View.GONE);
            }
            if (aaAuditStage.getItem(1).sKey.equalsIgnoreCase("TS")) {
                ((LinearLayout) findViewById(R.id.llSampleSize)).setVisibility(View.GONE);
            }
        }

        // With a single brand the brand button is filled, and that brand's vendors are added so
        // the vendor check below can see them.
        if (alBrands.size() == 2) {
            ((Button) findViewById(R.id.btnBrand)).setText(alBrands.get(1).sValue);
            ((Button) findViewById(R.id.btnBrand)).setContentDescription(alBrands.get(1).sKey);
            KeyValue brandVendor = KeyValue.findByKey(alBrands.get(1).sKey, alBrandVendors);
            if (brandVendor != null) {
                alVendors.addAll(KeyValue.filter(lBrandVendors, brandVendor.getValue()));
            }
        }
        // Runs after the brand step, so a single vendor reached through a single brand is also
        // auto-picked, and the same then holds for the factory.
        if (alVendors.size() == 2) {
            ((Button) findViewById(R.id.btnVendor)).setText(alVendors.get(1).sValue);
            ((Button) findViewById(R.id.btnVendor)).setContentDescription(alVendors.get(1).sKey);
            KeyValue vendorUnit = KeyValue.findByKey(alVendors.get(1).sKey, alVendorUnits);
            if (vendorUnit != null) {
                alUnits.addAll(KeyValue.filter(lVendorUnits, vendorUnit.getValue()));
            }
        }
        if (alUnits.size() == 2) {
            ((Button) findViewById(R.id.btnUnit)).setText(alUnits.get(1).sValue);
            ((Button) findViewById(R.id.btnUnit)).setContentDescription(alUnits.get(1).sKey);
        }

        // Intent extras override the auto-picked values. The ids arrive as int extras and are
        // turned into strings, with 0 when an extra is absent.
        Intent intent = getIntent();
        if (intent != null) {
            // Both the name and the id extra must be present; either one alone is ignored.
            if (intent.hasExtra("Brand") && intent.hasExtra("BrandId")) {
                String sBrandId = String.valueOf(intent.getIntExtra("BrandId", 0));
                ((Button) findViewById(R.id.btnBrand)).setText(intent.getStringExtra("Brand"));
                ((Button) findViewById(R.id.btnBrand)).setContentDescription(sBrandId);
                KeyValue brandVendor = KeyValue.findByKey(sBrandId, alBrandVendors);
                if (brandVendor != null) {
                    alVendors.addAll(KeyValue.filter(lBrandVendors, brandVendor.getValue()));
                }
            }
            if (intent.hasExtra("Vendor") && intent.hasExtra("VendorId")) {
                String sVendorId = String.valueOf(intent.getIntExtra("VendorId", 0));
                ((Button) findViewById(R.id.btnVendor)).setText(intent.getStringExtra("Vendor"));
                ((Button) findViewById(R.id.btnVendor)).setContentDescription(sVendorId);
                KeyValue vendorUnit = KeyValue.findByKey(sVendorId, alVendorUnits);
                if (vendorUnit != null) {
                    alUnits.addAll(KeyValue.filter(lVendorUnits, vendorUnit.getValue()));
                }
            }
            if (intent.hasExtra("Unit") && intent.hasExtra("UnitId")) {
                String sUnitId = String.valueOf(intent.getIntExtra("UnitId", 0));
                ((Button) findViewById(R.id.btnUnit)).setText(intent.getStringExtra("Unit"));
                ((Button) findViewById(R.id.btnUnit)).setContentDescription(sUnitId);
            }
            // The style text is set here, while alStyles is still empty, so the text watcher
            // cannot match it yet. The id is kept in sSearchStyleId until the styles have loaded.
            if (intent.hasExtra("Style") && intent.hasExtra("StyleId")) {
                actvStyle.setText(intent.getStringExtra("Style"));
                sSearchStyleId = String.valueOf(intent.getIntExtra("StyleId", 0));
                if (intent.hasExtra("PoId")) {
                    sSearchPoId = String.valueOf(intent.getIntExtra("PoId", 0));
                }
            }
        }

        // Returns without a request unless the brand, vendor and factory ids are all set, whether
        // they came from single options or from the intent.
        getBrandVendorStyles();

        // The soft keyboard stays hidden when the form opens, even though the style field can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Rebuilds the stage adapter for one report type and keeps the current stage selected if it is
     * still allowed. If the report id is unknown, only the placeholder remains.
     */
    public void filterStages(String sReportType) {
        Spinner spnrAuditStage = findViewById(R.id.spnrAuditStage);
        int iAuditStage = spnrAuditStage.getSelectedItemPosition();
        // The current stage code is read before clear() so it can be selected again afterwards; a
        // null item leaves the code empty.
        KeyValue auditStage = aaAuditStage.getItem(iAuditStage);
        String sAuditStage = "";
        if (auditStage != null) {
            sAuditStage = auditStage.getKey();
        }
        aaAuditStage.clear();

        aaAuditStage.add(new KeyValue("0", "Select Stage"));
        // The placeholder is selected first, so it stays selected when the previous stage is not
        // in the new list.
        spnrAuditStage.setSelection(0);

        KeyValue reportStages = KeyValue.findByKey(sReportType, alReportStages);
        if (reportStages != null) {
            // An empty stage list for the report means every stage is offered.
            if (reportStages.getValue().equalsIgnoreCase("")) {
                for (int i = 0; i < lAuditStages.size(); i++) {
                    aaAuditStage.add(new KeyValue(lAuditStages.get(i).getCode(), lAuditStages.get(i).getName()));
                }
            }
            else {
                // Stages are added in lAuditStages (position) order, not in the order of the
                // report's list. For example, the report codes "TS,PS" still give PS before TS
                // when PS has the lower position.
                String sReportStages[] = reportStages.getValue().split(",");
                for (int i = 0; i < lAuditStages.size(); i++) {
                    for (int j = 0; j < sReportStages.length; j++) {
                        if (sReportStages[j].equalsIgnoreCase(lAuditStages.get(i).getCode())) {
                            aaAuditStage.add(new KeyValue(lAuditStages.get(i).getCode(), lAuditStages.get(i).getName()));
                            break;
                        }
                    }
                }
            }
            // The search starts at 1 to skip the placeholder, and the first case-insensitive code
            // match wins.
            for (int i = 1; i < aaAuditStage.getCount(); i++) {
                if (aaAuditStage.getItem(i).getKey().equalsIgnoreCase(sAuditStage)) {
                    spnrAuditStage.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * SearchableList gets the full brand list and the current brand id. Its choice comes back to
     * onActivityResult as "Key" and "Value" extras under SELECT_BRAND.
     */
    public void selectBrand(View view) {
        Intent intent = new Intent(getApplicationContext(), SearchableList.class);
        intent.putParcelableArrayListExtra("List", alBrands);
        intent.putExtra("Selected", ((Button) findViewById(R.id.btnBrand)).getContentDescription().toString());
        startActivityForResult(intent, SELECT_BRAND);
    }

    public void selectVendor(View v) {
        String sBrandId = ((Button) findViewById(R.id.btnBrand)).getContentDescription().toString();
        // An empty or "0" brand id means no brand, and alVendors would hold only the placeholder,
        // so the picker is not opened.
        if (sBrandId.equalsIgnoreCase("") || sBrandId.equalsIgnoreCase("0")) {
            Toast.makeText(getBaseContext(), "Please select a Brand first", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(getApplicationContext(), SearchableList.class);
        intent.putParcelableArrayListExtra("List", alVendors);
        intent.putExtra("Selected", ((Button) findViewById(R.id.btnVendor)).getContentDescription().toString());
        startActivityForResult(intent, SELECT_VENDOR);
    }

    public void selectUnit(View v) {
        String sVendorId = ((Button) findViewById(R.id.btnVendor)).getContentDescription().toString();
        // Only "0" counts as unset here; an empty content description passes this check.
        if (sVendorId.equalsIgnoreCase("0")) {
            Toast.makeText(getBaseContext(), "Please select the Vendor first.", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(getApplicationContext(), SearchableList.class);
        intent.putParcelableArrayListExtra("List", alUnits);
        intent.putExtra("Selected", ((Button) findViewById(R.id.btnUnit)).getContentDescription().toString());
        startActivityForResult(intent, SELECT_UNIT);
    }

    /**
     * Each flag clears one level of the form. Colors and sizes come from the chosen POs, so
     * clearing POs also clears both. Sizes come from colors, but the bColors flag does not clear
     * them.
     */
    public void resetFields(boolean bStyles, boolean bPos, boolean bColors, boolean bSizes, boolean bVendor, boolean bUnit) {
        if (bStyles) {
            alStyles.clear();
            // Setting the text to "" also fires the style text watcher, which resets POs, colors
            // and sizes as well.
            actvStyle.setText("");
            objAdapter.notifyDataSetChanged();
        }
        if (bPos) {
            alPoColorSizes.clear();
            sPos.clear();
            alPos.clear();
            ((Button) findViewById(R.id.btnPos)).setText("Select PO(s)");
        }
        if (bPos || bColors) {
            sColors.clear();
            alColors.clear();
            ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");
        }
        if (bPos || bSizes) {
            sSizes.clear();
            alSizes.clear();
            ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");
        }
        // Clearing the vendor or factory puts the button back to its placeholder text and id "0",
        // and leaves the list holding only its placeholder.
        if (bVendor) {
            ((Button) findViewById(R.id.btnVendor)).setText("Select Vendor");
            ((Button) findViewById(R.id.btnVendor)).setContentDescription("0");
            alVendors.clear();
            alVendors.add(new KeyValue("0", "Select Vendor"));
        }
        if (bUnit) {
            ((Button) findViewById(R.id.btnUnit)).setText("Select Factory");
            ((Button) findViewById(R.id.btnUnit)).setContentDescription("0");
            alUnits.clear();
            alUnits.add(new KeyValue("0", "Select Factory"));
        }
    }

    /**
     * Only RESULT_OK results are handled. Any other result leaves the form unchanged and passes
     * straight to the superclass.
     */
    protected void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
        if (iResultCode == RESULT_OK) {
            if (iRequestCode == SELECT_VENDOR) {
                String sSelectedVendorId = data.getStringExtra("Key");
                String sSelectedVendor   = data.getStringExtra("Value");

                // A new vendor clears the style and everything below it, and also the factory; the
                // vendor list itself is kept. If the placeholder comes back, the vendor button
                // keeps its earlier text and id.
                resetFields(true, true, true, true, false, true);
                if (!sSelectedVendorId.equalsIgnoreCase("") && !sSelectedVendorId.equalsIgnoreCase("0")) {
                    ((Button) findViewById(R.id.btnVendor)).setText(sSelectedVendor);
                    ((Button) findViewById(R.id.btnVendor)).setContentDescription(sSelectedVendorId);
                    if (!sSelectedVendorId.equalsIgnoreCase("")) {
                        ((Button) findViewById(R.id.btnVendor)).setText(sSelectedVendor);
                        ((Button) findViewById(R.id.btnVendor)).setContentDescription(sSelectedVendorId);
                        // The chosen vendor's factories are added to the freshly reset factory
                        // list. Styles are loaded only when exactly one factory results; otherwise
                        // they wait for SELECT_UNIT.
                        KeyValue vendorUnit = KeyValue.findByKey(sSelectedVendorId, alVendorUnits);
                        if (vendorUnit != null) {
                            alUnits.addAll(KeyValue.filter(lVendorUnits, vendorUnit.getValue()));
                        }
                        if (alUnits.size() == 2) {
                            ((Button) findViewById(R.id.btnUnit)).setText(alUnits.get(1).sValue);
                            ((Button) findViewById(R.id.btnUnit)).setContentDescription(alUnits.get(1).sKey);
                            getBrandVendorStyles();
                        }
                    }
                }
            }
            else if (iRequestCode == SELECT_BRAND) {
                String sSelectedBrandId = data.getStringExtra("Key");
                String sSelectedBrand   = data.getStringExtra("Value");

                // A new brand clears every level below it, including the vendor and factory lists,
                // before the vendor list is rebuilt for this brand.
                resetFields(true, true, true, true, true, true);
                if (!sSelectedBrandId.equalsIgnoreCase("") && !sSelectedBrandId.equalsIgnoreCase("0")) {
                    ((Button) findViewById(R.id.btnBrand)).setText(sSelectedBrand);
                    ((Button) findViewById(R.id.btnBrand)).setContentDescription(sSelectedBrandId);
                    KeyValue brandVendor = KeyValue.findByKey(sSelectedBrandId, alBrandVendors);
                    if (brandVendor != null) {
                        alVendors.addAll(KeyValue.filter(lBrandVendors, brandVendor.getValue()));
                    }
                    // With one vendor, that vendor and its factories are filled in. With one
                    // factory too, styles load straight away, so a brand with one vendor and one
                    // factory needs only one pick.
                    if (alVendors.size() == 2) {
                        ((Button) findViewById(R.id.btnVendor)).setText(alVendors.get(1).sValue);
                        ((Button) findViewById(R.id.btnVendor)).setContentDescription(alVendors.get(1).sKey);
                        KeyValue vendorUnit = KeyValue.findByKey(alVendors.get(1).sKey, alVendorUnits);
                        if (vendorUnit != null) {
                            alUnits.addAll(KeyValue.filter(lVendorUnits, vendorUnit.getValue()));
                        }
                        if (alUnits.size() == 2) {
                            ((Button) findViewById(R.id.btnUnit)).setText(alUnits.get(1).sValue);
                            ((Button) findViewById(R.id.btnUnit)).setContentDescription(alUnits.get(1).sKey);
                            getBrandVendorStyles();
                        }
                    }
                }
            }
            else if (iRequestCode == SELECT_UNIT) {
                String sSelectedUnitId = data.getStringExtra("Key");
                String sSelectedUnit   = data.getStringExtra("Value");

                // A new factory keeps the brand and vendor but clears the style, POs, colors and
                // sizes, then loads styles for the new combination.
                resetFields(true, true, true, true, false, false);
                if (!sSelectedUnitId.equalsIgnoreCase("") && !sSelectedUnitId.equalsIgnoreCase("0")) {
                    ((Button) findViewById(R.id.btnUnit)).setText(sSelectedUnit);
                    ((Button) findViewById(R.id.btnUnit)).setContentDescription(sSelectedUnitId);

                    getBrandVendorStyles();
                }
            }
        }

        super.onActivityResult(iRequestCode, iResultCode, data);
    }

    /**
     * Sends nothing unless all three ids are non-empty and not "0". Only the brand and factory ids
     * are passed to the task, which posts the factory id under the "Vendor" key.
     */
    public void getBrandVendorStyles() {
        String sBrandId = ((Button) findViewById(R.id.btnBrand)).getContentDescription().toString();
        String sVendorId = ((Button) findViewById(R.id.btnVendor)).getContentDescription().toString();
        String sUnitId = ((Button) findViewById(R.id.btnUnit)).getContentDescription().toString();
        if (sBrandId.equalsIgnoreCase("") || sBrandId.equalsIgnoreCase("0") || sVendorId.equalsIgnoreCase("") || sVendorId.equalsIgnoreCase("0") || sUnitId.equalsIgnoreCase("") || sUnitId.equalsIgnoreCase("0")) {
            return;
        }

        pbLoading = ProgressBox.show(this);
        // The progress box is shown before the task starts, so the text watcher's isShowing check
        // blocks style requests until onPostExecute dismisses it.
        new GetBrandVendorStyles().execute(sBrandId, sUnitId);
    }

    public void getStylePosColorsSizes(String sStyleId) {
        String sBrandId = ((Button) findViewById(R.id.btnBrand)).getContentDescription().toString();
        // The factory button's id is read into sVendorId and posted under the "Vendor" key.
        String sVendorId = ((Button) findViewById(R.id.btnUnit)).getContentDescription().toString();

        Spinner spnrAuditStage = findViewById(R.id.spnrAuditStage);
        int iAuditStage = spnrAuditStage.getSelectedItemPosition();
        KeyValue auditStage = aaAuditStage.getItem(iAuditStage);

        pbLoading = ProgressBox.show(this);
        // The current stage code is sent as well; with no stage chosen the placeholder key "0" is
        // sent.
        new GetStylePosColorsSizes().execute(sBrandId, sVendorId, sStyleId, auditStage.getKey());
    }

    public void selectPos(final View v) {
        hideKeyboard();

        // POs exist only for a style found in alStyles, so the dialog is refused while the text
        // matches none.
        if (Common.getKey(alStyles, actvStyle.getText().toString()).equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Style first.", Toast.LENGTH_LONG).show();
            return;
        }

        // Boxes are pre-checked by comparing labels with sPos, so reopening the dialog shows the
        // earlier choice.
        boolean[] bChecked = new boolean[alPos.size()];
        final CharSequence selection[] = new CharSequence[alPos.size()];
        for (int i = 0; i < alPos.size(); i++) {
            bChecked[i] = sPos.contains(alPos.get(i).sValue);
            selection[i] = alPos.get(i).sValue;
        }

        // Every tick or untick updates sPos and calls changePos at once, so the derived colors and
        // sizes are reset on each click, not only when the dialog closes.
        DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int iItem, boolean bChecked) {
                if (bChecked) {
                    sPos.add(alPos.get(iItem).sValue);
                }
                else {
                    sPos.remove(alPos.get(iItem).sValue);
                }

                changePos();
            }
        };

        DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                changePos();
            }
        };

        // sPos is cleared first so no label is added twice, and each row is checked so the list
        // matches sPos before the button closes the dialog.
        DialogInterface.OnClickListener listenerExtra = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Mark all as selected
                sPos.clear();
                for (int i = 0; i < alPos.size(); i++) {
                    sPos.add(alPos.get(i).sValue);
                    ((AlertDialog) dialog).getListView().setItemChecked(i, true);
                }
                changePos(); // Update the UI
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogTheme));
        builder.setTitle("Select PO(s)");
        builder.setMultiChoiceItems(selection, bChecked, listener);
        // The buttons are added only for more than one PO; with one PO or none the dialog has no
        // buttons and is closed with back or by tapping outside.
        if (alPos.size() > 1) {
            builder.setPositiveButton("Select ALL", listenerExtra);
            builder.setNegativeButton("OK", listenerOk);
        }
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Updates the PO button label and rebuilds alColors from the rows for the current style and
     * the chosen POs. Colors and sizes are always cleared first, because they depend on the POs.
     */
    protected void changePos() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sPos.size(); i++) {
            // Labels are joined with " ,"; for example, the labels P1 and P2 give "P1 ,P2".
            sb.append(sPos.get(i));
            if (i < sPos.size() - 1) {
                sb.append(" ,");
            }
        }

        alColors.clear();
        sColors.clear();
        alSizes.clear();
        sSizes.clear();

        ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");
        ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

        if (sPos.size() == 0) {
            ((Button) findViewById(R.id.btnPos)).setText("Select PO(s)");
        }
        else {
            ((Button) findViewById(R.id.btnPos)).setText(sb.toString());

            // The local array hides the field of the same name, hence this.sPos. It holds the
            // chosen PO ids, which are matched against each row's sPoId.
            String sPos[] = Common.getSelectedValues(alPos, this.sPos).split(",");
            String sStyleValue  = actvStyle.getText().toString();
            String sStyleId = Common.getKey(alStyles, sStyleValue);

            // Each color is added once, in row order. Example: the rows (S1,P1,C1), (S1,P1,C2) and
            // (S1,P2,C1) with P1 and P2 chosen give colors C1 and C2.
            for (int i = 0; i < alPoColorSizes.size(); i++) {
                for (int j = 0; j < sPos.length; j++) {
                    if (!alPoColorSizes.get(i).sStyleId.equalsIgnoreCase(sStyleId)) {
                        continue;
                    }
                    if (!alPoColorSizes.get(i).sPoId.equalsIgnoreCase(sPos[j])) {
                        continue;
                    }
                    KeyValue color = new KeyValue(alPoColorSizes.get(i).sColorId, alPoColorSizes.get(i).sColor);
                    if (!Common.keyExists(alColors, color)) {
                        alColors.add(color);
                    }
                }
            }
        }
    }

    /**
     * Sizes follow from the chosen colors, except for PS, whose sizes come straight from the
     * style-pos rows, and PM, which has no sizes section; neither needs a color.
     */
    public void selectSizes(View v) {
        hideKeyboard();

        Spinner spnrAuditStage = findViewById(R.id.spnrAuditStage);
        int iAuditStage = spnrAuditStage.getSelectedItemPosition();
        KeyValue auditStage = aaAuditStage.getItem(iAuditStage);

        if (Common.getSelectedValues(alColors, this.sColors).equalsIgnoreCase("") && !auditStage.getKey().equalsIgnoreCase("PS") && !auditStage.getKey().equalsIgnoreCase("PM")) {
            Toast.makeText(getBaseContext(), "Please select the Color first.", Toast.LENGTH_LONG).show();
            return;
        }

        // Boxes are pre-checked from sSizes by label, as in the PO dialog.
        boolean[] bChecked = new boolean[alSizes.size()];
        final CharSequence selection[] = new CharSequence[alSizes.size()];
        for (int i = 0; i < alSizes.size(); i++) {
            bChecked[i] = sSizes.contains(alSizes.get(i).sValue);
            selection[i] = alSizes.get(i).sValue;
        }

        DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int iItem, boolean bChecked) {
                if (bChecked) {
                    sSizes.add(alSizes.get(iItem).sValue);
                }
                else {
                    sSizes.remove(alSizes.get(iItem).sValue);
                }

                changeSizes();
            }
        };

        DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                changeSizes();
            }
        };

        DialogInterface.OnClickListener listenerExtra = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Mark all as selected
                sSizes.clear();
                for (int i = 0; i < alSizes.size(); i++) {
                    sSizes.add(alSizes.get(i).sValue);
                    ((AlertDialog) dialog).getListView().setItemChecked(i, true);
                }
                changeSizes(); // Update the UI
            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogTheme));
        builder.setTitle("Select Size(s)");
        builder.setMultiChoiceItems(selection, bChecked, listener);
        // As with POs, the Select ALL and OK buttons appear only when there is more than one size.
        if (alSizes.size() > 1) {
            builder.setPositiveButton("Select ALL", listenerExtra);
            builder.setNegativeButton("OK", listenerOk);
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only the button label changes; nothing depends on the chosen sizes until schedule reads
     * them.
     */
    protected void changeSizes() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sSizes.size(); i++) {
            sb.append(sSizes.get(i));
            if (i < sSizes.size() - 1) {
                sb.append(" ,");
            }
        }

        if (sSizes.size() == 0) {
            ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");
        }
        else {
            ((Button) findViewById(R.id.btnSizes)).setText(sb.toString());
        }
    }

    public void selectColors(final View v) {
        hideKeyboard();

        // Colors come from the chosen POs, so the dialog is refused until at least one PO is
        // selected.
        if (Common.getSelectedValues(alPos, this.sPos).equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the PO(s) first.", Toast.LENGTH_LONG).show();
            return;
        }

        // Boxes are pre-checked from sColors by label, as in the PO dialog.
        boolean[] bChecked = new boolean[alColors.size()];
        final CharSequence selection[] = new CharSequence[alColors.size()];
        for (int i = 0; i < alColors.size(); i++) {
            bChecked[i] = sColors.contains(alColors.get(i).sValue);
            selection[i] = alColors.get(i).sValue;
        }

        DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int iItem, boolean bChecked) {
                if (bChecked) {
                    sColors.add(alColors.get(iItem).sValue);
                }
                else {
                    sColors.remove(alColors.get(iItem).sValue);
                }

                changeColors();
            }
        };

        DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                changeColors();
            }
        };

        DialogInterface.OnClickListener listenerExtra = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Mark all as selected
                sColors.clear();
                for (int i = 0; i < alColors.size(); i++) {
                    sColors.add(alColors.get(i).sValue);
                    ((AlertDialog) dialog).getListView().setItemChecked(i, true);
                }
                changeColors(); // Update the UI
            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogTheme));
        builder.setTitle("Select Color(s)");
        builder.setMultiChoiceItems(selection, bChecked, listener);
        if (alColors.size() > 1) {
            builder.setPositiveButton("Select ALL", listenerExtra);
            builder.setNegativeButton("OK", listenerOk);
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Updates the color button label and rebuilds alSizes from the rows that match the current
     * style, a chosen PO and a chosen color. Earlier size choices are always dropped.
     */
    protected void changeColors() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sColors.size(); i++) {
            sb.append(sColors.get(i));
            if (i < sColors.size() - 1) {
                sb.append(" ,");
            }
        }

        alSizes.clear();
        sSizes.clear();

        ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

        if (sColors.size() == 0) {
            ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");
        }
        else {
            ((Button) findViewById(R.id.btnColors)).setText(sb.toString());

            // Both local arrays hide the fields of the same name. They hold comma-split ids for
            // matching against each row's sPoId and sColorId.
            String[] sPos = Common.getSelectedValues(alPos, this.sPos).split(",");
            String[] sColors = Common.getSelectedValues(alColors, this.sColors).split(",");
            String sStyleValue = actvStyle.getText().toString();
            String sStyleId = Common.getKey(alStyles, sStyleValue);

            List<Size> alTempSizes = new ArrayList<>();

            // Size.equals compares size ids only, so contains keeps one entry per size id, even if
            // the same size appears under several POs or colors.
            for (int i = 0; i < alPoColorSizes.size(); i++) {
                for (int j = 0; j < sPos.length; j++) {
                    for (int k = 0; k < sColors.length; k++) {
                        if (alPoColorSizes.get(i).sStyleId.equalsIgnoreCase(sStyleId) && alPoColorSizes.get(i).sPoId.equalsIgnoreCase(sPos[j]) && alPoColorSizes.get(i).sColorId.equalsIgnoreCase(sColors[k])) {
                            Size size = new Size(alPoColorSizes.get(i).sSizeId, alPoColorSizes.get(i).sSize, alPoColorSizes.get(i).iPosition);
                            if (!alTempSizes.contains(size)) {
                                alTempSizes.add(size);
                            }
                        }
                    }
                }
            }

            // Sorting uses Size.compareTo: ascending position, then title. For example, S
            // (position 1), M (position 2) and L (position 3) list as S, M, L whatever order the
            // rows came in.
            Collections.sort(alTempSizes);

            for (int i = 0; i < alTempSizes.size(); i++) {
                alSizes.add(new KeyValue(alTempSizes.get(i).sSizeId, alTempSizes.get(i).sTitle));
            }
        }
    }

    /**
     * The current date is passed as an argument. The "AuditDate" tag is the value onDateSet checks
     * before it writes the result.
     */
    public void selectAuditDate(View view) {
        hideKeyboard();

        DialogFragment newFragment = new DatePickerFragment();

        Bundle args = new Bundle();
        args.putString("Date", sAuditDate);
        newFragment.setArguments(args);

        newFragment.show(getSupportFragmentManager(), "AuditDate");
    }

    /**
     * A static nested fragment has no reference to the activity, which is why it writes the static
     * sAuditDate and finds the button through requireActivity().
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String sDate = getArguments().getString("Date");
            // The stored "yyyy-MM-dd" string is split into year, month and day. The month is
            // lowered by 1 because DatePickerDialog counts months from zero.
            String[] sDatePieces = sDate.split("-");
            // Below API level M the dialog uses the default theme; from M on, the
            // R.style.DatePickerDialog theme is passed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return new DatePickerDialog(requireActivity(), this, Integer.valueOf(sDatePieces[0]), Integer.valueOf(sDatePieces[1]) - 1, Integer.valueOf(sDatePieces[2]));
            }
            else {
                return new DatePickerDialog(requireActivity(), R.style.DatePickerDialog, this, Integer.valueOf(sDatePieces[0]), Integer.valueOf(sDatePieces[1]) - 1, Integer.valueOf(sDatePieces[2]));
            }
        }

        /**
         * The picker's zero-based month is raised by 1 and padded, so the date is stored in the
         * same "yyyy-MM-dd" form that onCreate and ScheduleAudit use.
         */
        @Override
        public void onDateSet(DatePicker view, int iYear, int iMonth, int iDay) {
            if (getTag().toString().equalsIgnoreCase("AuditDate")) {
                sAuditDate = iYear + "-" + String.format("%02d", iMonth + 1) + "-" + String.format("%02d", iDay);
                ((Button) requireActivity().findViewById(R.id.btnAuditDate)).setText(sAuditDate);
            }
        }
    }

    /**
     * Same flow as selectAuditDate, with the "AuditTime" tag and the current "HH:mm" value.
     */
    public void selectAuditTime(View view) {
        hideKeyboard();

        DialogFragment newFragment = new TimePickerFragment();

        Bundle args = new Bundle();
        args.putString("Time", sAuditTime);
        newFragment.setArguments(args);

        newFragment.show(getSupportFragmentManager(), "AuditTime");
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String sTime = getArguments().getString("Time");
            // The stored "HH:mm" string is split into hour and minute. The false argument shows a
            // 12-hour picker, but onTimeSet still gets a 0–23 hour.
            String[] sTimePieces = sTime.split(":");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return new TimePickerDialog(requireActivity(), this, Integer.valueOf(sTimePieces[0]), Integer.valueOf(sTimePieces[1]), false);
            }
            else {
                return new TimePickerDialog(requireActivity(), R.style.TimePickerDialog, this, Integer.valueOf(sTimePieces[0]), Integer.valueOf(sTimePieces[1]), false);
            }
        }

        @Override
        public void onTimeSet(TimePicker view, int iHours, int iMinutes) {
            if (getTag().toString().equalsIgnoreCase("AuditTime")) {
                // The time is stored in 24-hour form; choosing 2:05 PM gives "14:05".
                sAuditTime = String.format("%02d", iHours) + ":" + String.format("%02d", iMinutes);
                ((Button) requireActivity().findViewById(R.id.btnAuditTime)).setText(sAuditTime);
            }
        }
    }

    /**
     * Checks connectivity, reads every field, validates them in order and starts ScheduleAudit.
     * The first failed check shows a toast and returns.
     */
    public void schedule(View v) {
        hideKeyboard();

        if (!Common.checkInternetConnection(getBaseContext())) {
            Toast.makeText(getBaseContext(), "Please connect to Internet first.", Toast.LENGTH_LONG).show();
            return;
        }

        Button btnSchedule = findViewById(R.id.btnSchedule);
        // The button stays disabled during validation and the request to block double submission.
        // Each early return and each failed response enables it again.
        btnSchedule.setEnabled(false);

        Spinner spnrAuditStage = findViewById(R.id.spnrAuditStage);
        int iAuditStage = spnrAuditStage.getSelectedItemPosition();
        KeyValue auditStage = aaAuditStage.getItem(iAuditStage);
        String sBrandId  = ((Button) findViewById(R.id.btnBrand)).getContentDescription().toString();
        String sVendorId = ((Button) findViewById(R.id.btnVendor)).getContentDescription().toString();
        String sUnitId   = ((Button) findViewById(R.id.btnUnit)).getContentDescription().toString();
        String sStyleValue  = actvStyle.getText().toString();
        String sStyleId = Common.getKey(alStyles, sStyleValue);
        String sPos = Common.getSelectedValues(alPos, this.sPos);
        String sColors = Common.getSelectedValues(alColors, this.sColors);
        String sSizes  = Common.getSelectedValues(alSizes, this.sSizes);
        Spinner spnrSampleSize = findViewById(R.id.spnrSampleSize);
        int iSampleSize = spnrSampleSize.getSelectedItemPosition();
        KeyValue sampleSize = aaSampleSize.getItem(iSampleSize);

        // The placeholder at position 0 means no stage was chosen.
        if (spnrAuditStage.getSelectedItemPosition() == 0) {
            spnrAuditStage.requestFocus();
            Toast.makeText(getBaseContext(), "Please select an Audit Stage", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        if (sBrandId.equalsIgnoreCase("0")) {
            Toast.makeText(getBaseContext(), "Please select Brand", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        if (sVendorId.equalsIgnoreCase("0")) {
            Toast.makeText(getBaseContext(), "Please select a Vendor", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        if (sUnitId.equalsIgnoreCase("0")) {
            Toast.makeText(getBaseContext(), "Please select the Factory", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        if (sStyleId.equalsIgnoreCase("")) {
            actvStyle.requestFocus();
            Toast.makeText(getBaseContext(), "Please enter/select the Style", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        // POs and colors are required except for PS and PM. Sizes are required for every stage but
        // PM, because PS gets its sizes without POs or colors.
        if (sPos.equalsIgnoreCase("") && !auditStage.getKey().equalsIgnoreCase("PS") && !auditStage.getKey().equalsIgnoreCase("PM")) {
            Toast.makeText(getBaseContext(), "Please select the PO(s)", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }
        else if (sColors.equalsIgnoreCase("") && !auditStage.getKey().equalsIgnoreCase("PS") && !auditStage.getKey().equalsIgnoreCase("PM")) {
            Toast.makeText(getBaseContext(), "Please select the Color(s)", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }
        else if (sSizes.equalsIgnoreCase("") && !auditStage.getKey().equalsIgnoreCase("PM")) {
            Toast.makeText(getBaseContext(), "Please select the Size(s)", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        // A sample size is required for every stage except PS, PM and TS, the stages whose
        // sample-size section is hidden.
        if (spnrSampleSize.getSelectedItemPosition() == 0 && !auditStage.getKey().equalsIgnoreCase("PS") && !auditStage.getKey().equalsIgnoreCase("PM") && !auditStage.getKey().equalsIgnoreCase("TS")) {
            spnrSampleSize.requestFocus();
            Toast.makeText(getBaseContext(), "Please select Sample Size", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        pbLoading = ProgressBox.show(this);
        // Eleven parameters are passed, and ScheduleAudit reads them by index, so this order must
        // match its postData lines.
        new ScheduleAudit().execute(auditStage.getKey(), sBrandId, sVendorId, sUnitId, sStyleId, sPos, sColors, sSizes, sampleSize.getKey(), sAuditDate, sAuditTime);
    }

    /**
     * A size choice built from style-pos rows. equals compares size ids, case-insensitively, and
     * contains relies on it for de-duplication.
     */
    private class Size implements Comparator<Size>, Comparable<Size> {
        protected String sSizeId;
        protected String sTitle;
        protected int iPosition;

        protected Size(String sSizeId, String sTitle, int iPosition) {
            this.sSizeId      = sSizeId;
            this.sTitle       = sTitle;
            this.iPosition    = iPosition;
        }

        @Override
        public String toString() {
            return this.sTitle;
        }

        /**
         * Ascending position, with ties broken by title. For example, L and XL both at position 1
         * give L first, since "L" sorts before "XL". Collections.sort uses this method.
         */
        @Override
        public int compareTo(Size another) {
            if (this.iPosition > another.iPosition) {
                return 1;
            }
            else if(this.iPosition < another.iPosition) {
                return -1;
            }
            return this.sTitle.compareTo(another.sTitle);
        }

        /**
         * The reverse of compareTo for position, descending, though titles still sort ascending.
         * Nothing in this class passes a Size as a Comparator.
         */
        @Override
        public int compare(Size first, Size second) {
            if (first.iPosition > second.iPosition) {
                return -1;
            }
            else if(first.iPosition < second.iPosition) {
                return 1;
            }
            return first.sTitle.compareTo(second.sTitle);
        }

        /**
         * Only the size id counts, case-insensitively; the title and position are ignored.
         */
        @Override
        public boolean equals(Object object) {
            Size another = (Size) object;
            if (this.sSizeId.equalsIgnoreCase(another.sSizeId)) {
                return true;
            }

            return false;
        }
    }

    /**
     * One row of the style-pos response. The rows are sorted once by position, so the colors and
     * sizes derived from them follow size position order.
     */
    private class PoColorSize implements Comparator<PoColorSize>, Comparable<PoColorSize> {
        protected String sStyleId;
        protected String sPoId;
        protected String sColorId;
        protected String sColor;
        protected String sSizeId;
        protected String sSize;
        protected int iPosition;

        protected PoColorSize(String sStyleId, String sPoId, String sColorId, String sColor, String sSizeId, String sSize, int iPosition) {
            this.sStyleId = sStyleId;
            this.sPoId    = sPoId;
            this.sColorId = sColorId;
            this.sColor   = sColor;
            this.sSizeId  = sSizeId;
            this.sSize    = sSize;
            this.iPosition = iPosition;
        }

        @Override
        public String toString() {
            return this.sStyleId;
        }

        /**
         * Orders by position only. Collections.sort is stable, so rows with the same position keep
         * their server order.
         */
        @Override
        public int compareTo(PoColorSize another) {
            if (this.iPosition > another.iPosition) {
                return 1;
            }
            else if(this.iPosition < another.iPosition) {
                return -1;
            }
            return 0;
        }

        @Override
        public int compare(PoColorSize first, PoColorSize second) {
            if (first.iPosition > second.iPosition) {
                return -1;
            }
            else if(first.iPosition < second.iPosition) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * A stage parsed from the "AuditStages" preference. Its code is the key in the stage spinner
     * and is sent with both requests.
     */
    private class AuditStage implements Comparator<AuditStage>, Comparable<AuditStage> {
        protected String sCode;
        protected String sName;
        protected int iPosition;

        protected AuditStage(String _sCode, String _sName, int _iPosition) {
            this.sCode = _sCode;
            this.sName = _sName;
            this.iPosition = _iPosition;
        }

        @Override
        public String toString() {
            return this.sCode;
        }

        public String getCode() {
            return this.sCode;
        }

        public String getName() {
            return this.sName;
        }

        /**
         * Ascending position; Collections.sort in onCreate uses this to order lAuditStages. Stages
         * with equal positions keep their JSON order.
         */
        @Override
        public int compareTo(AuditStage another) {
            if (this.iPosition > another.iPosition) {
                return 1;
            }
            else if(this.iPosition < another.iPosition) {
                return -1;
            }
            return 0;
        }

        @Override
        public int compare(AuditStage first, AuditStage second) {
            if (first.iPosition > second.iPosition) {
                return -1;
            }
            else if(first.iPosition < second.iPosition) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Posts the audit and, on "OK", opens TabularMode and closes this screen. doInBackground runs
     * off the main thread; onPostExecute runs on it and updates the UI.
     */
    private class ScheduleAudit extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... parameters) {
            // Connectivity is checked again because it may have dropped since schedule ran. The
            // fallback reply uses single quotes, which the org.json parser in onPostExecute
            // accepts.
            if (!Common.checkInternetConnection(getBaseContext())) {
                return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
            }

            // getDeviceId throws SecurityException when the phone-state permission is missing; the
            // catch leaves the id empty and the request still goes out.
            String sDeviceId = "";
            try {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                sDeviceId = telephonyManager.getDeviceId();
            }
            catch (SecurityException e) {}

            ContentValues postData = new ContentValues();
            // "46" is the same report type that onCreate passes to filterStages.
            postData.put("ReportType", "46");
            postData.put("AuditStage", parameters[0]);
            postData.put("Brand", parameters[1]);
            // parameters[3] is the factory id and is posted as "Vendor"; the vendor id in
            // parameters[2] is not posted.
            postData.put("Vendor", parameters[3]);
            postData.put("Style", parameters[4]);
            postData.put("Pos", parameters[5]);
            postData.put("Colors", parameters[6]);
            postData.put("Sizes", parameters[7]);
            postData.put("SampleSize", parameters[8]);
            postData.put("AuditDate", parameters[9]);
            postData.put("AuditTime", parameters[10]);
            postData.put("DeviceId", sDeviceId);

            // The raw response string is returned as is; onPostExecute parses it as JSON.
            return API.POST("quonda/schedule-audit.php", postData);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObjJson = new JSONObject(result);
                // On "OK" this screen closes. On any other status the button is enabled again so
                // the user can fix the form and retry.
                if (jsonObjJson.getString("Status").equalsIgnoreCase("OK")) {
                    Intent intent = new Intent(getApplicationContext(), TabularMode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else {
                    ((Button) findViewById(R.id.btnSchedule)).setEnabled(true);
                }
                // The server's message is shown three times in a row, as long toasts, for both
                // success and error statuses.
                for (int i = 0; i < 3; i++) {
                    Toast.makeText(getBaseContext(), jsonObjJson.getString("Message"), Toast.LENGTH_LONG).show();
                }
            }
            catch (JSONException e) {
                ((Button) findViewById(R.id.btnSchedule)).setEnabled(true);
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            // Dismissal is wrapped because the box or its window may already be gone; any
            // exception is ignored.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {}
        }
    }

    /**
     * Loads the styles for the chosen brand and factory into the auto-complete field. When the
     * screen was opened with a style id, it then starts that style's PO request.
     */
    private class GetBrandVendorStyles extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... parameters) {
            if (!Common.checkInternetConnection(getBaseContext())) {
                return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
            }

            ContentValues postData = new ContentValues();
            // parameters[1] is the factory id from getBrandVendorStyles, posted under the "Vendor"
            // key.
            postData.put("Brand", parameters[0]);
            postData.put("Vendor", parameters[1]);

            return API.POST("quonda/vendor-brand-styles.php", postData);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObjJson = new JSONObject(result);
                if (jsonObjJson.getString("Status").equalsIgnoreCase("OK")) {
                    // The list is cleared only on success; on an error status or bad JSON the old
                    // styles stay.
                    alStyles.clear();
                    JSONArray jsonArrStyles = jsonObjJson.getJSONArray("Styles");
                    for (int i = 0; i < jsonArrStyles.length(); i++) {
                        alStyles.add(new KeyValue(jsonArrStyles.getJSONObject(i).getString("id"), jsonArrStyles.getJSONObject(i).getString("name")));
                    }

                    // A new adapter is needed because StylesAdapter copies its items into
                    // tempItems when it is built, and filtering searches only that copy.
                    objAdapter = new StylesAdapter(AddSchedule.this, R.layout.actv_item, R.id.tvName, alStyles);
                    actvStyle.setAdapter(objAdapter);
                    objAdapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(getBaseContext(), jsonObjJson.getString("Message"), Toast.LENGTH_LONG).show();
                }
            }
            catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {}

            // Runs whether or not the request succeeded, so the preset style id is used once and
            // then cleared.
            if (sSearchStyleId != null && !sSearchStyleId.equalsIgnoreCase("")) {
                getStylePosColorsSizes(sSearchStyleId);
                sSearchStyleId = "";
            }
        }
    }

    /**
     * Loads the POs and style/PO/color/size rows for one style and stage. For PS it also fills the
     * size list straight from all rows.
     */
    private class GetStylePosColorsSizes extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... parameters) {
            if (!Common.checkInternetConnection(getBaseContext())) {
                return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
            }

            ContentValues postData = new ContentValues();
            postData.put("Brand", parameters[0]);
            // parameters[1] is the factory id read in getStylePosColorsSizes, still under the
            // "Vendor" key.
            postData.put("Vendor", parameters[1]);
            postData.put("Styles", parameters[2]);
            postData.put("AuditStage", parameters[3]);

            return API.POST("quonda/style-pos.php", postData);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObjJson = new JSONObject(result);
                if (jsonObjJson.getString("Status").equalsIgnoreCase("OK")) {
                    // The PO and row lists are replaced only on success. alSizes is not cleared
                    // here; the stage listener and resetFields clear it before a new style or
                    // stage is loaded.
                    alPos.clear();
                    alPoColorSizes.clear();

                    JSONArray jsonArrPos = jsonObjJson.getJSONArray("Pos");
                    for (int i = 0; i < jsonArrPos.length(); i++) {
                        alPos.add(new KeyValue(jsonArrPos.getJSONObject(i).getString("id"), jsonArrPos.getJSONObject(i).getString("name")));
                    }

                    JSONArray jsonArrPoColorSizes = jsonObjJson.getJSONArray("PoColorSizes");
                    for (int i = 0; i < jsonArrPoColorSizes.length(); i++) {
                        alPoColorSizes.add(new PoColorSize(jsonArrPoColorSizes.getJSONObject(i).getString("styleId"),
                                jsonArrPoColorSizes.getJSONObject(i).getString("poId"),
                                jsonArrPoColorSizes.getJSONObject(i).getString("colorId"),
                                jsonArrPoColorSizes.getJSONObject(i).getString("color"),
                                jsonArrPoColorSizes.getJSONObject(i).getString("sizeId"),
                                jsonArrPoColorSizes.getJSONObject(i).getString("size"),
                                jsonArrPoColorSizes.getJSONObject(i).getInt("position")));
                    }
                    // Sorting by position lets the later de-duplication keep sizes in position
                    // order.
                    Collections.sort(alPoColorSizes);

                    Spinner spnrAuditStage = findViewById(R.id.spnrAuditStage);
                    int iAuditStage = spnrAuditStage.getSelectedItemPosition();
                    KeyValue auditStage = aaAuditStage.getItem(iAuditStage);
                    // PS hides POs and colors, so its sizes are every distinct size id in the
                    // rows, sorted by position then title, the same way changeColors does it.
                    if (auditStage.getKey().equalsIgnoreCase("PS")) {
                        List<Size> alTempSizes = new ArrayList<>();
                        for (int i = 0; i < alPoColorSizes.size(); i++) {
                            String sSizeId = alPoColorSizes.get(i).sSizeId;
                            String sSize = alPoColorSizes.get(i).sSize;
                            int iPosition = alPoColorSizes.get(i).iPosition;
                            Size size = new Size(sSizeId, sSize, iPosition);
                            if (!alTempSizes.contains(size)) {
                                alTempSizes.add(size);
                            }
                        }
                        Collections.sort(alTempSizes);

                        for (int i = 0; i < alTempSizes.size(); i++) {
                            alSizes.add(new KeyValue(alTempSizes.get(i).sSizeId, alTempSizes.get(i).sTitle));
                        }
                    }
                }
                else {
                    Toast.makeText(getBaseContext(), jsonObjJson.getString("Message"), Toast.LENGTH_LONG).show();
                }
            }
            catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {}

            // A PO id from the launching intent is turned into its label and added to sPos.
            // changePos then derives the colors as if the user had ticked it.
            if (sSearchPoId != null && !sSearchPoId.equalsIgnoreCase("")) {
                sPos.add(Common.getValue(alPos, sSearchPoId));
                sSearchPoId = "";
                changePos();
            }
        }
    }

    // ==================== CUSTOM ADAPTERS ====================

    public class StylesAdapter extends ArrayAdapter<KeyValue> {
        /**
         * Backs the style auto-complete. Rows show each style's name, and filtering matches that
         * name case-insensitively anywhere in the text against tempItems, the copy taken when the
         * adapter was built.
         */
        Context context;
        int resource, textViewResourceId;
        List<KeyValue> items, tempItems, suggestions;

        public StylesAdapter(Context context, int resource, int textViewResourceId, List<KeyValue> items) {
            super(context, resource, textViewResourceId, items);
            this.context = context;
            this.resource = resource;
            this.textViewResourceId = textViewResourceId;
            this.items = items;
            // tempItems is fixed at construction, so styles added to the list later are never
            // suggested; GetBrandVendorStyles builds a new adapter for that reason.
            tempItems = new ArrayList<KeyValue>(items);
            suggestions = new ArrayList<KeyValue>();
        }

        /**
         * Reuses convertView when given and always inflates R.layout.actv_item, whatever resource
         * was passed in.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.actv_item, parent, false);
            }
            KeyValue orgItem = items.get(position);
            if (orgItem != null) {
                TextView lblName = view.findViewById(R.id.tvName);
                if (lblName != null)
                    lblName.setText(orgItem.sValue);
            }
            return view;
        }

        /**
         * The custom filter replaces ArrayAdapter's own, so the suggestions come from tempItems
         * and not from the list shown.
         */
        @Override
        public Filter getFilter() {
            return styleFilter;
        }

        Filter styleFilter = new Filter() {
            // Picking a suggestion writes the style name into the field, and the text watcher then
            // finds the style id from that name.
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                KeyValue style = (KeyValue) resultValue;
                return style.sValue;
            }

            // Filter runs this on a worker thread; a null constraint returns empty results, which
            // publishResults ignores.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                if (constraint != null) {
                    // Each pass fills a list of its own, so a later pass never changes the list an
                    // earlier pass handed to publishResults.
                    suggestions = new ArrayList<KeyValue>();
                    for (KeyValue style : tempItems) {
                        if (style.sValue.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            suggestions.add(style);
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                } else {
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // This pass's suggestions list is read from results.values before results is
                // null-checked; when a filter pass yields no matches the adapter keeps its
                // previous rows instead of being cleared.
                List<KeyValue> filterList = (ArrayList<KeyValue>) results.values;
                if (results != null && results.count > 0) {
                    // ArrayAdapter keeps the list it was given, so clear() and add() rewrite
                    // alStyles itself. After filtering, alStyles holds only the current
                    // suggestions, and Common.getKey searches only those.
                    clear();
                    for (KeyValue style : filterList) {
                        add(style);
                        notifyDataSetChanged();
                    }
                }
            }
        };
    }
}
