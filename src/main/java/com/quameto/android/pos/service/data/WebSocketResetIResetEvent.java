/*
 * WebSocketEvent that stores a type String and a message String unchanged; getType and getMessage
 * return them, and neither value is checked or parsed.
 */
package com.quameto.android.pos.service.data;

public class WebSocketResetIResetEvent extends WebSocketEvent {

	String type;
	String message;

	public WebSocketResetIResetEvent(String type, String message) {
		super();
		this.type = type;
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
