package com.quameto.android.pos.webservice.model;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * Contacts transfer sent under data.transfer of a code request: the time spent, the vCards pulled
 * from the phone and their count. The phone goes out as its Bluetooth address only, since the
 * BluetoothDevice object itself is not plain data.
 */
public class Transfer {

	public Long secondsSpentTransfering;
	public ArrayList<String> vcards;
	public int count;
	public String device;

	public Transfer(Long secondsSpentTransfering, ArrayList<String> vcards, int count, BluetoothDevice device) {
		this.secondsSpentTransfering = secondsSpentTransfering;
		this.vcards = vcards;
		this.count = count;
		this.device = device == null ? null : device.getAddress();
	}

}
