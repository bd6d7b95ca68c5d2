/*
 * Single click callback receiving a Date, with no long-press variant, unlike OnDateClickListener.
 */
package com.dradaza.manager.calendar;

import java.util.Date;

public interface OnMonthBellowEventsDateClickListener {
    void onClick(Date date);
}
