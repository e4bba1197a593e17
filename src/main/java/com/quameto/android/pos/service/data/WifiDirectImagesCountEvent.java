/*
 * WifiDirectEvent carrying an images count kept as a String, unparsed, and returned by getValue.
 */
package com.quameto.android.pos.service.data;

public class WifiDirectImagesCountEvent extends WifiDirectEvent {

	String value;

	public WifiDirectImagesCountEvent(String value) {
		super();
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
