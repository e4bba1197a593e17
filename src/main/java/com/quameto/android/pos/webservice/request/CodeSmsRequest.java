/*
 * Builds a Request with an empty Meta and CodeSmsData whose operation is fixed by the constructor;
 * the phone argument becomes the to field.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Meta;

public class CodeSmsRequest {

	public Request request;

	public CodeSmsRequest(String code, String pin, String phone) {
		Request request = new Request();

		Meta meta = new Meta();

		CodeSmsData data = new CodeSmsData();
		data.code = code;
		data.pin = pin;
		data.operation = "sendicmsms";
		data.to = phone;

		request.meta = meta;
		request.data = data;

		this.request = request;

	}

}
