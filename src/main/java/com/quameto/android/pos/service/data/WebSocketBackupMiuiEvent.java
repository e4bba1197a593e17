/*
 * WebSocketEvent holding a single path String, fixed at construction and returned unchanged by
 * getPath.
 */
package com.quameto.android.pos.service.data;

public class WebSocketBackupMiuiEvent extends WebSocketEvent {

	String path;

	public WebSocketBackupMiuiEvent(String path) {
		super();
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
