/*
 * A WebSocket event carrying five strings, argv0Param through argv4Param, which the constructor
 * assigns in argument order, and each has its own getter and setter. Position is the only link
 * between an argument and its field, so passing arguments in a different order at a call site
 * silently moves values to other fields. Any of the five may be null, since nothing checks them.
 */
package com.quameto.android.pos.service.data;

public class WebSocketBackupProcessEvent extends WebSocketEvent {

	String argv0Param, argv1Param, argv2Param, argv3Param, argv4Param;

	public WebSocketBackupProcessEvent(String argv0Param, String argv1Param,
			String argv2Param, String argv3Param, String argv4Param) {
		super();
		this.argv0Param = argv0Param;
		this.argv1Param = argv1Param;
		this.argv2Param = argv2Param;
		this.argv3Param = argv3Param;
		this.argv4Param = argv4Param;
	}

	public String getArgv0Param() {
		return argv0Param;
	}

	public String getArgv1Param() {
		return argv1Param;
	}

	public String getArgv2Param() {
		return argv2Param;
	}

	public String getArgv3Param() {
		return argv3Param;
	}

	public String getArgv4Param() {
		return argv4Param;
	}

	public void setArgv0Param(String argv0Param) {
		this.argv0Param = argv0Param;
	}

	public void setArgv1Param(String argv1Param) {
		this.argv1Param = argv1Param;
	}

	public void setArgv2Param(String argv2Param) {
		this.argv2Param = argv2Param;
	}

	public void setArgv3Param(String argv3Param) {
		this.argv3Param = argv3Param;
	}

	public void setArgv4Param(String argv4Param) {
		this.argv4Param = argv4Param;
	}
	
	
}
