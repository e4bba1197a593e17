/*
 * Lists scanned identification devices as radio-style rows in a ListView. addDevice appends new
 * devices and separately records distinct MAC addresses. setSelectedDevice records the chosen
 * device; both methods notify the view so getView redraws. For an active device getView may swap
 * the radio for an info line with an install or permissions message, while an inactive device
 * shows a disabled label. The selected device's radio is checked by device_id.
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
import com.quameto.android.pos.model.identification.IdentificationDevice;

import java.util.ArrayList;

public class IdentificationDeviceListAdapter extends BaseAdapter {
	private static final String TAG = "ResetDeviceListAdapter";
	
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
	
	private final ArrayList<IdentificationDevice> mDevicesDisplay;
	/**
	 * Distinct MAC strings seen; clear does not empty it, so getUniqueDevicesFound counts every
	 * address seen since construction.
	 */
	private final ArrayList<String> mUniqueDevicesFound;
	private IdentificationDevice mSelectedDevice;
	
	private Context mContext;
	private Callbacks mCallbacks;
	private long mCycleCount;
	
	public IdentificationDeviceListAdapter(Context context) {
		this.mContext = context;
		mDevicesDisplay = new ArrayList<IdentificationDevice>();
		mUniqueDevicesFound = new ArrayList<String>();
	}
	
	public void addDevice(IdentificationDevice device) {
		// Duplicates are judged by MAC string here but by IdentificationDevice equality for the
		// display list, so the two sizes can differ.
		if (!mUniqueDevicesFound.contains(device.getMac()))
			mUniqueDevicesFound.add(device.getMac());
		
		if (!mDevicesDisplay.contains(device)) {
			// The view is notified only when a row is actually added.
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
	public IdentificationDevice getItem(int position) {
		return mDevicesDisplay.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, which is why hasStableIds returns false.
		return position;
	}
	
	public long getScanCycleCount() {
		return mCycleCount;
	}
	
	public IdentificationDevice getSelectedDevice() {
		Log.i(TAG, "getSelectedDevice: " + mSelectedDevice);
		return mSelectedDevice;
	}
	
	/**
	 * The int size of the MAC list is widened to the long return type.
	 */
	public long getUniqueDevicesFound() {
		return mUniqueDevicesFound.size();
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		
		DeviceViewHolder holder;
		if(null == convertView) {
			convertView = View.inflate(mContext, R.layout.list_item_identification_device, null);
			
			holder = new DeviceViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.device_name);
			holder.selected = (RadioButton) convertView.findViewById(R.id.device_selected);
			holder.id = (TextView) convertView.findViewById(R.id.device_id);
			holder.disabled = (TextView) convertView.findViewById(R.id.device_disabled);
			// This view carries the install or permissions message set below, not only the text
			// its id suggests.
			holder.info = (TextView) convertView.findViewById(R.id.device_imei);
			
			convertView.setTag(holder);
			
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}
		
		IdentificationDevice device = mDevicesDisplay.get(pos);
		
		holder.name.setText(device.getName());
		holder.id.setText(device.getMac());
		// Reset first because the row may be reused from the selected device.
		holder.selected.setChecked(false);
		
		Log.i("ADAPTER", "Active: " + device.isActive());
		if(device.isActive()) {
			holder.disabled.setVisibility(View.GONE);
			holder.info.setVisibility(View.GONE);
			// The radio is shown but disabled, so it only displays the selection; the row stays
			// clickable unless a check below disables it.
			holder.selected.setEnabled(false);
			holder.selected.setVisibility(View.VISIBLE);
			convertView.setEnabled(true);
			// A non-null install value disables the row and shows the install message with that
			// value filled into the string resource.
			if (device.getInstall() != null) {
				convertView.setEnabled(false);
				holder.selected.setVisibility(View.GONE);
				holder.info.setVisibility(View.VISIBLE);
				holder.info.setText(mContext.getResources().getString(R.string.fr_installSonInfoAppBody,device.getInstall()));
			}
			// Checked after install, so when both apply the permissions message replaces the
			// install text. Only the exact string "true" counts.
			if (device.getGrant() != null && device.getGrant().equals("true")) {
				convertView.setEnabled(false);
				holder.selected.setVisibility(View.GONE);
				holder.info.setVisibility(View.VISIBLE);
				holder.info.setText(mContext.getResources().getString(R.string.permissionsSonAppBody));
			}
		} else {
			convertView.setEnabled(false);
			holder.selected.setVisibility(View.GONE);
			holder.disabled.setVisibility(View.VISIBLE);
			holder.info.setVisibility(View.GONE);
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
	public void setSelectedDevice(IdentificationDevice device) {
		Log.i(TAG, "setSelectedDevice: " + device);
		mSelectedDevice = device;
		this.notifyDataSetChanged();
	}
	
	public void startScanning() {
		
	}
	
	public void stopScanning() {

	}
}
