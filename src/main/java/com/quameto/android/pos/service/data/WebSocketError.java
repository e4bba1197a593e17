/*
 * WebSocketEvent that stores one message String, returned unchanged by getMsg.
 */
package com.quameto.android.pos.service.data;

public class WebSocketError extends WebSocketEvent {

	String msg;

	public WebSocketError(String msg) {
		super();
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
