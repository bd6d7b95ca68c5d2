/*
 * Loads an existing audit schedule by its code, shows it in an editable form and posts the edited
 * schedule back to the server. Brand, vendor and factory cascade in memory from lists cached in
 * the "UserInfo" preferences. Once all three are set, styles come from the server. A style whose
 * name is typed in full fetches its PO/color/size rows; chosen POs narrow the colors and chosen
 * colors narrow the sizes. The selected brand, vendor and factory ids live in the buttons' content
 * descriptions, and the selected PO, color and size names live in the sPos, sColors and sSizes
 * lists. The schedule loads after onCreate has built every list, and bLoaded turns true two
 * seconds after a successful load.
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
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

public class EditSchedule extends HeaderFooter {
	/**
	 * Audit code taken from the launching intent's "AuditCode" extra; it is posted with both the
	 * schedule load and the save.
	 */
	private String sAuditCode = "";
	/**
	 * Each of these lists holds a placeholder with key "0" at index 0, so a size of 2 means there
	 * is exactly one real choice, and the code then picks that choice automatically.
	 */
	private ArrayList<KeyValue> alVendors = new ArrayList<KeyValue>(), alUnits = new ArrayList<KeyValue>(), alVendorUnits = new ArrayList<KeyValue>(), alBrands = new ArrayList<KeyValue>();
	/**
	 * Style id/name pairs from the server. The StylesAdapter is built on this same list, and
	 * ArrayAdapter edits the list it was given, so the filter's clear and add calls also rewrite
	 * this list.
	 */
	private List<KeyValue> alStyles = new ArrayList<KeyValue>();

	/**
	 * POs of the current style as id/name pairs, replaced on each style fetch.
	 */
	private ArrayList<KeyValue> alPos = new ArrayList<KeyValue>();
	/**
	 * Names, not ids, of the checked POs; the dialogs compare by name, and
	 * Common.getSelectedValues turns them into the comma-separated string that is split and
	 * matched against PO ids.
	 */
	private ArrayList<String> sPos = new ArrayList<String>();

	/**
	 * One row per style, PO, color and size, sorted by size position; colors and sizes are always
	 * derived from these rows and never fetched separately.
	 */
	private ArrayList<PoColorSize> alPoColorSizes = new ArrayList<PoColorSize>();

	/**
	 * Sizes that can be picked for the current PO and color choice, as id/name pairs; the chosen
	 * names are kept in sSizes.
	 */
	private ArrayList<KeyValue> alSizes = new ArrayList<KeyValue>();
	private ArrayList<String> sSizes = new ArrayList<String>();

	/**
	 * Colors that can be picked for the current PO choice, as id/name pairs; the chosen names are
	 * kept in sColors.
	 */
	private ArrayList<KeyValue> alColors = new ArrayList<KeyValue>();
	private ArrayList<String> sColors = new ArrayList<String>();

	/**
	 * Style entry field; its text, not a stored id, decides which style is current, through
	 * Common.getKey on alStyles.
	 */
	private AutoCompleteTextView actvStyle;

	/**
	 * Full sorted vendor and unit lists from preferences. They are narrowed per brand and per
	 * vendor with KeyValue.filter, using the id strings held in the mapping lists below.
	 */
	private List<KeyValue>
			lBrandVendors = new ArrayList<KeyValue>(),
			lVendorUnits = new ArrayList<KeyValue>();

	/**
	 * Brand-to-vendors mapping (key is the brand id) and report-to-stages mapping (key is the
	 * report id, value is a comma-separated list of stage codes, or empty for all stages).
	 */
	private ArrayList<KeyValue>
			alBrandVendors = new ArrayList<KeyValue>(),
			alReportStages = new ArrayList<KeyValue>();
	/**
	 * Adapters behind the two spinners; index 0 of each is a placeholder with key "0".
	 */
	private ArrayAdapter<KeyValue>
			aaSampleSize,
			aaAuditStage;

	/**
	 * Stages parsed from preferences and sorted by position; filterStages builds the spinner
	 * contents from this list.
	 */
	private List<AuditStage> lAuditStages = new ArrayList<AuditStage>();

	/**
	 * Request codes for startActivityForResult, so that onActivityResult can tell which picker
	 * returned.
	 */
	private static int SELECT_VENDOR = 11111, SELECT_UNIT = 22222, SELECT_BRAND = 33333;
	/**
	 * Static so that the static picker fragments can write them. They must keep the "yyyy-MM-dd"
	 * and "HH:mm" shapes, because the fragments split them on "-" and ":" and parse each part as
	 * an integer.
	 */
	private static String sAuditDate = "0000-00-00", sAuditTime = "00:00";

	/**
	 * Reassigned on every request; only the most recently shown box is hidden by the next
	 * onPostExecute.
	 */
	private ProgressBox pbLoading;

	/**
	 * Styles Adapter
	 */
	protected StylesAdapter objAdapter;
	/**
	 * Stays false until two seconds after a successful schedule load. While it is false, a stage
	 * change only adjusts which sections are shown, so the saved PO, color and size selections
	 * survive the load.
	 */
	protected boolean bLoaded = false;

	/**
	 * Initialize the Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_schedule);

		// Closes the screen when no user is logged in.
		if (App.sUser.equalsIgnoreCase("")) {
			finish();
		}

		((ImageView) findViewById(R.id.ivAuditorMode)).setImageResource(R.drawable.auditor_mode2);

		// The whole screen works on this one audit code; an empty code closes it.
		sAuditCode = getIntent().getStringExtra("AuditCode");
		if (sAuditCode.equalsIgnoreCase("")) {
			finish();
		}

		Spinner
				spnrAuditStage = findViewById(R.id.spnrAuditStage),
				spnrSampleSize = findViewById(R.id.spnrSampleSize);

		// Both spinners use the app's spinner layout for the closed view and the platform dropdown
		// row for the open list.
		aaSampleSize = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
		aaSampleSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		aaAuditStage = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
		aaAuditStage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Brands, vendors, units, their mappings, reports and stages all come from this cached
		// store, so brand, vendor and factory filtering needs no network.
		SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
		String sVendors = prefs.getString("Vendors", ""), sUnits = prefs.getString("Units", ""), sVendorUnits = prefs.getString("VendorUnits", ""), sBrands = prefs.getString("Brands", ""), sBrandVendors = prefs.getString("BrandVendors", ""), 
				sReports = prefs.getString("Reports", ""), sAuditStages = prefs.getString("AuditStages", "");

		// The placeholder comes first, then the brands sorted by KeyValue.sort.
		alBrands.add(new KeyValue("0", "Select Brand"));
		alBrands.addAll(KeyValue.sort(sBrands));

		// Kept in the order KeyValue.list returns; it is only searched by key, so order does not
		// matter.
		alBrandVendors.addAll(KeyValue.list(sBrandVendors));

		// The full vendor list, despite the field's name; it is narrowed per brand when a brand is
		// chosen.
		lBrandVendors = KeyValue.sort(sVendors);

		// Only the placeholder is added; factories are filled in after a vendor is known.
		alUnits.add(new KeyValue("0", "Select Factory"));

		// Vendor-to-units mapping, searched by vendor id when a vendor is picked.
		alVendorUnits.addAll(KeyValue.list(sVendorUnits));

		lVendorUnits = KeyValue.sort(sUnits);

		alVendors.add(new KeyValue("0", "Select Vendor"));
		// Stage entries are added later by filterStages; the sample sizes below are a fixed list
		// whose key equals its label, and that key is what the save posts.
		aaAuditStage.add(new KeyValue("0", "Select Stage"));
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

		try {
			// Each stage object needs "code", "name" and "position". With auditor type 2 the PS
			// and PM stages never enter lAuditStages, so filterStages cannot offer them. If
			// parsing fails partway, the stages read so far stay and the sort is skipped.
			JSONArray jaStages = new JSONArray(sAuditStages);
			for (int iStage = 0; iStage < jaStages.length(); iStage++) {
				String sCode = jaStages.getJSONObject(iStage).getString("code");
				String sName = jaStages.getJSONObject(iStage).getString("name");
				int iPosition = jaStages.getJSONObject(iStage).getInt("position");
				if (App.iAuditorType == 2 && (sCode.equalsIgnoreCase("PS") || sCode.equalsIgnoreCase("PM"))) {
					// PS and PM stages are skipped for auditor type 2
				}
				else {
					lAuditStages.add(new AuditStage(sCode, sName, iPosition));
				}
			}
			// Sorts ascending by position through AuditStage.compareTo; for example positions 3,
			// 1, 2 come out as 1, 2, 3.
			Collections.sort(lAuditStages);
		}
		catch (JSONException e) {}

		try {
			// Each report object gives an "id" and a "stages" string; a parse error stops the loop
			// and keeps the entries read so far.
			JSONArray jaReports = new JSONArray(sReports);
			for (int iReport = 0; iReport < jaReports.length(); iReport++) {
				String sId = jaReports.getJSONObject(iReport).getString("id");
				String sStages = jaReports.getJSONObject(iReport).getString("stages");
				alReportStages.add(new KeyValue(sId, sStages));
			}
		}
		catch (JSONException e) {}


		spnrSampleSize.setAdapter(aaSampleSize);
		spnrAuditStage.setAdapter(aaAuditStage);

		actvStyle = findViewById(R.id.actvStyle);
		// Suggestions appear once two characters are typed.
		actvStyle.setThreshold(2);
		// A new adapter is built each time the style list is replaced, because the adapter's
		// filter searches a copy taken when the adapter is built.
		objAdapter = new StylesAdapter(EditSchedule.this, R.layout.actv_item, R.id.tvName, alStyles);
		actvStyle.setAdapter(objAdapter);
		actvStyle.addTextChangedListener(new TextWatcher() {
			// The trimmed text before each edit, so onTextChanged can tell a real change from one
			// that only adds spaces.
			String sFieldValue = "";

			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				sFieldValue = s.toString().trim();
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String sText = s.toString().trim();
				// A change other than case or surrounding spaces clears the POs, colors and sizes,
				// because they belong to the previous style; typing "ab " after "ab" keeps them.
				if (!sText.equalsIgnoreCase(sFieldValue)) {
					resetFields(false, true, true, true, false, false);
				}
				// When the text equals a loaded style name, ignoring case, that style's POs are
				// fetched. No fetch starts while the progress box is showing, so text set during
				// the schedule load or during another request does not start a second request.
				for (int iStyle = 0; iStyle < alStyles.size(); iStyle++) {
					if (sText.equalsIgnoreCase(alStyles.get(iStyle).sValue)) {
						if (!pbLoading.isShowing()) {
							getStylePosColorsSizes(alStyles.get(iStyle).sKey);
						}
						break;
					}
				}
			}
		});

		spnrAuditStage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int iPosition, long id) {
				Spinner spnrAuditStage = findViewById(R.id.spnrAuditStage);
				// Reads the stage through the spinner's selected position rather than the
				// callback's position argument; both give the same item.
				KeyValue kvAuditStage = aaAuditStage.getItem(spnrAuditStage.getSelectedItemPosition());
				{
					Log.e("Quonda", "Loaded: " + bLoaded);
					// Once the form is loaded, a stage change empties every PO, color and size
					// list and selection, because the server returns POs per stage.
					if (bLoaded) {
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
					}

					((LinearLayout) findViewById(R.id.llPos)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llColors)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llSizes)).setVisibility(View.VISIBLE);

					((LinearLayout) findViewById(R.id.llSampleSize)).setVisibility(View.VISIBLE);

					// All sections are shown first and then hidden per stage: PS hides POs, colors
					// and sample size; PM also hides sizes; TS hides only sample size. These match
					// the checks schedule() skips for each stage.
					if (kvAuditStage.getKey().equalsIgnoreCase("PS")) {
						((LinearLayout) findViewById(R.id.llPos)).setVisibility(View.GONE);
						((LinearLayout) findViewById(R.id.llColors)).setVisibility(View.GONE);

						((LinearLayout) findViewById(R.id.llSampleSize)).setVisibility(View.GONE);
					}
					else if (kvAuditStage.getKey().equalsIgnoreCase("PM")) {
						((LinearLayout) findViewById(R.id.llPos)).setVisibility(View.GONE);
						((LinearLayout) findViewById(R.id.llColors)).setVisibility(View.GONE);
						((LinearLayout) findViewById(R.id.llSizes)).setVisibility(View.GONE);

						((LinearLayout) findViewById(R.id.llSampleSize)).setVisibility(View.GONE);
					}
					else if (kvAuditStage.getKey().equalsIgnoreCase("TS")) {
						((LinearLayout) findViewById(R.id.llSampleSize)).setVisibility(View.GONE);
					}

					// After a user stage change, the current style's rows are fetched again with
					// the new stage; an empty key skips the fetch.
					if (bLoaded) {
						String sStyleId = Common.getKey(alStyles, actvStyle.getText().toString());
						if (!sStyleId.equalsIgnoreCase("")) {
							getStylePosColorsSizes(sStyleId);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, so month index 2 is written as "03"; day, hour and
		// minute are padded to two digits to match the shapes the pickers parse.
		sAuditDate = calendar.get(Calendar.YEAR) + "-" + String.format("%02d", calendar.get(Calendar.MONTH)+1) + "-" + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
		sAuditTime = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE));
		((Button) findViewById(R.id.btnAuditDate)).setText(sAuditDate);
		((Button) findViewById(R.id.btnAuditTime)).setText(sAuditTime);

		// Builds the stage list for the fixed report type "46", the same value the save posts as
		// ReportType.
		filterStages("46");

		// A count of 2 means one real stage besides the placeholder, so it is selected and its
		// section rules are applied right away rather than waiting for the listener.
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

		// When exactly one brand exists it is chosen, and the vendor list is filled from that
		// brand's mapping entry.
		if (alBrands.size() == 2) {
			((Button) findViewById(R.id.btnBrand)).setText(alBrands.get(1).sValue);
			((Button) findViewById(R.id.btnBrand)).setContentDescription(alBrands.get(1).sKey);

			// With no mapping entry the vendor list keeps only its placeholder.
			KeyValue kv = KeyValue.findByKey(alBrands.get(1).sKey, alBrandVendors);
			if (kv != null) {
				alVendors.addAll(KeyValue.filter(lBrandVendors, kv.getValue()));
			}
		}

		// The same single-choice rule then applies to vendors, and through the vendor mapping to
		// factories.
		if (alVendors.size() == 2) {
			((Button) findViewById(R.id.btnVendor)).setText(alVendors.get(1).sValue);
			((Button) findViewById(R.id.btnVendor)).setContentDescription(alVendors.get(1).sKey);

			KeyValue kv = KeyValue.findByKey(alVendors.get(1).sKey, alVendorUnits);
			if (kv != null) {
				alUnits.addAll(KeyValue.filter(lVendorUnits, kv.getValue()));
			}
		}

		// A single factory completes the cascade.
		if (alUnits.size() == 2) {
			((Button) findViewById(R.id.btnUnit)).setText(alUnits.get(1).sValue);
			((Button) findViewById(R.id.btnUnit)).setContentDescription(alUnits.get(1).sKey);
		}

		// This only starts a request when brand, vendor and factory ids are all set, in practice
		// only after all three were picked automatically above; it then shows its own progress
		// box.
		getBrandVendorStyles();

		// Keeps the keyboard hidden when the screen opens even though the style field can take
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// When the style request above already shows a box, that box is reused instead of stacking
		// a second one.
		if (pbLoading == null || !pbLoading.isShowing()) {
			pbLoading = ProgressBox.show(EditSchedule.this);
		}
		// The schedule load runs last, after every list and spinner has been prepared for its
		// values to be looked up.
		new GetAuditSchedule().execute(sAuditCode);
	}

	/**
	 * Filter Report Audit Stages
	 * 
	 * @param sReportType
	 *            Report Type
	 */
	public void filterStages(String sReportType) {
		// The current stage code is noted first so it can be selected again after the list is
		// rebuilt; it is empty when nothing is selected.
		Spinner spnrAuditStage = findViewById(R.id.spnrAuditStage);
		KeyValue kvAuditStage = aaAuditStage.getItem(spnrAuditStage.getSelectedItemPosition());
		String sAuditStage = "";
		if (kvAuditStage != null) {
			sAuditStage = kvAuditStage.getKey();
		}
		// Rebuilds from the placeholder alone and selects it, so a stage no longer allowed is not
		// left selected.
		aaAuditStage.clear();
		aaAuditStage.add(new KeyValue("0", "Select Stage"));
		spnrAuditStage.setSelection(0);
		// When the report id is missing from alReportStages, only the placeholder remains.
		KeyValue kvStages = KeyValue.findByKey(sReportType, alReportStages);
		if (kvStages != null) {
			// An empty stage string means every stage in lAuditStages is allowed, in position
			// order.
			if (kvStages.getValue().equalsIgnoreCase("")) {
				for (int iStage = 0; iStage < lAuditStages.size(); iStage++) {
					aaAuditStage.add(new KeyValue(lAuditStages.get(iStage).getCode(), lAuditStages.get(iStage).getName()));
				}
				// Index 0 is the placeholder, so the search for the previous stage starts at 1.
				for (int iStage = 1; iStage < aaAuditStage.getCount(); iStage++) {
					if (aaAuditStage.getItem(iStage).getKey().equalsIgnoreCase(sAuditStage)) {
						spnrAuditStage.setSelection(iStage);
						break;
					}
				}
			}
			else {
				// The report's codes decide the order, and codes absent from lAuditStages are
				// dropped; for example "PS,TS" for auditor type 2 yields only TS, since PS was
				// never loaded.
				String[] sStages = kvStages.getValue().split(",");
				for (int iStage = 0; iStage < sStages.length; iStage++) {
					for (int iReportStage = 0; iReportStage < lAuditStages.size(); iReportStage++) {
						if (sStages[iStage].equalsIgnoreCase(lAuditStages.get(iReportStage).getCode())) {
							aaAuditStage.add(new KeyValue(lAuditStages.get(iReportStage).getCode(), lAuditStages.get(iReportStage).getName()));
							break;
						}
					}
				}

				// Selects the previously chosen stage again when it survived the filter.
				for (int iStage = 1; iStage < aaAuditStage.getCount(); iStage++) {
					if (aaAuditStage.getItem(iStage).getKey().equalsIgnoreCase(sAuditStage)) {
						spnrAuditStage.setSelection(iStage);
						break;
					}
				}
			}
		}
	}

	/**
	 * Select Brand
	 * 
	 * @param v
	 *            View
	 */
	public void selectBrand(View v) {
		// SearchableList gets the full list plus the current id, and returns the choice as "Key"
		// and "Value" extras handled in onActivityResult.
		Intent i = new Intent(getApplicationContext(), SearchableList.class);
		i.putParcelableArrayListExtra("List", alBrands);
		i.putExtra("Selected", ((Button) findViewById(R.id.btnBrand)).getContentDescription().toString());
		startActivityForResult(i, SELECT_BRAND);
	}

	/**
	 * Select Vendor
	 * 
	 * @param v
	 *            View
	 */
	public void selectVendor(View v) {
		// Vendors depend on the brand, so the picker only opens once a brand id is set.
		String sBrandId = ((Button) findViewById(R.id.btnBrand)).getContentDescription().toString();
		if (sBrandId.equalsIgnoreCase("") || sBrandId.equalsIgnoreCase("0")) {
			Toast.makeText(getBaseContext(), "Please select a Brand first", Toast.LENGTH_LONG).show();
		}
		else {
			Intent i = new Intent(getApplicationContext(), SearchableList.class);
			// alVendors holds only the chosen brand's vendors, plus the placeholder.
			i.putParcelableArrayListExtra("List", alVendors);
			i.putExtra("Selected", ((Button) findViewById(R.id.btnVendor)).getContentDescription().toString());
			startActivityForResult(i, SELECT_VENDOR);
		}
	}

	/**
	 * Select Unit
	 * 
	 * @param v
	 *            View
	 */
	public void selectUnit(View v) {
		// The vendor button's content description is "0" after resetFields clears the vendor.
		String sVendorId = ((Button) findViewById(R.id.btnVendor)).getContentDescription().toString();
		if (sVendorId.equalsIgnoreCase("0")) {
			Toast.makeText(getBaseContext(), "Please select the Vendor first.", Toast.LENGTH_LONG).show();
		}
		else {
			Intent i = new Intent(getApplicationContext(), SearchableList.class);
			// alUnits holds only the chosen vendor's factories, plus the placeholder.
			i.putParcelableArrayListExtra("List", alUnits);
			i.putExtra("Selected", ((Button) findViewById(R.id.btnUnit)).getContentDescription().toString());
			startActivityForResult(i, SELECT_UNIT);
		}
	}

	/**
	 * Reset Values
	 * 
	 * @param
	 *            booleans Fields to be removed
	 */
	public void resetFields(boolean bStyles, boolean bPos, boolean bColors, boolean bSizes, boolean bVendor, boolean bUnit) {
		// Clearing the style text also fires the text watcher, which clears the PO, color and size
		// lists as well.
		if (bStyles) {
			alStyles.clear();
			actvStyle.setText("");
			objAdapter.notifyDataSetChanged();
		}
		// POs reset colors and sizes too, since both are derived from the selected POs.
		if (bPos) {
			alPoColorSizes.clear();
			sPos.clear();
			alPos.clear();
			((Button) findViewById(R.id.btnPos)).setText("Select PO(s)");
		}
		// Colors can be reset without touching POs, for example when only the style text changes.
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
		// The vendor and factory resets restore the "0" id and the placeholder entry that the rest
		// of the code checks.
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
	 * Handler for Result from called Activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker returns no data and leaves the current selections as they are.
		if (resultCode == RESULT_OK) {
			// A new vendor clears style, POs, colors, sizes and factory but keeps the brand and
			// its vendor list.
			if (requestCode == SELECT_VENDOR) {
				KeyValue kVendor = new KeyValue(data.getStringExtra("Key"), data.getStringExtra("Value"));
				final String sVendorId = kVendor.getKey();
				// The reset runs before the new id is applied, so a "0" or empty choice leaves the
				// vendor and factory cleared.
				resetFields(true, true, true, true, false, true);

				if (!sVendorId.equalsIgnoreCase("") && !sVendorId.equalsIgnoreCase("0")) {
					((Button) findViewById(R.id.btnVendor)).setText(kVendor.getValue());
					((Button) findViewById(R.id.btnVendor)).setContentDescription(kVendor.getKey());

					if (!sVendorId.equalsIgnoreCase("")) {
						((Button) findViewById(R.id.btnVendor)).setText(kVendor.getValue());
						((Button) findViewById(R.id.btnVendor)).setContentDescription(kVendor.getKey());

						// Factories come from the chosen vendor's mapping entry. With exactly one
						// factory it is chosen and styles are fetched; otherwise styles wait for a
						// factory choice.
						KeyValue kv = KeyValue.findByKey(sVendorId, alVendorUnits);
						if (kv != null) {
							alUnits.addAll(KeyValue.filter(lVendorUnits, kv.getValue()));
						}

						if (alUnits.size() == 2) {
							((Button) findViewById(R.id.btnUnit)).setText(alUnits.get(1).sValue);
							((Button) findViewById(R.id.btnUnit)).setContentDescription(alUnits.get(1).sKey);

							getBrandVendorStyles();
						}
					}
				}
			}
			else if (requestCode == SELECT_BRAND) {
				// A new brand resets everything below it, including the vendor list.
				KeyValue kBrand = new KeyValue(data.getStringExtra("Key"), data.getStringExtra("Value"));
				final String sBrandId = kBrand.getKey();
				resetFields(true, true, true, true, true, true);

				if (!sBrandId.equalsIgnoreCase("") && !sBrandId.equalsIgnoreCase("0")) {
					((Button) findViewById(R.id.btnBrand)).setText(kBrand.getValue());
					((Button) findViewById(R.id.btnBrand)).setContentDescription(kBrand.getKey());

					// The same cascade as in onCreate: one vendor is chosen automatically, then
					// one factory, and only then are styles fetched. For example, a brand mapped
					// to one vendor with two factories stops with the factory button unset.
					KeyValue kv = KeyValue.findByKey(sBrandId, alBrandVendors);
					if (kv != null) {
						alVendors.addAll(KeyValue.filter(lBrandVendors, kv.getValue()));
					}
					if (alVendors.size() == 2) {
						((Button) findViewById(R.id.btnVendor)).setText(alVendors.get(1).sValue);
						((Button) findViewById(R.id.btnVendor)).setContentDescription(alVendors.get(1).sKey);

						KeyValue kv2 = KeyValue.findByKey(alVendors.get(1).sKey, alVendorUnits);
						if (kv2 != null) {
							alUnits.addAll(KeyValue.filter(lVendorUnits, kv2.getValue()));
						}

						if (alUnits.size() == 2) {
							((Button) findViewById(R.id.btnUnit)).setText(alUnits.get(1).sValue);
							((Button) findViewById(R.id.btnUnit)).setContentDescription(alUnits.get(1).sKey);

							getBrandVendorStyles();
						}
					}
				}
			}
			else if (requestCode == SELECT_UNIT) {
				// A new factory keeps brand and vendor, clears the style and below, and fetches
				// the styles for the new brand/factory pair.
				KeyValue kUnit = new KeyValue(data.getStringExtra("Key"), data.getStringExtra("Value"));
				final String sUnitId = kUnit.getKey();
				resetFields(true, true, true, true, false, false);

				if (!sUnitId.equalsIgnoreCase("") && !sUnitId.equalsIgnoreCase("0")) {
					((Button) findViewById(R.id.btnUnit)).setText(kUnit.getValue());
					((Button) findViewById(R.id.btnUnit)).setContentDescription(kUnit.getKey());

					getBrandVendorStyles();
				}
			}
		}

		// The superclass gets every result, including ones handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Get Styles of Brand-Vendor
	 */
	public void getBrandVendorStyles() {
		// The selected ids are stored in the buttons' content descriptions, not in fields.
		String sBrandId = ((Button) findViewById(R.id.btnBrand)).getContentDescription().toString();
		String sVendorId = ((Button) findViewById(R.id.btnVendor)).getContentDescription().toString();
		String sUnitId = ((Button) findViewById(R.id.btnUnit)).getContentDescription().toString();

		// All three ids must be set, meaning neither empty nor "0", before styles are requested.
		if (!sBrandId.equalsIgnoreCase("") && !sBrandId.equalsIgnoreCase("0") && !sVendorId.equalsIgnoreCase("") && !sVendorId.equalsIgnoreCase("0") && !sUnitId.equalsIgnoreCase("") && !sUnitId.equalsIgnoreCase("0")) {
			pbLoading = ProgressBox.show(EditSchedule.this);
			// Only the brand and factory ids are passed; the vendor id is only part of the check
			// above.
			new GetBrandVendorStyles().execute(sBrandId, sUnitId);
		}
	}

	/**
	 * Get POs, colors, sizes of Style
	 * 
	 * @param sStyleId
	 *            Style Id
	 */
	public void getStylePosColorsSizes(String sStyleId) {
		// The stage key is sent because the server answers per stage; with nothing chosen the
		// placeholder key "0" is sent.
		String sBrandId = ((Button) findViewById(R.id.btnBrand)).getContentDescription().toString();
		String sUnitId = ((Button) findViewById(R.id.btnUnit)).getContentDescription().toString();

		Spinner spnrAuditStage = findViewById(R.id.spnrAuditStage);
		KeyValue kvAuditStage = aaAuditStage.getItem(spnrAuditStage.getSelectedItemPosition());

		// The box shown here is what makes the text watcher skip further fetches until this
		// request finishes.
		pbLoading = ProgressBox.show(EditSchedule.this);
		new GetStylePosColorsSizes().execute(sBrandId, sUnitId, sStyleId, kvAuditStage.getKey());
	}

	/**
	 * Select POs
	 * 
	 * @param v
	 *            View
	 */
	public void selectPos(View v) {
		hideKeyboard();
		// The current style comes from the field's text, so text that matches no loaded style
		// counts as no style.
		String sStyleId = Common.getKey(alStyles, actvStyle.getText().toString());

		if (sStyleId.equalsIgnoreCase("")) {
			Toast.makeText(getBaseContext(), "Please select the Style first.", Toast.LENGTH_LONG).show();
		}
		else {
			// Dialog rows are PO names, and a row is pre-checked when its name is in sPos.
			boolean[] checkedItems = new boolean[alPos.size()];
			String[] items = new String[alPos.size()];
			for (int iPo = 0; iPo < alPos.size(); iPo++) {
				checkedItems[iPo] = (sPos.contains(alPos.get(iPo).sValue)) ? true : false;
				items[iPo] = alPos.get(iPo).sValue;
			}
			DialogInterface.OnMultiChoiceClickListener ocl = new DialogInterface.OnMultiChoiceClickListener() {
				// Each tick updates sPos right away and rebuilds the colors, so the dialog needs
				// no confirm step to take effect.
				public void onClick(DialogInterface dialog, int chooseItem, boolean isChecked) {
					if (isChecked) {
						sPos.add(alPos.get(chooseItem).sValue);
					}
					else {
						sPos.remove(alPos.get(chooseItem).sValue);
					}

					changePos();
				}
			};
			DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					changePos();
				}
			};
			// "Select ALL" fills sPos in list order and ticks every row so the list matches before
			// the dialog closes.
			DialogInterface.OnClickListener sa = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					sPos.clear();
					for (int iPo = 0; iPo < alPos.size(); iPo++) {
						sPos.add(alPos.get(iPo).sValue);
						((AlertDialog) dialog).getListView().setItemChecked(iPo, true);
					}

					changePos();
				}
			};
			ContextThemeWrapper cw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
			AlertDialog.Builder builder = new AlertDialog.Builder(cw);
			builder.setTitle("Select PO(s)");
			builder.setMultiChoiceItems(items, checkedItems, ocl);
			// The buttons only appear with two or more POs; with one PO the dialog is closed with
			// back or by tapping outside.
			if (alPos.size() > 1) {
				builder.setPositiveButton("Select ALL", sa);
				builder.setNegativeButton("OK", ok);
			}
			builder.create().show();
		}
	}

	/**
	 * Change POs selected for the Style
	 */
	protected void changePos() {
		// The button label joins names with " ,", so ["A", "B"] becomes "A ,B".
		StringBuilder sb = new StringBuilder();
		for (int iPo = 0; iPo < sPos.size(); iPo++) {
			sb.append(sPos.get(iPo)).append((iPo < sPos.size() - 1) ? " ," : "");
		}

		// Colors and sizes depend on the PO choice, so they and their selections are cleared on
		// every PO change.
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
			// The selected PO names are turned back into ids here, because the rows carry PO ids.
			String sSelectedPoIds = Common.getSelectedValues(alPos, sPos);
			String[] sPoIds = sSelectedPoIds.split(",");

			String sStyleId = Common.getKey(alStyles, actvStyle.getText().toString());

			// Collects each distinct color of the current style in the selected POs; order follows
			// the rows, which are sorted by size position, and a color already listed is skipped.
			for (int iPoColorSize = 0; iPoColorSize < alPoColorSizes.size(); iPoColorSize++) {
				for (int iPoId = 0; iPoId < sPoIds.length; iPoId++) {
					if (alPoColorSizes.get(iPoColorSize).sStyleId.equalsIgnoreCase(sStyleId) && alPoColorSizes.get(iPoColorSize).sPoId.equalsIgnoreCase(sPoIds[iPoId])) {
						KeyValue kv = new KeyValue(alPoColorSizes.get(iPoColorSize).sColorId, alPoColorSizes.get(iPoColorSize).sColor);
						if (!Common.keyExists(alColors, kv)) {
							alColors.add(kv);
						}
					}
				}
			}
		}
	}

	/**
	 * Select Sizes
	 * 
	 * @param v
	 *            View
	 */
	public void selectSizes(View v) {
		hideKeyboard();

		Spinner spnrAuditStage = findViewById(R.id.spnrAuditStage);
		// With nothing chosen the spinner gives the placeholder, whose key "0" is not PS or PM.
		KeyValue kvAuditStage = aaAuditStage.getItem(spnrAuditStage.getSelectedItemPosition());

		String sSelectedColorIds = Common.getSelectedValues(alColors, sColors);
		// PS and PM do not use colors, so sizes can be picked without them; for PS the sizes come
		// straight from the style's rows when they are fetched.
		if (sSelectedColorIds.equalsIgnoreCase("") && !kvAuditStage.getKey().equalsIgnoreCase("PS") && !kvAuditStage.getKey().equalsIgnoreCase("PM")) {
			Toast.makeText(getBaseContext(), "Please select the Color first.", Toast.LENGTH_LONG).show();
		}
		else {
			// Dialog rows are size names, pre-checked when present in sSizes.
			boolean[] checkedItems = new boolean[alSizes.size()];
			String[] items = new String[alSizes.size()];
			for (int iSize = 0; iSize < alSizes.size(); iSize++) {
				checkedItems[iSize] = (sSizes.contains(alSizes.get(iSize).sValue)) ? true : false;
				items[iSize] = alSizes.get(iSize).sValue;
			}
			// Each tick updates sSizes and the button label immediately; sizes feed nothing
			// further.
			DialogInterface.OnMultiChoiceClickListener ocl = new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int chooseItem, boolean isChecked) {
					if (isChecked) {
						sSizes.add(alSizes.get(chooseItem).sValue);
					}
					else {
						sSizes.remove(alSizes.get(chooseItem).sValue);
					}

					changeSizes();
				}
			};
			DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					changeSizes();
				}
			};
			DialogInterface.OnClickListener sa = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					sSizes.clear();
					for (int iSize = 0; iSize < alSizes.size(); iSize++) {
						sSizes.add(alSizes.get(iSize).sValue);
						((AlertDialog) dialog).getListView().setItemChecked(iSize, true);
					}

					changeSizes();
				}
			};
			ContextThemeWrapper cw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
			AlertDialog.Builder builder = new AlertDialog.Builder(cw);
			builder.setTitle("Select Size(s)");
			builder.setMultiChoiceItems(items, checkedItems, ocl);
			// The buttons only appear with two or more sizes.
			if (alSizes.size() > 1) {
				builder.setPositiveButton("Select ALL", sa);
				builder.setNegativeButton("OK", ok);
			}
			builder.create().show();
		}
	}

	/**
	 * Change Sizes selected
	 */
	protected void changeSizes() {
		// Joins the chosen names with " ," for the label, or restores the prompt when none is
		// chosen.
		StringBuilder sb = new StringBuilder();
		for (int iSize = 0; iSize < sSizes.size(); iSize++) {
			sb.append(sSizes.get(iSize)).append((iSize < sSizes.size() - 1) ? " ," : "");
		}

		if (sSizes.size() == 0) {
			((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");
		}
		else {
			((Button) findViewById(R.id.btnSizes)).setText(sb.toString());
		}
	}

	/**
	 * Select Colors
	 * 
	 * @param v
	 *            View
	 */
	public void selectColors(View v) {
		hideKeyboard();

		// Colors come from the selected POs, so a PO must be chosen first.
		String sSelectedPoIds = Common.getSelectedValues(alPos, sPos);
		if (sSelectedPoIds.equalsIgnoreCase("")) {
			Toast.makeText(getBaseContext(), "Please select the PO(s) first.", Toast.LENGTH_LONG).show();
		}
		else {
			// Dialog rows are color names, pre-checked when present in sColors.
			boolean[] checkedItems = new boolean[alColors.size()];
			String[] items = new String[alColors.size()];
			for (int iColor = 0; iColor < alColors.size(); iColor++) {
				checkedItems[iColor] = (sColors.contains(alColors.get(iColor).sValue)) ? true : false;
				items[iColor] = alColors.get(iColor).sValue;
			}
			// Each tick updates sColors and rebuilds the size list at once.
			DialogInterface.OnMultiChoiceClickListener ocl = new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int chooseItem, boolean isChecked) {
					if (isChecked) {
						sColors.add(alColors.get(chooseItem).sValue);
					}
					else {
						sColors.remove(alColors.get(chooseItem).sValue);
					}

					changeColors();
				}
			};
			DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					changeColors();
				}
			};
			DialogInterface.OnClickListener sa = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					sColors.clear();
					for (int iColor = 0; iColor < alColors.size(); iColor++) {
						sColors.add(alColors.get(iColor).sValue);
						((AlertDialog) dialog).getListView().setItemChecked(iColor, true);
					}

					changeColors();
				}
			};
			ContextThemeWrapper cw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
			AlertDialog.Builder builder = new AlertDialog.Builder(cw);
			builder.setTitle("Select Color(s)");
			builder.setMultiChoiceItems(items, checkedItems, ocl);
			// The buttons only appear with two or more colors.
			if (alColors.size() > 1) {
				builder.setPositiveButton("Select ALL", sa);
				builder.setNegativeButton("OK", ok);
			}
			builder.create().show();
		}
	}

	/**
	 * Change Colors selected
	 */
	protected void changeColors() {
		StringBuilder sb = new StringBuilder();
		for (int iColor = 0; iColor < sColors.size(); iColor++) {
			sb.append(sColors.get(iColor)).append((iColor < sColors.size() - 1) ? " ," : "");
		}

		// Sizes depend on the color choice, so they are cleared on every color change.
		alSizes.clear();
		sSizes.clear();

		((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

		if (sColors.size() == 0) {
			((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");
		}
		else {
			((Button) findViewById(R.id.btnColors)).setText(sb.toString());
			String sSelectedPoIds = Common.getSelectedValues(alPos, sPos);
			String[] sPoIds = sSelectedPoIds.split(",");

			String sSelectedColorIds = Common.getSelectedValues(alColors, sColors);
			String[] sColorIds = sSelectedColorIds.split(",");

			String sStyleId = Common.getKey(alStyles, actvStyle.getText().toString());

			// Collects distinct sizes of the current style that match any selected PO and any
			// selected color. Duplicates are found with Size.equals, which compares size ids
			// ignoring case.
			List<Size> alTempSizes = new ArrayList<Size>();
			for (int iPoColorSize = 0; iPoColorSize < alPoColorSizes.size(); iPoColorSize++) {
				for (int iPoId = 0; iPoId < sPoIds.length; iPoId++) {
					for (int iColorId = 0; iColorId < sColorIds.length; iColorId++) {
						if (alPoColorSizes.get(iPoColorSize).sStyleId.equalsIgnoreCase(sStyleId) && alPoColorSizes.get(iPoColorSize).sPoId.equalsIgnoreCase(sPoIds[iPoId]) && alPoColorSizes.get(iPoColorSize).sColorId.equalsIgnoreCase(sColorIds[iColorId])) {
							Size objSize = new Size(alPoColorSizes.get(iPoColorSize).sSizeId, alPoColorSizes.get(iPoColorSize).sSize, alPoColorSizes.get(iPoColorSize).iPosition);
							if (!alTempSizes.contains(objSize)) {
								alTempSizes.add(objSize);
							}
						}
					}
				}
			}

			// Sorts by position, then by name: positions 2 and 1 give 1 then 2, and "M" and "L" at
			// the same position give "L" then "M".
			Collections.sort(alTempSizes);

			for (int iSize = 0; iSize < alTempSizes.size(); iSize++) {
				alSizes.add(new KeyValue(alTempSizes.get(iSize).sSizeId, alTempSizes.get(iSize).sTitle));
			}
		}
	}

	/**
	 * Select Audit Date
	 * 
	 * @param v
	 *            View
	 */
	public void selectAuditDate(View v) {
		hideKeyboard();
		// The fragment gets the current date as "yyyy-MM-dd" and writes the picked date back into
		// the static field.
		DialogFragment newFragment = new DatePickerFragment();

		Bundle bDate = new Bundle();
		bDate.putString("Date", sAuditDate);
		newFragment.setArguments(bDate);

		// The tag "AuditDate" is checked in onDateSet before the date is stored.
		newFragment.show(getSupportFragmentManager(), "AuditDate");
	}
	/**
	 * Select Audit Time
	 *
	 * @param v
	 *            View
	 */
	public void selectAuditTime(View v) {
		hideKeyboard();
		// The fragment gets the current time as "HH:mm" and writes the picked time back into the
		// static field.
		DialogFragment newFragment = new TimePickerFragment();

		Bundle bTime = new Bundle();
		bTime.putString("Time", sAuditTime);
		newFragment.setArguments(bTime);

		// The tag "AuditTime" is checked in onTimeSet before the time is stored.
		newFragment.show(getSupportFragmentManager(), "AuditTime");
	}

	/**
	 * Schedule the Audit
	 * 
	 * @param v
	 *            View
	 */
	public void schedule(View v) {
		hideKeyboard();

		// The connection is checked here and again in the task, so an offline tap gives feedback
		// without starting a request.
		if (!Common.checkInternetConnection(getBaseContext())) {
			Toast.makeText(getBaseContext(), "Please connect to Internet first.", Toast.LENGTH_LONG).show();
		}
		else {
			Button btnSchedule = findViewById(R.id.btnSchedule);
			// The button stays disabled while a save runs; each failed check below and each failed
			// response enables it again.
			btnSchedule.setEnabled(false);
			Spinner spnrAuditStage = findViewById(R.id.spnrAuditStage);
			KeyValue kvAuditStage = aaAuditStage.getItem(spnrAuditStage.getSelectedItemPosition());
			String sAuditStage = kvAuditStage.getKey();

			// These locals hide the fields of the same names, which is why the fields are reached
			// through EditSchedule.this below.
			String sBrand = ((Button) findViewById(R.id.btnBrand)).getContentDescription().toString(),
					sVendor = ((Button) findViewById(R.id.btnVendor)).getContentDescription().toString(),
					sUnit = ((Button) findViewById(R.id.btnUnit)).getContentDescription().toString(),
					sStyle = Common.getKey(alStyles, actvStyle.getText().toString()),
					sPos = Common.getSelectedValues(EditSchedule.this.alPos, EditSchedule.this.sPos),
					sColors = Common.getSelectedValues(EditSchedule.this.alColors, EditSchedule.this.sColors),
					sSizes = Common.getSelectedValues(EditSchedule.this.alSizes, EditSchedule.this.sSizes);

			Spinner spnrSampleSize = findViewById(R.id.spnrSampleSize);
			KeyValue kvSampleSize = aaSampleSize.getItem(spnrSampleSize.getSelectedItemPosition());

			// Checks run in form order and the first failure stops the rest. PS and PM skip POs
			// and colors, PM also skips sizes, and PS, PM and TS skip sample size.
			if (spnrAuditStage.getSelectedItemPosition() == 0) {
				spnrAuditStage.requestFocus();
				Toast.makeText(getBaseContext(), "Please select an Audit Stage", Toast.LENGTH_LONG).show();
				btnSchedule.setEnabled(true);
			}
			else if (sBrand.equalsIgnoreCase("0")) {
				Toast.makeText(getBaseContext(), "Please select Brand", Toast.LENGTH_LONG).show();
				btnSchedule.setEnabled(true);
			}
			else if (sVendor.equalsIgnoreCase("0")) {
				Toast.makeText(getBaseContext(), "Please select a Vendor", Toast.LENGTH_LONG).show();
				btnSchedule.setEnabled(true);
			}
			else if (sUnit.equalsIgnoreCase("0")) {
				Toast.makeText(getBaseContext(), "Please select the Factory", Toast.LENGTH_LONG).show();
				btnSchedule.setEnabled(true);
			}
			else if (sStyle.equalsIgnoreCase("")) {
				actvStyle.requestFocus();
				Toast.makeText(getBaseContext(), "Please enter/select the Style", Toast.LENGTH_LONG).show();
				btnSchedule.setEnabled(true);
			}
			else if (sPos.equalsIgnoreCase("") && !kvAuditStage.getKey().equalsIgnoreCase("PS") && !kvAuditStage.getKey().equalsIgnoreCase("PM")) {
				Toast.makeText(getBaseContext(), "Please select the PO(s)", Toast.LENGTH_LONG).show();
				btnSchedule.setEnabled(true);
			}
			else if (sColors.equalsIgnoreCase("") && !kvAuditStage.getKey().equalsIgnoreCase("PS") && !kvAuditStage.getKey().equalsIgnoreCase("PM")) {
				Toast.makeText(getBaseContext(), "Please select the Color(s)", Toast.LENGTH_LONG).show();
				btnSchedule.setEnabled(true);
			}
			else if (sSizes.equalsIgnoreCase("") && !kvAuditStage.getKey().equalsIgnoreCase("PM")) {
				Toast.makeText(getBaseContext(), "Please select the Size(s)", Toast.LENGTH_LONG).show();
				btnSchedule.setEnabled(true);
			}
			else if (spnrSampleSize.getSelectedItemPosition() == 0 && !kvAuditStage.getKey().equalsIgnoreCase("PS") && !kvAuditStage.getKey().equalsIgnoreCase("PM") && !kvAuditStage.getKey().equalsIgnoreCase("TS")) {
				spnrSampleSize.requestFocus();
				Toast.makeText(getBaseContext(), "Please select Sample Size", Toast.LENGTH_LONG).show();
				btnSchedule.setEnabled(true);
			}
			else {
				pbLoading = ProgressBox.show(EditSchedule.this);
				// The task reads these values by index, so this argument order has to stay in step
				// with ScheduleAudit.
				new ScheduleAudit().execute(sAuditStage, sBrand, sVendor, sUnit, sStyle, sPos, sColors, sSizes, kvSampleSize.getKey(), sAuditDate, sAuditTime);
			}
		}
	}

	/**
	 * Cancel the action
	 * 
	 * @param v
	 *            View
	 */
	public void cancel(View v) {
		finish();
	}

	/**
	 * AsyncTask class and related methods
	 */
	/**
	 * Schedule the Audit
	 */
	private class ScheduleAudit extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... sParams) {
			// Offline, the task returns a JSON error in the same shape as a server reply so
			// onPostExecute handles it the same way; org.json accepts the single quotes.
			if (!Common.checkInternetConnection(getBaseContext())) {
				return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
			}
			else {
				ContentValues cvAuditFilters = new ContentValues();
				cvAuditFilters.put("AuditCode", sAuditCode);
				// The report type is fixed and matches the one used by filterStages.
				cvAuditFilters.put("ReportType", "46");

				// Each value is picked from sParams by its index in the schedule() call.
				cvAuditFilters.put("AuditStage", sParams[0]);
				cvAuditFilters.put("Brand", sParams[1]);
				cvAuditFilters.put("Vendor", sParams[3]);
				cvAuditFilters.put("Style", sParams[4]);
				cvAuditFilters.put("Pos", sParams[5]);
				cvAuditFilters.put("Colors", sParams[6]);
				cvAuditFilters.put("Sizes", sParams[7]);
				cvAuditFilters.put("SampleSize", sParams[8]);
				cvAuditFilters.put("AuditDate", sParams[9]);
				cvAuditFilters.put("AuditTime", sParams[10]);

				// API.POST runs on the background thread; its string result is parsed in
				// onPostExecute.
				return API.POST("quonda/re-schedule-audit.php", cvAuditFilters);
			}
		}

		@Override
		protected void onPostExecute(String sResult) {
			try {
				JSONObject joResults = new JSONObject(sResult);

				// On success the tabular screen is opened on top of the cleared back stack, and
				// this screen closes.
				if (joResults.getString("Status").equalsIgnoreCase("OK")) {
					Intent i = new Intent(getApplicationContext(), TabularMode.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);

					finish();
				}
				else {
					// On failure the form stays open and the button is enabled again for another
					// try.
					Button btnSchedule = findViewById(R.id.btnSchedule);
					btnSchedule.setEnabled(true);
				}

				// The server's Message is toasted whether the save worked or not; a missing
				// Message throws and lands in the catch below.
				for (int iToast = 0; iToast < 3; iToast++) {
					Toast.makeText(getBaseContext(), joResults.getString("Message"), Toast.LENGTH_LONG).show();
				}
			}
			catch (JSONException e) {
				// A reply that is not valid JSON also enables the button again.
				Button btnSchedule = findViewById(R.id.btnSchedule);
				btnSchedule.setEnabled(true);

				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}

			// Kept in its own try so the box is closed whatever happened above.
			try {
				pbLoading.hide();
				pbLoading.dismiss();
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Load the existing Audit Schedule into the form
	 */
	private class GetAuditSchedule extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... sParams) {
			if (!Common.checkInternetConnection(getBaseContext())) {
				return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
			}
			else {
				ContentValues cvAuditFilters = new ContentValues();
				// Only the audit code is posted; the reply's Schedule object carries the saved
				// values plus the style, PO and row lists needed to show them.
				cvAuditFilters.put("AuditCode", sAuditCode);

				return API.POST("quonda/audit-schedule.php", cvAuditFilters);
			}
		}

		@Override
		protected void onPostExecute(String sResult) {
			try {
				JSONObject joResponse = new JSONObject(sResult);
				// The form is filled one second later, and bLoaded is set a second after that. A
				// stage spinner event during that window finds bLoaded false and only changes
				// section visibility instead of clearing the loaded selections.
				if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
					// Fill the form after a short delay, then mark it as loaded a second later
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								// A missing key in Schedule throws into the empty catch at the
								// end, which leaves the form partly filled and skips hiding the
								// progress box.
								String sAuditStage = joResponse.getJSONObject("Schedule").getString("AuditStage");
								String sBrand = joResponse.getJSONObject("Schedule").getString("Brand");
								String sVendor = joResponse.getJSONObject("Schedule").getString("Vendor");
								String sUnit = joResponse.getJSONObject("Schedule").getString("Unit");
								String sStyle = joResponse.getJSONObject("Schedule").getString("Style");
								String sSampleSize = joResponse.getJSONObject("Schedule").getString("SampleSize");
								String sPos = joResponse.getJSONObject("Schedule").getString("Pos");
								String sColors = joResponse.getJSONObject("Schedule").getString("Colors");
								String sSizes = joResponse.getJSONObject("Schedule").getString("Sizes");

								// Selects the saved stage by code; a stage missing from the
								// filtered list leaves the placeholder.
								for (int iStage = 0; iStage < aaAuditStage.getCount(); iStage++) {
									if (aaAuditStage.getItem(iStage).getKey().equalsIgnoreCase(sAuditStage)) {
										((Spinner) findViewById(R.id.spnrAuditStage)).setSelection(iStage);
										break;
									}
								}

								((Button) findViewById(R.id.btnBrand)).setText(Common.getValue(alBrands, sBrand));
								((Button) findViewById(R.id.btnBrand)).setContentDescription(sBrand);

								// Vendors and factories are filled from the mappings for the saved
								// ids so that their names can be looked up and the pickers work
								// afterwards.
								KeyValue kv = KeyValue.findByKey(sBrand, alBrandVendors);
								if (kv != null) {
									alVendors.addAll(KeyValue.filter(lBrandVendors, kv.getValue()));
								}

								((Button) findViewById(R.id.btnVendor)).setText(Common.getValue(alVendors, sVendor));
								((Button) findViewById(R.id.btnVendor)).setContentDescription(sVendor);

								KeyValue kv2 = KeyValue.findByKey(sVendor, alVendorUnits);
								if (kv2 != null) {
									alUnits.addAll(KeyValue.filter(lVendorUnits, kv2.getValue()));
								}

								((Button) findViewById(R.id.btnUnit)).setText(Common.getValue(alUnits, sUnit));
								((Button) findViewById(R.id.btnUnit)).setContentDescription(sUnit);

								// The saved style's list replaces alStyles.
								JSONArray jaStyles = joResponse.getJSONObject("Schedule").getJSONArray("StylesList");
								alStyles.clear();
								for (int iStyle = 0; iStyle < jaStyles.length(); iStyle++) {
									alStyles.add(new KeyValue(jaStyles.getJSONObject(iStyle).getString("id"), jaStyles.getJSONObject(iStyle).getString("name")));
								}

								// The text is set before the POs and rows are added. The text
								// watcher clears those lists on a text change, and the progress
								// box is still showing, so no extra fetch starts.
								actvStyle.setText(Common.getValue(alStyles, sStyle));
								// A new adapter is needed so its filter copy holds the loaded
								// styles.
								objAdapter = new StylesAdapter(EditSchedule.this, R.layout.actv_item, R.id.tvName, alStyles);
								actvStyle.setAdapter(objAdapter);
								objAdapter.notifyDataSetChanged();

								// Appended to the list the text watcher has just emptied.
								JSONArray jaPos = joResponse.getJSONObject("Schedule").getJSONArray("PosList");
								for (int iPo = 0; iPo < jaPos.length(); iPo++) {
									alPos.add(new KeyValue(jaPos.getJSONObject(iPo).getString("id"), jaPos.getJSONObject(iPo).getString("name")));
								}

								JSONArray jaPoColorSizes = joResponse.getJSONObject("Schedule").getJSONArray("PoColorSizes");
								for (int iPoColorSize = 0; iPoColorSize < jaPoColorSizes.length(); iPoColorSize++) {
									alPoColorSizes.add(new PoColorSize(jaPoColorSizes.getJSONObject(iPoColorSize).getString("styleId"), jaPoColorSizes.getJSONObject(iPoColorSize).getString("poId"), jaPoColorSizes.getJSONObject(iPoColorSize).getString("colorId"), jaPoColorSizes.getJSONObject(iPoColorSize).getString("color"), jaPoColorSizes.getJSONObject(iPoColorSize).getString("sizeId"), jaPoColorSizes.getJSONObject(iPoColorSize).getString("size"), jaPoColorSizes.getJSONObject(iPoColorSize).getInt("position")));
								}
								// Sorted by size position so colors and sizes derived from the
								// rows come out in that order.
								Collections.sort(alPoColorSizes);

								// The saved POs are comma-separated ids; they are mapped to names
								// because sPos holds names. This label joins with ", ", unlike the
								// " ," used in changePos.
								String[] sSelectedPoIds = sPos.split(",");
								String sSelectedPoTitles = "";
								for (int iPoId = 0; iPoId < sSelectedPoIds.length; iPoId++) {
									EditSchedule.this.sPos.add(Common.getValue(alPos, sSelectedPoIds[iPoId]));
									sSelectedPoTitles += ((iPoId > 0) ? ", " : "") + Common.getValue(alPos, sSelectedPoIds[iPoId]);
								}
								((Button) findViewById(R.id.btnPos)).setText(sSelectedPoTitles);

								// Rebuilds the color list for the saved style and POs the same way
								// changePos does, using the saved style id directly.
								for (int iPoColorSize = 0; iPoColorSize < alPoColorSizes.size(); iPoColorSize++) {
									for (int iPoId = 0; iPoId < sSelectedPoIds.length; iPoId++) {
										if (alPoColorSizes.get(iPoColorSize).sStyleId.equalsIgnoreCase(sStyle) && alPoColorSizes.get(iPoColorSize).sPoId.equalsIgnoreCase(sSelectedPoIds[iPoId])) {
											KeyValue kvPoColor = new KeyValue(alPoColorSizes.get(iPoColorSize).sColorId, alPoColorSizes.get(iPoColorSize).sColor);
											if (!Common.keyExists(alColors, kvPoColor)) {
												alColors.add(kvPoColor);
											}
										}
									}
								}
								// The saved color ids are mapped to names against the rebuilt
								// color list.
								String[] sSelectedColorIds = sColors.split(",");
								String sSelectedColorTitles = "";
								for (int iColorId = 0; iColorId < sSelectedColorIds.length; iColorId++) {
									EditSchedule.this.sColors.add(Common.getValue(alColors, sSelectedColorIds[iColorId]));
									sSelectedColorTitles += ((iColorId > 0) ? ", " : "") + Common.getValue(alColors, sSelectedColorIds[iColorId]);
								}
								((Button) findViewById(R.id.btnColors)).setText(sSelectedColorTitles);

								// For PS, sizes come from every row without regard to PO or color,
								// matching what GetStylePosColorsSizes does for PS.
								if (sAuditStage.equalsIgnoreCase("PS")) {
									for (int iPoColorSize = 0; iPoColorSize < alPoColorSizes.size(); iPoColorSize++) {
										KeyValue kvSize = new KeyValue(alPoColorSizes.get(iPoColorSize).sSizeId, alPoColorSizes.get(iPoColorSize).sSize);
										if (!Common.keyExists(alSizes, kvSize)) {
											alSizes.add(kvSize);
										}
									}
								}
								else {
									// For other stages, sizes come from rows matching the saved
									// style, any saved PO and any saved color; unlike
									// changeColors, no extra sort is applied beyond the row order.
									for (int iPoColorSize = 0; iPoColorSize < alPoColorSizes.size(); iPoColorSize++) {
										for (int iPoId = 0; iPoId < sSelectedPoIds.length; iPoId++) {
											for (int iColorId = 0; iColorId < sSelectedColorIds.length; iColorId++) {
												if (alPoColorSizes.get(iPoColorSize).sStyleId.equalsIgnoreCase(sStyle) && alPoColorSizes.get(iPoColorSize).sPoId.equalsIgnoreCase(sSelectedPoIds[iPoId]) && alPoColorSizes.get(iPoColorSize).sColorId.equalsIgnoreCase(sSelectedColorIds[iColorId])) {
													KeyValue kvSize = new KeyValue(alPoColorSizes.get(iPoColorSize).sSizeId, alPoColorSizes.get(iPoColorSize).sSize);
													if (!Common.keyExists(alSizes, kvSize)) {
														alSizes.add(kvSize);
													}
												}
											}
										}
									}
								}

								// The saved size ids are mapped to names, as for POs and colors.
								String[] sSelectedSizeIds = sSizes.split(",");
								String sSelectedSizeTitles = "";
								for (int iSizeId = 0; iSizeId < sSelectedSizeIds.length; iSizeId++) {
									EditSchedule.this.sSizes.add(Common.getValue(alSizes, sSelectedSizeIds[iSizeId]));
									sSelectedSizeTitles += ((iSizeId > 0) ? ", " : "") + Common.getValue(alSizes, sSelectedSizeIds[iSizeId]);
								}
								((Button) findViewById(R.id.btnSizes)).setText(sSelectedSizeTitles);

								// Selects the saved sample size by key; a value missing from the
								// fixed list leaves the placeholder.
								for (int iSize = 0; iSize < aaSampleSize.getCount(); iSize++) {
									if (aaSampleSize.getItem(iSize).getKey().equalsIgnoreCase(sSampleSize)) {
										((Spinner) findViewById(R.id.spnrSampleSize)).setSelection(iSize);
										break;
									}
								}

								// The server values replace the defaults from onCreate and must
								// use the same shapes the pickers split, such as "09:30" becoming
								// hour 9 and minute 30.
								sAuditDate = joResponse.getJSONObject("Schedule").getString("AuditDate");
								sAuditTime = joResponse.getJSONObject("Schedule").getString("AuditTime");
								((Button) findViewById(R.id.btnAuditDate)).setText(sAuditDate);
								((Button) findViewById(R.id.btnAuditTime)).setText(sAuditTime);

								// The box is closed only after every field is filled.
								pbLoading.hide();
								pbLoading.dismiss();

								((Button) findViewById(R.id.btnSave)).requestFocus();
							}
							catch (Exception e) {

							}
						}
					}, 1000);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// From now on a stage change counts as a user edit.
							bLoaded = true;
						}
					}, 2000);
				}
				else {
					// A failed load leaves nothing to edit, so the screen closes after showing the
					// message.
					Toast.makeText(getBaseContext(), joResponse.getString("Message"), Toast.LENGTH_LONG).show();
					finish();
				}
			}
			catch (JSONException e) {
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * Get Brand-Vendor Styles
	 */
	private class GetBrandVendorStyles extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... sParams) {
			if (!Common.checkInternetConnection(getBaseContext())) {
				return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
			}
			else {
				ContentValues cvAuditFilters = new ContentValues();
				// The caller passes brand and factory ids; the second one is posted under the
				// "Vendor" key.
				cvAuditFilters.put("Brand", sParams[0]);
				cvAuditFilters.put("Vendor", sParams[1]);

				return API.POST("quonda/vendor-brand-styles.php", cvAuditFilters);
			}
		}

		@Override
		protected void onPostExecute(String sResult) {
			try {
				JSONObject joResults = new JSONObject(sResult);

				// The styles replace alStyles in full; on a non-OK status the old list and adapter
				// stay.
				if (joResults.getString("Status").equalsIgnoreCase("OK")) {
					alStyles.clear();
					JSONArray jaStyles = joResults.getJSONArray("Styles");
					for (int iStyle = 0; iStyle < jaStyles.length(); iStyle++) {
						alStyles.add(new KeyValue(jaStyles.getJSONObject(iStyle).getString("id"), jaStyles.getJSONObject(iStyle).getString("name")));
					}

					// A new adapter is built rather than only notified, because the filter
					// searches the copy taken at construction and would otherwise keep offering
					// the old styles.
					objAdapter = new StylesAdapter(EditSchedule.this, R.layout.actv_item, R.id.tvName, alStyles);
					actvStyle.setAdapter(objAdapter);
					objAdapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(getBaseContext(), joResults.getString("Message"), Toast.LENGTH_LONG).show();
				}
			}
			catch (JSONException e) {
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}

			// Closes whichever box pbLoading points to at this moment.
			try {
				pbLoading.hide();
				pbLoading.dismiss();
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Get POs-Colors-Sizes of the Style
	 */
	private class GetStylePosColorsSizes extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... sParams) {
			if (!Common.checkInternetConnection(getBaseContext())) {
				return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
			}
			else {
				ContentValues cvAuditFilters = new ContentValues();
				// Brand, factory, style id and stage key, in the order getStylePosColorsSizes
				// passes them.
				cvAuditFilters.put("Brand", sParams[0]);
				cvAuditFilters.put("Vendor", sParams[1]);
				cvAuditFilters.put("Styles", sParams[2]);
				cvAuditFilters.put("AuditStage", sParams[3]);

				return API.POST("quonda/style-pos.php", cvAuditFilters);
			}
		}

		@Override
		protected void onPostExecute(String sResult) {
			try {
				JSONObject joResults = new JSONObject(sResult);
				if (joResults.getString("Status").equalsIgnoreCase("OK")) {
					// POs and rows are replaced together so colors and sizes never mix rows from
					// two styles or stages.
					alPos.clear();
					alPoColorSizes.clear();

					JSONArray jaPos = joResults.getJSONArray("Pos");
					for (int iPo = 0; iPo < jaPos.length(); iPo++) {
						alPos.add(new KeyValue(jaPos.getJSONObject(iPo).getString("id"), jaPos.getJSONObject(iPo).getString("name")));
					}

					JSONArray jaPoColorSizes = joResults.getJSONArray("PoColorSizes");
					for (int iPoColorSize = 0; iPoColorSize < jaPoColorSizes.length(); iPoColorSize++) {
						alPoColorSizes.add(new PoColorSize(jaPoColorSizes.getJSONObject(iPoColorSize).getString("styleId"), jaPoColorSizes.getJSONObject(iPoColorSize).getString("poId"), jaPoColorSizes.getJSONObject(iPoColorSize).getString("colorId"), jaPoColorSizes.getJSONObject(iPoColorSize).getString("color"), jaPoColorSizes.getJSONObject(iPoColorSize).getString("sizeId"), jaPoColorSizes.getJSONObject(iPoColorSize).getString("size"), jaPoColorSizes.getJSONObject(iPoColorSize).getInt("position")));
					}
					// Sorted by size position through PoColorSize.compareTo.
					Collections.sort(alPoColorSizes);

					Spinner spnrAuditStage = findViewById(R.id.spnrAuditStage);
					KeyValue kvAuditStage = aaAuditStage.getItem(spnrAuditStage.getSelectedItemPosition());
					// PS hides PO and color selection, so its sizes are taken from all rows at
					// once, without duplicates and sorted by position, then name.
					if (kvAuditStage.getKey().equalsIgnoreCase("PS")) {
						List<Size> alTempSizes = new ArrayList<Size>();

						for (int iPoColorSize = 0; iPoColorSize < alPoColorSizes.size(); iPoColorSize++) {
							Size objSize = new Size(alPoColorSizes.get(iPoColorSize).sSizeId, alPoColorSizes.get(iPoColorSize).sSize, alPoColorSizes.get(iPoColorSize).iPosition);
							if (!alTempSizes.contains(objSize)) {
								alTempSizes.add(objSize);
							}
						}

						Collections.sort(alTempSizes);

						for (int iSize = 0; iSize < alTempSizes.size(); iSize++) {
							alSizes.add(new KeyValue(alTempSizes.get(iSize).sSizeId, alTempSizes.get(iSize).sTitle));
						}
					}
				}
				else {
					Toast.makeText(getBaseContext(), joResults.getString("Message"), Toast.LENGTH_LONG).show();
				}
			}
			catch (JSONException e) {
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}

			// Hiding here is what lets the text watcher fetch again on the next exact style match.
			try {
				pbLoading.hide();
				pbLoading.dismiss();
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Class to Compare PO-Color-Sizes
	 */
	private class PoColorSize implements Comparator<PoColorSize>, Comparable<PoColorSize> {
		/**
		 * Class Properties
		 */
		protected String sStyleId, sPoId, sColorId, sColor, sSizeId, sSize;
		/**
		 * Size position from the server, the only field used for ordering.
		 */
		protected int iPosition;

		/**
		 * Constructor
		 * 
		 * @param _sStyleId
		 *            Style Id
		 * @param _sPoId
		 *            PO Id
		 * @param _sColorId
		 *            Color Id
		 * @param _sColor
		 *            Color Name
		 * @param _sSizeId
		 *            Size Id
		 * @param _sSize
		 *            Size Name
		 * @param _iPosition
		 *            Size Position
		 */
		protected PoColorSize(String _sStyleId, String _sPoId, String _sColorId, String _sColor, String _sSizeId, String _sSize, int _iPosition) {
			// Stores the values as given, with no checks; the rows are built only from server
			// JSON.
			sStyleId = _sStyleId;
			sPoId = _sPoId;
			sColorId = _sColorId;
			sColor = _sColor;
			sSizeId = _sSizeId;
			sSize = _sSize;
			iPosition = _iPosition;
		}

		public String toString() {
			// Only the style id is shown when a row is turned into text.
			return sStyleId;
		}

		@Override
		public int compareTo(PoColorSize objPcs) {
			// Ascending by position; Collections.sort uses this, so position 1 comes before 3.
			return (iPosition > objPcs.iPosition) ? 1 : (iPosition < objPcs.iPosition) ? -1 : 0;
		}

		@Override
		public int compare(PoColorSize objPcs1, PoColorSize objPcs2) {
			// The reverse order of compareTo, since position 3 ranks ahead of 1 here.
			return (objPcs1.iPosition > objPcs2.iPosition) ? -1 : (objPcs1.iPosition < objPcs2.iPosition) ? 1 : 0;
		}

	}

	/**
	 * A stage from preferences; the code is what is matched against report stages and saved, and
	 * the name is what the spinner shows.
	 */
	private class AuditStage implements Comparator<AuditStage>, Comparable<AuditStage> {
		protected String sCode, sName;
		protected int iPosition;

		protected AuditStage(String _sCode, String _sName, int _iPosition) {
			sCode = _sCode;
			sName = _sName;
			iPosition = _iPosition;
		}

		public String toString() {
			// The spinner shows KeyValue items built from this code and name, not this object.
			return sCode;
		}

		public String getCode() {
			return sCode;
		}

		public String getName() {
			return sName;
		}

		@Override
		public int compareTo(AuditStage objAuditStage) {
			// Ascending by position, the order used when lAuditStages is sorted.
			return (iPosition > objAuditStage.iPosition) ? 1 : (iPosition < objAuditStage.iPosition) ? -1 : 0;
		}

		@Override
		public int compare(AuditStage objAuditStage1, AuditStage objAuditStage2) {
			// The reverse order of compareTo.
			return (objAuditStage1.iPosition > objAuditStage2.iPosition) ? -1 : (objAuditStage1.iPosition < objAuditStage2.iPosition) ? 1 : 0;
		}
	}

	/**
	 * Class to compare Sizes
	 */
	private class Size implements Comparator<Size>, Comparable<Size> {
		/**
		 * Class properties
		 */
		protected String sSizeId, sTitle;
		/**
		 * Size position used as the main sort key; the title breaks ties.
		 */
		protected int iPosition;

		/**
		 * Constructor
		 * 
		 * @param _sSizeId
		 *            Size Id
		 * @param _sTitle
		 *            Size
		 * @param _iPosition
		 *            Size Position
		 */
		protected Size(String _sSizeId, String _sTitle, int _iPosition) {
			// Stores the values as given.
			sSizeId = _sSizeId;
			sTitle = _sTitle;
			iPosition = _iPosition;
		}

		public String toString() {
			return sTitle;
		}

		@Override
		public int compareTo(Size objSize) {
			// Sorts by position, with the title compared as a string when positions are equal.
			return (iPosition > objSize.iPosition) ? 1 : (iPosition < objSize.iPosition) ? -1 : sTitle.compareTo(objSize.sTitle);
		}

		@Override
		public int compare(Size objSize1, Size objSize2) {
			// Positions are reversed here while the title tie-break stays ascending.
			return (objSize1.iPosition > objSize2.iPosition) ? -1 : (objSize1.iPosition < objSize2.iPosition) ? 1 : objSize1.sTitle.compareTo(objSize2.sTitle);
		}

		@Override
		public boolean equals(Object object) {
			Size s = (Size) object;
			// Two sizes are equal when their ids match ignoring case, which is what the contains
			// checks use to drop duplicates.
			return (sSizeId.equalsIgnoreCase(s.sSizeId)) ? true : false;
		}
	}

	/**
	 * Styles Adapter
	 */
	public class StylesAdapter extends ArrayAdapter<KeyValue> {
		/**
		 * Kept for inflating rows in getView.
		 */
		Context context;
		int resource, textViewResourceId;
		/**
		 * items is the list passed in, alStyles in every call in this class, and tempItems is a
		 * copy made at construction that serves as the filter's source.
		 */
		List<KeyValue> items, tempItems;
		List<KeyValue> suggestions;

		public StylesAdapter(Context context, int resource, int textViewResourceId, List<KeyValue> items) {
			super(context, resource, textViewResourceId, items);
			this.context = context;
			this.resource = resource;
			this.textViewResourceId = textViewResourceId;
			this.items = items;
			// The copy means later changes to alStyles do not reach the filter until a new adapter
			// is built.
			tempItems = new ArrayList<KeyValue>(items);
			suggestions = new ArrayList<KeyValue>();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates the item layout otherwise.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.actv_item, parent, false);
			}
			// Reads from the same list the adapter counts, since ArrayAdapter keeps the list it
			// was given.
			KeyValue objStyle = items.get(position);
			if (objStyle != null) {
				TextView tvName = view.findViewById(R.id.tvName);
				if (tvName != null) {
					tvName.setText(objStyle.sValue);
				}
			}

			return view;
		}

		@Override
		public Filter getFilter() {
			// Returns the custom filter so suggestions search the style names in tempItems.
			return styleFilter;
		}

		Filter styleFilter = new Filter() {
			@Override
			public CharSequence convertResultToString(Object resultValue) {
				// A picked suggestion puts its name into the text field, which then matches
				// exactly in the text watcher and starts the PO fetch.
				return ((KeyValue) resultValue).sValue;
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Case-insensitive substring match on the name: "ab" matches "XAB-1". This runs on
				// the filter's worker thread and only reads tempItems.
				if (constraint != null) {
					suggestions = new ArrayList<KeyValue>();
					for (KeyValue objStyles : tempItems) {
						if (objStyles.sValue.toLowerCase().contains(constraint.toString().toLowerCase())) {
							suggestions.add(objStyles);
						}
					}
					FilterResults filterResults = new FilterResults();
					filterResults.values = suggestions;
					filterResults.count = suggestions.size();
					return filterResults;
				}
				else {
					// A null constraint returns empty results with a count of 0, which
					// publishResults ignores.
					return new FilterResults();
				}
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the main thread. The list is replaced only when something matched; with
				// no match the previous suggestions stay. clear and add also rewrite alStyles, the
				// list behind the adapter.
				List<KeyValue> filterList = (ArrayList<KeyValue>) results.values;
				if (results != null && results.count > 0) {
					clear();
					for (KeyValue objStyles : filterList) {
						add(objStyles);
						notifyDataSetChanged();
					}
				}
			}
		};
	}

	/**
	 * Date Picker Fragment
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		/**
		 * Parses the "Date" argument, which must have three numeric parts separated by "-".
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle b = getArguments();
			String sDate = b.getString("Date");
			String[] sComp = sDate.split("-");

			// DatePickerDialog months are zero-based, so month "03" becomes index 2.
			int iYear = Integer.valueOf(sComp[0]), iMonth = Integer.valueOf(sComp[1]) - 1, iDay = Integer.valueOf(sComp[2]);

			// On API level 23 and above the dialog is given the app's DatePickerDialog theme.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				return new DatePickerDialog(requireActivity(), this, iYear, iMonth, iDay);
			}
			else {
				return new DatePickerDialog(requireActivity(), R.style.DatePickerDialog, this, iYear, iMonth, iDay);
			}
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Only a fragment shown with the "AuditDate" tag updates the static date and its
			// button.
			if (getTag().toString().equalsIgnoreCase("AuditDate")) {
				// Converts the zero-based month back and pads to two digits, so index 2 and day 5
				// become "…-03-05".
				sAuditDate = year + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth);
				((Button) requireActivity().findViewById(R.id.btnAuditDate)).setText(sAuditDate);
			}
		}
	}

	/**
	 * Time Picker Fragment
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		/**
		 * Parses the "Time" argument; only the first two ":"-separated parts are read.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle b = getArguments();
			String sTime = b.getString("Time");
			String[] sComp = sTime.split(":");

			// Hour and minute are parsed as integers; the padded form "09" becomes 9.
			int iHour = Integer.valueOf(sComp[0]), iMinute = Integer.valueOf(sComp[1]);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				// The dialog uses 12-hour display, but the stored value always uses the 24-hour
				// hourOfDay.
				return new TimePickerDialog(requireActivity(), this, iHour, iMinute, false);
			}
			else {
				return new TimePickerDialog(requireActivity(), R.style.TimePickerDialog, this, iHour, iMinute, false);
			}
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Only a fragment shown with the "AuditTime" tag updates the static time and its
			// button.
			if (getTag().toString().equalsIgnoreCase("AuditTime")) {
				// Pads both parts, so 7 and 5 become "07:05", the shape the picker parses next
				// time.
				sAuditTime = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
				((Button) requireActivity().findViewById(R.id.btnAuditTime)).setText(sAuditTime);
			}
		}
	}
}
