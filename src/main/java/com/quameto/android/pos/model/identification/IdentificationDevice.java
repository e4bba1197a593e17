/*
 * Holds one device's identification record (text fields, two flags and six typed lists) and lets
 * it pass between Android components as a Parcelable. writeToParcel writes the fields in a fixed
 * sequence, and the Parcel constructor reads them back in exactly that sequence. CREATOR is the
 * entry point the platform uses to call that constructor. The lists travel through Java
 * serialization, so whatever they hold must be Serializable for the write to succeed. All fields
 * start as null or false with the no-argument constructor and are filled through the setters.
 */
package com.quameto.android.pos.model.identification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class IdentificationDevice implements Parcelable {

    /**
     * The Parcelable contract needs a public static field named CREATOR; the platform calls it to
     * rebuild single instances from a Parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator<IdentificationDevice> CREATOR = new Parcelable.Creator<IdentificationDevice>() {
        @Override
        public IdentificationDevice createFromParcel(Parcel in) {
            return new IdentificationDevice(in);
        }

        @Override
        public IdentificationDevice[] newArray(int size) {
            return new IdentificationDevice[size];
        }
    };
    public static final String TAG = "IdentificationDevice";
    private String description;
    private String device;
    private String grant;
    private boolean valid;
    private String id;
    private String device_id;
    private String model;
    private String manufacturer;
    private String mac;
    private String name;
    private String imei;
    private String install;
    private boolean active;
    /**
     * The list fields are package-private, so other classes in this package can reach them without
     * the getters.
     */
    ArrayList<PHParam> phparams;
    ArrayList<PHApp> phapps;
    ArrayList<PHAccount> phaccounts;
    ArrayList<PHAttr> phattr;
    ArrayList<PHParam> otherparams;
    ArrayList<PHFeature> phfeatures;

    public IdentificationDevice() {

    }

    /**
     * Every read must match writeToParcel position for position. Swapping two readString calls
     * silently puts values into the wrong fields. Swapping a string read with a byte read shifts
     * every later read. Booleans come back from one byte, where any nonzero value means true.
     */
    protected IdentificationDevice(Parcel in) {
        description = in.readString();
        device = in.readString();
        valid = in.readByte() != 0;
        id = in.readString();
        device_id = in.readString();
        model = in.readString();
        manufacturer = in.readString();
        mac = in.readString();
        name = in.readString();
        imei = in.readString();
        install = in.readString();
        active = in.readByte() != 0;
        // readSerializable yields a Serializable that is cast to a raw ArrayList, so the element
        // type is not checked here; a wrong element type only fails when an element is used. A
        // list written as null reads back as null. The read sequence is phparams, phapps,
        // phfeatures, phaccounts, phattr, otherparams.
        phparams = (ArrayList)in.readSerializable();
        phapps = (ArrayList)in.readSerializable();
        phfeatures = (ArrayList)in.readSerializable();
        phaccounts = (ArrayList)in.readSerializable();
        phattr = (ArrayList)in.readSerializable();
        otherparams = (ArrayList) in.readSerializable();
    }


    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getDescription() {
        return description;
    }

    public String getDevice() {
        return device;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getGrant() {
        return grant;
    }

    public String getId() {
        return id;
    }

    public String getImei() {
        return imei;
    }

    public String getInstall() {
        return install;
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

    /**
     * Each list getter returns the stored list itself, so a caller that changes it changes this
     * device.
     */
    public ArrayList<PHParam> getOtherparams() {
        return otherparams;
    }

    public ArrayList<PHAccount> getPhaccounts() {
        return phaccounts;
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

    public boolean isValid() {
        return valid;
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

    public void setGrant(String grant) {
        this.grant = grant;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setInstall(String install) {
        this.install = install;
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

    public void setOtherparams(ArrayList<PHParam> otherparams) {
        this.otherparams = otherparams;
    }

    public void setPhaccounts(ArrayList<PHAccount> phaccounts) {
        this.phaccounts = phaccounts;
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

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(description);
        parcel.writeString(device);
        // valid is written as byte 1 or 0, which the constructor turns back into a boolean.
        parcel.writeByte((byte) (valid ? 1 : 0));
        parcel.writeString(id);
        parcel.writeString(device_id);
        parcel.writeString(model);
        parcel.writeString(manufacturer);
        parcel.writeString(mac);
        parcel.writeString(name);
        parcel.writeString(imei);
        parcel.writeString(install);
        parcel.writeByte((byte) (active ? 1 : 0));
        // Lists are written in a different sequence from their declaration, and the constructor
        // reads them in this same sequence. A new list field must go at the matching position in
        // both methods.
        parcel.writeSerializable(phparams);
        parcel.writeSerializable(phapps);
        parcel.writeSerializable(phfeatures);
        parcel.writeSerializable(phaccounts);
        parcel.writeSerializable(phattr);
        parcel.writeSerializable(otherparams);
    }

}
