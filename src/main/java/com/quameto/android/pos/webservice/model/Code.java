/*
 * Parcelable holder for a code's text, pin, source and tier names, counters and timestamps, so it
 * can be passed between Android components. writeToParcel and CREATOR must handle the fields in
 * the same order, because a Parcel is read back strictly in the sequence it was written.
 */
package com.quameto.android.pos.webservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Code implements Parcelable {

	String value;
	String pin;
	String source_name;
	String tier_name;

	/**
	 * Numeric fields are boxed, so an absent value can stay null.
	 */
	Long consumed_at;
	Integer consumption_count;
	Integer contact_count;
	
	Long created_at;
	Long expires_at;
	Long last_modified_at;
	Long refunded_at;

	public Long getConsumed_at() {
		return consumed_at;
	}

	public Integer getConsumption_count() {
		return consumption_count;
	}

	public Integer getContact_count() {
		return contact_count;
	}

	public Long getCreated_at() {
		return created_at;
	}

	public Long getExpires_at() {
		return expires_at;
	}

	public Long getLast_modified_at() {
		return last_modified_at;
	}

	public String getPin() {
		return pin;
	}

	public Long getRefunded_at() {
		return refunded_at;
	}

	public String getSource_name() {
		return source_name;
	}

	public String getTier_name() {
		return tier_name;
	}

	public String getValue() {
		return value;
	}

	public void setConsumed_at(Long consumed_at) {
		this.consumed_at = consumed_at;
	}

	public void setConsumption_count(Integer consumption_count) {
		this.consumption_count = consumption_count;
	}

	public void setContact_count(Integer contact_count) {
		this.contact_count = contact_count;
	}

	public void setCreated_at(Long created_at) {
		this.created_at = created_at;
	}

	public void setExpires_at(Long expires_at) {
		this.expires_at = expires_at;
	}

	public void setLast_modified_at(Long last_modified_at) {
		this.last_modified_at = last_modified_at;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setRefunded_at(Long refunded_at) {
		this.refunded_at = refunded_at;
	}

	public void setSource_name(String source_name) {
		this.source_name = source_name;
	}

	public void setTier_name(String tier_name) {
		this.tier_name = tier_name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(value);
		out.writeString(pin);
		out.writeString(source_name);
		out.writeString(tier_name);
		out.writeValue(consumed_at);
		out.writeValue(consumption_count);
		out.writeValue(contact_count);
		out.writeValue(created_at);
		out.writeValue(expires_at);
		out.writeValue(last_modified_at);
		out.writeValue(refunded_at);
	}

	public static final Parcelable.Creator<Code> CREATOR = new Parcelable.Creator<Code>() {
		@Override
		public Code createFromParcel(Parcel in) {
			Code code = new Code();
			code.value = in.readString();
			code.pin = in.readString();
			code.source_name = in.readString();
			code.tier_name = in.readString();
			// readValue returns the boxed object that writeValue stored, or null, so these casts
			// hold only while the order matches writeToParcel; for example, swapping consumed_at
			// and consumption_count would cast an Integer to Long and throw ClassCastException.
			code.consumed_at = (Long) in.readValue(Code.class.getClassLoader());
			code.consumption_count = (Integer) in.readValue(Code.class.getClassLoader());
			code.contact_count = (Integer) in.readValue(Code.class.getClassLoader());
			code.created_at = (Long) in.readValue(Code.class.getClassLoader());
			code.expires_at = (Long) in.readValue(Code.class.getClassLoader());
			code.last_modified_at = (Long) in.readValue(Code.class.getClassLoader());
			code.refunded_at = (Long) in.readValue(Code.class.getClassLoader());
			return code;
		}

		@Override
		public Code[] newArray(int size) {
			// Required by Parcelable.Creator for arrays; every element starts as null.
			return new Code[size];
		}
	};

}
