/*
 * Request data holding a single email address.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Data;

public class RecoverData extends Data {

	public String email;
	
}
