/*
 * Holds the descriptive and hardware fields of one device in the backup flow, plus the flags
 * valid, active and old, the string hasbackup and a free value, and lets them pass between Android
 * components through Parcelable. writeToParcel flattens every field into a Parcel, and CREATOR
 * rebuilds an instance through the protected Parcel constructor, which reads the same values back
 * in the same order. Other instances start empty and are filled through setters, of which only
 * setName transforms its input.
 */
package com.quameto.android.pos.model.backup;

import android.os.Parcel;
import android.os.Parcelable;

import com.quameto.android.pos.utils.Utils;

public class BackupDevice implements Parcelable
{
	public static final String TAG = "ResetDevice";
	private String description;
	private String device;
	private boolean valid;
	private String id;
	private String name;
	private String device_id;
	private String serial;
	private String imei;
	private String mac;
	private String brand;
	private String manufacturer;
	private String firmware;
	private String model;
	private String os;
	private String sdk;
	private String hasbackup;
	private boolean active;
	private boolean old = false;

	

	/**
	 * Starts at -1 rather than 0 until setFree runs, and the Parcel round trip carries -1 through
	 * unchanged.
	 */
	private long free = -1;

	 
 	/**
 	 * Reads fields in exactly the order writeToParcel writes them: description, device, valid, id
 	 * through hasbackup, active, old, free. A field added, removed or moved on one side must
 	 * change on the other too, or every later value is read from the wrong position.
 	 */
 	protected BackupDevice(Parcel in) {
 		description = in.readString();
 		device = in.readString();
 		// Booleans travel as one byte: writeToParcel writes 1 for true and 0 for false, and any
 		// nonzero byte reads back as true.
 		valid = in.readByte() != 0;
 		id = in.readString();
 		name = in.readString();
 		device_id = in.readString();
 		serial = in.readString();
 		imei = in.readString();
 		mac = in.readString();
 		brand = in.readString();
 		manufacturer = in.readString();
 		firmware = in.readString();
 		model = in.readString();
 		os = in.readString();
 		sdk = in.readString();
 		hasbackup = in.readString();
 		active = in.readByte() != 0;
 		old = in.readByte() != 0;
 		free = in.readLong();
 	}
  
 
	/**
	 * Leaves every string null, valid, active and old false, and free at -1 until setters fill
	 * them.
	 */
	public BackupDevice() 
	{
	}        
	public String getBrand() 
	{
		return brand;
	}        
	public String getDescription() 
	{
		return description;
	}        
	public String getDevice() 
	{
		return device;
	}        
	public String getDevice_id() 
	{
		return device_id;
	}        
	public String getFirmware() 
	{
		return firmware;
	}        
	public long getFree() { return free; }     
	
	public String getHasbackup() 
	{
		return hasbackup;
	}        
	public String getId() 
	{
		return id;
	}        
	public String getImei() 
	{
		return imei;
	}        
	public String getMac() 
	{
		return mac;
	}        
	public String getManufacturer() 
	{
		return manufacturer;
	}        
	public String getModel() 
	{
		return model;
	}        
	public String getName() 
	{
		return name;
	}        
	public String getOs() 
	{
		return os;
	}        
	public String getSdk() 
	{
		return sdk;
	}        
	public String getSerial() 
	{
		return serial;
	}
	
	public boolean isActive() 
	{
		return active;
	}     
	
	public boolean isOld() {
		return old;
	}    
	
	public boolean isValid() 
	{
		return valid;
	}        
	
	public void setActive(boolean active) 
	{
		this.active = active;
	}        
	public void setBrand(String brand) 
	{
		this.brand = brand;
	}        
	public void setDescription(String description) 
	{
		this.description = description;
	}        
	public void setDevice(String device) 
	{
		this.device = device;
	}        
	public void setDevice_id(String device_id) 
	{
		this.device_id = device_id;
	}        
	public void setFirmware(String firmware) 
	{
		this.firmware = firmware;
	}   
	
	public void setFree(long free) { this.free = free; }      
	
	public void setHasbackup(String hasbackup) 
	{
		this.hasbackup = hasbackup;
	}        
	public void setId(String id) 
	{
		this.id = id;
	}        
	public void setImei(String imei) 
	{
		this.imei = imei;
	}        
	public void setMac(String mac) 
	{
		this.mac = mac;
	}        

	public void setManufacturer(String manufacturer) 
	{
		this.manufacturer = manufacturer;
	}        
	public void setModel(String model) 
	{
		this.model = model;
	}        
	/**
	 * Stores Utils.decodeEscapeSequence of the argument, so getName may differ from what was
	 * passed in. The Parcel constructor assigns name directly, so a parcelled name is not decoded
	 * a second time.
	 */
	public void setName(String name) 
	{
		this.name = Utils.decodeEscapeSequence(name);
	}        
	public void setOld(boolean old) {
		this.old = old;
	}        
	public void setOs(String os) 
	{
		this.os = os;
	}        
	public void setSdk(String sdk) 
	{
		this.sdk = sdk;
	}        
	public void setSerial(String serial) 
	{
		this.serial = serial;
	} 

	public void setValid(boolean valid) 
	{
		this.valid = valid;
	}

	/**
	 * Returns 0 because no field is a file descriptor, the only content flag Parcelable defines.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * flags is ignored; the write order here is the contract the Parcel constructor reads against.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(description);
		dest.writeString(device);
		dest.writeByte((byte) (valid ? 1 : 0));
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(device_id);
		dest.writeString(serial);
		dest.writeString(imei);
		dest.writeString(mac);
		dest.writeString(brand);
		dest.writeString(manufacturer);
		dest.writeString(firmware);
		dest.writeString(model);
		dest.writeString(os);
		dest.writeString(sdk);
		dest.writeString(hasbackup);
		dest.writeByte((byte) (active ? 1 : 0));
		dest.writeByte((byte) (old ? 1 : 0));
		dest.writeLong(free);
	}


	/**
	 * Android finds this static field by name to unparcel instances; newArray only allocates an
	 * array of nulls.
	 */
	public static final Creator<BackupDevice> CREATOR = new Creator<BackupDevice>() {
		@Override
		public BackupDevice createFromParcel(Parcel in) {
			return new BackupDevice(in);
		}

		@Override
		public BackupDevice[] newArray(int size) {
			return new BackupDevice[size];
		}
	};
}
