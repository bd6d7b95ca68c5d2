/*
 * Draws a month grid, a week or a single day of the audits in AppConstants.eventList, and maps
 * taps back to what was drawn. One method, draw, does both the sizing and the painting: onMeasure
 * runs it with no canvas to learn the height, and onDraw runs it with the canvas. During painting,
 * every tappable rectangle is stored in alAreas, and the thing it stands for is stored at the same
 * index in alTargets. onTouchEvent looks a tap up in those two lists. The whole view is anchored
 * on cSelected, which move and select change before asking for a new layout and redraw.
 */
package com.dradaza.manager.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradaza.manager.AuditDashboard;
import com.dradaza.manager.AuditReport;
import com.dradaza.manager.CalendarMode;
import com.dradaza.manager.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Month, week or day view of the audits in AppConstants.eventList, drawn in onDraw. A date tap
 * selects the date and sends "CALENDAR_DATE_CLICK"; an event tap opens the audit as TabularMode's
 * audit buttons do; the header arrows move by month, week or day and load a newly reached month
 * through CalendarMode.GetAudits.
 */
public class CustomCalendar extends View {
    /**
     * MONTH and MONTH_EVENTS draw the same grid; MONTH_EVENTS also lists the selected day's audits
     * below it.
     */
    private static final int MONTH = 0, MONTH_EVENTS = 1, WEEK = 2, DAY = 3;

    private int iMode = MONTH;
    /**
     * The anchor of every mode: it fixes the month of the grid, the week shown from its Sunday,
     * and the single day. It starts at the current date and time.
     */
    private final Calendar cSelected = Calendar.getInstance();
    /**
     * Events are matched by equal strings in this format, so an event stored with any other date
     * pattern never shows. Today and the selected cell are also compared as these strings, so the
     * time of day is ignored.
     */
    private final SimpleDateFormat sdfEvent = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Only used to tell whether a new selection lies in a different month from the old one.
     */
    private final SimpleDateFormat sdfYearMonth = new SimpleDateFormat("yyyy-MM");
    private int iExtraDatesColor = Color.LTGRAY, iDatesColor = Color.DKGRAY, iWeekDayColor = Color.BLACK,
            iCurrentDateColor = Color.WHITE, iEventColor = Color.DKGRAY;
    private final TextPaint tpText = new TextPaint(Paint.ANTI_ALIAS_FLAG), tpTitle = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen density; every size below is written in dp and multiplied by this.
     */
    private final float fDp;
    // Tap areas of the last drawing, each with a date (Date), an event (EventModel) or a step (Integer).
    private final ArrayList<RectF> alAreas = new ArrayList<RectF>();
    /**
     * Filled only while painting, in step with alAreas, so index i in both lists always describes
     * the same tap area.
     */
    private final ArrayList<Object> alTargets = new ArrayList<Object>();

    public CustomCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        fDp = getResources().getDisplayMetrics().density;
    }

    public void showMonthView() { setMode(MONTH); }

    public void showMonthViewWithBelowEvents() { setMode(MONTH_EVENTS); }

    public void showWeekView() { setMode(WEEK); }

    public void showDayView() { setMode(DAY); }

    /**
     * requestLayout is needed as well as invalidate, because the height changes with the mode (for
     * example seven day lists in a week against one grid).
     */
    private void setMode(int iNewMode) {
        iMode = iNewMode;
        requestLayout();
        invalidate();
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot read, so callers must
     * pass a form such as "#rrggbb".
     */
    public void setExtraDatesOfMonthTextColor(String sColor) { iExtraDatesColor = Color.parseColor(sColor); invalidate(); }

    public void setDatesOfMonthTextColor(String sColor) { iDatesColor = Color.parseColor(sColor); invalidate(); }

    public void setWeekDayLayoutTextColor(String sColor) { iWeekDayColor = Color.parseColor(sColor); invalidate(); }

    public void setCurrentDateTextColor(String sColor) { iCurrentDateColor = Color.parseColor(sColor); invalidate(); }

    public void setEventCellTextColor(String sColor) { iEventColor = Color.parseColor(sColor); invalidate(); }

    /**
     * Keeps the audit as an event for its date (dd-MM-yyyy); a reload of the same audit replaces
     * the event it added before.
     */
    public void addEvent(String sDate, String sStartTime, String sEndTime, String sTitle, String sAuditResult, String sAuditCode, String sSampleSize, String sAuditStageText, String sBrand, String sVendor, String sPo,
                         String sSeason, String sStyle, String sOrderQty, String sStyleDetails, String sEtdRequired, String sAql, String sAuditStage, String sReportId, String sColor, String sSizeSpecs, int iDefectsAllowed,
                         String sLogo, String sStyleComments, String sAuditDate, String sAuditStatus, String sDeviceId) {
        // The loop runs backwards so that removing an entry does not skip the one after it. Every
        // event with the same code, in any letter case, is dropped.
        for (int i = AppConstants.eventList.size() - 1; i >= 0; i--) {
            if (AppConstants.eventList.get(i).getsAuditCode().equalsIgnoreCase(sAuditCode)) {
                AppConstants.eventList.remove(i);
            }
        }
        // No invalidate here; the new event shows at the next layout or draw.
        AppConstants.eventList.add(new EventModel(sDate, sStartTime, sEndTime, sTitle, sAuditResult, sAuditCode, sSampleSize, sAuditStageText, sBrand, sVendor, sPo,
                sSeason, sStyle, sOrderQty, sStyleDetails, sEtdRequired, sAql, sAuditStage, sReportId, sColor, sSizeSpecs, iDefectsAllowed,
                sLogo, sStyleComments, sAuditDate, sAuditStatus, sDeviceId));
    }

    @Override
    protected void onMeasure(int iWidthSpec, int iHeightSpec) {
        // The width is always the full size the parent offers, whatever the spec mode.
        int iWidth = MeasureSpec.getSize(iWidthSpec);
        // draw with a null canvas is a dry run that only adds up the height; resolveSize then fits
        // that height to the parent's spec.
        setMeasuredDimension(iWidth, resolveSize((int) draw(null, iWidth), iHeightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The tap lists are emptied before each paint, so they hold only the last drawing; the
        // measuring pass never adds to them.
        alAreas.clear();
        alTargets.clear();
        draw(canvas, getWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift acts. Returning true for every event keeps the rest of the gesture coming
        // to this view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Events are added after the date cell they sit in, so the last match wins.
            for (int i = alAreas.size() - 1; i >= 0; i--) {
                if (alAreas.get(i).contains(event.getX(), event.getY())) {
                    Object oTarget = alTargets.get(i);
                    if (oTarget instanceof EventModel) {
                        openAudit((EventModel) oTarget);
                    } else if (oTarget instanceof Date) {
                        select((Date) oTarget);
                        // The broadcast carries no extras; the chosen date is already in
                        // cSelected.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("CALENDAR_DATE_CLICK"));
                    } else {
                        // The only other targets are the header arrows' -1 and +1.
                        move((Integer) oTarget);
                    }
                    break;
                }
            }
        }
        return true;
    }

    private void move(int iStep) {
        Calendar cDate = (Calendar) cSelected.clone();
        if (iMode == WEEK) {
            // A week step moves seven days, so the week drawn from the new date's Sunday is the
            // next or previous week.
            cDate.add(Calendar.DAY_OF_MONTH, 7 * iStep);
        } else if (iMode == DAY) {
            cDate.add(Calendar.DAY_OF_MONTH, iStep);
        } else {
            // Moving to the 1st first makes a month step always land on the 1st; for example, 31
            // March with step -1 becomes 1 March and then 1 February.
            cDate.set(Calendar.DAY_OF_MONTH, 1);
            cDate.add(Calendar.MONTH, iStep);
        }
        select(cDate.getTime());
    }

    private void select(Date dDate) {
        // The old month is read before cSelected changes, so it can be compared with the new one.
        String sMonth = sdfYearMonth.format(cSelected.getTime());
        cSelected.setTime(dDate);
        // A change of month asks the host to load that month's audits, which means the view's
        // context must be a CalendarMode or the cast fails.
        if (!sMonth.equals(sdfYearMonth.format(dDate))) {
            ((CalendarMode) getContext()).GetAudits(sdfYearMonth.format(dDate));
        }
        // A new month can need a different number of grid rows, so the height must be measured
        // again.
        requestLayout();
        invalidate();
    }

    private void openAudit(EventModel objEvent) {
        // The context must be an Activity, because screens are started from it.
        Activity aHost = (Activity) getContext();
        String sImei = "";
        try {
            // If the phone-state permission is missing, the SecurityException leaves the id empty.
            sImei = ((TelephonyManager) aHost.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {}

        String sStatus = objEvent.getAuditStatus();
        // The device check comes first but never blocks status Y. An audit that has a device id
        // and was scheduled on another phone cannot be opened unless its report is ready.
        if (!objEvent.getDeviceId().equalsIgnoreCase("") && !objEvent.getDeviceId().equalsIgnoreCase(sImei) && !sStatus.equalsIgnoreCase("Y")) {
            Toast.makeText(aHost, "Sorry, You cannot conduct selected Audit on this Phone." +
                    " Please use the same phone which was used for Scheduling.", Toast.LENGTH_LONG).show();
        } else if (sStatus.equalsIgnoreCase("Y")) {
            Intent objIntent = new Intent(aHost, AuditReport.class);
            objIntent.putExtra("AuditCode", objEvent.getsAuditCode());
            aHost.startActivity(objIntent);
        } else if (sStatus.equalsIgnoreCase("C")) {
            Toast.makeText(aHost, "Audit completed, wait for report sync.", Toast.LENGTH_LONG).show();
            // Status C means the audit is done but not yet synced, so only a sync is started.
            Common.syncAudits(aHost.getBaseContext(), aHost);
        } else {
            Intent objIntent = new Intent(aHost, AuditDashboard.class);
            objIntent.putExtra("AuditCode", objEvent.getsAuditCode());
            objIntent.putExtra("AuditDate", objEvent.getsAuditDate());
            aHost.startActivity(objIntent);
            // Any other status opens the dashboard and also starts a sync.
            Common.syncAudits(aHost.getBaseContext(), aHost);
        }
    }

    /**
     * Lays out the current view at the given width and returns its height; draws it too when a
     * canvas is given, recording the tap areas.
     */
    private float draw(Canvas canvas, float fWidth) {
        // fY is the running top edge; each section adds its height to it and the final value is
        // the view's height.
        float fPad = 8 * fDp, fHeader = 44 * fDp, fY;
        Calendar cDay = (Calendar) cSelected.clone();

        String sTitle;
        if (iMode == WEEK) {
            // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so adding SUNDAY minus today goes
            // back to that week's Sunday; a Wednesday (4) moves back three days.
            cDay.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - cDay.get(Calendar.DAY_OF_WEEK));
            Calendar cLast = (Calendar) cDay.clone();
            cLast.add(Calendar.DAY_OF_MONTH, 6);
            sTitle = new SimpleDateFormat("d MMM").format(cDay.getTime()) + " - " + new SimpleDateFormat("d MMM yyyy").format(cLast.getTime());
        } else if (iMode == DAY) {
            sTitle = new SimpleDateFormat("d MMMM yyyy").format(cDay.getTime());
        } else {
            sTitle = new SimpleDateFormat("MMMM yyyy").format(cDay.getTime());
        }
        text(canvas, "<", fPad, fHeader * 0.65f, 20, iWeekDayColor, true, Paint.Align.LEFT);
        text(canvas, sTitle, fWidth / 2, fHeader * 0.65f, 16, iWeekDayColor, true, Paint.Align.CENTER);
        text(canvas, ">", fWidth - fPad, fHeader * 0.65f, 20, iWeekDayColor, true, Paint.Align.RIGHT);
        // Each arrow's tap area is a header-high square at its end of the header, carrying the
        // step that move receives.
        area(canvas, 0, 0, fHeader, fHeader, -1);
        area(canvas, fWidth - fHeader, 0, fWidth, fHeader, 1);
        fY = fHeader;

        // A week is seven day lists, starting on that Sunday, stacked one under another.
        if (iMode == WEEK) {
            for (int i = 0; i < 7; i++) {
                fY = dayEvents(canvas, cDay.getTime(), fY, fWidth);
                cDay.add(Calendar.DAY_OF_MONTH, 1);
            }
            return fY;
        }
        if (iMode == DAY) {
            return dayEvents(canvas, cDay.getTime(), fY, fWidth);
        }

        // The month grid starts on the Sunday before the 1st and runs to the end of the month's last week.
        int iMonth = cDay.get(Calendar.MONTH);
        cDay.set(Calendar.DAY_OF_MONTH, 1);
        // The same Sunday shift is applied to the 1st; if the 1st is a Tuesday, the grid opens two
        // days earlier, with days of the previous month.
        cDay.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - cDay.get(Calendar.DAY_OF_WEEK));
        float fCell = fWidth / 7, fCellHeight = 88 * fDp;
        SimpleDateFormat sdfWeekDay = new SimpleDateFormat("EEE");
        Calendar cWeekDay = (Calendar) cDay.clone();
        // The weekday names come from the grid's first row, so they always start at Sunday, in the
        // locale's short names.
        for (int i = 0; i < 7; i++) {
            text(canvas, sdfWeekDay.format(cWeekDay.getTime()), fCell * i + fCell / 2, fY + 20 * fDp, 12, iWeekDayColor, true, Paint.Align.CENTER);
            cWeekDay.add(Calendar.DAY_OF_MONTH, 1);
        }
        fY += 30 * fDp;

        String sToday = sdfEvent.format(new Date()), sSelected = sdfEvent.format(cSelected.getTime());
        // A row is always drawn before the month is tested. Rows continue until the day after a
        // finished row falls outside the month, so the last row ends on a Saturday, possibly in
        // the next month.
        do {
            for (int i = 0; i < 7; i++) {
                float fLeft = fCell * i;
                String sDate = sdfEvent.format(cDay.getTime());
                // The date area goes in before its event bars, so in onTouchEvent's backward
                // search a bar wins over its cell.
                area(canvas, fLeft, fY, fLeft + fCell, fY + fCellHeight, cDay.getTime());

                if (canvas != null && sDate.equals(sSelected)) {
                    pFill.setColor(Color.parseColor("#eeeeee"));
                    canvas.drawRect(fLeft, fY, fLeft + fCell, fY + fCellHeight, pFill);
                }
                // Days from the previous or next month use the lighter colour.
                int iColor = (cDay.get(Calendar.MONTH) == iMonth ? iDatesColor : iExtraDatesColor);
                if (canvas != null && sDate.equals(sToday)) {
                    pFill.setColor(Color.parseColor("#1e5a9c"));
                    canvas.drawCircle(fLeft + fCell / 2, fY + 12 * fDp, 11 * fDp, pFill);
                    iColor = iCurrentDateColor;
                }
                text(canvas, String.valueOf(cDay.get(Calendar.DAY_OF_MONTH)), fLeft + fCell / 2, fY + 17 * fDp, 13, iColor, false, Paint.Align.CENTER);

                ArrayList<EventModel> alEvents = events(sDate);
                // At most three bars, 16dp apart from 28dp below the cell top; the third spans
                // 60dp to 74dp, which leaves the bottom of the 88dp cell for the "+n" line.
                for (int j = 0; j < alEvents.size() && j < 3; j++) {
                    float fEventY = fY + (28 + 16 * j) * fDp;
                    bar(canvas, alEvents.get(j), fLeft + 2 * fDp, fEventY, fEventY + 14 * fDp);
                    if (canvas != null) {
                        tpText.setTextSize(10 * fDp);
                        tpText.setFakeBoldText(false);
                        // The name starts 6dp into the cell, so cutting it at the cell width less
                        // 9dp leaves a 3dp margin on the right.
                        String sName = TextUtils.ellipsize(title(alEvents.get(j)), tpText, fCell - 9 * fDp, TextUtils.TruncateAt.END).toString();
                        text(canvas, sName, fLeft + 6 * fDp, fEventY + 11 * fDp, 10, iEventColor, false, Paint.Align.LEFT);
                    }
                    area(canvas, fLeft, fEventY, fLeft + fCell, fEventY + 14 * fDp, alEvents.get(j));
                }
                if (alEvents.size() > 3) {
                    // Counts the hidden events; five events on a day show three bars and "+2".
                    text(canvas, "+" + (alEvents.size() - 3), fLeft + 3 * fDp, fY + fCellHeight - 3 * fDp, 10, iEventColor, true, Paint.Align.LEFT);
                }
                cDay.add(Calendar.DAY_OF_MONTH, 1);
            }
            fY += fCellHeight;
        } while (cDay.get(Calendar.MONTH) == iMonth);

        if (iMode == MONTH_EVENTS) {
            // The selected day's list goes under the grid after one pad, and its height is added
            // to the total.
            fY = dayEvents(canvas, cSelected.getTime(), fY + fPad, fWidth);
        }
        return fY;
    }

    /**
     * The list of one day's events under its date: times, then the whole title wrapped.
     */
    private float dayEvents(Canvas canvas, Date dDay, float fY, float fWidth) {
        float fPad = 8 * fDp;
        String sDate = sdfEvent.format(dDay);
        // The heading is the day's dd-MM-yyyy key rewritten in the long weekday pattern.
        text(canvas, GlobalMethods.convertDate(sDate, sdfEvent, new SimpleDateFormat("EEEE, d MMMM yyyy")), fPad, fY + 20 * fDp, 14, iWeekDayColor, true, Paint.Align.LEFT);
        fY += 30 * fDp;

        ArrayList<EventModel> alEvents = events(sDate);
        for (EventModel objEvent : alEvents) {
            tpTitle.setTextSize(13 * fDp);
            tpTitle.setColor(iEventColor);
            // The title starts three pads in, so the wrap width leaves one pad on the right;
            // Math.max keeps the width at least one pixel on a very narrow view.
            StaticLayout slTitle = new StaticLayout(title(objEvent), tpTitle, Math.max(1, (int) (fWidth - 4 * fPad)), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            // The block is an 18dp time line plus every wrapped line of the title; the colour bar
            // spans all of it.
            float fBottom = fY + 18 * fDp + slTitle.getHeight();

            bar(canvas, objEvent, fPad, fY, fBottom);
            text(canvas, objEvent.getStrStartTime() + " - " + objEvent.getStrEndTime(), 3 * fPad, fY + 13 * fDp, 12, iExtraDatesColor, false, Paint.Align.LEFT);
            if (canvas != null) {
                canvas.save();
                canvas.translate(3 * fPad, fY + 18 * fDp);
                slTitle.draw(canvas);
                canvas.restore();
            }
            // The whole width of the block is the tap area, not just its text.
            area(canvas, 0, fY, fWidth, fBottom, objEvent);
            fY = fBottom + fPad;
        }
        if (alEvents.isEmpty()) {
            // With no audits, a placeholder line still gives the day some height.
            text(canvas, "No Audits", 3 * fPad, fY + 14 * fDp, 13, iExtraDatesColor, false, Paint.Align.LEFT);
            fY += 24 * fDp;
        }
        return fY + fPad;
    }

    /**
     * Scans the whole shared list on every call. It runs once per grid cell in both the sizing
     * pass and the painting pass.
     */
    private ArrayList<EventModel> events(String sDate) {
        ArrayList<EventModel> alEvents = new ArrayList<EventModel>();
        for (EventModel objEvent : AppConstants.eventList) {
            if (objEvent.getStrDate().equals(sDate)) {
                alEvents.add(objEvent);
            }
        }
        return alEvents;
    }

    private String title(EventModel objEvent) {
        // Titles are stored as HTML, so tags and entities are turned into plain text before
        // measuring and drawing.
        return Html.fromHtml(objEvent.getStrName()).toString();
    }

    /**
     * The audit's colour mark; grey for an audit with no result yet, as in TabularMode.
     */
    private void bar(Canvas canvas, EventModel objEvent, float fLeft, float fTop, float fBottom) {
        if (canvas != null) {
            // An audit with an empty result is grey; any other takes the colour string saved with
            // the audit, which must parse.
            pFill.setColor(Color.parseColor(objEvent.getAuditResult().equalsIgnoreCase("") ? "#cccccc" : objEvent.getsColor()));
            canvas.drawRect(fLeft, fTop, fLeft + 3 * fDp, fBottom, pFill);
        }
    }

    private void text(Canvas canvas, String sText, float fX, float fY, int iSize, int iColor, boolean bBold, Paint.Align aAlign) {
        if (canvas != null) {
            tpText.setTextSize(iSize * fDp);
            tpText.setColor(iColor);
            tpText.setFakeBoldText(bBold);
            tpText.setTextAlign(aAlign);
            canvas.drawText(sText, fX, fY, tpText);
            // Alignment goes back to LEFT, because the same paint is used for measuring in
            // ellipsize and by later calls that do not set it.
            tpText.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * Without a canvas nothing is recorded, which keeps the sizing pass out of the tap lists.
     */
    private void area(Canvas canvas, float fLeft, float fTop, float fRight, float fBottom, Object oTarget) {
        if (canvas != null) {
            alAreas.add(new RectF(fLeft, fTop, fRight, fBottom));
            alTargets.add(oTarget);
        }
    }
}
