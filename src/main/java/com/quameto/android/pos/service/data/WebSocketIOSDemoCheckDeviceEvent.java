/*
 * A WebSocket event with no constructor of its own, so data, result and android start as null,
 * null and false until the setters fill them in after construction.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.iosdemo.IOSDemoProgressData;

public class WebSocketIOSDemoCheckDeviceEvent extends WebSocketEvent {

	IOSDemoProgressData data;
	String              result;
	boolean			    android;

	public IOSDemoProgressData getData() {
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
	
	public void setData(IOSDemoProgressData data) {
		this.data = data;
	}
	public void setResult(String result) {
		this.result = result;
	}
}
