/*
 * A WebSocket event holding two IOSDemoDevice lists, androids and idevices, which the constructor
 * takes in that order and keeps by reference. The getters return those same list objects, so code
 * that modifies a returned list changes what the event holds.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.iosdemo.IOSDemoDevice;

import java.util.List;

public class WebSocketIOSDemoEndDiscoverDeviceEvent extends WebSocketEvent{

	List<IOSDemoDevice> androids;
	List<IOSDemoDevice> idevices;
	
	public WebSocketIOSDemoEndDiscoverDeviceEvent(List<IOSDemoDevice> androids, List<IOSDemoDevice> idevices) {
		super();
		this.androids = androids;
		this.idevices = idevices;
	}

	public List<IOSDemoDevice> getAndroids() {
		return androids;
	}

	public List<IOSDemoDevice> getIdevices() {
		return idevices;
	}

	public void setAndroids(List<IOSDemoDevice> androids) {
		this.androids = androids;
	}

	public void setIdevices(List<IOSDemoDevice> idevices) {
		this.idevices = idevices;
	}


}
