/*
 * WifiDirectEvent carrying an audio count kept as a String, not parsed to a number, and returned
 * by getValue.
 */
package com.quameto.android.pos.service.data;

public class WifiDirectAudioCountEvent extends WifiDirectEvent {

	String value;

	public WifiDirectAudioCountEvent(String value) {
		super();
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
