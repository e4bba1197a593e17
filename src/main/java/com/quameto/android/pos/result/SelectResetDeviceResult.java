/*
 * Carries the outcome of choosing a reset device after scanning (the chosen device, seconds spent
 * scanning, number of scans and number of devices found) so it can be passed between Android
 * components as a Parcelable. Callers build it with the public constructor. writeToParcel flattens
 * the four fields, and CREATOR rebuilds an instance through the private Parcel constructor, which
 * must read them in the same order. The getters return the stored values unchanged.
 */
package com.quameto.android.pos.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.quameto.android.pos.model.reset.ResetDevice;

public class SelectResetDeviceResult implements Parcelable {
    private ResetDevice mSelectedDevice;
    private Long mScanDuration;
    private Integer mTotalScans;
    private Integer mDevicesFound;

    /**
     * Stores each argument as given without checks, so any field may be null.
     */
    public SelectResetDeviceResult(ResetDevice selectedDevice, Long secondsSpentScanning, Integer totalScans, Integer devicesFound) {
        super();

        mSelectedDevice = selectedDevice;
        mScanDuration = secondsSpentScanning;
        mTotalScans = totalScans;
        mDevicesFound = devicesFound;
    }

    // Saves the selected device and scan result to parcel
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mSelectedDevice, flags);
        // writeValue tags each boxed number with its type, so a null count or duration is read
        // back as null rather than failing.
        out.writeValue(mScanDuration);
        out.writeValue(mTotalScans);
        out.writeValue(mDevicesFound);
    }

    public static Parcelable.Creator<SelectResetDeviceResult> CREATOR = new Parcelable.Creator() {
        // Create selected device and scan result from parcel
        public SelectResetDeviceResult createFromParcel(Parcel in) {
            return new SelectResetDeviceResult(in);
        }

        public SelectResetDeviceResult[] newArray(int size) {
            return new SelectResetDeviceResult[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote (device, duration, scans, found); changing
     * either side's order shifts every later value and breaks the casts.
     */
    private SelectResetDeviceResult(Parcel in) {
        super();

        mSelectedDevice = in.readParcelable(ResetDevice.class.getClassLoader());
        mScanDuration = (Long) in.readValue(Long.class.getClassLoader());
        mTotalScans = (Integer) in.readValue(Integer.class.getClassLoader());
        mDevicesFound = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Integer getDevicesFound() {
        return mDevicesFound;
    }

    public Long getSecondsSpentScanning() {
        return mScanDuration;
    }

    public ResetDevice getSelectedDevice() {
        return mSelectedDevice;
    }

    public Integer getTotalScans() {
        return mTotalScans;
    }
}
