/*
 * Tests the auditor's grid of audits, laid out by day and time block and reached from the
 * Dashboard through ivAuditorMode. The tests cover which buttons appear, what a tap or a long
 * press opens, and how a completion mark stored on the phone and the phone's device id decide
 * that. The helper button polls until a block's first button shows the expected code. The helper
 * tapDay polls the day list for the row tagged with a date, so both can be called before the data
 * has loaded. Days are picked relative to today with LocalDate.
 */
package com.dradaza.manager;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TabularModeTest extends AppTest {
    /** The first audit button of a two-hour block, once the day's grid shows the given audit there. */
    static Button button(TabularMode tabular, int grid, String code) {
        // The button text starts with the code and continues with a bracketed value, as in
        // "S104233 (NW-1001)" below, so startsWith matches it.
        waitFor(() -> ((GridLayout) tabular.findViewById(grid)).getChildCount() > 0
                && ((Button) ((GridLayout) tabular.findViewById(grid)).getChildAt(0).findViewById(R.id.btnAudit)).getText().toString().startsWith(code));
        // Only the block's first button is returned, so a second audit in the same block is never
        // reached.
        return ((GridLayout) tabular.findViewById(grid)).getChildAt(0).findViewById(R.id.btnAudit);
    }

    @Test
    public void todaysAuditOpensItsDashboardAndStartsTheAudit() {
        Dashboard dashboard = loginAsAuditor();
        dashboard.findViewById(R.id.ivAuditorMode).performClick();
        TabularMode tabular = next(dashboard, TabularMode.class);
        Button btnAudit = button(tabular, R.id.gl08am, "S104233");

        assertEquals("S104233 (NW-1001)", btnAudit.getText().toString());
        assertEquals("1", ((TextView) tabular.findViewById(R.id.tvPlanned)).getText().toString());
        assertEquals(2, ((ListView) tabular.findViewById(R.id.lvDays)).getAdapter().getCount());

        btnAudit.performClick();
        AuditDashboard audit = next(tabular, AuditDashboard.class);
        assertEquals("Vendor: Lahore Knits", ((TextView) audit.findViewById(R.id.tvVendor)).getText().toString());

        // Called directly with a null View instead of through a button click.
        audit.startAudit(null);
        Intent started = shadowOf(audit).getNextStartedActivity();
        assertEquals(AuditWorkmanship.class.getName(), started.getComponent().getClassName());
        assertEquals("S104233", started.getStringExtra("AuditCode"));
        assertEquals("Final", started.getStringExtra("AuditStage"));
        assertEquals(13, started.getIntExtra("SampleSize", 0));
        assertEquals(1, started.getIntExtra("DefectsAllowed", -1));

        // Offline, page 1 comes from tabular-view.txt.
        shadowOf((ConnectivityManager) audit.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        audit.findViewById(R.id.ivAuditorMode).performClick();
        assertEquals("S104233 (NW-1001)", button(next(audit, TabularMode.class), R.id.gl08am, "S104233").getText().toString());
    }

    /** Taps the day's row in the list of days. */
    static void tapDay(TabularMode tabular, String date) {
        ListView lvDays = tabular.findViewById(R.id.lvDays);
        // A one-element array lets the lambda keep the row it finds.
        View[] row = new View[1];
        waitFor(() -> {
            for (int i = 0; i < lvDays.getChildCount(); i++)
                if (lvDays.getChildAt(i).findViewById(R.id.llDayRow).getTag().toString().equals(date)) row[0] = lvDays.getChildAt(i).findViewById(R.id.llDayRow);
            return row[0] != null;
        });
        row[0].performClick();
    }

    @Test
    public void auditButtonsFollowThePhoneAndWhereTheAuditWasCompleted() {
        Dashboard dashboard = loginAsAuditor();
        // Marking S104233 as C in UserInfo makes its button refuse to open and show the
        // wait-for-sync toast instead. commit writes the mark before the grid is opened.
        dashboard.getSharedPreferences("UserInfo", 0).edit().putString("S104233", "C").commit();
        dashboard.findViewById(R.id.ivAuditorMode).performClick();
        TabularMode tabular = next(dashboard, TabularMode.class);

        button(tabular, R.id.gl08am, "S104233").performClick();
        assertEquals("Audit completed, wait for report sync.", toast());

        // S104235 was scheduled from phone 358240051111110.
        tapDay(tabular, LocalDate.now().plusDays(2).toString());
        button(tabular, R.id.gl02pm, "S104235").performClick();
        assertTrue(toast().startsWith("Sorry, You cannot conduct selected Audit on this Phone."));

        // From here on the device id matches the phone S104235 was scheduled from, which lets the
        // last tap open AuditDashboard.
        shadowOf((TelephonyManager) tabular.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        tapDay(tabular, LocalDate.now().minusDays(3).toString());
        // S104231, three days back, is already done, so a tap opens its report rather than the
        // audit.
        Button btnDone = button(tabular, R.id.gl10am, "S104231");
        btnDone.performClick();
        Intent report = shadowOf(tabular).getNextStartedActivity();
        assertEquals(AuditReport.class.getName() + " S104231", report.getComponent().getClassName() + " " + report.getStringExtra("AuditCode"));

        // A long press offers a choice. Item 0 opens the report again, and item 1 queues
        // qa-report.php from the api.server system property with DownloadManager.
        btnDone.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("S104231", shadowOf(tabular).getNextStartedActivity().getStringExtra("AuditCode"));
        btnDone.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        DownloadManager.Request request = shadowOf((DownloadManager) tabular.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().startsWith(System.getProperty("api.server") + "quonda2/qa-report.php"));

        tapDay(tabular, LocalDate.now().plusDays(2).toString());
        button(tabular, R.id.gl02pm, "S104235").performClick();
        assertEquals(AuditDashboard.class.getName(), shadowOf(tabular).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLastAuditTheServerDeletedIsForgotten() throws Exception {
        Dashboard dashboard = loginAsAuditor();
        // This last audit does not exist on the server, and replacing audits with an empty object
        // removes every other audit as well.
        Common.setLastAudit(new JSONObject().put("AuditCode", "S999999"));
        server.server().db().put("audits", new JSONObject());
        dashboard.findViewById(R.id.ivAuditorMode).performClick();
        next(dashboard, TabularMode.class);
        // Opening TabularMode must clear the stored last audit, leaving no AuditCode in it.
        waitFor(() -> !Common.getLastAudit().has("AuditCode"));
    }
}
