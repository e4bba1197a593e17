/*
 * JSON request body asking for an operation on a code: the constructor builds terminal meta and
 * OperationData, and writeTo streams the whole object as compact JSON for Retrofit.
 */
package com.quameto.android.pos.webservice.request;

import android.content.Context;

import com.quameto.android.pos.webservice.model.Terminal;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import retrofit.mime.TypedOutput;

import com.google.gson.stream.JsonWriter;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class OperationRequest implements TypedOutput {

	private final String mimeType = "application/json; charset=UTF-8";
	public Request request;

	/**
	 * The parameter order is operation, then code, which is the reverse of the field order in
	 * OperationData.
	 */
	public OperationRequest(Context context, String operation, String code) {
		OperationMeta meta = new OperationMeta();

		Terminal terminal = Terminal.getTerminal(context);
		meta.terminal = terminal;

		OperationData data = new OperationData();
		data.operation = operation;
		data.code = code;
		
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
		Gson serializer = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

		JsonWriter jsonWriter = new JsonWriter(writer);
		jsonWriter.setIndent("");
		// Fields are written with lower_case_with_underscores names, so mimeType appears as
		// mime_type next to request.
		serializer.toJson(this, OperationRequest.class, jsonWriter);
		jsonWriter.flush();
		jsonWriter.close();

	}

	@Override
	public long length() {
		// -1 tells Retrofit the body length is unknown before writing.
		return -1;
	}

}
