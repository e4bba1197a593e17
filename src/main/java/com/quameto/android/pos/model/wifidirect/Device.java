/*
 * Serializable holder for one Wi-Fi Direct peer: id, MAC, manufacturer, model, name and an active
 * flag, read and written through plain accessors, with the platform WifiP2pDevice kept alongside
 * but outside the serialized form.
 */
package com.quameto.android.pos.model.wifidirect;

import android.net.wifi.p2p.WifiP2pDevice;
import java.io.Serializable;

/**
 * Data of a WifiDirectDevice, kept apart so the Parcel can carry it serialized. The
 * WifiP2pDevice is not Serializable, so it does not cross the Parcel.
 */
public class Device implements Serializable {

    /**
     * The fields are package-private; a new instance has every String null, no raw device and
     * active false.
     */
    String id;
    String mac;
    String manufacturer;
    String model;
    String name;
    /**
     * Because this field is transient, Java serialization skips it, so after a copy is
     * deserialized getRawDevice returns null until setRawDevice is called again.
     */
    transient WifiP2pDevice rawDevice;
    boolean active;

    public String getId() {
        return id;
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

    public WifiP2pDevice getRawDevice() {
        return rawDevice;
    }

    public boolean isActive() {
        return active;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setRawDevice(WifiP2pDevice rawDevice) {
        this.rawDevice = rawDevice;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
