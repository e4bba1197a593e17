/*
 * Serializable record of an application's id, name and value strings, exposed through getters and
 * without any setters.
 */
package com.quameto.android.pos.model.identification;

import java.io.Serializable;

/**
 * Application found on the device.
 */
public class PHApp implements Serializable {

    String id;
    String name;
    String value;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
