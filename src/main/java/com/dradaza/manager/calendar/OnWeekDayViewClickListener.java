/*
 * Tap and long-press callbacks that receive the date and time as strings rather than Date objects.
 */
package com.dradaza.manager.calendar;

public interface OnWeekDayViewClickListener {
    void onClick(String strDate, String strTime);
    void onLongClick(String strDate, String strTime);
}
