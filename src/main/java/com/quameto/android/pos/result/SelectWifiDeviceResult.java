/*
 * Packages the outcome of selecting a Wi-Fi peer-to-peer device after scanning (the chosen device,
 * scan time in seconds, number of scans and devices found) as a Parcelable so it can travel
 * between Android components. The public constructor sets all fields. writeToParcel writes them in
 * a set order, and CREATOR rebuilds the object via the private Parcel constructor, which reads
 * them back in that order. The getters return the fields unchanged.
 */
package com.quameto.android.pos.result;

import android.bluetooth.BluetoothDevice;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class SelectWifiDeviceResult implements Parcelable {
    private WifiP2pDevice mSelectedDevice;
    private Long mScanDuration;
    private Integer mTotalScans;
    private Integer mDevicesFound;

    /**
     * Keeps the given references and boxed numbers exactly as passed, including nulls.
     */
    public SelectWifiDeviceResult(WifiP2pDevice selectedDevice, Long secondsSpentScanning, Integer totalScans, Integer devicesFound) {
        super();

        mSelectedDevice = selectedDevice;
        mScanDuration = secondsSpentScanning;
        mTotalScans = totalScans;
        mDevicesFound = devicesFound;
    }

    // Saves the selected device and scan result to parcel
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mSelectedDevice, flags);
        // writeValue stores a type tag ahead of each number, so null durations or counts come back
        // as null.
        out.writeValue(mScanDuration);
        out.writeValue(mTotalScans);
        out.writeValue(mDevicesFound);
    }

    public static Parcelable.Creator<SelectWifiDeviceResult> CREATOR = new Parcelable.Creator() {
        // Create selected device and scan result from parcel
        public SelectWifiDeviceResult createFromParcel(Parcel in) {
            return new SelectWifiDeviceResult(in);
        }

        public SelectWifiDeviceResult[] newArray(int size) {
            return new SelectWifiDeviceResult[size];
        }
    };

    /**
     * Must read fields in the same sequence writeToParcel wrote them: device, duration, scan
     * count, devices found; otherwise later values are misread.
     */
    private SelectWifiDeviceResult(Parcel in) {
        super();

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
        return mDevicesFound;
    }

    public Long getSecondsSpentScanning() {
        return mScanDuration;
    }

    public WifiP2pDevice getSelectedDevice() {
        return mSelectedDevice;
    }

    public Integer getTotalScans() {
        return mTotalScans;
    }
}
