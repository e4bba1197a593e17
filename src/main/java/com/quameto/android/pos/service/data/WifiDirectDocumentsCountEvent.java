/*
 * WifiDirectEvent carrying a documents count as a String, not a number, and returned by getValue.
 */
package com.quameto.android.pos.service.data;

public class WifiDirectDocumentsCountEvent extends WifiDirectEvent {

	String value;

	public WifiDirectDocumentsCountEvent(String value) {
		super();
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
