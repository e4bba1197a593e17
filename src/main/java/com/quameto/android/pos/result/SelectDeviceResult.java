/*
 * Packs the Bluetooth device a user picked, together with scan statistics, into a Parcelable
 * result. The device goes in as a Parcelable, followed by the duration, scan count and devices
 * found as tagged values that may be null. The private Parcel constructor must read them in the
 * order writeToParcel writes them.
 */
package com.quameto.android.pos.result;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class SelectDeviceResult implements Parcelable{

	public static Creator<SelectDeviceResult> CREATOR=new Creator<SelectDeviceResult>() {
		@Override
		public SelectDeviceResult createFromParcel(Parcel p) {
			return new SelectDeviceResult(p);
		}

		@Override
		public SelectDeviceResult[] newArray(int size) {
			return new SelectDeviceResult[size];
		}
	};
	
	private BluetoothDevice mSelectedDevice;
	private Long mScanDuration;
	private Integer mTotalScans;
	private Integer mDevicesFound;

	/**
	 * Arguments are stored as given; none is checked.
	 */
	public SelectDeviceResult(BluetoothDevice selectedDevice, Long scanDuration, Integer totalScans, Integer devicesFound) {
		super();
		this.mSelectedDevice = selectedDevice;
		this.mScanDuration = scanDuration;
		this.mTotalScans = totalScans;
		this.mDevicesFound = devicesFound;
	}

	private SelectDeviceResult(Parcel in) {
		super();
		// BluetoothDevice is a platform Parcelable, rebuilt here with its class loader; a null
		// device or number comes back as null.
		mSelectedDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
		mScanDuration = (Long) in.readValue(Long.class.getClassLoader());
		mTotalScans = (Integer) in.readValue(Integer.class.getClassLoader());
		mDevicesFound = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public Integer getDevicesFound() {
		return this.mDevicesFound;
	}

	/**
	 * Returns the stored duration with no unit conversion.
	 */
	public Long getSecondsSpentScanning() {
		return this.mScanDuration;
	}

	public BluetoothDevice getSelectedDevice() {
		return this.mSelectedDevice;
	}

	public Integer getTotalScans() {
		return this.mTotalScans;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mSelectedDevice, flags);
		dest.writeValue(mScanDuration);
		dest.writeValue(mTotalScans);
		dest.writeValue(mDevicesFound);
	}
}
