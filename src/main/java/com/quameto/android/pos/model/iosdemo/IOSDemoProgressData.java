/*
 * Holds eleven device strings that are only read through getters, and nothing in this class sets
 * them. Unlike the identification models, it is not Serializable.
 */
package com.quameto.android.pos.model.iosdemo;

/**
 * Device data the box reports for a demo reset (IOSDEMO_IDEVICE_INFO and the check step).
 */
public class IOSDemoProgressData {

	String name;
	String brand;
	String manufacturer;
	String imei;
	String model;
	String os;
	/**
	 * Every field is a String, so values such as sdk are held as text, and any numeric use needs
	 * parsing by the caller.
	 */
	String sdk;
	String serial;
	String sd;
	String sim;
	String find_my_phone;

	public String getName() {
		return name;
	}

	public String getBrand() {
		return brand;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getImei() {
		return imei;
	}

	public String getModel() {
		return model;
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

	public String getSd() {
		return sd;
	}

	public String getSim() {
		return sim;
	}

	public String getFind_my_phone() {
		return find_my_phone;
	}
}
