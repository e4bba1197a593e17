/*
 * Builds a Request whose meta holds the Terminal from Terminal.getTerminal(context) and whose data
 * holds the given echo string; unlike the email and SMS requests, it needs a Context.
 */
package com.quameto.android.pos.webservice.request;

import android.content.Context;

import com.quameto.android.pos.webservice.model.Terminal;

public class EchoRequest {

	public Request request;
	
	public EchoRequest(Context context, String echo){
		EchoMeta meta = new EchoMeta();
		
		Terminal terminal = Terminal.getTerminal(context);
		meta.terminal = terminal;
		
		EchoData data = new EchoData();
		data.echo = echo;
		
		Request request = new Request();
		request.meta = meta;
		request.data = data;
		
		this.request = request;
		
	}
	

}
