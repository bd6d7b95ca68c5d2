package com.dradaza.manager.calendar;

import java.util.ArrayList;

/**
 * The events shown by CustomCalendar, shared with the screen that adds them.
 */
public class AppConstants {
    /**
     * A single list for the whole process. addEvent removes an audit's earlier entry by its code,
     * so each audit appears at most once.
     */
    public static ArrayList<EventModel> eventList = new ArrayList<EventModel>();
}
