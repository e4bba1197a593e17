/*
 * Keeps the Wi-Fi Direct peers seen so far in a map keyed by an MD5 of each MAC, together with the
 * chosen source and target and per-session migration state such as code, pin, ticked data
 * categories, sizes, counts and timing. Peer lists enter through updatePeerList, which merges each
 * WifiP2pDevice via addDeviceRaw and then drops entries absent from that list. addDevice merges
 * devices that are already built, and setMigrationManager attaches a manager and the names it
 * reports. Every lookup hashes the address the same way, so callers must pass MACs in the same
 * form as stored. Map access is synchronized except in getDevice, setMigrationManager, setSource
 * and setTarget.
 */
package com.quameto.android.pos.model.wifidirect;

import android.net.wifi.p2p.WifiP2pDevice;
import android.util.Log;

import com.quameto.android.pos.controller.MigrationManager;
import com.quameto.android.pos.utils.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains all devices found in a single scan.
 * 
 */
public class WifiDirectDeviceList {

	public static final String TAG="MultimediaDeviceList";

	/**
	 * Package-private, like pin; reset clears both.
	 */
	String code;

	private String description;

	/**
	 * Entry picked by setSource. It is not cleared when updatePeerList drops that peer, only by
	 * reset or a later setSource.
	 */
	private WifiDirectDevice sourceSelected;

	private WifiDirectDevice targetSelected;

	// Devices keyed by the MD5 of their MAC address.
	private Map<String,WifiDirectDevice> list;

	private String id;

	private String name;

	String pin;

	/**
	 * Data category selections; all start false and reset sets them back to false.
	 */
	private boolean mCheckVideo=false;
	private boolean mCheckSystemSettings=false;
	private boolean mCheckCalendar=false;
	private boolean mCheckCallLog=false;
	private boolean mCheckSMS=false;
	private boolean mCheckContacts=false;
	private boolean mCheckSound=false;
	private boolean mCheckDoc=false;
	private boolean mCheckImage=false;

	private long totalSize=0;

	private int numFiles=0;

	/**
	 * -1 until set, as is startTime. reset leaves this field and the size, count and timing fields
	 * below untouched.
	 */
	private long expectedSize=-1;

	private long totalCopied=0;

	private int numFilesCopied=0;

	private long timeToFinish=0;

	private long startTime=-1;

	public WifiDirectDeviceList() {
		super();
		this.list = new HashMap<>();
	}

	/**
	 * Add a device to the list.
	 * 
	 * @param d
	 *            Device.
	 */
	public synchronized void addDevice(WifiDirectDevice d) {
		// A device without a MAC is dropped without notice, since its key comes from the MAC.
		if (d.getMac() != null) {
			Log.i("addDevice", d.getMac());
			String key = Utils.md5(d.getMac());
			// On a repeat MAC, the old entry's non-null model, name and manufacturer overwrite the
			// incoming device's values, so data learned earlier wins. For example, old model X and
			// new model Y leave X stored. The new object then replaces the old one and takes none
			// of its manager, description or sizes.
			if (this.list.containsKey(key)) {
				WifiDirectDevice dOld = this.list.get(key);
				if (dOld.getModel() != null) {
					d.setModel(dOld.getModel());
				}
				if (dOld.getName() != null) {
					d.setName(dOld.getName());
				}
				if (dOld.getManufacturer() != null) {
					d.setManufacturer(dOld.getManufacturer());
				}
			}
			this.list.put(key, d);
		}
	}

	/**
	 * Add a raw device to the list.
	 * 
	 * @param d
	 *            Raw device.
	 */
	public synchronized void addDeviceRaw(WifiP2pDevice d) {
		// First sight of an address creates an entry. Later sightings refresh only the name and
		// the raw platform object, so model, manufacturer, manager and active state survive across
		// scans.
		String address = d.deviceAddress;
		String key = Utils.md5(address);
		if (!this.list.containsKey(key)) {
			WifiDirectDevice created = new WifiDirectDevice();
			created.setMac(address);
			created.setName(d.deviceName);
			created.setRawDevice(d);
			this.list.put(key, created);
		} else {
			WifiDirectDevice existing = this.list.get(key);
			existing.setName(d.deviceName);
			existing.setRawDevice(d);
		}
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * Get specific device in the list by its MAC address.
	 * 
	 * @param mac
	 *            MAC address.
	 * @return Device.
	 */
	public WifiDirectDevice getDevice(String mac) {
		// Returns null when no entry has that address.
		return this.list.get(Utils.md5(mac));
	}

	public synchronized Collection<WifiDirectDevice> getDevices() {
		// This is the map's live values view, so later adds, removals and reset show through it.
		return this.list.values();
	}

	public long getExpectedSize() {
		return expectedSize;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getNumFiles() {
		return numFiles;
	}

	public int getNumFilesCopied() {
		return numFilesCopied;
	}

	public String getPin() {
		return pin;
	}

	public WifiDirectDevice getSource() {
		return this.sourceSelected;
	}

	public long getStartTime() {
		return startTime;
	}

	public WifiDirectDevice getTarget() {
		return this.targetSelected;
	}

	public long getTimeToFinish() {
		return timeToFinish;
	}

	public long getTotalCopied() {
		return totalCopied;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public boolean ismCheckCalendar() {
		return mCheckCalendar;
	}

	public boolean ismCheckCallLog() {
		return mCheckCallLog;
	}

	public boolean ismCheckContacts() {
		return mCheckContacts;
	}

	public boolean ismCheckDoc() {
		return mCheckDoc;
	}

	public boolean ismCheckImage() {
		return mCheckImage;
	}

	public boolean ismCheckSMS() {
		return mCheckSMS;
	}

	public boolean ismCheckSound() {
		return mCheckSound;
	}

	public boolean ismCheckSystemSettings() {
		return mCheckSystemSettings;
	}

	public boolean ismCheckVideo() {
		return mCheckVideo;
	}

	/**
	 * Remove a raw device from the list.
	 * 
	 * @param d
	 *            Raw device.
	 */
	public synchronized void removeDeviceRaw(WifiP2pDevice d) {
		String key = Utils.md5(d.deviceAddress);
		if (this.list.containsKey(key)) {
			this.list.remove(key);
		}
	}

	/**
	 * Reset the list.
	 */
	public synchronized void reset() {
		// Clears the peers, selections, code, pin and category flags; id, name, description and
		// the transfer figures stay.
		Log.i("MDeviceList", "reset()");
		this.sourceSelected = null;
		this.targetSelected = null;
		this.code = null;
		this.pin = null;
		this.list.clear();

		this.mCheckVideo=false;
		this.mCheckSystemSettings=false;
		this.mCheckCalendar=false;
		this.mCheckCallLog=false;
		this.mCheckSMS=false;
		this.mCheckContacts=false;
		this.mCheckSound=false;
		this.mCheckDoc=false;
		this.mCheckImage=false;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExpectedSize(long expectedSize) {
		this.expectedSize = expectedSize;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Update the migrationManager of a specific device in the list by its MAC
	 * address.
	 * 
	 * @param address
	 *            MAC address.
	 * @param mm
	 *            Migration Manager.
	 */
	public boolean setMigrationManager(String address, MigrationManager mm) {
		// For an unknown address it returns false and changes nothing. Otherwise mm is attached,
		// and each non-null name, model and manufacturer it reports overwrites the peer's value.
		// mm must be non-null in this case because its getters are called.
		WifiDirectDevice d = this.list.get(Utils.md5(address));
		if (d != null) {
			d.setManager(mm);
			if (mm.getDeviceName() != null) {
				d.setName(mm.getDeviceName());
			}
			if (mm.getDeviceModel() != null) {
				d.setModel(mm.getDeviceModel());
			}

			if (mm.getDeviceManufacturer() != null) {
				d.setManufacturer(mm.getDeviceManufacturer());
			}

			return true;
		}
		return false;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumFiles(int numFiles) {
		this.numFiles = numFiles;
	}

	public void setNumFilesCopied(int numFilesCopied) {
		this.numFilesCopied = numFilesCopied;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setSource(String address) {
		Log.i("MDeviceList", "setSource: " + address);
		// An address not in the list sets the selection to null instead of keeping the previous
		// one.
		this.sourceSelected = list.get(Utils.md5(address));
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setTarget(String address) {
		Log.i("MDeviceList", "setTarget: " + address);
		this.targetSelected = list.get(Utils.md5(address));
	}

	public void setTimeToFinish(long timeToFinish) {
		this.timeToFinish = timeToFinish;
	}

	public void setTotalCopied(long totalCopied) {
		this.totalCopied = totalCopied;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setmCheckCalendar(boolean mCheckCalendar) {
		this.mCheckCalendar = mCheckCalendar;
	}

	public void setmCheckCallLog(boolean mCheckCallLog) {
		this.mCheckCallLog = mCheckCallLog;
	}

	public void setmCheckContacts(boolean mCheckContacts) {
		this.mCheckContacts = mCheckContacts;
	}

	public void setmCheckDoc(boolean mCheckDoc) {
		this.mCheckDoc = mCheckDoc;
	}

	public void setmCheckImage(boolean mCheckImage) {
		this.mCheckImage = mCheckImage;
	}

	public void setmCheckSMS(boolean mCheckSMS) {
		this.mCheckSMS = mCheckSMS;
	}

	public void setmCheckSound(boolean mCheckSound) {
		this.mCheckSound = mCheckSound;
	}

	public void setmCheckSystemSettings(boolean mCheckSystemSettings) {
		this.mCheckSystemSettings = mCheckSystemSettings;
	}

	public void setmCheckVideo(boolean mCheckVideo) {
		this.mCheckVideo = mCheckVideo;
	}

	/**
	 * Updated the list of peers.
	 * 
	 * @param peers
	 *            List of raw Wi-Fi Direct devices.
	 */
	public synchronized void updatePeerList(Collection<WifiP2pDevice> peers) {
		// Keys of the new peer set, checked afterwards to find entries that vanished. With A and B
		// stored and peers B and C, B is refreshed, C is created and A is removed. An empty
		// collection empties the list, including entries added through addDevice.
		HashMap<String, WifiP2pDevice> d = new HashMap<String, WifiP2pDevice>();

		for (WifiP2pDevice p : peers) {
			String key = Utils.md5(p.deviceAddress);
			this.addDeviceRaw(p);
			d.put(key, p);
		}

		Iterator<String> i = this.list.keySet().iterator();

		while (i.hasNext()) {
			String key = i.next();

			if (!d.containsKey(key)) {
				// Removing through the iterator avoids a ConcurrentModificationException from
				// changing the map while walking its keys.
				i.remove();
			}

		}
	}

}
