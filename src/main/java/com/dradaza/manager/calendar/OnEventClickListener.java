/*
 * Tap and long-press callbacks for an event; neither one receives which event was touched.
 */
package com.dradaza.manager.calendar;

public interface OnEventClickListener {
    void onClick();
    void onLongClick();
}
