/*
 * Walks through the manager's view of today's audits. The auditor spinner filters the planned
 * count and the hourly grids, and a grid button opens that audit's details. Changing the auditor
 * while offline is refused and the spinner is reset. The test ends by switching to the tabular
 * mode.
 */
package com.dradaza.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.Spinner;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ManagerModeTest extends AppTest {

    @Test
    public void managerFiltersTodaysAuditsAndOpensTheirDetails() {
        Dashboard dashboard = loginAs("manager", "manage123");
        dashboard.findViewById(R.id.ivAuditorMode).performClick();
        ManagerMode manager = next(dashboard, ManagerMode.class);
        Spinner spnrAuditor = manager.findViewById(R.id.spnrAuditor);
        // The spinner is filled asynchronously, so the counts are read only after its three
        // entries have loaded.
        waitFor(() -> spnrAuditor.getCount() == 3);
        // With the first entry selected, two audits are planned and one button sits in the grid
        // named gl08am.
        assertEquals("2", text(manager, R.id.tvPlanned));
        assertEquals(1, ((GridLayout) manager.findViewById(R.id.gl08am)).getChildCount());

        // Selecting the third entry drops the plan to one audit: none remain at 08 and one button
        // is at 10, labelled IL.
        spnrAuditor.setSelection(2);
        waitFor(() -> text(manager, R.id.tvPlanned).equals("1"));
        assertEquals(0, ((GridLayout) manager.findViewById(R.id.gl08am)).getChildCount());
        Button btnAudit = (Button) ((GridLayout) manager.findViewById(R.id.gl10am)).getChildAt(0);
        assertEquals("IL", btnAudit.getText().toString());

        // The click fills and reveals the details panel; the code, auditor and vendor are joined
        // with spaces so they can be compared at once.
        btnAudit.performClick();
        assertEquals(View.VISIBLE, manager.findViewById(R.id.llDetails).getVisibility());
        assertEquals("S104234 Sara Khan Dhaka Apparel", text(manager, R.id.tvAuditCode) + " " + text(manager, R.id.tvAuditor) + " " + text(manager, R.id.tvVendor));

        shadowOf((ConnectivityManager) manager.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Robolectric's spinner calls the listener on every setSelection, also for the selected item; Android's only on a change.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Position 1 differs from the current position 2, so with the property set the listener
        // fires once; the property is cleared right after so that later tests get Robolectric's
        // default again.
        spnrAuditor.setSelection(1);
        // Runs the main-looper work that the listener posted, over a simulated second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.clearProperty("robolectric.useRealSpinnerSelection");
        assertEquals("You are in Offline Mode!", toast());
        // While offline the spinner goes to position 0, which is neither the 1 just chosen nor the
        // earlier 2.
        assertEquals(0, spnrAuditor.getSelectedItemPosition());

        // switchMode is called directly with a null View and opens TabularMode.
        manager.switchMode(null);
        next(manager, TabularMode.class);
    }
}
