/*
 * Drives the offline audit sync end to end under Robolectric, against the test server reached
 * through server. The first two tests write an audit's parts as JSON files into a folder named
 * after the audit code. They then run the pending sync job with id 1 through runSyncJob and wait
 * on the service shadow's finished flag. After that they check the server's audits record, the
 * per-audit notification and where a tap on it leads. The other tests check that boot and
 * connectivity broadcasts schedule that job, and that a push message shows a notification whose
 * new token reaches the server at the next login. runSyncJob needs job 1 to be pending already,
 * and audit reads App.sUser at the moment it is called.
 */
package com.dradaza.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTest {
    /**
     * NOW stamps every record's DateTime. The notification ids checked below are the code's
     * digits, so S104233 gives 104233.
     */
    static final String CODE = "S104233", NOW = "2024-05-02 10:00:00";

    @Test
    public void conductedAuditSyncsAndShowsInAuditReport() throws Exception {
        Dashboard dashboard = loginAsAuditor();
        // Each file written into this folder is one part of the audit. The test expects the folder
        // to be gone once the job has finished.
        File dir = new File(Environment.getExternalStorageDirectory(), "quonda/" + CODE);
        dir.mkdirs();
        // The picture's content only has to come back intact. getFileData turns the file into the
        // string sent as PictureData, and PictureSize is that string's length, not the file's.
        File picture = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
        try (FileWriter w = new FileWriter(picture)) { w.write("jpeg bytes"); }
        String data = Common.getFileData(picture.getAbsolutePath());
        // This picture name is checked again on the server's first stored defect.
        JSONObject defect = audit("ReportId", "46", "Nature", 1, "SampleNo", 2, "DefectType", "1", "DefectCode", "101", "DefectArea", "1",
                "Picture", CODE + "_F01_01_36000.jpg", "PictureData", data, "PictureSize", data.length(), "DateTime", NOW);
        // The counts agree with each other: 1 defective in 13 checked samples gives Dr = 1 / 13 *
        // 100 = 7.69.
        JSONObject progress = audit("AuditDate", "2024-05-02", "Critical", 0, "Major", 1, "Minor", 0, "Defects", 1, "Defective", 1, "AuditResult", "P",
                "SampleChecked", 13, "Dr", 7.69f, "SampleSize", 13, "StartDateTime", NOW, "EndDateTime", NOW, "ReportId", "46");
        // progress.txt alone is written without AuditCode, yet its result and checked count are
        // still expected under CODE on the server.
        progress.remove("AuditCode");
        write(dir, "progress.txt", progress);
        write(dir, "defects.txt", new JSONArray().put(defect));
        // The same defect is written twice: as the only element of defects.txt and as a record of
        // its own.
        write(dir, "defect-2-1.txt", defect);
        // Two sample records are written, so the server's samples object must end up with two
        // keys.
        write(dir, "sample-1.txt", new JSONArray().put(audit("SampleNo", "1", "DateTime", NOW)).put(audit("SampleNo", "2", "DateTime", NOW)));
        // A measurement such as 27 1/4 is text, not a number, and must reach the server unchanged.
        write(dir, "size-specs-1.txt", audit("Size", "11", "Color", "1", "Nature", "FB", "DateTime", NOW, "Point1", "19", "Point2", "27 1/4", "Point3", "8"));
        write(dir, "file-1.txt", audit("Type", "PACK", "FileName", CODE + "_PACK_carton.jpg", "FileData", data, "FileSize", data.length()));
        // Observations is a JSON array held as a string inside the record.
        write(dir, "pp-meeting.txt", audit("Observations", "[{\"Point\":\"Fit approved\",\"DateTime\":\"" + NOW + "\"}]"));
        write(dir, "measurements.txt", audit("ReportId", "46", "Result", "P", "Remarks", "In tolerance", "DateTime", NOW));
        JSONObject summary = audit("Remarks1", "", "Remarks2", "", "Remarks3", "", "Remarks4", "");
        // Every check item gets P and an empty remark, with each key paired with its own
        // <key>Remarks field.
        for (String k : "Style,Color,Assortment,FabricWeight,Lining,LabelingMain,LabelingOthers,Hangtag,PriceTicket,ExportCarton,AnsLabel,Packaging,Appearance,PolybagQualitySize,PolybagSticker,Hanger,Embroidery,Buttoning,WashEffect,DummyFit,ProductSafety".split(","))
            summary.put(k, "P").put(k + "Remarks", "");
        write(dir, "summary.txt", summary);
        write(dir, "quantity.txt", audit("ShipmentQtyUnits", "1200", "ShipmentQtyCtns", "40", "CartonNos", "[A1, B2]"));
        write(dir, "comments.txt", audit("Latitude", 0.0, "Longitude", 0.0, "AuditResult", "P", "Comments", "Good to ship", "Cutting", "", "Sewing", "",
                "Finishing", "", "Packing", "", "FinalAuditDate", "", "ApprovedSample", "Yes", "ApprovedTrims", "Y", "ShipQty", "1200", "DateTime", NOW));
        write(dir, "completed.txt", audit("DateTime", NOW, "Latitude", 0.0, "Longitude", 0.0));

        // The test polls the shadow's finished flag rather than relying on onStartJob having
        // returned.
        SyncService service = runSyncJob();
        waitFor(() -> shadowOf(service).getIsJobFinished());
        assertFalse(dir.exists());

        // The server keeps its audits in an object keyed by audit code.
        JSONObject a = server.server().db().getJSONObject("audits").getJSONObject(CODE);
        // Three fields are joined into one string so a failure shows all of them: result P,
        // completed Y and checked 13, which comes from SampleChecked.
        assertEquals("P Y 13", a.getString("result") + " " + a.getString("completed") + " " + a.getString("checked"));
        assertEquals(CODE + "_F01_01_36000.jpg", a.getJSONArray("defects").getJSONObject(0).getString("picture"));
        assertEquals("PACK", a.getJSONArray("files").getJSONObject(0).getString("type"));
        assertEquals(2, a.getJSONObject("samples").length());
        assertEquals("27 1/4", a.getJSONArray("specs").getJSONObject(0).getString("Point2"));
        // The key is the assertion message, so a failure names the part that did not arrive.
        for (String k : new String[]{"ppMeeting", "measurement", "summary", "quantity", "comments"}) assertTrue(k, a.has(k));

        // The id is CODE's digits, 104233, so each audit gets a notification of its own.
        Notification n = shadowOf(dashboard.getSystemService(NotificationManager.class)).getNotification(104233);
        assertEquals(CODE + " Report Synced", n.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent gives the Intent wrapped in the PendingIntent that a tap would send.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AuditReport.class.getName() + " " + CODE, tap.getComponent().getClassName() + " " + tap.getStringExtra("AuditCode"));

        // REFRESH_DATA reloads the Dashboard; the audit's card opens its report
        RecyclerView rv = dashboard.findViewById(R.id.rvAudits);
        // A one-element array lets the lambda store the row it finds, because a lambda can only
        // capture effectively final locals.
        View[] row = new View[1];
        waitFor(() -> {
            // Cleared on every poll so that a row seen in an earlier pass is not kept if it has
            // since been rebound.
            row[0] = null;
            for (int i = 0; i < rv.getChildCount(); i++)
                if (((TextView) rv.getChildAt(i).findViewById(R.id.tvAuditCode)).getText().toString().equals(CODE)) row[0] = rv.getChildAt(i);
            // Waits for the card to show Pass, the displayed form of result P, which proves the
            // reloaded data is bound.
            return row[0] != null && ((TextView) row[0].findViewById(R.id.tvAuditResult)).getText().toString().equals("Pass");
        });
        row[0].findViewById(R.id.llAuditDetails).performClick();
        AuditReport report = next(dashboard, AuditReport.class);
        // Waits for the report to load; 1 defective matches Defective in progress.txt.
        waitFor(() -> ((TextView) report.findViewById(R.id.tvDefective)).getText().toString().equals("1"));
        assertEquals("Pass", ((TextView) report.findViewById(R.id.tvAuditResult)).getText().toString());
    }

    @Test
    public void eachSyncedAuditsNotificationOpensItsOwnReport() throws Exception {
        Dashboard dashboard = loginAsAuditor();
        // Two audits get only comments.txt and completed.txt each. Both must sync in one job run,
        // and each notification's tap must carry its own code.
        String[] codes = {CODE, "S104235"};
        for (String code : codes) {
            dir(code).mkdirs();
            // AuditCode is passed explicitly here, which replaces the CODE that audit put in
            // first.
            write(dir(code), "comments.txt", audit("AuditCode", code, "AuditResult", "P", "Comments", "Done", "DateTime", NOW));
            write(dir(code), "completed.txt", audit("AuditCode", code, "DateTime", NOW));
        }
        SyncService service = runSyncJob();
        waitFor(() -> shadowOf(service).getIsJobFinished());
        for (String code : codes) {
            // S104235 gives id 104235, which differs from 104233, so the two notifications do not
            // replace each other.
            Notification n = shadowOf(dashboard.getSystemService(NotificationManager.class)).getNotification(Integer.parseInt(code.substring(1)));
            assertEquals(code, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("AuditCode"));
        }
    }

    @Test
    public void bootAndNetworkChangeScheduleTheSync() {
        Context ctx = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper; idling it runs the receiver before the
        // pending job is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(scheduler.getPendingJob(1));
        // Cancelled so that the next check proves InternetReceiver schedules job 1 itself, rather
        // than finding the boot job still pending.
        scheduler.cancelAll();
        // Called directly: from API 24 on, manifest receivers get no CONNECTIVITY_ACTION
        new InternetReceiver().onReceive(ctx, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull(scheduler.getPendingJob(1));
    }

    @Test
    public void pushMessageNotifiesAndTokenGoesWithNextLogin() throws Exception {
        App app = loginScreen();
        // The extras mimic a Firebase notification message: gcm.notification.title and
        // gcm.notification.body, plus AuditCode as data.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.title", "Audit Scheduled")
                .putExtra("gcm.notification.body", "S104235 on Friday").putExtra("AuditCode", "S104235");
        FirebaseNotifications fcm = Robolectric.buildService(FirebaseNotifications.class, push).create().startCommand(0, 1).get();
        // The push notification uses the fixed id 1, unlike the sync notifications, whose ids come
        // from their codes.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Audit Scheduled: S104235 on Friday", n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(TabularMode.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The token given here must appear in the server's first user record as
        // device.RegistrationId after the next login.
        fcm.onNewToken("token-2");
        login(app, "auditor", "audit123");
        next(app, Dashboard.class);
        JSONArray users = server.server().db().getJSONArray("users");
        assertEquals("token-2", users.getJSONObject(0).getJSONObject("device").getString("RegistrationId"));
    }

    /** Runs the sync job Common.syncAudits scheduled, as the system would once online. */
    static SyncService runSyncJob() {
        // getPendingJob gives null when job 1 was never scheduled, and job.getId() then throws, so
        // the sync must have been queued first.
        JobInfo job = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(1);
        // Only create runs here; the scheduler itself never starts this service.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // JobParameters gets the job's id and both extras bundles, with null or false for the
        // rest. onStartJob is then called directly.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null));
        return service;
    }

    /** A record as the audit screens write it: the user and audit code, then the fields. */
    static JSONObject audit(Object... kv) throws Exception {
        // User and AuditCode go in first, so a later pair with the same key replaces them, as the
        // second test does with AuditCode.
        JSONObject o = new JSONObject().put("User", App.sUser).put("AuditCode", CODE);
        // Pairs are read two at a time, so audit("SampleNo", "1") adds SampleNo=1. An odd count
        // throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static void write(File dir, String name, Object json) throws Exception {
        // Overwrites any file of that name with the compact toString form of the JSON.
        try (FileWriter w = new FileWriter(new File(dir, name))) { w.write(json.toString()); }
    }
}
