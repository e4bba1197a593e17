package com.quameto.android.pos.model.backup;

/**
 * Device data the box reports while backing up or restoring.
 */
public class BackupProgressData {

	String name;
	String model;
	String manufacturer;
	String mac;
	String free;

	public String getName() {
		return name;
	}

	public String getModel() {
		return model;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getMac() {
		return mac;
	}

	public String getFree() {
		return free;
	}
}
