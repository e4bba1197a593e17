/*
 * Each instance gets a random UUID in its constructor, which is never reassigned and is read back
 * through getEventUUID.
 */
package com.quameto.android.pos.service.data;

import java.util.UUID;

public class BaseEvent {

	protected final UUID eventUUID;
	
	public BaseEvent() {
		eventUUID = UUID.randomUUID();
	}

	public UUID getEventUUID() {
		return eventUUID;
	}


}
