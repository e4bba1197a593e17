/*
 * Builds a Request with RecoverMeta holding the Terminal from Terminal.getTerminal(context) and
 * RecoverData holding the given email; the context is used only for that lookup.
 */
package com.quameto.android.pos.webservice.request;

import android.content.Context;

import com.quameto.android.pos.webservice.model.Terminal;

public class RecoverRequest {

	public Request request;
	
	public RecoverRequest(Context context, String email){
		RecoverMeta meta = new RecoverMeta();
		
		Terminal terminal = Terminal.getTerminal(context);
		meta.terminal = terminal;
		
		RecoverData data = new RecoverData();
		data.email = email;
		
		Request request = new Request();
		request.meta = meta;
		request.data = data;
		
		this.request = request;
		
	}
	

}
