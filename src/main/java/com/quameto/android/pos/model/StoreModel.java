package com.quameto.android.pos.model;

/**
 * Store the user signs in for, picked from the store list.
 */
public class StoreModel {

	String id;
	String name;
	String address;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
