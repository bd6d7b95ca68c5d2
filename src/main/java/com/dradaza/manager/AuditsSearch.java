/*
 * Builds an audit search form from option lists cached in the UserInfo preferences, lets the user
 * pick filters, and hands them to Dashboard as intent extras. onCreate parses those lists into
 * spinner adapters and plain lists. Vendor, factory and brand are chosen in SearchableList
 * screens, and the returned key is kept on each button. Stages, report types and results are
 * chosen in multi-choice dialogs that record display names, and both dates come from one shared
 * date dialog steered by sDateControl. searchAudits reads the buttons, spinners and fields, turns
 * the chosen names back into comma-separated keys, and starts Dashboard.
 */
package com.dradaza.manager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AuditsSearch extends HeaderFooter {

    /**
     * Id passed to showDialog. onCreateDialog builds the date picker only for this id and returns
     * null for any other.
     */
    private static final int DATE_DIALOG_ID = 11111;
    /**
     * Request codes for the picker screens. onActivityResult uses them to tell which button the
     * returned Key and Value belong to, so each must differ from the others.
     */
    private static final int SELECT_UNIT = 33333;
    private static final int SELECT_VENDOR = 22222;
    private static final int SELECT_BRAND = 44444;

    /**
     * Filter values sent to Dashboard. onCreate sets most of them to empty, and searchAudits
     * overwrites every one of them before they are used.
     */
    private String sCountry;
    private String sVendor;
    private String sUnit;
    private String sBrand;
    private String sDefectRate;
    private String sAuditor;
    private String sAuditorType;
    private String sAuditCode;
    /**
     * Read in onCreate from saved state or the launching intent, and written back in
     * onSaveInstanceState. They change otherwise only when searchAudits runs.
     */
    private String sPo;
    private String sStyle;
    private String sReportType;
    private String sAuditStage;
    private String sAuditResult;

    /**
     * Option lists handed to SearchableList. alUnits starts with only the all-factories entry and
     * is rebuilt for each picked vendor from lVendorUnits, using alVendorUnits to map a vendor key
     * to its filter value.
     */
    private ArrayList<KeyValue> alVendors = new ArrayList<KeyValue>();
    private ArrayList<KeyValue> alUnits = new ArrayList<KeyValue>();
    private ArrayList<KeyValue> alVendorUnits = new ArrayList<KeyValue>();
    private ArrayList<KeyValue> alBrands = new ArrayList<KeyValue>();
    /**
     * Stages parsed from JSON and sorted by position, then copied into alAuditStage as code and
     * name pairs.
     */
    private List<AuditStage> lAuditStages = new ArrayList<AuditStage>();
    private List<KeyValue> lVendorUnits = new ArrayList<KeyValue>();

    private ArrayAdapter<KeyValue> aaCountry;
    private ArrayAdapter<KeyValue> aaDefectRate;
    private ArrayAdapter<KeyValue> aaAuditor;
    private ArrayAdapter<KeyValue> aaAuditorType;
    /**
     * Each all-options list, with the code or id as key and the display name as value, is paired
     * with a list of chosen display names below. The dialogs work on names, and searchAudits maps
     * them back to keys.
     */
    protected ArrayList<KeyValue> alAuditStage = new ArrayList<KeyValue>();
    protected ArrayList<KeyValue> alReportType = new ArrayList<KeyValue>();
    protected ArrayList<KeyValue> alAuditResult = new ArrayList<KeyValue>();
    protected ArrayList<String> alAuditStages = new ArrayList<String>();
    protected ArrayList<String> alReportTypes = new ArrayList<String>();
    protected ArrayList<String> alAuditResults = new ArrayList<String>();

    /**
     * Dates kept as yyyy-MM-dd. Empty means no date is set, and the picker then opens on today.
     */
    private String sFromDate = "";
    private String sToDate = "";

    /**
     * Holds FromDate or ToDate so the shared date dialog and setDate know which button to fill. It
     * is set just before showDialog.
     */
    private String sDateControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audits_search);
        if (App.sUser.equalsIgnoreCase("")) finish();

        ((ImageView) findViewById(R.id.ivAuditsSearch)).setImageResource(R.drawable.audits_search2);

        // After a restart the saved Po and Style take priority over the intent, so the restored
        // values are the ones saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            sPo = savedInstanceState.getString("Po");
            sStyle = savedInstanceState.getString("Style");
        } else {
            Intent intent = getIntent();
            sPo = intent.getStringExtra("Po");
            sStyle = intent.getStringExtra("Style");
        }

        // Only when neither Style nor PO was passed in are both dates seeded with today and the
        // buttons labelled Any Date. That label has no dash, so searchAudits still sends empty
        // dates unless the user picks both; the seeded values only set where the picker opens.
        if (sStyle == null || sStyle.equalsIgnoreCase("")) {
            if (sPo == null || sPo.equalsIgnoreCase("")) {

                Calendar c = Calendar.getInstance();
                // Calendar months are zero-based, hence the +1. %02d pads to two digits, so month
                // 3, day 7 gives yyyy-03-07.
                sFromDate = c.get(Calendar.YEAR) + "-" + String.format("%02d", c.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
                sToDate = c.get(Calendar.YEAR) + "-" + String.format("%02d", c.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", c.get(Calendar.DAY_OF_MONTH));

                ((Button) findViewById(R.id.btnFromDate)).setText("Any Date");
                ((Button) findViewById(R.id.btnToDate)).setText("Any Date");
            }
        }

        Spinner spnrCountry = (Spinner) findViewById(R.id.spnrCountry);
        Spinner spnrDefectRate = (Spinner) findViewById(R.id.spnrDefectRate);
        Spinner spnrAuditor = (Spinner) findViewById(R.id.spnrAuditor);
        Spinner spnrAuditorType = (Spinner) findViewById(R.id.spnrAuditorType);

        // Each spinner adapter uses the app's spinner layout for the closed view and the platform
        // drop-down layout for the open list.
        aaCountry = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aaDefectRate = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaDefectRate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aaAuditor = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaAuditor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aaAuditorType = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaAuditorType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Option lists cached in the UserInfo preferences. A missing key gives an empty string,
        // which is handed to the parsers as is.
        SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String sCountries = sp.getString("Countries", "");
        String sVendors = sp.getString("Vendors", "");
        String sUnits = sp.getString("Units", "");
        String sVendorUnits = sp.getString("VendorUnits", "");
        String sBrands = sp.getString("Brands", "");
        String sReportTypes = sp.getString("Reports","");
        String sAuditStages = sp.getString("AuditStages","");
        String sAuditResults = sp.getString("Results","");
        String sDefectRates = sp.getString("DefectRates", "");
        String sAuditors = sp.getString("Auditors", "");
        String sAuditorTypes = sp.getString("AuditorTypes", "");

        // Both brand placeholders share key 0, so picking either one sends Brand as 0. The spinner
        // placeholders use empty keys instead, and searchAudits sends those empty keys unchanged.
        alBrands.add(new KeyValue("0", "Select Brand"));
        alBrands.add(new KeyValue("0", "All Brands"));
        alBrands.addAll(KeyValue.sort(sBrands));
        aaCountry.add(new KeyValue("", "All Countries"));
        aaCountry.addAll(KeyValue.sort(sCountries));
        alVendors.add(new KeyValue("0", "All Vendors"));
        alVendors.addAll(KeyValue.sort(sVendors));
        alUnits.add(new KeyValue("0", "All Factories"));
        // lVendorUnits holds every factory. alVendorUnits maps vendor keys to the value used to
        // filter that list in onActivityResult.
        lVendorUnits = KeyValue.sort(sUnits);
        alVendorUnits.addAll(KeyValue.list(sVendorUnits));
        // Report types arrive as a JSON array of objects with id and name. A parse error ends the
        // loop, keeps any types read before it, and is otherwise ignored; an empty stored string
        // is not valid JSON, so it leaves no types.
        try {
            JSONArray arrayReports = new JSONArray(sReportTypes);
            for (int i = 0; i < arrayReports.length(); i++) {
                String sId = arrayReports.getJSONObject(i).getString("id");
                String sName = arrayReports.getJSONObject(i).getString("name");
                alReportType.add(new KeyValue(sId, sName));
            }
            // Sorted by KeyValue's own ordering, which sets the order of the dialog's checkboxes.
            Collections.sort(alReportType);
        } catch (JSONException e) {
        }
        // Each stage carries a position, and the list is sorted by it ascending through
        // AuditStage.compareTo before copying. The dialog therefore lists stages in position order
        // rather than JSON order. Stages with equal positions keep their JSON order, because
        // Collections.sort is stable.
        try {
            JSONArray arrayAuditStages = new JSONArray(sAuditStages);
            for (int i = 0; i < arrayAuditStages.length(); i++) {
                String sCode = arrayAuditStages.getJSONObject(i).getString("code");
                String sName = arrayAuditStages.getJSONObject(i).getString("name");
                int iPos = arrayAuditStages.getJSONObject(i).getInt("position");
                lAuditStages.add(new AuditStage(sCode, sName, iPos));
            }
            Collections.sort(lAuditStages);
            for (int i = 0; i < lAuditStages.size(); i++) {
                alAuditStage.add(new KeyValue(lAuditStages.get(i).getCode(), lAuditStages.get(i).getName()));
            }
        } catch (JSONException e) {
        }
        alAuditResult.addAll(KeyValue.sort(sAuditResults));

        aaDefectRate.add(new KeyValue("", "Any DR"));
        aaDefectRate.addAll(KeyValue.sort(sDefectRates));
        aaAuditor.add(new KeyValue("", "Any Auditor"));
        aaAuditor.addAll(KeyValue.sort(sAuditors));
        aaAuditorType.add(new KeyValue("", "Any Auditor Type"));
        aaAuditorType.addAll(KeyValue.sort(sAuditorTypes));

        // Each of these spinners holds one placeholder, so a count above 1 means at least one real
        // choice and the row is shown. The report-type list has no placeholder, so its row needs
        // two types.
        if (aaAuditor.getCount() > 1) ((TableRow) findViewById(R.id.trAuditor)).setVisibility(TableRow.VISIBLE);
        if (aaAuditorType.getCount() > 1) ((TableRow) findViewById(R.id.trAuditorType)).setVisibility(TableRow.VISIBLE);
        if (alReportType.size() > 1) ((TableRow) findViewById(R.id.trReportTypes)).setVisibility(TableRow.VISIBLE);

        spnrCountry.setAdapter(aaCountry);
        spnrDefectRate.setAdapter(aaDefectRate);
        spnrAuditor.setAdapter(aaAuditor);
        spnrAuditorType.setAdapter(aaAuditorType);

        // Empty here means no filter. All of these are reassigned in searchAudits.
        sCountry = "";
        sVendor = "";
        sUnit = "";
        sBrand = "";
        sDefectRate = "";
        sReportType = "";
        sAuditStage = "";
        sAuditResult = "";

        ((EditText) findViewById(R.id.etStyle)).setOnKeyListener(new EditText.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchAudits(null);
                    return true;
                }
                return false;
            }
        });

        // Keeps the soft keyboard hidden when the screen opens, even though the form has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only Po and Style are saved. They hold the values from launch or from the last
        // searchAudits, not what is currently typed in the fields.
        outState.putString("Po", sPo);
        outState.putString("Style", sStyle);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on each resume, so a screen left in the background closes once App.sUser
        // is empty. A missing connection only shows a warning, and the form stays usable.
        if (App.sUser.equalsIgnoreCase("")) finish();
        if (!Common.checkInternetConnection(getBaseContext())) Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
    }

    /**
     * Each picker button keeps the chosen key in its content description, which is passed as
     * Selected and later read by searchAudits. The button therefore needs a content description
     * from the start, or toString has nothing to call on.
     */
    public void selectBrand(View v) {
        Intent intent = new Intent(getApplicationContext(), SearchableList.class);
        intent.putParcelableArrayListExtra("List", alBrands);
        intent.putExtra("Selected", ((Button) findViewById(R.id.btnBrand)).getContentDescription().toString());
        startActivityForResult(intent, SELECT_BRAND);
    }

    public void selectVendor(View v) {
        Intent intent = new Intent(getApplicationContext(), SearchableList.class);
        intent.putParcelableArrayListExtra("List", alVendors);
        intent.putExtra("Selected", ((Button) findViewById(R.id.btnVendor)).getContentDescription().toString());
        startActivityForResult(intent, SELECT_VENDOR);
    }

    public void selectUnit(View v) {
        // Key 0 is the All Vendors entry. Factories are listed per vendor, so a real vendor must
        // be chosen first, and alUnits is filled only in onActivityResult.
        if (((Button) findViewById(R.id.btnVendor)).getContentDescription().toString().equalsIgnoreCase("0")) {
            Toast.makeText(getBaseContext(), "Please select the Vendor first.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(getApplicationContext(), SearchableList.class);
        intent.putParcelableArrayListExtra("List", alUnits);
        intent.putExtra("Selected", ((Button) findViewById(R.id.btnUnit)).getContentDescription().toString());
        startActivityForResult(intent, SELECT_UNIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves all buttons and lists as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_VENDOR) {
                String sKey = data.getStringExtra("Key");
                String sValue = data.getStringExtra("Value");
                // The factory list is rebuilt from these two placeholders on every vendor result,
                // before the key is checked.
                alUnits.clear();
                alUnits.add(new KeyValue("", "Select Factory"));
                alUnits.add(new KeyValue("0", "All Factories"));
                // An empty key means nothing was picked, and the button keeps its previous text
                // and key. A picked vendor sets the factory back to all of its factories.
                if (!sKey.equalsIgnoreCase("")) {
                    ((Button) findViewById(R.id.btnVendor)).setText(sValue);
                    ((Button) findViewById(R.id.btnVendor)).setContentDescription(sKey);
                    ((Button) findViewById(R.id.btnUnit)).setText("All Factories");
                    ((Button) findViewById(R.id.btnUnit)).setContentDescription("0");
                    // The vendor's entry in alVendorUnits gives the value that KeyValue.filter
                    // matches against the full factory list. With no entry, the list holds only
                    // the two placeholders.
                    KeyValue kv = KeyValue.findByKey(sKey, alVendorUnits);
                    if (kv != null) {
                        alUnits.addAll(KeyValue.filter(lVendorUnits, kv.getValue()));
                    }
                }
            } else if (requestCode == SELECT_UNIT) {
                String sKey = data.getStringExtra("Key");
                String sValue = data.getStringExtra("Value");
                if (!sKey.equalsIgnoreCase("")) {
                    ((Button) findViewById(R.id.btnUnit)).setText(sValue);
                    ((Button) findViewById(R.id.btnUnit)).setContentDescription(sKey);
                }
            } else if (requestCode == SELECT_BRAND) {
                String sKey = data.getStringExtra("Key");
                String sValue = data.getStringExtra("Value");
                if (!sKey.equalsIgnoreCase("")) {
                    ((Button) findViewById(R.id.btnBrand)).setText(sValue);
                    ((Button) findViewById(R.id.btnBrand)).setContentDescription(sKey);
                }
            }
        }
    }

    public void selectAuditStages(View v) {

        // bChecked and sData line up by index with alAuditStage. A box is ticked when its name is
        // already chosen, so reopening the dialog shows earlier picks.
        boolean[] bChecked = new boolean[alAuditStage.size()];
        String[] sData = new String[alAuditStage.size()];
        for (int i = 0; i < alAuditStage.size(); i++) {
            bChecked[i] = alAuditStages.contains(alAuditStage.get(i).sValue);
            sData[i] = alAuditStage.get(i).sValue;
        }

        // Each tick updates alAuditStages at once and refreshes the button. The dialog has no OK
        // or Cancel, so closing it keeps every change. Names are stored rather than codes, and
        // remove drops only the first equal name.
        DialogInterface.OnMultiChoiceClickListener onMultiClick = new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialogInterface, int item, boolean state) {
                if (state) alAuditStages.add(alAuditStage.get(item).sValue);
                else alAuditStages.remove(alAuditStage.get(item).sValue);
                changeSelectedStages();
            }
        };

        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle("Select Audit Stages");
        builder.setMultiChoiceItems(sData, bChecked, onMultiClick);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Joins the chosen names with a comma and space in the order they were ticked, so Final then
     * Inline gives Final, Inline. With none chosen the button reads All Stages, and searchAudits
     * sends an empty stage filter.
     */
    protected void changeSelectedStages() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < alAuditStages.size(); i++) {
            sb.append(alAuditStages.get(i));
            if (i < (alAuditStages.size() - 1)) sb.append(", ");
        }
        if (alAuditStages.size() == 0) {
            ((Button) findViewById(R.id.btnAuditStage)).setText("All Stages");
        } else {
            ((Button) findViewById(R.id.btnAuditStage)).setText(sb.toString());
        }
    }

    /**
     * Same pattern as selectAuditStages, over alReportType and the chosen names in alReportTypes.
     */
    public void selectReportTypes(View v) {

        boolean[] bChecked = new boolean[alReportType.size()];
        String[] sData = new String[alReportType.size()];
        for (int i = 0; i < alReportType.size(); i++) {
            bChecked[i] = alReportTypes.contains(alReportType.get(i).sValue);
            sData[i] = alReportType.get(i).sValue;
        }

        DialogInterface.OnMultiChoiceClickListener onMultiClick = new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialogInterface, int item, boolean state) {
                if (state) alReportTypes.add(alReportType.get(item).sValue);
                else alReportTypes.remove(alReportType.get(item).sValue);
                changeSelectedTypes();
            }
        };

        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle("Select Report Types");
        builder.setMultiChoiceItems(sData, bChecked, onMultiClick);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Same joining as changeSelectedStages. With no selection the button shows All Types.
     */
    protected void changeSelectedTypes() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < alReportTypes.size(); i++) {
            sb.append(alReportTypes.get(i));
            if (i < (alReportTypes.size() - 1)) sb.append(", ");
        }
        if (alReportTypes.size() == 0) {
            ((Button) findViewById(R.id.btnReportType)).setText("All Types");
        } else {
            ((Button) findViewById(R.id.btnReportType)).setText(sb.toString());
        }
    }

    /**
     * Same pattern over alAuditResult, whose entries come from KeyValue.sort of the stored Results
     * string.
     */
    public void selectAuditResults(View v) {

        boolean[] bChecked = new boolean[alAuditResult.size()];
        String[] sData = new String[alAuditResult.size()];
        for (int i = 0; i < alAuditResult.size(); i++) {
            bChecked[i] = alAuditResults.contains(alAuditResult.get(i).sValue);
            sData[i] = alAuditResult.get(i).sValue;
        }

        DialogInterface.OnMultiChoiceClickListener onMultiClick = new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialogInterface, int item, boolean state) {
                if (state) alAuditResults.add(alAuditResult.get(item).sValue);
                else alAuditResults.remove(alAuditResult.get(item).sValue);
                changeSelectedResults();
            }
        };

        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle("Select Audit Results");
        builder.setMultiChoiceItems(sData, bChecked, onMultiClick);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Same joining as changeSelectedStages. With no selection the button shows All Results.
     */
    protected void changeSelectedResults() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < alAuditResults.size(); i++) {
            sb.append(alAuditResults.get(i));
            if (i < (alAuditResults.size() - 1)) sb.append(", ");
        }
        if (alAuditResults.size() == 0) {
            ((Button) findViewById(R.id.btnAuditResult)).setText("All Results");
        } else {
            ((Button) findViewById(R.id.btnAuditResult)).setText(sb.toString());
        }
    }

    /**
     * sDateControl must be set before showDialog, because the dialog and setDate read it to choose
     * the date and the button.
     */
    public void setFromDate(View v) {
        sDateControl = "FromDate";
        showDialog(DATE_DIALOG_ID);
    }

    public void setToDate(View v) {
        sDateControl = "ToDate";
        showDialog(DATE_DIALOG_ID);
    }

    /**
     * With this Activity dialog API, onCreateDialog runs on the first showDialog for an id, and
     * later calls reuse that dialog. Its starting date therefore comes from whichever button
     * opened it first.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                String sDate = "";
                if (sDateControl.equalsIgnoreCase("FromDate")) {
                    sDate = sFromDate;
                } else {
                    sDate = sToDate;
                }
                // The stored date must be in yyyy-MM-dd form; the middle part is turned back into
                // the picker's zero-based month, so "03" becomes 2. With no date set, the picker
                // opens on today.
                if (sDate.equalsIgnoreCase("")) {
                    Calendar c = Calendar.getInstance();
                    sDate = c.get(Calendar.YEAR) + "-" + String.format("%02d", c.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
                }
                String[] sTemp = sDate.split("-");
                // From API 23 the constructor with the DatePickerDialog style is used, while
                // earlier releases get the default theme. Both receive the same date and the
                // setDate listener.
                if (Build.VERSION.SDK_INT < 23)
                    return new DatePickerDialog(this, setDate, Integer.valueOf(sTemp[0]).intValue(), Integer.valueOf(sTemp[1]).intValue() - 1, Integer.valueOf(sTemp[2]).intValue());
                else
                    return new DatePickerDialog(this, R.style.DatePickerDialog, setDate, Integer.valueOf(sTemp[0]).intValue(), Integer.valueOf(sTemp[1]).intValue() - 1, Integer.valueOf(sTemp[2]).intValue());
            default:
                break;
        }
        return null;
    }

    /**
     * Writes the picked date back as yyyy-MM-dd, so monthOfYear 0 and day 5 give -01-05 after the
     * year. It also shows the date on the matching button, where searchAudits reads it.
     */
    private DatePickerDialog.OnDateSetListener setDate = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (sDateControl.equalsIgnoreCase("FromDate")) {
                sFromDate = year + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth);
                ((Button) findViewById(R.id.btnFromDate)).setText(sFromDate);
            } else if (sDateControl.equalsIgnoreCase("ToDate")) {
                sToDate = year + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth);
                ((Button) findViewById(R.id.btnToDate)).setText(sToDate);
            }
        }
    };

    /**
     * Gathers every filter into extras and opens Dashboard. This screen is not finished, so it
     * stays behind Dashboard.
     */
    public void searchAudits(View v) {
        // A date filter is used only when both buttons show a date. Any Date has no dash, so if
        // either button is unset, both dates are sent empty.
        if (((Button) findViewById(R.id.btnFromDate)).getText().toString().contains("-") && ((Button) findViewById(R.id.btnToDate)).getText().toString().contains("-")) {
            sFromDate = ((Button) findViewById(R.id.btnFromDate)).getText().toString();
            sToDate = ((Button) findViewById(R.id.btnToDate)).getText().toString();
        } else {
            sFromDate = "";
            sToDate = "";
        }
        // Spinner filters send the key of the selected entry, so a placeholder gives an empty
        // string.
        sCountry = aaCountry.getItem(((Spinner) findViewById(R.id.spnrCountry)).getSelectedItemPosition()).getKey().toString();
        // Vendor, Unit and Brand are the keys kept in the buttons' content descriptions, where 0
        // stands for all.
        sVendor = ((Button) findViewById(R.id.btnVendor)).getContentDescription().toString();
        sUnit = ((Button) findViewById(R.id.btnUnit)).getContentDescription().toString();
        sBrand = ((Button) findViewById(R.id.btnBrand)).getContentDescription().toString();
        sDefectRate = aaDefectRate.getItem(((Spinner) findViewById(R.id.spnrDefectRate)).getSelectedItemPosition()).getKey().toString();
        sAuditor = aaAuditor.getItem(((Spinner) findViewById(R.id.spnrAuditor)).getSelectedItemPosition()).getKey().toString();
        sAuditorType = aaAuditorType.getItem(((Spinner) findViewById(R.id.spnrAuditorType)).getSelectedItemPosition()).getKey().toString();
        sAuditCode = ((EditText) findViewById(R.id.etAuditCode)).getText().toString();
        // Po and Style are overwritten from the fields here, so a later onSaveInstanceState saves
        // these values.
        sPo = ((EditText) findViewById(R.id.etPo)).getText().toString();
        sStyle = ((EditText) findViewById(R.id.etStyle)).getText().toString();
        sReportType = "";
        sAuditStage = "";
        sAuditResult = "";
        // Chosen names are mapped back to their keys and joined with commas, without spaces. Every
        // option whose name matches, ignoring case, is added. If stages Final and Inline have
        // codes F and I, ticking Final then Inline gives F,I.
        for (int i = 0; i < alAuditStages.size(); i++) {
            for (int j = 0; j < alAuditStage.size(); j++) {
                if (alAuditStage.get(j).sValue.equalsIgnoreCase(alAuditStages.get(i))) {
                    if (!sAuditStage.equalsIgnoreCase("")) sAuditStage += ",";
                    sAuditStage += alAuditStage.get(j).sKey;
                }
            }
        }
        for (int i = 0; i < alReportTypes.size(); i++) {
            for (int j = 0; j < alReportType.size(); j++) {
                if (alReportType.get(j).sValue.equalsIgnoreCase(alReportTypes.get(i))) {
                    if (!sReportType.equalsIgnoreCase("")) sReportType += ",";
                    sReportType += alReportType.get(j).sKey;
                }
            }
        }
        for (int i = 0; i < alAuditResults.size(); i++) {
            for (int j = 0; j < alAuditResult.size(); j++) {
                if (alAuditResult.get(j).sValue.equalsIgnoreCase(alAuditResults.get(i))) {
                    if (!sAuditResult.equalsIgnoreCase("")) sAuditResult += ",";
                    sAuditResult += alAuditResult.get(j).sKey;
                }
            }
        }

        Intent i = new Intent(getApplicationContext(), Dashboard.class);
        i.putExtra("FromDate", sFromDate);
        i.putExtra("ToDate", sToDate);
        i.putExtra("Country", sCountry);
        i.putExtra("Vendor", sVendor);
        i.putExtra("Unit", sUnit);
        i.putExtra("Brand", sBrand);
        i.putExtra("DefectRate", sDefectRate);
        i.putExtra("Auditor", sAuditor);
        // The auditor-type key is sent under the extra name AuditorId.
        i.putExtra("AuditorId", sAuditorType);
        i.putExtra("AuditCode", sAuditCode);
        i.putExtra("Po", sPo);
        i.putExtra("Style", sStyle);
        i.putExtra("ReportType", sReportType);
        i.putExtra("AuditStage", sAuditStage);
        i.putExtra("AuditResult", sAuditResult);
        i.putExtra("AuditsSearch", "Y");
        startActivity(i);

    }

    /**
     * One audit stage from the stored JSON. Only compareTo is used, by the sort in onCreate.
     */
    private class AuditStage implements Comparator<AuditStage>, Comparable<AuditStage> {

        protected String sCode;
        protected String sName;
        protected int iPosition;

        protected AuditStage(String _sCode, String _sName, int _iPosition) {
            sCode = _sCode;
            sName = _sName;
            iPosition = _iPosition;
        }

        public String toString() {
            return sCode;
        }

        public String getCode() {
            return sCode;
        }

        public String getName() {
            return sName;
        }

        /**
         * Orders stages by position ascending, so lower positions come first.
         */
        @Override
        public int compareTo(AuditStage other) {
            if (this.iPosition > other.iPosition) return 1;
            else if (this.iPosition < other.iPosition) return -1;
            return 0;
        }

        /**
         * Orders stages by position descending, the reverse of compareTo. The sort in onCreate
         * does not use it.
         */
        @Override
        public int compare(AuditStage o1, AuditStage o2) {
            if (o1.iPosition > o2.iPosition) return -1;
            else if (o1.iPosition < o2.iPosition) return 1;
            return 0;
        }

    }

}
