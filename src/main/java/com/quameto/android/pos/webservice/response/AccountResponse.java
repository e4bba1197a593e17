/*
 * A read-only holder for the account reply: private fields, each with one getter. Nothing in the
 * class assigns the fields, so each keeps its Java default (false for the flags, null for the
 * lists and the tiers) until set from outside, and callers must allow for null lists.
 */
package com.quameto.android.pos.webservice.response;

import com.quameto.android.pos.model.FinalCustomerModel;
import com.quameto.android.pos.model.LocationModel;
import com.quameto.android.pos.model.LocationValueModel;
import com.quameto.android.pos.model.StoreModel;
import com.quameto.android.pos.model.WorkBatchModel;
import com.quameto.android.pos.webservice.model.Tiers;

import java.util.List;

/**
 * The signed-in user's account: which jobs are enabled, the lists the job screens offer (final
 * customers, work batches, location rules), the user's stores and the price tiers.
 */
public class AccountResponse {

	/**
	 * Each flag reads false when it is never set, so a job stays off unless the reply turns it on.
	 */
	private boolean resetAvailable;
	private boolean iosDemoAvailable;
	private boolean identificationAvailable;
	private boolean backupAvailable;
	private boolean testingAvailable;

	private boolean select_customer_fr;
	private boolean select_workbatch_tt;
	private boolean send_location_tt;

	private List<FinalCustomerModel> finalCustomers;
	private List<WorkBatchModel> workBatches;
	private List<LocationValueModel> location1s;
	private List<LocationValueModel> location2s;
	private List<LocationModel> locations;
	private List<StoreModel> stores;

	/**
	 * Null here differs from an empty Tiers, whose getTierForValue returns null for any value.
	 */
	private Tiers tiers;

	public boolean isResetAvailable() {
		return resetAvailable;
	}

	public boolean isIOSDemoAvailable() {
		return iosDemoAvailable;
	}

	public boolean isIdentificationAvailable() {
		return identificationAvailable;
	}

	public boolean isBackupAvailable() {
		return backupAvailable;
	}

	public boolean isTestingAvailable() {
		return testingAvailable;
	}

	public boolean isSelect_customer_fr() {
		return select_customer_fr;
	}

	public boolean isSelect_workbatch_tt() {
		return select_workbatch_tt;
	}

	public boolean isSend_location_tt() {
		return send_location_tt;
	}

	/**
	 * Each getter returns the held list itself rather than a copy, so a change made through it
	 * shows in every later call.
	 */
	public List<FinalCustomerModel> getFinalCustomers() {
		return finalCustomers;
	}

	public List<WorkBatchModel> getWorkBatches() {
		return workBatches;
	}

	public List<LocationValueModel> getLocation1s() {
		return location1s;
	}

	public List<LocationValueModel> getLocation2s() {
		return location2s;
	}

	public List<LocationModel> getLocations() {
		return locations;
	}

	public List<StoreModel> getStores() {
		return stores;
	}

	public Tiers getTiers() {
		return tiers;
	}

}
