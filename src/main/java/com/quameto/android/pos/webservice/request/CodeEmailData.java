/*
 * Request data naming the recipient address, code and pin for an email.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Data;

public class CodeEmailData extends Data {
	

	public String to;
	public String code;
	public String pin;

}
