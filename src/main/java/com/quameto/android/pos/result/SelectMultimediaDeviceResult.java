/*
 * Wraps a MultimediaDevice chosen by the user, and the scan figures behind that choice (duration,
 * number of scans, devices found), into a Parcelable. The device is written first with
 * writeParcelable, and the three numbers follow through writeValue. The private Parcel constructor
 * reads them back in exactly that order.
 */
package com.quameto.android.pos.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.quameto.android.pos.model.multimedia.MultimediaDevice;

public class SelectMultimediaDeviceResult implements Parcelable{

	public static Creator<SelectMultimediaDeviceResult> CREATOR=new Creator<SelectMultimediaDeviceResult>() {
		@Override
		public SelectMultimediaDeviceResult createFromParcel(Parcel p) {
			return new SelectMultimediaDeviceResult(p);
		}

		@Override
		public SelectMultimediaDeviceResult[] newArray(int size) {
			return new SelectMultimediaDeviceResult[size];
		}
	};
	
	private MultimediaDevice mSelectedDevice;
	private Long mScanDuration;
	private Integer mTotalScans;
	private Integer mDevicesFound;

	/**
	 * Stores the arguments as given; any of them may be null and still survives parcelling.
	 */
	public SelectMultimediaDeviceResult(MultimediaDevice selectedDevice, Long scanDuration, Integer totalScans, Integer devicesFound) {
		super();
		this.mSelectedDevice = selectedDevice;
		this.mScanDuration = scanDuration;
		this.mTotalScans = totalScans;
		this.mDevicesFound = devicesFound;
	}

	private SelectMultimediaDeviceResult(Parcel in) {
		super();
		// The MultimediaDevice class loader lets readParcelable find that type's CREATOR. The
		// numbers come back as the Integer and Long types that writeValue recorded.
		mSelectedDevice = in.readParcelable(MultimediaDevice.class.getClassLoader());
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
	 * Returns the duration as stored, with no conversion.
	 */
	public Long getSecondsSpentScanning() {
		return this.mScanDuration;
	}

	public MultimediaDevice getSelectedDevice() {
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
