package com.quameto.android.pos.service.data;

import com.quameto.android.pos.model.backup.BackupProgressData;

public class WebSocketRestoreEndEvent extends WebSocketEvent {

	String code, pin;
	BackupProgressData dev;
	
	/**
	 * The code argument is stored in the code field and returned by getCode; dev, code and pin
	 * may be null.
	 */
	public WebSocketRestoreEndEvent(BackupProgressData dev, String code, String pin) {
		super();
		this.dev    = dev;
		this.code   = code;
		this.pin    = pin;
	}

	public String getCode() {
		return code;
	}

	public BackupProgressData getDev() {
		return dev;
	}

	public String getPin() {
		return pin;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDev(BackupProgressData dev) {
		this.dev = dev;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	
	
}
