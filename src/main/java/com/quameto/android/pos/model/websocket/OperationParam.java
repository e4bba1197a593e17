package com.quameto.android.pos.model.websocket;

/**
 * One name/value pair of OperationResult.params, written to the box as {"name":..,"value":..}.
 */
public class OperationParam {

	String name;
	String value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
