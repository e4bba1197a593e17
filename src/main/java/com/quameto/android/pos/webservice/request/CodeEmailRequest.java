/*
 * Builds a Request with an empty Meta and CodeEmailData; the email argument goes into the to
 * field, so the argument order is code, pin, then address.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Meta;

public class CodeEmailRequest {

	public Request request;
	
	public CodeEmailRequest(String code, String pin, String email){
		Request request = new Request();
		
		Meta meta = new Meta();
		
		CodeEmailData data = new CodeEmailData();
		data.code = code;
		data.pin = pin;
		data.to = email;
		
		request.meta = meta;
		request.data = data;
		
		this.request = request;
		
	}
	

}
