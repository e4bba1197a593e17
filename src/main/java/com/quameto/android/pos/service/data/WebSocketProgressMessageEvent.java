/*
 * WebSocketEvent that stores one positional String argument, returned unchanged by getArg0.
 */
package com.quameto.android.pos.service.data;

public class WebSocketProgressMessageEvent extends WebSocketEvent {

	String arg0;

	public WebSocketProgressMessageEvent(String arg0) {
		super();
		this.arg0 = arg0;
	}

	public String getArg0() {
		return arg0;
	}
}
