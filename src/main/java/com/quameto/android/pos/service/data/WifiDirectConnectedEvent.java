/*
 * WifiDirectEvent that stores a MAC address String, returned unchanged by getMac.
 */
package com.quameto.android.pos.service.data;

public class WifiDirectConnectedEvent extends WifiDirectEvent {

	String mac;

	public WifiDirectConnectedEvent(String mac) {
		super();
		this.mac = mac;
	}

	public String getMac() {
		return mac;
	}
}
