/*
 * Serializable holder for one multimedia device: id, IMEI, MAC, manufacturer, model, name and
 * serial as Strings, plus an active flag, each read and written through a plain getter or setter
 * with no checks.
 */
package com.quameto.android.pos.model.multimedia;

import java.io.Serializable;

/**
 * Data of a MultimediaDevice, kept apart so the Parcel can carry it serialized.
 */
public class Device implements Serializable {

    /**
     * The fields are package-private, so code in this package can set them without the setters; a
     * new instance starts with every String null and active false.
     */
    String id;
    String imei;
    String mac;
    String manufacturer;
    String model;
    String name;
    String serial;
    /**
     * Default Java serialization writes this flag together with the Strings, so a serialized copy
     * keeps the same active state.
     */
    boolean active;

    public String getId() {
        return id;
    }

    public String getImei() {
        return imei;
    }

    public String getMac() {
        return mac;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getSerial() {
        return serial;
    }

    public boolean isActive() {
        return active;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
