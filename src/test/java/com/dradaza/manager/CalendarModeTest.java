/*
 * Robolectric tests drive the calendar screen that opens from the auditor's dashboard. They check
 * what the custom calendar view draws in month, week and day modes, and what a tap on it does.
 * `calendarMode` reaches the screen and waits for audit S104233 to be in `AppConstants.eventList`.
 * `drawn` renders the `CustomCalendar` onto a canvas that records each text it draws, `find` picks
 * one of those texts, and `tap` touches the view near where that text was drawn. `pick` switches
 * the view through the popup menu. The second test also changes an audit on the fake server and
 * broadcasts `REFRESH_DATA` to check that the event list is reloaded in place.
 */
package com.dradaza.manager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradaza.manager.calendar.AppConstants;
import com.dradaza.manager.calendar.CustomCalendar;
import com.dradaza.manager.calendar.EventModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalendarModeTest extends AppTest {
    /** A text the calendar drew: what, where and in which colour. */
    record Drawn(String text, float x, float y, int color) {}

    /** CalendarMode from the app's start: the auditor's footer icon, then TabularMode's view switch. */
    static CalendarMode calendarMode() {
        Dashboard dashboard = loginAsAuditor();
        dashboard.findViewById(R.id.ivAuditorMode).performClick();
        TabularMode tabular = next(dashboard, TabularMode.class);
        tabular.findViewById(R.id.sView).performClick();
        CalendarMode calendar = next(tabular, CalendarMode.class);
        // The calendar's events arrive after the screen opens, so the test waits for S104233 to
        // appear. It then runs 300 ms of main-looper work so posted layout and drawing steps are
        // done before anything is drawn or tapped.
        waitFor(() -> event("S104233") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return calendar;
    }

    static EventModel event(String code) {
        // This is a linear scan that returns the first event with the code, or null if none has
        // it. Every event must have a non-null audit code, because `equals` is called on it.
        for (EventModel e : AppConstants.eventList) if (e.getsAuditCode().equals(code)) return e;
        return null;
    }

    /** Draws the calendar as the screen would and answers the texts drawn. */
    static List<Drawn> drawn(CustomCalendar calendar) {
        List<Drawn> texts = new ArrayList<>();
        // The bitmap height is at least 1 because `createBitmap` rejects a height of zero, and a
        // view not yet laid out can report zero. Only the four-argument `drawText(String, float,
        // float, Paint)` is overridden, so text drawn through other overloads is not recorded. The
        // paint colour is read at call time because one `Paint` may be reused with different
        // colours.
        calendar.draw(new Canvas(Bitmap.createBitmap(calendar.getWidth(), Math.max(1, calendar.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(new Drawn(text, x, y, paint.getColor()));
            }
        });
        return texts;
    }

    static Drawn find(List<Drawn> texts, String text) {
        for (Drawn d : texts) if (d.text().equals(text)) return d;
        return null;
    }

    static void tap(CustomCalendar calendar, Drawn at) {
        // A single `ACTION_UP` is sent, with no down event, 2 px right of and 4 px above the
        // text's baseline so that it lands on the glyphs. For example, text drawn at (100, 200) is
        // tapped at (102, 196).
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x() + 2, at.y() - 4, 0));
    }

    static void pick(CalendarMode calendar, int item) {
        calendar.findViewById(R.id.ivCalendarView).performClick();
        // The listener is taken from the most recent popup and called with the item looked up by
        // id. The click on `ivCalendarView` must have created that popup first, or the shadow
        // lookup finds none.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item));
    }

    @Test
    public void monthWeekAndDayViewsShowTheAuditsAndOpenOne() {
        CalendarMode calendar = calendarMode();
        CustomCalendar cCalendar = calendar.findViewById(R.id.cCalendar);
        List<Drawn> month = drawn(cCalendar);
        // Index 1 depends on the calendar's drawing order: the second text drawn is expected to be
        // the month header.
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(new Date()), month.get(1).text());
        // "09:00 - 11:00" is the time slot of S104233, the audit that the tap below opens.
        assertTrue(find(month, "09:00 - 11:00") != null);

        pick(calendar, R.id.miWeek);
        List<Drawn> week = drawn(cCalendar);
        // In week mode the header shows a range, so it contains " - ".
        assertTrue(week.get(1).text().contains(" - "));
        assertTrue(find(week, "09:00 - 11:00") != null);

        pick(calendar, R.id.miDay);
        List<Drawn> day = drawn(cCalendar);
        assertEquals(new SimpleDateFormat("d MMMM yyyy").format(new Date()), day.get(1).text());

        tap(cCalendar, find(day, "09:00 - 11:00"));
        // A request code of -1 shows that the audit screen was started without asking for a
        // result.
        assertEquals(-1, shadowOf(calendar).peekNextStartedActivityForResult().requestCode);
        AuditDashboard audit = next(calendar, AuditDashboard.class);
        assertEquals("S104233", ((TextView) audit.findViewById(R.id.tvAuditCode)).getText().toString());
    }

    @Test
    public void aDateTapScrollsToItsAuditsAndARefreshKeepsOneEventPerAudit() throws Exception {
        CalendarMode calendar = calendarMode();
        CustomCalendar cCalendar = calendar.findViewById(R.id.cCalendar);
        ScrollView svContents = calendar.findViewById(R.id.svContents);
        assertEquals(0, svContents.getScrollY());

        String today = new SimpleDateFormat("d").format(new Date());
        // Today's day number may be drawn more than once, for instance in an adjacent month's
        // cells. Only the copies drawn in white are tapped.
        for (Drawn d : drawn(cCalendar)) if (d.text().equals(today) && d.color() == Color.WHITE) tap(cCalendar, d);
        // Two seconds of looper time let the delayed smooth scroll begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A frame drawn, so the smooth scroll takes effect.
        calendar.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        assertTrue(svContents.getScrollY() > 0);

        // A sync refresh after S104233 was re-scheduled on the server.
        int events = AppConstants.eventList.size();
        // The server's stored audit is changed in place, so the next sync returns the new start
        // time.
        server.server().db().getJSONObject("audits").getJSONObject("S104233").put("time", "13:00");
        LocalBroadcastManager.getInstance(calendar).sendBroadcast(new Intent("REFRESH_DATA"));
        waitFor(() -> event("S104233").getStrStartTime().equals("13:00"));
        // An unchanged count means the refresh replaced S104233's event rather than adding a
        // second one.
        assertEquals(events, AppConstants.eventList.size());
    }
}
