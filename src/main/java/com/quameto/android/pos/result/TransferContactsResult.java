/*
 * Bundles a completed contact transfer: the Bluetooth device and scan statistics taken from a
 * SelectDeviceResult, plus the vCard strings received and the seconds spent transferring. It is
 * Parcelable, so it can be handed between Android components. writeToParcel writes six values in a
 * fixed order; CREATOR rebuilds the object through the private Parcel constructor, which reads the
 * same six in the same order. The getters return the stored fields.
 */
package com.quameto.android.pos.result;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TransferContactsResult implements Parcelable {
    // The bluetooth device that was selected
    private BluetoothDevice mSelectedDevice;

    // The number of seconds the device was scanning to find the device
    private Long mScanDuration;

    // The total number of scans that occurred
    private Integer mTotalScans;

    // The number of devices that were found
    private Integer mDevicesFound;

    /**
     * vCard text gathered from the selected device, one string per list entry.
     */
    private ArrayList<String> mBluetoothDeviceVcards;

    /**
     * Time taken by the transfer itself, kept apart from the scanning time above.
     */
    private Long mSecondsSpentTransfering;

    /**
     * Copies the four scan fields out of the selection result through its getters, so
     * selectDeviceResult must not be null. The vCard list reference is stored directly, not
     * copied.
     */
    public TransferContactsResult(SelectDeviceResult selectDeviceResult, ArrayList<String> bluetoothDeviceVcards, Long secondsSpentTransfering) {
        super();

        mSelectedDevice = selectDeviceResult.getSelectedDevice();
        mScanDuration = selectDeviceResult.getSecondsSpentScanning();
        mTotalScans = selectDeviceResult.getTotalScans();
        mDevicesFound = selectDeviceResult.getDevicesFound();
        mBluetoothDeviceVcards = bluetoothDeviceVcards;
        mSecondsSpentTransfering = secondsSpentTransfering;
    }

    // Saves the selected device and scan result to parcel
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mSelectedDevice, 0);
        out.writeValue(mScanDuration);
        out.writeValue(mTotalScans);
        out.writeValue(mDevicesFound);
        // The string list sits between the scan counts and the transfer time, and the Parcel
        // constructor reads it at that same position.
        out.writeStringList(mBluetoothDeviceVcards);
        out.writeValue(mSecondsSpentTransfering);
    }

    public static Parcelable.Creator<TransferContactsResult> CREATOR = new Parcelable.Creator() {
        // Create selected device and scan result from parcel
        public TransferContactsResult createFromParcel(Parcel in) {
            return new TransferContactsResult(in);
        }

        public TransferContactsResult[] newArray(int size) {
            return new TransferContactsResult[size];
        }
    };

    private TransferContactsResult(Parcel in) {
        super();

        mSelectedDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mScanDuration = (Long) in.readValue(Long.class.getClassLoader());
        mTotalScans = (Integer) in.readValue(Integer.class.getClassLoader());
        mDevicesFound = (Integer) in.readValue(Integer.class.getClassLoader());

        // readStringList fills an existing list instead of returning one, so the list has to be
        // created before reading.
        mBluetoothDeviceVcards = new ArrayList<String>();
        in.readStringList(mBluetoothDeviceVcards);

        // Read last, matching its position as the final value written in writeToParcel.
        mSecondsSpentTransfering = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<String> getBluetoothDeviceVcards() {
        return mBluetoothDeviceVcards;
    }

    public Integer getDevicesFound() {
        return mDevicesFound;
    }

    public Long getSecondsSpentScanning() {
        return mScanDuration;
    }

    public Long getSecondsSpentTransfering() {
        return mSecondsSpentTransfering;
    }

    public BluetoothDevice getSelectedDevice() {
        return mSelectedDevice;
    }

    public Integer getTotalScans() {
        return mTotalScans;
    }
}
