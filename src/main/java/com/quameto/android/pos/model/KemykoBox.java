/*
 * Mutable record for one box: address, code, pin, user agent, a string running status with its
 * text description, and two int status scales, each with its own constants. The fields are
 * package-private, so same-package code can change them without using the setters.
 */
package com.quameto.android.pos.model;

public class KemykoBox {
	String addr;
	String code;
	String pin;
	/**
	 * Compared against the RUNNING_STATUS_* strings; it stays null, which matches none of them,
	 * until set.
	 */
	String running_status;
	String running_status_desc;
	String userAgent;
	int status;
	/**
	 * Both int fields default to 0. A new box therefore reads as STATUS_OFFLINE and also as
	 * CONNECT_STATUS_CONNECTED until set.
	 */
	int connect_status;
	
	// running_status constants
	public static final String RUNNING_STATUS_DONE                 = "DONE";
	public static final String RUNNING_STATUS_COMMAND_RECEIVED     = "COMMAND_RECEIVED";
	public static final String RUNNING_STATUS_RUNNING              = "RUNNING";
	public static final String RUNNING_STATUS_ERROR                = "ERROR";
	public static final String RUNNING_STATUS_IDLE                 = "IDLE";

	// status constants
	public static final int STATUS_OFFLINE   = 0;
	public static final int STATUS_ONLINE    = 1;
	public static final int STATUS_OCCUPIED  = 2;
	public static final int STATUS_REBOOT    = 3;
	/**
	 * This scale is separate from connect_status, where connected is 0, not 4.
	 */
	public static final int STATUS_CONNECTED = 4;
	
	// connect_status constants
	public static final int CONNECT_STATUS_CONNECTED      = 0;
	public static final int CONNECT_STATUS_NOT_CONNECTED  = 1;
	public static final int CONNECT_STATUS_CONNECTING     = 2;
	
	public String getAddr() {
		return addr;
	}
	public String getCode() {
		return code;
	}
	public int getConnect_status() {
		return connect_status;
	}
	public String getPin() {
		return pin;
	}
	public String getRunning_status() {
		return running_status;
	}
	public String getRunning_status_desc() {
		return running_status_desc;
	}
	public int getStatus() {
		return status;
	}
	public String getUserAgent() {
		return userAgent;
	}
	public void setAddr(String addr) {
		this.addr = addr;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setConnect_status(int connect_status) {
		this.connect_status = connect_status;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	public void setRunning_status(String running_status) {
		this.running_status = running_status;
	}
	public void setRunning_status_desc(String running_status_desc) {
		this.running_status_desc = running_status_desc;
	}
	/**
	 * No setter checks its value against the constants.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
}
