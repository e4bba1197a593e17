/*
 * Collects IOSDemoDevice records keyed by Utils.md5 of their MAC, with per-session values, a
 * full_clean flag and one selected source device. addDevice stores entries under that key, and
 * setSource looks one up with the same key. So a source can only be selected after its device was
 * added, and it is lost on reset.
 */
package com.quameto.android.pos.model.iosdemo;

import android.util.Log;

import com.quameto.android.pos.utils.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class IOSDemoDeviceList {

    /**
     * At most one device per MAC, since the key is the md5 of the MAC string.
     */
    private Map<String, IOSDemoDevice> list = new HashMap<>();
    String code;
    String pin;
    String sim;
    String sd;
    private IOSDemoDevice sourceSelected;
    private String name;
    private String id;
    private String description;
    private int current_idevice_tag = 0;
    /**
     * -1 means setStartTime has not been called.
     */
    private long startTime = -1;
    /**
     * false by default; reset does not clear it.
     */
    private boolean full_clean = false;

    /**
     * Devices with a null MAC are skipped. For a MAC already present, the incoming device replaces
     * the old one after inheriting any non-null model and manufacturer from it. For example, old
     * manufacturer A and new manufacturer B leaves A stored, while old manufacturer null keeps B.
     */
    public void addDevice(IOSDemoDevice device) {
        if (device.getMac()!=null) {
            Log.i("addDevice",device.getMac());
            String key = Utils.md5(device.getMac());
            if (list.containsKey(key)) {
                IOSDemoDevice found_dev = list.get(key);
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
     * The values view is backed by the map, so it reflects later adds and reset, and its order is
     * unspecified.
     */
    public Collection<IOSDemoDevice> getDevices() {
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


    public IOSDemoDevice getSource() {
        return sourceSelected;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isFull_clean() {
        return full_clean;
    }

    /**
     * Clears only the selection, code, pin and devices; sim, sd, name, id, description, the tag,
     * the start time and full_clean survive.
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

    public void setFull_clean(boolean full_clean) {
        this.full_clean = full_clean;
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
     * An unknown MAC sets the selection to null rather than keeping the previous one.
     */
    public void setSource(String mac) {
        Log.i("MDeviceList", "setSource: " + mac);
        sourceSelected = list.get(Utils.md5(mac));
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
