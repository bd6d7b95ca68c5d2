/*
 * Lets a user record the outcome of one audit, add picture or file attachments by category, and
 * show the device location on a map. The audit code sets a working directory under external
 * storage; that directory collects camera shots, one file-N.txt JSON per saved attachment,
 * comments.txt and completed.txt. Attachments flow from a category handler through
 * showTakeSelectOptions to the camera or gallery activity, then through onActivityResult into
 * sPicture and sPictures, and upload writes them out and resets the form. Saving runs
 * saveAndFinish, then save, then SaveReport, which marks the audit complete and finishes;
 * onDestroy then deletes every non-.txt file in the directory. Location reading starts in onResume
 * and stops in onPause; the listener stores one fix in App.LATITUDE and App.LONGITUDE and redraws
 * the map and text.
 */
package com.dradaza.manager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen activity built on HeaderFooter; implementing OnMapReadyCallback lets the map fragment
 * found in onCreate hand back its GoogleMap through onMapReady.
 */
public class AuditComments extends HeaderFooter implements OnMapReadyCallback {

    /**
     * One progress box is shared by GPS refresh, upload and save; every path that ends one of
     * these hides and dismisses it inside a try that ignores errors.
     */
    private ProgressBox pbLoading;
    /**
     * Read from the launching intent on first start and from saved state after recreation;
     * sAuditResult is the key preselected in the result spinner.
     */
    private String sAuditCode, sAuditStage, sAuditDate, sReportId, sColor, sAuditResult;
    /**
     * Working directory <external storage>/quonda/<audit code>/, created in onCreate and reused by
     * the save tasks and onDestroy.
     */
    private File fAuditDir;
    private ArrayAdapter<KeyValue> aaAuditResult;
    /**
     * Short category code (PACK, LAB, PFV, PBV, CW or MISC) set by the category handlers; it goes
     * into camera file names and into the Type field of each attachment JSON, and resetAttachments
     * sets it back to empty.
     */
    private String sType = "";
    /**
     * Set only when SaveReport succeeds, so onDestroy shows the saved toast only after a real
     * save.
     */
    private boolean bCompleted = false;

    private GridView gvAttachments;
    private GridAdapter caAdapter;
    /**
     * Picture references for the current attachment: one file URI after a camera shot, or the
     * strings returned by the gallery; the grid adapter and SaveAuditImage both read this same
     * list.
     */
    private ArrayList<String> sPictures = new ArrayList<String>();
    /**
     * Kept as a field so the dialog click listener can map the clicked index back to its label.
     */
    private String[] sOptions = new String[0];

    /**
     * True while a user-requested refresh is pending; it makes the listener show the success toast
     * and lets the enable-location result restart reading.
     */
    private boolean bGpsRefreshRequest = false;
    /**
     * Set by the listener when a fix arrives; the 60-second timeout checks it and does nothing
     * once it is true.
     */
    private boolean bGpsLocationRead = false;
    private LocationManager objLocationManager;
    private GoogleMap objMap;
    /**
     * Keeps repeated refresh taps from stacking a second progress box.
     */
    private boolean bLoading = false;

    /**
     * Display label of the chosen category; getFileName and the resize limit in SaveAuditImage
     * both choose their case by comparing against these exact labels.
     */
    private String sAttachment = "";
    /**
     * sPicture is a camera file name relative to fAuditDir or the first gallery entry; sFile is a
     * non-image attachment path, and upload sends to SaveAuditFile whenever it is non-empty.
     */
    private String sPicture, sFile;
    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private int CAMERA_PHOTO = 1001;
    private int CHOOSE_FILES = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_comments);

        // finish() only schedules closing, so the rest of onCreate still runs when no user is set.
        if (App.sUser.equalsIgnoreCase("")) finish();

        ((ImageView) findViewById(R.id.ivAuditorMode)).setImageResource(R.drawable.auditor_mode2);

        // The audit code is read first because the working directory path below depends on it.
        if (savedInstanceState != null) {
            sAuditCode = savedInstanceState.getString("AuditCode");
        } else {
            Intent objIntent = getIntent();
            sAuditCode = objIntent.getStringExtra("AuditCode");
        }

        String sDir = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
        fAuditDir = new File(sDir);
        // mkdirs creates any missing parent folders and does nothing if the directory already
        // exists.
        fAuditDir.mkdirs();

        // After recreation, for example while the camera app was in front, the attachment being
        // prepared is restored along with the audit fields.
        if (savedInstanceState != null) {
            sAuditStage = savedInstanceState.getString("AuditStage");
            sAuditDate = savedInstanceState.getString("AuditDate");
            sReportId = savedInstanceState.getString("ReportId");
            sColor = savedInstanceState.getString("Color");
            sAuditResult = savedInstanceState.getString("AuditResult");

            sPicture = savedInstanceState.getString("Picture");
            sFile = savedInstanceState.getString("File");
            sAttachment = savedInstanceState.getString("Attachment");
            sType = savedInstanceState.getString("Type");

            // Picture branch: the single preview is shown and the multi-picture grid stays hidden.
            if (sPicture != null && !sPicture.equalsIgnoreCase("")) {
                ((LinearLayout) findViewById(R.id.llAttachment)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvAttachment)).setText(sAttachment);
                ((HorizontalScrollView) findViewById(R.id.hsvAttachment)).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.ivAttachment)).setVisibility(View.VISIBLE);

                File fPic = new File(fAuditDir, sPicture);
                // A chosen gallery picture is kept as the file URI of its full path.
                if (sPicture.startsWith("file:/")) fPic = new File(sPicture.replace("file:///", "/").replace("file:/", "/"));
                if (fPic.exists()) loadImage(Uri.fromFile(fPic).toString(), (ImageView) findViewById(R.id.ivAttachment));

                // Every chosen picture is restored, not only the one in the preview.
                sPictures.clear();
                // onSaveInstanceState always stores the "Pictures" list, so it is present whenever
                // this branch runs.
                sPictures.addAll(savedInstanceState.getStringArrayList("Pictures"));
            } else if (sFile != null && !sFile.equalsIgnoreCase("")) {
                File fFile = null;
                // Two or more slashes mark a full path and anything else is a name inside
                // fAuditDir: "/storage/x.pdf" has its first slash at 0 and its last at 8, so it is
                // used as is, while "x.pdf" becomes fAuditDir/x.pdf.
                if (sFile.contains("/") && sFile.indexOf("/") != sFile.lastIndexOf("/")) {
                    fFile = new File(sFile);
                } else {
                    fFile = new File(fAuditDir, sFile);
                }
                ((LinearLayout) findViewById(R.id.llFile)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvFile)).setText(fFile.getName());

                // Storing the absolute path lets SaveAuditFile open it directly without working
                // out the directory again.
                sFile = fFile.getAbsolutePath();
            }

        } else {
            // First start: these extras are used below without null checks, so the caller must
            // supply AuditStage, Color and AuditResult.
            Intent objIntent = getIntent();
            sAuditStage = objIntent.getStringExtra("AuditStage");
            sAuditDate = objIntent.getStringExtra("AuditDate");
            sReportId = objIntent.getStringExtra("ReportId");
            sColor = objIntent.getStringExtra("Color");
            sAuditResult = objIntent.getStringExtra("AuditResult");
        }

        ((TextView) findViewById(R.id.tvAuditCode)).setText(sAuditCode);
        ((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
        ((TextView) findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));

        // Entry 0 is a placeholder with an empty key and the rest come from the "Results" string
        // in UserInfo preferences; saveAndFinish refuses to save while the empty key is selected.
        aaAuditResult = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaAuditResult.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SharedPreferences critoriaPrefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String sCriteria = critoriaPrefs.getString("Results", "");
        aaAuditResult.add(new KeyValue("", "Select Audit Result"));
        aaAuditResult.addAll(KeyValue.list(sCriteria));

        Spinner spnrAuditResult = (Spinner) findViewById(R.id.spnrAuditResult);
        spnrAuditResult.setAdapter(aaAuditResult);

        // Keys are matched case-insensitively; with no match the spinner stays on the placeholder
        // at position 0.
        if (!sAuditResult.equalsIgnoreCase("")) {
            for (int i = 0; i < aaAuditResult.getCount(); i++) {
                if (aaAuditResult.getItem(i).getKey().equalsIgnoreCase(sAuditResult)) {
                    spnrAuditResult.setSelection(i);
                    break;
                }
            }
        }

        // The final audit date row is shown for every stage except these four.
        if (!sAuditStage.equalsIgnoreCase("Final") && !sAuditStage.equalsIgnoreCase("PP Sample") && !sAuditStage.equalsIgnoreCase("PP Meeting") && !sAuditStage.equalsIgnoreCase("TOP Sample")) {
            ((TableRow) findViewById(R.id.trFinalAuditDate)).setVisibility(View.VISIBLE);
        }

        // For PP Meeting, packing and lab turn INVISIBLE and keep their space, while production
        // front, back and colorway turn GONE and give up theirs.
        if (sAuditStage.equalsIgnoreCase("PP Meeting")) {
            ((LinearLayout) findViewById(R.id.llPacking)).setVisibility(View.INVISIBLE);
            ((LinearLayout) findViewById(R.id.llLab)).setVisibility(View.INVISIBLE);
            ((LinearLayout) findViewById(R.id.llProductionFront)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.llProductionBack)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.llColorWay)).setVisibility(View.GONE);
        }

        // Keeps the keyboard closed when the screen opens, even though it has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Looks up the platform holo checkbox drawable by name; getIdentifier returns 0 when no
        // such resource exists.
        int id = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
        ((CheckBox) findViewById(R.id.cbApprovedPpSample)).setButtonDrawable(id);
        ((CheckBox) findViewById(R.id.cbApprovedTrimCard)).setButtonDrawable(id);

        // The production progress section is hidden for the sample and meeting stages.
        if (sAuditStage.equalsIgnoreCase("PP Sample") || sAuditStage.equalsIgnoreCase("PP Meeting") || sAuditStage.equalsIgnoreCase("TOP Sample")) {
            ((LinearLayout) findViewById(R.id.llProduction)).setVisibility(View.GONE);
        }

        gvAttachments = (GridView) findViewById(R.id.gvAttachments);

        ((EditText) findViewById(R.id.etPacking)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the exact text "100" copies through, so packing at 100 fills cutting,
                // sewing and finishing with 100; "100.0", " 100" or other values leave those
                // fields alone.
                if (s.toString().equalsIgnoreCase("100")) {
                    ((EditText) findViewById(R.id.etCutting)).setText(s.toString());
                    ((EditText) findViewById(R.id.etSewing)).setText(s.toString());
                    ((EditText) findViewById(R.id.etFinishing)).setText(s.toString());
                }
            }
        });

        // getMapAsync later calls onMapReady; any failure while setting up the map hides the whole
        // location section instead.
        try {
            MapsInitializer.initialize(getApplicationContext());
            MapFragment objMapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.gMap));
            objMapFragment.getMapAsync(this);
        } catch (Exception ex) {
            ((LinearLayout) findViewById(R.id.llLocation)).setVisibility(View.GONE);
        }
    }

    /**
     * Saves every field that onCreate restores, including the full picture list, so a pending
     * attachment survives recreation.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("AuditCode", sAuditCode);
        savedInstanceState.putString("AuditStage", sAuditStage);
        savedInstanceState.putString("AuditDate", sAuditDate);
        savedInstanceState.putString("ReportId", sReportId);
        savedInstanceState.putString("Color", sColor);
        savedInstanceState.putString("AuditResult", sAuditResult);

        savedInstanceState.putString("Picture", sPicture);
        savedInstanceState.putString("File", sFile);
        savedInstanceState.putString("Attachment", sAttachment);
        savedInstanceState.putString("Type", sType);
        savedInstanceState.putStringArrayList("Pictures", sPictures);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The toast uses the base context because this activity is already being destroyed.
        if (bCompleted) Toast.makeText(getBaseContext(), "Audit Status/Comments Saved Successfully", Toast.LENGTH_LONG).show();
        String sDir = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
        File fDir = new File(sDir);
        // Cleanup runs only when the directory exists and can be read and written.
        if (fDir.exists() && fDir.canRead() && fDir.canWrite()) {
            String[] sFiles = fDir.list(new FilenameFilter() {
                public boolean accept(File fDIR, String sName) {
                    // Every file not ending in .txt (case-insensitive) is deleted, which removes
                    // camera shots and leftover temp copies but keeps the file-N.txt, comments.txt
                    // and completed.txt JSON files.
                    return !sName.toLowerCase().endsWith(".txt");
                }
            });
            for (int i = 0; i < sFiles.length; i++) {
                new File(fDir, sFiles[i]).delete();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user is checked again because the session may have ended while the screen was away.
        if (App.sUser.equalsIgnoreCase("")) finish();

        // Restarts location listening without a progress box or timeout; this call also creates
        // objLocationManager, which onPause relies on.
        getUserLocation(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listening stops while the screen is away; onResume asks for a fix again.
        objLocationManager.removeUpdates(objLocationListner);
    }

    /**
     * Called once the map fragment is ready; the first updateGpsLocation fills the location text
     * from whatever coordinates are already cached.
     */
    public void onMapReady(GoogleMap map) {
        objMap = map;
        updateGpsLocation(false);

        try {

            LatLng objLatLng = null;
            // Cached coordinates win; otherwise the last known GPS fix is tried, then the last
            // known network fix, and a found value is written back to App so every later reader
            // sees it.
            if (!App.LATITUDE.equalsIgnoreCase("") && !App.LONGITUDE.equalsIgnoreCase("")) {
                objLatLng = new LatLng(Common.getDouble(App.LATITUDE), Common.getDouble(App.LONGITUDE));
            } else {
                if (objLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Location objGpsLocation = objLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (objGpsLocation != null) objLatLng = new LatLng(objGpsLocation.getLatitude(), objGpsLocation.getLongitude());
                }

                if (objLatLng == null && objLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Location objNetworkLocation = objLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (objNetworkLocation != null) objLatLng = new LatLng(objNetworkLocation.getLatitude(), objNetworkLocation.getLongitude());
                }
                if (objLatLng != null) {
                    App.LATITUDE = String.valueOf(objLatLng.latitude);
                    App.LONGITUDE = String.valueOf(objLatLng.longitude);
                }
            }

            if (objLatLng != null) {
                MarkerOptions objMarker = new MarkerOptions();
                objMarker.position(objLatLng);
                objMarker.title("My Location");
                objMarker.snippet(Common.getGpsLocation(AuditComments.this, App.LATITUDE, App.LONGITUDE));
                objMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
                objMap.addMarker(objMarker);
                // Zoom level 14 centres the camera on the marker.
                objMap.animateCamera(CameraUpdateFactory.newLatLngZoom(objLatLng, 14));
                // Redraws with the newly cached values, which clears the marker just added and
                // puts back a single marker, and refreshes the text.
                updateGpsLocation(false);
            }

            objMap.getUiSettings().setZoomControlsEnabled(true);
            objMap.getUiSettings().setZoomGesturesEnabled(true);
            objMap.getUiSettings().setRotateGesturesEnabled(true);

            objMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // setMyLocationEnabled throws SecurityException without location permission; the catch
            // below then hides the location section.
            objMap.setMyLocationEnabled(true);
            objMap.getUiSettings().setMyLocationButtonEnabled(true);
            objMap.getUiSettings().setCompassEnabled(true);
        } catch (SecurityException ex) {
            ((LinearLayout) findViewById(R.id.llLocation)).setVisibility(View.GONE);
        }
    }

    /**
     * With bUpdate true it shows the progress box once, marks a refresh as pending and arms a
     * 60000 ms timeout; in every case it then registers the listener, preferring GPS over the
     * network provider.
     */
    public void getUserLocation(boolean bUpdate) {
        if (bUpdate) {
            if(!bLoading) {
                pbLoading = ProgressBox.show(AuditComments.this);
                bLoading = true;
            }
            bGpsRefreshRequest = true;
            bGpsLocationRead = false;

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A fix that arrived within the 60 seconds cancels the timeout's effect.
                    if (bGpsLocationRead) return;
                    // Stops listening so a late fix cannot arrive after the timeout message.
                    objLocationManager.removeUpdates(objLocationListner);
                    try {
                        pbLoading.hide();
                        pbLoading.dismiss();
                        bLoading = false;
                    } catch (Exception ex) {}

                    Toast.makeText(AuditComments.this, "Time-out, Unable to read the GPS Location.", Toast.LENGTH_SHORT).show();
                }
            }, 60000);
        }

        objLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Minimum time and distance of 0 ask for the first available fix; with neither provider
        // enabled nothing is registered and only the timeout ends a refresh.
        try {
            if (objLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                objLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, objLocationListner);
            } else if (objLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                objLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, objLocationListner);
            }
        } catch(SecurityException ex) {
            Log.e("Quonda", "Location ERROR: " + ex.toString());
        }
    }

    /**
     * One-shot listener: the first fix is stored in App, updates are removed, so each registration
     * yields at most one location.
     */
    private final LocationListener objLocationListner = new LocationListener() {
        @Override
        public void onLocationChanged(Location objLocation) {
            bGpsLocationRead = true;
            App.LATITUDE = String.valueOf(objLocation.getLatitude());
            App.LONGITUDE = String.valueOf(objLocation.getLongitude());
            Log.e("Quonda", "Latitude: " + App.LATITUDE + "  ,  Longitude: " + App.LONGITUDE + " ,  Provider: " + objLocation.getProvider());
            objLocationManager.removeUpdates(objLocationListner);
            // A pending user refresh gets the success toast and is then cleared; a background fix
            // redraws silently.
            if (bGpsRefreshRequest) {
                updateGpsLocation(true);
                bGpsRefreshRequest = false;
            } else {
                updateGpsLocation(false);
            }
            // The progress box may never have been shown on the onResume path, so dismissing it
            // sits in a try that ignores errors.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
                bLoading = false;
            } catch (Exception ex) {}
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e("Quonda", "GPS Status Changed :: " + provider + " : " + status + " : " + extras.toString());
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e("Quonda", "GPS Enabled :: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e("Quonda", "GPS Disabled :: " + provider);
        }
    };

    /**
     * Builds the address text with Common.getGpsLocation, using "N/A" when that is empty; the map
     * changes only when it is ready and both coordinates are non-empty, while the text view is
     * updated every time.
     */
    public void updateGpsLocation(boolean bShow) {
        String sGpsLocation = Common.getGpsLocation(AuditComments.this, App.LATITUDE, App.LONGITUDE);
        if (sGpsLocation.equalsIgnoreCase("")) sGpsLocation = "N/A";

        if (objMap != null && !App.LATITUDE.equalsIgnoreCase("") && !App.LONGITUDE.equalsIgnoreCase("")) {
            try {
                LatLng objLatLng = new LatLng(Common.getDouble(App.LATITUDE), Common.getDouble(App.LONGITUDE));
                MarkerOptions objMarker = new MarkerOptions();
                objMarker.position(objLatLng);
                objMarker.title("My Location");
                objMarker.snippet(sGpsLocation);
                objMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
                // clear removes the earlier marker so only the current position is shown.
                objMap.clear();
                objMap.addMarker(objMarker);
                objMap.animateCamera(CameraUpdateFactory.newLatLngZoom(objLatLng, 14));
            } catch (Exception ex) {}
        }
        ((TextView) findViewById(R.id.tvLocation)).setText(Html.fromHtml("<b>Location:</b><br />" + sGpsLocation + "<br /><br /><b>Latitude:</b> " + App.LATITUDE + "&#176;<br /><b>Longitude:</b> " + App.LONGITUDE + "&#176;"));
        if (bShow) Toast.makeText(AuditComments.this, "GPS Location Data refreshed successfully!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks run in order: internet, then permissions (asked for, and the user must tap again),
     * then GPS state; GPS that is off is sent to the enable flow, and GPS that is on starts the
     * reading at once.
     */
    public void refreshGpsLocation(View vLocation) {
        if (!Common.checkInternetConnection(getBaseContext())) {
            Toast.makeText(AuditComments.this, "Internet Connection is required to perform this Action", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Common.hasPermissions(AuditComments.this)) {
            Common.getPermissions(AuditComments.this, AuditComments.this);
            return;
        }

        // Set before GPS may be switched on, so that the REQUEST_ENABLE_LOCATION branch of
        // onActivityResult restarts location reading on return.
        bGpsRefreshRequest = true;

        if (!Common.isGpsOn(AuditComments.this)) {
            Common.turnOnGps(AuditComments.this);
        } else {
            getUserLocation(true);
        }
    }

    /**
     * Each category handler sets the display label and type code that the picture, upload and
     * naming code read later, then offers camera or gallery.
     */
    public void packing(View vPacking) {
        sAttachment = "Packing Images";
        sType = "PACK";
        showTakeSelectOptions("Add Packing Images");
    }

    /**
     * Lab attachments, like packing, are resized to a larger limit in SaveAuditImage.
     */
    public void lab(View vLab) {
        sAttachment = "Lab Report / Specs Sheet";
        sType = "LAB";
        showTakeSelectOptions("Add Lab Report / Specs Sheet");
    }

    public void productionFront(View vFront) {
        sAttachment = "Production Front View";
        sType = "PFV";
        showTakeSelectOptions("Add Front View Images");
    }

    public void productionBack(View vBack) {
        sAttachment = "Production Back View";
        sType = "PBV";
        showTakeSelectOptions("Add Back View Images");
    }

    public void colorway(View vColorway) {
        sAttachment = "Colorway / Shade Band";
        sType = "CW";
        showTakeSelectOptions("Add Colorway Images");
    }

    public void misc(View vMisc) {
        sAttachment = "Misc Images";
        sType = "MISC";
        showTakeSelectOptions("Add Misc Images");
    }

    /**
     * Labels in sOptions are compared to choose the action; the gallery activity is expected to
     * return its picks as a "Pictures" string list extra.
     */
    void showTakeSelectOptions(String sTitle) {
        sOptions = new String[]{"Take Photo", "Choose Photo"};
        AlertDialog.Builder objBuilder = new AlertDialog.Builder(AuditComments.this);
        objBuilder.setTitle(sTitle);
        objBuilder.setItems(sOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface vDiaog, int id) {
                if (sOptions[id].equals("Take Photo")) {
                    takePhoto();
                } else if (sOptions[id].equals("Choose Photo")) {
                    Intent objIntent = new Intent(getApplicationContext(), GalleryImages.class);
                    objIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(objIntent, CHOOSE_FILES);
                }
            }
        });
        objBuilder.show();
    }

    /**
     * Handles the enable-location return, camera shots and gallery picks, which are told apart by
     * request code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent objIntent) {
        super.onActivityResult(requestCode, resultCode, objIntent);

        // On a REQUEST_ENABLE_LOCATION result, location reading is restarted after 500 ms, but only
        // if a refresh is still pending.
        if (requestCode == App.REQUEST_ENABLE_LOCATION) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bGpsRefreshRequest) {
                        getUserLocation(false);
                    }
                }
            }, 500);
        }

        // Only a successful camera or gallery result changes anything; the preview, grid and file
        // views are first hidden so the new result chooses what is shown.
        if (resultCode == RESULT_OK && (requestCode == CAMERA_PHOTO || requestCode == CHOOSE_FILES)) {
            ((LinearLayout) findViewById(R.id.llAttachment)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvAttachment)).setText(sAttachment);
            ((HorizontalScrollView) findViewById(R.id.hsvAttachment)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.ivAttachment)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.llFile)).setVisibility(View.GONE);

            if (requestCode == CAMERA_PHOTO) {
                // sPicture was named by takePhoto before the camera started, and saved state keeps
                // it if the activity was recreated in between.
                if (sPicture != null && !sPicture.equalsIgnoreCase("")) {
                    File fPic = new File(fAuditDir, sPicture);
                    try {
                        ExifInterface exif = new ExifInterface(fPic.getAbsolutePath());
                        int Orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        // EXIF orientation 90, 180 and 270 are turned upright in place; any other
                        // value is left as it is, and a failure to read the tags still lets the
                        // picture show.
                        switch (Orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                Common.rotateImage(fPic, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                Common.rotateImage(fPic, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                Common.rotateImage(fPic, 270);
                                break;
                        }
                    } catch (Exception ex) {}

                    if (fPic.exists()) {
                        loadImage(Uri.fromFile(fPic).toString(), (ImageView) findViewById(R.id.ivAttachment));
                    }

                    // A camera shot replaces any earlier picks with this single file URI.
                    sPictures.clear();
                    sPictures.add(Uri.fromFile(fPic).toString());
                    ((ImageView) findViewById(R.id.ivAttachment)).setVisibility(View.VISIBLE);
                }

            } else if (requestCode == CHOOSE_FILES) {

                // Gallery picks: the first becomes sPicture and all are copied into sPictures.
                ArrayList<String> sImages;
                sImages = objIntent.getStringArrayListExtra("Pictures");

                if (objIntent != null && sImages != null) {
                    sPictures.clear();
                    for (int i = 0; i < sImages.size(); i++) {
                        if (i == 0) sPicture = sImages.get(i);
                        sPictures.add(sImages.get(i));
                    }

                    // Exactly one pick shows in the single preview; any other count, an empty list
                    // included, goes to the scrolling grid.
                    if (sPictures.size() == 1) {
                        loadImage(sPicture, (ImageView) findViewById(R.id.ivAttachment));
                        ((ImageView) findViewById(R.id.ivAttachment)).setVisibility(View.VISIBLE);

                    } else {
                        ((HorizontalScrollView) findViewById(R.id.hsvAttachment)).setVisibility(View.VISIBLE);
                        setGridLayout();
                        // The adapter wraps sPictures itself, so removals made through the grid
                        // change the list that upload sends.
                        caAdapter = new GridAdapter(AuditComments.this, R.layout.audit_comments_grid_view, R.id.ivPicture, sPictures);
                        gvAttachments.setAdapter(caAdapter);
                    }
                }
            }
        }
    }

    /**
     * Grid width is 150 dp per picture in one row: 3 pictures at density 2.0 gives 3 × 150 × 2.0 =
     * 900 px and 3 columns, scrolled inside the horizontal scroll view.
     */
    public void setGridLayout() {
        DisplayMetrics objMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(objMetrics);
        int iGridWidth = (int) (sPictures.size() * 150 * objMetrics.density);

        LinearLayout.LayoutParams objParams = new LinearLayout.LayoutParams(iGridWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        gvAttachments.setLayoutParams(objParams);
        gvAttachments.setNumColumns(sPictures.size());
    }

    public void takePhoto() {
        // Nothing happens if the working directory could not be created.
        if (fAuditDir.exists()) {
            Date objDate = new Date();

            // seconds since midnight
            long tsLong = (objDate.getHours() * 60 * 60) + (objDate.getMinutes() * 60) + objDate.getSeconds();

            // For 14:05:09 the count is 14 × 3600 + 5 × 60 + 9 = 50709, so a packing shot is named
            // <code>_PACK_50709.jpg and an untyped one <code>_50709.jpg.
            if (!sType.equalsIgnoreCase("")) {
                sPicture = sAuditCode + "_" + sType + "_" + tsLong + ".jpg";
            } else {
                sPicture = sAuditCode + "_" + tsLong + ".jpg";
            }

            // The FileProvider authority must match a provider declared in the manifest, and the
            // grant flags let the camera app write to the returned content URI.
            Uri uriPic = FileProvider.getUriForFile(AuditComments.this, "com.dradaza.manager.provider", new File(fAuditDir, sPicture));
            Intent objIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            objIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriPic);
            objIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            objIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(objIntent, CAMERA_PHOTO);
        }
    }

    /**
     * A non-empty sFile means a single non-image file; otherwise every entry in sPictures is
     * saved. Each task's onPostExecute dismisses this progress box.
     */
    public void upload(View vUpload) {
        pbLoading = ProgressBox.show(AuditComments.this);

        if (sFile != null && !sFile.equalsIgnoreCase("")) {
            new SaveAuditFile().execute();
        } else {
            new SaveAuditImage().execute();
        }
    }

    /**
     * Keying the cache signature on the path string keeps a separate cache entry per path; a 20%
     * size thumbnail loads first and the placeholder shows until then.
     */
    public void loadImage(String sPicture, ImageView ivPicture) {
        GlideApp.with(AuditComments.this).load(sPicture)
                .signature(new ObjectKey(sPicture))
                .thumbnail((float) 0.2)
                .placeholder(R.drawable.no_image)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(ivPicture);
    }

    /**
     * Uppercases the name, prefixes the audit code if it is absent, adds the category tag after
     * each occurrence of the code, strips all other tags and collapses "__"; for audit code A1 and
     * Lab, "a1_pack_50709.jpg" gives A1_LAB__PACK_50709.JPG, then A1_LAB__50709.JPG, then
     * A1_LAB_50709.JPG.
     */
    public String getFileName(String sRawName) {
        String sFileName = sRawName.toUpperCase();

        // The check is made against the uppercased name, so a raw "photo.jpg" under Misc becomes
        // A1_PHOTO.JPG here and A1_MISC_PHOTO.JPG at the end.
        if (!sFileName.contains(sAuditCode)) sFileName = sAuditCode + "_" + sFileName;

        if (sAttachment.equalsIgnoreCase("Packing Images")) {
            if (!sFileName.contains("_PACK_")) sFileName = sFileName.replace(sAuditCode, sAuditCode + "_PACK_");
            if (sFileName.contains("_MISC_")) sFileName = sFileName.replace("_MISC_", "_");
            if (sFileName.contains("_LAB_")) sFileName = sFileName.replace("_LAB_", "_");
            if (sFileName.contains("_PFV_")) sFileName = sFileName.replace("_PFV_", "_");
            if (sFileName.contains("_PBV_")) sFileName = sFileName.replace("_PBV_", "_");
            if (sFileName.contains("_CW_")) sFileName = sFileName.replace("_CW_", "_");
        } else if (sAttachment.equalsIgnoreCase("Lab Report / Specs Sheet")) {
            if (!sFileName.contains("_LAB_")) sFileName = sFileName.replace(sAuditCode, sAuditCode + "_LAB_");
            if (sFileName.contains("_PACK_")) sFileName = sFileName.replace("_PACK_", "_");
            if (sFileName.contains("_MISC_")) sFileName = sFileName.replace("_MISC_", "_");
            if (sFileName.contains("_PFV_")) sFileName = sFileName.replace("_PFV_", "_");
            if (sFileName.contains("_PBV_")) sFileName = sFileName.replace("_PBV_", "_");
            if (sFileName.contains("_CW_")) sFileName = sFileName.replace("_CW_", "_");
        } else if (sAttachment.equalsIgnoreCase("Production Front View")) {
            if (!sFileName.contains("_PFV_")) sFileName = sFileName.replace(sAuditCode, sAuditCode + "_PFV_");
            if (sFileName.contains("_PACK_")) sFileName = sFileName.replace("_PACK_", "_");
            if (sFileName.contains("_LAB_")) sFileName = sFileName.replace("_LAB_", "_");
            if (sFileName.contains("_PBV_")) sFileName = sFileName.replace("_PBV_", "_");
            if (sFileName.contains("_CW_")) sFileName = sFileName.replace("_CW_", "_");
            if (sFileName.contains("_MISC_")) sFileName = sFileName.replace("_MISC_", "_");
        } else if (sAttachment.equalsIgnoreCase("Production Back View")) {
            if (!sFileName.contains("_PBV_")) sFileName = sFileName.replace(sAuditCode, sAuditCode + "_PBV_");
            if (sFileName.contains("_PACK_")) sFileName = sFileName.replace("_PACK_", "_");
            if (sFileName.contains("_LAB_")) sFileName = sFileName.replace("_LAB_", "_");
            if (sFileName.contains("_PFV_")) sFileName = sFileName.replace("_PFV_", "_");
            if (sFileName.contains("_CW_")) sFileName = sFileName.replace("_CW_", "_");
            if (sFileName.contains("_MISC_")) sFileName = sFileName.replace("_MISC_", "_");
        } else if (sAttachment.equalsIgnoreCase("Colorway / Shade Band")) {
            if (!sFileName.contains("_CW_")) sFileName = sFileName.replace(sAuditCode, sAuditCode + "_CW_");
            if (sFileName.contains("_PACK_")) sFileName = sFileName.replace("_PACK_", "_");
            if (sFileName.contains("_LAB_")) sFileName = sFileName.replace("_LAB_", "_");
            if (sFileName.contains("_PFV_")) sFileName = sFileName.replace("_PFV_", "_");
            if (sFileName.contains("_PBV_")) sFileName = sFileName.replace("_PBV_", "_");
            if (sFileName.contains("_MISC_")) sFileName = sFileName.replace("_MISC_", "_");
        } else  if (sAttachment.equalsIgnoreCase("Misc Images")) {
            if (!sFileName.contains("_MISC_")) sFileName = sFileName.replace(sAuditCode, sAuditCode + "_MISC_");
            if (sFileName.contains("_PACK_")) sFileName = sFileName.replace("_PACK_", "_");
            if (sFileName.contains("_LAB_")) sFileName = sFileName.replace("_LAB_", "_");
            if (sFileName.contains("_PFV_")) sFileName = sFileName.replace("_PFV_", "_");
            if (sFileName.contains("_PBV_")) sFileName = sFileName.replace("_PBV_", "_");
            if (sFileName.contains("_CW_")) sFileName = sFileName.replace("_CW_", "_");
        } else {
            if (sFileName.contains("_PACK_")) sFileName = sFileName.replace("_PACK_", "_");
            if (sFileName.contains("_LAB_")) sFileName = sFileName.replace("_LAB_", "_");
            if (sFileName.contains("_MISC_")) sFileName = sFileName.replace("_MISC_", "_");
            if (sFileName.contains("_PFV_")) sFileName = sFileName.replace("_PFV_", "_");
            if (sFileName.contains("_PBV_")) sFileName = sFileName.replace("_PBV_", "_");
            if (sFileName.contains("_CW_")) sFileName = sFileName.replace("_CW_", "_");
        }
        // A single left-to-right pass, which removes the double underscore left where a tag sat
        // next to the inserted one.
        sFileName = sFileName.replace("__", "_");
        return sFileName;
    }

    /**
     * Clears all attachment state and views 250 ms later on the scroll view; a value set within
     * that delay is cleared too. An empty message shows no toast.
     */
    public void resetAttachments(final String sMessage) {
        final ScrollView svContents = (ScrollView) findViewById(R.id.svContents);
        svContents.postDelayed(new Runnable() {
            @Override
            public void run() {
                svContents.smoothScrollTo(0, 0);

                sType = "";
                sFile = "";
                sAttachment = "";
                sPicture = "";
                sPictures.clear();

                ((ImageView) findViewById(R.id.ivAttachment)).setImageResource(R.drawable.no_image);
                ((LinearLayout) findViewById(R.id.llAttachment)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llFile)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tvFile)).setText("");

                if (!sMessage.equalsIgnoreCase("")) Toast.makeText(getBaseContext(), sMessage, Toast.LENGTH_LONG).show();
            }
        }, 250);
    }

    public void cancel(View vCancel) {
        // Also called with a null view from the grid when its last picture is removed.
        resetAttachments("");
    }

    /**
     * Passes the button's current text so the picker opens on the chosen date, or on today while
     * the text is empty.
     */
    public void selectFinalAuditDate(View vDate) {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle objBundle = new Bundle();
        objBundle.putString("Date", ((Button) findViewById(R.id.btnFinalAuditDate)).getText().toString());
        newFragment.setArguments(objBundle);
        newFragment.show(getSupportFragmentManager(), "FinalAuditDate");
    }

    /**
     * Static dialog fragment that reads its start date from the "Date" argument and writes the
     * picked date back to the activity's button.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getArguments().getString("Date").equalsIgnoreCase("")) {
                final Calendar c = Calendar.getInstance();
                int iYear = c.get(Calendar.YEAR);
                int iMonth = c.get(Calendar.MONTH);
                int iDay = c.get(Calendar.DAY_OF_MONTH);
                return new DatePickerDialog(requireActivity(), this, iYear, iMonth, iDay);
            } else {
                final String sDate = getArguments().getString("Date");
                // Expects year-month-day text as written by onDateSet; the month minus one matches
                // DatePickerDialog's 0-based months, so month 3 on the button opens at index 2.
                String sDates[] = sDate.split("-");
                // Below API 23 the default dialog theme is used; from API 23 on, the app's
                // DatePickerDialog style is used.
                if (Build.VERSION.SDK_INT < 23) {
                    return new DatePickerDialog(requireActivity(), this, Integer.valueOf(sDates[0]), Integer.valueOf(sDates[1]) - 1, Integer.valueOf(sDates[2]));
                } else {
                    return new DatePickerDialog(requireActivity(), R.style.DatePickerDialog, this, Integer.valueOf(sDates[0]), Integer.valueOf(sDates[1]) - 1, Integer.valueOf(sDates[2]));
                }
            }
        }

        /**
         * Adds one to the 0-based month and zero-pads month and day, so picker month 0, day 5
         * becomes "-01-05".
         */
        public void onDateSet(DatePicker view, int iYear, int iMonth, int iDay) {
            ((Button) requireActivity().findViewById(R.id.btnFinalAuditDate)).setText(iYear + "-" + String.format("%02d", iMonth + 1) + "-" + String.format("%02d", iDay));
        }
    }

    /**
     * Gathers every field, then checks that a result is selected and asks for confirmation when no
     * PP sample was approved outside the PP Sample, PP Meeting and TOP Sample stages; "No" closes
     * the dialog without saving.
     */
    public void saveAndFinish(View vSave) {
        Spinner spnrAuditResult = (Spinner) findViewById(R.id.spnrAuditResult);
        KeyValue kvAuditResult = aaAuditResult.getItem(spnrAuditResult.getSelectedItemPosition());

        // The sample approval is sent as Yes/No while trim approval is sent as Y/N; both are
        // stored as these exact strings.
        final String sApprovedSample = ((CheckBox) findViewById(R.id.cbApprovedPpSample)).isChecked() ? "Yes" : "No";

        final String sApprovedTrims = ((CheckBox) findViewById(R.id.cbApprovedTrimCard)).isChecked() ? "Y" : "N";

        String sShipQty = ((EditText) findViewById(R.id.etShipQty)).getText().toString().trim();

        String sCutting = ((EditText) findViewById(R.id.etCutting)).getText().toString().trim();
        String sSewing = ((EditText) findViewById(R.id.etSewing)).getText().toString().trim();
        String sFinishing = ((EditText) findViewById(R.id.etFinishing)).getText().toString().trim();
        String sPacking = ((EditText) findViewById(R.id.etPacking)).getText().toString().trim();
        String sFinalAuditDate = ((Button) findViewById(R.id.btnFinalAuditDate)).getText().toString().trim();

        // The placeholder at position 0 gives an empty key, which the first check below rejects.
        String sAuditResult = kvAuditResult.getKey().toString();
        String sComments = ((EditText) findViewById(R.id.etComments)).getText().toString();

        if (sAuditResult.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Audit Result.", Toast.LENGTH_SHORT).show();
            spnrAuditResult.requestFocus();

        } else if (sApprovedSample.equalsIgnoreCase("No") && !sAuditStage.equalsIgnoreCase("PP Sample") && !sAuditStage.equalsIgnoreCase("PP Meeting") && !sAuditStage.equalsIgnoreCase("TOP Sample")) {
            new AlertDialog.Builder(this)
                    .setMessage("Are you sure, No PP Sample available during the Audit?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            save(sAuditResult, sComments, sCutting, sSewing, sFinishing, sPacking, sFinalAuditDate, sApprovedSample, sApprovedTrims, sShipQty);
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            save(sAuditResult, sComments, sCutting, sSewing, sFinishing, sPacking, sFinalAuditDate, sApprovedSample, sApprovedTrims, sShipQty);
        }
    }

    /**
     * The save button stays disabled until SaveReport fails, which keeps a second tap from
     * starting another save.
     */
    public void save(String sAuditResult, String sComments, String sCutting, String sSewing, String sFinishing,  String sPacking, String sFinalAuditDate, String sApprovedSample, String sApprovedTrims, String sShipQty) {
        ((Button) findViewById(R.id.btnSave)).setEnabled(false);
        pbLoading = ProgressBox.show(AuditComments.this);
        new SaveReport().execute(sAuditResult, sComments, sCutting, sSewing, sFinishing, sPacking, sFinalAuditDate, sApprovedSample, sApprovedTrims, sShipQty);
    }

    /**
     * The background step writes the form as JSON to comments.txt, replacing any earlier copy; the
     * result string then drives completion or an error toast on the UI thread.
     */
    private class SaveReport extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // params keep the argument order of save: result, comments, cutting, sewing,
            // finishing, packing, final date, sample, trims, ship quantity.
            String sDir = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
            File fCommentsDir = new File(sDir);
            fCommentsDir.mkdirs();

            try {
                SimpleDateFormat objFormatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // Timestamps use a fixed GMT+05:00 offset whatever the device time zone is;
                // completed.txt below uses the same format.
                objFormatDate.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
                String sCurrentDateTime = objFormatDate.format(new Date());

                JSONObject objJSON = new JSONObject();
                objJSON.put("User", App.sUser);
                objJSON.put("AuditCode", sAuditCode);
                objJSON.put("Latitude", App.LATITUDE);
                objJSON.put("Longitude", App.LONGITUDE);
                objJSON.put("AuditResult", params[0]);
                objJSON.put("Comments", params[1]);
                objJSON.put("Cutting", params[2]);
                objJSON.put("Sewing", params[3]);
                objJSON.put("Finishing", params[4]);
                objJSON.put("Packing", params[5]);
                objJSON.put("FinalAuditDate", params[6]);
                objJSON.put("ApprovedSample", params[7]);
                objJSON.put("ApprovedTrims", params[8]);
                objJSON.put("ShipQty", params[9]);
                objJSON.put("DateTime", sCurrentDateTime);
                File fCommentsFile = new File(fCommentsDir, "comments.txt");
                BufferedWriter objWriter = new BufferedWriter(new FileWriter(fCommentsFile));
                objWriter.write(objJSON.toString());
                objWriter.close();

                // Returned as JSON text, which org.json parses even with single quotes.
                return "{'Status':'OK','Message':'Audit Comments Saved Successfully!'}";
            } catch (Exception ex) {
                return "{'Status':'ERROR','Message':'An ERROR occurred while saving data!'}";
            }
        }

        @Override
        protected void onPostExecute(final String sResult) {
            try {
                JSONObject objJson = new JSONObject(sResult);
                String sStatus = objJson.getString("Status");

                if (sStatus.equalsIgnoreCase("OK")) {
                    // bCompleted makes onDestroy show the success toast once finish() runs below.
                    bCompleted = true;

                    try {
                        SimpleDateFormat objFormatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        objFormatDate.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
                        String sCurrentDateTime = objFormatDate.format(new Date());

                        String sDir = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
                        File fDir = new File(sDir);
                        fDir.mkdirs();
                        File fCompletedFile = new File(fDir, "completed.txt");

                        JSONObject objJSON = new JSONObject();
                        objJSON.put("User", App.sUser);
                        objJSON.put("AuditCode", sAuditCode);

                        objJSON.put("DateTime", sCurrentDateTime);
                        objJSON.put("Latitude", App.LATITUDE);
                        objJSON.put("Longitude", App.LONGITUDE);

                        BufferedWriter objWriter = new BufferedWriter(new FileWriter(fCompletedFile));
                        objWriter.write(objJSON.toString());
                        objWriter.close();
                    } catch (Exception ex) {}

                    // Saving Audit Code Status for Completed State in Preferences
                    SharedPreferences myPrefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = myPrefs.edit();
                    // The audit code itself is the preference key, and "C" is its completed
                    // status.
                    prefsEditor.putString(sAuditCode, "C");
                    prefsEditor.commit();

                    Common.syncAudits(getBaseContext(), AuditComments.this);
                    // Finishing leads to onDestroy, which deletes the non-.txt files from the
                    // working directory.
                    finish();
                } else {
                    ((Button) findViewById(R.id.btnSave)).setEnabled(true);
                    Toast.makeText(getBaseContext(), objJson.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                ((Button) findViewById(R.id.btnSave)).setEnabled(true);
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // The progress box is dismissed on every path, success or error.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception ex) {}
        }
    }

    /**
     * Grid of the chosen pictures; rows are inflated once and reused through a ViewHolder kept in
     * the row tag.
     */
    public class GridAdapter extends ArrayAdapter<String> {
        private Context mContext;
        public GridAdapter(Context objContext, int iLayout, int iResource, ArrayList<String> sValues) {
            super(objContext, iLayout, iResource, sValues);
            mContext = objContext;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = convertView;
            ViewHolder holder;

            if (row == null) {
                row = inflater.inflate(R.layout.audit_comments_grid_view, null);
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            ImageView ivPicture = holder.getPicture();
            // The placeholder is set before Glide loads, so a reused row never shows the previous
            // picture.
            ivPicture.setImageResource(R.drawable.no_image);
            ivPicture.setContentDescription(String.valueOf(position));

            GlideApp.with(AuditComments.this).load(sPictures.get(position))
                    .signature(new ObjectKey(sPictures.get(position)))
                    .thumbnail((float) 0.2)
                    .placeholder(R.drawable.no_image)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivPicture);

            ImageView ivRemove = holder.getRemoveIcon();
            // The position is stored in the content description so the click handler can read back
            // which entry to remove.
            ivRemove.setContentDescription(String.valueOf(position));

            ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vRemove) {
                    int iPosition = Integer.valueOf(((ImageView) vRemove).getContentDescription().toString());
                    // Removing from sPictures changes the adapter's own list, so
                    // notifyDataSetChanged and setGridLayout redraw the grid at the new count.
                    sPictures.remove(iPosition);
                    caAdapter.notifyDataSetChanged();

                    setGridLayout();

                    // Removing the last picture clears the whole attachment.
                    if (sPictures.size() == 0) cancel(null);
                }
            });
            return row;
        }
    }

    /**
     * Finds each child view on first use and caches it for later binds of the same row.
     */
    private class ViewHolder {
        private ImageView ivPicture = null;
        private ImageView ivRemove = null;
        private View vGridItem = null;

        public ViewHolder(View vItem) {
            vGridItem = vItem;
        }

        public ImageView getPicture() {
            if (ivPicture == null) ivPicture = (ImageView) vGridItem.findViewById(R.id.ivPicture);
            return ivPicture;
        }

        public ImageView getRemoveIcon() {
            if (ivRemove == null) ivRemove = (ImageView) vGridItem.findViewById(R.id.ivRemove);
            return ivRemove;
        }
    }

    /**
     * Writes the single file attachment as one JSON file in the working directory; the source file
     * itself is not deleted.
     */
    private class SaveAuditFile extends AsyncTask<Void, Void, String> {
        protected String doInBackground(Void... voids) {
            if (sFile.startsWith("file:/")) {
                sFile = sFile.replace("file:///", "/");
                sFile = sFile.replace("file:/", "/");
            }

            File fFile = new File(sFile);

            // Takes the first free name: with file-1.txt and file-2.txt present it writes
            // file-3.txt.
            int i = 1;
            String sJsonFile = "file-" + i + ".txt";
            File fAuditFile = new File(fAuditDir, sJsonFile);
            while (fAuditFile.exists()) fAuditFile = new File(fAuditDir, "file-" + (++i) + ".txt");

            String sFileName = getFileName(fFile.getName());
            String sFileData = Common.getFileData(fFile.getAbsolutePath());

            try {
                JSONObject objJSON = new JSONObject();
                objJSON.put("User", App.sUser);
                objJSON.put("AuditCode", sAuditCode);
                objJSON.put("Type", sType);
                objJSON.put("FileName", sFileName);
                objJSON.put("FileData", sFileData);
                // FileSize is the length of the string stored as FileData.
                objJSON.put("FileSize", sFileData.length());

                BufferedWriter objWriter = new BufferedWriter(new FileWriter(fAuditFile));
                objWriter.write(objJSON.toString());
                objWriter.close();
            } catch (Exception ex) {
                return "An ERROR occurred while saving Attachment.";
            }
            return "The Attachment has been Saved successfully.";
        }

        @Override
        protected void onPostExecute(final String sResult) {
            // Success is detected by the word "success", which neither error message contains.
            if (sResult.contains("success")) {
               resetAttachments(sResult);
            } else {
                Toast.makeText(getBaseContext(), sResult, Toast.LENGTH_LONG).show();
            }

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception ex) {}
        }
    }

    /**
     * Writes one JSON file per picture: each is resized into a TMP- copy, its data is stored under
     * a free file-N.txt name, and pictures inside the working directory are deleted once every one
     * has been written.
     */
    private class SaveAuditImage extends AsyncTask<Void, Void, String> {
        protected String doInBackground(Void... voids) {
            ArrayList<String> sTempFiles = new ArrayList<String>();
            for (int j = 0; j < sPictures.size(); j++) {
                String sPicture = sPictures.get(j);

                if (sPicture.startsWith("file:/")) {
                    sPicture = sPicture.replace("file:///", "/");
                    sPicture = sPicture.replace("file:/", "/");
                }

                File fFile = new File(sPicture);
                // A reference that is not an existing path is taken as a name inside fAuditDir.
                if (!fFile.exists()) fFile = new File(fAuditDir, sPicture);
                File fTempFile = new File(fAuditDir, "TMP-" + fFile.getName());
                int iMaxDimension = 800;

                // The size limit passed to Common.resizeImage is 1600 for packing and lab
                // attachments and 800 for the rest.
                if (sAttachment.equalsIgnoreCase("Packing Images") || sAttachment.equalsIgnoreCase("Lab Report / Specs Sheet")) iMaxDimension = 1600;
                boolean bResized = Common.resizeImage(fFile, fTempFile, iMaxDimension, 90);

                // If resizing fails the original file's data is stored instead, and the original
                // is not deleted as a temp copy.
                if (!bResized) fTempFile = fFile;

                int i = 1;
                String sJsonFile = "file-" + i + ".txt";
                File fAuditFile = new File(fAuditDir, sJsonFile);
                while (fAuditFile.exists()) fAuditFile = new File(fAuditDir, "file-" + (++i) + ".txt");

                // The name comes from the original file, so the TMP- prefix never reaches
                // FileName.
                String sFileName = getFileName(fFile.getName());
                String sFileData = Common.getFileData(fTempFile.getAbsolutePath());

                try {
                    JSONObject objJSON = new JSONObject();
                    objJSON.put("User", App.sUser);
                    objJSON.put("AuditCode", sAuditCode);
                    objJSON.put("Type", sType);
                    objJSON.put("FileName", sFileName);
                    objJSON.put("FileData", sFileData);
                    objJSON.put("FileSize", sFileData.length());

                    BufferedWriter objWriter = new BufferedWriter(new FileWriter(fAuditFile));
                    objWriter.write(objJSON.toString());
                    objWriter.close();
                } catch (Exception ex) {
                    // An error returns at once: JSON already written for earlier pictures stays,
                    // and none of the collected originals is deleted.
                    return "An ERROR occurred while saving Attachment.";
                }

                if (bResized) fTempFile.delete();
                // Only pictures inside the working directory, such as camera shots, are collected
                // for deletion; gallery pictures elsewhere are kept.
                if (fFile.getAbsolutePath().contains(fAuditDir.getAbsolutePath())) sTempFiles.add(fFile.getAbsolutePath());
            }

            for(int j = 0; j < sTempFiles.size(); j++) {
                new File(sTempFiles.get(j)).delete();
            }

            // The plural "s" is added unless exactly one picture was saved, and the message
            // contains "success" for onPostExecute.
            return "The Attachment" + (sPictures.size() == 1 ? "" : "s") + " have been Saved successfully.";
        }

        @Override
        protected void onPostExecute(final String sResult) {
            // A success message goes to resetAttachments, which clears the form and shows the
            // message as its toast.
            if (sResult.contains("success")) {
                resetAttachments(sResult);
            } else {
                Toast.makeText(getBaseContext(), sResult, Toast.LENGTH_LONG).show();
            }

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception ex) {}
        }
    }
}
