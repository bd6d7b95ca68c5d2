/*
 * Robolectric tests of the Dashboard's audit list and the audits search screen, run against the
 * fake server that `AppTest` provides. `moreAudits` clones a seeded audit into the server's
 * "audits" JSON so there is enough data to page. `card` runs pending main-looper work before
 * reading a view holder. The tests cover paging on scroll, the actions on a card, the
 * `REFRESH_DATA` broadcast, a first page served from cache while offline, opening a report from a
 * link, and the search filters.
 */
package com.dradaza.manager;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTest {

    /** The card the Dashboard's list shows at the position. */
    static View card(Dashboard d, int position) {
        // `findViewHolderForAdapterPosition` finds only holders that are laid out, so pending
        // layout runs first. A position that is still off screen gives null here.
        shadowOf(Looper.getMainLooper()).idle();
        return d.rvAudits.findViewHolderForAdapterPosition(position).itemView;
    }

    static String code(View card) {
        return ((TextView) card.findViewById(R.id.tvAuditCode)).getText().toString();
    }

    /** Gives the seeded auditor n more audits on the server, copies of S104231. */
    void moreAudits(int n) throws Exception {
        JSONObject audits = server.server().db().getJSONObject("audits");
        for (int i = 0; i < n; i++) {
            // Each copy is made through a JSON string round trip, so it shares nothing with
            // S104231. The codes and ids run from 10 upward; for n = 30 that is S200010 to
            // S200039. Each copy is keyed by its code, and a repeated code would overwrite the
            // earlier entry.
            JSONObject a = new JSONObject(audits.getJSONObject("S104231").toString()).put("code", "S2000" + (10 + i)).put("id", "2000" + (10 + i));
            audits.put(a.getString("code"), a);
        }
    }

    @Test
    public void dashboardPagesOnScrollAndOpensCards() throws Exception {
        moreAudits(30);
        Dashboard d = loginAsAuditor();
        // The auditor has 3 seeded audits, plus 30 added, for 33 in all. The first page holds 25,
        // and scrolling to the end loads the other 8.
        waitFor(() -> d.objAdapter.getItemCount() == 25);
        assertEquals("S104235", code(card(d, 0)));
        d.rvAudits.scrollBy(0, 100000);
        waitFor(() -> d.objAdapter.getItemCount() == 33);
        // This scrolls back so that position 0 is laid out again for `card`.
        d.rvAudits.scrollToPosition(0);

        card(d, 0).findViewById(R.id.ivPicture).performClick();
        Picture picture = next(d, Picture.class);
        // The picture screen shows a loading dialog. Once it closes, the screen should still be
        // open.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        assertFalse(picture.isFinishing());

        card(d, 0).findViewById(R.id.llSummary).performClick();
        // Tapping the summary expands the card's details.
        assertEquals(View.VISIBLE, card(d, 0).findViewById(R.id.llDetails).getVisibility());
        card(d, 0).findViewById(R.id.llAuditDetails).performClick();
        assertEquals("S104235", next(d, AuditReport.class).getIntent().getStringExtra("AuditCode"));

        // A long click opens a dialog whose item 0 opens the email report and item 1 queues a
        // download through the `DownloadManager`. The download request's URI carries the audit
        // code.
        card(d, 1).findViewById(R.id.llSummary).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("S104233", next(d, EmailReport.class).getIntent().getStringExtra("AuditCode"));
        card(d, 1).findViewById(R.id.llSummary).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("S104233", shadowOf(shadowOf(d.dManager).getRequest(d.lDownloadId)).getUri().getQueryParameter("AuditCode"));
    }

    @Test
    public void refreshReloadsAndPageOneIsCached() throws Exception {
        Dashboard d = loginAsAuditor();
        waitFor(() -> d.objAdapter.getItemCount() == 3);
        // One more audit on the server raises the count from 3 to 4 once the refresh runs.
        moreAudits(1);
        LocalBroadcastManager.getInstance(d).sendBroadcast(new Intent("REFRESH_DATA"));
        waitFor(() -> d.objAdapter.getItemCount() == 4);

        // Offline, page 1 comes from the cache, not the server
        server.server().db().put("audits", new JSONObject());
        // The server's audits are emptied and the network is reported absent. The new Dashboard
        // can then show 4 only from its cached first page.
        shadowOf((ConnectivityManager) d.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        d.findViewById(R.id.ivDashboard).performClick();
        Dashboard offline = next(d, Dashboard.class);
        waitFor(() -> offline.objAdapter.getItemCount() == 4);
    }

    @Test
    public void viewLinkOpensTheReportLoggedInOrAfterLogin() {
        // The audit code is the last segment of the link's path.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.apparel-api.example/audit/S104233"));
        loginScreen();
        // Nobody is logged in yet, so the link waits for the login before the Dashboard opens the
        // report.
        App app = Robolectric.buildActivity(App.class, link).setup().get();
        login(app, "auditor", "audit123");
        Dashboard d = next(app, Dashboard.class);
        assertEquals("S104233", next(d, AuditReport.class).getIntent().getStringExtra("AuditCode"));
        waitFor(() -> d.objAdapter.getItemCount() == 3);

        // The second launch with the same link goes straight to the Dashboard and the report
        // without a login. The test waits for the report's sample size to load.
        App again = Robolectric.buildActivity(App.class, link).setup().get();
        AuditReport report = next(next(again, Dashboard.class), AuditReport.class);
        waitFor(() -> ((TextView) report.findViewById(R.id.tvSampleSize)).getText().toString().equals("13"));
    }

    @Test
    public void searchFiltersTheDashboard() {
        Dashboard d = loginAs("manager", "manage123");
        d.findViewById(R.id.ivAuditsSearch).performClick();
        AuditsSearch s = next(d, AuditsSearch.class);
        s.findViewById(R.id.btnUnit).performClick();
        // The factory button asks for a vendor first.
        assertEquals("Please select the Vendor first.", toast());

        pick(s, R.id.btnBrand, "Bluebird");
        pick(s, R.id.btnVendor, "Dhaka Apparel");
        pick(s, R.id.btnUnit, "DA Unit A");
        s.findViewById(R.id.btnAuditStage).performClick();
        // Item 3 of the stage list is "Inline".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("Inline", ((TextView) s.findViewById(R.id.btnAuditStage)).getText().toString());
        ((EditText) s.findViewById(R.id.etStyle)).setText("BB-");
        // `searchAudits` is called directly as a click handler, with a null view.
        s.searchAudits(null);
        Dashboard found = next(s, Dashboard.class);
        // The brand, vendor, factory, stage and style filters leave two audits, listed S104234
        // first.
        waitFor(() -> found.objAdapter.getItemCount() == 2);
        assertEquals("S104234", code(card(found, 0)));
        assertEquals("S104232", code(card(found, 1)));

        // The auditor type reaches the server: both audits are by a third-party auditor
        ((Spinner) s.findViewById(R.id.spnrAuditorType)).setSelection(1);
        s.searchAudits(null);
        Dashboard none = next(s, Dashboard.class);
        waitFor(() -> none.objAdapter.getItemCount() == 1);
        // Neither audit matches the other auditor type; the list's single item has `iAudit` 0.
        assertEquals(0, none.alAudits.get(0).iAudit);
    }

    @Test
    public void searchFactoryFollowsTheVendorAndDatesOpenAfterASearch() {
        Dashboard d = loginAs("manager", "manage123");
        d.findViewById(R.id.ivAuditsSearch).performClick();
        AuditsSearch s = next(d, AuditsSearch.class);
        pick(s, R.id.btnVendor, "Lahore Knits");
        pick(s, R.id.btnUnit, "LK Unit 1");
        pick(s, R.id.btnVendor, "Dhaka Apparel");
        // Changing the vendor resets the factory to "All Factories", so a factory from the
        // previous vendor does not narrow the search.
        assertEquals("All Factories", text(s, R.id.btnUnit));
        s.searchAudits(null);
        Dashboard found = next(s, Dashboard.class);
        waitFor(() -> found.objAdapter.getItemCount() > 0);
        assertEquals(2, found.objAdapter.getItemCount());

        // Back on the search, the dates still read "Any Date": a date picked now is set
        s.findViewById(R.id.btnFromDate).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date picker's callback is run before the button text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The date is written as an ISO date, year-month-day.
        assertEquals(LocalDate.now().toString(), text(s, R.id.btnFromDate));
    }

    @Test
    public void refreshBindsTheCardsAfresh() throws Exception {
        JSONObject audits = server.server().db().getJSONObject("audits");
        // The seeded audits are kept and the server is emptied, so the first load shows only the
        // "no audits" card.
        server.server().db().put("audits", new JSONObject());
        Dashboard d = loginAsAuditor();
        waitFor(() -> d.objAdapter.getItemCount() == 1);
        card(d, 0); // the "no audits" card

        // The same object is put back, so later changes to `audits` reach the server's data.
        server.server().db().put("audits", audits);
        LocalBroadcastManager.getInstance(d).sendBroadcast(new Intent("REFRESH_DATA"));
        waitFor(() -> d.objAdapter.getItemCount() == 3);
        assertEquals("S104235", code(card(d, 0)));
        assertEquals(View.GONE, card(d, 0).findViewById(R.id.tvPo).getVisibility());

        // The first card's audit gets a PO: the same card shows it after a refresh
        audits.getJSONObject("S104235").put("pos", "703");
        LocalBroadcastManager.getInstance(d).sendBroadcast(new Intent("REFRESH_DATA"));
        // The test waits for both the count and the new PO, so the check does not pass on the list
        // from before the refresh. The pos value "703" is shown as PO-7003.
        waitFor(() -> d.objAdapter.getItemCount() == 3 && d.alAudits.get(0).sPo.equals("PO-7003"));
        // The same card was first bound with the PO hidden, so rebinding must set the PO and ETD
        // views visible again.
        assertEquals(View.VISIBLE, card(d, 0).findViewById(R.id.tvPo).getVisibility());
        assertEquals(View.VISIBLE, card(d, 0).findViewById(R.id.tvEtdRequired).getVisibility());
        assertEquals("PO NO: PO-7003", text(card(d, 0), R.id.tvPo));
    }
}
