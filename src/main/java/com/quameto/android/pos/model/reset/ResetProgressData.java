/*
 * Holder of the device details reported for a reset: identity fields plus the encryption, SD card,
 * SIM, accounts, admin and find-my-phone states, all kept as Strings.
 */
package com.quameto.android.pos.model.reset;

/**
 * Device data the box reports for a reset (RESET_*_INFO and the check step).
 */
public class ResetProgressData {

	/**
	 * There are no setters or constructor, so code outside this package can only read these
	 * fields; until they are filled, every getter returns null.
	 */
	String name;
	String brand;
	String manufacturer;
	String imei;
	String model;
	String os;
	String sdk;
	String serial;
	String encrypted;
	String hasclear;
	String sd;
	String sim;
	String accounts;
	String admin;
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

	public String getEncrypted() {
		return encrypted;
	}

	public String getHasclear() {
		return hasclear;
	}

	public String getSd() {
		return sd;
	}

	public String getSim() {
		return sim;
	}

	public String getAccounts() {
		return accounts;
	}

	public String getAdmin() {
		return admin;
	}

	public String getFind_my_phone() {
		return find_my_phone;
	}
}
