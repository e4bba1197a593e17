/*
 * A WebSocket event carrying one TestingProgressData that the constructor or setDev stores as
 * given, with no copy or null check.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.testing.TestingProgressData;

public class WebSocketTestingInfoDeviceEvent extends WebSocketEvent {

	TestingProgressData dev;
	
	public WebSocketTestingInfoDeviceEvent(TestingProgressData dev) {
		super();
		this.dev = dev;
	}

	public TestingProgressData getDev() {
		return dev;
	}

	public void setDev(TestingProgressData dev) {
		this.dev = dev;
	}
	
	
}
