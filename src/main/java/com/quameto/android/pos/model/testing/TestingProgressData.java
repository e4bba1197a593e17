/*
 * Holder of the device details reported for a test (name, brand, manufacturer, IMEI, model, OS and
 * serial), all Strings with getters only, so outside this package they can only be read.
 */
package com.quameto.android.pos.model.testing;

/**
 * Device data the box reports for a test (TEST_*_INFO).
 */
public class TestingProgressData {

	String name;
	String brand;
	String manufacturer;
	String imei;
	String model;
	String os;
	String serial;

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

	public String getSerial() {
		return serial;
	}
}
