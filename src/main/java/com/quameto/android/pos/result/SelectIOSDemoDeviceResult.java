/*
 * Holds an IOSDemoDevice chosen during a scan, along with the scan's duration, number of scans and
 * devices found, as one Parcelable object. writeToParcel puts the device first and the three boxed
 * numbers after it via writeValue. The private Parcel constructor reads the same four items in the
 * same order.
 */
package com.quameto.android.pos.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.quameto.android.pos.model.iosdemo.IOSDemoDevice;

public class SelectIOSDemoDeviceResult implements Parcelable{

	public static Creator<SelectIOSDemoDeviceResult> CREATOR=new Creator<SelectIOSDemoDeviceResult>() {
		@Override
		public SelectIOSDemoDeviceResult createFromParcel(Parcel p) {
			return new SelectIOSDemoDeviceResult(p);
		}

		@Override
		public SelectIOSDemoDeviceResult[] newArray(int size) {
			return new SelectIOSDemoDeviceResult[size];
		}
	};
	
	private IOSDemoDevice mSelectedDevice;
	private Long mScanDuration;
	private Integer mTotalScans;
	private Integer mDevicesFound;

	/**
	 * Any value may be null; writeValue tags null and readValue returns it unchanged.
	 */
	public SelectIOSDemoDeviceResult(IOSDemoDevice selectedDevice, Long scanDuration, Integer totalScans, Integer devicesFound) {
		super();
		this.mSelectedDevice = selectedDevice;
		this.mScanDuration = scanDuration;
		this.mTotalScans = totalScans;
		this.mDevicesFound = devicesFound;
	}

	private SelectIOSDemoDeviceResult(Parcel in) {
		super();
		// readParcelable needs IOSDemoDevice's class loader, and IOSDemoDevice must itself be a
		// Parcelable with its own CREATOR.
		mSelectedDevice = in.readParcelable(IOSDemoDevice.class.getClassLoader());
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
	 * Returns the duration as stored; nothing here converts units.
	 */
	public Long getSecondsSpentScanning() {
		return this.mScanDuration;
	}

	public IOSDemoDevice getSelectedDevice() {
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
