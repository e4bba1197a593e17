package com.quameto.android.pos.model;

/**
 * One value of a location rule. filter lists the parent selections it needs, as
 * "parent=value;parent=value", with parents written "r" plus the rule id.
 */
public class LocationValueModel {

	String id;
	String name;
	String filter;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFilter() {
		return filter;
	}
}
