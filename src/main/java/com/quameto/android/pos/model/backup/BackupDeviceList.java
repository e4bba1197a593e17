/*
 * Keeps two registries of BackupDevice objects, source and target, keyed by Utils.md5 of each
 * device's MAC, plus the device chosen from each, a set of size and count totals, per-category
 * result flags and codes, and session values such as code, pin, restore and startTime. addDevice
 * fills a registry, setSource and setTarget pick an entry by MAC, and the getters expose the
 * selections and the totals, while progress and results arrive through setters. reset() empties
 * both registries and the source selection and returns part of the totals and results to their
 * starting values.
 */
package com.quameto.android.pos.model.backup;

import android.util.Log;

import com.quameto.android.pos.utils.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BackupDeviceList 
{
	/**
	 * source and target are separate maps, so one MAC can appear in both; within one map a key
	 * holds at most one device.
	 */
	private Map<String, BackupDevice> source = new HashMap<String, BackupDevice>();
	private Map<String, BackupDevice> target = new HashMap<String, BackupDevice>();
	private BackupDevice sourceSelected;
	private BackupDevice targetSelected;
	private String id;
	private String description;
	private String name;		
	String code;
	String pin;
	private boolean restore = false;
	/**
	 * These four start at -1 while the other totals start at 0; reset() restores the same split.
	 */
	private long totalMMSize 			= -1;
	private long totalMMCount 			= -1;
	private long totalMMSizeKo 			= -1;
	private long totalMMCountKo 			= -1;
	private long currentLoadSize 		= 0;
	private long totalContactsSize 		= 0;
	private long totalCalllogSize 		= 0;
	private long totalSMSSize 			= 0;
	private long totalCalendarSize 		= 0;
	private long totalAppsSize 			= 0;
	private long totalAppsSizeKo 		= 0;

	/**
	 * Each category pairs a success flag, starting true, with a result code starting as an empty
	 * string; flag and code are set independently.
	 */
	private boolean backupMMResult 		= true;
	private String  backupMMResultCode 	= "";
	private boolean backupContactsResult 		= true;
	private String  backupContactsResultCode 	= "";
	private boolean backupSMSResult 		    = true;
	private String  backupSMSResultCode 		    = "";
	private boolean backupCalendarResult 		    = true;
	private String  backupCalendarResultCode 		    = "";
	private boolean backupCalllogResult 		    = true;
	private String  backupCalllogResultCode 		    = "";
	private boolean backupAppsResult 		    = true;
	private String  backupAppsResultCode 		    = "";
	private String backupErrorMsg = "";
	 
	 
	private int  current_idevice_tag = 0; 
	private long startTime = -1l;

	/**
	 * A device with a null MAC is dropped without logging; isSource picks which map receives it.
	 */
	public void addDevice(BackupDevice device, boolean isSource) {
		if (device.getMac() == null) return;
		
		Map<String, BackupDevice> devices = null;		
		if (isSource) {
			devices = source;
		} else {
			devices = target;
		}
				
		Log.i("addDevice", device.getMac());
		// The key is the hash of the MAC, so setSource and setTarget must be given the same MAC
		// string to find this entry again.
		String key = Utils.md5(device.getMac());
		
		// A device re-added under a known key inherits the earlier model and manufacturer when
		// those were non-null, overwriting whatever the new object carried, and then replaces the
		// earlier entry. Example: an entry with model "A" and a new device with model "B" stores
		// the new device with model "A"; if the earlier model were null, "B" would stay. The
		// passed-in device object itself is modified.
		if (devices.containsKey(key)) {
			BackupDevice existing = devices.get(key);
			if (existing.getModel() != null) {
				device.setModel(existing.getModel());	
			}
			if (existing.getManufacturer() != null) {
				device.setManufacturer(existing.getManufacturer());
			}
		}		
		devices.put(key, device);
	}
	
	public String getBackupAppsResultCode() {
		return backupAppsResultCode;
	}

	
	public String getBackupCalendarResultCode() {
		return backupCalendarResultCode;
	}
	 
	public String getBackupCalllogResultCode() {
		return backupCalllogResultCode;
	}
	 
	public String getBackupContactsResultCode() {
		return backupContactsResultCode;
	}


	public String getBackupErrorMsg() {
		return backupErrorMsg;
	}

	
	public String getBackupMMResultCode() {
		return backupMMResultCode;
	}
	 
	public String getBackupSMSResultCode() {
		return backupSMSResultCode;
	}
	
	public String getCode() {
		return code;
	}
	
	public long getCurrentLoadSize() {
		return currentLoadSize;
	}
	
	public int getCurrent_idevice_tag() {
		return current_idevice_tag;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPin() {
		return pin;
	}
	
	public BackupDevice getSource() {
		return sourceSelected;
	}
	
	/**
	 * Returns the HashMap's live values view in no set order, so it reflects later addDevice and
	 * reset calls rather than being a snapshot.
	 */
	public Collection<BackupDevice> getSourceDevices() { return source.values(); }
	
	public long getStartTime() {
		return startTime;
	}
	public BackupDevice getTarget() {
		return targetSelected;
	}
	
	public Collection<BackupDevice> getTargetDevices() { return target.values(); }
	
	/**
	 * Returns the same field as getTarget.
	 */
	public BackupDevice getTargetSelected() {
		return targetSelected;
	}
	
	public long getTotalAppsSize() {
		return totalAppsSize;
	}
	
	public long getTotalAppsSizeKo() {
		return totalAppsSizeKo;
	}
	
	public long getTotalCalendarSize() {
		return totalCalendarSize;
	}
	
	public long getTotalCalllogSize() {
		return totalCalllogSize;
	}
	
	public long getTotalContactsSize() {
		return totalContactsSize;
	}
	
	public long getTotalMMCount() {
		return totalMMCount;
	}
	
	public long getTotalMMCountKo() {
		return totalMMCountKo;
	}
	
	public long getTotalMMSize() {
		return totalMMSize;
	}
	
	public long getTotalMMSizeKo() {
		return totalMMSizeKo;
	}
	
	public long getTotalSMSSize() {
		return totalSMSSize;
	}
	
	public boolean isBackupAppsResult() {
		return backupAppsResult;
	}
 
	public boolean isBackupCalendarResult() {
		return backupCalendarResult;
	}
	
	public boolean isBackupCalllogResult() {
		return backupCalllogResult;
	}
	
	public boolean isBackupContactsResult() {
		return backupContactsResult;
	}
	
	public boolean isBackupMMResult() {
		return backupMMResult;
	}
	
	public boolean isBackupSMSResult() {
		return backupSMSResult;
	}
	
	public boolean isRestore() {
		return restore;
	}
	/**
	 * Leaves targetSelected, id, description, name, restore, startTime, current_idevice_tag and
	 * the calllog, SMS, calendar and apps totals and results at their current values; only the
	 * fields assigned below change. Clearing the target map does not clear targetSelected, so a
	 * target picked before reset is still returned by getTarget.
	 */
	public void reset() {
		Log.i("MDeviceList", "reset()");
		this.sourceSelected = null;  
		
		this.code = null;
		this.pin = null;
		
		this.totalMMSize = -1;
		this.totalMMCount = -1;
		this.totalMMSizeKo = -1;
		this.totalMMCountKo = -1;
		this.currentLoadSize = 0;
		this.totalContactsSize = 0;
		this.backupMMResult = true;
		this.backupMMResultCode = "";
		this.backupContactsResult = true;
		this.backupContactsResultCode = "";		
	 
		
		source.clear();
		target.clear();
		this.backupErrorMsg = "";
	}
	

	public void setBackupAppsResult(boolean backupAppsResult) {
		this.backupAppsResult = backupAppsResult;
	}

	
	public void setBackupAppsResultCode(String backupAppsResultCode) {
		this.backupAppsResultCode = backupAppsResultCode;
	}

	
	public void setBackupCalendarResult(boolean backupCalendarResult) {
		this.backupCalendarResult = backupCalendarResult;
	}

	
	public void setBackupCalendarResultCode(String backupCalendarResultCode) {
		this.backupCalendarResultCode = backupCalendarResultCode;
	}

	
	public void setBackupCalllogResult(boolean backupCalllogResult) {
		this.backupCalllogResult = backupCalllogResult;
	}

	
	public void setBackupCalllogResultCode(String backupCalllogResultCode) {
		this.backupCalllogResultCode = backupCalllogResultCode;
	}

	
	public void setBackupContactsResult(boolean backupContactsResult) {
		this.backupContactsResult = backupContactsResult;
	}

	
	public void setBackupContactsResultCode(String backupContactsResultCode) {
		this.backupContactsResultCode = backupContactsResultCode;
	}

	
	public void setBackupErrorMsg(String backupErrorMsg) {
		this.backupErrorMsg = backupErrorMsg;
	}


	public void setBackupMMResult(boolean backupMMResult) {
		this.backupMMResult = backupMMResult;
	}

	
	public void setBackupMMResultCode(String backupMMResultCode) {
		this.backupMMResultCode = backupMMResultCode;
	}

	
	public void setBackupSMSResult(boolean backupSMSResult) {
		this.backupSMSResult = backupSMSResult;
	}

 
	public void setBackupSMSResultCode(String backupSMSResultCode) {
		this.backupSMSResultCode = backupSMSResultCode;
	}

	
	
	public void setCode(String code) {
		this.code = code;
	}

	
	public void setCurrentLoadSize(long currentLoadSize) {
		this.currentLoadSize = currentLoadSize;
	}
	
	public void setCurrent_idevice_tag(int current_idevice_tag) {
		this.current_idevice_tag = current_idevice_tag;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setPin(String pin) {
		this.pin = pin;
	}
	
	public void setRestore(boolean restore) {
		this.restore = restore;
	}
	
	/**
	 * Selects the source device whose key matches the hash of mac; an unknown MAC sets the
	 * selection to null instead of keeping the previous one.
	 */
	public void setSource(String mac) {
		Log.i("MDeviceList", "setSource: " + mac);
		this.sourceSelected = source.get(Utils.md5(mac));
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * Same lookup against the target map; an unknown MAC clears the target selection.
	 */
	public void setTarget(String mac) {
		Log.i("MDeviceList", "setSource: " + mac);
		this.targetSelected = target.get(Utils.md5(mac));
	}
	/**
	 * Bypasses the map, so the stored device need not be one added through addDevice.
	 */
	public void setTargetSelected(BackupDevice targetSelected) {
		this.targetSelected = targetSelected;
	}
	
	public void setTotalAppsSize(long totalAppsSize) {
		this.totalAppsSize = totalAppsSize;
	}
	
	public void setTotalAppsSizeKo(long totalAppsSizeKo) {
		this.totalAppsSizeKo = totalAppsSizeKo;
	}
	
	public void setTotalCalendarSize(long totalCalendarSize) {
		this.totalCalendarSize = totalCalendarSize;
	}
	
	public void setTotalCalllogSize(long totalCalllogSize) {
		this.totalCalllogSize = totalCalllogSize;
	}
	
	public void setTotalContactsSize(long totalContactsSize) {
		this.totalContactsSize = totalContactsSize;
	}
	
	public void setTotalMMCount(long totalMMCount) {
		this.totalMMCount = totalMMCount;
	}
	
	public void setTotalMMCountKo(long totalMMCountKo) {
		this.totalMMCountKo = totalMMCountKo;
	}
	
	public void setTotalMMSize(long totalMMSize) {
		this.totalMMSize = totalMMSize;
	}
	
	public void setTotalMMSizeKo(long totalMMSizeKo) {
		this.totalMMSizeKo = totalMMSizeKo;
	}
	public void setTotalSMSSize(long totalSMSSize) {
		this.totalSMSSize = totalSMSSize;
	}
	
	
	
	
}
