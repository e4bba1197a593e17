/*
 * Holds one device's identity strings and status flags, and carries them between Android
 * components as a Parcelable. writeToParcel writes twenty values in a fixed order, and the Parcel
 * constructor reads them back in that same order; CREATOR calls that constructor to rebuild the
 * object. Each boolean travels as one byte, 1 for true and 0 for false. setName passes its input
 * through Utils.decodeEscapeSequence, while every other setter stores its argument unchanged.
 */
package com.quameto.android.pos.model.reset;

import android.os.Parcel;
import android.os.Parcelable;

import com.quameto.android.pos.utils.Utils;

public class ResetDevice implements Parcelable {

    public static final String TAG = "ResetDevice";

    public ResetDevice(){
        // Only old is set here, so the string defaults on encrypted, hasclear and enterprise stay
        // in place for objects built this way.
        old = false;
    }

    /**
     * Reads in exactly the order writeToParcel writes: description, device, valid, id, name,
     * device_id, serial, imei, mac, brand, manufacturer, firmware, model, os, sdk, encrypted,
     * hasclear, enterprise, active, old. Any read out of step shifts every later field.
     */
    protected ResetDevice(Parcel in){
        // This value is overwritten by the last byte read below.
        old = false;
        description = in.readString();
        device = in.readString();
        // Any nonzero byte reads as true, although writeToParcel only writes 1 or 0.
        valid = in.readByte() != 0;
        id = in.readString();
        // name is assigned directly and not through setName, so a value that setName already
        // decoded is not decoded a second time.
        name = in.readString();
        device_id = in.readString();
        serial = in.readString();
        imei = in.readString();
        mac = in.readString();
        brand = in.readString();
        manufacturer = in.readString();
        firmware = in.readString();
        model = in.readString();
        os = in.readString();
        sdk = in.readString();
        // Each of these three fields takes whatever was written, including null, so it replaces
        // the field's initial default.
        encrypted = in.readString();
        hasclear = in.readString();
        enterprise = in.readString();
        active = in.readByte() != 0;
        old = in.readByte() != 0;
    }

    /**
     * Parcelable requires this static factory. createFromParcel delegates to the Parcel
     * constructor, and newArray returns an array whose slots are all null.
     */
    public static final Creator<ResetDevice> CREATOR = new Creator<ResetDevice>() {
        @Override
        public ResetDevice createFromParcel(Parcel in) {
            return new ResetDevice(in);
        }

        @Override
        public ResetDevice[] newArray(int size) {
            return new ResetDevice[size];
        }
    };

    /**
     * description is declared apart from the other fields, but it is the first value written to
     * and read from the parcel.
     */
    private String description;

    public String getBrand() {
        return brand;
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

    public String getEncrypted() {
        return encrypted;
    }

    public String getEnterprise() {
        return enterprise;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getHasclear() {
        return hasclear;
    }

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

    public String getOs() {
        return os;
    }

    public String getSdk() {
        return sdk;
    }

    public String getSerial() {
        return serial;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isOld() {
        return old;
    }

    public boolean isValid() {
        return valid;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBrand(String brand) {
        this.brand = brand;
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

    public void setEncrypted(String encrypted) {
        this.encrypted = encrypted;
    }

    public void setEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setHasclear(String hasclear) {
        this.hasclear = hasclear;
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
        // This is the only setter that transforms its input, so getName returns the decoded text
        // and not the raw string that was passed in.
        this.name = Utils.decodeEscapeSequence(name);
    }

    public void setOld(boolean old) {
        this.old = old;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    private String device;
    private boolean valid;
    private String id;
    private String name;
    private String device_id;
    private String serial;
    private String imei;
    private String mac;
    private String brand;
    private String manufacturer;
    private String firmware;
    private String model;
    private String os;
    private String sdk;
    /**
     * These defaults apply only to objects from the no-argument constructor; setters and
     * unparcelling can replace them with any string or with null.
     */
    private String encrypted = "true";
    private String hasclear = "true";
    private String enterprise = "ukn";
    private boolean old;
    private boolean active;

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order identical to the Parcel constructor, and add any new field at the same
        // position in both places.
        dest.writeString(description);
        dest.writeString(device);
        // The boolean is encoded as one byte, 1 for true and 0 for false, which matches the
        // readByte() != 0 test used when reading.
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(device_id);
        dest.writeString(serial);
        dest.writeString(imei);
        dest.writeString(mac);
        dest.writeString(brand);
        dest.writeString(manufacturer);
        dest.writeString(firmware);
        dest.writeString(model);
        dest.writeString(os);
        dest.writeString(sdk);
        dest.writeString(encrypted);
        dest.writeString(hasclear);
        dest.writeString(enterprise);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeByte((byte) (old ? 1 : 0));
    }
}
