/*
 * Serializable record of one event reminder: a minutes value and a method code, both stored
 * without checks.
 */
package com.quameto.android.pos.model.socket;

import java.io.Serializable;

public class EventReminders implements Serializable {

    int minutes;
    int method;

    public int getMethod() {
        return method;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
}
