/*
 * A WebSocket event carrying three strings, value, code and pin, which the constructor assigns in
 * that order. After construction, each string can be replaced through its own setter. Since all
 * three share a type, a call site that reorders the arguments still compiles.
 */
package com.quameto.android.pos.service.data;

public class WebSocketStartCompletionResultEvent extends WebSocketEvent {

	String value, code, pin;

	public WebSocketStartCompletionResultEvent(String value, String code, String pin) {
		super();
		this.value = value;
		this.code = code;
		this.pin = pin;
	}

	public String getCode() {
		return code;
	}

	public String getPin() {
		return pin;
	}

	public String getValue() {
		return value;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	
}
