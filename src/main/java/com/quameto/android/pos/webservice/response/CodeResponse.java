package com.quameto.android.pos.webservice.response;

/**
 * Reply to a code request: the new download code and its PIN, not yet activated.
 */
public class CodeResponse {

	private String code;
	private String pin;

	public String getCode() {
		return code;
	}

	public String getPin() {
		return pin;
	}

}
