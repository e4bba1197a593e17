package com.quameto.android.pos.model.websocket;

import java.io.Serializable;

/**
 * Session of a box on the relay, as listed in Message.sonList: the user agent it connected with and
 * its address.
 */
@SuppressWarnings("serial")
public class SonSession implements Serializable {

	String userAgent;
	String addr;

	public String getUserAgent() {
		return userAgent;
	}

	public String getAddr() {
		return addr;
	}
}
