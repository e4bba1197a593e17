/*
 * WebSocketEvent that stores eight positional String arguments unchanged; each has its own getter,
 * so every value can be read by any caller.
 */
package com.quameto.android.pos.service.data;

public class WebSocketUsbPdDiscoverDeviceNewEvent extends WebSocketEvent {

	String arg0;
	String arg1;
	String arg2;
	String arg3;
	String arg4;
	String arg5;
	String arg6;
	String arg7;

	/**
	 * The arguments are positional: the nth parameter is returned by getArgN, with no conversion
	 * or null check, so a null argument comes back as null.
	 */
	public WebSocketUsbPdDiscoverDeviceNewEvent(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
		super();
		this.arg0 = arg0;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
		this.arg5 = arg5;
		this.arg6 = arg6;
		this.arg7 = arg7;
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

	public String getArg3() {
		return arg3;
	}

	public String getArg4() {
		return arg4;
	}

	public String getArg5() {
		return arg5;
	}

	public String getArg6() {
		return arg6;
	}

	public String getArg7() {
		return arg7;
	}
}
