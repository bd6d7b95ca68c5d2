/*
 * Covers the PO search form and its results, scheduling a new audit and re-scheduling an existing
 * one, all driven through the real screens against the test server. The forms are filled through
 * pickers and dialogs. The static helpers at the end open the date, time and range dialog
 * fragments, press buttons in the choice dialogs, type a style, and wait for the progress box to
 * close, because many choices load the next list from the server. Validation is tested by pressing
 * the action and reading the toast, in the order the form checks its fields. Each test then
 * confirms what the server stored or what the next screen shows.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23 PO search, J24 scheduling an audit, J25 re-scheduling it. */
public class ScheduleTest extends AppTest {
    /**
     * The code the tests expect the server to give the next audit they schedule.
     */
    static final String NEW = "S104236";

    @Test
    public void poSearchListsPosAndSchedulesOne() {
        Dashboard dashboard = loginAsAuditor();
        dashboard.findViewById(R.id.ivPoSearch).performClick();
        PoSearch search = next(dashboard, PoSearch.class);
        // Brand, vendor and unit are picked in this order, because the unit button refuses to open
        // until a vendor is chosen (see poSearchChecks).
        pick(search, R.id.btnBrand, "Northwind");
        pick(search, R.id.btnVendor, "Lahore Knits");
        pick(search, R.id.btnUnit, "LK Unit 1");
        // A range from 14 days ago to today, which stays inside the 15-day limit the search
        // enforces.
        pickRange(search, -14, 0);
        ((RadioButton) search.findViewById(R.id.rbPoDate)).setChecked(true);
        ((EditText) search.findViewById(R.id.etStyleNo)).setText("NW-1001");
        click(search, "Search POs");
        PoSearchResults results = next(search, PoSearchResults.class);
        ListView lvPos = results.findViewById(R.id.lvPos);
        // Two POs match style NW-1001 under these filters, and the second one is PO-7002.
        waitFor(() -> lvPos.getCount() == 2);
        assertEquals("PO-7002", text(lvPos.getAdapter().getView(1, null, lvPos), R.id.tvPoNo));

        // Clicking the second PO shows its details in the results window, including the PLM line.
        lvPos.performItemClick(lvPos.getAdapter().getView(1, null, lvPos), 1, 1);
        assertEquals("PLM Data Exists", text(results.getWindow().getDecorView(), R.id.tvPlmData));
        results.findViewById(R.id.ivScheduleAudit).performClick();
        AddSchedule add = next(results, AddSchedule.class);
        // AddSchedule is pre-filled from the chosen PO, and the POs button shows it only once its
        // lists have loaded.
        waitFor(() -> ((Button) add.findViewById(R.id.btnPos)).getText().toString().equals("PO-7002"));
        assertEquals("LK Unit 1", ((Button) add.findViewById(R.id.btnUnit)).getText().toString());
        assertEquals("NW-1001 (SS24)", ((EditText) add.findViewById(R.id.actvStyle)).getText().toString());
    }

    @Test
    public void poSearchChecks() {
        Dashboard dashboard = loginAsAuditor();
        dashboard.findViewById(R.id.ivPoSearch).performClick();
        PoSearch search = next(dashboard, PoSearch.class);
        // With nothing typed, the first check is for a PO or style number.
        click(search, "Search POs");
        assertEquals("Please enter the PO or Style Number", toast());
        search.findViewById(R.id.btnUnit).performClick();
        assertEquals("Please select the Vendor first.", toast());

        // A 20-day range passes the number check but is refused further down, after brand, vendor,
        // factory and date type have been set.
        pickRange(search, -20, 0);
        click(search, "Search POs");
        assertEquals("Please select the Brand", toast());
        pick(search, R.id.btnBrand, "Northwind");
        click(search, "Search POs");
        assertEquals("Please select the Vendor", toast());
        pick(search, R.id.btnVendor, "Lahore Knits");
        click(search, "Search POs");
        assertEquals("Please select the Factory", toast());
        pick(search, R.id.btnUnit, "LK Unit 1");
        click(search, "Search POs");
        assertEquals("Please select the Date AuditsSearch Type", toast());
        ((RadioButton) search.findViewById(R.id.rbGacDate)).setChecked(true);
        click(search, "Search POs");
        assertEquals("You can select Date Range beyond 15 Days", toast());
        // None of the refused attempts started the results screen.
        assertNull(shadowOf(search).getNextStartedActivity());

        // After Clear, an order number alone is enough for the search below, with no brand,
        // vendor, factory or range.
        click(search, "Clear");
        ((EditText) search.findViewById(R.id.etOrderNo)).setText("PO-7001");
        click(search, "Search POs");
        PoSearchResults one = next(search, PoSearchResults.class);
        // A single match shows the details panel instead of a list.
        waitFor(() -> one.findViewById(R.id.svPoDetails).getVisibility() == View.VISIBLE);
        assertEquals("PO-7001", text(one.findViewById(R.id.llPoDetails), R.id.tvPoNo));

        ((EditText) search.findViewById(R.id.etOrderNo)).setText("PO-9999");
        click(search, "Search POs");
        PoSearchResults none = next(search, PoSearchResults.class);
        waitFor(() -> none.findViewById(R.id.svPoDetails).getVisibility() == View.VISIBLE);
        // An unknown order number also uses the details panel, showing a not-found message in
        // place of details.
        assertEquals("Unable to Locate PO on Inspection Portal", text(none.findViewById(R.id.svPoDetails), R.id.tvOrderDetails));
    }

    @Test
    public void poSearchFactoryFollowsTheVendorAndAnEmptyLastPageKeepsTheList() throws Exception {
        JSONArray pos = server.server().db().getJSONArray("pos");
        // Adds 21 copies of the first PO (i runs from 10 to 30), with ids 9010 to 9030 and numbers
        // PO-9010 to PO-9030, so that an all-vendor search fills more than one page.
        for (int i = 10; i < 31; i++) pos.put(new JSONObject(pos.getJSONObject(0).toString()).put("id", "90" + i).put("no", "PO-90" + i));
        Dashboard dashboard = loginAs("manager", "manage123");
        dashboard.findViewById(R.id.ivPoSearch).performClick();
        PoSearch search = next(dashboard, PoSearch.class);
        pick(search, R.id.btnVendor, "Lahore Knits");
        pick(search, R.id.btnUnit, "LK Unit 1");
        // A unit was chosen for Lahore Knits before the vendor changed; finding PO-8001 under
        // Dhaka Apparel shows the earlier unit no longer filters the search.
        pick(search, R.id.btnVendor, "Dhaka Apparel");
        ((EditText) search.findViewById(R.id.etOrderNo)).setText("PO-8001");
        click(search, "Search POs");
        PoSearchResults one = next(search, PoSearchResults.class);
        waitFor(() -> one.findViewById(R.id.svPoDetails).getVisibility() == View.VISIBLE);
        assertEquals("PO-8001", text(one.findViewById(R.id.llPoDetails), R.id.tvPoNo));

        // 25 POs fill page 1; page 2, asked for at the end of the list, is empty
        pick(search, R.id.btnVendor, "All Vendors");
        ((EditText) search.findViewById(R.id.etOrderNo)).setText("PO-");
        click(search, "Search POs");
        PoSearchResults all = next(search, PoSearchResults.class);
        ListView lvPos = all.findViewById(R.id.lvPos);
        waitFor(() -> lvPos.getCount() == 25);
        // Selecting the last item scrolls to the end of the list, and that is where page 2 is
        // asked for.
        lvPos.setSelection(24);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Position 24, the 25th item, is visible, so the end of the list was reached.
        assertEquals(24, lvPos.getLastVisiblePosition());
        finishBackgroundWork();
        // Once the empty page 2 has been handled, the list screen does not switch to the details
        // panel that single and no-match searches use.
        assertEquals(View.GONE, all.findViewById(R.id.svPoDetails).getVisibility());
    }

    @Test
    public void scheduledAuditShowsInTabularMode() {
        Dashboard dashboard = loginAsAuditor();
        dashboard.findViewById(R.id.ivScheduleAudit).performClick();
        AddSchedule add = next(dashboard, AddSchedule.class);
        select(add, R.id.spnrAuditStage, "Final");
        pick(add, R.id.btnUnit, "LK Unit 1");
        style(add, "NW-1001 (SS24)");
        // The first PO is ticked, and then the dialog is closed with its negative button; the
        // stored pos below is still 701.
        AlertDialog pos = choices(add, R.id.btnPos);
        shadowOf(pos).clickOnItem(0);
        choose(pos, DialogInterface.BUTTON_NEGATIVE);
        // Colours and sizes are accepted as offered; the stored ids 1,2 and 11,12,13 show that
        // every listed entry was taken.
        choose(choices(add, R.id.btnColors), DialogInterface.BUTTON_POSITIVE);
        choose(choices(add, R.id.btnSizes), DialogInterface.BUTTON_POSITIVE);
        // The sizes button joins the size names with " ,".
        assertEquals("S ,M ,L", ((Button) add.findViewById(R.id.btnSizes)).getText().toString());
        select(add, R.id.spnrSampleSize, "32");
        pickDate(add, LocalDate.now());
        pickTime(add, 16, 30);
        add.findViewById(R.id.btnSchedule).performClick();

        TabularMode tabular = next(add, TabularMode.class);
        assertEquals("Audit " + NEW + " Scheduled Successfully!", toast());
        JSONObject audit = server.server().db().optJSONObject("audits").optJSONObject(NEW);
        // The stored fields are joined with "|": stage F, the unit, style, PO, colour and size
        // ids, sample size 32, today's date and 16:30 as picked.
        assertEquals("F|101|501|701|1,2|11,12,13|32|" + LocalDate.now() + "|16:30", String.join("|", audit.optString("stage"), audit.optString("unit"),
                audit.optString("style"), audit.optString("pos"), audit.optString("colors"), audit.optString("sizes"), audit.optString("sampleSize"),
                audit.optString("date"), audit.optString("time")));
        // The new audit appears in tabular mode, labelled with its code and style number.
        waitFor(() -> view(tabular.getWindow().getDecorView(), NEW + " (NW-1001)") != null);
    }

    @Test
    public void scheduleChecks() {
        Dashboard dashboard = loginAs("manager", "manage123");
        dashboard.findViewById(R.id.ivScheduleAudit).performClick();
        AddSchedule add = next(dashboard, AddSchedule.class);

        // The current network info is kept so it can be restored right after the offline check.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The network check comes before any field check, so the form is still empty here.
        assertSchedule(add, "Please connect to Internet first.");
        shadowOf(cm).setActiveNetworkInfo(online);

        assertSchedule(add, "Please select an Audit Stage");
        select(add, R.id.spnrAuditStage, "Final");
        assertSchedule(add, "Please select Brand");
        // The vendor button refuses to open until a brand is chosen.
        add.findViewById(R.id.btnVendor).performClick();
        assertEquals("Please select a Brand first", toast());
        pick(add, R.id.btnBrand, "Northwind");
        assertSchedule(add, "Please select a Vendor");
        add.findViewById(R.id.btnUnit).performClick();
        assertEquals("Please select the Vendor first.", toast());
        pick(add, R.id.btnVendor, "Lahore Knits");
        assertSchedule(add, "Please select the Factory");
        pick(add, R.id.btnUnit, "LK Unit 1");
        // Picking the unit starts loading the styles, so settle waits for that before the next
        // check.
        settle();
        assertSchedule(add, "Please enter/select the Style");
        add.findViewById(R.id.btnPos).performClick();
        assertEquals("Please select the Style first.", toast());
        style(add, "NW-1001 (SS24)");
        assertSchedule(add, "Please select the PO(s)");
        add.findViewById(R.id.btnColors).performClick();
        assertEquals("Please select the PO(s) first.", toast());
        // Accepting the PO dialog as offered is enough to pass the PO check.
        choose(choices(add, R.id.btnPos), DialogInterface.BUTTON_POSITIVE);
        assertSchedule(add, "Please select the Color(s)");
        add.findViewById(R.id.btnSizes).performClick();
        assertEquals("Please select the Color first.", toast());
        choose(choices(add, R.id.btnColors), DialogInterface.BUTTON_POSITIVE);
        assertSchedule(add, "Please select the Size(s)");
        choose(choices(add, R.id.btnSizes), DialogInterface.BUTTON_POSITIVE);
        assertSchedule(add, "Please select Sample Size");

        // PP Sample needs neither POs, colours nor a sample size, but still sizes.
        select(add, R.id.spnrAuditStage, "PP Sample");
        // The stage change reloads the form, and afterwards the PO row is hidden.
        settle();
        assertEquals(View.GONE, add.findViewById(R.id.llPos).getVisibility());
        assertSchedule(add, "Please select the Size(s)");
        choose(choices(add, R.id.btnSizes), DialogInterface.BUTTON_POSITIVE);
        add.findViewById(R.id.btnSchedule).performClick();
        next(add, TabularMode.class);
        // Scheduled without POs, the audit is stored with an empty pos.
        assertEquals("", server.server().db().optJSONObject("audits").optJSONObject(NEW).optString("pos"));
    }

    @Test
    public void rescheduleFromAuditDashboard() {
        Dashboard dashboard = loginAsAuditor();
        dashboard.findViewById(R.id.ivAuditorMode).performClick();
        TabularMode tabular = next(dashboard, TabularMode.class);
        View[] audit = new View[1];
        // The assignment inside the lambda stores the found view, and its non-null result ends the
        // wait.
        waitFor(() -> (audit[0] = view(tabular.getWindow().getDecorView(), "S104233 (NW-1001)")) != null);
        audit[0].performClick();
        AuditDashboard auditDashboard = next(tabular, AuditDashboard.class);

        click(auditDashboard, "Re-Schedule");
        EditSchedule cancelled = next(auditDashboard, EditSchedule.class);
        // Saving right away finishes this first screen, and the next Re-Schedule opens a fresh
        // one.
        cancelled.findViewById(R.id.btnSave).performClick();
        assertTrue(cancelled.isFinishing());

        click(auditDashboard, "Re-Schedule");
        EditSchedule edit = next(auditDashboard, EditSchedule.class);
        waitFor(() -> {
            // Each poll idles the main looper for half a second, so the form's chained loads can
            // run until bLoaded is set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return edit.bLoaded;
        });
        // Every field is filled from the stored audit S104233 (unit, style, stage, two POs, a
        // colour and two sizes) and compared joined with "|".
        assertEquals("LK Unit 1|NW-1001 (SS24)|Final|PO-7001, PO-7002|Navy|S, M", String.join("|", ((Button) edit.findViewById(R.id.btnUnit)).getText(),
                ((EditText) edit.findViewById(R.id.actvStyle)).getText(), ((Spinner) edit.findViewById(R.id.spnrAuditStage)).getSelectedItem().toString(),
                ((Button) edit.findViewById(R.id.btnPos)).getText(), ((Button) edit.findViewById(R.id.btnColors)).getText(),
                ((Button) edit.findViewById(R.id.btnSizes)).getText()));
        // Resetting the sample size to its prompt entry brings back the sample size check.
        select(edit, R.id.spnrSampleSize, "Select Sample Size");
        assertSchedule(edit, "Please select Sample Size");
        select(edit, R.id.spnrSampleSize, "20");
        pickDate(edit, LocalDate.now().plusDays(1));
        pickTime(edit, 15, 0);
        edit.findViewById(R.id.btnSchedule).performClick();

        next(edit, TabularMode.class);
        assertEquals("Audit S104233 Re-Scheduled Successfully!", toast());
        JSONObject stored = server.server().db().optJSONObject("audits").optJSONObject("S104233");
        // The stored ids are POs 701 and 702, colour 1 and sizes 11 and 12, along with the new
        // sample size 20, tomorrow's date and 15:00.
        assertEquals("701,702|1|11,12|20|" + LocalDate.now().plusDays(1) + "|15:00", String.join("|", stored.optString("pos"), stored.optString("colors"),
                stored.optString("sizes"), stored.optString("sampleSize"), stored.optString("date"), stored.optString("time")));
    }

    @Test
    public void rescheduleWithOneBrandVendorAndFactoryLeavesNoProgressBox() {
        // Logs in as sara and re-schedules audit S104234, whose form is filled from a single unit
        // and style.
        Dashboard dashboard = loginAs("sara", "sara123");
        dashboard.findViewById(R.id.ivAuditorMode).performClick();
        TabularMode tabular = next(dashboard, TabularMode.class);
        View[] audit = new View[1];
        waitFor(() -> (audit[0] = view(tabular.getWindow().getDecorView(), "S104234 (BB-300)")) != null);
        audit[0].performClick();
        AuditDashboard auditDashboard = next(tabular, AuditDashboard.class);
        click(auditDashboard, "Re-Schedule");
        EditSchedule edit = next(auditDashboard, EditSchedule.class);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return edit.bLoaded;
        });
        assertEquals("DA Unit A|BB-300 (SS24)", ((Button) edit.findViewById(R.id.btnUnit)).getText() + "|" + ((EditText) edit.findViewById(R.id.actvStyle)).getText());
        settle();
        // Checks every dialog shown so far, not only the latest, so a progress box left open
        // behind another dialog also fails the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(!(d instanceof ProgressBox) || !d.isShowing());
    }

    /** Picks the date range from..to (days from today) in PoSearch's SublimePicker. */
    static void pickRange(PoSearch search, int from, int to) {
        search.findViewById(R.id.btnDateRange).performClick();
        // The click shows the picker through a fragment transaction; idling commits it so
        // findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        SublimePickerFragment picker = (SublimePickerFragment) search.getSupportFragmentManager().findFragmentByTag("SUBLIME_PICKER");
        List<View> views = new ArrayList<>();
        // Gathers the picker's whole view tree depth-first, so its DatePickers are met in layout
        // order.
        collect(picker.mSublimePicker, views);
        int n = 0;
        for (View v : views) {
            if (!(v instanceof DatePicker)) continue;
            // The first DatePicker found gets the start day and every later one gets the end day.
            // DatePicker months run from 0 to 11, so LocalDate's month is lowered by one.
            LocalDate day = LocalDate.now().plusDays(n++ == 0 ? from : to);
            ((DatePicker) v).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        }
        // Presses the view whose text is the platform's OK string, and then idles so the picker's
        // result is applied.
        view(picker.mSublimePicker, search.getString(android.R.string.ok)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickDate(FragmentActivity a, LocalDate day) {
        DatePickerDialog d = (DatePickerDialog) dialog(a, R.id.btnAuditDate, "AuditDate");
        // DatePickerDialog also takes 0-based months, so May (5) is passed as 4.
        d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void pickTime(FragmentActivity a, int hour, int minute) {
        TimePickerDialog d = (TimePickerDialog) dialog(a, R.id.btnAuditTime, "AuditTime");
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens a date or time dialog fragment through its button and returns the fragment's Dialog so
     * it can be set directly.
     */
    static Dialog dialog(FragmentActivity a, int buttonId, String tag) {
        a.findViewById(buttonId).performClick();
        // DialogFragment.show commits its transaction later, so without idling findFragmentByTag
        // would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types the style once the form's styles are loaded, and waits for its POs. */
    static void style(Activity a, String style) {
        EditText actvStyle = a.findViewById(R.id.actvStyle);
        // The first settle waits for the style list before typing, and the second waits for the
        // POs the typed style loads.
        settle();
        actvStyle.setText(style);
        settle();
    }

    static AlertDialog choices(Activity a, int buttonId) {
        a.findViewById(buttonId).performClick();
        // getLatestAlertDialog returns the alert dialog created last, which is the one the click
        // just showed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the dialog's button; its listener runs on the main looper. */
    static void choose(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // The button's listener runs on the main looper, so idling applies the choice before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertSchedule(Activity a, String message) {
        a.findViewById(R.id.btnSchedule).performClick();
        assertEquals(message, toast());
        // A refused attempt must leave the schedule button enabled for the next try.
        assertTrue(a.findViewById(R.id.btnSchedule).isEnabled());
    }

    /** Waits until the latest progress box is gone. */
    static void settle() {
        // Before any dialog exists getLatestDialog is null, and instanceof on null is false, so
        // the wait ends at once.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressBox) || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Adds v and then, recursively, each of its children, which gives the tree in depth-first
     * pre-order.
     */
    static void collect(View v, List<View> views) {
        views.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), views);
    }
}
