/*
 * Meta subclass that adds a Terminal to a request.
 */
package com.quameto.android.pos.webservice.request;

import com.quameto.android.pos.webservice.model.Meta;
import com.quameto.android.pos.webservice.model.Terminal;

public class CodeMeta extends Meta {

	public Terminal terminal;

}
