/*
 * A WebSocket event carrying one BackupProgressData that the constructor or setDev stores as
 * given, with no copy and no null check.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.backup.BackupProgressData;

public class WebSocketBackupMassInfoDeviceEvent extends WebSocketEvent {

	BackupProgressData dev;
	
	public WebSocketBackupMassInfoDeviceEvent(BackupProgressData dev) {
		super();
		this.dev = dev;
	}

	public BackupProgressData getDev() {
		return dev;
	}

	public void setDev(BackupProgressData dev) {
		this.dev = dev;
	}
	
	
}
