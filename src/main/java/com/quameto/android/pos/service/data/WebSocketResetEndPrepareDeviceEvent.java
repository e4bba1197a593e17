/*
 * WebSocketEvent that stores one IMEI String as given, without checks, and returns it from
 * getImei.
 */
package com.quameto.android.pos.service.data;

public class WebSocketResetEndPrepareDeviceEvent extends WebSocketEvent {

	String imei;

	public WebSocketResetEndPrepareDeviceEvent(String imei) {
		super();
		this.imei = imei;
	}

	public String getImei() {
		return imei;
	}
}
