/*
 * WebSocketEvent that stores one IMEI String as given, with no format check, and returns it from
 * getImei.
 */
package com.quameto.android.pos.service.data;

public class WebSocketIOSDemoEndPrepareDeviceEvent extends WebSocketEvent {

	String imei;

	public WebSocketIOSDemoEndPrepareDeviceEvent(String imei) {
		super();
		this.imei = imei;
	}

	public String getImei() {
		return imei;
	}
}
