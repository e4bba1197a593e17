/*
 * Shows Wi-Fi Direct peers as WifiP2pDevice rows with name, address and a radio for the selected
 * peer. Peers arrive one at a time through addDevice or all at once through setDevices. In target
 * mode both skip the peer whose address matches the source recorded in the application state. Each
 * change calls notifyDataSetChanged so the list redraws.
 */
package com.quameto.android.pos.adapter;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.model.wifidirect.WifiDirectDevice;
import com.quameto.android.pos.model.wifidirect.WifiDirectDeviceList;

import java.util.ArrayList;

public class WifiDeviceListAdapter extends BaseAdapter {
    private static final String TAG = "WifiDeviceListAdapter";
    private Context mContext;
    private Callbacks mCallbacks;
    private WifiP2pDevice mSelectedDevice;
    private int mCycleCount;
    private final ArrayList<WifiP2pDevice> mDevicesDisplay;
    /**
     * Off by default; when on, the list excludes the source device. Set it before feeding devices,
     * since the filter runs only as they are added.
     */
    private boolean mTarget = false;

    public WifiDeviceListAdapter(Context context) {
        mContext = context;
        mDevicesDisplay = new ArrayList<>();
    }


    public void addDevice(WifiP2pDevice device) {
        if (! mTarget) {
            // Duplicates are found with WifiP2pDevice's equals.
            if (!mDevicesDisplay.contains(device)) {
                mDevicesDisplay.add(device);
                notifyDataSetChanged();
            }
        } else {
            // In target mode nothing is added while no source is recorded, and a peer with the
            // source's address is skipped.
            if (((POSApplication) mContext.getApplicationContext()).getState().getWifiDirectDevicesObj().getSource() != null && (! device.deviceAddress.equals(((POSApplication) mContext.getApplicationContext()).getState().getWifiDirectDevicesObj().getSource().getMac()))) {
                if (!mDevicesDisplay.contains(device)) {
                    mDevicesDisplay.add(device);
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mDevicesDisplay.size();
    }

    @Override
    public WifiP2pDevice getItem(int position) {
        return mDevicesDisplay.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which change when setDevices rebuilds the list, so hasStableIds is
        // false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceHolder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_wifi_device, null);
            holder = new DeviceHolder();
            holder.name = (TextView) convertView.findViewById(R.id.device_name);
            holder.mac = (TextView) convertView.findViewById(R.id.device_mac);
            holder.selected = ( RadioButton ) convertView.findViewById( R.id.device_selected );
            convertView.setTag(holder);
        } else {
            holder = (DeviceHolder) convertView.getTag();
        }

        WifiP2pDevice device = mDevicesDisplay.get(position);

        holder.name.setText(device.deviceName);
        holder.mac.setText(device.deviceAddress);
        // Cleared first because rows are recycled; then set only if this peer equals the selected
        // one, which is false while nothing is selected.
        holder.selected.setChecked(false);
        if (device.equals(mSelectedDevice)) {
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

    public void setDevices(WifiDirectDeviceList devices) {
        // Replaces the whole list with no contains check and refreshes once after the loop; each
        // WifiDirectDevice contributes its raw WifiP2pDevice.
        mDevicesDisplay.clear();
        for (WifiDirectDevice device : devices.getDevices()) {
            if (! mTarget) {
                mDevicesDisplay.add(device.getRaw());
            } else {
                if (((POSApplication) mContext.getApplicationContext()).getState().getWifiDirectDevicesObj().getSource() != null && (! device.getMac().equals(((POSApplication) mContext.getApplicationContext()).getState().getWifiDirectDevicesObj().getSource().getMac()))) {
                    mDevicesDisplay.add(device.getRaw());
                }
            }
        }
        notifyDataSetChanged();
    }


    /*
     *
     *  Selected Device
     *
     */
    public WifiP2pDevice getSelectedDevice() {
        return mSelectedDevice;
    }

    public void setSelectedDevice(WifiP2pDevice device) {
        // Redraws all rows so only the newly selected peer's radio is checked.
        mSelectedDevice = device;
        notifyDataSetChanged();
    }

    public int getScanCycleCount() {
        return mCycleCount;
    }

    public interface Callbacks {
        public void onSelectedDeviceGoingAway(WifiP2pDevice device);
    }

    private static class DeviceHolder {
        TextView name;
        TextView mac;
        RadioButton selected;
    }

    /**
     * Peers already listed are not re-filtered when this changes.
     */
    public void setmTarget(boolean mTarget) {
        this.mTarget = mTarget;
    }
}
