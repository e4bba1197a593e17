package com.quameto.android.pos.service;
import android.app.NotificationManager;
import android.app.Service;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.model.backup.BackupProgressData;
import com.quameto.android.pos.model.multimedia.MultimediaDevice;
import com.quameto.android.pos.model.multimedia.MultimediaDeviceList;
import com.quameto.android.pos.model.websocket.Auth;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.service.data.WebSocketBackupEndEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.webservice.PosClient;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.greenrobot.eventbus.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class WebsocketService extends Service implements StartCompletionCallback<String> {

	/*
	 * Notification ids
	 */
	public static final String TAG_STATE_NOTIFICATION_ID = "com.quameto.android.pos.service.TAG_STATE_NOTIFICATION_ID";
	public static final String TAG_APP_NOTIFICATION_ID = "com.quameto.android.pos.service.TAG_APP_NOTIFICATION_ID";
	public static final String TAG_EVENT_NOTIFICATION_ID = "com.quameto.android.pos.service.TAG_EVENT_NOTIFICATION_ID";

	/*
	 * Notification channels
	 */
	public static final String CHANNEL_ID = "POS_PROGRESS_CHANNEL_ID_V2";
	public static final String CHANNEL_ID_APP = "POS_CHANNEL_ID_V2";
	public static final String CHANNEL_ID_APP_OLD = "POS_CHANNEL_ID";
	public static final String CHANNEL_ID_OLD = "POS_PROGRESS_CHANNEL_ID";

	/*
	 * Cancel reasons
	 */
	public static final int NORMAL_CANCEL = 1;
	public static final int RESET_CANCEL = 1;
	public static final int INFO_CANCEL = 2;
	public static final int BACKUP_CANCEL = 3;
	public static final int TESTING_CANCEL = 4;
	public static final int IOSDEMO_CANCEL = 5;

	private static final String TAG = "WebsocketService";

	/*
	 * Service state
	 */
	public static enum ServiceStatus {
		DISCONNECTED,
		CONNECTED,
		AUTH,
		NOBOX
	}

	/**
	 * Volatile so that every thread sees the bus once it has been set.
	 */
	private static volatile EventBus sEventBus;
	
	/**
	 * Local binding hands clients this service instance directly.
	 */
	public class WebsocketServiceBinder extends Binder {
		public WebsocketService getService() {
			return WebsocketService.this;
		}
	}

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            // Threads are named "AsyncTask #1", "AsyncTask #2" and so on, numbered across both
            // pools that use this factory.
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
	public static DocumentBuilder dBuilder;
	public static final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	
	/*
	 * Main GSON parser
	 */
	public static final Gson gson = new GsonBuilder()
										.disableHtmlEscaping()
										.create();

	private PosClient mPos;

	NotificationCompat.Builder mNotificationBuilder;
	NotificationCompat.Builder mNotificationBuilderApp;
	NotificationManager mNotificationManager;

	ConcurrentLinkedQueue<Message> queue = new ConcurrentLinkedQueue<Message>();
	private WebSocket ws;
	private final WebSocketFactory factory = new WebSocketFactory();
	private static Timer timerManage = new Timer();
	private String current_code;
	private String current_pin;
	private boolean first_connect = true;
	private boolean off_grid = false;
	private String last_message_processed = "00000000";
	private final IBinder mBinder = new WebsocketServiceBinder();
	/**
	 * Volatile so that a change made on one thread is seen by worker threads.
	 */
	protected volatile boolean mAbort = false;
	private ServiceStatus mState = ServiceStatus.DISCONNECTED;
	// Utility Variables
	private boolean mCanceling;
	private String resultid;
	private String resultpin;
	private String wsusername;
	private String wspass;
	private String box_agent;


	Timer timerManage2 = new Timer();

	/**
	 * Re-sends auth with the stored credentials, but only when at least one of code and pin is
	 * set.
	 */
	public synchronized void authWCode() {
		if ((current_code != null) || (current_pin != null)) {
			authWCode(current_code, current_pin);
		}
	}

	/**
	 * Stamps the message with the current credentials and with the send time in milliseconds as
	 * its oid.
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
	 * Runs the step for the current stage on the result. Stages 1 and 3 record the first device
	 * found as the target, and stage 2 records it as the source and may start a copy. Any other
	 * stage skips parsing and only posts the event. On any failure a WebSocketError("exec") is
	 * posted instead of the event, with an error notification when no activity is visible.
	 */
	@Override
	public void updateFromDownload(String result) {
		WebSocketStartCompletionResultEvent event = new WebSocketStartCompletionResultEvent(result, current_code, current_pin);

		Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent");

		// A null value means the completion failed. The user is told, and no parsing or stage step
		// runs.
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
				Document doc = parseCompletionResponse(completion_response);
				
				// Stage 1: the device found is taken as the target
				if(((POSApplication) getApplication()).getState().getCurrentStage() == 1){
					// The devices list may come under any of three tag names. They are tried in
					// this order and the first non-empty match wins. Only the first matching node
					// is read.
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
					try {
						if(devices.getDevices().size() > 0) {
							// Only the first device in the list is used, even when several are
							// returned.
							MultimediaDevice proc_device = (MultimediaDevice) devices.getDevices().iterator().next();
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
				else if(((POSApplication) getApplication()).getState().getCurrentStage() == 2){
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
					try {
						if(devices.getDevices().size() > 0) {
							MultimediaDevice proc_device = (MultimediaDevice) devices.getDevices().iterator().next();
							((POSApplication) getApplication()).getState().getUsbDevicesObj().addDevice(proc_device);
							((POSApplication) getApplication()).getState().getUsbDevicesObj().setSource(proc_device.getMac());
						}
						
						// Copy only if there is space available on the target
						// USB drive (the target is defined in stage 1 or 3)
						MultimediaDevice Source = ((POSApplication) getApplication())
												  .getState().getUsbDevicesObj().getSource();
						
						// Any exception here, including a missing target or source, goes to the
						// catch below. That catch resets the devices and reports an error.
						long TargetDeviceFreeSpace = ((POSApplication) getApplication())
								  .getState().getUsbDevicesObj().getTarget().getFreeSpace();
						
						long SourceDeviceContentSize = Source.getContentSize();
						
						Log.i("CopyMultimedia", "TargetFreeSpace: " + TargetDeviceFreeSpace);
						Log.i("CopyMultimedia", "SourceContent: " + SourceDeviceContentSize);
						
						// The comparison is strict, so equal sizes do not copy. For example, 500
						// free against 500 of content skips copyImages(), and no error is posted.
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
				else if(((POSApplication) getApplication()).getState().getCurrentStage() == 3){
					
					try {
		                // A failure while playing the sound is only logged. Device parsing below
		                // still runs.
		                MediaPlayer mMediaPlayer = MediaPlayer.create(this, R.raw.notification);
						/** Start the MediaPlayer */
		                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							/** Called when MediaPlayer is ready  if async prepare(); */
							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
							}
		                });
		                mMediaPlayer.prepareAsync();
						/** Set the MediaPlayer on complete listener */
		                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							/** Called when MediaPlayer has completed playing */
							@Override
							public void onCompletion(MediaPlayer mp) {
								// Frees the player once playback ends.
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
					try {
						if(devices.getDevices().size() > 0) {
							MultimediaDevice proc_device = (MultimediaDevice) devices.getDevices().iterator().next();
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
		// A visible activity receives the event above, so the system notification is only shown in
		// the background.
		if (! POSApplication.isActivityVisible()) {
			finishedNotification();
		}
	}

	/**
	 * first_connect decides whether the next auth message is named "auth" or "reconnect".
	 */
	public synchronized void authWCode(String current_code, String current_pin, boolean first_connect) {
		this.first_connect = first_connect;
		authWCode(current_code, current_pin);
	}

	public synchronized void authWCode(String current_code, String current_pin) {
		this.current_code = current_code;
		this.current_pin = current_pin;
		// The send runs on a new thread, not on the caller's thread. Android forbids network I/O
		// on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				Auth auth = new Auth();
				// The thread reads the fields when it runs, not the arguments. A later authWCode
				// call made before this thread runs changes what is sent.
				auth.setCode(WebsocketService.this.current_code);
				auth.setPin(WebsocketService.this.current_pin);
				message.setAuth(auth);

				if (first_connect)
					message.setName("auth");
				else
					message.setName("reconnect");

				message.setType("CONN");
				message.setClient("CAJITAclient");
				// Gson here is built with HTML escaping off, so characters such as < and > go out
				// as-is.
				String result = gson.toJson(message, Message.class);

				// No auth text is sent when the socket is missing or closed, or when code or pin
				// is null or empty. A connection is opened instead.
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
	 * ws must already be set. Synchronized so that texts from different threads are sent one at a
	 * time.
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
		((POSApplication) getApplication()).getState().setCurrentStage(19);
		// The stage is set to 19 before the event is posted, so subscribers see the new stage.
		BackupProgressData data = gson.fromJson(result, BackupProgressData.class);
		postToEventBus(new WebSocketBackupEndEvent(data, code, pin));
	}

	private void cancelNotification() {
		// Cancels by the same tag and id 0, so only the state notification is removed.
		mNotificationManager.cancel(TAG_STATE_NOTIFICATION_ID, 0);
	}

	/**
	 * Stops the shared timer and closes the socket. Each step has its own try, so a failure in the
	 * first still lets the socket close.
	 */
	private void cleanResources() {
		Log.i("WebsocketService", "WSSDEB cleanResources()");
		try {
			if (timerManage != null) {
				timerManage.cancel();
				timerManage.purge();
				// A cancelled Timer cannot be reused. Nulling it makes a second call skip the
				// cancel.
				timerManage = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (ws != null && ws.isOpen()) {
				// The state is set before disconnecting, so it reads DISCONNECTED even if
				// disconnect() throws.
				mState = ServiceStatus.DISCONNECTED;
				ws.disconnect();
			}
		} catch (Exception e) {
		}
	}

}
