/*
 * Static helpers shared by the app's screens. It covers network checks and scheduling of the
 * SyncService job, MD5 hex digests, lookups in KeyValue lists, image rotation, resizing and Base64
 * encoding, and display metrics. It also handles number parsing, reverse geocoding, location
 * permission and GPS prompts, and the cached last-audit JSON file. The file, image, parsing and
 * geocoding helpers catch every exception and return a neutral value (false, "", 0.0 or an empty
 * JSONObject) instead of throwing. The only shared state is the job id and the last-audit file.
 */
package com.dradaza.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Common {

    private static final int SYNC_JOB_ID = 1;

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cmManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means none is connected, and the check short-circuits to false.
        return (cmManager.getActiveNetworkInfo() != null && cmManager.getActiveNetworkInfo().isAvailable() && cmManager.getActiveNetworkInfo().isConnected());
    }

    public static void syncAudits(Context context, Activity activity) {
        // This only delegates to the context-only overload; the activity argument is not passed
        // on.
        syncAudits(context);
    }

    /**
     * Schedules SyncService to run once a network is there. A sync already scheduled or running
     * is left alone: scheduling the same job id again would stop the running one.
     */
    public static void syncAudits(Context context) {
        JobScheduler jsScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo jiJob : jsScheduler.getAllPendingJobs()) {
            if (jiJob.getId() == SYNC_JOB_ID)
                return;
        }
        ComponentName cnService = new ComponentName(context, SyncService.class);
        jsScheduler.schedule(new JobInfo.Builder(SYNC_JOB_ID, cnService).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    public static String md5(String sText) {
        try {
            // The text is hashed as UTF-8. Each of the 16 digest bytes becomes two lower-case hex
            // digits, for example -1 becomes "ff", giving 32 characters. Any failure returns "".
            byte[] bDigest = MessageDigest.getInstance("MD5").digest(sText.getBytes("UTF-8"));
            StringBuilder sbHex = new StringBuilder();
            for (byte b : bDigest)
                sbHex.append(String.format("%02x", b));
            return sbHex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Keys of the entries whose value is among the chosen display values, in list order, joined
     * with "," ("" when none).
     */
    public static String getSelectedValues(List<KeyValue> lList, List<String> lValues) {
        StringBuilder sbKeys = new StringBuilder();
        for (KeyValue kv : lList) {
            if (lValues.contains(kv.getValue()))
                sbKeys.append(sbKeys.length() > 0 ? "," : "").append(kv.getKey());
        }
        return sbKeys.toString();
    }

    /**
     * Returns the key of the first entry whose value matches, or "" when none does.
     */
    public static String getKey(List<KeyValue> lList, String sValue) {
        for (KeyValue kv : lList) {
            if (kv.getValue().equals(sValue))
                return kv.getKey();
        }
        return "";
    }

    /**
     * Returns the value of the first entry whose key matches, or "" when none does.
     */
    public static String getValue(List<KeyValue> lList, String sKey) {
        for (KeyValue kv : lList) {
            if (kv.getKey().equals(sKey))
                return kv.getValue();
        }
        return "";
    }

    /**
     * Only keys are compared, so an item with a known key but a different value still counts as
     * existing.
     */
    public static boolean keyExists(List<KeyValue> lList, KeyValue kvItem) {
        for (KeyValue kv : lList) {
            if (kv.getKey().equals(kvItem.getKey()))
                return true;
        }
        return false;
    }

    /**
     * The rotated image overwrites the same file as a quality-100 JPEG. If decoding fails, the
     * exception is swallowed and the file is left as it was.
     */
    public static void rotateImage(File fImage, int iDegrees) {
        try {
            Bitmap bmImage = BitmapFactory.decodeFile(fImage.getAbsolutePath());
            Matrix mRotation = new Matrix();
            mRotation.postRotate(iDegrees);
            Bitmap bmRotated = Bitmap.createBitmap(bmImage, 0, 0, bmImage.getWidth(), bmImage.getHeight(), mRotation, true);
            FileOutputStream fosImage = new FileOutputStream(fImage);
            bmRotated.compress(Bitmap.CompressFormat.JPEG, 100, fosImage);
            fosImage.close();
        } catch (Exception e) {
        }
    }

    public static boolean resizeImage(File fSource, File fTarget, int iMaxSize) {
        return resizeImage(fSource, fTarget, iMaxSize, App.DEFECT_IMG_QUALITY);
    }

    /**
     * Writes a JPEG copy of fSource whose longer side is at most iMaxSize pixels.
     */
    public static boolean resizeImage(File fSource, File fTarget, int iMaxSize, int iQuality) {
        try {
            BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
            // The first decode reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            bfoOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fSource.getAbsolutePath(), bfoOptions);
            // Decodes at the largest power-of-two reduction still at least iMaxSize on the long side.
            bfoOptions.inSampleSize = 1;
            // Example: a 3000x2000 source with iMaxSize 1000 gives 3000/2 = 1500, so the size
            // becomes 2; then 3000/4 = 750 < 1000 stops the loop. The decode is 1500x1000, and
            // fScale = 1000/1500 gives 1000x667.
            while (Math.max(bfoOptions.outWidth, bfoOptions.outHeight) / (bfoOptions.inSampleSize * 2) >= iMaxSize)
                bfoOptions.inSampleSize *= 2;
            bfoOptions.inJustDecodeBounds = false;
            Bitmap bmImage = BitmapFactory.decodeFile(fSource.getAbsolutePath(), bfoOptions);
            // The scale is capped at 1, so an image already smaller than iMaxSize is never
            // enlarged.
            float fScale = Math.min(1f, (float) iMaxSize / Math.max(bmImage.getWidth(), bmImage.getHeight()));
            Bitmap bmResized = Bitmap.createScaledBitmap(bmImage, Math.round(bmImage.getWidth() * fScale), Math.round(bmImage.getHeight() * fScale), true);
            FileOutputStream fosTarget = new FileOutputStream(fTarget);
            boolean bWritten = bmResized.compress(Bitmap.CompressFormat.JPEG, iQuality, fosTarget);
            fosTarget.close();
            return bWritten;
        } catch (Exception e) {
            // Any failure, including a source that cannot be decoded, returns false.
            return false;
        }
    }

    /**
     * The file's bytes in Base64; the path may also be a file:// URI string. "" when unreadable.
     */
    public static String getFileData(String sFile) {
        try {
            if (sFile.startsWith("file:"))
                sFile = Uri.parse(sFile).getPath();
            InputStream isFile = new FileInputStream(sFile);
            ByteArrayOutputStream baosData = new ByteArrayOutputStream();
            byte[] bBuffer = new byte[8192];
            int iRead;
            while ((iRead = isFile.read(bBuffer)) != -1)
                baosData.write(bBuffer, 0, iRead);
            isFile.close();
            // Base64.DEFAULT wraps the output with line breaks.
            return Base64.encodeToString(baosData.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getFileExtension(String sFile) {
        String sName = new File(sFile).getName();
        // Only the name after the last separator is examined. "photo.jpg" gives "jpg", "README"
        // gives "", and ".hidden" gives "hidden".
        return (sName.lastIndexOf('.') < 0) ? "" : sName.substring(sName.lastIndexOf('.') + 1);
    }

    /**
     * Display density (dpi), height and width, in pixels.
     */
    public static int[] getSettings(Context context) {
        DisplayMetrics dmDisplay = context.getResources().getDisplayMetrics();
        return new int[] {dmDisplay.densityDpi, dmDisplay.heightPixels, dmDisplay.widthPixels};
    }

    public static int dp2px(int iDp, Context context) {
        // The result is rounded: 15 dp at density 1.5 is 22.5, which becomes 23 px.
        return Math.round(iDp * context.getResources().getDisplayMetrics().density);
    }

    public static double getDouble(String sValue) {
        try {
            return Double.parseDouble(sValue);
        } catch (Exception e) {
            // Null, empty or non-numeric text gives 0.0, which is what getGpsLocation relies on
            // for bad coordinates.
            return 0.0;
        }
    }

    public static String getGpsLocation(Context context, String sLatitude, String sLongitude) {
        try {
            // Only the best match is requested. An empty result makes get(0) throw, which the
            // catch turns into "".
            List<Address> lAddresses = new Geocoder(context, Locale.getDefault()).getFromLocation(getDouble(sLatitude), getDouble(sLongitude), 1);
            StringBuilder sbAddress = new StringBuilder();
            // The address lines of that match are joined with ", ".
            for (int i = 0; i <= lAddresses.get(0).getMaxAddressLineIndex(); i++)
                sbAddress.append(i > 0 ? ", " : "").append(lAddresses.get(0).getAddressLine(i));
            return sbAddress.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean hasPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void getPermissions(Context context, Activity activity) {
        // Both fine and coarse location are requested. The answer comes back to the activity under
        // App.LOCATION_PERMISSION_REQUEST.
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, App.LOCATION_PERMISSION_REQUEST);
    }

    public static boolean isGpsOn(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Asks the user to turn location on in the settings. The activity gets request
     * App.REQUEST_ENABLE_LOCATION back: RESULT_OK once the GPS provider comes on, RESULT_CANCELED
     * when the user declines.
     */
    public static void turnOnGps(final Activity activity) {
        // FLAG_ONE_SHOT lets the pending result be sent only once, whichever button led to it.
        final PendingIntent piResult = activity.createPendingResult(App.REQUEST_ENABLE_LOCATION, new Intent(), PendingIntent.FLAG_ONE_SHOT);
        new AlertDialog.Builder(activity)
                .setMessage("Location is turned off. Please turn it on to continue.")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int iWhich) {
                        // The receiver is registered on the application context, so it keeps
                        // listening while the settings screen covers the activity.
                        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                            public void onReceive(Context context, Intent intent) {
                                if (isGpsOn(context)) {
                                    // The receiver is unregistered only once a providers change
                                    // finds GPS on. Until then it keeps waiting.
                                    context.unregisterReceiver(this);
                                    try {
                                        piResult.send(Activity.RESULT_OK);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int iWhich) {
                        try {
                            piResult.send(Activity.RESULT_CANCELED);
                        } catch (Exception e) {
                        }
                    }
                })
                .show();
    }

    // The server's "LastAudit" object, kept in <ext>/quonda/ like the other caches.
    private static File getLastAuditFile() {
        return new File(Environment.getExternalStorageDirectory().toString() + File.separator + App.APP_DIR, "last-audit.txt");
    }

    /**
     * Lines are joined without separators. A missing, unreadable or invalid file gives an empty
     * JSONObject.
     */
    public static JSONObject getLastAudit() {
        try {
            BufferedReader brFile = new BufferedReader(new FileReader(getLastAuditFile()));
            StringBuilder sbData = new StringBuilder();
            String sLine;
            while ((sLine = brFile.readLine()) != null)
                sbData.append(sLine);
            brFile.close();
            return new JSONObject(sbData.toString());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static void setLastAudit(JSONObject joAudit) {
        try {
            File fLastAudit = getLastAuditFile();
            // The app directory is created if needed. Any write failure is ignored.
            fLastAudit.getParentFile().mkdirs();
            FileWriter fwFile = new FileWriter(fLastAudit);
            fwFile.write(joAudit.toString());
            fwFile.close();
        } catch (Exception e) {
        }
    }

    public static void removeLastAudit() {
        getLastAuditFile().delete();
    }
}
