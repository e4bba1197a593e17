/*
 * Holds the app's shared state: the current workflow stage as a plain int, one device-list object
 * for each workflow, and a list of KemykoBox entries with a flag saying whether that list has been
 * loaded. Stages are the int constants below, and the setter accepts any value. Every method that
 * touches the box list is synchronized on this instance. The stage, the loaded flag and the
 * device-list references are read and written without locking. Each device list is created eagerly
 * and can be swapped through its setter, except the Wi-Fi Direct list, which has no setter.
 */
package com.quameto.android.pos.model;

import com.quameto.android.pos.model.backup.BackupDeviceList;
import com.quameto.android.pos.model.identification.IdentificationDeviceList;
import com.quameto.android.pos.model.iosdemo.IOSDemoDeviceList;
import com.quameto.android.pos.model.multimedia.MultimediaDeviceList;
import com.quameto.android.pos.model.reset.ResetDeviceList;
import com.quameto.android.pos.model.testing.TestingDeviceList;
import com.quameto.android.pos.model.wifidirect.WifiDirectDeviceList;

import java.util.ArrayList;
import java.util.Collection;

public class AppContextState {
	
	//stages of the application
	public static final int		TARGET_INFO_STAGE = 0;
	/**
	 * Stage values 0 to 3 follow the multimedia flow in order: explore the source, copy, then show
	 * the result.
	 */
	public static final int		EXPLORING_SOURCE_STAGE = 1;
	public static final int 	COPYING_MULTIMEDIA_STAGE = 2;
	public static final int 	RESULT_MULTIMEDIA_STAGE = 3;
	
	/**
	 * Reset stages run 4 to 9 in flow order: select, prepare, check, reset, verify, result.
	 */
	public static final int 	SELECT_RESET_DEVICES = 4;
	public static final int 	RESET_PREPARE_DEVICE = 5;
	public static final int 	RESET_CHECK_DEVICE = 6;
	public static final int		RESET_RESET_DEVICE = 7;
	public static final int 	RESET_VERIFY_DEVICE = 8;
	public static final int 	RESET_RESULT = 9;
	
	public static final int		WIFIMIGRATION_SELECT_DEVICES = 10;
	public static final int		WIFIMIGRATION_SELECT_CATEGORIES_STAGE = 11;
	public static final int		WIFIMIGRATION_COPYING_STAGE = 12;
	public static final int		WIFIMIGRATION_RESULT_STAGE = 13;
	
	public static final int		SELECT_BACKUP_DEVICES = 14;
	public static final int		SELECT_IDD_DEVICES = 15;
	public static final int		SELECT_WIFIDIRECT_DEVICES = 16;
	

	public static final int 	BACKUP_PREPARE_DEV = 17;
	public static final int 	BACKUP_EXEC = 18;
	public static final int 	BACKUP_RESULT = 19;
	
	public static final int 	RESTORE_PREPARE_DEV = 20;
	public static final int 	RESTORE_EXEC = 21;
	public static final int 	RESTORE_RESULT = 22;
	
	/**
	 * Values 23 to 35 are per-category backup and restore steps, so category and direction are
	 * both part of the value.
	 */
	public static final int 	BACKUP_EXEC_MULTIMEDIA = 23;
	public static final int 	BACKUP_EXEC_CONTACTS = 24;
	public static final int 	RESTORE_EXEC_MULTIMEDIA = 25;
	public static final int 	RESTORE_EXEC_CONTACTS = 26;
	public static final int 	SELECT_RESTORE_DEVICES = 27;
	public static final int 	BACKUP_EXEC_APPS = 28;
	public static final int 	RESTORE_EXEC_APPS = 29;
	public static final int 	BACKUP_EXEC_SMS = 30;
	public static final int 	BACKUP_EXEC_CALLLOG = 31;
	public static final int 	RESTORE_EXEC_SMS = 32;
	public static final int 	RESTORE_EXEC_CALLLOG = 33;
	
	public static final int 	BACKUP_EXEC_CALENDAR = 34;
	public static final int 	RESTORE_EXEC_CALENDAR = 35;
	/**
	 * Values are not contiguous: 36 to 39 and 43 to 135 are unused. Any new stage needs a value
	 * that no constant here already holds.
	 */
	public static final int 	SELECT_TESTING_DEVICES = 40;

	public static final int		TESTING_TESTING_DEVICE = 41;
	public static final int		TESTING_RESULT = 42;	

	public static final int 	SELECT_IOSDEMO_DEVICES = 136;
	public static final int 	IOSDEMO_PREPARE_DEVICE = 137;
	public static final int 	IOSDEMO_CHECK_DEVICE = 138;
	public static final int 	IOSDEMO_IOSDEMO_DEVICE = 139;
	public static final int 	IOSDEMO_VERIFY_DEVICE = 140;
	public static final int 	IOSDEMO_RESULT = 141;
	
	/**
	 * -1 is also the initial value of mCurrentStage, so a fresh state reports SELECT_DEVICES.
	 */
	public static final int		SELECT_DEVICES = -1;
	
	/**
	 * Not checked against the constants; setCurrentStage stores whatever int it is given.
	 */
	private int mCurrentStage = -1;
	
	/**
	 * Package-private and not guarded by the lock. It stays false until clearKkoboxes, setKkoboxes
	 * or setKemykoboxes_loaded sets it.
	 */
	boolean kemykoboxes_loaded = false;
	/**
	 * Created once in the constructor and never replaced. Each access goes through a synchronized
	 * method of this instance.
	 */
	private ArrayList<KemykoBox> kkoboxes;
	
	public synchronized void addKkobox(KemykoBox kkobox) {
		this.kkoboxes.add(kkobox);
	}
	/**
	 * Sets the flag as well, so an empty list after this call reads as "loaded with zero boxes"
	 * rather than "never loaded".
	 */
	public synchronized void clearKkoboxes() {
		this.kkoboxes.clear();
		this.kemykoboxes_loaded = true;
	}
	public BackupDeviceList getBackupDevicesObj() {
		return backupDevicesObj;
	}

	public int getCurrentStage() {
		return mCurrentStage;
	}

	public IOSDemoDeviceList getIOSDemoDevicesObj() {
		return iosdemoDevicesObj;
	}
	public IdentificationDeviceList getIdentificationDevicesObj() {
		return identificationDevicesObj;
	}
	/**
	 * Each call takes the lock on its own, so a size read followed by getKkobox does not hold the
	 * lock across both calls.
	 */
	public synchronized int getKkoBoxSize() {
		return this.kkoboxes.size();
	}
	public synchronized KemykoBox getKkobox(int i) {
		return this.kkoboxes.get(i);
	}

	public ResetDeviceList getResetDevicesObj() {
		return resetDevicesObj;
	}

	public TestingDeviceList getTestingDevicesObj() {
		return testingDevicesObj;
	}

	public MultimediaDeviceList getUsbDevicesObj() {
		return usbDevicesObj;
	}

	/**
	 * No matching setter exists, so this reference stays the instance created at construction.
	 */
	public WifiDirectDeviceList getWifiDirectDevicesObj() {
		return wifiDirectDevicesObj;
	}

	public boolean isKemykoboxes_loaded() {
		return kemykoboxes_loaded;
	}

	public void setBackupDevicesObj(BackupDeviceList backupDevicesObj) {
		this.backupDevicesObj = backupDevicesObj;
	}

	public void setCurrentStage(int mCurrentStage) {
		this.mCurrentStage = mCurrentStage;
	}

	public void setIOSDemoDevicesObj(IOSDemoDeviceList iosdemoDevicesObj) {
		this.iosdemoDevicesObj = iosdemoDevicesObj;
	}

	public void setIdentificationDevicesObj(
			IdentificationDeviceList identificationDevicesObj) {
		this.identificationDevicesObj = identificationDevicesObj;
	}

	public void setKemykoboxes_loaded(boolean kemykoboxes_loaded) {
		this.kemykoboxes_loaded = kemykoboxes_loaded;
	}

	/**
	 * Flag, clear and addAll all happen under one lock. A null coll makes addAll throw
	 * NullPointerException, which leaves the list empty and the flag true.
	 */
	public synchronized void setKkoboxes(Collection<KemykoBox> coll) {
		this.kemykoboxes_loaded = true;
		this.kkoboxes.clear();
		this.kkoboxes.addAll(coll);
	}

	public void setResetDevicesObj(ResetDeviceList resetDevicesObj) {
		this.resetDevicesObj = resetDevicesObj;
	}

	public void setTestingDevicesObj(TestingDeviceList testingDevicesObj) {
		this.testingDevicesObj = testingDevicesObj;
	}

	public void setUsbDevicesObj(MultimediaDeviceList usbDevicesObj) {
		this.usbDevicesObj = usbDevicesObj;
	}

	/**
	 * Each list starts as a new empty instance. The setters do no null check, so a getter returns
	 * null after set(null).
	 */
	private MultimediaDeviceList usbDevicesObj = new MultimediaDeviceList();
	private ResetDeviceList resetDevicesObj = new ResetDeviceList();
	private IOSDemoDeviceList iosdemoDevicesObj = new IOSDemoDeviceList();
	private BackupDeviceList backupDevicesObj = new BackupDeviceList();
	private IdentificationDeviceList identificationDevicesObj = new IdentificationDeviceList();
	private TestingDeviceList testingDevicesObj = new TestingDeviceList();
	private WifiDirectDeviceList wifiDirectDevicesObj = new WifiDirectDeviceList();
	/**
	 * The device-list field initializers run before this body, so only the box list is built here.
	 */
	public AppContextState() {
		this.kkoboxes = new ArrayList<KemykoBox>();
	}

}
