package com.quameto.android.pos.service.data;

/**
 * One name/type/value parameter read from a StartCompletion response.
 */
public class CompletionParam {

	String name;
	String type;
	String value;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
