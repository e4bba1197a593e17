package com.quameto.android.pos.model;

/**
 * Work batch of the account, picked before an operation.
 */
public class WorkBatchModel {

	String id;
	String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
