/*
 * Holds one websocket session to a relay for a selected box and drives the device operations run
 * on that box: copy, identification, reset, IOSDemo, testing and backup or restore. Outgoing
 * commands are Message objects serialized with gson, most of them sent through
 * sendMessage(Message), which stamps auth and oid. Replies come back through the listener built in
 * connectWebSocket, where onTextMessage confirms a chain, skips handled uids and routes each
 * message by type, then routes COM replies by request-number range. Relay credentials must be set
 * before startConnection; onConnected then sends auth, and only an ok CONN result moves mState to
 * AUTH. A StartCompletion reply advances the multimedia stage and starts an HTTPS POST whose body
 * returns through updateFromDownload and finishDownloading.
 */
package com.quameto.android.pos.service;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.activity.NotificationActivity;
import com.quameto.android.pos.model.KemykoBox;
import com.quameto.android.pos.model.backup.BackupDevice;
import com.quameto.android.pos.model.backup.BackupProgressData;
import com.quameto.android.pos.model.backup.BackupProgressEvent;
import com.quameto.android.pos.model.identification.IdentificationDevice;
import com.quameto.android.pos.model.identification.IdentificationProgressEvent;
import com.quameto.android.pos.model.iosdemo.IOSDemoDevice;
import com.quameto.android.pos.model.iosdemo.IOSDemoProgressEvent;
import com.quameto.android.pos.model.multimedia.MultimediaDevice;
import com.quameto.android.pos.model.multimedia.MultimediaDeviceList;
import com.quameto.android.pos.model.reset.ResetDevice;
import com.quameto.android.pos.model.reset.ResetProgressEvent;
import com.quameto.android.pos.model.testing.TestUnit;
import com.quameto.android.pos.model.testing.TestingDevice;
import com.quameto.android.pos.model.testing.TestingProgressData;
import com.quameto.android.pos.model.testing.TestingProgressEvent;
import com.quameto.android.pos.model.websocket.Auth;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.model.websocket.OperationParam;
import com.quameto.android.pos.model.websocket.OperationResult;
import com.quameto.android.pos.model.websocket.SonBox;
import com.quameto.android.pos.service.data.CompletionParam;
import com.quameto.android.pos.service.data.WebSocketAdbWarningEvent;
import com.quameto.android.pos.service.data.WebSocketBackupADBInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBackupAndroidDisconnectedEvent;
import com.quameto.android.pos.service.data.WebSocketBackupCancelingEvent;
import com.quameto.android.pos.service.data.WebSocketBackupEndEvent;
import com.quameto.android.pos.service.data.WebSocketBackupEndSourceDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBackupEndTargetDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBackupInstallSonEvent;
import com.quameto.android.pos.service.data.WebSocketBackupMassInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBackupMiuiEvent;
import com.quameto.android.pos.service.data.WebSocketBackupPermissionsSonEvent;
import com.quameto.android.pos.service.data.WebSocketBackupProcessEvent;
import com.quameto.android.pos.service.data.WebSocketBackupSMSManagerEvent;
import com.quameto.android.pos.service.data.WebSocketBackupStartEvent;
import com.quameto.android.pos.service.data.WebSocketBeginDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBeginProgressEvent;
import com.quameto.android.pos.service.data.WebSocketBeginWaitEvent;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketDiscoverDeviceNewEvent;
import com.quameto.android.pos.service.data.WebSocketEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketEndProgressEvent;
import com.quameto.android.pos.service.data.WebSocketEndWaitEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoCheckDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndCheckDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndPrepareDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndResetDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndVerifyDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoIResetEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoPrepareDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoStartEvent;
import com.quameto.android.pos.service.data.WebSocketIdentificationEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIdentificationInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIdentificationInstallSonEvent;
import com.quameto.android.pos.service.data.WebSocketIdentificationPermissionsSonEvent;
import com.quameto.android.pos.service.data.WebSocketIdentificationSaveInfoDone;
import com.quameto.android.pos.service.data.WebSocketKemykoBoxListEvent;
import com.quameto.android.pos.service.data.WebSocketLoadContactEventByRefEvent;
import com.quameto.android.pos.service.data.WebSocketLoadFileEventByRefEvent;
import com.quameto.android.pos.service.data.WebSocketMessage;
import com.quameto.android.pos.service.data.WebSocketProgressMessageEvent;
import com.quameto.android.pos.service.data.WebSocketRemoveWarningEvent;
import com.quameto.android.pos.service.data.WebSocketResetCheckDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetClearEvent;
import com.quameto.android.pos.service.data.WebSocketResetDeletingContentEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndCheckDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndPrepareDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndResetDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndVerifyDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetIResetEvent;
import com.quameto.android.pos.service.data.WebSocketResetInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetInstallSonEvent;
import com.quameto.android.pos.service.data.WebSocketResetPermissionsSonEvent;
import com.quameto.android.pos.service.data.WebSocketResetPrepareDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetStartEvent;
import com.quameto.android.pos.service.data.WebSocketResetUninstallEvent;
import com.quameto.android.pos.service.data.WebSocketRestoreEndEvent;
import com.quameto.android.pos.service.data.WebSocketRestoreStartEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEndEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.service.data.WebSocketTestingDeviceUnitResultEvent;
import com.quameto.android.pos.service.data.WebSocketTestingEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketTestingEndEvent;
import com.quameto.android.pos.service.data.WebSocketTestingGradingEvent;
import com.quameto.android.pos.service.data.WebSocketTestingInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketTestingStartEvent;
import com.quameto.android.pos.service.data.WebSocketTestingWarningEvent;
import com.quameto.android.pos.service.data.WebSocketUsbPdDiscoverDeviceNewEvent;
import com.quameto.android.pos.service.data.WebSocketUsbPdEndDiscoverDeviceEvent;
import com.quameto.android.pos.utils.GenericConfig;
import com.quameto.android.pos.utils.Utils;
import com.quameto.android.pos.webservice.PosClient;
import com.quameto.android.pos.webservice.request.OperationRequest;
import com.quameto.android.pos.webservice.response.OperationResponse;
import com.quameto.android.pos.model.AppContextState;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.StatusLine;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import de.greenrobot.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Background service that keeps one websocket to the box relay, reconnects it on its own, and
 * turns incoming messages into event-bus posts, application state and notifications.
 *
 * Turns incoming websocket Messages into updates of the POSApplication state and events on the
 * event bus. Top-level codes are dispatched as integers in onProcessingEvent, and backup sub-codes
 * are matched as strings in onProcessingBackupEvent.
 */
public class WebsocketService extends Service implements StartCompletionCallback<String> {

	/*
	 * Notification ids
	 */
	public static final String TAG_STATE_NOTIFICATION_ID = "com.quameto.android.pos.service.TAG_STATE_NOTIFICATION_ID";
	/**
	 * sendNotification passes the same string as TAG_STATE_NOTIFICATION_ID with id 0, and
	 * cancelNotification uses this constant with id 0, so every progress text lands on one status
	 * entry and each new post replaces the last. The foreground entry from onStartCommand uses its
	 * own id and no tag, so it stays separate from that entry.
	 */
	public static final String TAG_APP_NOTIFICATION_ID = "com.quameto.android.pos.service.TAG_APP_NOTIFICATION_ID";
	public static final String TAG_EVENT_NOTIFICATION_ID = "com.quameto.android.pos.service.TAG_EVENT_NOTIFICATION_ID";

	/*
	 * Notification channels
	 */
	public static final String CHANNEL_ID = "POS_PROGRESS_CHANNEL_ID_V2";
	public static final String CHANNEL_ID_APP = "POS_CHANNEL_ID_V2";
	/**
	 * onCreate deletes any channel with the two _OLD ids and creates the two V2 ids, both silent
	 * with a zero vibration pattern. It writes these ids as string literals, so renaming a
	 * constant here does not change the channels that onCreate and the builders use.
	 */
	public static final String CHANNEL_ID_APP_OLD = "POS_CHANNEL_ID";
	public static final String CHANNEL_ID_OLD = "POS_PROGRESS_CHANNEL_ID";

	/*
	 * Cancel reasons
	 */
	public static final int NORMAL_CANCEL = 1;
	/**
	 * cancel compares typePK against these values with == in an if-chain, so only their being
	 * distinct from each other matters, not their order or the gap before RESET_CANCEL.
	 */
	public static final int RESET_CANCEL = 6;
	public static final int INFO_CANCEL = 2;
	public static final int BACKUP_CANCEL = 3;
	public static final int TESTING_CANCEL = 4;
	public static final int IOSDEMO_CANCEL = 5;

	private static final String TAG = "WebsocketService";

	/**
	 * mState moves through these: DISCONNECTED on any disconnect, CONNECTED when the socket opens,
	 * on listener errors or on a forbidden error, AUTH after an ok CONN result and on reset or
	 * IOSDemo operation errors, NOBOX when the relay reports the box unavailable, busy, not
	 * connected, disconnected or the session invalid. isConnected returns true only for AUTH, and
	 * the box list uses that to mark this session's box.
	 */
	public static enum ServiceStatus {
		DISCONNECTED,
		CONNECTED,
		AUTH,
		NOBOX
	}

	/**
	 * Static, so every instance and every caller of getEventBus share one bus. getEventBus fills
	 * it with double-checked locking, where volatile makes a bus written by one thread visible
	 * fully built to the others; postToEventBus also fills it on first use, under the instance
	 * lock.
	 */
	private static volatile EventBus sEventBus;
	
	/**
	 * onBind returns one instance of this binder, and getService hands the running service object
	 * to a client bound in the same process, which then calls the public methods such as
	 * authWCode, cancel or extractMedia directly on it.
	 */
	public class WebsocketServiceBinder extends Binder {
		public WebsocketService getService() {
			return WebsocketService.this;
		}
	}

	/**
	 * Names each pool thread "AsyncTask #n", with n counting up from 1 for every thread this
	 * factory makes. It backs DUAL_THREAD_EXECUTOR, which runs both the start-completion HTTP task
	 * and every StatusTimerTask run, at most two at a time.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + count.getAndIncrement());
        }
    };

    // Dual threaded function use only
    public static final Executor DUAL_THREAD_EXECUTOR =
            Executors.newFixedThreadPool(2, sThreadFactory);

    // Cached pool
    public static final ThreadPoolExecutor mPool = new ThreadPoolExecutor (5, Integer.MAX_VALUE,
            1L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());
	
	/*
	 * Main XMLParser builder
	 */
	public static final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	/**
	 * Shared builder made in onCreate and again on demand in copyImages. onStartCompletion parses
	 * with it without a null check, so if its creation failed the parse throws there and the catch
	 * reports errorexecution.
	 */
	public static DocumentBuilder dBuilder;
	
	/*
	 * Main GSON parser
	 */
	public static final Gson gson = new GsonBuilder()
										.setLenient()
										.disableHtmlEscaping()
										.create();

	///////////////////////////////////////////////////////////////////////////
	//
	// Members
	//
	///////////////////////////////////////////////////////////////////////////

	private PosClient mPos;

	// Status notifications
	NotificationCompat.Builder mNotificationBuilder;
	/**
	 * Builder for the persistent foreground notification, given the touch_to_open text once in
	 * onCreate and built on each onStartCommand. mNotificationBuilder, declared above it, is the
	 * progress builder that handlers change in place (text, ticker, progress) before
	 * sendNotification, so whatever a handler does not set carries over from the previous post.
	 */
	NotificationCompat.Builder mNotificationBuilderApp;
	NotificationManager mNotificationManager;

	ConcurrentLinkedQueue<Message> queue = new ConcurrentLinkedQueue<Message>();
	/**
	 * The current socket. connectWebSocket replaces it only when it is null or CLOSED, and the
	 * listener, timers, disconnect and senders all read the field at call time, so after a rebuild
	 * they act on the new socket; disconnect and sendMessage(String) dereference it without a null
	 * check.
	 */
	private WebSocket ws;
	/**
	 * Used as the lock object in startConnection and given a TLS context in connectWebSocket.
	 */
	private final WebSocketFactory factory = new WebSocketFactory();
    /**
     * Static, so it is shared with any later instance: onCreate cancels an existing one before
     * scheduling KeepAliveTask every 10 s, cleanResources cancels and nulls it, and sendGetStatus
     * starts a fresh polling timer only while it is null.
     */
    private static Timer timerManage = new Timer();                                                 //Main timer
    // current credential
	private String current_code;
	/**
	 * With current_code, the box credentials of this session. authWCode and the setters store
	 * them, a CONN result other than ok and a CONN disconnect with an unrecognized value set both
	 * to null, disconnect blanks them to empty strings, and every Auth this class builds copies
	 * them at build time.
	 */
	private String current_pin;
	/**
	 * Picks the name of the auth message: auth while true, reconnect once an ok CONN result has
	 * set it false. The three-argument authWCode can set it back to true.
	 */
	private boolean first_connect = true;
	/**
	 * Cleared at the start of each LIST message and set only when the box this session is
	 * authenticated on reports OFF_GRID while the stored disconnected flag is false; isOff_grid
	 * exposes it.
	 */
	private boolean off_grid = false;
	/**
	 * Last handled 8-character uid. onTextMessage skips a confirmation whose uid compares lower or
	 * equal as a string, and any 8-character uid that is not skipped replaces this value, even a
	 * lower one from a non-confirmation message. Each CONN result, ok or not, puts it back to this
	 * starting value.
	 */
	private String last_message_processed = "00000000";
	private final IBinder mBinder = new WebsocketServiceBinder();
	/**
	 * Set only by cleanResources and never cleared in this class. onDisconnected returns early
	 * while it is set, so no reconnect is scheduled, and postToEventBus logs an error for each
	 * post yet still posts.
	 */
	protected volatile boolean mAbort = false;
	/**
	 * Connection state read by isConnected; written from the websocket listener callbacks, from
	 * the message handlers and from disconnect.
	 */
	private ServiceStatus mState = ServiceStatus.DISCONNECTED;
	// Utility Variables
    private boolean mCanceling;                                     //Canceling status flag
	/**
	 * resultid and resultpin take the code and pin text from a StartCompletion response in
	 * onStartCompletion and are replaced whenever a later response contains them; otherwise they
	 * are only read and written through the getters and setters.
	 */
	private String resultid;
	private String resultpin;
	/**
	 * Credentials for the relay handshake, sent as user info. While either is null,
	 * connectWebSocket builds no socket and closes an open one, and StatusTimerTask sends nothing;
	 * disconnect(false) nulls both, which ends the reconnect cycle because each retried
	 * connectWebSocket then finds them missing.
	 */
	private String wsusername;
	private String wspass;
	/**
	 * Agent text from argv0 of an ok CONN result, kept until the next ok result that carries one.
	 * getBox returns it, buildTestSequence receives it, and
	 * onProcessingDeviceTestingUnitTestEndEvent compares the part after its last '/' with
	 * "1.1-R089".
	 */
	private String box_agent;


	Timer timerManage2 = new Timer();

	/**
	 * Re-sends auth with the stored values. It runs when at least one value is set, so a null in
	 * the other reaches the two-argument overload, whose thread then calls connectWebSocket
	 * instead of sending; with both null nothing happens.
	 */
	public synchronized void authWCode() {
		if ((current_code != null) || (current_pin != null)) {
			authWCode(current_code, current_pin);
		}
	}

	/**
	 * Every command sent this way ends a pending cancel, because mCanceling is cleared first;
	 * confirmations built in onTextMessage go through here as well. The oid is the current time in
	 * ms, and the auth replaces whatever the caller set with current_code and current_pin as they
	 * are at send time.
	 */
	public void sendMessage(Message message) {
		mCanceling = false;
		Auth auth = new Auth();
		auth.setCode(current_code);
		auth.setPin(current_pin);
		message.setAuth(auth);
		message.setOid(System.currentTimeMillis());
		sendMessage(gson.toJson(message));
	}

	/**
	 * Runs on the main thread from StartCompletionTask with the HTTPS body, or with null when
	 * there is no network or the request failed. The branch is picked by the stage
	 * onStartCompletion just set: the exploring and result stages take the first listed device as
	 * target, the copying stage takes it as source and may start copyImages. Each failure posts
	 * WebSocketError("exec") and returns before the result event; the failures after parsing also
	 * reset the USB device state.
	 */
	@Override
	public void updateFromDownload(String result) {
		// Built first, so it carries current_code and current_pin as they stand when the body
		// arrives, even though it is posted only after the stage handling succeeds.
		WebSocketStartCompletionResultEvent event = new WebSocketStartCompletionResultEvent(result, current_code, current_pin);

		Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent");

		String completion_response = event.getValue();
		
		try {
			/* 
			 * If the completion errored, we sent a WebSocketError here
			 * so that the user can see some sort of message. 
			 */
			if(completion_response == null) {
				Log.i("onEventMainThread", "WebSocketError rr");

				postToEventBus(new WebSocketError("exec"));

				POSApplication.getInstance();
				if(! POSApplication.isActivityVisible()) {
					errorNotification();
				}

				return; // Return
			} else {
				// Throws on malformed XML; the outer catch then posts the exec error without
				// touching the USB device state.
				Document doc = parseCompletionResponse(completion_response);
				
				// Stage 1: the device found is taken as the target
				if(((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.EXPLORING_SOURCE_STAGE){
					// The devices element may carry a cm: or kko: prefix or none;
					// getElementsByTagName matches the written tag name, so each form is tried in
					// turn, the first non-empty list wins, and only its item(0) is read below.
					NodeList nList = doc.getElementsByTagName("cm:devices");
					
					if (nList == null || nList.getLength() == 0) 
						nList = doc.getElementsByTagName("devices");
					if (nList == null || nList.getLength() == 0) 
						nList = doc.getElementsByTagName("kko:devices");
	
					/*
					 * No devices list in the response
					 */
					if(nList == null || nList.getLength() == 0) {
						Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent e2");
						((POSApplication) getApplication()).getState().getUsbDevicesObj().reset();
						postToEventBus(new WebSocketError("exec"));
						
						POSApplication.getInstance();
						if(! POSApplication.isActivityVisible()) {
							errorNotification();
						}
						return;
					}
	
					Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent 2j");
	
					// This is the device
					MultimediaDeviceList devices = MultimediaDeviceList.fromXML(nList.item(0));
					// Only the first device of the list is used. An empty list changes nothing in
					// state, yet the method still goes on to post the result event, and
					// finishDownloading then reports exec if no target had been set before.
					try {
						if(devices.getDevices().size() > 0) {
							MultimediaDevice proc_device = devices.getDevices().iterator().next();
							((POSApplication) getApplication()).getState().getUsbDevicesObj().addDevice(proc_device);
							((POSApplication) getApplication()).getState().getUsbDevicesObj().setTarget(proc_device.getMac());
						}
					} catch(Exception e1) {
						Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent 9");
						e1.printStackTrace();
					
						((POSApplication) getApplication()).getState().getUsbDevicesObj().reset();
						postToEventBus(new WebSocketError("exec"));

						POSApplication.getInstance();
						if(! POSApplication.isActivityVisible()) {
							errorNotification();
						}
						
						return;
					}
		
					Log.i("MultimediaDeviceList", "" + devices.getDevices());
				}
				
				// This is to search for the USB Device were to retrieve
				else if(((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE){
					NodeList nList = doc.getElementsByTagName("cm:devices");
					
					if (nList == null || nList.getLength() == 0) 
						nList = doc.getElementsByTagName("devices");
					if (nList == null || nList.getLength() == 0) 
						nList = doc.getElementsByTagName("kko:devices");
	
					/*
					 * No devices list in the response
					 */
					if(nList == null || nList.getLength() == 0) {
						Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent e4");
						((POSApplication) getApplication()).getState().getUsbDevicesObj().reset();
						postToEventBus(new WebSocketError("exec"));

						POSApplication.getInstance();
						if(! POSApplication.isActivityVisible()) {
							errorNotification();
						}
						return;
					}
	
					Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent 2a");
	
					// This is the device
					MultimediaDeviceList devices = MultimediaDeviceList.fromXML(nList.item(0));
					// The source is read back from state rather than taken from proc_device, so
					// with an empty list an earlier source is used; a missing source or target
					// throws NullPointerException into this catch, which resets the state and
					// reports exec.
					try {
						if(devices.getDevices().size() > 0) {
							MultimediaDevice proc_device = devices.getDevices().iterator().next();
							((POSApplication) getApplication()).getState().getUsbDevicesObj().addDevice(proc_device);
							((POSApplication) getApplication()).getState().getUsbDevicesObj().setSource(proc_device.getMac());
						}
						
						// Copy only if there is space available on the target
						// USB drive (the target is defined in stage 1 or 3)
						MultimediaDevice Source = ((POSApplication) getApplication())
												  .getState().getUsbDevicesObj().getSource();
						
						// The copy starts only when free space is strictly greater. Example:
						// target free 8,000,000,000 against content 5,000,000,000 calls
						// copyImages; content of 8,000,000,000 does not, and then no error is
						// posted either, so the flow reaches the result event without a copy.
						long TargetDeviceFreeSpace = ((POSApplication) getApplication())
								  .getState().getUsbDevicesObj().getTarget().getFreeSpace();
						
						long SourceDeviceContentSize = Source.getContentSize();
						
						Log.i("CopyMultimedia", "TargetFreeSpace: " + TargetDeviceFreeSpace);
						Log.i("CopyMultimedia", "SourceContent: " + SourceDeviceContentSize);
						
						if(TargetDeviceFreeSpace > SourceDeviceContentSize){
							copyImages();
						} 
					} catch(Exception e1) {
						Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent 9");
						e1.printStackTrace();
					
						((POSApplication) getApplication()).getState().getUsbDevicesObj().reset();
						postToEventBus(new WebSocketError("exec"));

						POSApplication.getInstance();
						if(! POSApplication.isActivityVisible()) {
							errorNotification();
						}
						
						return;
					}
				}
				
				// Stage 3: play a notification sound and take the device found as the target
				else if(((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESULT_MULTIMEDIA_STAGE){
					
					// The sound is played before the devices list is read, so it plays even when
					// that list turns out empty and this stage reports an error.
					try {
		                // A failure while playing the sound is only logged. Device parsing below
		                // still runs.
		                // create returns a prepared player, so it can start at once.
		                MediaPlayer mMediaPlayer = MediaPlayer.create(this, R.raw.notification);
		                mMediaPlayer.start();
						/** Set the MediaPlayer on complete listener */
		                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							/** Called when MediaPlayer has completed playing */
							@Override
							public void onCompletion(MediaPlayer mp) {
								// Releasing here frees the player's native resources once playback
								// ends; no reference to the player is kept, so this listener is
								// the only place it is released.
								mp.release();
							}
		                });
		                /** Don't re-play the MediaPlayer file */
		                mMediaPlayer.setLooping(false);
				    } catch (Exception e) {
				    	e.printStackTrace();
				    } 
					
					NodeList nList = doc.getElementsByTagName("cm:devices");
					
					if (nList == null || nList.getLength() == 0) 
						nList = doc.getElementsByTagName("devices");
					if (nList == null || nList.getLength() == 0) 
						nList = doc.getElementsByTagName("kko:devices");
	
					/*
					 * No devices list in the response
					 */
					if(nList == null || nList.getLength() == 0) {
						Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent e2");
						((POSApplication) getApplication()).getState().getUsbDevicesObj().reset();
						postToEventBus(new WebSocketError("exec"));
						
						POSApplication.getInstance();
						if(! POSApplication.isActivityVisible()) {
							errorNotification();
						}
						return;
					}
	
					Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent 2o");
	
					// This is the device
					MultimediaDeviceList devices = MultimediaDeviceList.fromXML(nList.item(0));
					// As in the exploring stage, the first device becomes the target, replacing
					// whichever target was chosen before; finishDownloading then compares this
					// target with the stored source to judge the copy.
					try {
						if(devices.getDevices().size() > 0) {
							MultimediaDevice proc_device = devices.getDevices().iterator().next();
							((POSApplication) getApplication()).getState().getUsbDevicesObj().addDevice(proc_device);
							((POSApplication) getApplication()).getState().getUsbDevicesObj().setTarget(proc_device.getMac());
						}
					} catch(Exception e1) {
						Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent 9");
						e1.printStackTrace();
					
						((POSApplication) getApplication()).getState().getUsbDevicesObj().reset();
						postToEventBus(new WebSocketError("exec"));

						POSApplication.getInstance();
						if(! POSApplication.isActivityVisible()) {
							errorNotification();
						}
						
						return;
					}
		
					Log.i("MultimediaDeviceList", "" + devices.getDevices());
				}
			}
		} catch (Exception e) {
			// Reached for a parse failure or any unexpected exception from the three stages;
			// unlike the inner catches it leaves the USB device state as it was.
			e.printStackTrace();

			/* An error occured, we should notify the user */
			postToEventBus(new WebSocketError("exec"));

			POSApplication.getInstance();
			if(! POSApplication.isActivityVisible()) {
				errorNotification();
			}
			return; // Exit
		}

		/*
		 * Notify we received something from server
		 */
		postToEventBus(event);
		/*
		 * Show a notification only when no activity is visible
		 */
		POSApplication.getInstance();
		// finishedNotification writes text only in RESULT_MULTIMEDIA_STAGE, so in the other stages
		// this call posts nothing.
		if (! POSApplication.isActivityVisible()) {
			finishedNotification();
		}
	}

	/**
	 * Sets whether the next message is named auth or reconnect, then stores the values and sends
	 * exactly as the two-argument overload does.
	 */
	public synchronized void authWCode(String current_code, String current_pin, boolean first_connect) {
		this.first_connect = first_connect;
		authWCode(current_code, current_pin);
	}

	/**
	 * The fields are written under this instance's lock, but the send runs on a new thread, so the
	 * caller, often the main thread, does no network work. The thread reads the fields again when
	 * it runs, so a later call that changes them first decides what is sent.
	 */
	public synchronized void authWCode(String current_code, String current_pin) {
		this.current_code = current_code;
		this.current_pin = current_pin;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				Auth auth = new Auth();
				auth.setCode(WebsocketService.this.current_code);
				auth.setPin(WebsocketService.this.current_pin);
				message.setAuth(auth);

				// Read when the thread runs, not when authWCode was called.
				if (first_connect)
					message.setName("auth");
				else
					message.setName("reconnect");

				message.setType("CONN");
				message.setClient("CAJITAclient");
				String result = gson.toJson(message, Message.class);

				// The auth is sent only on an open socket with both values set and non-empty.
				// Otherwise connectWebSocket runs: when ws is null or CLOSED and relay credentials
				// exist it builds a socket whose onConnected calls authWCode again, which then
				// sends; with blank values and an open socket connectWebSocket changes nothing, so
				// no auth goes out.
				if ((ws == null || !ws.isOpen()) 
						|| (WebsocketService.this.current_code == null || WebsocketService.this.current_pin == null) 
						|| (WebsocketService.this.current_code.equals("") || WebsocketService.this.current_pin.equals(""))) {
					connectWebSocket();
				} else {
					Log.i("send", "Auth");
					ws.sendText(result);
				}
			}
		}).start();

	}

	/**
	 * Synchronized on this instance, so frames from concurrent callers of this method go out one
	 * after another; ws must not be null. This overload sends the JSON unchanged, so callers that
	 * use it directly set auth and oid themselves.
	 */
	private synchronized void sendMessage(String string) {
		Log.i("SEND", "" + string.length());
		ws.sendText(string);
	}

	/*
	 * The agent is done backing up, we need to
	 * manually call the processing function.
	 */
	private void backupInfoCallback(String result, String code, String pin) {
		((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.BACKUP_RESULT);
		// The stage is set before parsing, so if fromJson throws on bad JSON the state already
		// reads BACKUP_RESULT while onTextMessage reports errorexecution instead of the end event.
		// argv0 is the progress JSON, argv1 and argv2 the code and pin passed on in the event.
		BackupProgressData data = gson.fromJson(result, BackupProgressData.class);
		postToEventBus(new WebSocketBackupEndEvent(data, code, pin));
	}

	/**
	 * Removes the status entry posted by sendNotification, which uses the same tag and id 0.
	 */
	private void cancelNotification() {
		mNotificationManager.cancel(TAG_STATE_NOTIFICATION_ID, 0);
	}

	/**
	 * Runs from onDestroy and onTaskRemoved. mAbort is set before the disconnect, so
	 * onDisconnected returns without scheduling a reconnect. Because timerManage is static,
	 * cancelling it stops the keep-alive polling until onCreate or sendGetStatus makes a new
	 * timer.
	 */
	private void cleanResources() {
		Log.i("WebsocketService", "WSSDEB cleanResources()");
		mAbort = true;
		try {
			if (timerManage != null) {
				timerManage.cancel();
				timerManage.purge();
				timerManage = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Only an open socket is disconnected; ws stays assigned, and any error from
			// disconnect is ignored.
			if (ws != null && ws.isOpen()) {
				mState = ServiceStatus.DISCONNECTED;
				ws.disconnect();
			}
		} catch (Exception e) {
		}
	}


    /**
     * With no relay credentials it closes the socket and leaves ws null. With credentials it
     * builds a socket and its listener only when ws is null or CLOSED, then starts connect on a
     * background thread if the socket is still CREATED, so a call while the socket is OPEN does
     * nothing. Exceptions are printed and swallowed, so callers get no failure signal.
     */
    private synchronized void connectWebSocket() {
        // A socket in the middle of its handshake is left alone, so a reconnect timer that fires
        // during a connect does not start a second one.
        if ( ws != null && ws.getState()== WebSocketState.CONNECTING) return;

        try {
            SSLContext context;
            // init with three nulls uses the platform's default key managers, trust managers and
            // random source.
            context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            factory.setSSLContext(context);

            Log.i("WebsocketService","connectWebSocket!");
            // Without both credentials there is nothing to connect with: an open socket is closed
            // and ws set to null, after which authWCode only calls back into this method and
            // StatusTimerTask finds no socket.
            if (wspass ==null || wsusername == null) {

                if (ws != null && ws.isOpen()) {
                    mState = ServiceStatus.DISCONNECTED;
                    ws.disconnect();
                }
                ws = null;
            } else {
                Log.i("WebsocketService","connectWebSocket 1");
                if (ws!=null) Log.i("WebsocketService","ws.getState(): "+ws.getState());
                if (ws ==null || ws.getState()==WebSocketState.CLOSED) {
                    Log.i("createSocket","new");
                    // The relay address can be replaced through the pos.relay.url system property;
                    // the default applies when it is unset.
                    URI serverUri = URI.create(System.getProperty("pos.relay.url", "wss://box-relay.example/relay/box/websocket/pos"));
                    Log.i("WebsocketService","createSocket URL: "+serverUri.toString());

                    // The second argument is the connect timeout in milliseconds, so a connection
                    // not made within 5 s fails into the WebSocketException handler below.
                    ws = new WebSocketFactory().createSocket(serverUri, 5000);
                    ws.addHeader("User-Agent", GenericConfig.USER_AGENT);
                    Log.i("connectWebSocket", "credencials: " + wsusername);
                    // The user info is sent as HTTP Basic credentials in the opening handshake.
                    ws.setUserInfo(wsusername, wspass);

                    // One listener per socket, added only when the socket is built, so a reused
                    // socket keeps its listener and a rebuilt one gets a fresh one; the callbacks
                    // run on the library's threads, not the main thread.
                    ws.addListener(new WebSocketAdapter() {
                        @Override
                        public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame)
                                throws Exception {
                            Log.i("onFrameError", "" + cause.getMessage());
                        }

                        @Override
                        public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame)
                                throws Exception {
                            Log.i("onSendError", "" + cause.getMessage());
                        }

                        @Override
                        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                                   WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                            // Every disconnect, whether the server or this side closed the socket,
                            // schedules another attempt after 5 seconds, unless the service has
                            // released its resources. connectWebSocket then decides whether to
                            // rebuild.
                            Log.i("onDisconnected", "" + closedByServer);
                            mState = ServiceStatus.DISCONNECTED;
                            if (mAbort) return;
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    connectWebSocket();
                                }
                            }, 5000);
                        }

                        @Override
                        public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
                            Log.i("onMessageError", "" + cause.getMessage());
                        }

                        ;

                        // Runs once the handshake succeeds. authWCode is called only when both
                        // values are non-null; its thread then finds the socket open and sends
                        // auth or reconnect, or, with blank values, sends nothing.
                        public void onConnected(WebSocket websocket, Map<String, List<String>> headers)
                                throws Exception {
                            mState = ServiceStatus.CONNECTED;
                            Log.i("onConnected", "" + headers);
                            if (current_code!=null && current_pin!=null) {
                                authWCode(current_code, current_pin);
                            }
                            // sendGetStatus starts only the timers that are null, so reconnecting
                            // does not stack extra polling timers while the keep-alive timer
                            // exists.
                            sendGetStatus();

                        }

                        @Override
                        public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
                            Log.i("onUnexpectedError", "" + cause.getMessage());
                        }

                        @Override
                        public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
                            Log.i("onMessageDeError", "" + cause.getMessage());
                        }


                        @Override
                        public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
                            Log.i("onStateChanged", "" + newState);

                            if (newState.toString().equals("CONNECTING")) {
                            } else if (newState.toString().equals("CLOSED")) {
                            }
                        }

                        @Override
                        public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
                            mState = ServiceStatus.CONNECTED;
                        }

                        @Override
                        public void onTextMessage(WebSocket websocket, String str) throws Exception {
                            Log.i("NEW_MESSAGE", str);

                            // One text frame holds one JSON Message that may chain further
                            // messages through next; m starts at the head and the loop below moves
                            // along the chain.
                            Message m = gson.fromJson(str, Message.class);
                            // When the head asks for confirmation, one CONFIRM is built per
                            // message of the chain, each with that message's uid and the head's
                            // auth, linked in the same order and sent as one frame before any
                            // message is handled. Example: uids A, B, C give
                            // CONFIRM(A)→CONFIRM(B)→CONFIRM(C). Only the head is tested, so a
                            // confirmable message behind a plain head is not confirmed.
                            if (m.isConfirmation()) {

                                Message confirmation;
                                Message lastConfirmation;
                                confirmation = new Message();
                                confirmation.setAuth(m.getAuth());
                                confirmation.setType("CONFIRM");
                                confirmation.setClient("CAJITAclient");
                                confirmation.setUid(m.getUid());

                                lastConfirmation = confirmation;
                                Message received = m;
                                while (received.getNext() != null) {
                                    received = received.getNext();
                                    Message nextConf = new Message();
                                    nextConf.setAuth(m.getAuth());
                                    nextConf.setType("CONFIRM");
                                    nextConf.setClient("CAJITAclient");
                                    nextConf.setUid(received.getUid());
                                    lastConfirmation.setNext(nextConf);
                                    lastConfirmation = nextConf;
                                }
                                // sendMessage(Message) replaces the auth of the head CONFIRM with
                                // current_code and current_pin, while the linked ones keep the
                                // received auth. It also clears mCanceling before the chain is
                                // processed, so a cancel pending when a confirmable frame arrives
                                // is ended here.
                                sendMessage(confirmation);
                            }

                            // The head is handled on the first pass and each later pass first
                            // steps to next. A continue jumps to the while test, which checks
                            // m.getNext(), so a skipped message still lets the chain advance.
                            boolean isFirstMessage = true;
                            do {
                                if (! isFirstMessage) {
                                    m = m.getNext();
                                }
                                // Example of the skip rule: with "00000120" stored, a confirmation
                                // with uid "00000119" or "00000120" is skipped and "00000121" is
                                // handled and stored; uids of another length are never skipped and
                                // never stored.
                                isFirstMessage = false;
                                // confirmations already processed are skipped
                                if (m.isConfirmation() && m.getUid().length() == 8 && m.getUid().compareTo(last_message_processed) <= 0) {
                                    continue;
                                } else if (m.getUid().length() == 8)  {
                                    // Any 8-character uid that is not skipped replaces the stored
                                    // one, so a non-confirmation with a lower uid lowers it.
                                    last_message_processed = m.getUid();
                                }

                                // disconnect(true) keeps the relay credentials, so the socket is
                                // reopened after the usual delay, but code and pin are now empty
                                // and onConnected sends no auth; the session stays unauthenticated
                                // until authWCode is called with real values.
                                if (m.getType() != null && m.getType().equals("MANAGE") ) {
                                    if (m.getName() != null && m.getName().equals("disconnect")) {
                                        disconnect(true);
                                        WebSocketDisconnect e = new WebSocketDisconnect();
                                        postToEventBus(e);
                                    }
                                } else if (m.getType() != null && m.getType().equals("INFO") ) {
                                    // The relay's son list is merged with the stored "code:pin"
                                    // entries: each stored entry matched by a listed box is taken
                                    // out, and the rest are added as offline placeholders with "-"
                                    // fields, so boxes saved on this device still appear when the
                                    // relay does not list them.
                                    if (m.getName() != null && m.getName().equals("LIST")) {
                                        List<SonBox> boxes = m.getSonList();

                                        Collection<KemykoBox> kBoxes = new ArrayList<KemykoBox>();

                                        // getStringSet may return null and the set it returns must
                                        // not be changed, so its entries are copied into a list
                                        // that this loop can remove from.
                                        SharedPreferences sharedPref = getSharedPreferences("KEMYKOBOX_AUTH", Context.MODE_PRIVATE);
                                        Set<String> ids_user_stored_ids = sharedPref.getStringSet("KEMYKOBOX_LIST", null);

                                        Collection<String> ids_user_stored = new ArrayList<String>();
                                        if (ids_user_stored_ids != null) {
                                            ids_user_stored.addAll(ids_user_stored_ids);
                                        }

                                        Iterator<SonBox> i  = boxes.iterator();
                                        off_grid = false;
                                        while (i.hasNext()) {
                                            SonBox sonBox = i.next();
                                            Log.i("WebsocketService", "WebsocketService.this.isConnected(): "+WebsocketService.this.isConnected());
                                            Log.i("WebsocketService", "WebsocketService.this.current_code: "+WebsocketService.this.current_code);
                                            Log.i("WebsocketService", "box.getCode(): "+sonBox.getCode());

                                            // A match needs both code and pin; a box the relay
                                            // lists with a different pin than stored keeps its
                                            // stored entry, which then also appears as an offline
                                            // placeholder with the stored pin.
                                            if (ids_user_stored.contains(sonBox.getCode()+":"+sonBox.getPin())) {
                                                ids_user_stored.remove(sonBox.getCode()+":"+sonBox.getPin());
                                            }

                                            KemykoBox newBox = new KemykoBox();
                                            newBox.setCode(sonBox.getCode());
                                            // Status priority: an update state of ALL_UPDATED or
                                            // SYSTEM_UPDATED means reboot; else a box with a
                                            // client is connected if it is this session's
                                            // authenticated box and occupied otherwise; else state
                                            // OFF_GRID means offline and anything else online.
                                            if (sonBox.getUpdate_state().equals("ALL_UPDATED") || sonBox.getUpdate_state().equals("SYSTEM_UPDATED")) {
                                                newBox.setStatus(KemykoBox.STATUS_REBOOT);
                                            } else if (sonBox.hasClient()) {
                                                if (WebsocketService.this.isConnected() && WebsocketService.this.current_code!=null && WebsocketService.this.current_code.equals(sonBox.getCode())) {
                                                    newBox.setStatus(KemykoBox.STATUS_CONNECTED);
                                                } else {
                                                    newBox.setStatus(KemykoBox.STATUS_OCCUPIED);
                                                }
                                            } else {
                                                if (sonBox.getState() != null && sonBox.getState().equals("OFF_GRID")) {
                                                    newBox.setStatus(KemykoBox.STATUS_OFFLINE);
                                                } else {
                                                    newBox.setStatus(KemykoBox.STATUS_ONLINE);
                                                }
                                            }

                                            // Connect status is connected only when this session
                                            // is authenticated, current_code equals the box code
                                            // and the stored KEMYKOBOX_DISCONNECTED flag is false;
                                            // a missing flag counts as true, so a device that
                                            // never stored a box shows every box as not connected.
                                            if (! WebsocketService.this.isConnected() || WebsocketService.this.current_code==null || !WebsocketService.this.current_code.equals(sonBox.getCode())) {
                                                newBox.setConnect_status(KemykoBox.CONNECT_STATUS_NOT_CONNECTED);
                                            } else if ( ! sharedPref.getBoolean("KEMYKOBOX_DISCONNECTED", true)) {
                                                if (sonBox.getState().equals("OFF_GRID")) {
                                                    off_grid = true;
                                                }
                                                newBox.setConnect_status(KemykoBox.CONNECT_STATUS_CONNECTED);
                                            } else {
                                                newBox.setConnect_status(KemykoBox.CONNECT_STATUS_NOT_CONNECTED);
                                            }


                                            newBox.setRunning_status(sonBox.getState());
                                            newBox.setRunning_status_desc(sonBox.getState_desc());
                                            newBox.setPin(sonBox.getPin());
                                            newBox.setUserAgent(sonBox.getUserAgent());
                                            newBox.setAddr(sonBox.getAddr());

                                            Log.i("WebsocketService", "newBox: " + newBox);
                                            kBoxes.add(newBox);
                                        }

                                        // Each leftover entry is split at ':' into code and pin;
                                        // storeKemykoBox always writes that form, and an entry
                                        // without ':' would make parts[1] throw.
                                        for (String code: ids_user_stored) {
                                            String[] parts = code.split(":");
                                            KemykoBox offLineBox = new KemykoBox();
                                            offLineBox.setCode(parts[0]);
                                            offLineBox.setStatus(KemykoBox.STATUS_OFFLINE);
                                            offLineBox.setConnect_status(KemykoBox.CONNECT_STATUS_NOT_CONNECTED);
                                            offLineBox.setRunning_status("-");
                                            offLineBox.setRunning_status_desc("-");
                                            offLineBox.setPin(parts[1]);
                                            offLineBox.setUserAgent("-");
                                            offLineBox.setAddr("-");
                                            kBoxes.add(offLineBox);
                                        }

                                        // The list in state is replaced as a whole and the event
                                        // carries no data, so subscribers read the new list from
                                        // state.
                                        POSApplication application = (POSApplication) getApplication();
                                        application.getState().setKkoboxes(kBoxes);

                                        WebSocketKemykoBoxListEvent event = new WebSocketKemykoBoxListEvent();
                                        postToEventBus(event);

                                    }
                                } else if (m.getType() != null && m.getType().equals("CONN") ) {
                                    // Each CONN result, ok or not, puts last_message_processed
                                    // back to its starting value before the outcome is looked at,
                                    // clearing the record of uids from before this login.
                                    if (m.getName() != null && m.getName().equals("result")) {
                                        last_message_processed = "00000000";

                                        // On ok: argv0, when present, replaces the box agent, the
                                        // state becomes AUTH, later auths are named reconnect, and
                                        // storeKemykoBox saves code:pin and clears the
                                        // disconnected flag before WebSocketConnect is posted, so
                                        // subscribers already find the box stored. not_available
                                        // and any other value null the credentials and set NOBOX,
                                        // differing only in the error code posted.
                                        if (m.getValue() != null && m.getValue().equals("ok")) {
                                            if (m.getArgv0Para() != null) {
                                                box_agent = m.getArgv0Para();
                                            }

                                            mState = ServiceStatus.AUTH;
                                            Log.i("NEW_MESSAGE", "WebSocketConnect!");
                                            first_connect = false;
                                            storeKemykoBox();
                                            WebSocketConnect e = new WebSocketConnect();
                                            postToEventBus(e);
                                        } else if (m.getValue() != null && m.getValue().equals("not_available")) {
                                            current_code = null;
                                            current_pin = null;
                                            mState = ServiceStatus.NOBOX;
                                            WebSocketError e = new WebSocketError("not_available");
                                            postToEventBus(e);
                                        } else {
                                            current_code = null;
                                            current_pin = null;
                                            mState = ServiceStatus.NOBOX;
                                            WebSocketError e = new WebSocketError("conn");
                                            postToEventBus(e);
                                        }
                                    } else if (m.getName() != null && m.getName().equals("disconnect")) {
                                        // Every CONN disconnect ends in NOBOX; ok posts a
                                        // disconnect event, son_not_connected a nobox error, and
                                        // any other value also forgets code and pin before posting
                                        // conn.
                                        mState = ServiceStatus.NOBOX;
                                        if (m.getValue() != null && m.getValue().equals("ok")) {
                                            WebSocketDisconnect e = new WebSocketDisconnect();
                                            postToEventBus(e);
                                        } else if (m.getValue() != null && m.getValue().equals("son_not_connected")) {
                                            mState = ServiceStatus.NOBOX;
                                            WebSocketError e = new WebSocketError("nobox");
                                            postToEventBus(e);
                                        } else {
                                            current_code = null;
                                            current_pin = null;
                                            WebSocketError e = new WebSocketError("conn");
                                            postToEventBus(e);
                                        }
                                    }

                                } else if (m.getType() != null && m.getType().equals("PHINFO_SAVE_INFO") ) {
                                    // A message of this type posts the done event whatever its
                                    // name; an ERROR named PHINFO_SAVE_INFO, handled further down,
                                    // posts WebSocketError instead.
                                    WebSocketIdentificationSaveInfoDone e = new WebSocketIdentificationSaveInfoDone();
                                    postToEventBus(e);

                                } else if (m.getType() != null && m.getType().equals("ERROR") ) {
                                    // forbidden drops back to CONNECTED, so isConnected turns
                                    // false while the socket stays open; an invalid session,
                                    // not_connected and busy set NOBOX; each posts its own error
                                    // code.
                                    if (m.getName() != null && m.getName().equals("forbidden")) {
                                        mState = ServiceStatus.CONNECTED;
                                        WebSocketError e = new WebSocketError("forbidden");
                                        postToEventBus(e);
                                    } else if (m.getName() != null && m.getName().equals("session") && m.getValue()!=null && m.getValue().equals("invalid")) {
                                        mState = ServiceStatus.NOBOX;
                                        WebSocketError e = new WebSocketError("session_invalid");
                                        postToEventBus(e);

                                    } else if (m.getName() != null && m.getName().equals("not_connected")) {
                                        mState = ServiceStatus.NOBOX;
                                        WebSocketError e = new WebSocketError("nobox");
                                        postToEventBus(e);
                                    } else if (m.getName() != null && m.getName().equals("busy")) {
                                        mState = ServiceStatus.NOBOX;
                                        WebSocketError e = new WebSocketError("busy");
                                        postToEventBus(e);
                                    } else if (m.getName() == null) {
                                        // An unnamed error has no handler.
                                    } else if (m.getName().equals("RESET_RESET") || m.getName().equals("RESET_COM") || m.getName().equals("RESET_PREPARE") || m.getName().equals("RESET_CHECK") || m.getName().equals("RESET_VERIFY") || m.getName().equals("RESET_CMD")) {
                                        // Reset and IOSDemo operation errors keep AUTH, so
                                        // isConnected stays true and the credentials are kept; the
                                        // failed step's name becomes the error code.
                                        mState = ServiceStatus.AUTH;
                                        WebSocketError e = new WebSocketError(m.getName());
                                        postToEventBus(e);
                                        // Both visibility checks run in turn: errorNotification
                                        // writes text only in the multimedia stages, then the
                                        // reset text overwrites the same builder and is posted
                                        // under the same tag, so in every stage the reset error is
                                        // what remains shown.
                                        if (!POSApplication.isActivityVisible()) {
                                            errorNotification();
                                        }
                                        if (!POSApplication.isActivityVisible()) {
                                            String title = WebsocketService.this.getString(R.string.notification_reset_error);
                                            mNotificationBuilder.setContentText(title);
                                            mNotificationBuilder.setProgress(0,0,false);
                                            sendNotification();
                                        }
                                    } else if (m.getName().equals("IOSDEMO_RESET") || m.getName().equals("IOSDEMO_COM") || m.getName().equals("IOSDEMO_PREPARE") || m.getName().equals("IOSDEMO_CHECK") || m.getName().equals("IOSDEMO_VERIFY") || m.getName().equals("IOSDEMO_CMD")) {
                                        mState = ServiceStatus.AUTH;
                                        WebSocketError e = new WebSocketError(m.getName());
                                        postToEventBus(e);
                                        if (!POSApplication.isActivityVisible()) {
                                            errorNotification();
                                        }
                                        if (!POSApplication.isActivityVisible()) {
                                            String title = WebsocketService.this.getString(R.string.notification_iosdemo_error);
                                            mNotificationBuilder.setContentText(title);
                                            mNotificationBuilder.setProgress(0,0,false);
                                            sendNotification();
                                        }
                                    } else if (m.getName().equals("PHINFO_SAVE_INFO")) {
                                        // These names only post their error; the state and the
                                        // notification are left unchanged.
                                        WebSocketError e = new WebSocketError(m.getName());
                                        postToEventBus(e);
                                    } else if (m.getName().equals("BACKUP_EXEC") || m.getName().equals("BACKUP_COM")) {
                                        WebSocketError e = new WebSocketError(m.getName());
                                        postToEventBus(e);
                                    } else if (m.getName().equals("RESTORE_EXEC") || m.getName().equals("RESTORE_COM") || m.getName().equals("BACKUP_VALIDITY")) {
                                        WebSocketError e = new WebSocketError(m.getName());
                                        postToEventBus(e);
                                    }

                                } else if (m.getType() != null && m.getType().equals("TEST") ) {
                                    // argv0 and argv1 are passed as the two gradings in the order
                                    // gradingCallback stores them; a GRADE with neither value just
                                    // clears the stored gradings.
                                    if (m.getName() != null && m.getName().equals("GRADE")) {
                                        gradingCallback(m.getArgv0Para(),m.getArgv1Para());
                                    }
                                } else if (m.getType() != null && m.getType().equals("COM") ) {

                                    Message response = (new WebSocketMessage(m)).getMessage();

                                    // Only COM replies named ProcessEvent or StartCompletion are
                                    // acted on; replies with other names are dropped.
                                    if (response.getType().equals("COM")) {
                                        if (response.getName().equals("ProcessEvent")) {
                                            try {
                                                // Ranges are tested in this order: 50–62 reset,
                                                // 180–192 IOSDemo, 70–79 identification, 500–599
                                                // testing, 100–120 backup, anything else the generic
                                                // handler. Example: req "505" goes to the testing
                                                // handler, which has no case for it and does
                                                // nothing; a null or non-numeric req throws and is
                                                // reported as errorexecution.
                                                int req_id = Integer.parseInt(response.getReq());
                                                if (req_id >= 50 && req_id  <= 62) {
                                                    onProcessingKkoboxEvent(response);
                                                } else if (req_id >= 180 && req_id  <= 192) {
                                                    onProcessingIOSDemoKkoboxEvent(response);
                                                } else if (req_id >= 70 && req_id  <= 79) {
                                                    onProcessingKkoboxInfoEvent(response);
                                                } else if (req_id >=500 && req_id < 600) {
                                                    onProcessKkoboxTestingEvent(response);
                                                } else if (req_id >=100 && req_id <= 120) {
                                                    onProcessKkoboxBackupEvent(response);
                                                } else {
                                                    onProcessingEvent(response);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                onErrorProcess("errorexecution");
                                            }
                                        } else if (response.getName().equals("StartCompletion")) {
                                            onStartCompletion(response);
                                        }
                                    }
                                }
                            } while (m.getNext() != null);
                        }

                        @Override
                        public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
                            Log.i("onTextMessageError", "" + cause.getMessage());
                        }
                    });
                } else if (ws.getState() == WebSocketState.CLOSING) {
                    Log.i("WebsocketService", "CLOSING");
                }

                // connect() blocks until the handshake ends, so it runs on its own thread; only a
                // CREATED socket is connected, which leaves an OPEN or CLOSING one alone.
                if (ws != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A socket built by an earlier call that has not started
                                // connecting is still CREATED and is connected here; CONNECTING
                                // was already excluded at the top of the method.
                                if (ws.getState() == WebSocketState.CREATED) {
                                    Log.i("createSocket","connect");
                                    ws.connect();
                                } else {
                                    Log.i("createSocket","not created");
                                }
                            } catch (OpeningHandshakeException e) {

                                // A violation against the WebSocket protocol was detected
                                // during the opening handshake.

                                // Status line.
                                StatusLine sl = e.getStatusLine();
                                Log.i("", "=== Status Line ===");
                                Log.i("", "HTTP Version  = " + sl.getHttpVersion());
                                Log.i("", "Status Code   = " + sl.getStatusCode());
                                Log.i("", "Reason Phrase = " + sl.getReasonPhrase());

                                // HTTP headers.
                                Map<String, List<String>> headers = e.getHeaders();
                                Log.i("", "=== HTTP Headers ===");

                                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                                    // Header name.
                                    String name = entry.getKey();

                                    // Values of the header.
                                    List<String> values = entry.getValue();

                                    if (values == null || values.size() == 0) {
                                        // Print the name only.
                                        System.out.println(name);
                                        continue;
                                    }


                                    for (String value : values) {
                                        // Print the name and the value.
                                        Log.i("", name + ", " + value);
                                    }
                                }
                                // A rejected handshake schedules another connectWebSocket after 5
                                // s on a new Timer; that call rebuilds the socket only if ws is by
                                // then null or CLOSED.
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        connectWebSocket();
                                    }
                                }, 5000);
                            } catch (WebSocketException e) {
                                e.printStackTrace();
                                Log.i("WebSocket",e.getMessage());
                                // Other connect failures retry the same way after 5 s.
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        connectWebSocket();
                                    }
                                }, 5000);

                            }
                        }
                    }).start();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

	/////////////////////////////////////////////////////////////////////////////
	//
	// EventBus
	//
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * EventBus getter
	 * @return EventBus object
	 */
	public static EventBus getEventBus() {
		// The first check skips the lock once the bus exists; the second, under the class lock,
		// stops two threads that both saw null from creating two buses.
		if (sEventBus == null) {
			synchronized (WebsocketService.class) {
				if (sEventBus == null) {
					sEventBus = new EventBus();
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
		// Fetched once with the application context and reused by cancel, resetBox and
		// finishDownloading for their REST calls.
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
		return ws.isOpen();
	}

	/**
	 * Send notification to status bar
	 */
	private void errorNotification() {
		POSApplication.getInstance();
		// Posts only when no activity is visible and the stage is TARGET_INFO, EXPLORING_SOURCE or
		// COPYING_MULTIMEDIA; for backup, reset or any other stage it posts nothing, even though
		// many error paths in those flows call it.
		if (!POSApplication.isActivityVisible() && 
				(((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.TARGET_INFO_STAGE ||
				((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.EXPLORING_SOURCE_STAGE||
				((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE)){
			String title = getString(R.string.processing_error);
			mNotificationBuilder.setContentText(title);
			mNotificationBuilder.setTicker(title);
			mNotificationBuilder.setProgress(0,0,false);
			sendNotification();
		}
	}

	/**
	 * Send finished notification to status bar
	 */
	private void finishedNotification() {
		// Only RESULT_MULTIMEDIA_STAGE gets the copy-done text; in every other stage nothing is
		// posted.
		POSApplication.getInstance();
		if (!POSApplication.isActivityVisible() && 
				((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.RESULT_MULTIMEDIA_STAGE ){
			String title = getString(R.string.copy_done);
			mNotificationBuilder.setContentText(title);
			mNotificationBuilder.setTicker(title);
			mNotificationBuilder.setProgress(0,0,false);
			sendNotification();
		}
	}

	/**
	 * Post the error and notify it when no activity is visible
	 * @param error Error code
	 */
	private void onErrorProcess(String error) {
		// The error event always goes out; whether a notification follows is left to the stage
		// test inside errorNotification.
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
		// gson returns null for empty or null input, which the null check turns into a process
		// error; malformed JSON throws instead and reaches onTextMessage's catch, which reports
		// errorexecution.
		IOSDemoProgressEvent iosDemoProgressEvent = gson.fromJson(info, IOSDemoProgressEvent.class);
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
		// The counters and start time are reset before the devices are checked, so even when
		// nothing is sent they read zero; the totals are then taken from the source.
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

			// With either device missing nothing is sent and no error is posted, so the caller
			// sees only its own result event.
			if (source != null && target != null) {
				((POSApplication) getApplication()).getState().getUsbDevicesObj().setTotalSize(source.getContentSize());
				((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumFiles(source.fileCount());
				Log.i("WebsocketService", "source.appCount():" + source.appCount());
				((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumApps(source.appCount());

				// The box command line puts each value right after its option with no space.
				// Example: code 42, source id S1 and target id T9 give
				// "-scriptUsbPdDirectCopyDeviceContent -languageEs -copyId42 -xslt/xslt/kkok.xslt
				// -sourceIDS1 -targetIDT9".
				String cadena = "-scriptUsbPdDirectCopyDeviceContent -languageEs -copyId" +
						((POSApplication) getApplication()).getState().getUsbDevicesObj().getCode() +
						" -xslt/xslt/kkok.xslt -sourceID" + source.getId() +
						" -targetID" + target.getId();

				// The shared builder may still be null when onCreate failed to make it, so it is
				// made here on demand.
				if( dBuilder == null ) {
					dBuilder = dbFactory.newDocumentBuilder();
				}
				// The command travels in the source device's description and is sent as a
				// one-device devices XML document, built by MultimediaDeviceList.toXml and turned
				// into a string for val.
				Document doc = dBuilder.newDocument();
				MultimediaDeviceList devices = new MultimediaDeviceList();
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
		// Posted for testing code 506; the event carries no data, so subscribers read results from
		// the testing state.
		postToEventBus(new WebSocketTestingEndEvent());
	}

	/**
	 * Store the gradings of the testing source device
	 * @param reware Reware grading
	 * @param redeem Redeem grading
	 */
	private void gradingCallback(String reware, String redeem) {
		((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getGradings().clear();
		// Old gradings are cleared first, so a value missing from this message removes a grading
		// from an earlier run instead of keeping it.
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
		TestingProgressEvent testingProgressEvent = gson.fromJson(info, TestingProgressEvent.class);
		TestingProgressData data = testingProgressEvent.getData();
		// data is taken before the result check. On ok with a source in state, the device fields
		// are copied, the ADB test sequence is built with the box agent, the info event is posted
		// and the first test's command is sent with the source id and the testing code as a long;
		// a code that is not a number throws after the event has gone out.
		if (testingProgressEvent.getResult() != null && testingProgressEvent.getResult().equals("ok")) {
			TestingDevice source = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource();
			if (source != null) {
				source.setBrand(data.getBrand());
				source.setManufacturer(data.getManufacturer());
				source.setImei(data.getImei());
				source.setName(data.getName());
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
		TestingProgressEvent testingProgressEvent = gson.fromJson(info, TestingProgressEvent.class);
		TestingProgressData data = testingProgressEvent.getData();
		// Same flow as the ADB handler, with the IOS sequence and the "iOS " prefix on the OS.
		if (testingProgressEvent.getResult() != null && testingProgressEvent.getResult().equals("ok")) {
			TestingDevice source = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource();
			if (source != null) {
				source.setBrand(data.getBrand());
				source.setManufacturer(data.getManufacturer());
				source.setImei(data.getImei());
				source.setName(data.getName());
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
		TestingProgressEvent testingProgressEvent = gson.fromJson(info, TestingProgressEvent.class);
		TestingProgressData data = testingProgressEvent.getData();
		if (testingProgressEvent.getResult() != null && testingProgressEvent.getResult().equals("ok")) {
			TestingDevice source = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource();
			if (source != null) {
				source.setBrand(data.getBrand());
				source.setManufacturer(data.getManufacturer());
				// The IMEI is stored as "-" for this kind of device, whatever data holds.
				source.setImei("-");
				source.setName(data.getName());
				source.setOs(data.getOs());
				source.setModel(data.getModel());
				// Every "STDUSB@" in the serial is removed, e.g. "STDUSB@ABC123" becomes "ABC123".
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
		// A null req becomes -1 and matches no case; a non-numeric one throws, which onTextMessage
		// reports as errorexecution.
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
			// Unit results arrive on odd codes from 551 to 587, each naming its test-map key; 551
			// and 585 both report TEST_UNIT_BATTERY, so either updates the same unit.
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
		// Same null and parse handling as the testing switch; codes in 100–120 without a case,
		// such as 102, are ignored.
		int req = sreq != null ? Integer.parseInt(sreq) : -1;
		switch( req	){
		// 101 and 116 both end the source search, and 103 and 114 both end the target search, each
		// with the same list parsing.
		case 101:
			onProcessingDeviceBackupSourceSearchEnd(message.getArgv0Para());
			break;
		case 116:
			onProcessingDeviceBackupSourceSearchEnd(message.getArgv0Para());
			break;
		case 103:
		case 114:
			onProcessingDeviceBackupTargetSearchEnd(message.getArgv0Para());
			break;
		case 104:
			onProcessingBackupStartEvent(message.getArgv0Para(), message.getArgv1Para());
			POSApplication.getInstance();
			if (!POSApplication.isActivityVisible()) {
				String title = getString(R.string.notification_backup);
				mNotificationBuilder.setContentText(title);
				mNotificationBuilder.setProgress(0,0,true);
				sendNotification();
			}
			break;
		case 105:
			backupInfoCallback(message.getArgv0Para(), message.getArgv1Para(),
					message.getArgv2Para());
			break;
		// 112 carries a backup progress step: argv0 becomes the sub-code and argv1 to argv4 its
		// values. While a cancel is pending only the canceling event is posted and the step is
		// dropped.
		case 112:
			if (isCanceling()) {
				onProcessingBackupCanceling();
			} else {
				onProcessingBackupEvent(message.getArgv0Para(), message.getArgv1Para(),
						message.getArgv2Para(), message.getArgv3Para(), message.getArgv4Para());
			}

			break;
		case 106:
			onProcessingRestoreStartEvent(message.getArgv0Para(), message.getArgv1Para());
			POSApplication.getInstance();
			if (!POSApplication.isActivityVisible()) {
				String title = getString(R.string.notification_restore);
				mNotificationBuilder.setContentText(title);
				mNotificationBuilder.setProgress(0,0,true);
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
		// Android and device reset info are parsed and posted the same way, so this only
		// delegates.
		infoResetIDeviceCallback(result);
	}

	/**
	 * Reset info for a device
	 * @param result Reset info as JSON
	 */
	private void infoResetIDeviceCallback(String result) {
		// Empty input gives null and a process error; any result other than "ok" also posts a
		// process error instead of the info event.
		ResetProgressEvent resetProgressEvent = gson.fromJson(result, ResetProgressEvent.class);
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
		infoIdentificationIDeviceCallback(info, code, pin);
	}

	/**
	 * Identification info for a device
	 * @param info Device info as JSON
	 * @param code Identification code
	 * @param pin Identification pin
	 */
	private void infoIdentificationIDeviceCallback(String info, String code, String pin) {
		// Code and pin are stored before the result check, so they stay in state even when the
		// info reports an error.
		Log.i("WebsocketService", "infoIdentificationIDeviceCallback: " + info);
		((POSApplication) getApplication()).getState().getIdentificationDevicesObj().setCode(code);
		((POSApplication) getApplication()).getState().getIdentificationDevicesObj().setPin(pin);
		IdentificationProgressEvent identificationProgressEvent = gson.fromJson(info, IdentificationProgressEvent.class);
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
		Log.i("WebsocketService", "infoIdentificationIDeviceCallback: " + info);
		((POSApplication) getApplication()).getState().getIdentificationDevicesObj().setCode(code);
		((POSApplication) getApplication()).getState().getIdentificationDevicesObj().setPin(pin);
		IdentificationProgressEvent identificationProgressEvent = gson.fromJson(info, IdentificationProgressEvent.class);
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
		// A value other than "0", "1" or "2" posts nothing; a null value throws.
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

    /**
     * Updates backup state for one progress sub-code, then posts the raw values. Codes that set a
     * stage mostly also zero that phase's size, size codes store argv0 (2 and 16 add it to the
     * running load), and codes that touch a result flag set it false. Example: 4 with argv0 1000
     * sets the total to 1000 and the load to 0, then 2 with 300 and 2 with 200 leave the load at
     * 500.
     */
    private void onProcessingBackupEvent(String req, String argv0, String argv1, String argv2, String argv3){
        // Sub-codes are compared as strings, so "02" matches nothing; unmatched values change no
        // state but still reach the event below. Numeric arguments go through Long.parseLong, so a
        // missing or non-numeric one throws before the event is posted.
        if (req.equals("2")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setCurrentLoadSize(((POSApplication)getApplication()).getState().getBackupDevicesObj().getCurrentLoadSize()+ Long.parseLong(argv0));
        } else
        if (req.equals("3")){
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.BACKUP_EXEC);
        } else
        if (req.equals("4")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMSize(Long.parseLong(argv0));
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setCurrentLoadSize(0 );
        } else
        if (req.equals("5")){
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.BACKUP_EXEC_MULTIMEDIA);
        } else
        if (req.equals("6")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMSize(Long.parseLong(argv1));
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMCount(Long.parseLong(argv0));
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMSizeKo(Long.parseLong(argv3));
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMCountKo(Long.parseLong(argv2));
        } else
        if (req.equals("7")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupMMResult(false);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMSize(Long.parseLong(argv1));
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMCount(Long.parseLong(argv0));
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupMMResultCode(argv2);
        } else
        if (req.equals("10")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalContactsSize(Long.parseLong(argv0));
        } else
        if (req.equals("11")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupContactsResult(false);
        } else
        if (req.equals("12")){
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.RESTORE_EXEC_CONTACTS);
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalContactsSize(0);
        } else
        if (req.equals("13")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalContactsSize(Long.parseLong(argv0));
        } else
        if (req.equals("14")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupContactsResult(false);
        } else
        if (req.equals("15")){
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.RESTORE_EXEC);
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.RESTORE_EXEC_MULTIMEDIA);
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMSize(Long.parseLong(argv0));
        } else
        if (req.equals("16")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setCurrentLoadSize(((POSApplication)getApplication()).getState().getBackupDevicesObj().getCurrentLoadSize()+ Long.parseLong(argv0));
        } else
        if (req.equals("17")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMSize(Long.parseLong(argv1));
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMCount(Long.parseLong(argv0));
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMSizeKo(Long.parseLong(argv3));
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMCountKo(Long.parseLong(argv2));
        } else
        if (req.equals("18")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupMMResult(false);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMSize(Long.parseLong(argv1));
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMCount(Long.parseLong(argv0));
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupMMResultCode(argv2);
        } else
        if (req.equals("19")){
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.BACKUP_EXEC_CONTACTS);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalContactsSize(0);
        } else
        if (req.equals("20")){
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.BACKUP_EXEC_APPS);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalAppsSize(0);
        } else
        if (req.equals("22")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalAppsSize(Long.parseLong(argv0));
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalAppsSizeKo(Long.parseLong(argv1));
        } else
        if (req.equals("23")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupAppsResult(false);
        } else
        if (req.equals("24")){
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.RESTORE_EXEC_APPS);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalAppsSize(0);
        } else
        if (req.equals("26")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalAppsSize(Long.parseLong(argv0));
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalAppsSizeKo(Long.parseLong(argv1));
        } else
        if (req.equals("27")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupAppsResult(false);
        } else
        if (req.equals("28")){
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.BACKUP_EXEC_SMS);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalSMSSize(0);
        } else
        if (req.equals("30")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalSMSSize(Long.parseLong(argv0));
        } else
        if (req.equals("31")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupSMSResult(false);
        } else
        if (req.equals("32")){
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.BACKUP_EXEC_CALLLOG);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalllogSize(0);
        } else
        if (req.equals("34")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalllogSize(Long.parseLong(argv0));
        } else
        if (req.equals("35")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupCalllogResult(false);
        } else
        if (req.equals("36")){
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.RESTORE_EXEC_SMS);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalSMSSize(0);
        } else
        if (req.equals("38")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalSMSSize(Long.parseLong(argv0));
        } else
        if (req.equals("39")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupSMSResult(false);
        } else
        if (req.equals("40")){
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.RESTORE_EXEC_CALLLOG);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalllogSize(0);
        } else
        if (req.equals("42")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalllogSize(Long.parseLong(argv0));
        } else
        if (req.equals("43")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupCalllogResult(false);
        } else
        if (req.equals("44")){
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.BACKUP_EXEC_CALENDAR);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalendarSize(0);
        } else
        if (req.equals("46")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalendarSize(Long.parseLong(argv0));
        } else
        if (req.equals("47")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupCalendarResult(false);
        } else
        if (req.equals("48")){
            ((POSApplication)getApplication()).getState().setCurrentStage(AppContextState.RESTORE_EXEC_CALENDAR);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalendarSize(0);
        } else
        if (req.equals("50")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalendarSize(Long.parseLong(argv0));
        } else
        if (req.equals("51")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupCalendarResult(false);
        }
        // Posted for every sub-code after the state change, so a subscriber that reads totals from
        // state sees the updated values.
        postToEventBus(new WebSocketBackupProcessEvent(req,argv0,argv1,argv2,argv3));
    }

    private void onProcessingBackupStartEvent(String argv0, String argv1){
        postToEventBus(new WebSocketBackupStartEvent(argv0, argv1));
    }

    private void onProcessingBeginDiscoverDeviceEvent(){
        postToEventBus(new WebSocketBeginDiscoverDeviceEvent());
    }

    private void onProcessingBeginProgressEvent(String argv0, String argv1){
        postToEventBus(new WebSocketBeginProgressEvent(argv0, argv1));
    }

    private void onProcessingBeginWaitEvent(String argv0, String argv1){
        postToEventBus(new WebSocketBeginWaitEvent(argv0, argv1));
    }

    private void onProcessingDeviceBackupADBInfoEnd(String argv0){
        // Empty input gives null, and that or any result other than "ok" posts a process error
        // instead of the info event.
        BackupProgressEvent evt = gson.fromJson(argv0, BackupProgressEvent.class);
        if (evt != null && evt.getResult() != null && evt.getResult().equals("ok")){
            postToEventBus(new WebSocketBackupADBInfoDeviceEvent(evt.getData()));
        } else {
            postToEventBus(new WebSocketError("process"));
        }
    }

    private void onProcessingDeviceBackupMassInfoEnd(String argv0){
        BackupProgressEvent evt = gson.fromJson(argv0, BackupProgressEvent.class);
        if (evt != null && evt.getResult() != null && evt.getResult().equals("ok")){
            postToEventBus(new WebSocketBackupMassInfoDeviceEvent(evt.getData()));
        } else {
            postToEventBus(new WebSocketError("process"));
        }
    }

    private void onProcessingDeviceBackupSourceSearchEnd(String argv0){
            Log.i("WebsocketService","androids: "+argv0);
            // The empty body makes an anonymous subclass, so the type argument ArrayList<BackupDevice>
            // stays in its generic superclass despite erasure.
            Type listType = new TypeToken<ArrayList<BackupDevice>>() {}.getType();
            List<BackupDevice> androidList = gson.fromJson(argv0, listType);
            // A null or empty argv0 makes fromJson return null, so size() throws and onTextMessage
            // reports errorexecution; an empty JSON array gives an empty list and posts normally.
            Log.i("WebsocketService","androidList: "+androidList.size());
            postToEventBus(new WebSocketBackupEndSourceDiscoverDeviceEvent(androidList));
    }

    private void onProcessingDeviceBackupTargetSearchEnd(String argv0){
        Log.i("WebsocketService","masses: "+argv0);
        Type listType = new TypeToken<ArrayList<BackupDevice>>() {}.getType();
        List<BackupDevice> massesList = gson.fromJson(argv0, listType);
        Log.i("WebsocketService","massesList: "+massesList.size());
        postToEventBus(new WebSocketBackupEndTargetDiscoverDeviceEvent(massesList));
    }

    private void onProcessingDeviceTestingDevicesSearchEnd(String argv0,String argv1){
        Log.i("WebsocketService","androids: "+argv0);
        Type listType = new TypeToken<ArrayList<TestingDevice>>() {}.getType();
        List<TestingDevice> androidList = gson.fromJson(argv0, listType);
        Log.i("WebsocketService","androidList: "+androidList.size());
        postToEventBus(new WebSocketTestingEndDiscoverDeviceEvent(androidList,null));
    }

    private void onProcessingDeviceTestingDevicesWarningEvent(String argv0,String argv1){
        postToEventBus(new WebSocketTestingWarningEvent(argv0, argv1));
    }

    private void onProcessingDeviceTestingUnitTestEndEvent(String argv0,String argv1){
        Log.i("WebsocketService",argv0+" : "+argv1);
        // The unit is looked up by its test-map key; a key not in the map gives null and the next
        // line throws.
        TestUnit testUnit = ((POSApplication)getApplication()).getState().getTestingDevicesObj().getTestMap().get(argv0);
        if (testUnit.getJson() != null) {
            Log.i("WebsocketService", testUnit.getJson() + ":" + testUnit.getJson().isVibratingConfirmation);
        }
        // && binds tighter than ||, so this is (agent older than "1.1-R089" and a source id with
        // the prefix also tested on the next line) or a source id starting with STDUSB. The agent
        // text after the last '/' is compared as a string: "x/1.1-R088" sorts lower and counts,
        // "x/1.1-R090" does not; with no agent yet, getBox() is null and this line throws.
        boolean warning_quek = (getBox().substring(getBox().lastIndexOf("/")+1).compareTo("1.1-R089")<0) && ((POSApplication)getApplication()).getState().getTestingDevicesObj().getSource().getId().startsWith("APPLE@") || ((POSApplication)getApplication()).getState().getTestingDevicesObj().getSource().getId().indexOf("STDUSB") == 0;
        // The same source test without the agent condition; it governs only the wifi and bluetooth
        // confirmations below.
        boolean warn_cameras = ((POSApplication)getApplication()).getState().getTestingDevicesObj().getSource().getId().startsWith("APPLE@") || ((POSApplication)getApplication()).getState().getTestingDevicesObj().getSource().getId().indexOf("STDUSB") == 0;
        // Keep a result the user already confirmed manually; otherwise take the one just received
        if (!(warning_quek && argv0.equals("TEST_UNIT_VIBRATION") && testUnit.getJson() != null && testUnit.getJson().isUserVibrationConfirmation) &&
            !(warning_quek && argv0.equals("TEST_UNIT_SCREEN") && testUnit.getJson() != null && testUnit.getJson().isUserScreenConfirmation) &&
            !(warning_quek && argv0.equals("TEST_UNIT_PROXIMITY") && testUnit.getJson() != null && testUnit.getJson().isUserProximityConfirmation) &&
            !(warning_quek && argv0.equals("TEST_UNIT_MIC") && testUnit.getJson() != null && testUnit.getJson().isUserMicConfirmation) &&
            !(warning_quek && argv0.equals("TEST_UNIT_MAGNETIC") && testUnit.getJson() != null && testUnit.getJson().isUserMagneticConfirmation) &&
            !(warning_quek && argv0.equals("TEST_UNIT_KEYS") && testUnit.getJson() != null && testUnit.getJson().isUserKeysConfirmation) &&
            !(warn_cameras && argv0.equals("TEST_UNIT_WIFI") && testUnit.getJson() != null && testUnit.getJson().isUserWifiConfirmation) &&
            !(warn_cameras && argv0.equals("TEST_UNIT_BLUETOOTH") && testUnit.getJson() != null && testUnit.getJson().isUserBluetoothConfirmation) &&
            !(warning_quek && argv0.equals("TEST_UNIT_SPEAKER") && testUnit.getJson() != null && testUnit.getJson().isUserSpeakerConfirmation) &&
            !(!warning_quek && argv0.equals("TEST_UNIT_VIBRATION") && testUnit.getJson() != null && testUnit.getJson().isVibratingConfirmation) &&
            !(!warning_quek && argv0.equals("TEST_UNIT_SPEAKER") && testUnit.getJson() != null && testUnit.getJson().isSpeakerConfirmation) &&
            !(!warning_quek && argv0.equals("TEST_UNIT_FLASH") && testUnit.getJson() != null && testUnit.getJson().isFlashConfirmation) &&
            !(argv0.equals("TEST_UNIT_ESTETICS") && testUnit.getJson() != null && testUnit.getJson().isEsteticsConfirmation) &&
            !(argv0.equals("TEST_UNIT_ACCESSORIES") && testUnit.getJson() != null && testUnit.getJson().isAccessoriesConfirmation) ) {
            // Reached only when none of the listed confirmations applies, so the received JSON
            // replaces the unit's result; otherwise the earlier confirmed result stays and only
            // the event and nextTest run.
            testUnit.setJson(gson.fromJson(argv1, TestUnit.UnitResult.class));
        }
        // The event is posted before nextTest, so subscribers see this unit's result before the
        // next command is sent.
        postToEventBus(new WebSocketTestingDeviceUnitResultEvent(argv0));
        nextTest(argv0);
    }

    private void onProcessingDiscoverDeviceNewEvent(String argv0,String argv1,String argv2){
        postToEventBus(new WebSocketDiscoverDeviceNewEvent(argv0,argv1, argv2));
    }

    private void onProcessingEndDiscoverDeviceEvent(){
        postToEventBus(new WebSocketEndDiscoverDeviceEvent());
    }

    private void onProcessingEndProgressEvent(){
        postToEventBus(new WebSocketEndProgressEvent());
    }

    private void onProcessingEndWaitEvent(){
        postToEventBus(new WebSocketEndWaitEvent());
    }

    /**
     * A null req does nothing and unlisted numbers fall to default. Several cases wrap the post in
     * a try that drops any exception, so a failure there is not reported as errorexecution.
     */
    private void onProcessingEvent(Message message){
        String req = message.getReq();
        if (req!=null) {
            // Example: req "4" posts a progress text and may refresh the notification; req "41"
            // posts a USB discovery event with eight argument values in order.
            switch (Integer.parseInt(req)) {
                case 6:
                           try {
                               onProcessingEndProgressEvent();
                           } catch (Exception e) {
                               // ignored
                           }
                           break;
                case 2:
                           onProcessingEndWaitEvent();
                           break;
                case 1:
                           onProcessingBeginWaitEvent(message.getArgv0Para(),
                                                      message.getArgv1Para());
                           break;
                case 3:
                           try {
                               onProcessingBeginProgressEvent(message.getArgv0Para(),
                                                              message.getArgv1Para());
                           } catch (Exception e) {
                               // ignored
                           }
                           break;
                case 4:
                           onProcessingProgressMessageEvent(message.getArgv0Para());
                           break;
                case 80:
                           onProcessingWarningEvent(message.getArgv0Para(),
                                                    message.getArgv1Para(),
                                                    message.getArgv2Para());
                           break;
                case 10:
                           try {
                               onProcessingDiscoverDeviceNewEvent(message.getArgv0Para(),
                                                                  message.getArgv1Para(),
                                                                  message.getArgv2Para());
                           } catch (Exception e) {
                               // ignored
                           }
                           break;
                case 9:
                           onProcessingBeginDiscoverDeviceEvent();
                           break;
                case 11:
                           try {
                               onProcessingEndDiscoverDeviceEvent();
                           } catch (Exception e) {
                               // ignored
                           }
                           break;
                case 41:
                            onProcessingUsbPdDiscoverDeviceNewEvent(message.getArgv0Para(),
                                                                    message.getArgv1Para(),
                                                                    message.getArgv2Para(),
                                                                    message.getArgv3Para(),
                                                                    message.getArgv4Para(),
                                                                    message.getArgv5Para(),
                                                                    message.getArgv6Para(),
                                                                    message.getArgv7Para());
                           break;
                case 42:
                            onProcessingUsbPdEndDiscoverDeviceEvent();
                           break;
                case 12:
                            onProcessingLoadFileEventByRef(message.getArgv0Para(),
                                                           message.getArgv1Para(),
                                                           message.getArgv2Para(),
                                                           message.getArgv3Para(),
                                                           message.getArgv4Para());
                           break;
                case 90:
                            onProcessingLoadContactEventByRef(message.getArgv0Para(),
                                                           message.getArgv1Para());
                           break;
                default:
                           break;
            }
        }
    }

    private void onProcessingResetEndCheckDeviceEvent() {
        postToEventBus(new WebSocketResetEndCheckDeviceEvent());
    }

    private void onProcessingKkoboxEvent(Message message) {
        // A null req returns. 52, 54 and 59 to 62 refresh the notification with an indeterminate
        // bar while no activity is visible, 53 shows the done text with the bar removed (max 0,
        // not indeterminate), and 50, 51, 56 and 58 post no notification.
        String req = message.getReq();
        if (req == null) {
            return;
        }
        switch (Integer.parseInt(req)) {
            case 50:
                onProcessingResetStartDiscoverDeviceEvent();
                break;
            case 56:
                infoResetIDeviceCallback(message.getArgv0Para());
                break;
            case 58:
                infoResetADBCallback(message.getArgv0Para());
                break;
            case 51:
                onProcessingResetEndDiscoverDeviceEvent(message.getArgv0Para(), message.getArgv1Para());
                break;
            case 52:
                onProcessingResetStartEvent(message.getArgv0Para(), message.getArgv1Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, true);
                    sendNotification();
                }
                break;
            case 53:
                onProcessingResetEndEvent(message.getArgv0Para(), message.getArgv1Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset_done);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, false);
                    sendNotification();
                }
                break;
            case 54:
                onProcessingResetProcessEvent(message.getArgv0Para(), message.getArgv1Para(), message.getArgv2Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, true);
                    sendNotification();
                }
                break;

            case 59:
                onProcessingResetEndPrepareDeviceEvent(message.getArgv0Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, true);
                    sendNotification();
                }
                break;
            case 60:
                onProcessingResetEndCheckDeviceEvent();
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, true);
                    sendNotification();
                }
                break;
            case 61:
                onProcessingResetEndResetDeviceEvent();
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, true);
                    sendNotification();
                }
                break;
            case 62:
                onProcessingResetEndVerifyDeviceEvent();
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, true);
                    sendNotification();
                }
                break;
            default:
                break;
        }
    }

    private void onProcessingKkoboxInfoEvent(Message message) {
        String req = message.getReq();
        if (req == null) {
            return;
        }
        // Codes 72, 74, 77 and 79 fall in this range without a case and are ignored; 70 reaches a
        // handler that does nothing.
        switch (Integer.parseInt(req)) {
            case 70:
                onProcessingIdentificationStartDiscoverDeviceEvent();
                break;
            case 71:
                onProcessingIdentificationEndDiscoverDeviceEvent(message.getArgv0Para(), message.getArgv1Para(), message.getArgv2Para());
                break;
            case 73:
                infoIdentificationIDeviceCallback(message.getArgv0Para(), message.getArgv1Para(), message.getArgv2Para());
                break;
            case 75:
                infoIdentificationADBCallback(message.getArgv0Para(), message.getArgv1Para(), message.getArgv2Para());
                break;
            case 76:
                infoIdentificationWarningCallback(message.getArgv0Para(), message.getArgv1Para());
                break;
            case 78:
                infoIdentificationIOCallback(message.getArgv0Para(), message.getArgv1Para(), message.getArgv2Para());
                break;
            default:
                break;
        }
    }

    private void onProcessingIdentificationStartDiscoverDeviceEvent() {
    }

    private void onProcessingIdentificationEndDiscoverDeviceEvent(String androids, String idevices, String iodevices) {
        Log.i("WebsocketService", "androids: " + androids);
        Log.i("WebsocketService", "idevices: " + idevices);
        Log.i("WebsocketService", "iodevices: " + iodevices);
        // Three separate JSON arrays arrive in argv0 to argv2 and are posted together; any of them
        // null or empty gives a null list and a NullPointerException at the size logs.
        List androidList = WebsocketService.gson.fromJson(androids, new TypeToken<ArrayList<IdentificationDevice>>() {}.getType());
        List idevicesList = WebsocketService.gson.fromJson(idevices, new TypeToken<ArrayList<IdentificationDevice>>() {}.getType());
        List iodevicesList = WebsocketService.gson.fromJson(iodevices, new TypeToken<ArrayList<IdentificationDevice>>() {}.getType());
        Log.i("WebsocketService", "androidList: " +  androidList.size());
        Log.i("WebsocketService", "idevicesList: " + idevicesList.size());
        Log.i("WebsocketService", "IOdevicesList: " + iodevicesList.size());
        postToEventBus(new WebSocketIdentificationEndDiscoverDeviceEvent(androidList, idevicesList, iodevicesList));
    }

    private void onProcessingIOSDemoStartDiscoverDeviceEvent() {
    }

    private void onProcessingIOSDemoEndDiscoverDeviceEvent(String androids, String idevices) {
        Log.i("WebsocketService", "androids: " + androids);
        Log.i("WebsocketService", "idevices: " + idevices);
        List androidList = WebsocketService.gson.fromJson(androids, new TypeToken<ArrayList<IOSDemoDevice>>() {}.getType());
        List idevicesList = WebsocketService.gson.fromJson(idevices, new TypeToken<ArrayList<IOSDemoDevice>>() {}.getType());
        Log.i("WebsocketService", "androidList: " +  androidList.size());
        Log.i("WebsocketService", "idevicesList: " + idevicesList.size());
        postToEventBus(new WebSocketIOSDemoEndDiscoverDeviceEvent(androidList, idevicesList));
    }

    private void onProcessingIOSDemoStartEvent(String code, String pin) {
        postToEventBus(new WebSocketIOSDemoStartEvent(code, pin));
    }

    private void onProcessingIOSDemoEndEvent(String code, String pin) {
        // if a final customer or work batch is selected, report the result to the server
        if(!"-1".equals(((POSApplication) getApplication()).getSelectedFinal_Customer()) || !"-1".equals(((POSApplication) getApplication()).getSelectedWork_Batch())){
            // Sent only when at least one of final customer and work batch is not "-1", and each
            // parameter is added only for a value other than "-1"; with just a work batch set the
            // update carries workbatch.id alone. The id is the IOSDemo job code parsed as a long,
            // so a non-numeric code throws before anything is sent.
            Message m = new Message();
            Auth a = new Auth();
            a.setCode(current_code);
            a.setPin(current_pin);
            m.setAuth(a);
            m.setType("SERVICE");
            m.setName("IOSDEMO_UPDATE");
            m.setID(-1L);
            m.setClient("CAJITAclient");
            OperationResult opr = new OperationResult();
            opr.setId(Long.parseLong(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getCode()));

            ArrayList<OperationParam> prms = new ArrayList<OperationParam>();
            if(!"-1".equals(((POSApplication) getApplication()).getSelectedFinal_Customer())){
                OperationParam param = new OperationParam();
                param.setName("finalclient.id");
                param.setValue(((POSApplication) getApplication()).getSelectedFinal_Customer());
                prms.add(param);
            }
            if(!"-1".equals(((POSApplication) getApplication()).getSelectedWork_Batch())){
                OperationParam param = new OperationParam();
                param.setName("workbatch.id");
                param.setValue(((POSApplication) getApplication()).getSelectedWork_Batch());
                prms.add(param);
            }
            opr.setParams(prms);
            m.setResult(opr);
            sendMessage(m);
        }
        // Posted whether or not the update was sent, reusing the completion result event with "ok"
        // and the code and pin from the message.
        postToEventBus(new WebSocketStartCompletionResultEvent("ok", code, pin));
    }

    private void onProcessingIOSDemoEndPrepareDeviceEvent(String message) {
        postToEventBus(new WebSocketIOSDemoEndPrepareDeviceEvent(message));
    }

    private void onProcessingIOSDemoEndCheckDeviceEvent() {
        postToEventBus(new WebSocketIOSDemoEndCheckDeviceEvent());
    }

    private void onProcessingIOSDemoEndResetDeviceEvent() {
        postToEventBus(new WebSocketIOSDemoEndResetDeviceEvent());
    }

    private void onProcessingIOSDemoEndVerifyDeviceEvent() {
        postToEventBus(new WebSocketIOSDemoEndVerifyDeviceEvent());
    }

    private void onProcessingIOSDemoKkoboxEvent(Message message) {
        String req = message.getReq();
        if (req == null) {
            return;
        }
        // Same notification pattern as the reset switch with the IOSDemo texts; 183 shows the done
        // text without a bar, and 180, 181 and 186 post no notification.
        switch (Integer.parseInt(req)) {
            case 180:
                onProcessingIOSDemoStartDiscoverDeviceEvent();
                break;
            case 186:
                infoIOSDemoIDeviceCallback(message.getArgv0Para());
                break;
            case 181:
                onProcessingIOSDemoEndDiscoverDeviceEvent(message.getArgv0Para(), message.getArgv1Para());
                break;
            case 184:
                onProcessingIOSDemoProcessEvent(message.getArgv0Para(), message.getArgv1Para(), message.getArgv2Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_iosdemo);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, true);
                    sendNotification();
                }
                break;
            case 182:
                onProcessingIOSDemoStartEvent(message.getArgv0Para(), message.getArgv1Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_iosdemo);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, true);
                    sendNotification();
                }
                break;
            case 183:
                onProcessingIOSDemoEndEvent(message.getArgv0Para(), message.getArgv1Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_iosdemo_done);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, false);
                    sendNotification();
                }
                break;

            case 189:
                onProcessingIOSDemoEndPrepareDeviceEvent(message.getArgv0Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_iosdemo);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, true);
                    sendNotification();
                }
                break;
            case 190:
                onProcessingIOSDemoEndCheckDeviceEvent();
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_iosdemo);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, true);
                    sendNotification();
                }
                break;
            case 191:
                onProcessingIOSDemoEndResetDeviceEvent();
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_iosdemo);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, true);
                    sendNotification();
                }
                break;
            case 192:
                onProcessingIOSDemoEndVerifyDeviceEvent();
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_iosdemo);
                    mNotificationBuilder.setContentText(app_name);
                    mNotificationBuilder.setProgress(0, 0, true);
                    sendNotification();
                }
                break;
            default:
                break;
        }
    }

    private void onProcessingIOSDemoProcessEvent(String progress, String message, String status) {
        // prepare and check parse the payload straight into their event classes and set the
        // android flag with the same source-id test as onProcessingResetProcessEvent; with no
        // source in state they post nothing, and progress values not listed are dropped.
        if(progress != null){
            if(progress.equals("prepare")){
                if(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource() != null){
                    WebSocketIOSDemoPrepareDeviceEvent webSocketIOSDemoPrepareDeviceEvent = gson.fromJson(message, WebSocketIOSDemoPrepareDeviceEvent.class);
                    if(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource().getId().indexOf("APPLE") != 0){
                        webSocketIOSDemoPrepareDeviceEvent.setAndroid(true);
                    } else {
                        webSocketIOSDemoPrepareDeviceEvent.setAndroid(false);
                    }
                    postToEventBus(webSocketIOSDemoPrepareDeviceEvent);
                }
            }else if(progress.equals("check")){
                if(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource() != null){
                    WebSocketIOSDemoCheckDeviceEvent webSocketIOSDemoCheckDeviceEvent = gson.fromJson(message, WebSocketIOSDemoCheckDeviceEvent.class);
                    if(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource().getId().indexOf("APPLE") != 0){
                        webSocketIOSDemoCheckDeviceEvent.setAndroid(true);
                    } else {
                        webSocketIOSDemoCheckDeviceEvent.setAndroid(false);
                    }
                    postToEventBus(webSocketIOSDemoCheckDeviceEvent);
                }
            }else if(progress.equals("phase") || progress.equals("downloading") || progress.equals("progress")){
                postToEventBus(new WebSocketIOSDemoIResetEvent(progress, message));
            }
        }

    }

    private void onProcessingProgressMessageEvent(String text) {
        postToEventBus(new WebSocketProgressMessageEvent(text));
        // The progress text always goes out; the notification is refreshed only with no visible
        // activity and one of the three multimedia stages, each stage with its own ticker resource
        // formatted with the argument 3.
        if (!POSApplication.getInstance().isActivityVisible() && (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.TARGET_INFO_STAGE || ((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.EXPLORING_SOURCE_STAGE || ((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE)) {
            String app_name = "";
            String app_info = "";
            if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.TARGET_INFO_STAGE) {
                app_name = getString(R.string.notification_mm_step3);
                app_info = getString(R.string.mm_step1, 3);
            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.EXPLORING_SOURCE_STAGE) {
                app_name = getString(R.string.notification_mm_step3);
                app_info = getString(R.string.mm_step2_1, 3);
            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE) {
                app_name = getString(R.string.notification_mm_step3);
                app_info = getString(R.string.mm_step3_1, 3);
            }
            mNotificationBuilder.setContentText(app_name);
            mNotificationBuilder.setTicker(app_info);
            mNotificationBuilder.setProgress(0, 0, true);
            sendNotification();
        }
    }

    private void onProcessingLoadContactEventByRef(String request, String id) {
        postToEventBus(new WebSocketLoadContactEventByRefEvent(request, id));
    }

    // Tracks copy progress of files and apps while the copy stage is running
    private void onProcessingLoadFileEventByRef(String id, String arg0, String arg1, String arg2, String arg3) {
        WebSocketLoadFileEventByRefEvent message = new WebSocketLoadFileEventByRefEvent(id, arg0, arg1, arg2, arg3);

        // id "1" restarts the clock when the copy stage reports and nothing has been counted yet;
        // "2" counts .appapk entries as apps and adds the event's getArg3 value to the copied-apps
        // total; "11" counts other files in the copy stage, skipping the four generated contact,
        // SMS, call log and calendar files.
        switch (id) {
            case "1":
                if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE && ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles() == 0L) {
                    ((POSApplication) getApplication()).getState().getUsbDevicesObj().setStartTime(System.currentTimeMillis());
                }
                break;
            case "2":
                if (arg0.indexOf(".appapk") > -1) {
                    ((POSApplication) getApplication()).getState().getUsbDevicesObj().setTotalCopiedApps(((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedApps() + Integer.parseInt(message.getArg3()));
                    ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumAppsCopied(((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumAppsCopied() + 1);
                }
                break;
            case "11":
                // indexOf returns -1 when the text is absent, so each <= -1 test reads "does not
                // contain"; an "11" in another stage changes nothing and shows no notification.
                if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE && arg0.indexOf("adb_generated_contactfile_matmat.vcf") <= -1 && arg0.indexOf("adb_generated_smsfile_matmat.sms") <= -1 && arg0.indexOf("adb_generated_calllogfile_matmat.calllog") <= -1 && arg0.indexOf("adb_generated_calendarfile_matmat.calendar") <= -1) {
                    if (arg0.indexOf(".appapk") <= -1) {

                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setTotalCopiedFiles(((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles() + Integer.parseInt(message.getArg3()));
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumFilesCopied(((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumFilesCopied() + 1);

                    }
                    if (!POSApplication.getInstance().isActivityVisible()) {
                        final String app_name = getString(R.string.notification_mm_step3);
                        mNotificationBuilder.setContentText(app_name);
                        mNotificationBuilder.setTicker(getString(R.string.mm_step3_1, 3));
                        if (((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalSize() > 0L) {
                            // The multiplication runs in long before the int cast. Example: 250
                            // copied of a total of 1000 gives 250 * 100 / 1000 = 25, shown as 25
                            // of 100; a zero total shows an indeterminate bar instead of dividing
                            // by zero.
                            int current = (int) (((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles() * 100L / ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalSize());
                            mNotificationBuilder.setProgress(100, current, false);
                        } else {
                            mNotificationBuilder.setProgress(0, 0, true);
                        }
                        sendNotification();
                    }
                }
                break;
            default:
                break;
        }

        // The raw event is posted for every id, including ones with no case.
        postToEventBus(message);
    }

    private void onProcessingResetEndDiscoverDeviceEvent(String androids, String idevices) {
        Log.i("WebsocketService", "androids: " + androids);
        Log.i("WebsocketService", "idevices: " + idevices);
        // Same list handling as the identification discovery, with two lists; a null or empty one
        // throws at the size logs.
        List androidList = gson.fromJson(androids, new com.google.gson.reflect.TypeToken<ArrayList<ResetDevice>>() {}.getType());
        List idevicesList = gson.fromJson(idevices, new com.google.gson.reflect.TypeToken<ArrayList<ResetDevice>>() {}.getType());
        Log.i("WebsocketService", "androidList: " + androidList.size());
        Log.i("WebsocketService", "idevicesList: " + idevicesList.size());
        postToEventBus(new WebSocketResetEndDiscoverDeviceEvent(androidList, idevicesList));
    }

    private void onProcessingResetEndEvent(String id, String pin) {
        // Report the selected final customer / work batch to the server before finishing the reset
        if (!"-1".equals(((POSApplication) getApplication()).getSelectedFinal_Customer())
                || !"-1".equals(((POSApplication) getApplication()).getSelectedWork_Batch())) {
            // Same report as the IOSDemo end, named RESET_UPDATE and carrying the reset job code;
            // the final customer parameter is added before the work batch.
            Message message = new Message();
            Auth auth = new Auth();
            auth.setCode(current_code);
            auth.setPin(current_pin);
            message.setAuth(auth);
            message.setType("SERVICE");
            message.setName("RESET_UPDATE");
            message.setID(-1L);
            message.setClient("CAJITAclient");
            OperationResult result = new OperationResult();
            result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getResetDevicesObj().getCode()));
            ArrayList<OperationParam> list = new ArrayList<>();
            if (!"-1".equals(((POSApplication) getApplication()).getSelectedFinal_Customer())) {
                OperationParam param = new OperationParam();
                param.setName("finalclient.id");
                param.setValue(((POSApplication) getApplication()).getSelectedFinal_Customer());
                list.add(param);
            }
            if (!"-1".equals(((POSApplication) getApplication()).getSelectedWork_Batch())) {
                OperationParam param = new OperationParam();
                param.setName("workbatch.id");
                param.setValue(((POSApplication) getApplication()).getSelectedWork_Batch());
                list.add(param);
            }
            result.setParams(list);
            message.setResult(result);
            sendMessage(message);
        }
        // Posted in both cases, with "ok" and the code and pin from the message.
        postToEventBus(new WebSocketStartCompletionResultEvent("ok", id, pin));
    }

    private void onProcessingResetEndPrepareDeviceEvent(String data) {
        postToEventBus(new WebSocketResetEndPrepareDeviceEvent(data));
    }

    private void onProcessingResetEndResetDeviceEvent() {
        postToEventBus(new WebSocketResetEndResetDeviceEvent());
    }

    private void onProcessingResetEndVerifyDeviceEvent() {
        postToEventBus(new WebSocketResetEndVerifyDeviceEvent());
    }

    private void onProcessingResetProcessEvent(String step, String data, String progress) {
        // A null step does nothing and an unknown step is dropped; uninstall and clear also pass
        // the progress value, and installpermissions posts an event without data.
        if (step != null) {
            if (step.equals("prepare")) {
                if (((POSApplication) getApplication()).getState().getResetDevicesObj().getSource() != null) {
                    WebSocketResetPrepareDeviceEvent event = gson.fromJson(data,
                            WebSocketResetPrepareDeviceEvent.class);
                    // Sources whose id does not start with "APPLE" are Android devices
                    if (((POSApplication) getApplication()).getState().getResetDevicesObj().getSource().getId()
                            .indexOf("APPLE") != 0) {
                        event.setAndroid(true);
                    } else {
                        event.setAndroid(false);
                    }
                    postToEventBus(event);
                }
            } else if (step.equals("check")) {
                if (((POSApplication) getApplication()).getState().getResetDevicesObj().getSource() != null) {
                    WebSocketResetCheckDeviceEvent event = gson.fromJson(data,
                            WebSocketResetCheckDeviceEvent.class);
                    if (((POSApplication) getApplication()).getState().getResetDevicesObj().getSource().getId()
                            .indexOf("APPLE") != 0) {
                        event.setAndroid(true);
                    } else {
                        event.setAndroid(false);
                    }
                    postToEventBus(event);
                }
            } else if (step.equals("installson")) {
                postToEventBus(new WebSocketResetInstallSonEvent(data));
            } else if (step.equals("deletingcontent")) {
                postToEventBus(new WebSocketResetDeletingContentEvent(data));
            } else if (step.equals("installpermissions")) {
                postToEventBus(new WebSocketResetPermissionsSonEvent());
            } else if (step.equals("uninstall")) {
                postToEventBus(new WebSocketResetUninstallEvent(data, progress));
            } else if (step.equals("clear")) {
                postToEventBus(new WebSocketResetClearEvent(data, progress));
            } else if (step.equals("phase") || step.equals("downloading") || step.equals("progress")) {
                postToEventBus(new WebSocketResetIResetEvent(step, data));
            }
        }
    }

    private void onProcessingResetStartDiscoverDeviceEvent() {}

    private void onProcessingResetStartEvent(String code, String pin) {
        postToEventBus(new WebSocketResetStartEvent(code, pin));
    }

    private void onProcessingRestoreStartEvent(String code, String pin) {
        postToEventBus(new WebSocketRestoreStartEvent(code, pin));
    }

    private void onProcessingUsbPdDiscoverDeviceNewEvent(String verInterna, String uses, String modelNumber,
            String serialNumber, String imei, String age, String cpuName, String internalMemory) {
        postToEventBus(new WebSocketUsbPdDiscoverDeviceNewEvent(verInterna, uses, modelNumber, serialNumber, imei,
                age, cpuName, internalMemory));
    }

    private void onProcessingUsbPdEndDiscoverDeviceEvent() {
        postToEventBus(new WebSocketUsbPdEndDiscoverDeviceEvent());
    }

    private void onProcessingWarningEvent(String first, String second, String third) {
        postToEventBus(new WebSocketAdbWarningEvent(first, second, third));
    }

    private void onStartCompletion(Message message) {
        Log.i("onStartCompletion", "START");
        try {
            // Only ret 0 has its response parsed; any other ret is reported as errorserver. A node
            // without a text child, or a null shared builder, throws into the catch and is
            // reported as errorexecution.
            if (message.getRet() == 0L) {
                Log.i("onStartCompletion", "0");
                ArrayList list = new ArrayList<>();
                // The response is XML text encoded as UTF-8 bytes for the parser; only direct
                // children of result elements are considered.
                ByteArrayInputStream stream = new ByteArrayInputStream(message.getResponse().getBytes("UTF-8"));
                NodeList results = dBuilder.parse(stream).getElementsByTagName("result");
                // Build a form-encoded query from the code, pin, language and zone nodes of the response
                String query = "";
                for (int i = 0; i < results.getLength(); i++) {
                    NodeList childNodes = results.item(i).getChildNodes();
                    for (int j = 0; j < childNodes.getLength(); j++) {
                        Node node = childNodes.item(j);
                        if (node.getNodeName().equals("code") || node.getNodeName().equals("pin")
                                || node.getNodeName().equals("language") || node.getNodeName().equals("zone")) {
                            if (node.getNodeName().equals("pin")) {
                                resultpin = node.getFirstChild().getNodeValue();
                            } else if (node.getNodeName().equals("code")) {
                                resultid = node.getFirstChild().getNodeValue();
                            }
                            // Each matching node adds "name=value" to the query, joined by "&" in
                            // document order. For example, a code of 123 followed by a pin of 45
                            // gives "code=123&pin=45". Values are form-encoded in the query, and
                            // the raw pair is also added to the list as a string CompletionParam.
                            String prefix = query == "" ? "" : query + "&";
                            CompletionParam param = new CompletionParam();
                            param.setName(node.getNodeName());
                            param.setType("string");
                            param.setValue(node.getFirstChild().getNodeValue());
                            list.add(param);
                            query = prefix + node.getNodeName() + "=" + URLEncoder.encode(node.getFirstChild().getNodeValue(), "UTF-8");
                        }
                    }
                }
                // When no matching node is found the query stays empty, reported as errorcomm, and
                // the stage is not advanced.
                if (!query.equals("")) {
                    Log.i("onStartCompletion", "params: " + query);
                    // Advance to the next stage
                    if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.TARGET_INFO_STAGE) {
                        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.EXPLORING_SOURCE_STAGE);
                    } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.EXPLORING_SOURCE_STAGE) {
                        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.COPYING_MULTIMEDIA_STAGE);
                    } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE) {
                        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.RESULT_MULTIMEDIA_STAGE);
                    }
                    Log.i("onStartCompletion", "mDownloadTask");
                    // The stage is advanced before the task starts, so updateFromDownload branches
                    // on the new stage. Example: a reply in TARGET_INFO_STAGE moves to
                    // EXPLORING_SOURCE_STAGE, so the body's first device becomes the target; a
                    // reply in RESULT_MULTIMEDIA_STAGE keeps that stage. The task runs on
                    // DUAL_THREAD_EXECUTOR with the query as its only argument.
                    new StartCompletionTask(this).executeOnExecutor(DUAL_THREAD_EXECUTOR, new String[]{query});
                    Log.i("onStartCompletion", "mDownloadTaskEnd");
                } else {
                    Log.i("onStartCompletion", "errorcomm");
                    onErrorProcess("errorcomm");
                }
            } else {
                Log.i("onStartCompletion", "errorserver");
                onErrorProcess("errorserver");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("onStartCompletion", "errorserver");
            onErrorProcess("errorexecution");
        }
    }

    private void onWarningEvent(String code, String data) {
        // "4" only records no_space in the backup state without posting an event; unknown codes
        // are ignored, and a null code throws.
        if (code.equals("2")) {
            postToEventBus(new WebSocketBackupPermissionsSonEvent());
        } else if (code.equals("1")) {
            postToEventBus(new WebSocketBackupInstallSonEvent(data));
        } else if (code.equals("3")) {
            postToEventBus(new WebSocketBackupAndroidDisconnectedEvent(data));
        } else if (code.equals("4")) {
            ((POSApplication) getApplication()).getState().getBackupDevicesObj().setBackupErrorMsg("no_space");
        } else if (code.equals("5")) {
            postToEventBus(new WebSocketBackupMiuiEvent(data));
        } else if (code.equals("6")) {
            postToEventBus(new WebSocketBackupSMSManagerEvent(data));
        }
    }

    private void restoreInfoCallback(String progressJson, String code, String pin) {
        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.RESTORE_RESULT);
        // As with the backup end, the stage is set to RESTORE_RESULT before parsing, so bad JSON
        // leaves the state there while the error goes to onTextMessage's catch.
        BackupProgressData data = gson.fromJson(progressJson, BackupProgressData.class);
        postToEventBus(new WebSocketRestoreEndEvent(data, code, pin));
    }

    private void sendNotification() {
        // The literal equals TAG_STATE_NOTIFICATION_ID, so this post and cancelNotification
        // address the same entry; each call builds from the builder's current text and progress.
        mNotificationManager.notify("com.quameto.android.pos.service.TAG_STATE_NOTIFICATION_ID", 0,
                mNotificationBuilder.build());
    }

    private void startTestingCallback(String code, String pin) {
        ((POSApplication) getApplication()).getState().getTestingDevicesObj().setCode(code);
        ((POSApplication) getApplication()).getState().getTestingDevicesObj().setPin("" + pin);
        // The pin is stored as "" + pin, so a null pin becomes "null". The update is sent when a
        // work batch or final customer is set, with the work batch parameter first here, and
        // carries the testing job code parsed as a long.
        if (!"-1".equals(((POSApplication) getApplication()).getSelectedWork_Batch())
                || !"-1".equals(((POSApplication) getApplication()).getSelectedFinal_Customer())) {
            Message message = new Message();
            Auth auth = new Auth();
            auth.setCode(current_code);
            auth.setPin(current_pin);
            message.setAuth(auth);
            message.setType("SERVICE");
            message.setName("TEST_UPDATE");
            message.setID(-1L);
            message.setClient("CAJITAclient");
            OperationResult result = new OperationResult();
            result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
            ArrayList<OperationParam> list = new ArrayList<>();
            if (!"-1".equals(((POSApplication) getApplication()).getSelectedWork_Batch())) {
                OperationParam param = new OperationParam();
                param.setName("workbatch.id");
                param.setValue(((POSApplication) getApplication()).getSelectedWork_Batch());
                list.add(param);
            }
            if (!"-1".equals(((POSApplication) getApplication()).getSelectedFinal_Customer())) {
                OperationParam param = new OperationParam();
                param.setName("finalclient.id");
                param.setValue(((POSApplication) getApplication()).getSelectedFinal_Customer());
                list.add(param);
            }
            result.setParams(list);
            message.setResult(result);
            sendMessage(message);
        }
        // The start event goes out before the info request, and the request is chosen by the
        // source id: ADB@, STDUSB@, or anything else; each carries the source id in value and the
        // job code as the result id.
        postToEventBus(new WebSocketTestingStartEvent());
        // Request the device info matching the kind of source being tested
        if (((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId().startsWith("ADB@")) {
            Message message = new Message();
            message.setType("COM");
            message.setName("TEST_ADB_INFO");
            message.setCl("TestManagement");
            message.setClient("CAJITAclient");
            OperationResult result = new OperationResult();
            result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
            message.setResult(result);
            message.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
            sendMessage(message);
        } else if (((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId()
                .startsWith("STDUSB@")) {
            Message message = new Message();
            message.setType("COM");
            message.setName("TEST_STDUSB_INFO");
            message.setCl("TestManagement");
            message.setClient("CAJITAclient");
            OperationResult result = new OperationResult();
            result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
            message.setResult(result);
            message.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
            sendMessage(message);
        } else {
            // Any source id with neither prefix takes this iDevice request.
            Message message = new Message();
            message.setType("COM");
            message.setName("TEST_IDEVICE_INFO");
            message.setCl("TestManagement");
            message.setClient("CAJITAclient");
            OperationResult result = new OperationResult();
            result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
            message.setResult(result);
            message.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
            sendMessage(message);
        }
    }

    public String getBox() {
        return box_agent;
    }

    /**
     * Sets mCanceling, which the next sendMessage(Message) clears. typePK 1 is the USB copy, 2
     * identification, 3 backup, 4 testing, 5 iOS demo and 6 (RESET_CANCEL) the reset. Any other value still sends a bare COM
     * message with auth and makes no REST call.
     */
    public void cancel(int typePK) {
        // The command below goes out through sendMessage(String), so the flag set here survives
        // the send, and auth and oid are filled in by hand further down.
        mCanceling = true;
        Log.d("WebsocketService", "CANCEL START");

        Message message = new Message();
        OperationRequest cancelRequest = null;

        message.setType( "COM");

        // NORMAL_CANCEL always creates the REST request from the USB copy code; the other kinds
        // create it only when their device object exists and fill value only when its source and
        // id exist, so a cancel with nothing running still sends the bare command.
        if(typePK==NORMAL_CANCEL) {
            cancelRequest = new OperationRequest(this, "cancelCopyMM", ((POSApplication) getApplication()).getState().getUsbDevicesObj().getCode());
            message.setName("cancel");
            message.setCl("UsbPdManagement");
            message.setNamespace("urn:www.mat.com");
            message.setVal("na");
        } else if(typePK==RESET_CANCEL) {
            if(((POSApplication) getApplication()).getState().getResetDevicesObj() != null )
                cancelRequest = new OperationRequest(this, "cancelResetDevice", ((POSApplication) getApplication()).getState().getResetDevicesObj().getCode());
            message.setName("RESET_CANCEL");
            if(((POSApplication) getApplication()).getState().getResetDevicesObj() != null  && ((POSApplication) getApplication()).getState().getResetDevicesObj().getSource() != null
                    && ((POSApplication) getApplication()).getState().getResetDevicesObj().getSource().getId()!=null)     {
                message.setValue(((POSApplication) getApplication()).getState().getResetDevicesObj().getSource().getId());
            }
            message.setCl("ResetManagement");
        }  else if(typePK==IOSDEMO_CANCEL) {
            if(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj() != null )
                cancelRequest = new OperationRequest(this, "cancelIOSDemoDevice", ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getCode());
            message.setName("IOSDEMO_CANCEL");
            if(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj() != null  && ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource() != null
                    && ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource().getId()!=null)     {
                message.setValue(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource().getId());
            }
            message.setCl("IOSDemoManagement");
        } else if(typePK==INFO_CANCEL) {
            if(((POSApplication) getApplication()).getState().getIdentificationDevicesObj() != null )
                cancelRequest = new OperationRequest(this, "cancelInfoDevice", ((POSApplication) getApplication()).getState().getIdentificationDevicesObj().getCode());
            message.setName("PHINFO_CANCEL");
            if(((POSApplication) getApplication()).getState().getIdentificationDevicesObj() != null  && ((POSApplication) getApplication()).getState().getIdentificationDevicesObj().getSource() != null
                    && ((POSApplication) getApplication()).getState().getIdentificationDevicesObj().getSource().getId()!=null)     {
                message.setValue(((POSApplication) getApplication()).getState().getIdentificationDevicesObj().getSource().getId());
            }
            message.setCl("PHInfoManagement");
        }  else if(typePK==BACKUP_CANCEL) {
            if(((POSApplication) getApplication()).getState().getBackupDevicesObj() != null )
                cancelRequest = new OperationRequest(this, "cancelBackupDevice", ((POSApplication) getApplication()).getState().getBackupDevicesObj().getCode());
            message.setName("BACKUP_CANCEL");
            if(((POSApplication) getApplication()).getState().getBackupDevicesObj() != null  && ((POSApplication) getApplication()).getState().getBackupDevicesObj().getSource() != null
                    && ((POSApplication) getApplication()).getState().getBackupDevicesObj().getSource().getId()!=null)         {
                message.setValue(((POSApplication) getApplication()).getState().getBackupDevicesObj().getSource().getId());
            }
            message.setCl("BackupManagement");
        }  else if(typePK==TESTING_CANCEL) {
            if(((POSApplication) getApplication()).getState().getTestingDevicesObj() != null )
                cancelRequest = new OperationRequest(this, "cancelTestingDevice", ((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode());
            message.setName("TEST_CANCEL");
            if(((POSApplication) getApplication()).getState().getTestingDevicesObj() != null  && ((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource() != null
                    && ((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId()!=null)     {
                message.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
            }
            message.setCl("TestManagement");
        }
        message.setClient("CAJITAclient");
        message.setOid(System.currentTimeMillis());
        Auth auth = new Auth();
        auth.setCode(current_code);
        auth.setPin(current_pin);
        message.setAuth(auth);
        String message_valid = gson.toJson(message);
        Log.d("WebsocketService", "CANCEL : " + message_valid);
        sendMessage(message_valid);
        Log.d("WebsocketService", "CANCEL END");

        if(cancelRequest != null) {
            // The REST call is asynchronous through Retrofit's Callback; success and failure are
            // only logged, so a failed server notice does not affect the websocket cancel already
            // sent.
            getPosClient().operation(cancelRequest, new Callback<OperationResponse>() {
                @Override
                public void success(OperationResponse t, Response response) {
                    Log.i("Success Sending ok", response.getStatus() + "");
                }
                @Override
                public void failure(RetrofitError error) {
                    Log.i("Failure Sendingok", error.getMessage());
                }
            });
        }


    }

    public void cancelMIUIOptimization(boolean target){

        // Only the chosen USB device is flagged for manual install, and a missing device is
        // skipped; the command is sent either way.
        if(target) {
            if(((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget() !=null)
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget().setManuallyinstall(true);
        } else {
            if(((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource() !=null)
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource().setManuallyinstall(true);
        }

        // Built by hand and sent through sendMessage(String), so mCanceling is not changed.
        Message message = new Message();
        message.setType( "COM");
        message.setName("cancelMIUIOptimization");
        message.setClient("CAJITAclient");
        message.setOid(System.currentTimeMillis());
        Auth auth = new Auth();
        auth.setCode(current_code);
        auth.setPin(current_pin);
        message.setAuth(auth);

        String message_valid = gson.toJson(message);
        Log.d("WebsocketService", "CANCEL MIUI : " + message_valid);
        sendMessage(message_valid);
    }

    public String getCurrent_code() {
        return current_code;
    }

    public String getCurrent_pin() {
        return current_pin;
    }

    public String getWsusername() {
        return wsusername;
    }

    public void disconnect(boolean clean){
        // Code and pin become empty strings rather than null, so storeKemykoBox would mark the box
        // disconnected and authWCode treats them as blank.
        this.current_code = "";
        this.current_pin = "";

        // clean true keeps the relay credentials, so the reconnect after onDisconnected reopens
        // the socket; false drops them, so that reconnect builds nothing.
        if(!clean) {
            wsusername = null;
            wspass = null;
        }

        mState = ServiceStatus.DISCONNECTED;
        // ws must be non-null here; the state is set before disconnecting, so isConnected is false
        // even before onDisconnected runs.
        ws.disconnect();
    }

    public void extractMedia() {
        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setTotalSize(0l);
        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumFiles(0);
        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumApps(0);
        String code = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getCode();
        MultimediaDevice source = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource();
        try {
            // A missing job code or source posts exec without sending anything; the target is not
            // checked, and a null target throws while the command is built, landing in the catch,
            // which posts exec as well.
            if (code != null && source != null) {
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setExpectedSize(-1l);

                // Each flag is written right after its option as True or False. Example: code 7,
                // source mac D1, only images selected and target ADB@X give
                // "-scriptUsbPdExploreDeviceContent -copyId7 -languageEs -deviceIDD1 -imagesTrue
                // -videosFalse ... -soundsFalse -mobileTrue -adbFalse", since -adb needs both macs
                // to start with ADB@.
                String exec = "-scriptUsbPdExploreDeviceContent -copyId" + code + " -languageEs" + " -deviceID" + source.getMac() +
                        " -images" + (((POSApplication) getApplication()).getState().getUsbDevicesObj().isImages()?"True":"False")
                        + " -videos" + (((POSApplication) getApplication()).getState().getUsbDevicesObj().isVideo()?"True":"False")
                        + " -docs" + (((POSApplication) getApplication()).getState().getUsbDevicesObj().isDocs()?"True":"False")
                        + " -contacts" + (((POSApplication) getApplication()).getState().getUsbDevicesObj().isContacts()?"True":"False")
                        + " -sms" + (((POSApplication) getApplication()).getState().getUsbDevicesObj().isSMS()?"True":"False")
                        + " -calendar" + (((POSApplication) getApplication()).getState().getUsbDevicesObj().isCalendar()?"True":"False")
                        + " -calllog" + (((POSApplication) getApplication()).getState().getUsbDevicesObj().isCalllog()?"True":"False")
                        + " -apps" + (((POSApplication) getApplication()).getState().getUsbDevicesObj().isApps()?"True":"False")
                        + " -wa" + (((POSApplication) getApplication()).getState().getUsbDevicesObj().isWhatsApp()?"True":"False")
                        + " -sounds" + (((POSApplication) getApplication()).getState().getUsbDevicesObj().isSound()?"True":"False")
                        + " -mobile" + ((((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget().getMac().startsWith("ADB@")
                        || ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget().getMac().startsWith("MTP@"))?"True":"False")
                        + " -adb" + ((((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget().getMac().startsWith("ADB@")
                        && ((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource().getMac().startsWith("ADB@"))?"True":"False");

                Message message = new Message();
                message.setType("COM");
                message.setName("extractMedia");
                message.setCl("UsbPdManagement");
                message.setNamespace("urn:www.mat.com");
                message.setVal(exec);
                message.setClient("CAJITAclient");
                // Like cancel(), this message carries oid and auth: sendMessage(Message) stamps them.
                sendMessage(message);
            } else{
                Log.i("onError","code != null && source != null");
                postToEventBus(new WebSocketError("exec"));
                if (!POSApplication.getInstance().isActivityVisible())
                    errorNotification();
            }
        } catch (Exception e) {
            Log.i("onError","e: " + e.getMessage());
            postToEventBus(new WebSocketError("exec"));
            if (!POSApplication.getInstance().isActivityVisible())
                errorNotification();
        }
    }

    /**
     * Runs after a successful updateFromDownload. In the exploring stage the target decides the
     * next step: none posts exec, an old one posts old, one without a folder posts storage,
     * otherwise extractMedia explores the source. The copying stage does nothing here.
     */
    @Override
    public void finishDownloading(){
        Log.i("WebsocketService","finishDownloading!");
        WebSocketStartCompletionEndEvent webSocketEvent = new WebSocketStartCompletionEndEvent();
        if(((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.EXPLORING_SOURCE_STAGE)
        {
            MultimediaDevice target = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget();
            // In stage 1 a missing target is reported as an exec error.
            if(target == null) {
                postToEventBus(new WebSocketError("exec"));
            } else if(target.isOld()) {
                postToEventBus(new WebSocketError("old"));
                if (!POSApplication.getInstance().isActivityVisible()) {
                }
            }
            else {
                if (target.getFolder() == null) {
                    postToEventBus(new WebSocketError("storage"));
                }
                else {
                    extractMedia();
                }
            }
        } else if(((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE) {
        } else if(((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESULT_MULTIMEDIA_STAGE) {
            MultimediaDevice target = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget();
            MultimediaDevice source = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource();
            // The two file counts from the target, one of them computed against the source, decide
            // between the two REST reports below.
            int countFilesCopied = target.koCountFiles(source);
            int countFilesIns = target.okCountFiles();
            long totalCopiedSize = target.okSizeFiles();
            int countAppsCopied = target.koCountApps(source);
            int countAppsIns = target.okCountApps();
            // The float cast keeps the ratio from integer division. Example: 96 from okCountFiles
            // and 4 from koCountFiles give 4/100 = 0.04, below 0.05, so copyfinished is reported;
            // 95 and 5 give 0.05, not below, so the code is released; zero ok files always
            // releases.
            if(countFilesIns + countFilesCopied > 0 && ((float)countFilesCopied/(countFilesIns + countFilesCopied)) < 0.05 && countFilesIns > 0 ){
                Log.i("ok","copyfinished");
                OperationRequest cancelRequest = new OperationRequest(this, "copyfinished", ((POSApplication) getApplication()).getState().getUsbDevicesObj().getCode());
                getPosClient().operation(cancelRequest, new Callback<OperationResponse>() {
                    @Override
                    public void success(OperationResponse t, Response response) {
                        Log.i("Success Sending ok", response.getStatus() + "");
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        Log.i("Failure Sendingok", error.getMessage());
                    }
                });
            } else {
                Log.i("ko","releaseCodeMM");
                OperationRequest releaseRequest = new OperationRequest(this, "releaseCodeMM", ((POSApplication) getApplication()).getState().getUsbDevicesObj().getCode());
                getPosClient().operation(releaseRequest, new Callback<OperationResponse>() {
                    @Override
                    public void success(OperationResponse t, Response response) {
                        Log.i("Success Sending ok", response.getStatus() + "");
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        Log.i("Failure Sendingok", error.getMessage());
                    }
                });
            }
        }
        // Posted in every stage, including after an exploring error; finishedNotification adds
        // text only in the result stage.
        postToEventBus(webSocketEvent);
        if(!POSApplication.getInstance().isActivityVisible())
            finishedNotification();
    }

    @Override
    public NetworkInfo getActiveNetworkInfo(){
        return Utils.getNetworkInfo(this);
    }

    /**
     * An open socket that has not authenticated is CONNECTED, which counts as false here; reset
     * and IOSDemo errors leave it true.
     */
    public boolean isConnected(){
        return (mState == ServiceStatus.AUTH);
    }

    /**
     * Reflects the flag set by cancel and resetBox and cleared by sendMessage(Message); backup
     * code 112 reads it.
     */
    public boolean isCanceling() {
        return mCanceling;
    }

    @Override
    public void onProgressUpdate(int progress, int total){
    }

    /**
     * A unit is finished when every resource id holds one of six final results: OK, KO, NA, NUEVO,
     * USADO or ROTO. Only then is the following unit made current and its command sent, or, after
     * the last unit, a closing command sent; a unit still waiting on any resource sends nothing.
     */
    public void nextTest(String name) {
        TestUnit testUnit = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getTestMap().get(name);
        boolean ended = true;
        Iterator it = testUnit.getResourceIds().entrySet().iterator();
        while(it.hasNext()) {
            String id = ((Map.Entry<String, Integer>)it.next()).getKey();
            String result = testUnit.getResult(id);
            if(!(result.equals("OK") || result.equals("KO") || result.equals("NA")
                        || result.equals("NUEVO") || result.equals("USADO") || result.equals("ROTO"))) {
                ended = false;
            }
        }
        Log.i("WebsocketService","ended: " + ended);
        Log.i("WebsocketService"," unit.getNext(): " + testUnit.getNext());
        // setTest makes the following unit current before getTest builds the command, so the
        // command sent matches the new unit.
        if(ended) {
            if(testUnit.getNext() != null) {
                ((POSApplication) getApplication()).getState().getTestingDevicesObj().setTest(testUnit.getNext());
                sendMessage(((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest().getCMD(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId(), Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode())));
            } else {
                // After the last unit a COM message named TEST goes out with the source id and the
                // job code, through sendMessage(Message), which adds auth.
                Message message = new Message();
                message.setType("COM");
                message.setName("TEST");
                message.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
                OperationResult result = new OperationResult();
                result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
                message.setResult(result);
                message.setCl("TestManagement");
                message.setClient("CAJITAclient");
                sendMessage(message);
            }
        }
    }

    public String getResultid() {
        return resultid;
    }

    public String getResultpin() {
        return resultpin;
    }

    public boolean isOff_grid() {
        return off_grid;
    }


    /**
     * Every bind gets the same binder, so all clients share this instance; binding alone does not
     * call onStartCommand, so the foreground entry appears only once the service is also started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Runs once per instance before any start or bind is handled. The keep-alive timer is
     * scheduled first with no delay, and its first runs find ws null and send nothing until a
     * socket is open. Then the shared builder, the channels and both notification builders are
     * made, which sendNotification and onStartCommand need.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("WebsocketService", "WSSDEB onCreate()");

        // Replace any previous keep-alive timer with a fresh one
        if (timerManage != null) {
            timerManage.cancel();
            timerManage.purge();
            timerManage = null;
        }
        timerManage = new Timer();
        timerManage.schedule(new KeepAliveTask(), 0L, 10000L);

        try {
            // A failure leaves dBuilder null; copyImages then makes one, but onStartCompletion
            // would throw and report errorexecution.
            dBuilder = dbFactory.newDocumentBuilder();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            // The two channels are set up in separate try blocks, so a failure with the progress
            // channel does not stop the app channel from being made.
            if (mNotificationManager.getNotificationChannel("POS_PROGRESS_CHANNEL_ID") != null) {
                mNotificationManager.deleteNotificationChannel("POS_PROGRESS_CHANNEL_ID");
            }
            NotificationChannel progressChannel = new NotificationChannel("POS_PROGRESS_CHANNEL_ID_V2",
                    "POS Progress Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            progressChannel.setSound(null, null);
            progressChannel.setVibrationPattern(new long[]{0L});
            progressChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(progressChannel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mNotificationManager.getNotificationChannel("POS_CHANNEL_ID") != null) {
                mNotificationManager.deleteNotificationChannel("POS_CHANNEL_ID");
            }
            NotificationChannel appChannel = new NotificationChannel("POS_CHANNEL_ID_V2",
                    "POS Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            appChannel.setSound(null, null);
            appChannel.setVibrationPattern(new long[]{0L});
            appChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(appChannel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both builders point at the V2 channels just created; NotificationCompat ignores the
        // channel id on versions without channels.
        mNotificationBuilder = new NotificationCompat.Builder(this, "POS_PROGRESS_CHANNEL_ID_V2");
        mNotificationBuilderApp = new NotificationCompat.Builder(this, "POS_CHANNEL_ID_V2");
        Intent notificationIntent = new Intent(this, NotificationActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 12 and later require a mutability flag on PendingIntents; FLAG_UPDATE_CURRENT
        // keeps one PendingIntent and updates it, and both builders open NotificationActivity in a
        // new task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mNotificationBuilder.setContentTitle(getString(R.string.app_name));
        mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        mNotificationBuilder.setDefaults(0);
        mNotificationBuilder.setSound(null, 5);
        mNotificationBuilder.setAutoCancel(true);
        mNotificationBuilder.setOngoing(true);
        mNotificationBuilder.setContentIntent(pendingIntent);
        mNotificationBuilder.setOnlyAlertOnce(false);

        mNotificationBuilderApp.setDefaults(0);
        mNotificationBuilderApp.setSmallIcon(R.drawable.ic_stat_notify);
        mNotificationBuilderApp.setSound(null, 5);
        mNotificationBuilderApp.setAutoCancel(false);
        mNotificationBuilderApp.setOngoing(true);
        mNotificationBuilderApp.setShowWhen(false);
        mNotificationBuilderApp.setPriority(0);
        mNotificationBuilderApp.setContentIntent(pendingIntent);
        mNotificationBuilderApp.setOnlyAlertOnce(true);
        mNotificationBuilderApp.setContentText(getString(R.string.touch_to_open));
    }

    /**
     * super first, then cleanup: mAbort stops reconnects, the static timer is cancelled, an open
     * socket is closed, and the foreground entry is removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("WebsocketService", "WSSDEB onDestroy()");
        cleanResources();
        stopForeground(true);
    }

    /**
     * Each start promotes the service to the foreground with the app notification under id 4001;
     * from TIRAMISU on, the connected-device type is passed too. Service's default return is
     * START_STICKY, so the system may restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int retValue = super.onStartCommand(intent, flags, startId);

        Log.i("WebsocketService","WSSDEB onStartCommand: " + retValue);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(4001, mNotificationBuilderApp.build());
        } else {
            startForeground(4001, mNotificationBuilderApp.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        }


        return retValue;
    }

    /**
     * Removing the app's task cleans up and stops the service, so the socket does not outlive the
     * task.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        Log.i("WebsocketService", "WSSDEB onTaskRemoved()");
        cleanResources();
        stopSelf();
    }

	/**
	 * Any parse error is thrown to updateFromDownload, which reports exec.
	 */
	public Document parseCompletionResponse(String response) throws Exception {
		ByteArrayInputStream bis = null;
		NodeList nodes;
		boolean result;
		String error="";


		// The whole response is decoded as UTF-8 and parsed with a builder of its own from
		// dbFactory, so this parse never shares the static dBuilder.
		bis = new ByteArrayInputStream(response.getBytes("UTF-8"));

			Document doc = dbFactory.newDocumentBuilder().parse(bis);
			nodes=doc.getElementsByTagName("*");
			nodes=doc.getElementsByTagName("out");

			if (nodes.getLength()>0){
				nodes = nodes.item(0).getChildNodes();
				for (int i=0;i<nodes.getLength();i++){
					Node node=nodes.item(i);
					if (node.getNodeName().equals("param")){
						NodeList paramnodes = node.getChildNodes();
						String name="";
						String value="";
						for (int ii=0;ii<paramnodes.getLength();ii++){
							Node paramnode = paramnodes.item(ii);
							if (paramnode.getNodeName().equals("name")){
								name=paramnode.getFirstChild().getNodeValue();
							}else
							if (paramnode.getNodeName().equals("value")){
								value=paramnode.getFirstChild().getNodeValue();
							}
						}
						if (name.equals("resultCode")){
							result=value.equals("");
						}
						if (name.equals("error")){
							result=value.equals("");
							if (!result){
								if (error.equals("")){
									error+=value;
								}else{
									error+=":"+value;
								}
							}
						}
					}
				}
			}
		return doc;
	}




	/**
	 * Posts the event on the shared event bus, creating the bus on first use.
	 */
	protected synchronized void postToEventBus(final WebSocketEvent event) {

		// The bus is created here too, under the instance lock rather than getEventBus's class
		// lock, so posting does not depend on an earlier getEventBus call.
		if (sEventBus == null) {
			WebsocketService.sEventBus = new EventBus();
		}

		if (mAbort) {
			Log.e("EventBus", "tried to post on bus after aborting");
		}
		Log.i("postToEventBus",""+String.valueOf(event.getClass()));

		// Posts are sticky: the last event of each class stays on the bus and the previous one of
		// the same class is removed first, so a subscriber that registers later still receives the
		// latest event of each kind.
		WebsocketService.sEventBus.removeStickyEvent(event.getClass());
		// A completion end or result also clears the last begin-progress and progress-text events,
		// so a screen that registers later does not show progress from a finished operation.
		if (event instanceof WebSocketStartCompletionEndEvent || event instanceof WebSocketStartCompletionResultEvent) {
			WebsocketService.sEventBus.removeStickyEvent(WebSocketBeginProgressEvent.class);
			WebsocketService.sEventBus.removeStickyEvent(WebSocketProgressMessageEvent.class);
		}
		WebsocketService.sEventBus.postSticky(event);


	}

	public interface WebSockerServiceListener {

	}

	/************************************************************************************************************************************************************
	 * RESTART
	 ***********************************************************************************************************************************************************/

	public void resetBox(String operation){
		// Sets mCanceling like cancel, and the RESETBOX command goes out through
		// sendMessage(String), so the flag survives the send.
		mCanceling=true;

		Log.d("WebsocketService","CANCEL START");
		Message r_message = new Message();
		r_message.setType("RESETBOX");
		r_message.setClient("CAJITAclient");
		r_message.setOid(System.currentTimeMillis());
		Auth r_auth = new Auth();
		r_auth.setCode(current_code);
		r_auth.setPin(current_pin);
		r_message.setAuth(r_auth);
		String r_json=gson.toJson(r_message);
		Log.d("WebsocketService","CANCEL : "+r_json);

		sendMessage(r_json);

		Log.d("WebsocketService","CANCEL END");

		//Notificar al servidor
		// The code reported is the one of the operation's own job; cancelCopyMM takes the USB copy code.
		String code = ((POSApplication)this.getApplication()).getState().getUsbDevicesObj().getCode();
		if (operation.equals("cancelResetDevice")) code = ((POSApplication)this.getApplication()).getState().getResetDevicesObj().getCode();
		else if (operation.equals("cancelIOSDemoDevice")) code = ((POSApplication)this.getApplication()).getState().getIOSDemoDevicesObj().getCode();
		else if (operation.equals("cancelInfoDevice")) code = ((POSApplication)this.getApplication()).getState().getIdentificationDevicesObj().getCode();
		else if (operation.equals("cancelBackupDevice") || operation.equals("cancelRestoreDevice")) code = ((POSApplication)this.getApplication()).getState().getBackupDevicesObj().getCode();
		else if (operation.equals("cancelTestingDevice")) code = ((POSApplication)this.getApplication()).getState().getTestingDevicesObj().getCode();
		// operation names the REST call and the code comes from that operation's job object; a
		// null job object for a matched name throws before the call. Retrofit runs the call
		// asynchronously and only logs the outcome.
		OperationRequest request = new OperationRequest(this, operation, code);
		getPosClient().operation(request, new Callback<OperationResponse>() {
			@Override
			public void success(OperationResponse t, Response response) {
				Log.i("Success Sending ok", "" + response.getStatus());
			}

			@Override
			public void failure(RetrofitError error) {
				Log.i("Failure Sendingok", error.getMessage());
			}
		});
	}

	/**
	 * Starts the status polling timers that are not running yet.
	 */
	public void sendGetStatus(){

		if (timerManage2==null){
			timerManage2 = new Timer();
			timerManage2.schedule(new StatusTimerTask(), 0);
		}
		// timerManage is null after cleanResources, so a later connect starts a 10 s poll with
		// StatusTimerTask; while the timer from onCreate exists, nothing is added.
		if (timerManage == null){
			Log.i("WebsocketService","WSSDEB sendGetStatus timerManage == null");
			timerManage = new Timer();
			timerManage.schedule(new StatusTimerTask(), 0, 10000);

		}

	}
	
	/************************************************************************************************************************************************************
	 * Setters
	 ***********************************************************************************************************************************************************/
	public void setCurrent_code(String current_code) {
		this.current_code = current_code;
	}

	public void setCurrent_pin(String current_pin) {
		this.current_pin = current_pin;
	}

	public void setResultid(String resultid) {
		this.resultid = resultid;
	}

	public void setResultpin(String resultpin) {
		this.resultpin = resultpin;
	}

	
	/**
	 * The relay credentials must be set before startConnection; with either one null,
	 * connectWebSocket builds nothing.
	 */
	public void setWspass(String wspass) {
		this.wspass = wspass;
	}

	public void setWsusername(String wsusername) {
		this.wsusername = wsusername;
	}

	/**
	 * Holds the factory's lock while connectWebSocket also takes this instance's lock, so two
	 * startConnection calls run one after the other.
	 */
	public void startConnection() {
		synchronized (this.factory) {
			connectWebSocket();
		}

	}


	/*
	 * Saves the current box code and pin in the list of known boxes.
	 */
	public void storeKemykoBox() {
		SharedPreferences prefs = getSharedPreferences("KEMYKOBOX_AUTH", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Null or empty credentials only set the disconnected flag; the box list and the last-used
		// keys are left as they were.
		if (this.current_code==null || this.current_pin==null){
			editor.putBoolean("KEMYKOBOX_DISCONNECTED", true);
		}else{

			if (this.current_code.equals("") && this.current_pin.equals("")){
				editor.putBoolean("KEMYKOBOX_DISCONNECTED", true);
			}else{
				// The set from getStringSet must not be changed in place, so it is copied into a
				// new HashSet before entries are removed.
				Set<String> kkboxes_act = prefs.getStringSet("KEMYKOBOX_LIST", null);
				if (kkboxes_act == null) {
					kkboxes_act = new HashSet<String>();
				} else {
					kkboxes_act = new HashSet<String>(kkboxes_act);
				}

				for (Iterator<String> itr = kkboxes_act.iterator(); itr.hasNext(); ) {
					String s = itr.next();
					// Matching is by code, so the code keeps a single entry with its latest pin.
					// A longer code that begins with it is kept, e.g. code 12 keeps
					// "123:9999".
					if (s.startsWith(this.current_code + ":")) {
						itr.remove();
					}
				}

				// Example: with {"12:1111", "34:2222"} stored and code 12 with pin 9999, the set
				// becomes {"34:2222", "12:9999"}.
				kkboxes_act.add(this.current_code+":"+current_pin);
				Log.i("WebsocketService", "storeKemykoBox: "+kkboxes_act);
				editor.putStringSet("KEMYKOBOX_LIST", kkboxes_act);
				editor.putBoolean("KEMYKOBOX_DISCONNECTED", false);

				editor.putString("KEMYKOBOX_AUTH_CODE_KEY", current_code);
				editor.putString("KEMYKOBOX_AUTH_PIN_KEY", current_pin);
			}
		}

		// commit writes synchronously on the calling thread; from the CONN handler that is the
		// websocket's thread.
		editor.commit();
	}

	/************************************************************************************************************************************************************
	 * Tarea asincrona para el envío de comandos start_completion
	 ***********************************************************************************************************************************************************/

	private class StartCompletionTask extends AsyncTask<String, Integer, StartCompletionTask.StartCompletionResult> {
		/**
		 * The callback is this service; onPostExecute delivers updateFromDownload and
		 * finishDownloading to it on the main thread.
		 */
		private StartCompletionCallback callback;


		/**
		 * Wrapper class that serves as a union of a result value and an exception. When the download
		 * task has completed, either the result value or exception can be a non-null value.
		 * This allows you to pass exceptions to the UI thread that were thrown during doInBackground().
		 */
		class StartCompletionResult {
			/**
			 * Each constructor sets exactly one of result and error.
			 */
			public String result;
			public Exception error;
			public StartCompletionResult(String result) {
				this.result = result;
			}
			public StartCompletionResult(Exception error) {
				this.error = error;
			}
		}


		/**
		 * Constructor which signs the AsyncTask up to communicate with the Activity's UI thread.
		 */
		StartCompletionTask(StartCompletionCallback callback) {
			this.setCallback(callback);
		}

		/**
		 * Without internet the callback gets null at once, which reports an exec error, and the
		 * task is cancelled, so doInBackground skips its work and onCancelled runs instead of
		 * onPostExecute.
		 */
		@Override
		protected void onPreExecute() {
			Log.i("StartCompletionTask","onPreExecute");
			if (callback != null) {
				if (!Utils.hasInternetConnection(WebsocketService.this)) {
					callback.updateFromDownload(null);
					this.cancel(true);
				}
			}
		}

		/**
		 * Only the first parameter is used, as the form body; a cancelled task or missing
		 * parameter returns null, which onPostExecute and onCancelled both ignore.
		 */
		@Override
		protected StartCompletionResult doInBackground(String... urls) {
			Log.i("StartCompletionTask","doInBackground: "+urls);
			StartCompletionResult result = null;
			if (!isCancelled() && urls != null && urls.length > 0 ) {
				Log.i("StartCompletionTask","Entered!");
				String responseParams = urls[0];
				try {
					// The endpoint can be replaced through the pos.completion.url system property;
					// the connection is cast to HttpsURLConnection, so a replacement must use
					// https.
					URL url = new URL(System.getProperty("pos.completion.url", "https://payments.example/scrax/inline/auth/jspTransform.jsp"));
					String resultString = downloadUrl(url,responseParams);
					Log.i("START_COMPLETION","resultString: "+resultString);
					// downloadUrl gives null only when the input stream was null; that case
					// becomes an IOException so it is reported like any other failure.
					if (resultString != null) {
						result = new StartCompletionResult(resultString);
					} else {
						throw new IOException("No response received.");
					}
				} catch(Exception e) {
					e.printStackTrace();
					result = new StartCompletionResult(e);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(StartCompletionResult result) {
			Log.i("StartCompletionTask","onPostExecute");
			if (result != null && callback != null) {
				if (result.result != null) {
					// On success the result goes to updateFromDownload and the flow continues in
					// finishDownloading; on error updateFromDownload gets null, which reports it.
					callback.updateFromDownload(result.result);
					callback.finishDownloading();
				} else {
					callback.updateFromDownload(null);
				}
			}
		}

		@Override
		protected void onCancelled(StartCompletionResult result) {
			if (result == null) {
				return;
			}
			Log.i("StartCompletionTask","onCancelled: "+result.result);
			Log.i("StartCompletionTask","onCancelled2: "+result.error);
		}

		/**
		 * Given a URL, sets up a connection and gets the HTTP response body from the server.
		 * If the network request is successful, it returns the response body in String form. Otherwise,
		 * it will throw an IOException.
		 */
		private String downloadUrl(URL url, String responseParams) throws IOException {
			Log.i("StartCompletionTask","downloadUrl");
			InputStream stream = null;
			HttpsURLConnection connection = null;
			String result = null;
			// The Basic header value comes from the AUTH_HEADER entry of the CREDENTIALS
			// preferences and is sent as stored.
			SharedPreferences preferences = getSharedPreferences("CREDENTIALS", MODE_PRIVATE);
			String mAuthHeader = preferences.getString("AUTH_HEADER","");

			try {
				connection = (HttpsURLConnection) url.openConnection();

			} catch (ConnectException e) {
				Log.d("ConnectException", "connection failed");
				e.printStackTrace();
				throw e;
			}
			try {
				connection.setConnectTimeout(30000);
				connection.setConnectTimeout(10000);
				Log.i("START_COMPLETION","postData: "+responseParams);
				byte[] postData       = responseParams.getBytes( "UTF-8" );
				int    postDataLength = postData.length;
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Authorization", "Basic " + mAuthHeader);
				connection.setRequestProperty("User-Agent", GenericConfig.USER_AGENT);
				connection.setRequestProperty("Content-Length", Integer.toString( postDataLength ));
				connection.setDoOutput( true );
				connection.setUseCaches( false );

				// A failure while writing the body is only printed; the response code read next
				// then decides the outcome.
				try {
					DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
					wr.write( postData );
					wr.flush();
				}catch (Exception ex){
					ex.printStackTrace();
				}

				publishProgress(0);

				// Any status other than 200, including other 2xx codes, throws, and doInBackground
				// wraps that as an error result.
				int response = connection.getResponseCode();
				if (response != 200) {
					throw new IOException("HTTP error code: " + response);
				}
				// Retrieve the response body as an InputStream.
				stream = connection.getInputStream();

				publishProgress(1, 0);

				if (stream != null) {
					// Converts Stream to String, reading 500 chars at a time.
					result = readStream(stream, 500);
				}
			} catch (ConnectException e) {
				Log.d("ConnectException", "connection failed");
				e.printStackTrace();
				throw e;
			} finally {
				// The stream and connection are closed on every path, including errors.
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		/**
		 * Converts the contents of an InputStream to a String.
		 */
		public String readStream(InputStream stream, int maxReadSize) throws IOException {
			// Reads chunks of at most maxReadSize chars until end of stream, so the size bounds
			// each read and not the total; with 500, a 1,200-char body needs at least three reads.
			Log.i("StartCompletionTask","readStream");
			Reader reader = new InputStreamReader(stream, "UTF-8");
			char[] rawBuffer = new char[maxReadSize];
			int readSize;
			StringBuffer buffer = new StringBuffer();
			while ((readSize = reader.read(rawBuffer)) != -1) {
				buffer.append(rawBuffer, 0, readSize);
			}
			return buffer.toString();
		}

		/**
		 * Initialize the callback variable.
		 */
		void setCallback(StartCompletionCallback user){
			callback = user;
		}


	}

	/*
	 * Requests the status of the stored boxes over the websocket.
	 */
	class StatusTimerTask extends TimerTask {

		public StatusTimerTask() {
		}

		@Override
		public void run() {

			// Each run hands the work to DUAL_THREAD_EXECUTOR so the Timer thread is not held by
			// preference reads or socket writes; the Thread object serves only as a Runnable and
			// is never started itself.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Nothing is sent unless the socket is open and both relay credentials are
						// set; the request carries no auth and goes through ws.sendText directly,
						// so mCanceling is untouched.
						if (ws != null) {
							if (ws.isOpen()) {
								if (wsusername != null && wspass != null) {
									// LEEMOS LA LISTA DE KEMYKOBOX
									SharedPreferences prefs = getSharedPreferences("KEMYKOBOX_AUTH", MODE_PRIVATE);
									String kkoboxes = null;
									Set<String> kkboxes_act = prefs.getStringSet("KEMYKOBOX_LIST", null);
									Log.i("WebsocketService", "kemykoboxes set: " + kkboxes_act);
									// Stored entries are joined with '#' in set order. Example:
									// {"12:34", "56:78"} gives "12:34#56:78".
									if (kkboxes_act != null) {
										Iterator it = kkboxes_act.iterator();
										while (it.hasNext()) {
											if (kkoboxes == null) {
												kkoboxes = (String) it.next();
											} else {
												kkoboxes = kkoboxes + "#" + (String) it.next();
											}
										}
										Log.i("WebsocketService", "kemykoboxes kkoboxes: " + kkoboxes);
									}

									// With no stored box the list in state is cleared and the list
									// event posted, so the UI shows an empty list without asking
									// the relay.
									if (kkoboxes != null) {
										//REQUEST KEMYKBOBOX STATUS
										Message message = new Message();
										message.setType("MANAGE");
										message.setName("status");
										message.setClient("CAJITAclient");
										message.setArgv0Para(kkoboxes);
										message.setOid(System.currentTimeMillis());

										String json = gson.toJson(message);
										ws.sendText(json);
									}else{
										((POSApplication)WebsocketService.this.getApplication()).getState().clearKkoboxes();
										WebSocketKemykoBoxListEvent event = new WebSocketKemykoBoxListEvent();
										postToEventBus(event);
									}
								}
							} else {
								Log.i("SEND", "isClosed!!");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			DUAL_THREAD_EXECUTOR.execute(thread);
		}
	}

	/*
	 * Scheduled by onCreate on timerManage every 10 s: the same status request as StatusTimerTask,
	 * which keeps the relay connection busy and the box list fresh.
	 */
	class KeepAliveTask extends StatusTimerTask {
	}

}
