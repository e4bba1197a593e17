/*
 * Wraps a Wi-Fi Direct peer as a Parcelable. Identity data (id, MAC, name, model, manufacturer,
 * active flag and the platform WifiP2pDevice) lives in a separate Device record, and every getter
 * and setter for those values delegates to it. Description, the fast capacity and free-space
 * figures, the MigrationManager and the old flag are held on this object itself. Only the Device
 * record crosses a Parcel, so a copy rebuilt through CREATOR carries identity data alone.
 */
package com.quameto.android.pos.model.wifidirect;

import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.quameto.android.pos.controller.MigrationManager;
import com.quameto.android.pos.utils.Utils;

public class WifiDirectDevice implements Parcelable {

	public static final String TAG="WifiDevice";

	/**
	 * Set in both constructors; every identity accessor dereferences it without a null check.
	 */
	private Device mData;

	private String description;

	private long capacityFast;

	private long freeSpaceFast;

	private MigrationManager manager;

	/**
	 * Set only through setOld, and false on any copy rebuilt from a Parcel.
	 */
	private boolean old=false;

	public WifiDirectDevice() {
		super();
		this.mData=new Device();
	}

	/**
	 * Reads back the one Serializable written by writeToParcel; the remaining fields keep their
	 * defaults of null, 0 and false.
	 */
	protected WifiDirectDevice(Parcel in) {
		this.mData = (Device) in.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int fileCount() {
		return 0;
	}

	public long getCapacity() {
		return 0;
	}

	public long getCapacityFast() {
		return capacityFast;
	}

	public long getContentSize() {
		return 0;
	}

	public String getDescription() {
		return this.description;
	}

	public long getFreeSpace() {
		return 0;
	}

	public long getFreeSpaceFast() {
		return freeSpaceFast;
	}

	public String getId() {
		return this.mData.getId();
	}

	public String getMac() {
		return this.mData.getMac();
	}

	public MigrationManager getManager() {
		return manager;
	}

	public String getManufacturer() {
		return this.mData.getManufacturer();
	}

	public String getModel() {
		return this.mData.getModel();
	}

	public String getName() {
		return this.mData.getName();
	}

	public WifiP2pDevice getRaw() {
		return this.mData.getRawDevice();
	}

	public long getSize() {
		return 0;
	}

	public boolean isActive() {
		return this.mData.isActive();
	}

	public boolean isOld() {
		return old;
	}

	public int koCount(WifiDirectDevice srcMDevice) {
		return 0;
	}

	public int okCount() {
		return 0;
	}

	public long okSize() {
		return 0;
	}

	public void setActive(boolean active) {
		this.mData.setActive(active);
	}

	public void setCapacityFast(long capacityFast) {
		this.capacityFast = capacityFast;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFreeSpaceFast(long freeSpaceFast) {
		this.freeSpaceFast = freeSpaceFast;
	}

	public void setId(String id) {
		this.mData.setId(id);
	}

	public void setMac(String mac) {
		this.mData.setMac(mac);
	}

	public void setManager(MigrationManager manager) {
		this.manager = manager;
	}

	public void setManufacturer(String manufacturer) {
		this.mData.setManufacturer(manufacturer);
	}

	public void setModel(String model) {
		this.mData.setModel(model);
	}

	/**
	 * The name is stored after passing through Utils.decodeEscapeSequence, so getName returns that
	 * call's result rather than the argument itself.
	 */
	public void setName(String name) {
		this.mData.setName(Utils.decodeEscapeSequence(name));
	}

	public void setOld(boolean old) {
		this.old = old;
	}

	public void setRawDevice(WifiP2pDevice raw) {
		this.mData.setRawDevice(raw);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes just the Device record, which therefore must stay Serializable. A field added
		// here must also be read in the Parcel constructor, in the same order.
		dest.writeSerializable(this.mData);
	}

	public static final Creator<WifiDirectDevice> CREATOR = new Creator<WifiDirectDevice>() {
		@Override
		public WifiDirectDevice createFromParcel(Parcel in) {
			return new WifiDirectDevice(in);
		}

		@Override
		public WifiDirectDevice[] newArray(int size) {
			return new WifiDirectDevice[size];
		}
	};

}
