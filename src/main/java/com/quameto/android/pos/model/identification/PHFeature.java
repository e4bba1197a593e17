/*
 * Serializable name and value pair for a feature, read through getters with no setters.
 */
package com.quameto.android.pos.model.identification;

import java.io.Serializable;

/**
 * Feature reported by the device.
 */
public class PHFeature implements Serializable {

    String name;
    String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
