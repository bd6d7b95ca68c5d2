/*
 * Conducts audit S104233 on a simulated phone: the auditor's schedule, workmanship, defect logging
 * with a camera picture, and measurements typed or read from a Bluetooth eTape, up to the pass or
 * fail result. Each test reaches the audit through auditDashboard(), then workmanship(), which
 * keeps the activity's controller in workmanshipScreen so lifecycle steps can be driven, and from
 * there measurements(). The app's AsyncTasks are rerouted through one daemon thread and counted in
 * tasks. settle() waits for that count to reach zero and the main looper to idle, and runs after
 * steps with background work and after each test. Files the app writes under the audit's folder
 * are read back to check what was saved.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conducting today's audit S104233 (Final, 13 samples, 1 defect allowed): workmanship, defects, measurements and their result. */
public class AuditTest extends AppTest {
    /**
     * Device id the phone reports; phone() stores the same value on the audit in the server data.
     */
    static final String PHONE = "358240051234567";

    @Before
    public void phone() throws Exception {
        // Runs before each test. GPS is enabled for the location listener, the device id is set,
        // and the static tape flag is cleared because App.bTapeConnected outlives a single test.
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(PHONE);
        // Scheduled from this phone.
        server.server().db().getJSONObject("audits").getJSONObject("S104233").put("deviceId", PHONE);
        App.bTapeConnected = false;
        // Reinstalled before each test so the app's AsyncTasks run on worker and are counted.
        countTasks();
    }

    static File file(String name) {
        // The folder comes from dir(); file("") names the folder itself.
        return new File(dir("S104233"), name);
    }

    /** The tasks of a test end in it. */
    @After
    public void settleTasks() {
        // Waiting here stops a task started by one test from running into the next and writing its
        // files there.
        settle();
    }

    /** Log in, the footer's schedule, today's S104233 button: the audit's dashboard. */
    static AuditDashboard auditDashboard() {
        Dashboard dashboard = loginAsAuditor();
        // The auditor-mode icon opens TabularMode, whose 08:00 grid fills with today's audit once
        // the schedule has loaded.
        dashboard.findViewById(R.id.ivAuditorMode).performClick();
        TabularMode tabular = next(dashboard, TabularMode.class);
        GridLayout gl08am = tabular.findViewById(R.id.gl08am);
        waitFor(() -> gl08am.getChildCount() > 0);
        Button audit = gl08am.getChildAt(0).findViewById(R.id.btnAudit);
        assertEquals("S104233 (NW-1001)", audit.getText().toString());
        audit.performClick();
        AuditDashboard auditDashboard = next(tabular, AuditDashboard.class);
        assertEquals("Vendor: Lahore Knits", ((TextView) auditDashboard.findViewById(R.id.tvVendor)).getText().toString());
        return auditDashboard;
    }

    /**
     * Controller of the current AuditWorkmanship, kept so tests can pause, stop, resume or destroy
     * it; each call to workmanship() replaces it.
     */
    ActivityController<AuditWorkmanship> workmanshipScreen;

    AuditWorkmanship workmanship(AuditDashboard auditDashboard) {
        // Called directly instead of through a click, with null passed as the view argument.
        auditDashboard.startAudit(null);
        Intent[] started = new Intent[1];
        // The start may follow background work, so the intent is polled for; the one-element array
        // lets the lambda hand it out.
        waitFor(() -> (started[0] = shadowOf(auditDashboard).getNextStartedActivity()) != null);
        // The screen is built from the started intent instead of taken with next(), so its
        // controller is kept; setup() takes it through create, start and resume.
        workmanshipScreen = Robolectric.buildActivity(AuditWorkmanship.class, started[0]).setup();
        settle();
        return workmanshipScreen.get();
    }

    /** Runs the app's AsyncTasks one at a time, as the platform's serial executor does, and counts those not yet done. */
    static final AtomicInteger tasks = new AtomicInteger();

    /**
     * One thread runs tasks in the order they were submitted, and as a daemon it does not keep the
     * JVM alive when the run ends.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });

    static void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The task is counted before it is queued, so settle() cannot see zero between
            // submission and start.
            tasks.incrementAndGet();
            worker.execute(() -> {
                try {
                    task.run();
                } finally {
                    // The decrement sits in finally, so a task that throws still counts down and
                    // settle() does not wait on it forever.
                    tasks.decrementAndGet();
                }
            });
        });
    }

    /** Waits until the app's background tasks are done and the main looper has handled their results. */
    static void settle() {
        // Both conditions are needed: a finished AsyncTask posts its result to the main looper,
        // and the count drops before that post is handled.
        waitFor(() -> tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    static void approve(AuditWorkmanship workmanship) {
        // Approving closes the current sample; settle() lets the saved progress land before the
        // caller checks it.
        workmanship.findViewById(R.id.btnApproved).performClick();
        settle();
    }

    @Test
    public void theFullSampleFailsOnACriticalOrOnMajorsAndAThirdOfMinorsPastTheAllowed() throws Exception {
        AuditDashboard auditDashboard = auditDashboard();
        // critical, major, minor, result; 1 defect allowed for 13 samples
        String[][] cases = {{"0", "1", "0", "P"}, {"0", "0", "3", "P"}, {"0", "0", "4", "F"}, {"0", "1", "1", "F"}, {"1", "0", "0", "F"}};
        // The rule, traced on the cases: any critical fails; otherwise majors plus a third of
        // minors is compared with the 1 allowed. So 3 minors give 1 and pass, 4 give about 1.33
        // and fail, and 1 major with 1 minor gives about 1.33 and fails.
        for (String[] c : cases) {
            // An audit resumed at its last sample.
            file("").mkdirs();
            // SampleChecked 12 of 13 means the approval below closes the thirteenth and last
            // sample; AuditResult is read after it.
            Files.write(file("progress.txt").toPath(), new JSONObject().put("SampleChecked", 12).put("Dr", 0).put("Critical", Integer.parseInt(c[0]))
                    .put("Major", Integer.parseInt(c[1])).put("Minor", Integer.parseInt(c[2])).put("StartDateTime", "2025-06-01 09:00:00").toString().getBytes());
            // Each case opens a fresh workmanship screen from the same audit dashboard, so it
            // reads the rewritten progress file.
            AuditWorkmanship workmanship = workmanship(auditDashboard);
            approve(workmanship);
            assertEquals(String.join(",", c), c[3], new JSONObject(read("S104233", "progress.txt")).getString("AuditResult"));
        }
    }

    @Test
    public void aDefectIsLoggedWithItsPicture() throws Exception {
        AuditWorkmanship workmanship = workmanship(auditDashboard());
        // Tapping Minor asks for a photo first; the pause matches the camera coming to the front.
        workmanship.findViewById(R.id.btnMinor).performClick();
        workmanshipScreen.pause();

        // The camera writes its picture where the app asked.
        Intent camera = shadowOf(workmanship).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app passes a content Uri in EXTRA_OUTPUT, and a blank 64 by 48 JPEG is written there
        // as the photo.
        try (OutputStream out = workmanship.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        shadowOf(workmanship).receiveResult(camera, Activity.RESULT_OK, null);
        // The intent is peeked, not taken, so next() can still consume it; its Picture extra names
        // the file in the audit's folder.
        Intent started = shadowOf(workmanship).peekNextStartedActivity();
        AuditDefect defect = next(workmanship, AuditDefect.class);
        String picture = started.getStringExtra("Picture");
        assertTrue(file(picture).exists());

        // Save checks type, code and area in that order, with one toast for each missing field.
        defect.findViewById(R.id.btnSave).performClick();
        assertEquals("Please select the Defect Type.", toast());
        pick(defect, R.id.btnDefectType, "Fabric");
        defect.findViewById(R.id.btnSave).performClick();
        assertEquals("Please select the Defect Code.", toast());
        pick(defect, R.id.btnDefectCode, "F01 - Hole");
        defect.findViewById(R.id.btnSave).performClick();
        assertEquals("Please select the Defect Area.", toast());
        pick(defect, R.id.btnDefectArea, "Front");
        // Without the progress file the save fails and leaves no defect behind; saved again, it is logged once.
        byte[] progressFile = Files.readAllBytes(file("progress.txt").toPath());
        assertTrue(file("progress.txt").delete());
        defect.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "An ERROR occurred, please re-try!".equals(toast()));
        // The failed save must leave no defects list behind, and the second save must add exactly
        // one entry.
        assertFalse(file("defects.txt").exists());
        Files.write(file("progress.txt").toPath(), progressFile);
        defect.findViewById(R.id.btnSave).performClick();
        waitFor(defect::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(defect).getResultCode());

        // Ids are stored, not labels: Fabric as 1, F01 - Hole as 101, Front as 1, with Nature 0
        // and sample 1.
        JSONObject saved = new JSONObject(read("S104233", "defect-1-1.txt"));
        assertEquals("1/101/1/0/1", saved.getString("DefectType") + "/" + saved.getString("DefectCode") + "/" + saved.getString("DefectArea")
                + "/" + saved.getInt("Nature") + "/" + saved.getInt("SampleNo"));
        assertTrue(saved.getString("Picture").matches("S104233_F01_01_\\d+\\.jpg"));
        byte[] jpeg = android.util.Base64.decode(saved.getString("PictureData"), android.util.Base64.DEFAULT);
        // The picture is carried base64-encoded in PictureData; FF D8 is the start-of-image marker
        // every JPEG opens with.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        assertEquals(1, new JSONArray(read("S104233", "defects.txt")).length());
        JSONObject progress = new JSONObject(read("S104233", "progress.txt"));
        assertEquals("1/1/1", progress.getInt("Minor") + "/" + progress.getInt("Defects") + "/" + progress.getInt("Defective"));
        // Once the picture is embedded, the loose picture file is gone from the folder.
        assertFalse(file(picture).exists());

        // Back on workmanship the sample is closed with NEXT.
        shadowOf(workmanship).receiveResult(started, Activity.RESULT_OK, null);
        workmanshipScreen.resume();
        settle();
        // A sample holding a defect shows NEXT in place of approval; pressing it moves to sample 2
        // with one defective piece counted.
        assertEquals("NEXT >", ((Button) workmanship.findViewById(R.id.btnApproved)).getText().toString());
        approve(workmanship);
        assertEquals("2", ((TextView) workmanship.findViewById(R.id.tvCurrentSample)).getText().toString());
        assertEquals("1", ((TextView) workmanship.findViewById(R.id.tvDefective)).getText().toString());
    }

    @Test
    public void workmanshipListensForLocationOnlyWhileStartedAndCountsNoSpecsWithoutItsFolder() throws Exception {
        AuditDashboard auditDashboard = auditDashboard();
        AuditWorkmanship workmanship = workmanship(auditDashboard);
        ShadowLocationManager locations = shadowOf((LocationManager) workmanship.getSystemService(Context.LOCATION_SERVICE));
        // The listener is compared by identity across the restart.
        LocationListener first = workmanship.locListner;
        assertTrue(locations.getLocationUpdateListeners().contains(first));
        // Back from the camera or the defect screen.
        workmanshipScreen.pause().stop().restart().resume();
        settle();
        // The listener from before the stop must be gone and a new one registered, so stopping
        // unregisters and starting registers again.
        assertFalse(locations.getLocationUpdateListeners().contains(first));
        assertTrue(locations.getLocationUpdateListeners().contains(workmanship.locListner));
        // Destroyed so the next workmanship() call works on a fresh screen.
        workmanshipScreen.pause().stop().destroy();

        // The audit's folder cannot be made: a file holds its place.
        for (File f : dir("S104233").listFiles()) f.delete();
        // dir() now points to a plain file, so nothing can be written inside it.
        assertTrue(dir("S104233").delete() && dir("S104233").createNewFile());
        workmanship = workmanship(auditDashboard);
        // 200 ms of looper time lets delayed work run before the specs count is read, which must
        // show 0.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals("0", ((TextView) workmanship.findViewById(R.id.tvSpecsCount)).getText().toString());
    }

    static AuditMeasurements measurements(AuditWorkmanship workmanship) {
        // Called directly with a null view, as startAudit is.
        workmanship.specs(null);
        return next(workmanship, AuditMeasurements.class);
    }

    static LinearLayout row(AuditMeasurements measurements, int i) {
        return (LinearLayout) ((LinearLayout) measurements.findViewById(R.id.llSpecs)).getChildAt(i);
    }

    @Test
    public void aSampleIsMeasuredByHandAndWithTheETape() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The BLE feature flag and an enabled adapter let the eTape path start with Bluetooth
        // already on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        AuditMeasurements measurements = measurements(workmanship(auditDashboard()));

        measurements.findViewById(R.id.btnSave).performClick();
        // A size must be chosen first; choosing M loads three spec points.
        assertEquals("Please select the Product Size.", toast());
        select(measurements, R.id.spnrSize, "M");
        LinearLayout llSpecs = measurements.findViewById(R.id.llSpecs);
        waitFor(() -> llSpecs.getChildCount() == 3);
        assertEquals("Chest Width", ((TextView) row(measurements, 0).findViewById(R.id.tvPoint)).getText().toString());
        ((EditText) row(measurements, 0).findViewById(R.id.etFindings)).setText("20.25");

        // eTape with Bluetooth already on: the tape found, bound and connected, its reading fills the focused finding.
        measurements.findViewById(R.id.llEtape).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), service.getComponent().getClassName());
        // The app binds to BluetoothReader, so that service's binder is registered for its
        // component and bindService delivers it.
        BluetoothReader reader = Robolectric.buildService(BluetoothReader.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothReader.class), reader.onBind(new Intent()));
        // BluetoothService is started by hand with the intent the app sent, with flags 0 and start
        // id 1.
        Robolectric.buildService(BluetoothService.class, service).create().startCommand(0, 1);
        BluetoothDevice tape = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(tape).setName("eTape");
        // An LE scan hit for a device named eTape, with signal -50 and an empty scan record, makes
        // the service connect to it.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(tape, -50, new byte[0]);
        waitFor(() -> !shadowOf(tape).getBluetoothGatts().isEmpty());
        BluetoothGattService gsTape = new BluetoothGattService(UUID.fromString(BluetoothService.ETAPE_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic gcReading = new BluetoothGattCharacteristic(UUID.fromString(BluetoothService.ETAPE_READING_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a client
        // writes to turn on notifications.
        gcReading.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        gsTape.addCharacteristic(gcReading);
        gcReading.setValue("28.5");
        ShadowBluetoothGatt sgTape = shadowOf(shadowOf(tape).getBluetoothGatts().get(0));
        // The service is added after the GATT exists, so the app finds it when it discovers
        // services on connecting.
        sgTape.addDiscoverableService(gsTape);
        row(measurements, 1).findViewById(R.id.etFindings).requestFocus();
        // Connecting leads to discovery and a first reading of 28.5 in the focused row 1.
        sgTape.notifyConnection(tape.getAddress());
        waitFor(() -> App.bTapeConnected && ((EditText) row(measurements, 1).findViewById(R.id.etFindings)).getText().length() > 0);
        assertEquals("eTape Device Connected", toast());
        assertEquals("28.5", ((EditText) row(measurements, 1).findViewById(R.id.etFindings)).getText().toString());
        gcReading.setValue("8.75");
        // The second value arrives as a notification and fills row 2, which the test never
        // focuses.
        sgTape.readIncomingCharacteristic(gcReading);
        waitFor(() -> ((EditText) row(measurements, 2).findViewById(R.id.etFindings)).getText().length() > 0);
        assertEquals("8.75", ((EditText) row(measurements, 2).findViewById(R.id.etFindings)).getText().toString());

        measurements.findViewById(R.id.btnSave).performClick();
        waitFor(measurements::isFinishing);
        JSONObject saved = new JSONObject(read("S104233", "size-specs-1.txt"));
        // Size M is saved as 12, with colour 1 and nature FB; the three points keep the order of
        // the rows.
        assertEquals("12/1/FB", saved.getString("Size") + "/" + saved.getString("Color") + "/" + saved.getString("Nature"));
        assertEquals("20.25/28.5/8.75", saved.getString("Point1") + "/" + saved.getString("Point2") + "/" + saved.getString("Point3"));

        // The tape disconnects: the reader is unbound, so the next scan binds and connects afresh.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        sgTape.notifyDisconnection(tape.getAddress());
        waitFor(() -> !App.bTapeConnected);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void findingsShowTheirDeviationInTheToleranceColours() throws Exception {
        // The spec sheet has no measurements for size S.
        server.server().db().getJSONArray("styles").getJSONObject(0).getJSONObject("specs").remove("11");
        AuditMeasurements measurements = measurements(workmanship(auditDashboard()));
        select(measurements, R.id.spnrSize, "S");
        waitFor(() -> "No Size Specs Found".equals(toast()));

        select(measurements, R.id.spnrSize, "M");
        LinearLayout llSpecs = measurements.findViewById(R.id.llSpecs);
        waitFor(() -> llSpecs.getChildCount() == 3);
        // Chest Width 20 +/- 0.5, and 0.25 more for amber; Sleeve Length 8 1/2 +/- 3/8.
        String[][] cases = {{"0", "20", "0", "#00bb00"}, {"0", "", "0", "#00bb00"}, {"0", "20.5", "+ 0.5", "#00bb00"}, {"0", "19.6", "- 0.4", "#00bb00"},
                {"0", "20.75", "+ 0.75", "#ee960b"}, {"0", "19.3", "- 0.7", "#ee960b"}, {"0", "20.8", "+ 0.8", "#bb0000"}, {"0", "18", "- 2", "#bb0000"},
                {"2", "8.875", "+ 0.375", "#00bb00"}, {"2", "9.2", "+ 0.7", "#bb0000"}};
        // Traced for Chest Width: 20.5 is +0.5 and still green at the limit, 20.75 is +0.75 and
        // amber at the limit plus 0.25, and 20.8 is red. An empty finding counts as no deviation
        // and shows 0 in green. Row 2 is Sleeve Length: 8.875 is +0.375 and green at its limit,
        // while 9.2 is +0.7, past 0.375 + 0.25, so red.
        for (String[] c : cases) {
            LinearLayout row = row(measurements, Integer.parseInt(c[0]));
            ((EditText) row.findViewById(R.id.etFindings)).setText(c[1]);
            TextView tvDeviation = row.findViewById(R.id.tvDeviation);
            // The finding serves as the assertion message, naming the failing case.
            assertEquals(c[1], c[2], tvDeviation.getText().toString());
            assertEquals(c[1], Color.parseColor(c[3]), tvDeviation.getCurrentTextColor());
        }
    }
}
