/*
 * Tracks Wi-Fi P2P peers and drives a peer-to-peer copy session. Discovery callbacks from
 * WifiController and socket events from POSSocketHandler update the application's shared
 * WifiDirectDeviceList, and each change becomes a sticky event on one static bus. Clients bind,
 * get the instance from the binder, then call startScanning, connect, startPeerConnection,
 * getElementCount, startMigration or cancel. Each of those looks up the target or source device's
 * MigrationManager and queues a protocol Message on its write handler, or posts a PROCESS/PEERS
 * error if any link in that chain is null. onCreate starts the socket thread and registers the
 * listener; onDestroy and onTaskRemoved tear down sockets through cleanResources.
 */
package com.quameto.android.pos.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.activity.NotificationActivity;
import com.quameto.android.pos.controller.MigrationManager;
import com.quameto.android.pos.controller.POSSocketHandler;
import com.quameto.android.pos.controller.WifiController;
import com.quameto.android.pos.model.socket.Message;
import com.quameto.android.pos.model.wifidirect.WifiDirectDevice;
import com.quameto.android.pos.model.wifidirect.WifiDirectDeviceList;
import com.quameto.android.pos.service.data.WifiDirectAudioCountEvent;
import com.quameto.android.pos.service.data.WifiDirectConnectedEvent;
import com.quameto.android.pos.service.data.WifiDirectContactsCountEvent;
import com.quameto.android.pos.service.data.WifiDirectDocumentsCountEvent;
import com.quameto.android.pos.service.data.WifiDirectErrorEvent;
import com.quameto.android.pos.service.data.WifiDirectEvent;
import com.quameto.android.pos.service.data.WifiDirectImagesCountEvent;
import com.quameto.android.pos.service.data.WifiDirectPeersConnectedEvent;
import com.quameto.android.pos.service.data.WifiDirectSMSCountEvent;
import com.quameto.android.pos.service.data.WifiDirectScanBeginEvent;
import com.quameto.android.pos.service.data.WifiDirectScanEndEvent;
import com.quameto.android.pos.service.data.WifiDirectScanUpdateEvent;
import com.quameto.android.pos.service.data.WifiDirectVideoCountEvent;

import java.io.IOException;
import java.util.Collection;

import de.greenrobot.event.EventBus;

import androidx.core.app.NotificationCompat;

/**
 * Bound service that relays WifiController callbacks and peer socket traffic to a shared static
 * event bus as WifiDirectEvent objects. Socket events reach handleMessage through
 * mSocketMessageHandler.
 */
public class WifiDirectService extends Service implements Handler.Callback {
    public static final String TAG_STATE_NOTIFICATION_ID 	= "com.quameto.android.pos.service.TAG_STATE_NOTIFICATION_ID";
    public static final String TAG_EVENT_NOTIFICATION_ID 	= "com.quameto.android.pos.service.TAG_EVENT_NOTIFICATION_ID";

    private static final String TAG = "WifiDirectService";

    /**
     * Returned from every onBind call, so all bound clients in this process reach this same
     * instance through getService.
     */
    private final IBinder mBinder = new WifiDirectServiceBinder();
    /**
     * Static and volatile so every instance and subscriber shares one bus. It is created lazily,
     * either by getEventBus under a lock or by postToEventBus.
     */
    private static volatile EventBus sEventBus;
    /**
     * Only read in postToEventBus, where true produces an error log; the event is still posted.
     */
    protected volatile boolean mAbort = false;

    /**
     * Started in onCreate and interrupted in onDestroy. It stays null if its constructor threw
     * IOException.
     */
    private POSSocketHandler mSocketThread;
    /**
     * Handler(this) binds to the looper of the thread that builds the service, so handleMessage
     * runs there and not on the socket thread.
     */
    private Handler mSocketMessageHandler = new Handler(this);
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mNotificationBuilder;

    /**
     * Set by cancel and exposed through isCanceling; nothing in this class clears it.
     */
    private boolean mCanceling;
    /**
     * Plain holders filled by the setters; only wsusername has a getter.
     */
    private String wsusername;
    private String wspass;
    /**
     * Bound to the creating thread's looper. It holds the connect timeouts, so onDestroy can drop
     * them all with removeCallbacksAndMessages(null).
     */
    Handler connHandler = new Handler();
    /**
     * Registered with WifiController in onCreate and detached in onDestroy. The device callbacks
     * change the shared device list first, then post an event, so subscribers always read the
     * updated state.
     */
    private final WifiController.Listener mScannerListener = new WifiController.Listener() {

        @Override
        public void onDeviceFound(WifiP2pDevice device) {
            Log.d(TAG, "onDeviceFound: " + device);
            String type = device.primaryDeviceType;

            ((POSApplication) getApplicationContext()).getState().getWifiDirectDevicesObj().addDeviceRaw(device);

            // ScanUpdate carries no data; subscribers re-read the list that addDeviceRaw has just
            // changed.
            WifiDirectScanUpdateEvent event = new WifiDirectScanUpdateEvent();
            postToEventBus(event);
        }

        @Override
        public void onDiscoverStarted() {
            WifiDirectScanBeginEvent event = new WifiDirectScanBeginEvent();
            postToEventBus(event);
        }

        @Override
        public void onDiscoverStoped() {
            WifiDirectScanEndEvent event = new WifiDirectScanEndEvent();
            postToEventBus(event);
        }

        @Override
        public void onError(Exception e) {
            // Scanner errors are only logged; no error event reaches subscribers.
            Log.e(TAG, "Error from scanner", e);
        }

        @Override
        public void onGroupInfo(String ssid, String passphrase) {
            Log.d(TAG, "onGroupInfo: " + ssid + " : " + passphrase);
        }

        @Override
        public void onGroupPeerList(Collection devices) {
            Log.d(TAG, "onGroupInfo: " + devices);
        }

        @Override
        public void onPeerList(Collection devices) {
            Log.d(TAG, "onDeviceUpdate: " + devices);
            ((POSApplication) getApplicationContext()).getState().getWifiDirectDevicesObj().updatePeerList(devices);

            // The same data-less update as onDeviceFound, posted after the whole peer list has
            // been applied.
            WifiDirectScanUpdateEvent event = new WifiDirectScanUpdateEvent();
            postToEventBus(event);
        }
    };

    /**
     * The volatile read skips the lock once the bus exists. The second check inside the lock stops
     * two threads that both saw null from each creating a bus.
     */
    public static EventBus getEventBus() {
        if(sEventBus == null) {
            synchronized (WifiDirectService.class) {
                if(sEventBus == null) {
                    sEventBus = new EventBus();
                }
            }
        }

        return sEventBus;
    }

    /**
     * Runs from the delayed task posted by connect and looks the device up again by address. It
     * counts as connected only if it is still listed, has a raw WifiP2pDevice and that status is
     * CONNECTED. A device left at INVITED, for example, takes the else branch: the pending connect
     * is cancelled, the device removed and CONNECT/TIMEOUT posted.
     */
    private void testClientTimeout(String deviceaddress) {

        WifiDirectDevice dev =
                ((POSApplication)getApplicationContext()).getState().getWifiDirectDevicesObj().getDevice(deviceaddress);

        if(dev!=null) {
            Log.i(TAG, "testClientTimeout dev mac: " + dev.getMac());
            Log.i(TAG, "testClientTimeout dev name: " + dev.getName());
        }

        if(dev!=null && dev.getRaw() != null && dev.getRaw().status == WifiP2pDevice.CONNECTED) {
            Log.i(TAG, "testClientTimeout CONNECTED");
        } else {
            Log.i(TAG, "testClientTimeout NOT CONNECTED");
            ((POSApplication)getApplicationContext()).getWifiController().cancelConnect();
            // A device no longer in the list can't be removed, but the cancel and the timeout
            // error still happen.
            if(dev != null) {
                ((POSApplication) getApplicationContext()).getState().getWifiDirectDevicesObj().removeDeviceRaw(dev.getRaw());
            }
            postToEventBus(new WifiDirectErrorEvent("CONNECT", "TIMEOUT"));
        }

    }

    /**
     * Marks the service as canceling even when CANCEL can't be sent. The message goes only to the
     * target's manager, never to the source.
     */
    public void cancel() {
        mCanceling = true;
        if(((POSApplication)getApplicationContext()).getState().getWifiDirectDevicesObj().getTarget() != null) {
            MigrationManager target = ((POSApplication)getApplicationContext()).getState().getWifiDirectDevicesObj().getTarget().getManager();
            if(target != null) {
                Handler handler = target.getWriteHandler();
                if(handler != null) {
                    Message msg = new Message();
                    msg.setType("CANCEL");
                    // SEND_MESSAGE is the what-code used for every Message handed to a manager's write
                    // handler in this class.
                    handler.obtainMessage(WifiController.SEND_MESSAGE, msg).sendToTarget();
                } else {
                    Log.i(TAG, "startMigration : TARGET MANAGER WRITE HANLDER IS NULL");
                    postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
                }
            } else {
                Log.i(TAG, "startMigration : TARGET MANAGER IS NULL");
                postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
            }
        } else {
            Log.i(TAG, "startMigration : TARGET IS NULL");
            postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
        }
    }

    /**
     * For each device, a null anywhere in its manager chain throws inside the try, so that device
     * is skipped and the loop continues. reset and createGroup still run after the loop.
     */
    public void cleanResources() {
        for(WifiDirectDevice dev : ((POSApplication)getApplicationContext()).getState().getWifiDirectDevicesObj().getDevices()) {
            try {
                dev.getManager().getHandler().removeCallbacksAndMessages(null);
                dev.getManager().getWriteHandler().removeCallbacksAndMessages(null);

                // Skips sockets that are already closed.
                if(!dev.getManager().getSocket().isClosed()) {
                    dev.getManager().getSocket().close();
                }

                // The writer's looper is quit last, after the queues are cleared and the socket is
                // closed.
                dev.getManager().getWriteHandler().getLooper().quit();
            } catch(Exception ex) {
                ex.printStackTrace();
            }

        }

        ((POSApplication) getApplication()).getState().getWifiDirectDevicesObj().reset();
        ((POSApplication)getApplicationContext()).getWifiController().createGroup();

    }

    /**
     * The 30000 ms timeout is scheduled before the connect request and is cancelled only when the
     * service is destroyed. After a successful connect the check still runs, but it only logs.
     */
    public void connect(WifiP2pDevice device) {
        Log.d(TAG, "connect: " + device.deviceAddress);

        // Only the address is captured by the Runnable; testClientTimeout resolves the device
        // again when the delay expires.
        final String deviceaddress =  device.deviceAddress;
        connHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("onEventMainThread","startConnectionTimeout");
                testClientTimeout(deviceaddress);
            }
        },30000);

        ((POSApplication)getApplicationContext()).getWifiController().connect(device);
    }

    /**
     * Same lookup chain as cancel, but sends GET_COUNT to the source. The answers arrive as
     * *_COUNT messages in handleMessage.
     */
    public void getElementCount() {
        if(((POSApplication)getApplicationContext()).getState().getWifiDirectDevicesObj().getSource() != null) {
            MigrationManager source = ((POSApplication)getApplicationContext()).getState().getWifiDirectDevicesObj().getSource().getManager();
            if(source != null) {
                Handler handler = source.getWriteHandler();
                if(handler != null) {
                    Message msg = new Message();
                    msg.setType("GET_COUNT");
                    handler.obtainMessage(WifiController.SEND_MESSAGE, msg).sendToTarget();
                } else {
                    Log.i(TAG, "startMigration : SOURCE MANAGER WRITE HANLDER IS NULL");
                    postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
                }
            } else {
                Log.i(TAG, "startMigration : SOURCE MANAGER IS NULL");
                postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
            }
        } else {
            Log.i(TAG, "startMigration : SOURCE IS NULL");
            postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
        }
    }

    public String getWsusername() {
        return wsusername;
    }

    /**
     * Dispatches on what. Unlisted codes fall through, and every message returns true, so each one
     * counts as handled.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case WifiController.MY_HANDLE: // a new MigrationManager was handed over by the socket handler
                Log.i(TAG,"Received MY_HANDLE");
                // obj is a MigrationManager only for MY_HANDLE; the other cases cast it to the
                // socket Message type.
                MigrationManager mManager = (MigrationManager)msg.obj;
                // A manager without a MAC can't be keyed in the device list, so its socket is
                // closed and CONNECT/NOT_SUPPORTED is posted.
                if(mManager.getMAC()!=null) {
                    boolean res = ((POSApplication)getApplication()).getState().getWifiDirectDevicesObj().setMigrationManager(mManager.getMAC(), mManager);
                    Log.i(TAG,"MY_HANDLE result: " + res);

                    // When setMigrationManager returns false the manager is not kept, so its
                    // socket is closed here. On true, a Connected event carries the MAC.
                    if(!res) {
                        try {
                            ((MigrationManager)msg.obj).getSocket().close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        postToEventBus(new WifiDirectConnectedEvent(mManager.getMAC()));
                    }

                } else {
                    Log.i(TAG,"mMigrationManager.getMAC()==null");
                    try {
                        ((MigrationManager)msg.obj).getSocket().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    postToEventBus(new WifiDirectErrorEvent("CONNECT", "NOT_SUPPORTED"));

                }
                break;
            case WifiController.MESSAGE_READ: // a message was read from a peer
                Message obj = (Message) msg.obj;
                Log.d(TAG, "readBuf: " + obj);

                // Relay step: the message is retyped SET_SOURCE, its address is replaced with the
                // target manager's IP, and it is queued on the source's write handler.
                if(obj.getType().equals("TARGET_DATA")) {

                    Log.i(TAG,"TARGET_DATA: " + obj.getTarget_data());

                    if(obj.getTarget_data()!=null) {
                        Log.i(TAG,"TARGET_DATA1: " + obj.getTarget_data().getPort());
                        Log.i(TAG,"TARGET_DATA2: " + obj.getTarget_data().getAddr());
                    }

                    // Retyped before the null checks; if they fail, the message is dropped after
                    // the error event.
                    obj.setType("SET_SOURCE");

                    WifiDirectDevice target =  ((POSApplication)getApplicationContext())
                            .getState().getWifiDirectDevicesObj().getTarget();

                    if(target == null || ((POSApplication)getApplicationContext()).getState().getWifiDirectDevicesObj().getSource() == null) {
                        Log.i(TAG, "startMigration : TARGET OR SOURCE IS NULL");
                        postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
                        break;
                    }

                    // If the payload or the target's manager is null, the address from the peer is
                    // left as sent.
                    if(obj.getTarget_data()!=null)
                        if(target.getManager()!=null)
                            obj.getTarget_data().setAddr(target.getManager().getIP());

                    Log.i(TAG,"TARGET_DATA3: " + (target.getManager() != null ? target.getManager().getIP() : null));

                    MigrationManager source = ((POSApplication)getApplicationContext()).getState().getWifiDirectDevicesObj().getSource().getManager();
                    if(source != null) {
                        Handler handler = source.getWriteHandler();
                        if(handler != null) {
                            handler.obtainMessage(WifiController.SEND_MESSAGE, obj).sendToTarget();
                        } else {
                            Log.i(TAG, "startMigration : SOURCE MANAGER WRITE HANLDER IS NULL");
                            postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
                        }
                    } else {
                        Log.i(TAG, "startMigration : SOURCE MANAGER IS NULL");
                        postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
                    }

                } else if(obj.getType().equals("PEERS_CONNECTED")) {

                    postToEventBus(new WifiDirectPeersConnectedEvent());

                } else if(obj.getType().equals("CONTACTS_COUNT")) {

                    // Each *_COUNT type wraps obj.getValue() in its own event class, so
                    // subscribers can listen per category. Any other type is ignored.
                    postToEventBus(new WifiDirectContactsCountEvent(obj.getValue()));


                } else if(obj.getType().equals("IMAGES_COUNT")) {
                    
                    postToEventBus(new WifiDirectImagesCountEvent(obj.getValue()));


                } else if(obj.getType().equals("VIDEO_COUNT")) {

                    postToEventBus(new WifiDirectVideoCountEvent(obj.getValue()));
                    
                    
                } else if(obj.getType().equals("AUDIO_COUNT")) {

                    postToEventBus(new WifiDirectAudioCountEvent(obj.getValue()));

                    
                } else if(obj.getType().equals("DOCUMENTS_COUNT")) {

                    postToEventBus(new WifiDirectDocumentsCountEvent(obj.getValue()));

                    
                } else if(obj.getType().equals("SMS_COUNT")) {

                    postToEventBus(new WifiDirectSMSCountEvent(obj.getValue()));

                }




                break;
            case WifiController.SOCKET_CLOSED: // peer disconnected
                Message disconnected = (Message) msg.obj;

                // The mac parameter tells subscribers which peer dropped. A failed write sends no
                // message, so its mac is null.
                WifiDirectErrorEvent event = new WifiDirectErrorEvent("COM", "DISCONNECTED");
                event.getParams().put("mac", disconnected != null ? disconnected.getMac() : null);
                postToEventBus(event);
                break;
            case WifiController.BAD_FORMAT: // peer sent a malformed message
                // Unlike SOCKET_CLOSED, obj is read without a null check, so a BAD_FORMAT message
                // must carry a Message.
                Message malformed = (Message) msg.obj;
                WifiDirectErrorEvent error = new WifiDirectErrorEvent("COM", "BAD_FORMAT");
                error.getParams().put("mac", malformed.getMac());
                postToEventBus(error);
                break;
            case WifiController.BAD_HANDSHAKE: // peer does not support the protocol
                // Posts the same CONNECT/NOT_SUPPORTED error as a manager without a MAC, so
                // subscribers can't tell the two apart.
                postToEventBus(new WifiDirectErrorEvent("CONNECT", "NOT_SUPPORTED"));
                break;
        }

        return true;
    }

    public boolean isCanceling() {
        return mCanceling;
    }

    public boolean isDiscovering() {
        return ((POSApplication)getApplicationContext()).getWifiController().isDiscovering();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The builder is only configured here. The PendingIntent uses request code 0 and
        // FLAG_IMMUTABLE, and FLAG_ACTIVITY_NEW_TASK is needed because a Service is not an
        // Activity context.
        mNotificationBuilder = new NotificationCompat.Builder(this);

        Intent notificationIntent = new Intent(this, NotificationActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationBuilder.setContentTitle(getString(R.string.app_name));
        mNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        mNotificationBuilder.setDefaults(0);
        mNotificationBuilder.setAutoCancel(true);
        mNotificationBuilder.setOngoing(true);
        mNotificationBuilder.setContentIntent(notificationPendingIntent);
        mNotificationBuilder.setOnlyAlertOnce(false);

        // If the socket thread can't be built, onCreate returns before setListener, so no scanner
        // callbacks reach this service.
        try {
            mSocketThread = new POSSocketHandler(mSocketMessageHandler);
            mSocketThread.start();
        } catch (IOException e) {
            Log.d(TAG, "Failed to create a server thread - " + e.getMessage());
            return;
        }

        ((POSApplication)getApplicationContext()).getWifiController().setListener(mScannerListener);
    }

    @Override
    public void onDestroy() {
        // Pending timeouts are removed first so testClientTimeout can't fire afterwards. The
        // listener is detached before cleanResources, and the socket thread is interrupted last.
        super.onDestroy();
        Log.i(TAG,"onDestroy()");
        connHandler.removeCallbacksAndMessages(null);
        ((POSApplication)getApplicationContext()).getWifiController().setListener(null);
        cleanResources();
        if(mSocketThread != null) {
            mSocketThread.interrupt();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called when the app's task is removed. It cleans up and stops itself; onDestroy may then
        // run cleanResources again on the already reset list.
        Log.i(TAG,"onTaskRemoved()");
        cleanResources();
        stopSelf();
    }

    /**
     * Synchronized on the instance. Removing the old sticky event of the same class before
     * postSticky means late subscribers get only the latest one. For example, after two ScanUpdate
     * posts, only the second is held.
     */
    protected synchronized void postToEventBus(WifiDirectEvent event) {
        if(sEventBus == null) {
            sEventBus = new EventBus();
        }


        if(mAbort) {
            Log.e("EventBus", "tried to post on bus after aborting");
        }

        Log.i("postToEventBus", "" + event.getClass());

        sEventBus.removeStickyEvent(event.getClass());
        sEventBus.postSticky(event);
    }

    public void setWspass(String wspass) {
        this.wspass = wspass;
    }

    public void setWsusername(String wsusername) {
        this.wsusername = wsusername;
    }

    /**
     * Local binder: clients in the same process cast the IBinder and call getService for direct
     * method calls.
     */
    public class WifiDirectServiceBinder extends Binder {
        public WifiDirectService getService() {
            return WifiDirectService.this;
        }
    }

    /**
     * Needs the source registered. Once the peers are connected, it asks the source for each
     * category checked in CopyWifiDirectActivity, one message per category, typed as the data
     * travels (FILE, with the kind of file as value); the source sends it on to the target.
     */
    public void startMigration() {
        WifiDirectDeviceList devices = ((POSApplication)getApplicationContext()).getState().getWifiDirectDevicesObj();
        if(devices.getSource() != null) {
            MigrationManager source = devices.getSource().getManager();
            if(source != null) {
                Handler handler = source.getWriteHandler();
                if(handler != null) {
                    // types, values and checked are parallel arrays: index i sends types[i] with
                    // values[i] when checked[i] is true. With only SMS and images checked, two
                    // messages go out in that order: SMS with a null value, then FILE with IMAGES.
                    // A new category needs an entry at the same index in all three.
                    String[] types = {"CONTACT", "SMS", "CALL_LOG", "CALENDAR", "FILE", "FILE", "FILE", "FILE"};
                    String[] values = {null, null, null, null, "IMAGES", "VIDEO", "AUDIO", "DOCUMENTS"};
                    boolean[] checked = {devices.ismCheckContacts(), devices.ismCheckSMS(), devices.ismCheckCallLog(),
                            devices.ismCheckCalendar(), devices.ismCheckImage(), devices.ismCheckVideo(),
                            devices.ismCheckSound(), devices.ismCheckDoc()};
                    for(int i = 0; i < types.length; i++) {
                        if(checked[i]) {
                            Message msg = new Message();
                            msg.setType(types[i]);
                            msg.setValue(values[i]);
                            handler.obtainMessage(WifiController.SEND_MESSAGE, msg).sendToTarget();
                        }
                    }
                } else {
                    Log.i(TAG, "startMigration : SOURCE MANAGER WRITE HANLDER IS NULL");
                    postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
                }
            } else {
                Log.i(TAG, "startMigration : SOURCE MANAGER IS NULL");
                postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
            }
        } else {
            Log.i(TAG, "startMigration : SOURCE IS NULL");
            postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
        }
    }

    /**
     * Requires both target and source to be registered, though only the target gets SET_TARGET. A
     * later TARGET_DATA message is relayed to the source by handleMessage.
     */
    public void startPeerConnection() {

        if(((POSApplication)getApplicationContext()).getState().getWifiDirectDevicesObj().getTarget() != null) {
            if(((POSApplication)getApplicationContext()).getState().getWifiDirectDevicesObj().getSource() != null) {
                MigrationManager target = ((POSApplication)getApplicationContext()).getState().getWifiDirectDevicesObj().getTarget().getManager();
                if(target != null) {
                    Handler handler = target.getWriteHandler();
                    if(handler != null) {
                        Message msg = new Message();
                        msg.setType("SET_TARGET");
                        handler.obtainMessage(WifiController.SEND_MESSAGE, msg).sendToTarget();
                    } else {
                        Log.i(TAG, "startMigration : TARGET MANAGER WRITE HANLDER IS NULL");
                        postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
                    }
                } else {
                    Log.i(TAG, "startMigration : TARGET MANAGER IS NULL");
                    postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
                }
            } else {
                Log.i(TAG, "startMigration : SOURCE IS NULL");
                postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
            }
        } else {
            Log.i(TAG, "startMigration : TARGET IS NULL");
            postToEventBus(new WifiDirectErrorEvent("PROCESS", "PEERS"));
        }

    }

    public void startScanning() {
        Log.d(TAG,"Start Scanning");
        // A false return from start is reported as P2P/NOT_STARTED. The scan-begin event comes
        // only from onDiscoverStarted, not from here.
        if(!((POSApplication)getApplicationContext()).getWifiController().start()) {
            postToEventBus(new WifiDirectErrorEvent("P2P", "NOT_STARTED"));
        }
    }

    /**
     * Posts nothing itself; the scan-end event arrives through onDiscoverStoped.
     */
    public void stopScanning() {
        Log.d(TAG,"Stop Scanning");
        ((POSApplication)getApplicationContext()).getWifiController().stop();
    }

}
