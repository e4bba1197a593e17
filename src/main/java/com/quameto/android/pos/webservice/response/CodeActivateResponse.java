package com.quameto.android.pos.webservice.response;

import java.util.Date;

/**
 * Reply to a code activation. The expiration comes as milliseconds since the epoch, like the dates
 * of webservice.model.Code.
 */
public class CodeActivateResponse {

	private Long expiration;

	public Date getExpiration() {
		return expiration == null ? null : new Date(expiration);
	}

}
