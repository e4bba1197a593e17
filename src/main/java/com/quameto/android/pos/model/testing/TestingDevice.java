/*
 * Holds the descriptive strings, the valid and active flags and a map of grading strings for one
 * device under test, and makes them Parcelable so a TestingDevice can be passed between Android
 * components. writeToParcel and the Parcel constructor form a pair: the constructor must read
 * values back in exactly the order and with the same types that writeToParcel writes them, with
 * each boolean as one byte and the gradings map last. CREATOR is the static hook through which the
 * framework reaches that constructor.
 */
package com.quameto.android.pos.model.testing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "serial", "unchecked" })
public class TestingDevice implements Parcelable  {

	public static final String TAG = "TestingDevice";
	
	private String description;
	private String device;
	private boolean valid;
	private String id;
	private String device_id;
	// Created when the object is built, so the Parcel constructor can fill it with readMap; a
	// device made with the no-argument constructor starts with an empty map, not null.
	private Map<String,String> gradings = new HashMap<String,String>();
	private String model;
	private String manufacturer;
	private String brand;
	private String os;
	private String serial;
	private String mac;
	private String name;
	private String imei;
	private String grant;
	private String install;
	private boolean active;

	public TestingDevice() {};

	// Read order here mirrors writeToParcel one to one; adding, removing or reordering a value on
	// one side without the other shifts every later read onto the wrong data.
	protected TestingDevice(Parcel in) {
		this.description = in.readString();
		this.device = in.readString();
		// The byte written as 1 for true comes back as true; any non-zero byte would also read as
		// true.
		this.valid = in.readByte() != 0;
		this.id = in.readString();
		this.device_id = in.readString();
		this.model = in.readString();
		this.manufacturer = in.readString();
		this.brand = in.readString();
		this.os = in.readString();
		this.serial = in.readString();
		this.mac = in.readString();
		this.name = in.readString();
		this.imei = in.readString();
		this.install = in.readString();
		this.active = in.readByte() != 0;
		// readMap adds entries into the map already created by the field initializer, which runs
		// before this constructor body.
		in.readMap(this.gradings, HashMap.class.getClassLoader());
    }

	@Override
	public int describeContents() {
		// Zero says the parcel holds no file descriptors that need special handling.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(description);
		dest.writeString(device);
		dest.writeByte((byte) (valid ? 1 : 0));
		dest.writeString(id);
		dest.writeString(device_id);
		dest.writeString(model);
		dest.writeString(manufacturer);
		dest.writeString(brand);
		dest.writeString(os);
		dest.writeString(serial);
		dest.writeString(mac);
		dest.writeString(name);
		dest.writeString(imei);
		dest.writeString(install);
		dest.writeByte((byte) (active ? 1 : 0));
		dest.writeMap(gradings);
	}

	// The framework looks up this public static field by name to rebuild instances; newArray
	// supplies typed arrays when an array of devices is parcelled.
	public static final Creator<TestingDevice> CREATOR = new Creator<TestingDevice>() {
		@Override
		public TestingDevice createFromParcel(Parcel in) {
			return new TestingDevice(in);
		}

		@Override
		public TestingDevice[] newArray(int size) {
			return new TestingDevice[size];
		}

	};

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

	// Returns the stored map itself, so changes made by the caller alter this device's gradings.
	public Map<String,String> getGradings() {
		return gradings;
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

	public String getOs() {
		return os;
	}

	public String getSerial() {
		return serial;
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

	public void setGradings(Map<String,String> gradings) {
		this.gradings = gradings;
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

	public void setOs(String os) {
		this.os = os;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

}
