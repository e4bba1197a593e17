/*
 * Request data naming the recipient, code and pin for a contacts email.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Data;

public class ContactsEmailData extends Data {

	public String to;
	public String code;
	public String pin;
	
}
