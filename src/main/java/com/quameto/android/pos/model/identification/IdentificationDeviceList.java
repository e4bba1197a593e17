/*
 * Collects IdentificationDevice records keyed by Utils.md5 of their MAC, alongside per-session
 * values and one selected source device. addDevice stores or replaces an entry under that key, and
 * setSource looks a device up with the same key. So setSource only finds a device added earlier
 * and not cleared since. After reset, or for an unknown MAC, getSource returns null.
 */
package com.quameto.android.pos.model.identification;

import android.util.Log;

import com.quameto.android.pos.utils.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class IdentificationDeviceList {

    /**
     * One entry per distinct MAC, because the key is the md5 of the MAC string.
     */
    private Map<String, IdentificationDevice> list = new HashMap<>();
    String code;
    String pin;
    String sim;
    String sd;
    private IdentificationDevice sourceSelected;
    private String name;
    private String id;
    private String description;
    private int current_idevice_tag = 0;
    /**
     * -1 marks that no start time has been set yet.
     */
    private long startTime = -1;

    /**
     * A device whose MAC is null is dropped without notice. When the MAC is already present, the
     * new device replaces the old entry but first takes the old model and manufacturer wherever
     * those are non-null. For example, old model X with new model Y is stored as X, and old model
     * null with new model Y stays Y.
     */
    public void addDevice(IdentificationDevice device) {
        if (device.getMac()!=null) {
            Log.i("addDevice",device.getMac());
            String key = Utils.md5(device.getMac());
            if (list.containsKey(key)) {
                IdentificationDevice found_dev = list.get(key);
                if (found_dev.getModel()!=null) {
                    device.setModel(found_dev.getModel());
                }
                if (found_dev.getManufacturer()!=null) {
                    device.setManufacturer(found_dev.getManufacturer());
                }
            }
            list.put(key, device);
        }
    }

    public String getCode() {
        return code;
    }

    public int getCurrent_idevice_tag() {
        return current_idevice_tag;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the map's live values view, so later adds and reset show through it; iteration order
     * is not defined.
     */
    public Collection<IdentificationDevice> getDevices() {
        return list.values();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPin() {
        return pin;
    }

    public String getSd() {
        return sd;
    }

    public String getSim() {
        return sim;
    }


    public IdentificationDevice getSource() {
        return sourceSelected;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Only the selection, code, pin and devices are cleared; sim, sd, name, id, description, the
     * tag and the start time keep their values.
     */
    public void reset() {
        Log.i("MDeviceList", "reset()");
        sourceSelected = null;
        code = null;
        pin = null;
        list.clear();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCurrent_idevice_tag(int current_idevice_tag) {
        this.current_idevice_tag = current_idevice_tag;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setSd(String sd) {
        this.sd = sd;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    /**
     * When no device was added with this MAC, the selection becomes null.
     */
    public void setSource(String mac) {
        Log.i("MDeviceList", "setSource: " + mac);
        sourceSelected = list.get(Utils.md5(mac));
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
