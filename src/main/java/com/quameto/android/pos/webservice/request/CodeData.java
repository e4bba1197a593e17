/*
 * Request data that pairs a Discovery record with a Transfer record.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Data;
import com.quameto.android.pos.webservice.model.Discovery;
import com.quameto.android.pos.webservice.model.Transfer;

public class CodeData extends Data {

	public Discovery discovery;
	public Transfer transfer;

}
