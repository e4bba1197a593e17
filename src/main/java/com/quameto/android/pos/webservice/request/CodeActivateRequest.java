/*
 * Builds a Request whose meta is an empty Meta with no terminal, and whose data holds the given
 * code and pin.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Meta;

public class CodeActivateRequest {

	public Request request;
	
	public CodeActivateRequest(String code, String pin){
		Request request = new Request();
		
		Meta meta = new Meta();
		
		ActivateData data = new ActivateData();
		data.code = code;
		data.pin = pin;
		
		request.meta = meta;
		request.data = data;
		
		this.request = request;
		
	}
	

}
