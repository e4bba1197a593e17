/*
 * WifiDirectEvent carrying a video count kept as a String, unparsed, and returned by getValue.
 */
package com.quameto.android.pos.service.data;

public class WifiDirectVideoCountEvent extends WifiDirectEvent {

	String value;

	public WifiDirectVideoCountEvent(String value) {
		super();
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
