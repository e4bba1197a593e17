/*
 * WebSocketEvent that stores a type String and a message String unchanged, returned by getType and
 * getMsg, with neither value checked.
 */
package com.quameto.android.pos.service.data;

public class WebSocketTestingWarningEvent extends WebSocketEvent {

	String type;
	String msg;

	public WebSocketTestingWarningEvent(String type, String msg) {
		super();
		this.type = type;
		this.msg = msg;
	}

	public String getType() {
		return type;
	}

	public String getMsg() {
		return msg;
	}
}
