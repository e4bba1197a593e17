/*
 * Holds an IdentificationDevice picked from a scan, plus the scan's statistics, as a Parcelable;
 * duration, scan count and devices found are all Long. writeToParcel writes the device and then
 * the three values in order, and the private Parcel constructor reads them back in that order.
 */
package com.quameto.android.pos.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.quameto.android.pos.model.identification.IdentificationDevice;

public class SelectIdentificationDeviceResult implements Parcelable{

	public static Creator<SelectIdentificationDeviceResult> CREATOR=new Creator<SelectIdentificationDeviceResult>() {
		@Override
		public SelectIdentificationDeviceResult createFromParcel(Parcel p) {
			return new SelectIdentificationDeviceResult(p);
		}

		@Override
		public SelectIdentificationDeviceResult[] newArray(int size) {
			return new SelectIdentificationDeviceResult[size];
		}
	};
	
	private IdentificationDevice mSelectedDevice;
	private Long mScanDuration;
	private Long mTotalScans;
	private Long mDevicesFound;

	/**
	 * Unlike the sibling result types, both counts are Long here, so callers pass and receive Long
	 * values.
	 */
	public SelectIdentificationDeviceResult(IdentificationDevice selectedDevice, Long scanDuration, Long totalScans, Long devicesFound) {
		super();
		this.mSelectedDevice = selectedDevice;
		this.mScanDuration = scanDuration;
		this.mTotalScans = totalScans;
		this.mDevicesFound = devicesFound;
	}

	private SelectIdentificationDeviceResult(Parcel in) {
		super();
		mSelectedDevice = in.readParcelable(IdentificationDevice.class.getClassLoader());
		mScanDuration = (Long) in.readValue(Long.class.getClassLoader());
		// readValue restores each value as the type writeValue tagged it with, Long here, so the
		// casts hold for parcels written by this class.
		mTotalScans = (Long) in.readValue(Integer.class.getClassLoader());
		mDevicesFound = (Long) in.readValue(Integer.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public Long getDevicesFound() {
		return this.mDevicesFound;
	}

	/**
	 * Returns the duration as stored, without conversion.
	 */
	public Long getSecondsSpentScanning() {
		return this.mScanDuration;
	}

	public IdentificationDevice getSelectedDevice() {
		return this.mSelectedDevice;
	}

	public Long getTotalScans() {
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
