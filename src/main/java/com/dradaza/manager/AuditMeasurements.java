/*
 * Records one sample's product measurements for an audit: the user picks colour, size and
 * measurement nature, the matching spec points are loaded from a local audits file and shown as
 * rows, and each finding, typed or read from a Bluetooth tape, is compared with its spec and
 * tolerance. On start, CheckSizeSpecs reads any earlier save for this sample into joFindings and
 * restores the spinner choices, and the size and nature spinners start GetSpecs, which builds the
 * rows and prefills them from joFindings. Save gathers the rows into lstFindings, and SaveSpecs
 * writes them as JSON to a per-sample file. Bluetooth state and tape readings arrive through
 * receivers registered in onResume and removed in onPause, which share the static
 * App.bTapeConnected flag.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditMeasurements extends HeaderFooter {
    /**
     * Intent extras read in onCreate. sColor is a colour string passed to Color.parseColor for the
     * stage label, and sStyleDetails is a JSON array of colour and size entries that fills the
     * colour and size spinners.
     */
    private String sAuditCode, sAuditStage, sColor, sStyleDetails;
    /**
     * iChecked counts the samples already done. The sample shown and the per-sample file name both
     * use iChecked + 1, so with 2 checked the file is size-specs-3.txt. An iSampleSize of 0 hides
     * the "of N" label.
     */
    private int iSampleSize = 0, iChecked = 0;
    /**
     * Pairs of point id and finding text, gathered by save from the rows just before SaveSpecs
     * runs. The list is cleared on each save, so only the current rows are written.
     */
    private List<KeyValue> lstFindings = new ArrayList<KeyValue>();
    /**
     * Each adapter holds KeyValue items. The colour and size lists start with a key "0"
     * placeholder that means nothing is chosen, and the nature list holds FB and C.
     */
    private ArrayAdapter<KeyValue> aaSize, aaColor, aaNature;
    /**
     * The single progress dialog in use. Each new task first hides and dismisses the previous one
     * inside a try, because the field may be null or the dialog already gone.
     */
    private ProgressBox pbLoading;
    /**
     * Set true three seconds after onCreate. Until then the nature spinner's listener returns at
     * once, so the callbacks from setting its adapter and from restoring a saved nature do not
     * start a spec load of their own.
     */
    private boolean bLoaded = false;
    /**
     * Values read back by CheckSizeSpecs from this sample's saved file, keyed as in that file,
     * with point entries stored as "Point" + id. GetSpecs uses them to prefill the rows.
     */
    private JSONObject joFindings = new JSONObject();
    /**
     * Request code for the system enable-Bluetooth dialog, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 9999;
    /**
     * Registered with LocalBroadcastManager for SEARCH_ETAPE in onResume. On that signal it only
     * hides the small loading bar shown while a tape connection is attempted.
     */
    private final BroadcastReceiver brSearchTape = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.GONE);
        }

    };

    /**
     * Tracks the system Bluetooth adapter state. While turning on or off both icons show off and
     * the tape is marked disconnected in the shared flag. Fully off also drops the GATT receiver
     * and stops BluetoothService, and on starts the service, shows the loading bar and asks for a
     * tape connection with CONNECT_ETAPE.
     */
    private final BroadcastReceiver brBluetooth = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        ((ImageView) findViewById(R.id.ivBluetooth)).setImageResource(R.drawable.bluetooth_off);
                        ((ImageView) findViewById(R.id.ivEtape)).setImageResource(R.drawable.etape_off);

                        ((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.GONE);

                        App.bTapeConnected = false;
                        // The GATT receiver may not be registered at this point, because onResume
                        // registers it only once permissions and GPS are in place, and
                        // unregistering an unknown receiver throws; hence the empty catch.
                        try {
                            unregisterReceiver(brGattUpdateReader);
                        } catch (Exception e) {
                        }
                        stopService(new Intent(getBaseContext(), BluetoothService.class));
                        break;
                    // While turning off, only the icons and the flag change. The service is
                    // stopped once STATE_OFF arrives.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        ((ImageView) findViewById(R.id.ivBluetooth)).setImageResource(R.drawable.bluetooth_off);
                        ((ImageView) findViewById(R.id.ivEtape)).setImageResource(R.drawable.etape_off);

                        App.bTapeConnected = false;
                        break;
                    // Same connect sequence as eTapeConnectivity: start the service, then
                    // broadcast CONNECT_ETAPE locally so the service starts connecting.
                    case BluetoothAdapter.STATE_ON:
                        ((ImageView) findViewById(R.id.ivBluetooth)).setImageResource(R.drawable.bluetooth_on);

                        startService(new Intent(getBaseContext(), BluetoothService.class));
                        ((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("CONNECT_ETAPE"));
                        break;
                    // The icons stay off until STATE_ON confirms the adapter is up.
                    case BluetoothAdapter.STATE_TURNING_ON:
                        ((ImageView) findViewById(R.id.ivBluetooth)).setImageResource(R.drawable.bluetooth_off);
                        ((ImageView) findViewById(R.id.ivEtape)).setImageResource(R.drawable.etape_off);
                        break;
                }
            }
        }
    };

    /**
     * Receives the service's connection events and tape readings. A reading is written into
     * whichever findings row has focus, and focus then moves to the next row.
     */
    private final BroadcastReceiver brGattUpdateReader = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                // Connected to the GATT
                Toast.makeText(getBaseContext(), "eTape Device Connected", Toast.LENGTH_SHORT).show();
                ((ImageView) findViewById(R.id.ivEtape)).setImageResource(R.drawable.etape_on);

                ((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.GONE);
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // Disconnected from the GATT
                ((ImageView) findViewById(R.id.ivEtape)).setImageResource(R.drawable.etape_off);

                ((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.GONE);
                Toast.makeText(getBaseContext(), "eTape Device Disconnected", Toast.LENGTH_SHORT).show();
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                LinearLayout llSpecs = (LinearLayout) findViewById(R.id.llSpecs);
                int iChildren = llSpecs.getChildCount();
                EditText etFindings = null;
                boolean bCheckFinding = true;
                // c is declared outside the loop so the check after it can tell whether the loop
                // ran to the end. Example with three rows and focus on row 0: row 0 gets the
                // reading, bCheckFinding turns false, row 1 takes focus and the loop breaks with c
                // = 1.
                int c;
                // Fill the focused field with the reading and move focus to the next field
                for (c = 0; c < iChildren; c++) {
                    etFindings = ((EditText) ((LinearLayout) llSpecs.getChildAt(c)).findViewById(R.id.etFindings));

                    if (etFindings.hasFocus()) {
                        // Each row's EditText tag holds the Float that scales the tape reading
                        // into the specs' unit (set where the rows are built).
                        float fReadingValue = (float) etFindings.getTag();
                        float fCurrentValue = Float.parseFloat(intent.getStringExtra("ETAPE_READING"));
                        float fValue = fCurrentValue * fReadingValue;

                        // Rounds up to three decimals, so a reading of 12.3456 with factor 1 is
                        // shown as 12.346. The '#' pattern drops trailing zeros, so 12.5 stays
                        // 12.5.
                        DecimalFormat df = new DecimalFormat("#.###");
                        df.setRoundingMode(RoundingMode.CEILING);

                        etFindings.setText(String.valueOf(df.format(fValue)));

                        // From here on the next row without focus takes it. Rows before the
                        // focused one were passed over because the flag was still true then.
                        bCheckFinding = false;
                    } else if (bCheckFinding == false) {
                        etFindings.requestFocus();

                        break;
                    }
                }
                // c equals the row count when the focused row was the last one, or when no row had
                // focus; in both cases focus leaves the rows for llSave. In the no-focus case the
                // reading is written nowhere, and etFindings refers to the last row.
                if (iChildren > 0 && c == iChildren) {
                    etFindings.clearFocus();
                    ((LinearLayout) findViewById(R.id.llSave)).requestFocus();
                }
                // Runs for every reading, whether or not a row was filled.
                hideKeyboard();
            }
        }
    };

    /**
     * Builds the header, fills the three spinners and attaches their listeners, then starts
     * CheckSizeSpecs to restore any earlier save for this sample.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_measurements);
        // An empty App.sUser, compared ignoring case, makes the screen close.
        if (App.sUser.equalsIgnoreCase("")) {
            finish();
        }

        // Keeps the screen on and wakes it while this activity is shown, so a measuring session is
        // not cut off by the display timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ((ImageView) findViewById(R.id.ivAuditorMode)).setImageResource(R.drawable.auditor_mode2);

        // Extras missing from the intent give null strings and 0 for the two counts. sAuditStage
        // and sColor are used right away below.
        Intent ii = getIntent();
        sAuditCode = ii.getStringExtra("AuditCode");
        sAuditStage = ii.getStringExtra("AuditStage");
        sColor = ii.getStringExtra("Color");
        iSampleSize = ii.getIntExtra("SampleSize", 0);
        iChecked = ii.getIntExtra("Checked", 0);
        sStyleDetails = ii.getStringExtra("StyleDetails");

        ((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
        ((TextView) findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));
        ((TextView) findViewById(R.id.tvAuditCode)).setText(sAuditCode);

        ((TextView) findViewById(R.id.tvCurrentSample)).setText(String.valueOf(iChecked + 1));
        ((TextView) findViewById(R.id.tvSampleSize)).setText(String.valueOf(iSampleSize));
        // Without a sample size the "of N" text is hidden, and the colour row is kept only for the
        // TOP Sample and TS stages, compared ignoring case.
        if (iSampleSize == 0) {
            ((TextView) findViewById(R.id.tvOf)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tvSampleSize)).setVisibility(View.GONE);

            if (!sAuditStage.equalsIgnoreCase("TOP Sample") && !sAuditStage.equalsIgnoreCase("TS")) {
                ((TableRow) findViewById(R.id.trColor)).setVisibility(View.GONE);
            }
        }

        aaSize = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        aaColor = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaColor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        aaNature = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaNature.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The placeholders sit at index 0. Every "nothing chosen" check in this class compares the
        // selected key with "0".
        aaColor.add(new KeyValue("0", "Select Color"));
        aaSize.add(new KeyValue("0", "Select Size"));

        // On malformed JSON the lists keep only what was added before the error, which is at least
        // the placeholders.
        try {
            List<String> lstColors = new ArrayList<String>();
            List<String> lstSizes = new ArrayList<String>();

            // Each entry pairs a ColorId/Color and a SizeId/Size, and the lst lists track ids
            // already added so each id appears once, under the label of its first entry. Example:
            // entries (C1,S1), (C1,S2), (C2,S1) give colours C1, C2 and sizes S1, S2.
            JSONArray jsStyleDetails = new JSONArray(sStyleDetails);
            for (int i = 0; i < jsStyleDetails.length(); i++) {
                if (!lstColors.contains(jsStyleDetails.getJSONObject(i).getString("ColorId"))) {
                    lstColors.add(jsStyleDetails.getJSONObject(i).getString("ColorId"));
                    aaColor.add(new KeyValue(jsStyleDetails.getJSONObject(i).getString("ColorId"), jsStyleDetails.getJSONObject(i).getString("Color")));
                }

                if (!lstSizes.contains(jsStyleDetails.getJSONObject(i).getString("SizeId"))) {
                    lstSizes.add(jsStyleDetails.getJSONObject(i).getString("SizeId"));
                    aaSize.add(new KeyValue(jsStyleDetails.getJSONObject(i).getString("SizeId"), jsStyleDetails.getJSONObject(i).getString("Size")));
                }
            }
        } catch (JSONException e) {
        }

        // FB at index 0 is the spinner's default selection.
        aaNature.add(new KeyValue("FB", "Full Body Measurements"));
        aaNature.add(new KeyValue("C", "Critical Measurements"));

        final Spinner spnrSize = ((Spinner) findViewById(R.id.spnrSize));
        spnrSize.setAdapter(aaSize);

        final Spinner spnrColor = ((Spinner) findViewById(R.id.spnrColor));
        spnrColor.setAdapter(aaColor);

        final Spinner spnrNature = ((Spinner) findViewById(R.id.spnrNature));
        spnrNature.setAdapter(aaNature);

        // When there is exactly one real colour (placeholder plus one), it is selected for the
        // user, and its listener then narrows the size list to that colour.
        if (aaColor.getCount() == 2) {
            spnrColor.setSelection(1);
        }

        // Changing colour clears the rows and rebuilds aaSize with only that colour's sizes, or
        // every size when the placeholder is chosen. Size is then reset to the placeholder, and
        // the size listener hides the details section.
        spnrColor.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
                ((LinearLayout) findViewById(R.id.llSpecs)).removeAllViews();

                ((LinearLayout) findViewById(R.id.llDetails)).setVisibility(View.GONE);

                KeyValue selectedItem = (KeyValue) myAdapter.getItemAtPosition(myItemInt);

                aaSize.clear();
                aaSize.add(new KeyValue("0", "Select Size"));

                try {
                    List<String> lstSizes = new ArrayList<String>();

                    JSONArray jsStyleDetails = new JSONArray(sStyleDetails);
                    for (int i = 0; i < jsStyleDetails.length(); i++) {
                        // Key "0" lets every entry through, and otherwise only entries whose
                        // ColorId matches ignoring case.
                        if (selectedItem.getKey().equalsIgnoreCase("0") || selectedItem.getKey().equalsIgnoreCase(jsStyleDetails.getJSONObject(i).getString("ColorId"))) {
                            if (!lstSizes.contains(jsStyleDetails.getJSONObject(i).getString("SizeId"))) {
                                lstSizes.add(jsStyleDetails.getJSONObject(i).getString("SizeId"));
                                aaSize.add(new KeyValue(jsStyleDetails.getJSONObject(i).getString("SizeId"), jsStyleDetails.getJSONObject(i).getString("Size")));
                            }
                        }
                    }
                } catch (Exception e) {
                }

                ((Spinner) findViewById(R.id.spnrSize)).setSelection(0);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // A real size shows the details section, hides Save until rows exist, replaces the
        // progress dialog and starts GetSpecs with the size id and the current nature key. The
        // placeholder hides the details.
        spnrSize.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
                ((LinearLayout) findViewById(R.id.llSpecs)).removeAllViews();

                KeyValue selectedItem = (KeyValue) myAdapter.getItemAtPosition(myItemInt);

                Spinner spnrNature = ((Spinner) findViewById(R.id.spnrNature));
                // The nature is taken from aaNature at the spinner's position, so it is the choice
                // in force when the size changes.
                KeyValue keySizeSpecNature = aaNature.getItem(spnrNature.getSelectedItemPosition());
                if (!selectedItem.getKey().equalsIgnoreCase("0")) {
                    ((LinearLayout) findViewById(R.id.llDetails)).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.btnSave)).setVisibility(View.GONE);
                    try {
                        pbLoading.hide();
                        pbLoading.dismiss();
                    } catch (Exception ee) {
                    }
                    pbLoading = ProgressBox.show(AuditMeasurements.this);
                    // GetSpecs reads only the size from its parameters. The nature is read again
                    // from the spinner when the rows are built.
                    new GetSpecs().execute(selectedItem.getKey().toString(), keySizeSpecNature.getKey().toString());
                } else {
                    ((LinearLayout) findViewById(R.id.llDetails)).setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Reloads the spec rows for the current size when the nature changes between full-body and
        // critical.
        spnrNature.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
                // Ignored during the first three seconds; see bLoaded.
                if (!bLoaded) {
                    return;
                }
                ((LinearLayout) findViewById(R.id.llSpecs)).removeAllViews();

                Spinner spnrSize = ((Spinner) findViewById(R.id.spnrSize));
                KeyValue keySizeSpecSize = aaSize.getItem(spnrSize.getSelectedItemPosition());
                KeyValue keySizeSpecNature = (KeyValue) myAdapter.getItemAtPosition(myItemInt);

                // Same as the size listener but with the size already chosen. With the size
                // placeholder selected there is nothing to load, and the details stay hidden.
                if (!keySizeSpecSize.getKey().equalsIgnoreCase("0")) {
                    ((LinearLayout) findViewById(R.id.llDetails)).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.btnSave)).setVisibility(View.GONE);
                    try {
                        pbLoading.hide();
                        pbLoading.dismiss();
                    } catch (Exception ee) {
                    }
                    pbLoading = ProgressBox.show(AuditMeasurements.this);
                    new GetSpecs().execute(keySizeSpecSize.getKey().toString(), keySizeSpecNature.getKey().toString());
                } else {
                    ((LinearLayout) findViewById(R.id.llDetails)).setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Starts with the soft keyboard hidden, since findings may come from the tape rather than
        // typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Devices without Bluetooth LE get no Bluetooth or tape icons at all.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ((ImageView) findViewById(R.id.ivBluetooth)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.ivEtape)).setVisibility(View.GONE);
        }

        // Opens the nature listener after 3000 ms; see bLoaded.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                bLoaded = true;
            }
        }, 3000);

        // The dialog covers the restore and is dismissed by CheckSizeSpecs.onPostExecute.
        pbLoading = ProgressBox.show(AuditMeasurements.this);
        new CheckSizeSpecs().execute();
    }

    /**
     * Sets RESULT_CANCELED with an empty intent after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
    }

    /**
     * Runs on every return to the screen. It checks sign-in, then permissions, then GPS, and only
     * when both are in place refreshes the Bluetooth and tape icons and registers the three
     * receivers that onPause removes. Any exception in that block hides the tape and Bluetooth
     * sections.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (App.sUser.equalsIgnoreCase("")) {
            finish();
        }


        // Only one of the three branches runs per resume, so the receivers are registered only on
        // a resume where permissions and GPS both already hold.
        if (!Common.hasPermissions(this)) {
            Common.getPermissions(AuditMeasurements.this, this);
        } else if (!Common.isGpsOn(this)) {
            Common.turnOnGps(AuditMeasurements.this);
        } else {
            try {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    ((ImageView) findViewById(R.id.ivBluetooth)).setImageResource(R.drawable.bluetooth_off);
                    ((ImageView) findViewById(R.id.ivEtape)).setImageResource(R.drawable.etape_off);
                } else {
                    // A null adapter is shown the same as Bluetooth switched off.
                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        ((ImageView) findViewById(R.id.ivBluetooth)).setImageResource(R.drawable.bluetooth_on);
                    } else {
                        ((ImageView) findViewById(R.id.ivBluetooth)).setImageResource(R.drawable.bluetooth_off);
                    }

                    // The tape icon follows the shared flag, which the Bluetooth receiver clears
                    // when the adapter goes off.
                    if (App.bTapeConnected) {
                        ((ImageView) findViewById(R.id.ivEtape)).setImageResource(R.drawable.etape_on);
                    } else {
                        ((ImageView) findViewById(R.id.ivEtape)).setImageResource(R.drawable.etape_off);
                    }
                }

                // The action names are plain strings matching the service's broadcasts. These two
                // receivers use the system registerReceiver while SEARCH_ETAPE uses
                // LocalBroadcastManager, so onPause must remove each in the same way.
                IntentFilter mGattUpdateFilter = new IntentFilter();
                mGattUpdateFilter.addAction("ACTION_GATT_CONNECTED");
                mGattUpdateFilter.addAction("ACTION_GATT_DISCONNECTED");
                mGattUpdateFilter.addAction("ACTION_DATA_AVAILABLE");
                registerReceiver(brGattUpdateReader, mGattUpdateFilter);

                registerReceiver(brBluetooth, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                LocalBroadcastManager.getInstance(this).registerReceiver(brSearchTape, new IntentFilter("SEARCH_ETAPE"));
            } catch (Exception ee) {
                ((LinearLayout) findViewById(R.id.llEtape)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llBluetooth)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the first grant result is checked. Denial, or an empty result array, closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // location permissions request
            case App.LOCATION_PERMISSION_REQUEST:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getBaseContext(), "Thanks for Granting the Location Permissions", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getBaseContext(), "Permissions request denied", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Permissions request denied", Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Each unregister is in its own try. A receiver may never have been registered when onResume
     * skipped that block, and unregistering it then throws; separate tries keep one failure from
     * skipping the others.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(brGattUpdateReader);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(brBluetooth);
        } catch (Exception e) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brSearchTape);
        } catch (Exception e) {
        }
    }

    /**
     * Click handler for the Bluetooth icon. Both icons are reset to off first. Without BLE both
     * sections are hidden; with Bluetooth off the system enable dialog opens and the flow
     * continues in onActivityResult; with it on, the icon turns on and a tape connection is
     * started unless the shared flag says one exists.
     */
    public void bluetoothConnectivity(View v) {
        ((ImageView) findViewById(R.id.ivBluetooth)).setImageResource(R.drawable.bluetooth_off);
        ((ImageView) findViewById(R.id.ivEtape)).setImageResource(R.drawable.etape_off);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ((LinearLayout) findViewById(R.id.llEtape)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.llBluetooth)).setVisibility(View.GONE);
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
            } else {
                ((ImageView) findViewById(R.id.ivBluetooth)).setImageResource(R.drawable.bluetooth_on);

                Toast.makeText(getBaseContext(), "Bluetooth is Enabled", Toast.LENGTH_SHORT).show();

                if (App.bTapeConnected) {
                    ((ImageView) findViewById(R.id.ivEtape)).setImageResource(R.drawable.etape_on);
                } else {
                    eTapeConnectivity(null);
                }
            }
        }
    }

    /**
     * Click handler for the tape icon, also called with null from the Bluetooth paths. The checks
     * run in order: BLE support, adapter on, already connected. Only the last branch starts
     * BluetoothService and sends CONNECT_ETAPE, showing the loading bar until a GATT or
     * SEARCH_ETAPE broadcast hides it.
     */
    public void eTapeConnectivity(View v) {
        ((ImageView) findViewById(R.id.ivBluetooth)).setImageResource(R.drawable.bluetooth_off);
        ((ImageView) findViewById(R.id.ivEtape)).setImageResource(R.drawable.etape_off);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getBaseContext(), "Bluetooth LE Not Supported", Toast.LENGTH_LONG).show();
        } else if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Toast.makeText(getBaseContext(), "You need to enable Bluetooth to use eTape", Toast.LENGTH_SHORT).show();
        } else {
            ((ImageView) findViewById(R.id.ivBluetooth)).setImageResource(R.drawable.bluetooth_on);

            // Icons reset to off at the top are turned back on only for the states confirmed here.
            if (App.bTapeConnected) {
                ((ImageView) findViewById(R.id.ivEtape)).setImageResource(R.drawable.etape_on);
                Toast.makeText(getBaseContext(), "eTape is Connected", Toast.LENGTH_LONG).show();
            } else {

                // The service scans when started, and then hears CONNECT_ETAPE.
                startService(new Intent(getBaseContext(), BluetoothService.class));
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("CONNECT_ETAPE"));
                ((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles two system dialogs. Refusing to enable location closes the screen, and enabling
     * Bluetooth goes straight on to the tape connection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // location enable request
        if (requestCode == App.REQUEST_ENABLE_LOCATION) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Toast.makeText(getBaseContext(), "Thanks for enabling the Location Feature", Toast.LENGTH_LONG).show();
                    break;
                case Activity.RESULT_CANCELED:
                    Toast.makeText(getBaseContext(), "Location Enable request denied", Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        } else if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // Any result other than RESULT_OK, including cancel, leaves both icons off.
            if (resultCode == Activity.RESULT_OK) {
                ((ImageView) findViewById(R.id.ivBluetooth)).setImageResource(R.drawable.bluetooth_on);

                eTapeConnectivity(null);
            } else {
                ((ImageView) findViewById(R.id.ivBluetooth)).setImageResource(R.drawable.bluetooth_off);
                ((ImageView) findViewById(R.id.ivEtape)).setImageResource(R.drawable.etape_off);

                Toast.makeText(getBaseContext(), "You need to enable Bluetooth to use eTape", Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the signed difference between a finding and its spec into tvDeviation and colours it
     * by how far outside the tolerance it lies. Specs may be a decimal, a fraction or a whole
     * number plus a fraction. An empty or non-numeric finding counts as 0, which means no
     * measurement: the text stays "0" in #00bb00.
     */
    public void calculateDeviation(String specs, float fMinusTolerance, float fPlusTolerance, String findings, TextView tvDeviation) {
        boolean bNumericError = false;
        float specsValue = 0.0f, findingsValue = 0.0f;

        // A finding that cannot be parsed leaves findingsValue at 0, so it is shown like an empty
        // field.
        try {
            if (!findings.equalsIgnoreCase("")) {
                findingsValue = Float.valueOf(findings);
            }
        } catch (Exception e1) {
        }

        // The whole part and the fraction are split on the space, so "12 1/2" gives 12 + 1/2 =
        // 12.5 and "3/4" gives 0.75. Any part that fails to parse, or a missing denominator, sets
        // bNumericError.
        try {
            if (specs.contains("/")) {
                if (specs.contains(" ")) {
                    String[] arrSpecs = specs.split(" ");
                    String[] fraction = arrSpecs[1].split("/");
                    specsValue = Float.valueOf(arrSpecs[0].trim()) + Float.valueOf(fraction[0].trim()) / Float.valueOf(fraction[1].trim());
                } else {
                    String[] fraction = specs.split("/");
                    specsValue = Float.valueOf(fraction[0].trim()) / Float.valueOf(fraction[1].trim());
                }
            } else {
                specsValue = Float.valueOf(specs);
            }
        } catch (Exception e1) {
            bNumericError = true;
        }

        // A spec that is not numeric shows "-" in #bb0000, whatever the finding.
        if (bNumericError == true) {
            tvDeviation.setText("-");
            tvDeviation.setTextColor(Color.parseColor("#bb0000"));
        } else {
            tvDeviation.setText("0");
            // Trace with spec 12.5 and tolerances 0.25/0.25. A finding of 12.6 lies in
            // 12.25..12.75, so this block does nothing and the text is set further down in
            // #00bb00. A finding of 12.9 lies in the outer band 12.0..13.0 and gives "+ 0.4" in
            // #ee960b. A finding of 13.2 is outside both and gives "+ 0.7" in #bb0000.
            if (findingsValue != specsValue && findingsValue != 0) {
                if (findingsValue >= specsValue - fMinusTolerance && findingsValue <= specsValue + fPlusTolerance) {
                } else {
                    // The outer band adds a fixed 0.25, in the spec's own unit, on each side
                    // beyond the tolerance.
                    if (findingsValue >= (specsValue - fMinusTolerance) - 0.25 && findingsValue <= (specsValue + fPlusTolerance + 0.25)) {
                        if (findingsValue < specsValue) {
                            tvDeviation.setText("- " + new DecimalFormat("#.###").format(specsValue - findingsValue));
                        } else if (findingsValue > specsValue) {
                            tvDeviation.setText("+ " + new DecimalFormat("#.###").format(findingsValue - specsValue));
                        }
                        tvDeviation.setTextColor(Color.parseColor("#ee960b"));
                        return;
                    } else {
                        if (findingsValue < specsValue) {
                            tvDeviation.setText("- " + new DecimalFormat("#.###").format(specsValue - findingsValue));
                        } else if (findingsValue > specsValue) {
                            tvDeviation.setText("+ " + new DecimalFormat("#.###").format(findingsValue - specsValue));
                        }
                        tvDeviation.setTextColor(Color.parseColor("#bb0000"));

                        return;
                    }
                }
            }

            // Only findings within tolerance reach here. An exact match or a zero finding keeps
            // the "0" set above.
            if (findingsValue != specsValue && findingsValue != 0) {
                if (findingsValue < specsValue) {
                    tvDeviation.setText("- " + new DecimalFormat("#.###").format(specsValue - findingsValue));
                } else if (findingsValue > specsValue) {
                    tvDeviation.setText("+ " + new DecimalFormat("#.###").format(findingsValue - specsValue));
                }
            }
            // This colour covers every path that ends within tolerance, including no finding at
            // all.
            tvDeviation.setTextColor(Color.parseColor("#00bb00"));
        }
    }

    /**
     * Click handler for Save. It reads the three spinner keys, requires a real size, copies each
     * row's point id (its content description) and text into lstFindings, then disables Save and
     * hands the keys to SaveSpecs. Untouched rows are copied as empty strings, and the colour may
     * still be the "0" placeholder.
     */
    public void save(View v) {
        Spinner spnrSize = ((Spinner) findViewById(R.id.spnrSize));
        KeyValue keySize = aaSize.getItem(spnrSize.getSelectedItemPosition());
        String sSize = keySize.getKey().toString();

        Spinner spnrColor = ((Spinner) findViewById(R.id.spnrColor));
        KeyValue keyColor = aaColor.getItem(spnrColor.getSelectedItemPosition());
        // This local shadows the sColor field, so the field keeps the stage colour.
        String sColor = keyColor.getKey().toString();

        Spinner spnrNature = ((Spinner) findViewById(R.id.spnrNature));
        KeyValue keyNature = aaNature.getItem(spnrNature.getSelectedItemPosition());
        String sNature = keyNature.getKey().toString();

        if (sSize.equalsIgnoreCase("0")) {
            Toast.makeText(getBaseContext(), "Please select the Product Size.", Toast.LENGTH_SHORT).show();
            spnrSize.requestFocus();
            return;
        }

        // Cleared so values from an earlier failed save are not written twice.
        lstFindings.clear();

        LinearLayout llSpecs = (LinearLayout) findViewById(R.id.llSpecs);
        int iChildren = llSpecs.getChildCount();
        for (int c = 0; c < iChildren; c++) {
            EditText etFindings = ((EditText) ((LinearLayout) llSpecs.getChildAt(c)).findViewById(R.id.etFindings));
            lstFindings.add(new KeyValue(etFindings.getContentDescription().toString(), etFindings.getText().toString()));
        }

        // There are no rows when no size specs are shown yet, and then nothing is saved.
        if (lstFindings.size() == 0) {
            Toast.makeText(getBaseContext(), "Please select the Measurement Findings.", Toast.LENGTH_SHORT).show();
            return;
        }

        ((Button) findViewById(R.id.btnSave)).setEnabled(false);
        // Save stays disabled until SaveSpecs reports an error, and on success the screen closes.
        pbLoading = ProgressBox.show(AuditMeasurements.this);
        new SaveSpecs().execute(sSize, sColor, sNature);
    }

    /**
     * Writes this sample's selections and findings as one JSON object to size-specs-(iChecked +
     * 1).txt in the audit's folder on external storage, replacing any earlier file. CheckSizeSpecs
     * reads the same file back. The result is a small JSON status string read by onPostExecute.
     */
    private class SaveSpecs extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The timestamp uses a fixed GMT+05:00 offset instead of the device's time zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));

            String sAuditDir = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
            File fDir = new File(sAuditDir);
            // The return value of mkdirs is not checked. An existing folder is fine, and a folder
            // that cannot be made shows up as a write failure below.
            fDir.mkdirs();

            try {
                String sFileName = "size-specs-" + (iChecked + 1) + ".txt";
                File fSizeSpec = new File(sAuditDir, sFileName);

                JSONObject joSizeSpec = new JSONObject();
                joSizeSpec.put("User", App.sUser);
                joSizeSpec.put("AuditCode", sAuditCode);
                joSizeSpec.put("Size", params[0]);
                joSizeSpec.put("Color", params[1]);
                joSizeSpec.put("Nature", params[2]);
                joSizeSpec.put("DateTime", dateFormat.format(new Date()));

                for (int iFinding = 0; iFinding < lstFindings.size(); iFinding++) {
                    // Each point becomes a top-level key "Point" + id beside User, AuditCode,
                    // Size, Color, Nature and DateTime. For example, id 17 with finding 31.5 is
                    // stored as "Point17":"31.5".
                    joSizeSpec.put("Point" + lstFindings.get(iFinding).getKey(), lstFindings.get(iFinding).getValue());
                }

                // FileWriter truncates any earlier file, and try-with-resources closes the writer
                // even when the write throws.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(fSizeSpec))) {
                    writer.write(joSizeSpec.toString());
                }

                // The status strings use single quotes, which org.json's parser accepts.
                return "{'Status':'OK','Message':'Sample Measurements Saved Successfully!'}";
            } catch (Exception e) {
                return "{'Status':'ERROR','Message':'An ERROR occurred while saving data!'}";
            }
        }

        /**
         * On OK it shows the message, sets RESULT_OK, calls Common.syncAudits and closes the
         * screen. Otherwise Save is enabled again for a retry. The dialog is closed in both cases.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jResult = new JSONObject(result);
                if (jResult.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), jResult.getString("Message"), Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);

                    Common.syncAudits(getBaseContext(), AuditMeasurements.this);
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), jResult.getString("Message"), Toast.LENGTH_LONG).show();
                    ((Button) findViewById(R.id.btnSave)).setEnabled(true);
                }
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                ((Button) findViewById(R.id.btnSave)).setEnabled(true);
            }

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Looks up the spec points for one size in user-audits.txt. The file is read as one JSON
     * object keyed by audit code, whose entry holds a SizeSpecs array, and the first element whose
     * Size matches params[0] ignoring case supplies the Specs array. A missing or unreadable file
     * leaves the text empty, so parsing fails and the status is ERROR; an audit or size that is
     * not found gives OK with an empty array.
     */
    private class GetSpecs extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String sOutput = "", sAuditDir = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator;
            JSONArray jaSpecs = new JSONArray();

            File fDir = new File(sAuditDir);
            fDir.mkdirs();

            try {
                File fUserAudits = new File(sAuditDir, "user-audits.txt");
                StringBuilder sbAudits = new StringBuilder("");

                // Lines are appended without separators, so the JSON must not rely on line breaks.
                try (BufferedReader br = new BufferedReader(new FileReader(fUserAudits))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sbAudits.append(line);
                    }
                } catch (Exception e) {
                }

                JSONObject joAudits = new JSONObject(sbAudits.toString());
                if (joAudits.has(sAuditCode)) {
                    JSONObject joAudit = new JSONObject(joAudits.getString(sAuditCode));
                    JSONArray jaSizeSpecs = joAudit.getJSONArray("SizeSpecs");
                    for (int i = 0; i < jaSizeSpecs.length(); i++) {
                        if (jaSizeSpecs.getJSONObject(i).getString("Size").equalsIgnoreCase(params[0])) {
                            jaSpecs = jaSizeSpecs.getJSONObject(i).getJSONArray("Specs");
                            break;
                        }
                    }
                }

                sOutput = "{'Status':'OK','Specs':" + jaSpecs.toString() + "}";
            } catch (Exception e) {
                sOutput = "{'Status':'ERROR','Message':'No Size Specs Found!'}";
            }

            return sOutput;
        }

        /**
         * Builds one row per spec point on the UI thread. For the critical nature only critical
         * points are kept, and rows are ordered by the position chosen for the selected nature.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jResult = new JSONObject(result);
                if (jResult.getString("Status").equalsIgnoreCase("OK")) {
                    JSONArray jSpecsResult = jResult.getJSONArray("Specs");
                    if (jSpecsResult.length() == 0) {
                        Toast.makeText(getBaseContext(), "No Size Specs Found", Toast.LENGTH_LONG).show();

                        ((Button) findViewById(R.id.btnSave)).setVisibility(View.GONE);
                    } else {
                        // The nature is read here, so a change made while the task ran is
                        // honoured.
                        Spinner spnrNature = ((Spinner) findViewById(R.id.spnrNature));
                        KeyValue keyselectedNature = aaNature.getItem(spnrNature.getSelectedItemPosition());

                        LinearLayout llSpecs = (LinearLayout) findViewById(R.id.llSpecs);
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        llSpecs.removeAllViews();

                        final List<MeasurementPoint> lstSpecs = new ArrayList<MeasurementPoint>();
                        String sPointId, sPointCode, sPoint, sNature, sSpecs, sTolerance;
                        float fMinusTolerance, fPlusTolerance;
                        int iPosition, iFBPosition, iCRPosition;
                        for (int i = 0; i < jSpecsResult.length(); i++) {
                            sPointId = jSpecsResult.getJSONObject(i).getString("PointId");
                            sPointCode = jSpecsResult.getJSONObject(i).getString("PointCode");
                            sPoint = jSpecsResult.getJSONObject(i).getString("Point");
                            sNature = jSpecsResult.getJSONObject(i).getString("Nature");
                            sSpecs = jSpecsResult.getJSONObject(i).getString("Specs").trim();
                            sTolerance = jSpecsResult.getJSONObject(i).getString("Tolerance").trim();
                            fMinusTolerance = Float.valueOf(jSpecsResult.getJSONObject(i).getString("MinusTolerance"));
                            fPlusTolerance = Float.valueOf(jSpecsResult.getJSONObject(i).getString("PlusTolerance"));
                            iPosition = jSpecsResult.getJSONObject(i).getInt("Position");
                            iFBPosition = jSpecsResult.getJSONObject(i).getInt("FbPosition");
                            iCRPosition = jSpecsResult.getJSONObject(i).getInt("CrPosition");

                            // In critical mode, points whose own Nature is not C are skipped.
                            // Full-body mode keeps every point.
                            if (keyselectedNature.getKey().equalsIgnoreCase("C") && !sNature.equalsIgnoreCase("C")) {
                                continue;
                            }

                            // Each nature has its own order. For C, a CrPosition of 3 becomes the
                            // sort position, and for FB a positive FbPosition is used the same
                            // way.
                            if (keyselectedNature.getKey().equalsIgnoreCase("C") && iCRPosition > 0) {
                                iPosition = iCRPosition;
                            } else if (keyselectedNature.getKey().equalsIgnoreCase("FB") && iFBPosition > 0) {
                                iPosition = iFBPosition;
                            } else {
                                // Points with no order for the chosen nature keep their general
                                // Position plus 10000, so they sort after every point that has
                                // one; Position 5 becomes 10005.
                                iPosition += 10000;
                            }

                            lstSpecs.add(new MeasurementPoint(sPointId, sPointCode, sPoint, sNature, sSpecs, sTolerance, fMinusTolerance, fPlusTolerance, iPosition));
                        }

                        // Ascending by iPosition through compareTo.
                        Collections.sort(lstSpecs);

                        for (int i = 0; i < lstSpecs.size(); i++) {
                            final MeasurementPoint objPoint = lstSpecs.get(i);

                            LinearLayout row = (LinearLayout) inflater.inflate(R.layout.audit_measurements_row, null);
                            ((TextView) row.findViewById(R.id.tvPoint)).setText(objPoint.sPoint);
                            ((TextView) row.findViewById(R.id.tvTolerance)).setText(objPoint.sTolerance);

                            final TextView tvSpecs = ((TextView) row.findViewById(R.id.tvSpecs));
                            final EditText etFindings = ((EditText) row.findViewById(R.id.etFindings));
                            final TextView tvDeviation = ((TextView) row.findViewById(R.id.tvDeviation));

                            tvSpecs.setText(objPoint.sSpecs);

                            etFindings.setText("");
                            // The content description carries the point id that save reads back
                            // for each row.
                            etFindings.setContentDescription(objPoint.sPointId);
                            // The tape reads in the unit the specs are written in.
                            etFindings.setTag(1f);

                            // The watcher is attached only further down, so a restored value needs
                            // this explicit deviation update.
                            if (joFindings.has("Point" + objPoint.sPointId)) {
                                etFindings.setText(joFindings.getString("Point" + objPoint.sPointId));
                                calculateDeviation(objPoint.sSpecs, objPoint.fMinusTolerance, objPoint.fPlusTolerance, etFindings.getText().toString(), tvDeviation);
                            } else {
                                tvDeviation.setText("0");
                            }

                            llSpecs.addView(row);

                            // Recomputes on every edit, including text written by a tape reading.
                            etFindings.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void afterTextChanged(Editable s) {
                                    calculateDeviation(objPoint.sSpecs, objPoint.fMinusTolerance, objPoint.fPlusTolerance, etFindings.getText().toString(), tvDeviation);
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            });
                        }

                        // Save appears only when at least one row exists. Otherwise a placeholder
                        // row with its inputs hidden is shown, and Save stays hidden.
                        if (llSpecs.getChildCount() > 0) {
                            ((Button) findViewById(R.id.btnSave)).setVisibility(View.VISIBLE);
                        } else {
                            LinearLayout row = (LinearLayout) inflater.inflate(R.layout.audit_measurements_row, null);

                            ((TextView) row.findViewById(R.id.tvPoint)).setText("No Measurement Point Available");
                            ((TextView) row.findViewById(R.id.tvSpecs)).setVisibility(View.GONE);
                            ((TextView) row.findViewById(R.id.tvTolerance)).setVisibility(View.GONE);
                            ((EditText) row.findViewById(R.id.etFindings)).setVisibility(View.GONE);

                            llSpecs.addView(row);
                        }

                        ((ScrollView) findViewById(R.id.svContents)).smoothScrollTo(0, 0);
                    }
                } else {
                    // Shows the ERROR message from doInBackground, for example when the audits
                    // file is missing.
                    Toast.makeText(getBaseContext(), jResult.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            // The dialog is closed whatever the outcome.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Reads this sample's saved file, if there is one, copies all its keys into joFindings and
     * returns the saved size, colour and nature ids. onPostExecute selects them in the spinners,
     * and the size selection then goes through the size listener, which loads the rows and
     * prefills them from joFindings.
     */
    private class CheckSizeSpecs extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... paramaters) {
            String sAuditDir = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator;
            File fDir = new File(sAuditDir);
            fDir.mkdirs();

            // Each audit code gets its own folder, shared with SaveSpecs.
            sAuditDir = sAuditDir + File.separator + sAuditCode;
            fDir = new File(sAuditDir);
            fDir.mkdirs();

            String sFileName = "size-specs-" + (iChecked + 1) + ".txt";
            File fSizeSpec = new File(sAuditDir, sFileName);

            JSONObject joSizeSpec;
            String sSize = "", sColor = "", sNature = "";
            if (fSizeSpec.exists()) {
                try {
                    StringBuilder sbSpecs = new StringBuilder("");
                    BufferedReader br = new BufferedReader(new FileReader(fSizeSpec));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sbSpecs.append(line);
                    }
                    br.close();
                    joSizeSpec = new JSONObject(sbSpecs.toString());

                    if (joSizeSpec.has("Size")) {
                        sSize = joSizeSpec.getString("Size");
                    }

                    if (joSizeSpec.has("Color")) {
                        sColor = joSizeSpec.getString("Color");
                    }

                    if (joSizeSpec.has("Nature")) {
                        sNature = joSizeSpec.getString("Nature");
                    } else {
                        // A file without a nature gives "F". That matches neither FB nor C, so the
                        // nature spinner keeps its default.
                        sNature = "F";
                    }

                    // Every key is copied, including User, DateTime and the other fields. GetSpecs
                    // only reads the "Point"-prefixed ones.
                    Iterator x = joSizeSpec.keys();
                    while (x.hasNext()) {
                        String sPointId = (String) x.next();
                        String sPointValue = joSizeSpec.getString(sPointId);
                        joFindings.put(sPointId, sPointValue);
                    }

                    // The ids are placed inside a single-quoted JSON string that onPostExecute
                    // parses.
                    return "{'Status':'OK','Size':'" + sSize + "','Color':'" + sColor + "','Nature':'" + sNature + "'}";
                } catch (Exception e) {
                    return "{'Status':'ERROR','Size':'','Color':'','Nature':''}";
                }
            } else {
                // No file, or any failure while reading it, gives ERROR, and the spinners are left
                // as they are.
                return "{'Status':'ERROR','Size':'','Color':'','Nature':''}";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is closed first, so it goes even if the restore below fails.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception ee) {
            }

            try {
                JSONObject jResult = new JSONObject(result);
                if (jResult.getString("Status").equalsIgnoreCase("OK")) {
                    if (jResult.has("Nature") && !jResult.getString("Nature").equalsIgnoreCase("")) {
                        // The loop starts at 1. For colour and size, index 0 is the placeholder;
                        // for nature it is FB, which is already selected, so only C changes the
                        // spinner.
                        for (int i = 1; i < aaNature.getCount(); i++) {
                            KeyValue keyNature = aaNature.getItem(i);
                            if (keyNature.getKey().equalsIgnoreCase(jResult.getString("Nature"))) {
                                ((Spinner) findViewById(R.id.spnrNature)).setSelection(i);
                                break;
                            }
                        }
                    }

                    if (jResult.has("Color") && !jResult.getString("Color").equalsIgnoreCase("")) {
                        for (int i = 1; i < aaColor.getCount(); i++) {
                            KeyValue keyColor = aaColor.getItem(i);
                            if (keyColor.getKey().equalsIgnoreCase(jResult.getString("Color"))) {
                                ((Spinner) findViewById(R.id.spnrColor)).setSelection(i);
                                break;
                            }
                        }
                    }

                    // The size is looked up in aaSize as currently filled, which depends on the
                    // colour chosen so far.
                    if (jResult.has("Size") && !jResult.getString("Size").equalsIgnoreCase("")) {
                        for (int i = 1; i < aaSize.getCount(); i++) {
                            KeyValue keySize = aaSize.getItem(i);

                            if (keySize.getKey().equalsIgnoreCase(jResult.getString("Size"))) {
                                ((Spinner) findViewById(R.id.spnrSize)).setSelection(i);
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * One spec row from GetSpecs, with its parsed tolerances and the sort position chosen for the
     * selected nature. compareTo orders points ascending by iPosition and is what Collections.sort
     * uses; compare gives the reverse, descending order.
     */
    private class MeasurementPoint implements Comparator<MeasurementPoint>, Comparable<MeasurementPoint> {
        protected String sPointId, sPointCode, sPoint, sNature, sSpecs, sTolerance;
        protected float fMinusTolerance, fPlusTolerance;
        protected int iPosition;

        protected MeasurementPoint(String sPointId, String sPointCode, String sPoint, String sNature, String sSpecs, String sTolerance, float fMinusTolerance, float fPlusTolerance, int iPosition) {
            this.sPointId = sPointId;
            this.sPointCode = sPointCode;
            this.sPoint = sPoint;
            this.sNature = sNature;
            this.sSpecs = sSpecs;
            this.sTolerance = sTolerance;
            this.fMinusTolerance = fMinusTolerance;
            this.fPlusTolerance = fPlusTolerance;
            this.iPosition = iPosition;
        }

        /**
         * The point id as text.
         */
        @Override
        public String toString() {
            return sPointId;
        }

        /**
         * Ties return 0. Collections.sort is stable, so points with equal positions keep the order
         * in which they appear in the specs array.
         */
        @Override
        public int compareTo(MeasurementPoint arg0) {
            if (this.iPosition > arg0.iPosition) {
                return 1;
            } else if (this.iPosition < arg0.iPosition) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(MeasurementPoint o1, MeasurementPoint o2) {
            if (o1.iPosition > o2.iPosition) {
                return -1;
            } else if (o1.iPosition < o2.iPosition) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
