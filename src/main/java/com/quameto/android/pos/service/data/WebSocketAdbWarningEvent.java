/*
 * WebSocketEvent that stores three positional String arguments unchanged; getArg0, getArg1 and
 * getArg2 return them in constructor order.
 */
package com.quameto.android.pos.service.data;

public class WebSocketAdbWarningEvent extends WebSocketEvent {

	String arg0;
	String arg1;
	String arg2;

	public WebSocketAdbWarningEvent(String arg0, String arg1, String arg2) {
		super();
		this.arg0 = arg0;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}

	public String getArg0() {
		return arg0;
	}

	public String getArg1() {
		return arg1;
	}

	public String getArg2() {
		return arg2;
	}
}
