/*
 * Plain holder for a progress report about one device. It carries id and device strings, the MAC,
 * an active flag and five lists of PH entries, a subset of what IdentificationDevice holds. It has
 * no phaccounts list and is neither Parcelable nor Serializable. It travels as the data of an
 * IdentificationProgressEvent, and every field stays null or false until its setter runs.
 */
package com.quameto.android.pos.model.identification;

import java.util.ArrayList;

public class IdentificationProgressData {

    private String description;
    private String device;
    private String device_id;
    private String id;
    private String mac;
    private boolean active;
    /**
     * Lists are package-private and stored as given, so each getter hands back the same list
     * object the setter received.
     */
    ArrayList<PHParam> phparams;
    ArrayList<PHApp> phapps;
    ArrayList<PHAttr> phattr;
    /**
     * otherparams uses PHParam, the same element type as phparams, so both lists accept the same
     * entries.
     */
    ArrayList<PHParam> otherparams;
    ArrayList<PHFeature> phfeatures;


    public String getDescription() {
        return description;
    }

    public String getDevice() {
        return device;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public ArrayList<PHParam> getOtherparams() {
        return otherparams;
    }

    public ArrayList<PHApp> getPhapps() {
        return phapps;
    }

    public ArrayList<PHAttr> getPhattr() {
        return phattr;
    }

    public ArrayList<PHFeature> getPhfeatures() {
        return phfeatures;
    }

    public ArrayList<PHParam> getPhparams() {
        return phparams;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setOtherparams(ArrayList<PHParam> otherparams) {
        this.otherparams = otherparams;
    }

    public void setPhapps(ArrayList<PHApp> phapps) {
        this.phapps = phapps;
    }

    public void setPhattr(ArrayList<PHAttr> phattr) {
        this.phattr = phattr;
    }

    public void setPhfeatures(ArrayList<PHFeature> phfeatures) {
        this.phfeatures = phfeatures;
    }

    public void setPhparams(ArrayList<PHParam> phparams) {
        this.phparams = phparams;
    }
}
