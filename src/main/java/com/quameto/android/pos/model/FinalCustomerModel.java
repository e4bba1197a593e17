package com.quameto.android.pos.model;

/**
 * Final customer of the account, picked before an operation.
 */
public class FinalCustomerModel {

	String id;
	String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
