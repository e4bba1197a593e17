/*
 * WebSocketEvent that stores a progress value as a String, not a number, so callers must parse it
 * themselves; it is returned by getProgress.
 */
package com.quameto.android.pos.service.data;

public class WebSocketResetDeletingContentEvent extends WebSocketEvent {

	String progress;

	public WebSocketResetDeletingContentEvent(String progress) {
		super();
		this.progress = progress;
	}

	public String getProgress() {
		return progress;
	}
}
