/*
 * Serializable record of one calendar: a display name, a location, a time zone, and a HashMap from
 * string keys to its CalendarEvent objects.
 */
package com.quameto.android.pos.model.socket;

import java.io.Serializable;
import java.util.HashMap;

public class NewCalendarData implements Serializable {
    /**
     * Starts empty. getEvents returns this live map, so putting into it adds events here, and
     * setEvents replaces the map entirely, with null allowed.
     */
    HashMap<String, CalendarEvent> events = new HashMap<>();
    String location;
    String display_name;
    String time_zone;

    public String getDisplay_name() {
        return display_name;
    }

    public HashMap<String, CalendarEvent> getEvents() {
        return events;
    }

    public String getLocation() {
        return location;
    }

    public String getTime_zone() {
        return time_zone;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public void setEvents(HashMap<String, CalendarEvent> events) {
        this.events = events;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setTime_zone(String time_zone) {
        this.time_zone = time_zone;
    }
}
