/*
 * A WebSocket event carrying an app string and a count string set by the constructor. Count is
 * held as text rather than a number, so readers must parse it before computing with it.
 */
package com.quameto.android.pos.service.data;

public class WebSocketResetUninstallEvent extends WebSocketEvent {

	String app;
	
	String count;

	public WebSocketResetUninstallEvent(String app, String count) {
		super();
		this.app = app;
		this.count = count;
	}

	public String getApp() {
		return app;
	}

	public String getCount() {
		return count;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public void setCount(String count) {
		this.count = count;
	}
	
	
}
