/*
 * Drives the report screen of audit S104231 from the auditor's dashboard, checking its figures,
 * the drill-down from the DR pie to the defect chart, the PDF download, e-mailing the QA report,
 * and how the screen closes when its data never arrives. The helpers chain: dashboard() logs in
 * and waits for three cards, openReport() taps the third, and report() also waits for the details
 * to load. Tests that need the screen before it has loaded call openReport() alone.
 */
package com.dradaza.manager;

import android.app.DownloadManager;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.PieChart;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuditReportTest extends AppTest {

    /** The auditor's Dashboard with its three audits listed; S104231 is the third card. */
    static Dashboard dashboard() {
        Dashboard d = loginAsAuditor();
        waitFor(() -> d.objAdapter.getItemCount() == 3);
        return d;
    }

    static AuditReport openReport(Dashboard d) {
        DashboardTest.card(d, 2).findViewById(R.id.llAuditDetails).performClick();
        // next() returns the activity this tap started, typed as AuditReport.
        return next(d, AuditReport.class);
    }

    /** The report of S104231, opened from its card and loaded. */
    static AuditReport report(Dashboard d) {
        AuditReport r = openReport(d);
        // A non-empty sample size is taken as the sign that the audit's details have loaded.
        waitFor(() -> !text(r, R.id.tvSampleSize).isEmpty());
        return r;
    }

    @Test
    public void reportShowsDrPieAndDefectClassification() {
        AuditReport r = report(dashboard());
        assertEquals("FINAL", text(r, R.id.tvAuditStage));
        assertEquals("32", text(r, R.id.tvSampleSize));
        assertEquals("2", text(r, R.id.tvDefective));
        assertEquals("@ AQL: 1.5", text(r, R.id.tvAql));
        assertEquals("Pass", text(r, R.id.tvAuditResult));

        PieChart dr = r.findViewById(R.id.acDrChart);
        // A single ACTION_UP at half the width and three quarters of the height taps inside the
        // pie below its centre, selecting a slice and swapping in the defect classification chart.
        dr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dr.getWidth() / 2f, dr.getHeight() * 0.75f, 0));
        waitFor(() -> r.findViewById(R.id.acDefectsChart).getVisibility() == View.VISIBLE);
        assertEquals("Defect Classification", text(r, R.id.tvHint));
        // Back first leaves the drill-down for the DR pie, so this press must not finish the
        // activity.
        r.onBackPressed();
        waitFor(() -> dr.getVisibility() == View.VISIBLE);
        assertEquals("(Based on No. of Garments)", text(r, R.id.tvHint));
        assertFalse(r.isFinishing());
    }

    @Test
    public void downloadReportFetchesThePdf() throws Exception {
        Dashboard d = dashboard();
        AuditReport r = report(d);
        // Pausing the dashboard matches the activity stack a real launch leaves behind.
        new Instrumentation().callActivityOnPause(d); // as the report comes in front
        r.findViewById(R.id.ibDownload).performClick();
        assertEquals("Audit Report Download started ...", toast());
        // The button is disabled as soon as the download is queued.
        assertFalse(r.findViewById(R.id.ibDownload).isEnabled());

        // The system's part: fetch the file, then report the download complete
        DownloadManager.Request request = shadowOf(r.dManager).getRequest(r.lDownloadId);
        Uri uri = shadowOf(request).getUri();
        // Only the part before the query string is compared, since the query carries parameters
        // such as User, checked next.
        assertEquals(System.getProperty("api.server") + "quonda2/qa-report.php", uri.toString().split("\\?")[0]);
        assertEquals(App.sUser, uri.getQueryParameter("User"));
        // The URL is opened directly against the test server; the first four bytes must be the
        // %PDF header every PDF file starts with.
        try (InputStream in = new URL(uri.toString()).openStream()) {
            assertEquals("%PDF", new String(in.readNBytes(4)));
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The app learns of completion from this broadcast, keyed by the id it got when enqueuing;
        // idling the main looper lets its receiver run and raise the toast.
        r.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, r.lDownloadId));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audit Report: S104231 Downloaded successfully.", toast());

        // After completion, the button is enabled again within 30 seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(r.findViewById(R.id.ibDownload).isEnabled());
    }

    @Test
    public void emailQaReportFromTheHeader() throws Exception {
        AuditReport r = report(dashboard());
        r.findViewById(R.id.ivReports).performClick();
        // Item 0 of the reports menu opens EmailReport.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        EmailReport e = next(r, EmailReport.class);
        assertEquals("FINAL", text(e, R.id.tvAuditStage));
        LinearLayout rows = e.findViewById(R.id.llEmails);
        waitFor(() -> rows.getChildCount() == 2);

        e.findViewById(R.id.btnEmail).performClick();
        // With no box checked and no other address typed, sending is refused.
        assertEquals("Please select at-least one Recipient", toast());
        e.findViewById(R.id.cbCheckAll).performClick();
        ((EditText) e.findViewById(R.id.etOthers)).setText("qa@buyer.example");
        e.findViewById(R.id.btnEmail).performClick();
        waitFor(e::isFinishing);
        assertEquals("QA Report has been Emailed successfully.", toast());
        JSONObject mail = server.server().db().getJSONArray("outbox").getJSONObject(0);
        // Users holds the values of both checked rows joined by a comma, and Others holds the
        // typed address.
        assertEquals("S104231 11,10 qa@buyer.example", mail.getString("AuditCode") + " " + mail.getString("Users") + " " + mail.getString("Others"));
    }

    @Test
    public void backBeforeTheLoadAndAGoneAuditCloseTheReport() throws Exception {
        Dashboard d = dashboard();
        // While this test holds the lock on StubServer.class the server cannot answer, so Back
        // lands while the report is still loading and must close it at once.
        synchronized (StubServer.class) { // holds the server's answer until Back is pressed
            AuditReport r = openReport(d);
            r.onBackPressed();
            assertTrue(r.isFinishing());
        }

        // Once the audit is removed, the fetch fails, which shows the error toast and finishes the
        // report.
        server.server().db().getJSONObject("audits").remove("S104231");
        AuditReport gone = openReport(d);
        waitFor(gone::isFinishing);
        assertEquals("An ERROR while Fetching Audit Details!", toast());
        // Opened with the code alone, as TabularMode, SwarmMode and a link do: it closes the same way.
        AuditReport codeOnly = Robolectric.buildActivity(AuditReport.class, new Intent().putExtra("AuditCode", "S104231")).setup().get();
        waitFor(codeOnly::isFinishing);
    }
}
