/*
 * Request data naming an operation and the code it applies to.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Data;

public class OperationData extends Data {

	public String code;
	public String operation;

}
