/*
 * WifiDirectEvent carrying an SMS count as a String, not parsed to a number, and returned by
 * getValue.
 */
package com.quameto.android.pos.service.data;

public class WifiDirectSMSCountEvent extends WifiDirectEvent {

	String value;

	public WifiDirectSMSCountEvent(String value) {
		super();
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
