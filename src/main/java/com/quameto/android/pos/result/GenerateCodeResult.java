/*
 * Carries a generated code, its pin and an optional expiry date across Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor must keep the same order: code,
 * pin, then expiry.
 */
package com.quameto.android.pos.result;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class GenerateCodeResult implements Parcelable {

	public static Creator<GenerateCodeResult> CREATOR = new Creator<GenerateCodeResult>() {
		@Override
		public GenerateCodeResult createFromParcel(Parcel in) {
			return new GenerateCodeResult(in);
		}

		@Override
		public GenerateCodeResult[] newArray(int size) {
			return new GenerateCodeResult[size];
		}
	};

	public GenerateCodeResult(String code, String pin, Date expires) {
		super();
		
		this.code = code;
		this.pin = pin;
		this.expires = expires;
		
	}
	
	private String code;
	private String pin;
	private Date expires;

	private GenerateCodeResult(Parcel in) {
		super();

		this.code=in.readString();
		this.pin=in.readString();
		// Expiry travels as epoch milliseconds, with -1 for no date. A null date is written as -1;
		// reading -1 gives null, and any other value becomes new Date(value).
		long eint=in.readLong();
		this.expires=(eint==-1?null:new Date(eint));
		
	
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCode() {
		return code;
	}

	public Date getExpires() {
		return expires;
	}

	public String getPin() {
		return pin;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.code);
		dest.writeString(this.pin);
		dest.writeLong(this.expires!=null?this.expires.getTime():-1);
	}

}
