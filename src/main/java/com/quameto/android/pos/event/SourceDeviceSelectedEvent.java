package com.quameto.android.pos.event;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * This class implements the event describing the selected source device together with
 * the scan statistics gathered while waiting for the selection.
 * </p>
 * <p>
 * This is <code>Parcelable</code> so it can be written to and read from a <code>Parcel</code>.
 * </p>
 */
public class SourceDeviceSelectedEvent implements Parcelable {

    private BluetoothDevice mSourceDevice;
    private int mUniqueDevicesFound = 0;
    private int mScanCycleCount = 0;
    private long mSecondsSpentWaitingForSourceSelection = 0;

    public SourceDeviceSelectedEvent(int pUniqueDevicesFound, int pScanCycleCount,
                                     Long pSecondsSpentWaitingForSourceSelection,
                                     BluetoothDevice pSourceDevice) {
        this.mUniqueDevicesFound = pUniqueDevicesFound;
        this.mScanCycleCount = pScanCycleCount;
        // The wait time arrives boxed but is stored as a primitive, so passing null throws
        // NullPointerException here during unboxing.
        this.mSecondsSpentWaitingForSourceSelection = pSecondsSpentWaitingForSourceSelection;
        this.mSourceDevice = pSourceDevice;
    }

    /**
     * Used by parcelable creator to create from parcel
     * @param pIn The parcel to read from
     */
    private SourceDeviceSelectedEvent(final Parcel pIn) {
        // Reads must follow exactly the order writeToParcel uses: two ints, a long, then the
        // device. Reordering either side misreads every later field.
        mUniqueDevicesFound = pIn.readInt();
        mScanCycleCount = pIn.readInt();
        mSecondsSpentWaitingForSourceSelection = pIn.readLong();
        // The BluetoothDevice class loader is needed to rebuild the device. A null device written
        // by writeParcelable reads back as null.
        mSourceDevice = pIn.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    // Parcelable interface implementation

    /**
     * Creates the objects from a parcel.
     */
    public static Parcelable.Creator<SourceDeviceSelectedEvent> CREATOR =
            new Parcelable.Creator<SourceDeviceSelectedEvent>() {
        public SourceDeviceSelectedEvent createFromParcel(Parcel in) {
            return new SourceDeviceSelectedEvent(in);
        }

        public SourceDeviceSelectedEvent[] newArray(int size) {
            return new SourceDeviceSelectedEvent[size];
        }
    };

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation.
     * @return Uses the bitmask specified in {@link Parcelable#describeContents()}.
     */
    @Override
    public int describeContents() {
        // 0 means the marshaled form carries no file descriptors.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     * May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        // Keep this order in step with the Parcel constructor.
        dest.writeInt(mUniqueDevicesFound);
        dest.writeInt(mScanCycleCount);
        dest.writeLong(mSecondsSpentWaitingForSourceSelection);
        dest.writeParcelable(mSourceDevice, 0);
    }

    public int getScanCycleCount() {
        return mScanCycleCount;
    }

    /**
     * This autoboxes the stored primitive, so it never returns null even though the return type
     * allows it.
     */
    public Long getSecondsSpentWaitingForSourceSelection() {
        return mSecondsSpentWaitingForSourceSelection;
    }

    public BluetoothDevice getSourceDevice() {
        return mSourceDevice;
    }

    public int getUniqueDevicesFound() {
        return mUniqueDevicesFound;
    }
}
