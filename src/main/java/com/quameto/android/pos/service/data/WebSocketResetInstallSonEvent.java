/*
 * WebSocketEvent that stores one path String, returned unchanged by getPath.
 */
package com.quameto.android.pos.service.data;

public class WebSocketResetInstallSonEvent extends WebSocketEvent {

	String path;

	public WebSocketResetInstallSonEvent(String path) {
		super();
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
