/*
 * Callback that receives a whole ArrayList of EventModel objects in one call.
 */
package com.dradaza.manager.calendar;

import java.util.ArrayList;

public interface GetEventListListener {
    void eventList(ArrayList<EventModel> eventList);
}
