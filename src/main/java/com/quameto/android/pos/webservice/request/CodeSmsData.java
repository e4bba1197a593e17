/*
 * Request data with code, pin, recipient and an operation name for an SMS.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Data;

public class CodeSmsData extends Data {

	public String code;
	public String pin;
	public String operation;
	public String to;

}
