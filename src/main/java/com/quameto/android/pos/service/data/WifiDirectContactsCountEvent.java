/*
 * WifiDirectEvent carrying a contacts count as a String, unparsed, returned unchanged by getValue.
 */
package com.quameto.android.pos.service.data;

public class WifiDirectContactsCountEvent extends WifiDirectEvent {

	String value;

	public WifiDirectContactsCountEvent(String value) {
		super();
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
