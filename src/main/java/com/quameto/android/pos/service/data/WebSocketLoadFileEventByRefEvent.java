/*
 * WebSocketEvent that stores five positional String arguments; getters exist only for arg0, arg1
 * and arg3, so arg2 and arg4 can be read only from within this package.
 */
package com.quameto.android.pos.service.data;

public class WebSocketLoadFileEventByRefEvent extends WebSocketEvent {

	String arg0;
	String arg1;
	String arg2;
	String arg3;
	String arg4;

	public WebSocketLoadFileEventByRefEvent(String arg0, String arg1, String arg2, String arg3, String arg4) {
		super();
		this.arg0 = arg0;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
	}

	public String getArg0() {
		return arg0;
	}

	public String getArg1() {
		return arg1;
	}

	public String getArg3() {
		return arg3;
	}
}
