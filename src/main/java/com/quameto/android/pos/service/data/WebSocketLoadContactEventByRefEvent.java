/*
 * WebSocketEvent that stores two positional String arguments, returned by getArg0 and getArg1 in
 * constructor order, with no conversion or null checks.
 */
package com.quameto.android.pos.service.data;

public class WebSocketLoadContactEventByRefEvent extends WebSocketEvent {

	String arg0;
	String arg1;

	public WebSocketLoadContactEventByRefEvent(String arg0, String arg1) {
		super();
		this.arg0 = arg0;
		this.arg1 = arg1;
	}

	public String getArg0() {
		return arg0;
	}

	public String getArg1() {
		return arg1;
	}
}
