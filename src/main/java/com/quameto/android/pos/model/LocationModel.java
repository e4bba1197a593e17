/*
 * Models one location field: an id, a default name plus English, Spanish, French and Portuguese
 * names, and a filter string. It also holds its list of values, an id-keyed map of them, a
 * separate visible list and the selected value. setValues is the only method that links the list
 * and the map.
 */
package com.quameto.android.pos.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationModel {
	private String filter;
	private String id;
	private String name;
	private String name_en;
	private String name_es;
	private String name_fr;
	private String name_pt;
	/**
	 * Keyed by each value's getId(). It is filled only by setValues, or replaced whole by
	 * setValuesMap.
	 */
	private Map<String,LocationValueModel> valuesMap = new HashMap<String, LocationValueModel>();
	/**
	 * Null until set, and not checked against values or valuesMap.
	 */
	private LocationValueModel selected = null ;
	private List<LocationValueModel> values = new ArrayList<LocationValueModel>();
	/**
	 * Independent of values; nothing here derives it from them.
	 */
	private List<LocationValueModel> visibles = new ArrayList<LocationValueModel>(); 

	public String getFilter() {
		return filter;
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getName_en() {
		return name_en;
	}
	public String getName_es() {
		return name_es;
	}
	public String getName_fr() {
		return name_fr;
	}
	public String getName_pt() {
		return name_pt;
	}
	public LocationValueModel getSelected() {
		return selected;
	}
	public List<LocationValueModel> getValues() {
		return values;
	}
	public Map<String, LocationValueModel> getValuesMap() {
		return valuesMap;
	}
	public List<LocationValueModel> getVisibles() {
		return visibles;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setName_en(String name_en) {
		this.name_en = name_en;
	}

	public void setName_es(String name_es) {
		this.name_es = name_es;
	}

	public void setName_fr(String name_fr) {
		this.name_fr = name_fr;
	}

	public void setName_pt(String name_pt) {
		this.name_pt = name_pt;
	}

	public void setSelected(LocationValueModel selected) {
		this.selected = selected;
	}

	/**
	 * Keeps the caller's list as is and adds into the current map without clearing it, so ids from
	 * an earlier list remain. With duplicate ids the later one wins: two values with id "1", a
	 * then b, leave "1" mapped to b. A null list throws NullPointerException after it has been
	 * stored.
	 */
	public void setValues(List<LocationValueModel> values) {
		this.values = values;
		for(LocationValueModel v : values) {
			valuesMap.put(v.getId(), v);
		}
	}

	/**
	 * Replaces the map but leaves values untouched, so the two can disagree until setValues runs
	 * again.
	 */
	public void setValuesMap(Map<String, LocationValueModel> valuesMap) {
		this.valuesMap = valuesMap;
	}
	public void setVisibles(List<LocationValueModel> visibles) {
		this.visibles = visibles;
	}
}
