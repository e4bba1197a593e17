/*
 * WebSocketEvent that stores one type String from its constructor and returns it unchanged from
 * getType, with no check on its value.
 */
package com.quameto.android.pos.service.data;

public class WebSocketTestingDeviceUnitResultEvent extends WebSocketEvent {

	String type;

	public WebSocketTestingDeviceUnitResultEvent(String type) {
		super();
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
