/*
 * Bundles a chosen backup device with scan statistics so they can travel through a Parcel.
 * writeToParcel writes the device as a Parcelable, then duration, scan count and devices found
 * through writeValue. The private Parcel constructor reads them back in that same order, so the
 * two must change together.
 */
package com.quameto.android.pos.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.quameto.android.pos.model.backup.BackupDevice;

public class SelectBackupDeviceResult implements Parcelable {

	public static Creator<SelectBackupDeviceResult> CREATOR = new Creator<SelectBackupDeviceResult>() {
		@Override
		public SelectBackupDeviceResult createFromParcel(Parcel in) {
			return new SelectBackupDeviceResult(in);
		}

		@Override
		public SelectBackupDeviceResult[] newArray(int size) {
			return new SelectBackupDeviceResult[size];
		}
	};
	private BackupDevice mSelectedDevice;

	private Long mScanDuration;

	private Integer mTotalScans;

	private Integer mDevicesFound;

	/**
	 * Any argument may be null, since writeParcelable and writeValue both carry null through.
	 */
	public SelectBackupDeviceResult(BackupDevice selectedDevice,
			Long scanDuration, Integer totalScans, Integer devicesFound) {
		super();
		this.mSelectedDevice = selectedDevice;
		this.mScanDuration = scanDuration;
		this.mTotalScans = totalScans;
		this.mDevicesFound = devicesFound;
	}

	private SelectBackupDeviceResult(Parcel in) {
		super();
		// BackupDevice's class loader is needed to rebuild the device. readValue returns each
		// number as the type writeValue recorded, so the casts match what writeToParcel wrote.
		mSelectedDevice = in.readParcelable(BackupDevice.class.getClassLoader());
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
	 * Returns the duration exactly as given to the constructor; no unit conversion happens here.
	 */
	public Long getSecondsSpentScanning() {
		return this.mScanDuration;
	}

	public BackupDevice getSelectedDevice() {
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
