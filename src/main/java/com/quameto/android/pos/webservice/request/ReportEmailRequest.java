/*
 * Builds a Request with an empty Meta and ReportEmailData; the operation stays null until
 * setOperation is called.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Meta;

public class ReportEmailRequest {

	public Request request;

	public ReportEmailRequest(String code, String pin, String email) {
		Request request = new Request();

		Meta meta = new Meta();

		ReportEmailData data = new ReportEmailData();
		data.code = code;
		data.pin = pin;
		data.to = email;

		request.meta = meta;
		request.data = data;

		this.request = request;

	}

	/**
	 * The constructor always assigns a ReportEmailData, so this cast holds unless request is
	 * replaced.
	 */
	public void setOperation(String operation) {
		ReportEmailData data = (ReportEmailData) request.data;
		data.operation = operation;
	}

}
