/*
 * Builds a Request with an empty Meta and ContactsSmsData, setting its operation to a fixed text
 * that differs from the one CodeSmsRequest uses.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Meta;

public class ContactsSmsRequest {

	public Request request;

	public ContactsSmsRequest(String code, String pin, String to) {
		Request request = new Request();

		Meta meta = new Meta();

		ContactsSmsData data = new ContactsSmsData();
		data.code = code;
		data.pin = pin;
		data.to = to;
		data.operation = "sendcontactsurl";

		request.meta = meta;
		request.data = data;

		this.request = request;

	}

}
