/*
 * A WebSocket event carrying one IOSDemoProgressData that the constructor or setDev stores as
 * given, with no copy or null check.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.iosdemo.IOSDemoProgressData;

public class WebSocketIOSDemoInfoDeviceEvent extends WebSocketEvent {

	IOSDemoProgressData dev;

	public WebSocketIOSDemoInfoDeviceEvent(IOSDemoProgressData dev) {
		super();
		this.dev = dev;
	}

	public IOSDemoProgressData getDev() {
		return dev;
	}

	public void setDev(IOSDemoProgressData dev) {
		this.dev = dev;
	}
	
	
}
