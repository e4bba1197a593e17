/*
 * WebSocketEvent that stores three positional String arguments; it has no getters, so the values
 * can be read only within this package.
 */
package com.quameto.android.pos.service.data;

public class WebSocketDiscoverDeviceNewEvent extends WebSocketEvent {

	String arg0;
	String arg1;
	String arg2;

	public WebSocketDiscoverDeviceNewEvent(String arg0, String arg1, String arg2) {
		super();
		this.arg0 = arg0;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}
}
