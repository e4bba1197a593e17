/*
 * Serializable attribute with an int id, a key, a name, its list of possible values and the chosen
 * one. Only selected has a setter, so the other fields stay as they were filled.
 */
package com.quameto.android.pos.model.identification;

import java.io.Serializable;
import java.util.List;

/**
 * Attribute the user can set, with its possible values and the one selected.
 */
public class PHAttr implements Serializable {

    int id;
    String key;
    String name;
    List<PHAttrValue> values;
    PHAttrValue selected;

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<PHAttrValue> getValues() {
        return values;
    }

    public PHAttrValue getSelected() {
        return selected;
    }

    /**
     * Stores the value without checking that it belongs to values; passing null clears the choice.
     */
    public void setSelected(PHAttrValue selected) {
        this.selected = selected;
    }
}
