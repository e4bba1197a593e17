/*
 * Meta subclass adding a Terminal for operation requests.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Meta;
import com.quameto.android.pos.webservice.model.Terminal;

public class OperationMeta extends Meta {

	public Terminal terminal;

}
