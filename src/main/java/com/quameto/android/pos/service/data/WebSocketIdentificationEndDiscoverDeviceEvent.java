/*
 * A WebSocket event holding three IdentificationDevice lists, androids, idevices and iodevices,
 * which the constructor takes in that order. Each list is stored and returned by reference without
 * copying or null checks, so an empty or null list from the caller reaches readers unchanged.
 * Because idevices and iodevices share a type, swapping those two arguments compiles and silently
 * exchanges their contents.
 */
package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.identification.IdentificationDevice;

import java.util.List;

public class WebSocketIdentificationEndDiscoverDeviceEvent extends WebSocketEvent{

	List<IdentificationDevice> androids;
	List<IdentificationDevice> idevices;
	List<IdentificationDevice> iodevices;
	
	public WebSocketIdentificationEndDiscoverDeviceEvent(List<IdentificationDevice> androids,
			List<IdentificationDevice> idevices, List<IdentificationDevice> iodevices) {
		super();
		this.androids = androids;
		this.idevices = idevices;
		this.iodevices = iodevices;
	}
	public List<IdentificationDevice> getAndroids() {
		return androids;
	}
	public List<IdentificationDevice> getIdevices() {
		return idevices;
	}
	public List<IdentificationDevice> getIodevices() {
		return iodevices;
	}
	public void setAndroids(List<IdentificationDevice> androids) {
		this.androids = androids;
	}
	public void setIdevices(List<IdentificationDevice> idevices) {
		this.idevices = idevices;
	}
	public void setIodevices(List<IdentificationDevice> iodevices) {
		this.iodevices = iodevices;
	}
	
	
}
