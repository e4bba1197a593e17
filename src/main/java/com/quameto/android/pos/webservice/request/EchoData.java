/*
 * Request data with a single echo string, set by EchoRequest.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Data;

public class EchoData extends Data {
	
	public String echo;
	
}
