/*
 * Parcelable record of one device's details: identifiers, hardware and OS strings, three text
 * settings with defaults, and three flags. writeToParcel and the Parcel constructor use the same
 * field sequence, so each value lands back in its own field. setName stores the result of
 * Utils.decodeEscapeSequence rather than its argument. The Parcel constructor assigns name
 * directly, so an already decoded name is not decoded a second time on the way back.
 */
package com.quameto.android.pos.model.iosdemo;

import android.os.Parcel;
import android.os.Parcelable;

import com.quameto.android.pos.utils.Utils;

public class IOSDemoDevice implements Parcelable {

    /**
     * The platform finds this CREATOR by name to rebuild instances from a Parcel and to allocate
     * typed arrays.
     */
    public static final Parcelable.Creator<IOSDemoDevice> CREATOR = new Parcelable.Creator<IOSDemoDevice>() {
        @Override
        public IOSDemoDevice createFromParcel(Parcel in) {
            return new IOSDemoDevice(in);
        }

        @Override
        public IOSDemoDevice[] newArray(int size) {
            return new IOSDemoDevice[size];
        }
    };
    public static final String TAG = "ResetDevice";
    private String description;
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
    private String model_number;
    private String model;
    private String os;
    private String sdk;
    /**
     * encrypted and hasclear default to the text "true" and enterprise to "ukn". They are Strings
     * rather than booleans, so callers must compare text.
     */
    private String encrypted = "true";
    private String hasclear = "true";
    private String enterprise = "ukn";
    private boolean active;
    /**
     * old starts false and is carried through the Parcel like the other two flags.
     */
    private boolean old = false;

    public IOSDemoDevice() {

    }

    /**
     * Reads must follow writeToParcel exactly: eleven strings, then valid placed after device,
     * then five more strings. Any change to one side that is not made to the other misaligns every
     * later field.
     */
    protected IOSDemoDevice(Parcel in) {
        description = in.readString();
        device = in.readString();
        valid = in.readByte() != 0;
        id = in.readString();
        // name is taken as written, without decodeEscapeSequence, so a value decoded by setName
        // before parcelling stays unchanged.
        name = in.readString();
        device_id = in.readString();
        serial = in.readString();
        imei = in.readString();
        mac = in.readString();
        brand = in.readString();
        manufacturer = in.readString();
        firmware = in.readString();
        model_number = in.readString();
        model = in.readString();
        os = in.readString();
        sdk = in.readString();
        encrypted = in.readString();
        hasclear = in.readString();
        enterprise = in.readString();
        active = in.readByte() != 0;
        // active and old are the last two bytes, read in the same sequence they are written.
        old = in.readByte() != 0;

    }


    @Override
    public int describeContents() {
        return 0;
    }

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

    /**
     * Returns the text value, which is "true" unless a setter or a Parcel replaced it.
     */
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

    public String getModel_number() {
        return model_number;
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

    public void setModel_number(String model_number) {
        this.model_number = model_number;
    }

    /**
     * The stored name is the output of Utils.decodeEscapeSequence, so getName may return something
     * other than the exact argument.
     */
    public void setName(String name) {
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

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(description);
        parcel.writeString(device);
        // Booleans go out as a single byte, 1 or 0.
        parcel.writeByte((byte) (valid ? 1 : 0));
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(device_id);
        parcel.writeString(serial);
        parcel.writeString(imei);
        parcel.writeString(mac);
        parcel.writeString(brand);
        parcel.writeString(manufacturer);
        parcel.writeString(firmware);
        parcel.writeString(model_number);
        parcel.writeString(model);
        parcel.writeString(os);
        parcel.writeString(sdk);
        parcel.writeString(encrypted);
        parcel.writeString(hasclear);
        parcel.writeString(enterprise);
        // active is written before old, matching the constructor's last two reads.
        parcel.writeByte((byte) (active ? 1 : 0));
        parcel.writeByte((byte) (old ? 1 : 0));
    }

}
