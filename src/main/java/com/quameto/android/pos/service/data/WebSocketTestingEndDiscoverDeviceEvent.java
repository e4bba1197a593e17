/*
 * A WebSocket event holding two TestingDevice lists from the constructor, androids first. The
 * second list is stored in the idevices field but is read and replaced through getMassDevices and
 * setMassDevices. Both lists are kept by reference without copying.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.testing.TestingDevice;

import java.util.List;

public class WebSocketTestingEndDiscoverDeviceEvent extends WebSocketEvent{

	List<TestingDevice> androids;
	List<TestingDevice> idevices;

	public WebSocketTestingEndDiscoverDeviceEvent(List<TestingDevice> androids, List<TestingDevice> idevices) {
		super();
		this.androids = androids;
		this.idevices = idevices;
	}

	public List<TestingDevice> getAndroids() {
		return androids;
	}

	public List<TestingDevice> getMassDevices() {
		return idevices;
	}

	public void setAndroids(List<TestingDevice> androids) {
		this.androids = androids;
	}

	public void setMassDevices(List<TestingDevice> idevices) {
		this.idevices = idevices;
	}
	
	
}
