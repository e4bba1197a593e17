/*
 * Serializable record of one event attendee: a name, an email, and two integer codes, relationship
 * and type, kept with plain accessors.
 */
package com.quameto.android.pos.model.socket;

import java.io.Serializable;

public class EventAttendees implements Serializable {
    String name;
    String email;
    /**
     * Both integer codes are stored exactly as given, and no range is enforced.
     */
    int relationship;
    int type;          // --TYPE_OPTIONAL = 2, --TYPE_REQUIRED = 1, --TYPE_RESOURCE = 3

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public int getRelationship() {
        return relationship;
    }

    public int getType() {
        return type;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRelationship(int relationship) {
        this.relationship = relationship;
    }

    public void setType(int type) {
        this.type = type;
    }
}
