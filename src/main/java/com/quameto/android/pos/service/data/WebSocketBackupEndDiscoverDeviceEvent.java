/*
 * A WebSocket event carrying two BackupDevice lists, androids and massDevices, which the
 * constructor takes in that order. Both lists are stored by reference, so later changes to the
 * caller's lists show through the getters, and neither list is checked for null.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.backup.BackupDevice;

import java.util.List;

public class WebSocketBackupEndDiscoverDeviceEvent extends WebSocketEvent{

	List<BackupDevice> androids;
	List<BackupDevice> massDevices;
	
	public WebSocketBackupEndDiscoverDeviceEvent(List<BackupDevice> androids, List<BackupDevice> massDevices) {
		super();
		this.androids = androids;
		this.massDevices = massDevices;
	}

	public List<BackupDevice> getAndroids() {
		return androids;
	}

	public List<BackupDevice> getMassDevices() {
		return massDevices;
	}

	public void setAndroids(List<BackupDevice> androids) {
		this.androids = androids;
	}

	public void setMassDevices(List<BackupDevice> massDevices) {
		this.massDevices = massDevices;
	}
	
	
}
