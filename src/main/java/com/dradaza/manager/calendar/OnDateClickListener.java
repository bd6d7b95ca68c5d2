/*
 * Tap and long-press callbacks for a calendar date, each receiving that Date.
 */
package com.dradaza.manager.calendar;

import java.util.Date;

public interface OnDateClickListener {
    void onClick(Date date);
    void onLongClick(Date date);
}
