/*
 * Holds the outcome of one operation: an id, an execution value, a component name, a PIN, a
 * general result string, a list of OperationParam entries and five extra result strings for
 * individual items. Each field is set and read through plain accessors without checks.
 */
package com.quameto.android.pos.model.websocket;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class OperationResult {

	String component;
	/**
	 * execution and id are primitives, so they read 0 until set, while the strings and the params
	 * list read null.
	 */
	long execution;
	long id;
	ArrayList<OperationParam> params; 
	String pin;
	String result;
	/**
	 * result_bag through result_needle are independent of result and of one another; setting one
	 * leaves the others unchanged.
	 */
	String result_bag;
	String result_cable;
	String result_charger;
	String result_headphones;
	String result_needle;
	
	public String getComponent() {
		return component;
	}
	public long getExecution() {
		return execution;
	}
	public long getId() {
		return id;
	}
	/**
	 * Returns the stored list itself, so caller edits change this result.
	 */
	public ArrayList<OperationParam> getParams() {
		return params;
	}
	public String getPin() {
		return pin;
	}
	public String getResult() {
		return result;
	}
	public String getResult_bag() {
		return result_bag;
	}
	public String getResult_cable() {
		return result_cable;
	}
	public String getResult_charger() {
		return result_charger;
	}
	public String getResult_headphones() {
		return result_headphones;
	}
	public String getResult_needle() {
		return result_needle;
	}
	public void setComponent(String component) {
		this.component = component;
	}
	public void setExecution(long execution) {
		this.execution = execution;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setParams(ArrayList<OperationParam> params) {
		this.params = params;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public void setResult_bag(String result_bag) {
		this.result_bag = result_bag;
	}
	public void setResult_cable(String result_cable) {
		this.result_cable = result_cable;
	}
	public void setResult_charger(String result_charger) {
		this.result_charger = result_charger;
	}
	public void setResult_headphones(String result_headphones) {
		this.result_headphones = result_headphones;
	}
	public void setResult_needle(String result_needle) {
		this.result_needle = result_needle;
	}
	
	
}
