/*
 * WebSocketEvent holding two positional String arguments with no getters, so only code in this
 * package reads them.
 */
package com.quameto.android.pos.service.data;

public class WebSocketBeginWaitEvent extends WebSocketEvent {

	String arg0;
	String arg1;

	public WebSocketBeginWaitEvent(String arg0, String arg1) {
		super();
		this.arg0 = arg0;
		this.arg1 = arg1;
	}
}
