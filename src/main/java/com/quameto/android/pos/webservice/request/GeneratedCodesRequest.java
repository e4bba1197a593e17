/*
 * JSON request body holding only terminal meta; it implements TypedOutput and writes itself with
 * Gson in writeTo, in the same way as CodeRequest.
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

public class GeneratedCodesRequest implements TypedOutput {

	private final String mimeType = "application/json; charset=UTF-8";
	public Request request;

	public GeneratedCodesRequest(Context context) {
		CodeMeta meta = new CodeMeta();

		Terminal terminal = Terminal.getTerminal(context);
		meta.terminal = terminal;

		Request request = new Request();
		// No data is set, so request.data stays null; Gson omits null fields by default, so the
		// JSON has no data key.
		request.meta = meta;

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
		// Serializes this object with underscore field names and no indentation; closing the
		// JsonWriter afterwards closes the passed stream too.
		serializer.toJson(this, GeneratedCodesRequest.class, jsonWriter);
		jsonWriter.flush();
		jsonWriter.close();

	}

	@Override
	public long length() {
		// -1 marks the length as unknown to Retrofit.
		return -1;
	}

}
