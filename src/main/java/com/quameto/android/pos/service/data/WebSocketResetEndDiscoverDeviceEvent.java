/*
 * A WebSocket event holding two ResetDevice lists, androids and idevices, which the constructor
 * takes in that order. The lists are kept and returned by reference, so changes made through a
 * getter's result alter the event's contents.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.reset.ResetDevice;

import java.util.List;

public class WebSocketResetEndDiscoverDeviceEvent extends WebSocketEvent{

	List<ResetDevice> androids;
	List<ResetDevice> idevices;

	public WebSocketResetEndDiscoverDeviceEvent(List<ResetDevice> androids, List<ResetDevice> idevices) {
		super();
		this.androids = androids;
		this.idevices = idevices;
	}

	public List<ResetDevice> getAndroids() {
		return androids;
	}

	public List<ResetDevice> getIdevices() {
		return idevices;
	}

	public void setAndroids(List<ResetDevice> androids) {
		this.androids = androids;
	}

	public void setIdevices(List<ResetDevice> idevices) {
		this.idevices = idevices;
	}
	
	
}
