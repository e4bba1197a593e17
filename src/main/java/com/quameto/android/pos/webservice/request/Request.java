/*
 * Envelope of a meta part and a data part, which the request classes fill with their own
 * subclasses.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Data;
import com.quameto.android.pos.webservice.model.Meta;

public class Request {

	public Meta meta;
	public Data data;

}
