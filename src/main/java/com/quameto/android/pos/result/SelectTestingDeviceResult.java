/*
 * Holds the result of picking a testing device from a scan (the selected device, scan duration in
 * seconds, scan count and devices found) and makes it a Parcelable for handing between Android
 * components. The public constructor fills the fields. writeToParcel serialises them in a fixed
 * order, and CREATOR calls the private Parcel constructor, which reads them back in that same
 * order. The getters only expose the stored values.
 */
package com.quameto.android.pos.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.quameto.android.pos.model.testing.TestingDevice;

public class SelectTestingDeviceResult implements Parcelable {
    private TestingDevice mSelectedDevice;
    private Long mScanDuration;
    private Integer mTotalScans;
    private Integer mDevicesFound;

    /**
     * Assigns the arguments directly; nothing is validated, so nulls are kept as-is.
     */
    public SelectTestingDeviceResult(TestingDevice selectedDevice, Long secondsSpentScanning, Integer totalScans, Integer devicesFound) {
        super();

        mSelectedDevice = selectedDevice;
        mScanDuration = secondsSpentScanning;
        mTotalScans = totalScans;
        mDevicesFound = devicesFound;
    }

    // Saves the selected device and scan result to parcel
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mSelectedDevice, flags);
        // Boxed values go through writeValue, which records a type tag and handles null, so each
        // of the three numbers may be absent.
        out.writeValue(mScanDuration);
        out.writeValue(mTotalScans);
        out.writeValue(mDevicesFound);
    }

    public static Parcelable.Creator<SelectTestingDeviceResult> CREATOR = new Parcelable.Creator() {
        // Create selected device and scan result from parcel
        public SelectTestingDeviceResult createFromParcel(Parcel in) {
            return new SelectTestingDeviceResult(in);
        }

        public SelectTestingDeviceResult[] newArray(int size) {
            return new SelectTestingDeviceResult[size];
        }
    };

    /**
     * Field order must mirror writeToParcel: the device first, then duration, total scans and
     * devices found; any mismatch misreads every later field.
     */
    private SelectTestingDeviceResult(Parcel in) {
        super();

        mSelectedDevice = in.readParcelable(TestingDevice.class.getClassLoader());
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

    public TestingDevice getSelectedDevice() {
        return mSelectedDevice;
    }

    public Integer getTotalScans() {
        return mTotalScans;
    }
}
