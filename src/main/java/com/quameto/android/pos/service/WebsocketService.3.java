package com.quameto.android.pos.service;
import android.app.Service;
import android.util.Log;

import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.model.identification.IdentificationProgressEvent;
import com.quameto.android.pos.model.iosdemo.IOSDemoProgressEvent;
import com.quameto.android.pos.model.multimedia.MultimediaDevice;
import com.quameto.android.pos.model.multimedia.MultimediaDeviceList;
import com.quameto.android.pos.model.reset.ResetProgressEvent;
import com.quameto.android.pos.model.testing.TestingDevice;
import com.quameto.android.pos.model.testing.TestingProgressData;
import com.quameto.android.pos.model.testing.TestingProgressEvent;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.service.data.WebSocketBackupCancelingEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketIOSDemoInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIdentificationInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIdentificationInstallSonEvent;
import com.quameto.android.pos.service.data.WebSocketIdentificationPermissionsSonEvent;
import com.quameto.android.pos.service.data.WebSocketRemoveWarningEvent;
import com.quameto.android.pos.service.data.WebSocketResetInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketTestingEndEvent;
import com.quameto.android.pos.service.data.WebSocketTestingGradingEvent;
import com.quameto.android.pos.service.data.WebSocketTestingInfoDeviceEvent;
import com.quameto.android.pos.utils.Utils;
import com.quameto.android.pos.webservice.PosClient;
import g2.g0_2;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import k2.c_2;

import org.w3c.dom.Document;

import u.h_2;

import v1.e_2;
import v1.f_2;

/**
 * Service definition to send and receive events through a websocket.
 */
public class WebsocketService extends Service implements StartCompletionCallback<String> {

	///////////////////////////////////////////////////////////////////////////
	//
	// Members
	//
	///////////////////////////////////////////////////////////////////////////

	private g0_2 ws;
	/**
	 * Shared by every instance of the service. dBuilder below is built from it on the first
	 * copyImages call and reused after that.
	 */
	public static final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	public static DocumentBuilder dBuilder;
	public final static e_2 gson = new f_2().c().b();

	private PosClient mPos;

	// Status notifications
	h_2.d_2 mNotificationBuilder;

	/////////////////////////////////////////////////////////////////////////////
	//
	// EventBus
	//
	/////////////////////////////////////////////////////////////////////////////

	private volatile static c_2 sEventBus;

	/**
	 * EventBus getter
	 * @return EventBus object
	 */
	public static c_2 getEventBus() {
		// Double-checked lazy init. The unlocked check skips the lock once the field is set. The
		// volatile field makes the finished instance visible to other threads. The second check
		// inside the lock stops two racing callers from each creating one.
		if (sEventBus == null) {
			synchronized (WebsocketService.class) {
				if (sEventBus == null) {
					sEventBus = new c_2();
				}
			}
		}

		return sEventBus;
	}

	// ---------------------------------------------------------------------
	// POSCLIENT
	// ---------------------------------------------------------------------

	/**
	 * PosClient getter
	 * @return PosClient object
	 */
	private PosClient getPosClient() {
		// Fetched on first use and cached for the life of this service instance.
		if (mPos == null) {
			mPos = PosClient.getInstance(getApplicationContext());
		}

		return mPos;
	}

	/**
	 * Whether the websocket connection is open
	 * @return true when open
	 */
	private synchronized boolean isOpen() {
		return ws.A();
	}

	/**
	 * Send notification to status bar
	 */
	private void errorNotification() {
		POSApplication.getInstance();
		// Shows a notification only when no activity is visible and the current stage is 0, 1 or
		// 2. Other stages post nothing to the status bar.
		if (!POSApplication.isActivityVisible() && 
				(((POSApplication) this.getApplication()).getState().getCurrentStage() == 0 ||
				((POSApplication) this.getApplication()).getState().getCurrentStage() == 1||
				((POSApplication) this.getApplication()).getState().getCurrentStage() == 2)){
			String title = getString(R.string.processing_error);
			mNotificationBuilder.h(title);
			mNotificationBuilder.u(title);
			mNotificationBuilder.p(0,0,false);
			sendNotification();
		}
	}

	/**
	 * Send finished notification to status bar
	 */
	private void finishedNotification() {
		POSApplication.getInstance();
		// Only stage 3, with no visible activity, gets the finished notification.
		if (!POSApplication.isActivityVisible() && 
				((POSApplication) this.getApplication()).getState().getCurrentStage() == 3 ){
			String title = getString(R.string.copy_done);
			mNotificationBuilder.h(title);
			mNotificationBuilder.u(title);
			mNotificationBuilder.p(0,0,false);
			sendNotification();
		}
	}

	/**
	 * Post the error and notify it when no activity is visible
	 * @param error Error code
	 */
	private void onErrorProcess(String error) {
		// The error event is always posted. The notification also depends on the stage check in
		// errorNotification.
		postToEventBus(new WebSocketError(error));
		POSApplication.getInstance();
		if (!POSApplication.isActivityVisible()) {
			errorNotification();
		}
	}

	/**
	 * Get info for an iOS demo device
	 * @param info Device info as JSON
	 */
	private void infoIOSDemoIDeviceCallback(String info) {
		// A null parse result, a missing result or any value other than exactly "ok" posts a
		// generic "process" error.
		IOSDemoProgressEvent iosDemoProgressEvent = (IOSDemoProgressEvent) gson.i(info, IOSDemoProgressEvent.class);
		// Eval message
		if (iosDemoProgressEvent != null && iosDemoProgressEvent.getResult() != null && iosDemoProgressEvent.getResult().equals("ok")) {
			// Post success event
			postToEventBus(new WebSocketIOSDemoInfoDeviceEvent(iosDemoProgressEvent.getData()));
		} else {
			// Post error event
			postToEventBus(new WebSocketError("process"));
		}
	}

	/**
	 * Send the command to copy the source device content to the target device
	 */
	private void copyImages(){
		try {
			((POSApplication) getApplication()).getState().getUsbDevicesObj().setTotalCopiedFiles(0);
			((POSApplication) getApplication()).getState().getUsbDevicesObj().setTotalCopiedApps(0);
			((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumFilesCopied(0);
			((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumAppsCopied(0);
			((POSApplication) getApplication()).getState().getUsbDevicesObj().setTimeToFinish(0l);
			((POSApplication) getApplication()).getState().getUsbDevicesObj().setStartTime(System.currentTimeMillis());

			MultimediaDevice
					source = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource(),
					target = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget();

			// If source or target is unset, nothing is sent and no error is posted. The counters
			// above have already been reset by then.
			if (source != null && target != null) {
				((POSApplication) getApplication()).getState().getUsbDevicesObj().setTotalSize(source.getContentSize());
				((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumFiles(source.fileCount());
				Log.i("WebsocketService", "source.appCount():" + source.appCount());
				((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumApps(source.appCount());

				// Flags and values are joined with no separator. For example, copy code 42, source
				// id 7 and target id 9 give "-copyId42 -xslt/xslt/kkok.xslt -sourceID7
				// -targetID9". The command is not sent as its own field; it goes in the source
				// device's description inside the XML payload.
				String cadena = "-scriptUsbPdDirectCopyDeviceContent -languageEs -copyId" +
						((POSApplication) getApplication()).getState().getUsbDevicesObj().getCode() +
						" -xslt/xslt/kkok.xslt -sourceID" + source.getId() +
						" -targetID" + target.getId();

				// The builder is created on first use and then kept. If creating it fails, the
				// catch below handles it and an "exec" error is posted.
				if( dBuilder == null ) {
					dBuilder = dbFactory.newDocumentBuilder();
				}
				Document doc = dBuilder.newDocument();
				MultimediaDeviceList devices = new MultimediaDeviceList();
				// The command must be set before the device is serialised, because toXml below
				// writes the description out with the device.
				source.setDescription(cadena);
				devices.addDevice(source);
				doc.appendChild(devices.toXml(doc, 1, "devices"));

				String archivo = Utils.docToString(doc);

				Message message = new Message();
				message.setType("COM");
				message.setName("copyImages");
				message.setCl("UsbPdManagement");
				message.setNamespace("urn:www.mat.com");
				message.setVal(archivo);
				message.setClient("CAJITAclient");
				sendMessage(message);
			}
		} catch (Exception e) {
			// Any exception, from the XML builder, serialisation or sending, becomes an "exec"
			// error. A status bar notification is added only when no activity is visible and the
			// stage check in errorNotification also passes.
			e.printStackTrace();
			Log.i("onError", "e: " + e.getMessage());
			postToEventBus(new WebSocketError("exec"));
			POSApplication.getInstance();
			if (!POSApplication.isActivityVisible()) {
				errorNotification();
			}
		}
	}


	/////////////////////////////////////////////////////////////////////////////
	//
	// KKOK communication
	//
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Post the end of the testing
	 */
	private void endTestingADBCallback() {
		postToEventBus(new WebSocketTestingEndEvent());
	}

	/**
	 * Store the gradings of the testing source device
	 * @param reware Reware grading
	 * @param redeem Redeem grading
	 */
	private void gradingCallback(String reware, String redeem) {
		((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getGradings().clear();
		if (reware != null) {
			((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getGradings()
					.put("reware", reware);
		}
		if (redeem != null) {
			((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getGradings()
					.put("redeem", redeem);
		}
		postToEventBus(new WebSocketTestingGradingEvent());
	}

	/**
	 * Fill the testing source with the Android device info and send its first test
	 * @param info Device info as JSON
	 */
	private void infoTestingADBCallback(String info) {
		// The parsed event is used before any check. So info must parse to a non-null event, and
		// an "ok" event must carry data.
		TestingProgressEvent testingProgressEvent = (TestingProgressEvent) gson.i(info, TestingProgressEvent.class);
		TestingProgressData data = testingProgressEvent.getData();
		if (testingProgressEvent.getResult() != null && testingProgressEvent.getResult().equals("ok")) {
			TestingDevice source = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource();
			if (source != null) {
				source.setBrand(data.getBrand());
				source.setManufacturer(data.getManufacturer());
				source.setImei(data.getImei());
				source.setName(data.getName());
				// The OS gets a platform prefix, e.g. "9" is stored as "Android 9".
				source.setOs("Android " + data.getOs());
				source.setModel(data.getModel());
				source.setSerial(data.getSerial());
				((POSApplication) getApplication()).getState().getTestingDevicesObj().buildTestSequence("ADB", getBox());
				postToEventBus(new WebSocketTestingInfoDeviceEvent(testingProgressEvent.getData()));
				sendMessage(((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest()
						.getCMD(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource()
						.getId(),
						Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode())));
			} else {
				postToEventBus(new WebSocketError("process"));
			}
		} else {
			postToEventBus(new WebSocketError("process"));
		}
	}

	/**
	 * Fill the testing source with the iOS device info and send its first test
	 * @param info Device info as JSON
	 */
	private void infoTestingIDeviceCallback(String info) {
		// Same steps as the Android variant, with "iOS " as the OS prefix and "IOS" as the
		// sequence type.
		TestingProgressEvent testingProgressEvent = (TestingProgressEvent) gson.i(info, TestingProgressEvent.class);
		TestingProgressData data = testingProgressEvent.getData();
		if (testingProgressEvent.getResult() != null && testingProgressEvent.getResult().equals("ok")) {
			TestingDevice source = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource();
			if (source != null) {
				source.setBrand(data.getBrand());
				source.setManufacturer(data.getManufacturer());
				source.setImei(data.getImei());
				source.setName(data.getName());
				// For example, "17" is stored as "iOS 17".
				source.setOs("iOS " + data.getOs());
				source.setModel(data.getModel());
				source.setSerial(data.getSerial());
				((POSApplication) getApplication()).getState().getTestingDevicesObj().buildTestSequence("IOS", getBox());
				postToEventBus(new WebSocketTestingInfoDeviceEvent(testingProgressEvent.getData()));
				sendMessage(((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest()
						.getCMD(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource()
						.getId(),
						Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode())));
			} else {
				postToEventBus(new WebSocketError("process"));
			}
		} else {
			postToEventBus(new WebSocketError("process"));
		}
	}

	/**
	 * Fill the testing source with the standard USB device info and send its first test
	 * @param info Device info as JSON
	 */
	private void infoTestingStdUsbCallback(String info) {
		TestingProgressEvent testingProgressEvent = (TestingProgressEvent) gson.i(info, TestingProgressEvent.class);
		TestingProgressData data = testingProgressEvent.getData();
		if (testingProgressEvent.getResult() != null && testingProgressEvent.getResult().equals("ok")) {
			TestingDevice source = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource();
			if (source != null) {
				source.setBrand(data.getBrand());
				source.setManufacturer(data.getManufacturer());
				// These devices report no IMEI, so a fixed "-" is stored.
				source.setImei("-");
				source.setName(data.getName());
				source.setOs(data.getOs());
				source.setModel(data.getModel());
				// The serial prefix is stripped, e.g. "STDUSB@ABC123" becomes "ABC123". The serial
				// must not be null here.
				source.setSerial(data.getSerial().replace("STDUSB@", ""));
				((POSApplication) getApplication()).getState().getTestingDevicesObj()
						.buildTestSequence("STDUSB", getBox());
				postToEventBus(new WebSocketTestingInfoDeviceEvent(testingProgressEvent.getData()));
				sendMessage(((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest()
						.getCMD(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource()
						.getId(),
						Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode())));
			} else {
				postToEventBus(new WebSocketError("process"));
			}
		} else {
			postToEventBus(new WebSocketError("process"));
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// Messages methods
	//
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Evaluate the testing responses by request code
	 * @param message Data for the Message
	 */
	private void onProcessKkoboxTestingEvent(Message message) {
		String sreq = message.getReq();
		// A missing req becomes -1, which matches no case and is ignored, as are unknown codes. A
		// non-numeric req throws NumberFormatException.
		int req = sreq != null ? Integer.parseInt(sreq) : -1;
		switch( req ){
			case 506:
				endTestingADBCallback();
				break;
			case 503:
				startTestingCallback(message.getArgv0Para(), message.getArgv1Para());
				break;
			case 504:
				onProcessingDeviceTestingDevicesSearchEnd(message.getArgv0Para(), message.getArgv1Para());
				break;
			case 511:
				infoTestingADBCallback(message.getArgv0Para());
				break;
			case 513:
				infoTestingIDeviceCallback(message.getArgv0Para());
				break;
			case 515:
				infoTestingStdUsbCallback(message.getArgv0Para());
				break;
			case 540:
				onProcessingDeviceTestingDevicesWarningEvent(message.getArgv0Para(), message.getArgv1Para());
				break;
			// Unit test end replies use odd codes, each passing a fixed test unit name and the
			// first argument.
			case 551:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_BATTERY", message.getArgv0Para());
				break;
			case 553:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_GPS", message.getArgv0Para());
				break;
			case 555:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_MAGNETIC", message.getArgv0Para());
				break;
			case 557:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_FLASH", message.getArgv0Para());
				break;
			case 559:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_SPEAKER", message.getArgv0Para());
				break;
			case 561:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_VIBRATION", message.getArgv0Para());
				break;
			case 563:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_PROXIMITY", message.getArgv0Para());
				break;
			case 565:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_LIGHT", message.getArgv0Para());
				break;
			case 567:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_WIFI", message.getArgv0Para());
				break;
			case 569:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_BLUETOOTH", message.getArgv0Para());
				break;
			case 571:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_SCREEN", message.getArgv0Para());
				break;
			case 573:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_TELEPHONY", message.getArgv0Para());
				break;
			case 575:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_FCAMERA", message.getArgv0Para());
				break;
			case 577:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_BCAMERA", message.getArgv0Para());
				break;
			case 579:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_MIC", message.getArgv0Para());
				break;
			case 581:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_KEYS", message.getArgv0Para());
				break;
			case 583:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_ESTETICS", message.getArgv0Para());
				break;
			case 585:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_BATTERY", message.getArgv0Para());
				break;
			case 587:
				onProcessingDeviceTestingUnitTestEndEvent("TEST_UNIT_ACCESSORIES", message.getArgv0Para());
				break;
		}

	}

	/**
	 * Evaluate the backup and restore responses by request code
	 * @param message Data for Message
	 */
	private void onProcessKkoboxBackupEvent(Message message) {
		String sreq = message.getReq();
		// A missing req becomes -1 and is ignored, like any unknown code. A non-numeric req throws
		// NumberFormatException.
		int req = sreq != null ? Integer.parseInt(sreq) : -1;
		switch( req	){
		// Codes 101 and 116 both end the source search.
		case 101:
			onProcessingDeviceBackupSourceSearchEnd(message.getArgv0Para());
			break;
		case 116:
			onProcessingDeviceBackupSourceSearchEnd(message.getArgv0Para());
			break;
		// Codes 103 and 114 both end the target search.
		case 103:
		case 114:
			onProcessingDeviceBackupTargetSearchEnd(message.getArgv0Para());
			break;
		// The start event is always posted. The status bar notification is added only when no
		// activity is visible.
		case 104:
			onProcessingBackupStartEvent(message.getArgv0Para(), message.getArgv1Para());
			POSApplication.getInstance();
			if (!POSApplication.isActivityVisible()) {
				String title = getString(R.string.notification_backup);
				mNotificationBuilder.h(title);
				mNotificationBuilder.p(0,0,true);
				sendNotification();
			}
			break;
		case 105:
			backupInfoCallback(message.getArgv0Para(), message.getArgv1Para(),
					message.getArgv2Para());
			break;
		// While a cancel is in progress, progress replies for 112 post the canceling event instead
		// of progress.
		case 112:
			if (isCanceling()) {
				onProcessingBackupCanceling();
			} else {
				onProcessingBackupEvent(message.getArgv0Para(), message.getArgv1Para(),
						message.getArgv2Para(), message.getArgv3Para(), message.getArgv4Para());
			}

			break;
		// Restore start follows the same pattern as backup start: the event is always posted, and
		// a notification is added only when no activity is visible.
		case 106:
			onProcessingRestoreStartEvent(message.getArgv0Para(), message.getArgv1Para());
			POSApplication.getInstance();
			if (!POSApplication.isActivityVisible()) {
				String title = getString(R.string.notification_restore);
				mNotificationBuilder.h(title);
				mNotificationBuilder.p(0,0,true);
				sendNotification();
			}
			break;
		case 107:
			restoreInfoCallback(message.getArgv0Para(), message.getArgv1Para(),
					message.getArgv2Para());
			break;

		case 111:
			onProcessingDeviceBackupMassInfoEnd(message.getArgv0Para());
			break;

		case 109:
			onProcessingDeviceBackupADBInfoEnd(message.getArgv0Para());
			break;
		case 117:
			onWarningEvent(message.getArgv0Para(), message.getArgv1Para());
			break;
		}

	}


	/////////////////////////////////////////////////////////////////////////////
	//
	// KKOX backup, restore and reset callbacks
	//
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Reset info for an Android device
	 * @param result Reset info as JSON
	 */
	private void infoResetADBCallback(String result) {
		// Android reset info is handled the same way as any other device.
		infoResetIDeviceCallback(result);
	}

	/**
	 * Reset info for a device
	 * @param result Reset info as JSON
	 */
	private void infoResetIDeviceCallback(String result) {
		// A null parse result, a missing result or anything but "ok" posts a "process" error.
		ResetProgressEvent resetProgressEvent = (ResetProgressEvent) gson.i(result, ResetProgressEvent.class);
		if (resetProgressEvent != null && resetProgressEvent.getResult() != null &&
				resetProgressEvent.getResult().equals("ok")) {
			postToEventBus(new WebSocketResetInfoDeviceEvent(resetProgressEvent.getData()));
		} else {
			postToEventBus(new WebSocketError("process"));
		}

	}

	/**
	 * Identification info for an Android device
	 * @param info Device info as JSON
	 * @param code Identification code
	 * @param pin Identification pin
	 */
	private void infoIdentificationADBCallback(String info, String code, String pin) {
		// Android identification info goes through the same path as other devices.
		infoIdentificationIDeviceCallback(info, code, pin);
	}

	/**
	 * Identification info for a device
	 * @param info Device info as JSON
	 * @param code Identification code
	 * @param pin Identification pin
	 */
	private void infoIdentificationIDeviceCallback(String info, String code, String pin) {
		// Code and pin are stored before the info is parsed, so they are kept even when the result
		// is not "ok".
		Log.i("WebsocketService", "infoIdentificationIDeviceCallback: " + info);
		((POSApplication) getApplication()).getState().getIdentificationDevicesObj().setCode(code);
		((POSApplication) getApplication()).getState().getIdentificationDevicesObj().setPin(pin);
		IdentificationProgressEvent identificationProgressEvent = (IdentificationProgressEvent) gson.i(info, IdentificationProgressEvent.class);
		if (identificationProgressEvent != null && identificationProgressEvent.getResult() != null &&
				identificationProgressEvent.getResult().equals("ok")) {
			postToEventBus(new WebSocketIdentificationInfoDeviceEvent(identificationProgressEvent.getData()));
		} else {
			postToEventBus(new WebSocketError("process"));
		}
	}

	/**
	 * Identification info for an iOS device
	 * @param info Device info as JSON
	 * @param code Identification code
	 * @param pin Identification pin
	 */
	private void infoIdentificationIOCallback(String info, String code, String pin) {
		// Same steps as infoIdentificationIDeviceCallback: code and pin are stored first, then the
		// result is checked for "ok".
		Log.i("WebsocketService", "infoIdentificationIDeviceCallback: " + info);
		((POSApplication) getApplication()).getState().getIdentificationDevicesObj().setCode(code);
		((POSApplication) getApplication()).getState().getIdentificationDevicesObj().setPin(pin);
		IdentificationProgressEvent identificationProgressEvent = (IdentificationProgressEvent) gson.i(info, IdentificationProgressEvent.class);
		if (identificationProgressEvent != null && identificationProgressEvent.getResult() != null &&
				identificationProgressEvent.getResult().equals("ok")) {
			postToEventBus(new WebSocketIdentificationInfoDeviceEvent(identificationProgressEvent.getData()));
		} else {
			postToEventBus(new WebSocketError("process"));
		}
	}

	/**
	 * Post the identification warning matching the status
	 * @param isInstalled Status: "2" permissions, "1" install, "0" remove warning
	 * @param android Data for the install event
	 */
	private void infoIdentificationWarningCallback(String isInstalled, String android) {
		// isInstalled must not be null. Any value other than "2", "1" or "0" posts nothing.
		if (isInstalled.equals("2")) {
			postToEventBus(new WebSocketIdentificationPermissionsSonEvent());
		} else if (isInstalled.equals("1")) {
			postToEventBus(new WebSocketIdentificationInstallSonEvent(android));
		} else if (isInstalled.equals("0")) {
			postToEventBus(new WebSocketRemoveWarningEvent());
		}

	}

	/**
	 * Post the backup canceling event
	 */
	private void onProcessingBackupCanceling() {
		postToEventBus(new WebSocketBackupCancelingEvent());
	}

	}
