/*
 * A WebSocket event holding one BackupDevice list named masses, which the constructor or setMasses
 * stores by reference with no copy or null check.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.backup.BackupDevice;

import java.util.List;

public class WebSocketBackupEndTargetDiscoverDeviceEvent extends WebSocketEvent{

	List<BackupDevice> masses;

	public WebSocketBackupEndTargetDiscoverDeviceEvent(List<BackupDevice> masses) {
		super();
		this.masses = masses;
	}

	public List<BackupDevice> getMasses() {
		return masses;
	}

	public void setMasses(List<BackupDevice> masses) {
		this.masses = masses;
	}

}
