/*
 * WebSocketEvent that stores one path String; it has no getter, so only this package can read it.
 */
package com.quameto.android.pos.service.data;

public class WebSocketBackupAndroidDisconnectedEvent extends WebSocketEvent {

	String path;

	public WebSocketBackupAndroidDisconnectedEvent(String path) {
		super();
		this.path = path;
	}
}
