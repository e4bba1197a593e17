/*
 * Bundles one TestingProgressData payload with a result string; both fields are package-private
 * and stay null until their setters run.
 */
package com.quameto.android.pos.model.testing;

public class TestingProgressEvent {

	TestingProgressData data;
	String result;

	public TestingProgressData getData() {
		return data;
	}

	public String getResult() {
		return result;
	}

	public void setData(TestingProgressData data) {
		this.data = data;
	}

	public void setResult(String result) {
		this.result = result;
	}

}
