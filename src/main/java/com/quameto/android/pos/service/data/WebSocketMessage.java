package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.websocket.Message;

/**
 * Wraps a message received from the box.
 */
public class WebSocketMessage extends WebSocketEvent {

	Message message;

	public WebSocketMessage(Message message) {
		super();
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
