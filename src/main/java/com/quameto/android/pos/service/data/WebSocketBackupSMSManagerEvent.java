/*
 * WebSocketEvent with one path String, given to the constructor and read back through getPath.
 */
package com.quameto.android.pos.service.data;

public class WebSocketBackupSMSManagerEvent extends WebSocketEvent {

	String path;

	public WebSocketBackupSMSManagerEvent(String path) {
		super();
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
