/*
 * Tests the swarm map screen after an auditor login. It checks the summary line and marker titles,
 * and that the final-audits filter changes both. It checks that a marker's info window lists its
 * audits and opens AuditReport. It also checks that a filter tapped before the map callback runs
 * leaves no progress dialog showing. holdMap pulls MapFragment's pending callback out of the main
 * looper's queue so the test decides when the map arrives.
 */
package com.dradaza.manager;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SwarmModeTest extends AppTest {
    /**
     * Returns marker titles in the map's own order, compared as a list string.
     */
    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    @Test
    public void swarmMapShowsVendorsAndAuditorsAndFiltersAudits() {
        Dashboard dashboard = loginAsAuditor();
        dashboard.findViewById(R.id.ivSwarmMode).performClick();
        SwarmMode swarm = next(dashboard, SwarmMode.class);
        // A one-element array lets the async callback hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) swarm.getFragmentManager().findFragmentById(R.id.gMap)).getMapAsync(m -> map[0] = m);
        TextView tvSummary = swarm.findViewById(R.id.tvSummary);
        // The summary stays empty until the audits have loaded.
        waitFor(() -> tvSummary.getText().length() > 0);
        assertEquals("3 TOTAL AUDITS - PAKISTAN: 3 - BANGLADESH: 0", tvSummary.getText().toString());
        assertEquals("[Lahore Knits, Sara Khan]", titles(map[0]).toString());

        // The filter reloads: the summary drops to two audits and the second marker's title
        // changes.
        swarm.finalAudits(null);
        waitFor(() -> tvSummary.getText().toString().startsWith("2 "));
        assertEquals("[Lahore Knits, Ali Raza]", titles(map[0]).toString());
        // Showing the second marker's info window opens the details panel with its two audits;
        // clicking a row opens AuditReport with that audit's code.
        map[0].getMarkers().get(1).showInfoWindow();
        assertEquals(View.VISIBLE, swarm.findViewById(R.id.llDetails).getVisibility());
        ListView lvAudits = swarm.findViewById(R.id.lvAudits);
        assertEquals(2, lvAudits.getCount());
        lvAudits.getAdapter().getView(0, null, lvAudits).performClick();
        assertEquals("S104231", next(swarm, AuditReport.class).getIntent().getStringExtra("AuditCode"));
    }

    /** Takes back the map the screen asked for, as while it is still loading; answers what hands it over. */
    static Runnable holdMap() throws Exception {
        // Walks MessageQueue's private linked list of pending messages by reflection, holding the
        // queue's lock as MessageQueue does, and removes the first message whose callback class
        // name starts with MapFragment's; it throws if there is none.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        synchronized (queue) {
            for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m))
                if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(MapFragment.class.getName())) {
                    Runnable ready = m.getCallback();
                    m.getTarget().removeCallbacks(ready);
                    return ready;
                }
        }
        throw new AssertionError("no map pending");
    }

    @Test
    public void aFilterTappedBeforeTheMapIsReadyWaitsForTheMap() throws Exception {
        Dashboard dashboard = loginAsAuditor();
        dashboard.findViewById(R.id.ivSwarmMode).performClick();
        // Only create has run so far, so MapFragment's callback is still queued when holdMap takes
        // it.
        ActivityController<SwarmMode> controller = Robolectric.buildActivity(SwarmMode.class, shadowOf(dashboard).getNextStartedActivity()).create();
        Runnable mapReady = holdMap();
        SwarmMode swarm = controller.start().resume().visible().get();
        swarm.finalAudits(null);
        finishBackgroundWork();
        // Passes if there is no dialog, if the latest is not a ProgressBox, or if it is no longer
        // showing.
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof ProgressBox) || !ShadowDialog.getLatestDialog().isShowing());

        // Handing the map over lets loading finish with all three audits, after which the filter
        // still works.
        mapReady.run();
        TextView tvSummary = swarm.findViewById(R.id.tvSummary);
        waitFor(() -> tvSummary.getText().toString().startsWith("3 "));
        swarm.finalAudits(null);
        waitFor(() -> tvSummary.getText().toString().startsWith("2 "));
    }
}
