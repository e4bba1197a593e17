/*
 * WebSocketEvent that stores one path String from its constructor and returns it unchanged from
 * getPath.
 */
package com.quameto.android.pos.service.data;

public class WebSocketIdentificationInstallSonEvent extends WebSocketEvent {

	String path;

	public WebSocketIdentificationInstallSonEvent(String path) {
		super();
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
