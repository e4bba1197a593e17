/*
 * Holds one attribute value: an int id, a default text and language variants in value_en,
 * value_es, value_fr and value_pt. It implements Serializable, so it can go through Java
 * serialization, for instance inside a list written with Parcel.writeSerializable. The id is 0 and
 * each text is null until set.
 */
package com.quameto.android.pos.model.identification;

public class PHAttrValue implements java.io.Serializable {

    int id;
    String value;
    String value_en;
    String value_es;
    String value_fr;
    String value_pt;

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getValue_en() {
        return value_en;
    }

    public String getValue_es() {
        return value_es;
    }

    public String getValue_fr() {
        return value_fr;
    }

    public String getValue_pt() {
        return value_pt;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValue_en(String value_en) {
        this.value_en = value_en;
    }

    public void setValue_es(String value_es) {
        this.value_es = value_es;
    }

    public void setValue_fr(String value_fr) {
        this.value_fr = value_fr;
    }

    public void setValue_pt(String value_pt) {
        this.value_pt = value_pt;
    }
}
