/*
 * Keeps a de-duplicated list of multimedia devices for a ListView and draws each one as a
 * selectable row. addDevice merges entries by serial and prefers an entry whose mac begins with
 * "ADB@". In target mode it also leaves out the device that the application state marks as the USB
 * source. getView reads the merged list and shows capacity, or free space in target mode. It
 * checks the radio of the row whose mac matches the device passed to setSelectedDevice, and every
 * list change calls notifyDataSetChanged so the view refreshes.
 */
package com.quameto.android.pos.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.model.multimedia.MultimediaDevice;
import com.quameto.android.pos.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MultimediaDeviceListAdapter extends BaseAdapter {
    private static final String TAG = "BluetoothDeviceListAdapter";
    private Context mContext;
    private Callbacks mCallbacks;
    private MultimediaDevice mSelectedDevice;
    private int mCycleCount;
    private final ArrayList<MultimediaDevice> mDevicesDisplay;
    private final ArrayList<String> mUniqueDevicesFound;
    /**
     * Maps each serial to the one entry kept for it, so one physical device reported over two
     * transports yields a single row.
     */
    private final Map<String, MultimediaDevice> mUniqueBySerial;
    /**
     * When true the list is for picking a target: the USB source device is filtered out and rows
     * show free space instead of capacity.
     */
    private boolean mTarget;

    public MultimediaDeviceListAdapter(Context context) {
        mContext = context;
        mDevicesDisplay = new ArrayList<>();
        mUniqueDevicesFound = new ArrayList<>();
        mUniqueBySerial = new HashMap<>();
        mTarget = false;
    }
    public MultimediaDeviceListAdapter(Context context, boolean target) {
        mContext = context;
        mDevicesDisplay = new ArrayList<>();
        mUniqueDevicesFound = new ArrayList<>();
        mUniqueBySerial = new HashMap<>();
        mTarget = target;
    }

    public void startScanning() {
    }

    public void stopScanning() {
    }

    public void addDevice(MultimediaDevice device) {
        Log.i("addDevice2", "mTarget: "+mTarget);
        // The && short-circuits, so the source is read only in target mode; there it must be
        // non-null or this log line throws.
        Log.i("addDevice2", "equals: "+(mTarget && ! device.getMac().equals(((POSApplication) mContext.getApplicationContext()).getState().getUsbDevicesObj().getSource().getMac())));
        Log.i("addDevice2", "getSerial: "+device.getSerial());
        // Example: serial S first arrives as mac "AA:BB" and is stored. It then arrives as
        // "ADB@x", and because the old mac lacks the prefix, the ADB entry replaces it. A third
        // report as "AA:BB" hits the early return, so the ADB entry wins whatever the order.
        if (mUniqueBySerial.containsKey(device.getSerial())) {
            MultimediaDevice old = mUniqueBySerial.get(device.getSerial());
            if (old.getMac().startsWith("ADB@")) {
                return; //the ADB entry is kept for this serial.
            } else { //replace the old entry
                Log.i("addDevice2", "remove: "+old.getMac());
                // The map entry is swapped and the old mac and row are dropped before the new
                // entry goes through the filter below, so positions shift and the list is
                // refreshed at once.
                mUniqueBySerial.remove(device.getSerial());
                mUniqueBySerial.put(device.getSerial(), device);
                mUniqueDevicesFound.remove(old.getMac());
                mDevicesDisplay.remove(old);
                notifyDataSetChanged();
            }
        } else {
            mUniqueBySerial.put(device.getSerial(), device);
        }
        // In target mode a device matching the source by mac or by serial is still recorded in the
        // serial map but never shown or counted.
        if ((! mTarget) || (mTarget && (! device.getMac().equals(((POSApplication) mContext.getApplicationContext()).getState().getUsbDevicesObj().getSource().getMac())) && (! device.getSerial().equals(((POSApplication) mContext.getApplicationContext()).getState().getUsbDevicesObj().getSource().getSerial())))) {
            if (!mUniqueDevicesFound.contains(device.getMac())) { //counted by mac, so a device seen over both ADB and another transport can count twice.
                mUniqueDevicesFound.add(device.getMac());
            }
            // Uses MultimediaDevice's equals, so a repeated report of a device already shown adds
            // nothing.
            if (!mDevicesDisplay.contains(device)) {
                mDevicesDisplay.add(device);

                notifyDataSetChanged();
            }
        }
    }

    /**
     * mUniqueDevicesFound is left as is, so getUniqueDevicesFound keeps counting macs seen before
     * the clear.
     */
    public void clear() {
        mDevicesDisplay.clear();
        mUniqueBySerial.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevicesDisplay.size();
    }

    @Override
    public MultimediaDevice getItem(int position) {
        return mDevicesDisplay.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are bare positions, which move when addDevice replaces an entry; hence hasStableIds
        // returns false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceHolder holder;

        // Rows are recycled: a new view caches its child views in a DeviceHolder tag. Every branch
        // below resets checked state and visibility so nothing carries over from the previous
        // device.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_multimedia_device, null);
            holder = new DeviceHolder();
            holder.name = (TextView) convertView.findViewById(R.id.device_name);
            holder.capacity = (TextView) convertView.findViewById(R.id.device_capacity);
            holder.selected = ( RadioButton ) convertView.findViewById( R.id.device_selected );
            holder.id = (TextView) convertView.findViewById(R.id.device_id);
            holder.disabled = (TextView) convertView.findViewById(R.id.device_disabled);
            convertView.setTag(holder);
        } else {
            holder = (DeviceHolder) convertView.getTag();
        }

        MultimediaDevice device = mDevicesDisplay.get(position);
        long value = device.getCapacityFast();
        String txt = "";
        // Target mode swaps the figure to free space and appends the freeSpace label; otherwise
        // the suffix is empty and capacity is shown.
        if (mTarget) {
            value = device.getFreeSpaceFast();
            txt = mContext.getResources().getString(R.string.freeSpace);
        }
        String capacity = Utils.getSizeDescription(value, device.isActive());
        String name = device.getName();

        if (device.getMac().startsWith("ADB@")) {
            name += " (ADB)";
        }


        holder.name.setText(name);
        holder.capacity.setText(capacity+" "+txt);
        holder.id.setText(device.getMac());
        holder.selected.setChecked(false);
        Log.i("ADAPTER", "Active: "+device.isActive());
        if (device.isActive()) {
            Log.i("ADAPTER", "getCapacityFast: "+device.getCapacityFast());
            // Storage capability is judged by capacity even in target mode. The radio is visible
            // but disabled, so it only mirrors the selection held by this adapter while the row
            // itself stays enabled.
            if (device.getCapacityFast() > 0) {
                holder.capacity.setVisibility(View.VISIBLE);
                holder.disabled.setVisibility(View.GONE);
                holder.selected.setEnabled(false);
                holder.selected.setVisibility(View.VISIBLE);
                convertView.setEnabled(true);
            } else { //This is for devices that are not storage capable.
                holder.capacity.setVisibility(View.GONE);
                holder.disabled.setVisibility(View.VISIBLE);
                holder.selected.setVisibility(View.GONE);
                convertView.setEnabled(false);
            }

        } else { //not active. gray it out.
            convertView.setEnabled(false);
            holder.capacity.setVisibility(View.GONE);
            holder.selected.setVisibility(View.GONE);
            holder.disabled.setVisibility(View.VISIBLE);

        }

        // Selection is matched by mac rather than object identity, so a fresh object reported for
        // the same mac still shows as checked.
        if (mSelectedDevice != null && device.getMac().equals(mSelectedDevice.getMac())) {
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

    /*
     *
     *  Selected Device
     *
     */
    public MultimediaDevice getSelectedDevice() {
        return mSelectedDevice;
    }

    /**
     * Redraws all rows so the old radio is cleared and the new one checked.
     */
    public void setSelectedDevice(MultimediaDevice device) {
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
        TextView capacity;
        TextView id;
        TextView disabled;
        RadioButton selected;
    }

    /**
     * The filter runs when a device is added, so rows already listed are not re-filtered after
     * this changes; getView uses the new mode on the next redraw.
     */
    public void setmTarget(boolean mTarget) {
        this.mTarget = mTarget;
    }

}
