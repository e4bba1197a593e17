/*
 * Renders BackupDevice entries in a list with a radio button for the selected device and a status
 * line for inactive ones. addDevice appends devices not yet shown, and in target mode leaves out
 * the device whose MAC matches the source device held in the application state. getView picks the
 * row layout by device activity and marks the row whose MAC matches the selected device. Callers
 * drive the list through addDevice, clear and setSelectedDevice, each of which but addDevice's
 * no-op case refreshes the view.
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
import com.quameto.android.pos.model.backup.BackupDevice;

import java.util.ArrayList;

/**
 * Render a list of backup devices.
 */
public class BackupDeviceListAdapter extends BaseAdapter {
    private static final String TAG = "BackupDeviceListAdapter";
    /**
     * Matched to rows by MAC in getView, not by object identity.
     */
    private BackupDevice mSelectedDevice;
    private Callbacks mCallbacks;
    private Context mContext;
    private int mCycleCount;
    private boolean mBackup;
    /**
     * True when listing candidate targets: the source device is filtered out and the inactive-row
     * message reports an existing backup instead of a missing one.
     */
    private boolean mTarget;

    /**
     * Devices in display order; getView, getItem and getCount index this list.
     */
    private final ArrayList<BackupDevice> mDevicesDisplay;
    /**
     * MACs seen since construction; clear() does not empty it, so getUniqueDevicesFound keeps
     * counting across clears.
     */
    private final ArrayList<String> mUniqueDevicesFound;

    /**
     * Constructor
     *
     * @param context The current context.
     */
    public BackupDeviceListAdapter(Context context) {
        mContext = context;
        mDevicesDisplay = new ArrayList<BackupDevice>();
        mUniqueDevicesFound = new ArrayList<String>();
        mTarget=false;
    }

    public BackupDevice getItem(int i) {
        return mDevicesDisplay.get(i);
    }

    /**
     * Same as the single-argument constructor but fixes target mode from the start, which matters
     * because addDevice reads it on every call.
     */
    public BackupDeviceListAdapter(Context context, boolean isTarget) {
        mContext = context;
        mDevicesDisplay = new ArrayList<BackupDevice>();
        mUniqueDevicesFound = new ArrayList<String>();
        mTarget=isTarget;
    }

    /**
     * In target mode this needs the application context to be POSApplication with a source backup
     * device in its state, since the source MAC is fetched on each call.
     */
    public void addDevice(BackupDevice device) {
        Log.i("addDevice2", "mTarget: "+mTarget);
        Log.i("addDevice2", "equals: "+(mTarget && !device.getMac().equals(((POSApplication) mContext.getApplicationContext())
                .getState().getBackupDevicesObj().getSource().getMac())));
        // as a target list, the source device itself is left out
        if (!mTarget || (
                mTarget && !device.getMac().equals(((POSApplication) mContext.getApplicationContext())
                        .getState().getBackupDevicesObj().getSource().getMac())
                        )) {
            // The MAC is recorded even when the device object is already displayed, so the unique
            // count stays one per MAC.
            if (!mUniqueDevicesFound.contains(device.getMac())) {
                mUniqueDevicesFound.add(device.getMac());
            }
            // Displayed devices are deduplicated by BackupDevice.equals, and the view is refreshed
            // only when something was added.
            if (!mDevicesDisplay.contains(device)) {
                mDevicesDisplay.add(device);
                notifyDataSetChanged();
            }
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

    /**
     * Row ids are just positions, consistent with hasStableIds returning false.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    public int getScanCycleCount() {
        return mCycleCount;
    }

    public BackupDevice getSelectedDevice() {
        return mSelectedDevice;
    }

    /**
     * Get the number of unique devices found.
     */
    public int getUniqueDevicesFound() {
        return mUniqueDevicesFound.size();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_backup_device, null);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.device_name);
            holder.selectedView = (RadioButton) convertView.findViewById(R.id.device_selected);
            holder.idView = (TextView) convertView.findViewById(R.id.device_id);
            holder.disabledView = (TextView) convertView.findViewById(R.id.device_disabled);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BackupDevice device = mDevicesDisplay.get(i);
        String name = device.getName();

        holder.nameView.setText(name);
        holder.idView.setText(device.getMac());

        // Reset first because rows are recycled; the selection check below sets it again for the
        // matching device.
        holder.selectedView.setChecked(false);

        Log.i("ADAPTER", "Active: "+device.isActive());

        // Active devices get a visible but disabled radio button and an enabled row, so selection
        // is shown but not changed through the button itself.
        if (device.isActive() ) {
            holder.disabledView.setVisibility(View.GONE);
            holder.selectedView.setEnabled(false);
            holder.selectedView.setVisibility(View.VISIBLE);
            convertView.setEnabled(true);
        } else {
            // Inactive rows are disabled and show a status line instead of the radio button; the
            // text is cleared first so a recycled row keeps no old message.
            convertView.setEnabled(false);
            holder.selectedView.setVisibility(View.GONE);
            holder.disabledView.setVisibility(View.VISIBLE);
            holder.disabledView.setText("");
            // The message needs a hasbackup flag: target lists say the device already has a backup
            // when the flag is "true", other lists say it has none when the flag is anything else,
            // and other combinations leave the line blank.
            if (device.getHasbackup()!=null) {
                if (ismTarget() && device.getHasbackup().equals("true")) {
                    holder.disabledView.setText(mContext.getResources().getString(R.string.hasBackup));
                }
                if (!ismTarget() && !device.getHasbackup().equals("true")) {
                    holder.disabledView.setText(mContext.getResources().getString(R.string.doesnthasBackup));
                }
            }
        }



        // Only rows whose MAC equals the selected device's are checked, so a different object with
        // the same MAC is also marked.
        if ((mSelectedDevice != null) && (device.getMac().equals(mSelectedDevice.getMac()))) {
            holder.selectedView.setChecked(true);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public boolean ismBackup() {
        return mBackup;
    }

    public boolean ismTarget() {
        return mTarget;
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Refreshes the list so the radio buttons reflect the new choice; null clears all checks.
     */
    public void setSelectedDevice(BackupDevice device) {
        mSelectedDevice = device;
        notifyDataSetChanged();
    }

    public void setmBackup(boolean mBackup) {
        this.mBackup = mBackup;
    }

    public void setmTarget(boolean mTarget) {
        this.mTarget = mTarget;
    }

    public void startScanning() {
    }

    public void stopScanning() {
    }

    public interface Callbacks {
    }

    /**
     * View cache used with {@code ListView} to improve scrolling performance.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView idView;
        TextView disabledView;
        RadioButton selectedView;
    }
}
