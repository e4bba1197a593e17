/*
 * WebSocketEvent that stores a code and a pin String exactly as given, returned by getCode and
 * getPin, with no checks on either value.
 */
package com.quameto.android.pos.service.data;

public class WebSocketBackupStartEvent extends WebSocketEvent {

	String code;
	String pin;

	public WebSocketBackupStartEvent(String code, String pin) {
		super();
		this.code = code;
		this.pin = pin;
	}

	public String getCode() {
		return code;
	}

	public String getPin() {
		return pin;
	}
}
