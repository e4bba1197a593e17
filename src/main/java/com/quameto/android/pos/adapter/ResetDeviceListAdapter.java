/*
 * Holds reset-capable devices for a ListView and draws each as a row with name, mac and a radio
 * for the current selection. addDevice counts distinct macs and appends devices not yet shown.
 * getView renders active devices as selectable and inactive ones as disabled. setSelectedDevice
 * redraws the list so the chosen row is checked.
 */
package com.quameto.android.pos.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quameto.android.pos.R;
import com.quameto.android.pos.model.reset.ResetDevice;

import java.util.ArrayList;

public class ResetDeviceListAdapter extends BaseAdapter {
    private static final String TAG = "ResetDeviceListAdapter";
    private Context mContext;
    private Callbacks mCallbacks;
    private ResetDevice mSelectedDevice;
    private int mCycleCount;
    private final ArrayList<ResetDevice> mDevicesDisplay;
    /**
     * Distinct macs reported through addDevice; clear() leaves this list intact, so
     * getUniqueDevicesFound counts across clears.
     */
    private final ArrayList<String> mUniqueDevicesFound;

    public ResetDeviceListAdapter(Context context) {
        mContext = context;
        mDevicesDisplay = new ArrayList<>();
        mUniqueDevicesFound = new ArrayList<>();
    }

    public void startScanning() {
    }

    public void stopScanning() {
    }

    public void addDevice(ResetDevice device) {
        // The counter dedupes by mac while the display dedupes by ResetDevice's equals, so the two
        // can differ in size.
        if (!mUniqueDevicesFound.contains(device.getMac())) {
            mUniqueDevicesFound.add(device.getMac());
        }
        if (!mDevicesDisplay.contains(device)) {
            mDevicesDisplay.add(device);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        mDevicesDisplay.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevicesDisplay.size();
    }

    @Override
    public ResetDevice getItem(int position) {
        return mDevicesDisplay.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids and change when the list is cleared or rebuilt, so hasStableIds
        // returns false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceHolder holder;

        // Recycled rows reuse the DeviceHolder stored as the view tag; the checked flag is reset
        // below before the selection test.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_reset_device, null);
            holder = new DeviceHolder();
            holder.name = (TextView) convertView.findViewById(R.id.device_name);
            holder.selected = (RadioButton) convertView.findViewById(R.id.device_selected);
            holder.id = (TextView) convertView.findViewById(R.id.device_id);
            holder.disabled = (TextView) convertView.findViewById(R.id.device_disabled);
            holder.enterprise = (TextView) convertView.findViewById(R.id.enterprise_device);
            convertView.setTag(holder);
        } else {
            holder = (DeviceHolder) convertView.getTag();
        }
        ResetDevice device = mDevicesDisplay.get(position);
        holder.name.setText(device.getName());
        holder.id.setText(device.getMac());
        holder.selected.setChecked(false);
        Log.i("ADAPTER", "Active: " + device.isActive());
        // Active rows stay enabled with a visible but disabled radio that only reflects the
        // adapter's selection; inactive rows are disabled and show the disabled label. The
        // enterprise label is hidden in both cases.
        if (device.isActive()) {
            holder.disabled.setVisibility(View.GONE);
            holder.enterprise.setVisibility(View.GONE);
            holder.selected.setVisibility(View.VISIBLE);
            holder.selected.setEnabled(false);
            convertView.setEnabled(true);
        } else {
            convertView.setEnabled(false);
            holder.selected.setVisibility(View.GONE);
            if (device.getEnterprise() != null && device.getEnterprise().equals("true")) {
            }
            holder.disabled.setVisibility(View.VISIBLE);
            holder.enterprise.setVisibility(View.GONE);
        }
        // Selection is matched by device id, not mac; while a selection is set, every row's device
        // id must be non-null for this equals call.
        if (mSelectedDevice != null && device.getDevice_id().equals(mSelectedDevice.getDevice_id())) {
            holder.selected.setChecked(true);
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
    public ResetDevice getSelectedDevice() {
        Log.i(TAG, "getSelectedDevice: "+mSelectedDevice);
        return mSelectedDevice;
    }

    /**
     * Redraws every row so the previous check mark is cleared and the new one drawn.
     */
    public void setSelectedDevice(ResetDevice device) {
        Log.i(TAG, "setSelectedDevice: "+device);
        mSelectedDevice = device;
        notifyDataSetChanged();
    }

    public int getScanCycleCount() {
        return mCycleCount;
    }

    public int getUniqueDevicesFound() {
        return mUniqueDevicesFound.size();
    }

    public interface Callbacks {
    }

    private static class DeviceHolder {
        TextView name;
        TextView id;
        TextView disabled;
        TextView enterprise;
        RadioButton selected;
    }
}
