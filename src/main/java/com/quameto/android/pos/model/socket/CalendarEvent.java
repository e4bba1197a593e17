/*
 * Serializable record of one calendar event: its id, title, location, start and end as long
 * values, and lists of instances, attendees and reminders. The lists start empty, but the setters
 * store whatever list is passed, including null, and the getters return the stored list itself, so
 * a caller that changes it changes this event.
 */
package com.quameto.android.pos.model.socket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalendarEvent implements Serializable {

    String _id;
    String title;
    String location;
    long dtstart;
    long dtend;
    /**
     * Java serialization of an event succeeds only if every element in these lists is Serializable
     * too; EventAttendees and EventReminders both are.
     */
    List<EventInstance> instances = new ArrayList<>();
    List<EventAttendees> attendees = new ArrayList<>();
    List<EventReminders> reminders = new ArrayList<>();

    public List<EventAttendees> getAttendees() {
        return attendees;
    }

    public long getDtend() {
        return dtend;
    }

    public long getDtstart() {
        return dtstart;
    }

    public List<EventInstance> getInstances() {
        return instances;
    }

    public String getLocation() {
        return location;
    }

    public List<EventReminders> getReminders() {
        return reminders;
    }

    public String getTitle() {
        return title;
    }

    public String get_id() {
        return _id;
    }

    public void setAttendees(List<EventAttendees> attendees) {
        this.attendees = attendees;
    }

    public void setDtend(long dtend) {
        this.dtend = dtend;
    }

    public void setDtstart(long dtstart) {
        this.dtstart = dtstart;
    }

    public void setInstances(List<EventInstance> instances) {
        this.instances = instances;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setReminders(List<EventReminders> reminders) {
        this.reminders = reminders;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
