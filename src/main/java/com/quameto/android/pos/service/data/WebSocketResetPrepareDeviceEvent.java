/*
 * A WebSocket event filled only through setters: result and imei start as null and android as
 * false, since no constructor assigns them.
 */
package com.quameto.android.pos.service.data;

public class WebSocketResetPrepareDeviceEvent extends WebSocketEvent {

	String result, imei;
	boolean android;
	
	public String getImei() {
		return imei;
	}
	public void setImei(String imei) {
		this.imei = imei;
	}
	public String getResult() {
		return result;
	}
	public boolean isAndroid() {
		return android;
	}
	public void setAndroid(boolean android) {
		this.android = android;
	}
	public void setResult(String result) {
		this.result = result;
	}
}
