/*
 * Lists scanned demo devices as radio-style rows in a ListView. addDevice appends each new device
 * and separately records distinct MAC addresses. setSelectedDevice marks one device; both methods
 * notify the view so getView redraws. getView decides per device whether the row is selectable,
 * shown as disabled or shown with an info line, then checks the radio of the selected device.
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
import com.quameto.android.pos.model.iosdemo.IOSDemoDevice;

import java.util.ArrayList;

public class IOSDemoDeviceListAdapter extends BaseAdapter {
	private static final String TAG = "IOSDemoDevListAdapter";
	
	public interface Callbacks {
	}
	
	/**
	 * Caches a row's child views in the row's tag so reused rows skip findViewById.
	 */
	private static class DeviceViewHolder {
		TextView name; 	
		TextView id;
		TextView disabled;
		TextView info;
		RadioButton selected;
	}
	
	private final ArrayList<IOSDemoDevice> mDevicesDisplay;
	/**
	 * Distinct MAC strings seen; clear does not empty it, so getUniqueDevicesFound counts every
	 * address seen since construction.
	 */
	private final ArrayList<String> mUniqueDevicesFound;
	private IOSDemoDevice mSelectedDevice;
	
	private Context mContext;
	private Callbacks mCallbacks;
	private int mCycleCount;
	
	public IOSDemoDeviceListAdapter(Context context) {
		this.mContext = context;
		mDevicesDisplay = new ArrayList<IOSDemoDevice>();
		mUniqueDevicesFound = new ArrayList<String>();
	}
	
	public void addDevice(IOSDemoDevice device) {
		// Duplicates are judged by MAC string here but by IOSDemoDevice equality for the display
		// list, so the two sizes can differ.
		if (!mUniqueDevicesFound.contains(device.getMac()))
			mUniqueDevicesFound.add(device.getMac());
		
		// The view is notified only when a row is actually added.
		if (!mDevicesDisplay.contains(device)) {
			mDevicesDisplay.add(device);
			this.notifyDataSetChanged();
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
	public IOSDemoDevice getItem(int position) {
		return mDevicesDisplay.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, which is why hasStableIds returns false.
		return position;
	}
	
	public int getScanCycleCount() {
		return mCycleCount;
	}
	
	public IOSDemoDevice getSelectedDevice() {
		Log.i(TAG, "getSelectedDevice: " + mSelectedDevice);
		return mSelectedDevice;
	}
	
	public int getUniqueDevicesFound() {
		return mUniqueDevicesFound.size();
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		
		DeviceViewHolder holder;
		if(null == convertView) {
			convertView = View.inflate(mContext, R.layout.list_item_iosdemo_device, null);
			
			holder = new DeviceViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.device_name);
			holder.selected = (RadioButton) convertView.findViewById(R.id.device_selected);
			holder.id = (TextView) convertView.findViewById(R.id.device_id);
			holder.disabled = (TextView) convertView.findViewById(R.id.device_disabled);
			holder.info = (TextView) convertView.findViewById(R.id.notdemo_device);
			
			convertView.setTag(holder);
			
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}
		
		IOSDemoDevice device = mDevicesDisplay.get(pos);
		
		holder.name.setText(device.getName());
		holder.id.setText(device.getMac());
		// Reset first because the row may be reused from the selected device.
		holder.selected.setChecked(false);
		
		Log.i("ADAPTER", "Active: " + device.isActive());
		// The radio is shown but disabled, so it only displays the selection; the row itself stays
		// clickable.
		if(device.isActive()) {
			holder.disabled.setVisibility(View.GONE);
			holder.info.setVisibility(View.GONE);
			holder.selected.setVisibility(View.VISIBLE);
			holder.selected.setEnabled(false);
			convertView.setEnabled(true);
		} else {
			convertView.setEnabled(false);
			holder.selected.setVisibility(View.GONE);
			holder.disabled.setVisibility(View.VISIBLE);
			holder.info.setVisibility(View.GONE);
		}

		// Runs after the active check and overrides it: a model number not starting with "3" shows
		// the info line and disables the row even for an active device. A null model number leaves
		// the earlier state.
		if (device.getModel_number() != null && !device.getModel_number().startsWith("3")) {
			convertView.setEnabled(false);
			holder.selected.setVisibility(View.GONE);
			holder.info.setVisibility(View.VISIBLE);
			holder.disabled.setVisibility(View.GONE);
		}

		// Matched by device_id, so a different instance with the same id is still shown checked.
		if (mSelectedDevice != null && device.getDevice_id().equals(mSelectedDevice.getDevice_id()))
			holder.selected.setChecked(true);
		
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
	 * Redraws every row so the old selection's radio clears and the new one is checked.
	 */
	public void setSelectedDevice(IOSDemoDevice device) {
		Log.i(TAG, "setSelectedDevice: " + device);
		mSelectedDevice = device;
		this.notifyDataSetChanged();
	}
	
	public void startScanning() {
		
	}
	
	public void stopScanning() {

	}
}
