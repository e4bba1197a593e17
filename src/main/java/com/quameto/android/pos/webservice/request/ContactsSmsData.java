/*
 * Request data with code, pin, recipient and operation name for a contacts SMS.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Data;

public class ContactsSmsData extends Data {

	public String code;
	public String pin;
	public String to;
	public String operation;
	
}
