/*
 * A WebSocket event holding one BackupDevice list named androids, which the constructor or
 * setAndroids stores by reference with no copy and no null check.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.backup.BackupDevice;

import java.util.List;

public class WebSocketBackupEndSourceDiscoverDeviceEvent extends WebSocketEvent{

	List<BackupDevice> androids;

	public WebSocketBackupEndSourceDiscoverDeviceEvent(List<BackupDevice> androids) {
		super();
		this.androids = androids;
	}

	public List<BackupDevice> getAndroids() {
		return androids;
	}

	public void setAndroids(List<BackupDevice> androids) {
		this.androids = androids;
	}
	
}
