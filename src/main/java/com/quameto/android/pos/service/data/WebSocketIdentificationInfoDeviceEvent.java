/*
 * A WebSocket event carrying one IdentificationProgressData, which the constructor or setDev
 * stores by reference; a null argument is kept as null.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.identification.IdentificationProgressData;

public class WebSocketIdentificationInfoDeviceEvent extends WebSocketEvent {

	IdentificationProgressData dev;
	
	public WebSocketIdentificationInfoDeviceEvent(IdentificationProgressData dev) {
		super();
		this.dev = dev;
	}

	public IdentificationProgressData getDev() {
		return dev;
	}

	public void setDev(IdentificationProgressData dev) {
		this.dev = dev;
	}
	
	
}
