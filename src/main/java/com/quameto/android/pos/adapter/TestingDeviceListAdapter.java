/*
 * Lists testing devices for a ListView, counting distinct macs and drawing each device as a row
 * with name, mac and a selection radio. An active device is selectable unless it reports a pending
 * install or a permission grant. In that case the row is disabled and a message replaces the
 * radio. setSelectedDevice redraws the list so the row with the same device id is checked.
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
import com.quameto.android.pos.model.testing.TestingDevice;

import java.util.ArrayList;

public class TestingDeviceListAdapter extends BaseAdapter {
    private static final String TAG = "ResetDeviceListAdapter";
    private Context mContext;
    private Callbacks mCallbacks;
    private TestingDevice mSelectedDevice;
    private int mCycleCount;
    private final ArrayList<TestingDevice> mDevicesDisplay;
    /**
     * Distinct macs seen by addDevice; clear() leaves it alone, so getUniqueDevicesFound counts
     * across clears.
     */
    private final ArrayList<String> mUniqueDevicesFound;

    public TestingDeviceListAdapter(Context context) {
        mContext = context;
        mDevicesDisplay = new ArrayList<>();
        mUniqueDevicesFound = new ArrayList<>();
    }

    public void startScanning() {
    }

    public void stopScanning() {
    }

    public void addDevice(TestingDevice device) {
        // The counter dedupes by mac while the display list dedupes by TestingDevice's equals, so
        // their sizes can differ.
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
    public TestingDevice getItem(int position) {
        return mDevicesDisplay.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions are used as ids, hence hasStableIds returns false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceHolder holder;

        // A recycled row reuses its DeviceHolder tag; checked state and visibilities are reset
        // below for each device.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_testing_device, null);
            holder = new DeviceHolder();
            holder.name = (TextView) convertView.findViewById(R.id.device_name);
            holder.selected = (RadioButton) convertView.findViewById(R.id.device_selected);
            holder.id = (TextView) convertView.findViewById(R.id.device_id);
            holder.disabled = (TextView) convertView.findViewById(R.id.device_disabled);
            holder.imei = (TextView) convertView.findViewById(R.id.device_imei);
            convertView.setTag(holder);
        } else {
            holder = (DeviceHolder) convertView.getTag();
        }
        TestingDevice device = mDevicesDisplay.get(position);
        holder.name.setText(device.getName());
        holder.id.setText(device.getMac());
        holder.selected.setChecked(false);
        Log.i("ADAPTER", "Active: " + device.isActive());
        if (device.isActive()) {
            holder.disabled.setVisibility(View.GONE);
            holder.imei.setVisibility(View.GONE);
            holder.selected.setVisibility(View.VISIBLE);
            holder.selected.setEnabled(false);
            // Starts from the selectable state; each of the two checks below can disable the row
            // again.
            convertView.setEnabled(true);

            // A non-null install value is formatted into the fr_installSonTestingAppBody string
            // and shown in the imei field in place of the radio.
            if (device.getInstall() != null) {
                convertView.setEnabled(false);
                holder.selected.setVisibility(View.GONE);
                holder.imei.setVisibility(View.VISIBLE);
                holder.imei.setText(mContext.getResources().getString(R.string.fr_installSonTestingAppBody, device.getInstall()));
            }
            // Checked after install, so when both apply the permissions message overwrites the
            // install message; grant counts only when it equals "true".
            if (device.getGrant() != null && device.getGrant().equals("true")) {
                convertView.setEnabled(false);
                holder.selected.setVisibility(View.GONE);
                holder.imei.setVisibility(View.VISIBLE);
                holder.imei.setText(mContext.getResources().getString(R.string.permissionsSonAppBody));
            }
        } else { //not active. gray it out.
            convertView.setEnabled(false);
            holder.selected.setVisibility(View.GONE);
            holder.disabled.setVisibility(View.VISIBLE);
            holder.imei.setVisibility(View.GONE);

        }
        // Matched by device id; while a selection exists, every row's device id must be non-null.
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
    public TestingDevice getSelectedDevice() {
        Log.i(TAG, "getSelectedDevice: "+mSelectedDevice);
        return mSelectedDevice;
    }

    /**
     * Redraws all rows so the old check mark is cleared.
     */
    public void setSelectedDevice(TestingDevice device) {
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
        TextView imei;
        RadioButton selected;
    }
}
