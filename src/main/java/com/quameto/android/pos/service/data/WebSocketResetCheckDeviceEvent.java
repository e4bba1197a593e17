/*
 * A WebSocket event with no constructor of its own, so data, result and android stay null, null
 * and false until the setters assign them after construction.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.reset.ResetProgressData;

public class WebSocketResetCheckDeviceEvent extends WebSocketEvent {

	ResetProgressData data;
	String            result;
	boolean			  android;
	
	public ResetProgressData getData() {
		return data;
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
	
	public void setData(ResetProgressData data) {
		this.data = data;
	}
	public void setResult(String result) {
		this.result = result;
	}
}
