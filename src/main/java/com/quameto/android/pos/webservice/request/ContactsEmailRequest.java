/*
 * Builds a Request with an empty Meta and ContactsEmailData from code, pin and recipient; unlike
 * the SMS variant, it sets no operation.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Meta;

public class ContactsEmailRequest {

	public Request request;
	
	public ContactsEmailRequest(String code, String pin, String to ){
		Request request = new Request();
		
		Meta meta = new Meta();
		
		ContactsEmailData data = new ContactsEmailData();
		data.code = code;
		data.pin = pin;
		data.to = to;
		
		request.meta = meta;
		request.data = data;
		
		this.request = request;
		
	}
	

}
