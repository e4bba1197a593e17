/*
 * A WebSocket event with no payload; its explicit constructor only calls super.
 */
package com.quameto.android.pos.service.data;

public class WebSocketIdentificationPermissionsSonEvent extends WebSocketEvent {
	
	 
	public WebSocketIdentificationPermissionsSonEvent() {
		super();
	} 
}
