/*
 * Request data with recipient, code, pin and an optional operation name.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Data;

public class ReportEmailData extends Data {

	public String to;
	public String code;
	public String operation;
	public String pin;

}
