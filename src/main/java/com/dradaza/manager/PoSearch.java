/*
 * Collects purchase-order search filters and opens PoSearchResults with them as intent extras.
 * Brand, vendor and factory lists are read from the "UserInfo" preferences. Each list opens in
 * SearchableList for a result, and the chosen key is kept in the matching button's content
 * description. searchPos reads the keys back from there. Picking a vendor rebuilds the factory
 * choices from that vendor's entry. A date range comes from a SublimePickerFragment through
 * mFragmentCallback, and searchPos validates the combination of filters before launching the
 * results.
 */
package com.dradaza.manager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PoSearch extends HeaderFooter {

    /**
     * Request codes that onActivityResult uses to tell which picker is returning.
     */
    private static final int SELECT_BRAND	= 11111;
    private static final int SELECT_VENDOR	= 22222;
    private static final int SELECT_UNIT	= 33333;

    private ArrayList<KeyValue> alVendors = new ArrayList<KeyValue>();

    /**
     * Factory choices for the current vendor: the two fixed entries plus the vendor's factories,
     * rebuilt on every vendor result.
     */
    private ArrayList<KeyValue> alUnits = new ArrayList<KeyValue>();

    /**
     * One entry per vendor, looked up by vendor key; its value is passed to KeyValue.filter to
     * pick that vendor's factories.
     */
    private ArrayList<KeyValue> alVendorUnits = new ArrayList<KeyValue>();

    private ArrayList<KeyValue> alBrands = new ArrayList<KeyValue>();

    /**
     * Every factory from preferences, sorted; the source from which alUnits is filtered.
     */
    private List<KeyValue> lVendorUnits = new ArrayList<KeyValue>();

    /**
     * Set to today in onCreate, but searchPos clears both before use, so only a chosen date range
     * gives them a value.
     */
    private String sFromDate = "", sToDate = "";
    private String sVendor = "", sUnit = "", sBrand = "";

    /**
     * A null range means no date filter; searchPos uses this both to allow a search and to require
     * extra filters.
     */
    private SelectedDate objDateRange = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.po_search);

        if(App.sUser.equalsIgnoreCase("")) finish();

        ((ImageView)findViewById(R.id.ivPoSearch)).setImageResource(R.drawable.po_search2);

        Calendar calendar = Calendar.getInstance();

        // Calendar.MONTH counts from 0, hence the +1; zero padding makes month 2 print as "03" in
        // the yyyy-MM-dd form.
        sFromDate = calendar.get(Calendar.YEAR) + "-" + String.format("%02d", (calendar.get(Calendar.MONTH)+1)) + "-" + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
        sToDate = calendar.get(Calendar.YEAR) + "-" + String.format("%02d", (calendar.get(Calendar.MONTH)+1)) + "-" + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));

        SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
        String sBrands = prefs.getString("Brands", "");
        String sVendors = prefs.getString("Vendors", "");
        String sUnits = prefs.getString("Units", "");
        String sVendorUnits = prefs.getString("VendorUnits", "");

        // Both brand entries use key "0", which searchPos treats as no brand chosen.
        alBrands.add(new KeyValue("0", "Select Brand"));
        alBrands.add(new KeyValue("0", "All Brands"));
        alBrands.addAll(KeyValue.sort(sBrands));

        // The vendor placeholder has key "", which onActivityResult ignores. "All Vendors" has key
        // "0", which counts as no vendor in searchPos and blocks selectUnit.
        alVendors.add(new KeyValue("", "Select Vendor"));
        alVendors.add(new KeyValue("0", "All Vendors"));
        alVendors.addAll(KeyValue.sort(sVendors));

        alUnits.add(new KeyValue("", "Select Factory"));
        alUnits.add(new KeyValue("0", "All Factories"));
        // alUnits gets only the fixed entries here; its factories are added once a vendor is
        // picked.
        alVendorUnits.addAll(KeyValue.list(sVendorUnits));

        lVendorUnits = KeyValue.sort(sUnits);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Use the system Holo radio button drawable
        int resId = Resources.getSystem().getIdentifier("btn_radio_holo_light", "drawable", "android");
        ((RadioButton) findViewById(R.id.rbGacDate)).setButtonDrawable(resId);
        ((RadioButton) findViewById(R.id.rbPoDate)).setButtonDrawable(resId);
    }

    @Override
    protected void onResume() {

        super.onResume();

        if(App.sUser.equalsIgnoreCase("")) finish();

        // If No Internet
        if(!Common.checkInternetConnection(this.getBaseContext())) {
            // Show the "No Internet" message
            Toast.makeText(this.getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
        }
    }

    public void selectBrand(View view) {

        Intent objSelectBrand = new Intent(getApplicationContext(), SearchableList.class);

        // Send the list of Brands for selection
        objSelectBrand.putParcelableArrayListExtra("List", alBrands);
        // The current key goes along so SearchableList receives the present choice.
        objSelectBrand.putExtra("Selected", ((Button)findViewById(R.id.btnBrand)).getContentDescription().toString());

        startActivityForResult(objSelectBrand, SELECT_BRAND);
    }

    public void selectVendor(View view) {

        Intent objSelectVendor = new Intent(getApplicationContext(), SearchableList.class);

        // Send the list of Vendors for selection
        objSelectVendor.putParcelableArrayListExtra("List", alVendors);
        objSelectVendor.putExtra("Selected", ((Button)findViewById(R.id.btnVendor)).getContentDescription().toString());

        startActivityForResult(objSelectVendor, SELECT_VENDOR);
    }

    public void selectUnit(View view) {

        // Key "0" means no vendor or "All Vendors"; alUnits would then hold only the two fixed
        // entries.
        if(((Button)findViewById(R.id.btnVendor)).getContentDescription().toString().equalsIgnoreCase("0")) {
            Toast.makeText(getBaseContext(), "Please select the Vendor first.", Toast.LENGTH_LONG).show();
            return;
        }

        Intent objSelectUnit = new Intent(getApplicationContext(), SearchableList.class);

        // Send the list of Units for selection
        objSelectUnit.putParcelableArrayListExtra("List", alUnits);
        objSelectUnit.putExtra("Selected", ((Button)findViewById(R.id.btnUnit)).getContentDescription().toString());

        startActivityForResult(objSelectUnit, SELECT_UNIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // If result from SearchableList
        if (resultCode == RESULT_OK) {

            // If result for Vendor
            if(requestCode == SELECT_VENDOR) {

                String sKey = data.getStringExtra("Key");
                String sValue = data.getStringExtra("Value");

                // Changing vendor always rebuilds the factory list, even when the returned key is
                // empty. A picked vendor clears the factory button, whose factory belonged to the
                // vendor before.
                alUnits.clear();

                alUnits.add(new KeyValue("", "Select Factory"));
                alUnits.add(new KeyValue("0", "All Factories"));

                if(!sKey.equalsIgnoreCase("")) {

                    ((Button)findViewById(R.id.btnVendor)).setText(sValue);
                    ((Button)findViewById(R.id.btnVendor)).setContentDescription(sKey);
                    ((Button)findViewById(R.id.btnUnit)).setText("Select Factory");
                    ((Button)findViewById(R.id.btnUnit)).setContentDescription("0");

                    // When the vendor has no entry, the factory list stays at the two fixed
                    // entries.
                    KeyValue objVendorUnits = KeyValue.findByKey(sKey, alVendorUnits);

                    if(objVendorUnits != null) {

                        // This local list shadows the field of the same name; only the filtered
                        // factories are appended.
                        List<KeyValue> alVendorUnits = KeyValue.filter(lVendorUnits, objVendorUnits.getValue());

                        alUnits.addAll(alVendorUnits);
                    }
                }
            } else if(requestCode == SELECT_UNIT) {

                String sKey = data.getStringExtra("Key");
                String sValue = data.getStringExtra("Value");

                // An empty key, returned for "Select Factory", leaves the current choice
                // unchanged.
                if(!sKey.equalsIgnoreCase("")) {

                    ((Button)findViewById(R.id.btnUnit)).setText(sValue);
                    ((Button)findViewById(R.id.btnUnit)).setContentDescription(sKey);
                }
            } else if(requestCode == SELECT_BRAND) {

                String sKey = data.getStringExtra("Key");
                String sValue = data.getStringExtra("Value");

                if(!sKey.equalsIgnoreCase("")) {

                    ((Button)findViewById(R.id.btnBrand)).setText(sValue);
                    ((Button)findViewById(R.id.btnBrand)).setContentDescription(sKey);
                }
            }
        }
    }

    /**
     * Resets only the date range and the date type; brand, vendor, factory and the text fields
     * keep their values.
     */
    public void clearFilters(View view) {

        objDateRange = null;

        sFromDate = "";
        sToDate = "";

        ((RadioGroup)findViewById(R.id.rgSearchType)).clearCheck();

        ((Button)findViewById(R.id.btnDateRange)).setText("Select Date Range");
    }

    public void searchPos(View view) {

        // Cleared so that, without a range, the results screen receives empty dates.
        sFromDate = "";
        sToDate = "";

        sVendor = ((Button)findViewById(R.id.btnVendor)).getContentDescription().toString();
        sUnit = ((Button)findViewById(R.id.btnUnit)).getContentDescription().toString();
        sBrand = ((Button)findViewById(R.id.btnBrand)).getContentDescription().toString();

        String sOrderNo = ((EditText)findViewById(R.id.etOrderNo)).getText().toString();
        String sStyleNo = ((EditText)findViewById(R.id.etStyleNo)).getText().toString();

        // Refuses a search with no criteria: no order or style number, brand and vendor both "0",
        // and no range. The factory is not checked, since picking a vendor resets it to "0".
        if(sOrderNo.equalsIgnoreCase("") && sStyleNo.equalsIgnoreCase("") && sVendor.equalsIgnoreCase("0") && sBrand.equalsIgnoreCase("0") && objDateRange == null) {

            ((EditText)findViewById(R.id.etOrderNo)).requestFocus();
            Toast.makeText(getBaseContext(), "Please enter the PO or Style Number", Toast.LENGTH_LONG).show();

            return;
        }

        String sDateType = "";

        // "C" for PO date and "G" for GAC date; the type stays empty when neither button is
        // checked.
        if(((RadioButton)findViewById(R.id.rbPoDate)).isChecked()) {

            sDateType = "C";

        } else if(((RadioButton)findViewById(R.id.rbGacDate)).isChecked()) {

            sDateType = "G";

        }

        if(objDateRange != null) {

            // A range without an order or style number also needs brand, vendor and factory,
            // checked in that order, and only the first missing one is reported.
            if(sOrderNo.equalsIgnoreCase("") && sStyleNo.equalsIgnoreCase("")) {

                if(sBrand.equalsIgnoreCase("0")) {

                    Toast.makeText(getBaseContext(), "Please select the Brand", Toast.LENGTH_LONG).show();
                    return;

                } else if(sVendor.equalsIgnoreCase("0")) {

                    Toast.makeText(getBaseContext(), "Please select the Vendor", Toast.LENGTH_LONG).show();
                    return;

                } else if(sUnit.equalsIgnoreCase("0")) {

                    Toast.makeText(getBaseContext(), "Please select the Factory", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // A date type is required whenever a range is set, even if an order or style number is
            // given.
            if(sDateType.equalsIgnoreCase("")) {

                ((EditText)findViewById(R.id.etOrderNo)).requestFocus();
                Toast.makeText(getBaseContext(), "Please select the Date AuditsSearch Type", Toast.LENGTH_LONG).show();

                return;
            }

            sFromDate = new SimpleDateFormat("yyyy-MM-dd").format(objDateRange.getStartDate().getTime());
            sToDate = new SimpleDateFormat("yyyy-MM-dd").format(objDateRange.getEndDate().getTime());

            // Integer division floors whole days. A range from day 1 to day 15 gives 14 and
            // passes, while day 1 to day 16 gives 15 and is refused, so at most 15 calendar days
            // are searched.
            long iDays = (objDateRange.getEndDate().getTimeInMillis() - objDateRange.getStartDate().getTimeInMillis()) / 1000 / 86400;

            if(iDays > 14) {

                Toast.makeText(getBaseContext(), "You can select Date Range beyond 15 Days", Toast.LENGTH_LONG).show();
                return;
            }
        }


        // Every filter is passed as a string; unset brand, vendor or factory go as "0", and dates
        // as "" when no range was chosen.
        Intent objPoSearchResults = new Intent(getApplicationContext(), PoSearchResults.class);

        objPoSearchResults.putExtra("Brand", sBrand);
        objPoSearchResults.putExtra("Vendor", sVendor);
        objPoSearchResults.putExtra("Unit", sUnit);
        objPoSearchResults.putExtra("OrderNo", sOrderNo);
        objPoSearchResults.putExtra("StyleNo", sStyleNo);
        objPoSearchResults.putExtra("DateType", sDateType);
        objPoSearchResults.putExtra("FromDate", sFromDate);
        objPoSearchResults.putExtra("ToDate", sToDate);

        startActivity(objPoSearchResults);
    }

    public void selectDateRange(View v) {

        // The callback stores the chosen range in objDateRange, which getOptions reads back to
        // preselect it the next time.
        SublimePickerFragment picker = new SublimePickerFragment();
        picker.setCallback(mFragmentCallback);

        // Options
        Pair<Boolean, SublimeOptions> optionsPair = getOptions();


        Bundle bundle = new Bundle();
        // Only the options half of the pair is used here.
        bundle.putParcelable("SUBLIME_OPTIONS", optionsPair.second);
        picker.setArguments(bundle);

        picker.setStyle(SublimePickerFragment.STYLE_NO_TITLE, R.style.DatePickerDialog);
        picker.show(getSupportFragmentManager(), "SUBLIME_PICKER");
    }

    SublimePickerFragment.Callback mFragmentCallback = new SublimePickerFragment.Callback() {

        // Cancelling keeps any earlier range and label.
        @Override
        public void onCancelled() {
            // --
        }

        @Override
        public void onDateTimeRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {

            // A null selection clears the range, so searchPos treats the search as undated.
            objDateRange = selectedDate;

            if(objDateRange == null) {

                ((Button)findViewById(R.id.btnDateRange)).setText("Select Date Range");


            } else {

                ((Button)findViewById(R.id.btnDateRange)).setText(new SimpleDateFormat("yyyy-MM-dd").format(selectedDate.getStartDate().getTime()) + "   /   " + new SimpleDateFormat("yyyy-MM-dd").format(selectedDate.getEndDate().getTime()));
            }

        }
    };

    /**
     * Builds picker options for date-only range selection, limited to 45 days either side of
     * today, preselecting any range already chosen; the boolean in the pair is always true.
     */
    Pair<Boolean, SublimeOptions> getOptions() {

        SublimeOptions options = new SublimeOptions();

        // Option to set the desired Date Picker
        options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);

        options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER);

        boolean bSetDateRange = true;

        // Enable date range selection
        options.setCanPickDateRange(bSetDateRange);

        // Limits
        Calendar calendar = Calendar.getInstance();

        // Moves 45 days back for the earliest selectable date; adding 90 from there reaches 45
        // days ahead of today.
        calendar.add(Calendar.DATE, -45);

        Date limitStartDate = calendar.getTime();

        calendar.add(Calendar.DATE, 90);

        Date limitEndDate = calendar.getTime();

        options.setDateRange(limitStartDate.getTime(), limitEndDate.getTime());

        // Options
        if (objDateRange != null) {
            // Reopening the picker shows the previously chosen range.
            options.setDateParams(objDateRange.getStartDate(), objDateRange.getEndDate());
        }



        return new Pair<>(bSetDateRange, options);
    }

}
