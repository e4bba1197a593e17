/*
 * Adds a code, a PIN, state and state description strings, an update state and a client flag to
 * what SonSession carries; SonBox entries are what a Message's sonList holds.
 */
package com.quameto.android.pos.model.websocket;

@SuppressWarnings("serial")
public class SonBox extends SonSession {

	private static final long serialVersionUID = 1L;

	String code;
	boolean hasClient;
	String pin;
	String state;
	String state_desc;
	String update_state;
	
	public String getCode() {
		return code;
	}
	public String getPin() {
		return pin;
	}
	public String getState() {
		return state;
	}
	public String getState_desc() {
		return state_desc;
	}
	public String getUpdate_state() {
		return update_state;
	}
	/**
	 * The reader is named hasClient() rather than getHasClient or isHasClient, so only the setter
	 * follows the usual get/is/set naming.
	 */
	public boolean hasClient() {
		return hasClient;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setHasClient(boolean hasClient) {
		this.hasClient = hasClient;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setState_desc(String state_desc) {
		this.state_desc = state_desc;
	}
	public void setUpdate_state(String update_state) {
		this.update_state = update_state;
	}
	
}
