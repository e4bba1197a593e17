/*
 * A WebSocket event carrying one ResetProgressData that the constructor or setDev stores as given,
 * with no copy or null check.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.reset.ResetProgressData;

public class WebSocketResetInfoDeviceEvent extends WebSocketEvent {

	ResetProgressData dev;
	
	public WebSocketResetInfoDeviceEvent(ResetProgressData dev) {
		super();
		this.dev = dev;
	}

	public ResetProgressData getDev() {
		return dev;
	}

	public void setDev(ResetProgressData dev) {
		this.dev = dev;
	}
	
	
}
