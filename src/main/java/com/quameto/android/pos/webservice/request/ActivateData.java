/*
 * Request data carrying the code and pin to activate.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Data;

public class ActivateData extends Data {
	
	public String code;
	public String pin;

}
