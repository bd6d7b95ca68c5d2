/*
 * Exercises the audit report screens reached from an audit's Dashboard card: key stats with four
 * tabs (defects, pictures and a downloadable document), edit-mode deletion of pictures and
 * defects, measurement conformity, the two progression web pages, and the drill-down from the
 * defect charts into defect types. The static helpers open a screen and wait until its
 * asynchronously loaded data appears, so each test can chain from screen to screen. Several tests
 * also query the test server directly to confirm what the app changed there. One test swaps in a
 * WebView shadow whose loadUrl rejects calls off the main looper, which checks the thread used by
 * the page's JavaScript bridge.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audit report's screens: key stats and images, measurements, progressions and defect types. */
public class ReportScreensTest extends AppTest {

    /** From the app's start: log in, open the audit's Dashboard card, then its details (AuditReport). */
    static AuditReport report(String code) {
        Dashboard dashboard = loginAsAuditor();
        RecyclerView rvAudits = dashboard.findViewById(R.id.rvAudits);
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand back the matching card.
        View[] card = new View[1];
        // Cards load asynchronously, so this polls the laid-out children until one shows the
        // wanted audit code.
        waitFor(() -> {
            for (int i = 0; i < rvAudits.getChildCount(); i++)
                if (code.equals(((TextView) rvAudits.getChildAt(i).findViewById(R.id.tvAuditCode)).getText().toString())) card[0] = rvAudits.getChildAt(i);
            return card[0] != null;
        });
        // The summary of the matching card is clicked first and then its details row; next then
        // expects AuditReport to be the activity these clicks started.
        card[0].findViewById(R.id.llSummary).performClick();
        card[0].findViewById(R.id.llAuditDetails).performClick();
        AuditReport report = next(dashboard, AuditReport.class);
        // Text appearing in the sample size field marks the report's data as loaded.
        waitFor(() -> ((TextView) report.findViewById(R.id.tvSampleSize)).getText().length() > 0);
        return report;
    }

    /** KeyStatsImages once its data is shown. */
    static KeyStatsImages keyStats(Activity from) {
        KeyStatsImages stats = next(from, KeyStatsImages.class);
        // Text appearing in the stats line marks the screen's data as loaded.
        waitFor(() -> ((TextView) stats.findViewById(R.id.tvStats)).getText().length() > 0);
        return stats;
    }

    /** Tab n's (1-4) item at the position, as its list or grid adapter builds it. */
    static View item(FragmentActivity screen, int tab, int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<index>", so tab 1 is
        // index 0 and tab 4 is index 3.
        View page = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpTabs + ":" + (tab - 1)).getView();
        // Tab 1 holds the defects list, while tabs 2 to 4 each use a grid with the same id inside
        // their own page.
        AdapterView<?> list = page.findViewById(tab == 1 ? R.id.lvDefects : R.id.gvPictures);
        // With a null convertView the adapter builds a fresh item view that is not attached to the
        // list, which is enough to read its fields and click its children.
        return ((Adapter) list.getAdapter()).getView(position, null, list);
    }

    /** Taps the pie chart inside its first slice (slices run clockwise from the top). */
    static void tapFirstSlice(PieChart chart) {
        // Nothing lays the chart out in a test, so it is given an exact 400 by 400 size; without a
        // size there are no slices to hit.
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 400);
        // The point (205, 120) lies 80 px above the centre (200, 200) and 5 px to its right, just
        // clockwise past the top, where the first slice begins.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 205, 120, 0));
    }

    @Test
    public void keyStatsImages() {
        AuditReport report = report("S104231");
        // keyStats is a click handler called directly, so null takes the place of its View.
        report.keyStats(null);
        KeyStatsImages stats = keyStats(report);
        // Audit S104231 starts with 2 of its 32 garments defective; the edit test below brings
        // this down to 1 and then 0.
        assertEquals("2 garments out of 32 defective", text(stats, R.id.tvStats));
        assertEquals(4, ((TabLayout) stats.findViewById(R.id.tlTabs)).getTabCount());

        View defect = item(stats, 1, 0);
        assertEquals("Hole", ((TextView) defect.findViewById(R.id.tvDefect)).getText().toString());
        // Opened for viewing rather than through the edit dialog, the defect item hides its delete
        // icon.
        assertEquals(View.GONE, defect.findViewById(R.id.ivDelete).getVisibility());
        defect.findViewById(R.id.ivPicture).performClick();
        // Clicking the defect's picture opens the details of that defect, where the area is Front.
        KeyStatsImagesDefect details = next(stats, KeyStatsImagesDefect.class);
        assertEquals("Front", text(details, R.id.tvArea));
        details.findViewById(R.id.ivPicture).performClick();
        Picture picture = next(details, Picture.class);
        // the server's picture replaces the 32 px placeholder
        waitFor(() -> ((ImageView) picture.findViewById(R.id.ivPicture)).getDrawable().getIntrinsicWidth() != 32);

        // Tab 2's picture opens the picture viewer; only the end of the Picture extra is compared,
        // because the server prefix comes from the test setup, and the end includes a v parameter.
        item(stats, 2, 0).findViewById(R.id.ivPicture).performClick();
        assertTrue(shadowOf(stats).getNextStartedActivity().getStringExtra("Picture").endsWith("/files/audits/S104231/S104231_PACK_CARTON.JPG?v=104231"));
        // Tab 3's item is a document, so tapping it queues a DownloadManager request instead of
        // opening a viewer.
        item(stats, 3, 0).findViewById(R.id.ivPicture).performClick();
        assertEquals("Downloading started...", toast());
        DownloadManager dm = (DownloadManager) stats.getSystemService(Context.DOWNLOAD_SERVICE);
        // lDownloadId holds the id of the queued request, and its destination must end in the
        // quonda folder with the report's file name.
        assertTrue(shadowOf(shadowOf(dm).getRequest(stats.lDownloadId)).getDestination().getPath().endsWith("/quonda/S104231_LAB_REPORT.PDF"));
    }

    @Test
    public void reportEditDeletesPicturesAndDefects() throws Exception {
        // The server's stored audit is held from the start so that its defects array can be
        // checked after the deletes.
        JSONObject audit = server.server().db().getJSONObject("audits").getJSONObject("S104231");
        AuditReport report = report("S104231");
        report.editReport(null);
        // Choosing the second item of the edit dialog leads to KeyStatsImages, whose items show
        // delete icons here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        KeyStatsImages stats = keyStats(report);

        item(stats, 2, 0).findViewById(R.id.ivDelete).performClick();
        waitFor(() -> "Picture Deleted Successfully!".equals(toast()));
        ContentValues cv = new ContentValues();
        cv.put("AuditCode", "S104231");
        // Asking the server directly shows that the audit's Packing list is now empty on the
        // server, not only in the grid.
        assertEquals(0, new JSONObject(API.POST("quonda/key-stats-images.php", cv)).getJSONArray("Packing").length());

        item(stats, 1, 0).findViewById(R.id.ivDelete).performClick();
        // A defect delete starts a fresh KeyStatsImages, so the reloaded screen shows the count
        // dropping from 2 to 1.
        KeyStatsImages reloaded = keyStats(stats);
        assertEquals("Defect Deleted Successfully!", toast());
        assertEquals("1 garments out of 32 defective", text(reloaded, R.id.tvStats));
        item(reloaded, 1, 0).findViewById(R.id.ivPicture).performClick();
        KeyStatsImagesDefect details = next(reloaded, KeyStatsImagesDefect.class);
        // The last defect is deleted from its details screen, which also leads to a fresh
        // KeyStatsImages, now showing 0 of 32.
        details.findViewById(R.id.ivDelete).performClick();
        assertEquals("0 garments out of 32 defective", text(keyStats(details), R.id.tvStats));
        // Both defect deletes reached the server, since none remain in the audit held since the
        // start.
        assertEquals(0, audit.getJSONArray("defects").length());
    }

    @Test
    public void measurementsConformity() {
        AuditReport report = report("S104231");
        report.measurementsConformity(null);
        MeasurementsConformity screen = next(report, MeasurementsConformity.class);
        waitFor(() -> text(screen, R.id.tvTotalSamples).length() > 0);
        assertEquals("Total Samples Inspected for Measurement Discrepancies: 2", text(screen, R.id.tvTotalSamples));
        LinearLayout points = screen.findViewById(R.id.llMeasurements);
        // There are three measurement points; the first, Sleeve Length, shows a bar progress of
        // 50.
        assertEquals(3, points.getChildCount());
        assertEquals("Sleeve Length", ((TextView) points.getChildAt(0).findViewById(R.id.tvPoint)).getText().toString());
        assertEquals(50, ((ProgressBar) points.getChildAt(0).findViewById(R.id.pbMeasurements)).getProgress());

        // With no network the screen still opens, but it shows a toast instead of loading.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        report.measurementsConformity(null);
        next(report, MeasurementsConformity.class);
        assertEquals("No Internet connection found!", toast());
    }

    @Test
    public void progressions() throws Exception {
        AuditReport report = report("S104231");
        // Both progression pages get this query: user, brand, vendor, and a one-day range from
        // three days ago to three days ago as from:to, followed by audit type F and the code.
        String query = "?User=3f9a1c7e52b04d18&Brand=1&Vendor=1&DateRange=" + java.time.LocalDate.now().minusDays(3) + ":" + java.time.LocalDate.now().minusDays(3) + "&Audits=F&AuditCode=S104231";
        report.styleProgression(null);
        WebView style = next(report, AuditProgression.class).findViewById(R.id.wvGraphs);
        // The style page's URL keeps the colon in the date range unencoded.
        assertEquals(System.getProperty("api.server") + "quonda/audit-progression.php" + query, shadowOf(style).getLastLoadedUrl());
        // The test server is fetched directly to check that the page it serves names the audit in
        // a table cell.
        assertTrue(new String(new URL(shadowOf(style).getLastLoadedUrl()).openStream().readAllBytes()).contains("<td>S104231</td>"));
        // -2 is WebViewClient's host-lookup error; on it the client loads the bundled error page.
        shadowOf(style).getWebViewClient().onReceivedError(style, -2, "Host not found", shadowOf(style).getLastLoadedUrl());
        assertEquals("file:///android_asset/error.html", shadowOf(style).getLastLoadedUrl());

        report.brandProgression(null);
        WebView brand = next(report, BrandProgression.class).findViewById(R.id.wvGraphs);
        // The brand page encodes the range's colon as %3A, so the same query is compared after
        // that replacement.
        assertEquals(System.getProperty("api.server") + "quonda/brand-progression.php" + query.replace(":", "%3A"), shadowOf(brand).getLastLoadedUrl());
        assertTrue(new String(new URL(shadowOf(brand).getLastLoadedUrl()).openStream().readAllBytes()).contains("Brand Progression"));
    }

    /** The WebView as a device has it: a method called off the thread that made it throws. */
    @Implements(WebView.class)
    public static class ThreadCheckedWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            // A thread with no looper gets null from myLooper, so it also counts as off the main
            // thread.
            if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
            super.loadUrl(url);
        }
    }

    @Test
    @Config(shadows = ThreadCheckedWebView.class)
    public void defectTypes() throws Exception {
        AuditReport report = report("S104231");
        // Tapping the first slice of the defect-rate chart reveals the defects chart, and that
        // chart's first slice starts DefectTypes for a result.
        tapFirstSlice(report.findViewById(R.id.acDrChart));
        waitFor(() -> report.findViewById(R.id.acDefectsChart).getVisibility() == View.VISIBLE);
        tapFirstSlice(report.findViewById(R.id.acDefectsChart));
        // peek leaves the intent queued, so next can still find it; the same intent is fed back
        // later to receiveResult.
        Intent started = shadowOf(report).peekNextStartedActivityForResult().intent;
        DefectTypes types = next(report, DefectTypes.class);
        WebView page = types.findViewById(R.id.wvGraphs);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(System.getProperty("api.server") + "quonda/defect-types.php?User=3f9a1c7e52b04d18&Brand=1&Vendor=1"));
        // false means the client leaves loading to the WebView itself for the page's own URL.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, shadowOf(page).getLastLoadedUrl()));
        GridView grid = types.findViewById(R.id.gvPictures);
        // The grid holds two pictures before any defect type is chosen.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        // This is the object the page reaches under the name Android.
        DefectTypes.JavaScript android = (DefectTypes.JavaScript) shadowOf(page).getJavascriptInterface("Android");
        android.showProgressBox();
        android.hideProgressBox();
        // A hide after a show leaves no progress dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The page calls the bridge on the WebView's bridge thread, a looper thread of its own
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        // The FutureTask lets call.get() block until the bridge method returns and rethrow what it
        // threw, for example the IllegalStateException from ThreadCheckedWebView if the method
        // loaded the URL on the bridge thread.
        FutureTask<Void> call = new FutureTask<>(() -> android.showDefectTypePictures("1", "1", started.getStringExtra("DateRange"), "F", "S104231", "2"), null);
        new Handler(bridge.getLooper()).post(call);
        call.get();
        bridge.quit();
        // The UI work that the bridge method posted to the main looper runs here; it reloads the
        // page for defect type 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("&AuditCode=S104231&DefectType=2"));
        waitFor(() -> grid.getAdapter().getCount() == 1);
        // Clicking the one remaining picture opens the zoom panel, titled with its defect type.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(View.VISIBLE, types.findViewById(R.id.llZoom).getVisibility());
        assertTrue(text(types, R.id.tvTitle).startsWith("Stitching"));
        // Back first closes the zoom panel instead of leaving the screen.
        types.onBackPressed();
        assertEquals(View.GONE, types.findViewById(R.id.llZoom).getVisibility());

        // Going back to the rate graph finishes DefectTypes with a result that carries the audit
        // code.
        android.backToDefectRateGraph("1", "1", started.getStringExtra("DateRange"), "F", "S104231");
        assertTrue(types.isFinishing());
        assertEquals("S104231", shadowOf(types).getResultIntent().getStringExtra("AuditCode"));
        // Handing that result to the report makes it show the defect-rate chart again.
        shadowOf(report).receiveResult(started, Activity.RESULT_OK, shadowOf(types).getResultIntent());
        waitFor(() -> report.findViewById(R.id.acDrChart).getVisibility() == View.VISIBLE);
    }
}
