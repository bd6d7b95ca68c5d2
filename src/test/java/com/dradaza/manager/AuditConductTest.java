/*
 * Robolectric tests that conduct audits through their screens and check the toasts shown and the
 * JSON files left in the audit's folder for upload. Some tests start at login and reach a screen
 * through the schedule and Start Audit. Others build a single screen straight from an Intent
 * holding the extras the previous screen would pass. Helpers fake the camera (photo), the
 * gallery's pictures (picture and the Pictures provider), read back the carton table, and check
 * that a sync job was queued. Native graphics give the tests real bitmaps, which the barcode scan
 * and the width check on uploaded pictures rely on.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conducting an audit (J30-J33): the summary, quantity, PP meeting and comments screens and the files they leave for the sync. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuditConductTest extends AppTest {

    /**
     * The full path of a final audit: schedule, dashboard, thirteen approved samples,
     * measurements, summary, quantity and comments, ending with the set of files and a queued
     * sync.
     */
    @Test
    public void auditFromTheAppsStartLeavesTheFilesTheSyncUploads() throws Exception {
        TabularMode tabular = schedule();
        click(tabular, "S104233");
        AuditDashboard dashboard = next(tabular, AuditDashboard.class);
        click(dashboard, "Start Audit");
        AuditWorkmanship workmanship = next(dashboard, AuditWorkmanship.class);
        // The seeded audit is at the FINAL stage and allows one defect.
        assertEquals("FINAL", text(workmanship, R.id.tvAuditStage));
        assertEquals("1", text(workmanship, R.id.tvAllowed));

        // The guide shows the guideline of the chosen defect type, its pictures from the server.
        waitFor(() -> workmanship.findViewById(R.id.btnGuide).getVisibility() == View.VISIBLE);
        workmanship.findViewById(R.id.btnGuide).performClick();
        select(workmanship, R.id.spnrDefectType, "Fabric");
        // The guide's HTML is read from the last loadDataWithBaseURL on its WebView.
        ShadowWebView.LoadDataWithBaseURL guide = shadowOf((WebView) workmanship.findViewById(R.id.wvGuide)).getLastLoadDataWithBaseURL();
        assertTrue(guide.data, guide.data.contains("Check for holes") && guide.data.contains("files/guidelines/46-1.jpg"));
        // The base URL is the server address given as a system property, so the guideline's
        // relative picture paths point at that server.
        assertEquals(System.getProperty("api.server"), guide.baseUrl);

        // The sample size is 13. Before the last click (i == 12) the progress file shows 12
        // samples checked and still no result, hence "12 " with an empty result, and the button
        // has turned into the finishing one.
        for (int i = 0; i < 13; i++) {
            // Each click is only made once the button is enabled again after the previous sample
            // was saved.
            waitFor(() -> workmanship.findViewById(R.id.btnApproved).isEnabled());
            if (i == 12) {
                JSONObject progress = new JSONObject(read("S104233", "progress.txt"));
                assertEquals("12 ", progress.getInt("SampleChecked") + " " + progress.getString("AuditResult"));
                assertEquals("13", text(workmanship, R.id.tvCurrentSample));
                assertEquals("APPROVE & FINISH", text(workmanship, R.id.btnApproved));
            }
            workmanship.findViewById(R.id.btnApproved).performClick();
        }
        // The main looper is run in 200ms steps until the screen finishes, since finishing comes
        // after delayed work.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return workmanship.isFinishing();
        });
        JSONObject progress = new JSONObject(read("S104233", "progress.txt"));
        // After the thirteenth approval the result is P, and the end time is filled in.
        assertEquals("13 P", progress.getInt("SampleChecked") + " " + progress.getString("AuditResult"));
        assertFalse(progress.getString("EndDateTime").isEmpty());
        // The sample file holds one entry per sample; entry 12 is sample number 13.
        assertEquals("13", new JSONArray(read("S104233", "sample-1.txt")).getJSONObject(12).getString("SampleNo"));

        AuditMeasurementsResult result = next(workmanship, AuditMeasurementsResult.class);
        assertEquals("S104233", text(result, R.id.tvAuditCode));
        result.findViewById(R.id.btnSave).performClick();
        // Saving without a measurement result is refused with a toast before anything is written.
        assertEquals("Please select the Measurement Result.", toast());
        select(result, R.id.spnrResult, "Fail");
        ((EditText) result.findViewById(R.id.etRemarks)).setText("Chest width over tolerance");
        result.findViewById(R.id.btnSave).performClick();
        AuditSummary summary = next(result, AuditSummary.class);
        assertEquals("Measurement Result Saved Successfully!", toast());
        JSONObject measured = new JSONObject(read("S104233", "measurements.txt"));
        // The result is stored as the letter F, with the remarks and the audit's report id.
        assertEquals("F/Chest width over tolerance/46", measured.getString("Result") + "/" + measured.getString("Remarks") + "/" + measured.getString("ReportId"));
        assertEquals("Final", summary.getIntent().getStringExtra("AuditStage"));
        summary.findViewById(R.id.btnSave).performClick();
        AuditQuantity quantity = next(summary, AuditQuantity.class);
        ((EditText) quantity.findViewById(R.id.etCartonNo1)).setText("C-1");
        quantity.findViewById(R.id.btnSave).performClick();
        AuditComments comments = next(quantity, AuditComments.class);
        ((Spinner) comments.findViewById(R.id.spnrAuditResult)).setSelection(1);
        comments.findViewById(R.id.cbApprovedPpSample).performClick();
        comments.findViewById(R.id.btnSave).performClick();
        waitFor(comments::isFinishing);

        // The folder must hold exactly these seven files; they are sorted because File.list gives
        // no order.
        String[] files = dir("S104233").list();
        Arrays.sort(files);
        assertEquals(Arrays.asList("comments.txt", "completed.txt", "measurements.txt", "progress.txt", "quantity.txt", "sample-1.txt", "summary.txt"),
                Arrays.asList(files));
        assertEquals(13, new JSONArray(read("S104233", "sample-1.txt")).length());
        assertSyncScheduled();
    }

    @Test
    public void summarySavesTheChecklistAndGoesOnByStage() throws Exception {
        schedule();
        // Opened straight at a final audit's summary, with no schedule step in between.
        AuditSummary summary = open(AuditSummary.class, "Final");
        summary.findViewById(R.id.rbPassStyle).performClick();
        summary.findViewById(R.id.rbFailColor).performClick();
        ((EditText) summary.findViewById(R.id.etColor)).setText("Off shade");
        ((EditText) summary.findViewById(R.id.etRemarks1)).setText("Cartons sealed");
        summary.findViewById(R.id.btnSave).performClick();
        next(summary, AuditQuantity.class);
        JSONObject saved = new JSONObject(read("S104233", "summary.txt"));
        // The fields are joined with bars: P and F from the radio buttons, the typed colour
        // remark, an empty assortment, the typed remark, and the user value the summary saves.
        assertEquals("P|F|Off shade||Cartons sealed|3f9a1c7e52b04d18", saved.getString("Style") + "|" + saved.getString("Color") + "|"
                + saved.getString("ColorRemarks") + "|" + saved.getString("Assortment") + "|" + saved.getString("Remarks1") + "|" + saved.getString("User"));

        // An inline audit skips the quantity screen and goes straight to comments.
        AuditSummary inline = open(AuditSummary.class, "Inline");
        inline.findViewById(R.id.btnSave).performClick();
        next(inline, AuditComments.class);
    }

    @Test
    public void quantityTakesTypedAndScannedCartonNumbers() throws Exception {
        schedule();
        AuditQuantity quantity = open(AuditQuantity.class, "Final");
        quantity.findViewById(R.id.btnSave).performClick();
        // An empty carton table is refused.
        assertEquals("Please enter at least one Carton Number to continue.", toast());

        ((EditText) quantity.findViewById(R.id.etCartonNo1)).setText("C-1");
        ((EditText) quantity.findViewById(R.id.etShipmentQtyUnits)).setText("1200");
        // Add Row gives a second row before the scan.
        click(quantity, "Add Row");
        click(quantity, "Scan Barcodes");
        Intent scan = shadowOf(quantity).getNextStartedActivityForResult().intent;
        // The scanner is built from the request the quantity screen made, and it asks the camera
        // for a photo in turn.
        BarcodeScanner scanner = Robolectric.buildActivity(BarcodeScanner.class, scan).setup().get();
        Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
        photo(camera, "CTN-2", "CTN-3", "CTN-4");
        // The results go back along the chain: camera to scanner, then scanner to quantity.
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(quantity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        TableLayout rows = quantity.findViewById(R.id.tlCartonNos);
        String cells = cells(rows);
        // One typed number and three scanned ones fill exactly two rows of three, so the scans
        // went into the empty cells rather than into new rows.
        assertEquals(2, rows.getChildCount());
        // The scanned numbers may come in any order.
        assertTrue(cells, cells.matches("C-1(,CTN-[234]){3}"));
        quantity.findViewById(R.id.btnSave).performClick();
        next(quantity, AuditComments.class);
        JSONObject saved = new JSONObject(read("S104233", "quantity.txt"));
        // CartonNos is saved as a bracketed list whose items are separated by a comma and a space.
        assertEquals("1200 [" + cells.replace(",", ", ") + "]", saved.getString("ShipmentQtyUnits") + " " + saved.getString("CartonNos"));
    }

    @Test
    public void ppMeetingMinutesFromTheAuditDashboard() throws Exception {
        // S104235 was scheduled from this phone; make it today's PP Meeting.
        server.server().db().getJSONObject("audits").getJSONObject("S104235").put("stage", "PM").put("date", LocalDate.now().toString());
        // This phone's id is set to the one the audit was scheduled from, so opening it is not
        // blocked.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        TabularMode tabular = schedule();
        click(tabular, "S104235");
        AuditDashboard dashboard = next(tabular, AuditDashboard.class);
        click(dashboard, "Start Audit");
        // At the PM stage, Start Audit leads to the meeting screen rather than the workmanship
        // screen.
        AuditPpMeeting meeting = next(dashboard, AuditPpMeeting.class);
        meeting.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter at least one Meeting Point to continue.", toast());

        ((EditText) meeting.findViewById(R.id.etPoint)).setText("Fabric approved");
        click(meeting, "Add Point");
        LinearLayout points = meeting.findViewById(R.id.llPoints);
        ((EditText) points.getChildAt(1).findViewById(R.id.etPoint)).setText("Trims pending");
        meeting.findViewById(R.id.btnSave).performClick();
        next(meeting, AuditComments.class);
        // Observations is a JSON array saved as a string inside the file's object, so it is parsed
        // a second time.
        JSONArray saved = new JSONArray(new JSONObject(read("S104235", "pp-meeting.txt")).getString("Observations"));
        assertEquals("Fabric approved|Trims pending", saved.getJSONObject(0).getString("Point") + "|" + saved.getJSONObject(1).getString("Point"));
    }

    @Test
    public void commentsAttachGalleryPicturesAndFinishTheAudit() throws Exception {
        schedule();
        // The fake media store starts empty.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ActivityController<AuditComments> screen = screen(AuditComments.class, "Final");
        AuditComments comments = screen.get();
        comments.findViewById(R.id.llPacking).performClick();
        // In the chooser, item 1 is the gallery; the comments test further down uses item 0 for
        // the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(comments).getNextStartedActivityForResult().intent;
        ActivityController<GalleryImages> controller = Robolectric.buildActivity(GalleryImages.class, pick).setup();
        GalleryImages gallery = controller.get();
        // With no pictures in the store, the gallery shows its error toast.
        waitFor(() -> "An ERROR occurred, please re-try".equals(toast()));
        click(gallery, "Done");
        // Done with nothing selected is refused.
        assertEquals("Please select a Picture to Upload!", toast());

        // Two photos reach the media store; the gallery reloads when it comes back to the front.
        for (String name : new String[] {"carton-1.jpg", "carton-2.jpg"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = gallery.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            picture(gallery.getContentResolver().openOutputStream(uri));
        }
        // Pausing and resuming brings the gallery back to the front, and this makes it load again.
        controller.pause().resume();
        waitFor(() -> ((GridView) gallery.findViewById(R.id.gvPictures)).getCount() == 2);
        click(gallery, "Select All");
        click(gallery, "Done");
        // The gallery's result is handed back to the comments screen, which then shows the
        // attachment strip.
        shadowOf(comments).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(View.VISIBLE, comments.findViewById(R.id.hsvAttachment).getVisibility());
        // The device turns before the upload: both chosen pictures are still uploaded.
        comments = screen.recreate().get();
        click(comments, "Upload");
        // file-2 is the second picture's file, so its existence means both uploads were written.
        waitFor(() -> new File(dir("S104233"), "file-2.txt").exists());
        JSONObject file = new JSONObject(read("S104233", "file-1.txt"));
        byte[] data = Base64.decode(file.getString("FileData"), Base64.DEFAULT);
        // The 2000-pixel-wide source picture comes out 1600 wide after upload, under type PACK.
        assertEquals("PACK 1600", file.getString("Type") + " " + BitmapFactory.decodeByteArray(data, 0, data.length).getWidth());
        assertTrue(file.getString("FileName"), file.getString("FileName").startsWith("S104233_PACK_"));

        ((Spinner) comments.findViewById(R.id.spnrAuditResult)).setSelection(1);
        ((EditText) comments.findViewById(R.id.etComments)).setText("Shipment ready");
        // Without the approved PP sample box ticked, Save asks a question first; the positive
        // button goes on.
        comments.findViewById(R.id.btnSave).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure, No PP Sample available during the Audit?", shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(comments::isFinishing);
        JSONObject saved = new JSONObject(read("S104233", "comments.txt"));
        // ApprovedSample is saved as "No" after that answer.
        assertEquals("P Shipment ready No", saved.getString("AuditResult") + " " + saved.getString("Comments") + " " + saved.getString("ApprovedSample"));
        assertTrue(new File(dir("S104233"), "completed.txt").exists());
        // The audit's status in UserInfo becomes C, the completed-awaiting-sync state that the
        // calendar also reads.
        assertEquals("C", comments.getSharedPreferences("UserInfo", 0).getString("S104233", ""));
        assertSyncScheduled();
    }

    @Test
    public void galleryReloadsBesideTheShownGridAndClosesItsCursor() {
        loginAsAuditor();
        // This provider replaces the media store, so the test can see and hold every cursor the
        // gallery gets.
        Pictures store = Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        ActivityController<GalleryImages> controller = Robolectric.buildActivity(GalleryImages.class).setup();
        GridView grid = controller.get().findViewById(R.id.gvPictures);
        waitFor(() -> grid.getCount() == 2);
        // The first load has closed its cursor after filling the grid.
        assertTrue(store.cursors.get(0).isClosed());

        // Back at the front, the gallery reloads while the grid still shows the first load.
        store.hold = new CountDownLatch(1);
        controller.pause().resume();
        // The cursor is recorded before the latch wait, so a second entry means the reload has
        // started and is now held.
        waitFor(() -> store.cursors.size() == 2);
        // While the reload is held, the grid keeps the adapter from the first load.
        assertEquals(2, grid.getAdapter().getCount());
        store.hold.countDown();
        // Once released, the reload also closes its cursor.
        waitFor(() -> store.cursors.get(1).isClosed());
    }

    @Test
    public void commentsCheckTheResultAndFillDatesProductionLocationAndPhotos() throws Exception {
        schedule();
        ActivityController<AuditComments> screen = screen(AuditComments.class, "Inline");
        AuditComments comments = screen.get();
        // Left before a fix arrives, the screen stops listening for one; back, it listens again.
        ShadowLocationManager locations = shadowOf((LocationManager) comments.getSystemService(Context.LOCATION_SERVICE));
        // The count is taken with the screen running, so exactly one listener can be seen leaving
        // on pause and coming back on resume.
        int listening = locations.getLocationUpdateListeners().size();
        screen.pause();
        assertEquals(listening - 1, locations.getLocationUpdateListeners().size());
        screen.resume();
        assertEquals(listening, locations.getLocationUpdateListeners().size());

        ((Spinner) comments.findViewById(R.id.spnrAuditResult)).setSelection(0);
        comments.findViewById(R.id.btnSave).performClick();
        assertEquals("Please select the Audit Result.", toast());

        ((EditText) comments.findViewById(R.id.etPacking)).setText("100");
        // A number typed as packing is copied into sewing.
        assertEquals("100", ((EditText) comments.findViewById(R.id.etSewing)).getText().toString());
        Button date = comments.findViewById(R.id.btnFinalAuditDate);
        // An inline audit shows the final audit date row.
        assertEquals(View.VISIBLE, comments.findViewById(R.id.trFinalAuditDate).getVisibility());
        date.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 6 is July, which gives 2025-07-20.
        picker.updateDate(2025, 6, 20);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2025-07-20", date.getText().toString());

        click(comments, "Refresh Location");
        // No fix within 60 seconds ends the refresh with a timeout toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Time-out, Unable to read the GPS Location.", toast());
        click(comments, "Refresh Location");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.4504);
        here.setLongitude(74.3587);
        here.setTime(System.currentTimeMillis());
        // A simulated GPS fix during the second refresh is accepted and shown in the location
        // line.
        shadowOf((LocationManager) comments.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS Location Data refreshed successfully!", toast());
        assertTrue(((TextView) comments.findViewById(R.id.tvLocation)).getText().toString().contains("31.4504"));
        // Without an active network, a refresh is refused before it starts.
        shadowOf((ConnectivityManager) comments.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(comments, "Refresh Location");
        assertEquals("Internet Connection is required to perform this Action", toast());

        comments.findViewById(R.id.llProductionFront).performClick();
        // Item 0 of the chooser starts the camera with an output Uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(comments).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        photo(camera.intent);
        shadowOf(comments).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("Production Front View", ((TextView) comments.findViewById(R.id.tvAttachment)).getText().toString());
        click(comments, "Cancel");
        // The attachment panel closes after a short delay, so the looper is run for 300ms first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, comments.findViewById(R.id.llAttachment).getVisibility());
    }

    /** Logs in, turns the GPS on and opens the tabular schedule (which stores user-audits.txt) from the footer. */
    private static TabularMode schedule() {
        Dashboard dashboard = loginAsAuditor();
        // GPS is switched on before the schedule opens.
        shadowOf((LocationManager) dashboard.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        dashboard.findViewById(R.id.ivAuditorMode).performClick();
        TabularMode tabular = next(dashboard, TabularMode.class);
        // Waits until the audit's row is shown, which means the schedule has loaded.
        waitFor(() -> view(tabular.getWindow().getDecorView(), "S104233") != null);
        return tabular;
    }

    /** A screen of today's audit S104233 with the extras the screen before it passes on. */
    private static <T extends Activity> T open(Class<T> screen, String stage) {
        // Returns the running activity; screen gives the controller instead, for tests that pause,
        // resume or recreate it.
        return screen(screen, stage).get();
    }

    private static <T extends Activity> ActivityController<T> screen(Class<T> screen, String stage) {
        // The report id 46, the colour and the result P match what the full path above sees for
        // this audit.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("AuditCode", "S104233").putExtra("AuditStage", stage)
                .putExtra("AuditDate", LocalDate.now().toString()).putExtra("ReportId", "46").putExtra("Color", "#27ae60").putExtra("AuditResult", "P");
        // setup runs the screen through create, start and resume before it is returned.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The carton numbers in the table, row by row, three to a row. */
    private static String cells(TableLayout rows) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++)
            for (int id : new int[] {R.id.etCartonNo1, R.id.etCartonNo2, R.id.etCartonNo3}) {
                // Every row is expected to have all three carton cells; empty ones are skipped,
                // and the rest are joined with commas.
                String s = ((EditText) ((TableRow) rows.getChildAt(i)).findViewById(id)).getText().toString();
                if (!s.isEmpty()) sb.append(sb.length() > 0 ? "," : "").append(s);
            }
        return sb.toString();
    }

    private static void assertSyncScheduled() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the first pending job is checked; with no job queued, get(0) throws and the test
        // fails.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(SyncService.class.getName(), job.getService().getClassName());
    }

    /** The camera app: a photo, of Code 128 carton labels if given, written where it was asked to. */
    private static void photo(Intent camera, String... labels) throws Exception {
        // Each label needs 240 pixels plus an 80-pixel margin, but the picture is never under 900
        // high; for three labels 800 rounds up to 900.
        Bitmap bitmap = Bitmap.createBitmap(1200, Math.max(900, 240 * labels.length + 80), Bitmap.Config.ARGB_8888);
        // Labels are drawn on white for contrast; with no labels the photo is a plain brown fill.
        bitmap.eraseColor(labels.length > 0 ? Color.WHITE : Color.rgb(120, 90, 60));
        for (int n = 0; n < labels.length; n++) {
            // Each label is 600 by 160, placed 40 pixels in and 240 pixels below the one before;
            // the third starts at y 520.
            BitMatrix label = new Code128Writer().encode(labels[n], BarcodeFormat.CODE_128, 600, 160);
            for (int x = 0; x < label.getWidth(); x++)
                for (int y = 0; y < label.getHeight(); y++)
                    if (label.get(x, y)) bitmap.setPixel(x + 40, y + 40 + 240 * n, Color.BLACK);
        }
        // The screen under test chooses where the camera writes, and the photo is saved to that
        // file.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The provider's "quonda" root is <ext>/quonda/.
        OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getPath()));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** A media store of two pictures that keeps the cursors it hands out, and holds a query while asked to. */
    public static class Pictures extends ContentProvider {
        /**
         * A thread-safe list and a volatile latch, because queries run on the gallery's background
         * thread while the test thread reads them.
         */
        final List<Cursor> cursors = new CopyOnWriteArrayList<>();
        /**
         * A latch with count zero never blocks, so queries return at once until a test sets a new
         * one.
         */
        volatile CountDownLatch hold = new CountDownLatch(0);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Each row has one value, so the caller's projection must have exactly one column, or
            // addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"/sdcard/DCIM/carton-1.jpg"});
            cursor.addRow(new Object[] {"/sdcard/DCIM/carton-2.jpg"});
            cursors.add(cursor);
            try {
                // The wait gives up after 30 seconds and the result is ignored, so a query that is
                // never released still returns.
                hold.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * This store takes no new pictures; it always returns the same two rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private static void picture(OutputStream out) throws Exception {
        // A plain 2000 by 1500 JPEG, wider than the 1600 pixels that uploaded pictures come out
        // at.
        Bitmap bitmap = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 160, 90));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }
}
