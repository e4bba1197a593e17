/*
 * Serializable parameter of id, tag, method and value. Every field has a setter, so one can be
 * built in code and filled before it is sent.
 */
package com.quameto.android.pos.model.identification;

import java.io.Serializable;

/**
 * One identification parameter, as read from the box or sent back with PHINFO_SAVE_INFO.
 */
public class PHParam implements Serializable {

    int id;
    String tag;
    String method;
    String value;

    public int getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * method can be set but has no getter here. It is not transient, so it is still written when
     * the object is serialized.
     */
    public void setMethod(String method) {
        this.method = method;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
