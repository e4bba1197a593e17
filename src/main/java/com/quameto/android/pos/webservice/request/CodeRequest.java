/*
 * Request body that gathers terminal details and a contacts-transfer result into meta and data,
 * and serializes itself to JSON for Retrofit as a TypedOutput. The constructor fills the request
 * tree once, and writeTo then streams it.
 */
package com.quameto.android.pos.webservice.request;

import android.content.Context;

import com.quameto.android.pos.result.TransferContactsResult;
import com.quameto.android.pos.webservice.model.Discovery;
import com.quameto.android.pos.webservice.model.Terminal;
import com.quameto.android.pos.webservice.model.Transfer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import retrofit.mime.TypedOutput;

import com.google.gson.stream.JsonWriter;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class CodeRequest implements TypedOutput {

    private final String mimeType = "application/json; charset=UTF-8";
	public Request request;
	
	public CodeRequest(Context context, TransferContactsResult transferContactsResult){
		CodeMeta meta = new CodeMeta();
		
		Terminal terminal = Terminal.getTerminal(context);
		meta.terminal = terminal;
		
		CodeData data = new CodeData();
		
		// Put discovery and sync (transfer) data in
		Discovery discovery = new Discovery(transferContactsResult.getSecondsSpentScanning(), transferContactsResult.getTotalScans(), transferContactsResult.getDevicesFound());
		// The transfer count is the size of the vcard collection, so the result's vcards must be
		// non-null or construction throws.
		Transfer transfer = new Transfer(transferContactsResult.getSecondsSpentTransfering(), transferContactsResult.getBluetoothDeviceVcards(), transferContactsResult.getBluetoothDeviceVcards().size(), transferContactsResult.getSelectedDevice());
		
		data.discovery = discovery;
		data.transfer = transfer;
		
		Request request = new Request();
		request.meta = meta;
		request.data = data;
		
		this.request = request;
	}
	

	@Override
	public String fileName() {
		return null;
	}

	@Override
	public String mimeType() {
		return mimeType;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
	    Writer writer = new OutputStreamWriter(out, "UTF-8");
	    // Serialize this request as JSON with lower_case_with_underscores field names
		Gson serializer = new GsonBuilder()
		.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
		.create();
	    
	    JsonWriter jsonWriter = new JsonWriter(writer);
	    jsonWriter.setIndent("");
	    // Gson writes every non-static, non-transient field, so the output holds mime_type as well
	    // as request; the naming policy turns camelCase names into lower_case_with_underscores.
	    serializer.toJson(this, CodeRequest.class, jsonWriter);
	    jsonWriter.flush();
	    // Closing the JsonWriter also closes the writer and the passed stream.
	    jsonWriter.close();

		
	}

	@Override
	public long length() {
		// -1 tells Retrofit the length is unknown, since the JSON is produced only when writeTo
		// runs.
		return -1;
	}

}
