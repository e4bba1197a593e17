/*
 * WebSocketEvent that stores one path String, set in the constructor and returned unchanged by
 * getPath.
 */
package com.quameto.android.pos.service.data;

public class WebSocketBackupInstallSonEvent extends WebSocketEvent {

	String path;

	public WebSocketBackupInstallSonEvent(String path) {
		super();
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
