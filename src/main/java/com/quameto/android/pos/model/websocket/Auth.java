/*
 * Carries a code and a PIN; the fields are public, so callers may bypass the accessors.
 */
package com.quameto.android.pos.model.websocket;

public class Auth {

	public String code;
	public String pin;

	public String getCode() {
		return code;
	}

	public String getPin() {
		return pin;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}
}
