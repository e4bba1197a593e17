/*
 * Renders Bluetooth devices found by a BluetoothController scan as a list with a radio button
 * marking the selected device. startScanning attaches the internal listener and starts the
 * controller; the listener adds found devices, removes gone ones and refreshes rows on updates,
 * while tracking scan cycles and unique addresses. When the selected device disappears, the
 * Callbacks hook is told before the selection is cleared. addDevice lets callers insert devices by
 * the same rules as a found device.
 */
package com.quameto.android.pos.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quameto.android.pos.R;
import com.quameto.android.pos.controller.BluetoothController;
import com.quameto.android.pos.utils.LogUtils;

import java.util.ArrayList;

/**
 * Render a list of Bluetooth devices.
 */
public class BluetoothDeviceListAdapter extends BaseAdapter {
    private static final String TAG = "BluetoothDeviceListAdapter";

    /**
     * Compared with BluetoothDevice.equals when marking rows and when a device goes away.
     */
    private BluetoothDevice mSelectedDevice;
    /**
     * Created with the adapter and driven only through startScanning and stopScanning.
     */
    private BluetoothController mBluetoothScanner;
    private Callbacks mCallbacks;
    private Context mContext;

    /**
     * Last cycle count reported by the scanner; reset to 0 when a scan starts.
     */
    private int mCycleCount;

    private final ArrayList<BluetoothDevice> mDevicesDisplay;
    /**
     * Addresses seen since the last scan start; kept separately from the display list, so devices
     * removed as gone still count.
     */
    private final ArrayList<String> mUniqueDevicesFound;

    /**
     * Constructor
     *
     * @param context The current context.
     */
    public BluetoothDeviceListAdapter(Context context) {
        mContext = context;
        mBluetoothScanner = new BluetoothController(mContext);
        mDevicesDisplay = new ArrayList<BluetoothDevice>();
        mUniqueDevicesFound = new ArrayList<String>();
    }

    public BluetoothDevice getItem(int i) {
        return mDevicesDisplay.get(i);
    }

    /**
     * The address is counted even when the device is already displayed, so the unique count is one
     * per address; the view refreshes only when a new device was added.
     */
    public void addDevice(BluetoothDevice device) {
        if (!mUniqueDevicesFound.contains(device.getAddress())) {
            mUniqueDevicesFound.add(device.getAddress());
        }
        if (!mDevicesDisplay.contains(device)) {
            mDevicesDisplay.add(device);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mDevicesDisplay.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Get the number of scan cycles since the scan was started.
     */
    public int getScanCycleCount() {
        return mCycleCount;
    }

    public BluetoothDevice getSelectedDevice() {
        return mSelectedDevice;
    }

    /**
     * Get the number of unique devices found since the scan was started.
     */
    public int getUniqueDevicesFound() {
        return mUniqueDevicesFound.size();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_bluetooth_device, null);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.device_name);
            holder.macView = (TextView) convertView.findViewById(R.id.device_mac);
            holder.selectedView = (RadioButton) convertView.findViewById(R.id.device_selected);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BluetoothDevice device = mDevicesDisplay.get(i);
        String name = device.getName();

        holder.nameView.setText(name);
        holder.macView.setText(device.getAddress());

        // Cleared first because rows are recycled, then set only for the device equal to the
        // selection.
        holder.selectedView.setChecked(false);
        if (device.equals(mSelectedDevice)) {
            holder.selectedView.setChecked(true);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Refreshes the rows so the radio buttons show the new choice; null unchecks all.
     */
    public void setSelectedDevice(BluetoothDevice device) {
        mSelectedDevice = device;
        notifyDataSetChanged();
    }

    /**
     * The listener is attached before starting so that the scanner's start callbacks reach this
     * adapter.
     */
    public void startScanning() {
        mBluetoothScanner.setListener(mScannerListener);
        mBluetoothScanner.start(mContext);
    }

    /**
     * Detaches the listener before stopping the controller; the display list stays as it is.
     */
    public void stopScanning() {
        mBluetoothScanner.setListener(null);
        mBluetoothScanner.stop(mContext);
    }

    public interface Callbacks {
        /**
         * Called when the currently selected device goes away.
         *
         * @param oldDevice
         *            The device that went away.
         */
        void onSelectedDeviceGoingAway(BluetoothDevice oldDevice);
    }

    /**
     * Receives scanner events and keeps mDevicesDisplay, mUniqueDevicesFound, mCycleCount and
     * mSelectedDevice in step with them.
     */
    private final BluetoothController.Listener mScannerListener = new BluetoothController.Listener() {

        @Override
        public void onDeviceFound(BluetoothDevice device) {
            if (!mUniqueDevicesFound.contains(device.getAddress())) {
                mUniqueDevicesFound.add(device.getAddress());
            }
            if (!mDevicesDisplay.contains(device)) {
                mDevicesDisplay.add(device);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onDeviceGone(BluetoothDevice device) {
            if (mDevicesDisplay.contains(device)) {
                // The callback runs before mSelectedDevice is nulled so it receives the device
                // that left; a gone device that was never displayed is ignored.
                if (device.equals(mSelectedDevice)) {
                    if (mCallbacks != null) {
                        mCallbacks.onSelectedDeviceGoingAway(mSelectedDevice);
                    }
                    mSelectedDevice = null;
                }
                mDevicesDisplay.remove(device);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onDeviceUpdate(BluetoothDevice device) {
            if (mDevicesDisplay.contains(device)) {
                notifyDataSetChanged();
            }
        }

        @Override
        public void onError(Exception e) {
            LogUtils.LOGE(TAG, "Error from scanner", e);
        }

        @Override
        public void onScanRestart(int cycleCount) {
            mCycleCount = cycleCount;
        }

        // A new scan resets the cycle count and unique addresses but keeps the displayed devices
        // from earlier scans.
        @Override
        public void onScanStart() {
            mCycleCount = 0;
            mUniqueDevicesFound.clear();
        }
    };

    /**
     * View cache used with {@code ListView} to improve scrolling performance.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView macView;
        RadioButton selectedView;
    }
}
