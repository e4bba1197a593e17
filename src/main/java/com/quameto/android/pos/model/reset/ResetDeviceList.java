/*
 * Keeps the devices of one reset session in a map keyed by Utils.md5 of each device's MAC, along
 * with session values such as code, pin, sim, sd, start time, a full-clean flag and a selected
 * source device. addDevice inserts or replaces entries under that key, and setSource looks up the
 * same hash, so a source can only be found after a device with the identical MAC string has been
 * added. reset() clears the map, the source, code and pin, but leaves id, name, description, sim,
 * sd, startTime, full_clean and the tag unchanged.
 */
package com.quameto.android.pos.model.reset;

import android.util.Log;

import com.quameto.android.pos.utils.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ResetDeviceList {
    /**
     * Two devices with the same MAC string share one entry, and the one added later wins.
     */
    private Map<String, ResetDevice> list = new HashMap<String, ResetDevice>();

    private String id, name, description;
    private int current_idevice_tag = 0;

    String sim,sd, code, pin;

    private ResetDevice sourceSelected;
    /**
     * Starts at -1 and keeps that value until setStartTime is called.
     */
    private long startTime = -1;

    private boolean full_clean = false;

    public ResetDeviceList() {
    }
    /**
     * A device whose MAC is null is silently dropped. When the key already exists, the new device
     * replaces the old entry but first takes the old entry's non-null model and manufacturer, even
     * over its own values; for example, an old model "A" and a new model "B" are stored as "A".
     */
    public void addDevice(ResetDevice d) {
        if(d.getMac() != null){
            Log.i("addDevice", d.getMac());
            String key = Utils.md5(d.getMac());
            if(list.containsKey(key)){
                ResetDevice existing = list.get(key);
                if (existing.getModel() != null)
                    d.setModel(existing.getModel());
                if (existing.getManufacturer() != null)
                    d.setManufacturer(existing.getManufacturer());
            }
            list.put(key, d);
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
     * Returns the HashMap's live values view in no fixed order, so later addDevice or reset calls
     * show up through it.
     */
    public Collection<ResetDevice> getDevices() {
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
    public ResetDevice getSource() {
        return sourceSelected;
    }
    public long getStartTime() {
        return startTime;
    }
    public boolean isFull_clean() {
        return full_clean;
    }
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
    public void setSource(String mac_value) {
        Log.i("MDeviceList", "setSource: " + mac_value);
        // If no added device has this MAC, the source becomes null.
        sourceSelected = list.get(Utils.md5(mac_value));
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
