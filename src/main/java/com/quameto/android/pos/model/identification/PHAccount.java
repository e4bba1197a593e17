/*
 * Serializable record of an account's name and type, with getters and no setters.
 */
package com.quameto.android.pos.model.identification;

import java.io.Serializable;

/**
 * Account found on the device.
 */
public class PHAccount implements Serializable {

    String name;
    String type;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
