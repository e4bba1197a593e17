package com.quameto.android.pos.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.activity.NotificationActivity;
import com.quameto.android.pos.model.multimedia.MultimediaDevice;
import com.quameto.android.pos.model.testing.TestUnit;
import com.quameto.android.pos.model.websocket.Auth;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.model.websocket.OperationResult;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEndEvent;
import com.quameto.android.pos.utils.Utils;
import com.quameto.android.pos.webservice.request.OperationRequest;
import com.quameto.android.pos.webservice.response.OperationResponse;
import g2.g0_2;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import u.h_2;

import v1.e_2;
import v1.f_2;

public class WebsocketService extends Service implements StartCompletionCallback<String>{

    public static final e_2 gson = new f_2().c().b();
    public static final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    public static DocumentBuilder dBuilder = null;

    /**
     * This is static, so it outlives a single service instance. onCreate replaces it.
     */
    private static Timer timerManage = new Timer();                                                 //Main timer

    NotificationManager mNotificationManager;

    h_2.d_2 mNotificationBuilderApp;
    h_2.d_2 mNotificationBuilder;




    private String box_agent;
    private String wsusername;
    private String wspass;
    private g0_2 ws;
    private String current_code;
    private String current_pin;

    private String resultid;
    private String resultpin;
    private boolean off_grid = false;

    public String getBox() {
        return box_agent;
    }

    /**
     * Sets mCanceling, which nothing in this class clears. typePK 1 is the USB copy, 2
     * identification, 3 backup, 4 testing and 5 iOS demo. Any other value still sends a bare COM
     * message with auth and makes no REST call.
     */
    public void cancel(int typePK) {
        mCanceling = true;
        Log.d("WebsocketService", "CANCEL START");

        Message message = new Message();
        OperationRequest cancelRequest = null;

        message.setType( "COM");

        if(typePK==1) {
            // The USB device object is not null-checked here, unlike the other branches.
            cancelRequest = new OperationRequest(this, "cancelCopyMM", ((POSApplication) getApplication()).getState().getUsbDevicesObj().getCode());
            message.setName("cancel");
            message.setCl("UsbPdManagement");
            message.setNamespace("urn:www.mat.com");
            message.setVal("na");
        } else if(typePK==1) {
            if(((POSApplication) getApplication()).getState().getResetDevicesObj() != null )
                cancelRequest = new OperationRequest(this, "cancelResetDevice", ((POSApplication) getApplication()).getState().getResetDevicesObj().getCode());
            message.setName("RESET_CANCEL");
            if(((POSApplication) getApplication()).getState().getResetDevicesObj() != null  && ((POSApplication) getApplication()).getState().getResetDevicesObj().getSource() != null
                    && ((POSApplication) getApplication()).getState().getResetDevicesObj().getSource().getId()!=null)     {
                message.setValue(((POSApplication) getApplication()).getState().getResetDevicesObj().getSource().getId());
            }
            message.setCl("ResetManagement");
        }  else if(typePK==5) {
            if(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj() != null )
                cancelRequest = new OperationRequest(this, "cancelIOSDemoDevice", ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getCode());
            message.setName("IOSDEMO_CANCEL");
            if(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj() != null  && ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource() != null
                    && ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource().getId()!=null)     {
                message.setValue(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource().getId());
            }
            message.setCl("IOSDemoManagement");
        } else if(typePK==2) {
            if(((POSApplication) getApplication()).getState().getIdentificationDevicesObj() != null )
                cancelRequest = new OperationRequest(this, "cancelInfoDevice", ((POSApplication) getApplication()).getState().getIdentificationDevicesObj().getCode());
            message.setName("PHINFO_CANCEL");
            if(((POSApplication) getApplication()).getState().getIdentificationDevicesObj() != null  && ((POSApplication) getApplication()).getState().getIdentificationDevicesObj().getSource() != null
                    && ((POSApplication) getApplication()).getState().getIdentificationDevicesObj().getSource().getId()!=null)     {
                message.setValue(((POSApplication) getApplication()).getState().getIdentificationDevicesObj().getSource().getId());
            }
            message.setCl("PHInfoManagement");
        }  else if(typePK==3) {
            if(((POSApplication) getApplication()).getState().getBackupDevicesObj() != null )
                cancelRequest = new OperationRequest(this, "cancelBackupDevice", ((POSApplication) getApplication()).getState().getBackupDevicesObj().getCode());
            message.setName("BACKUP_CANCEL");
            if(((POSApplication) getApplication()).getState().getBackupDevicesObj() != null  && ((POSApplication) getApplication()).getState().getBackupDevicesObj().getSource() != null
                    && ((POSApplication) getApplication()).getState().getBackupDevicesObj().getSource().getId()!=null)         {
                message.setValue(((POSApplication) getApplication()).getState().getBackupDevicesObj().getSource().getId());
            }
            message.setCl("BackupManagement");
        }  else if(typePK==4) {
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
        // The oid is the send time in milliseconds.
        message.setOid(System.currentTimeMillis());
        Auth auth = new Auth();
        // disconnect() blanks these to "", so a cancel sent afterwards carries empty credentials.
        auth.setCode(current_code);
        auth.setPin(current_pin);
        message.setAuth(auth);
        String message_valid = gson.s(message);
        Log.d("WebsocketService", "CANCEL : " + message_valid);
        // The websocket cancel goes out first. The REST cancel follows only when a device object
        // supplied a code.
        sendMessage(message_valid);
        Log.d("WebsocketService", "CANCEL END");

        if(cancelRequest != null) {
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

    /**
     * target selects which side gets the manual-install flag. A missing device on that side is
     * skipped, but the message is still sent.
     */
    public void cancelMIUIOptimization(boolean target){

        if(target) {
            if(((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget() !=null)
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget().setManuallyinstall(true);
        } else {
            if(((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource() !=null)
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource().setManuallyinstall(true);
        }

        Message message = new Message();
        message.setType( "COM");
        message.setName("cancelMIUIOptimization");
        message.setClient("CAJITAclient");
        message.setOid(System.currentTimeMillis());
        Auth auth = new Auth();
        auth.setCode(current_code);
        auth.setPin(current_pin);
        message.setAuth(auth);

        String message_valid = gson.s(message);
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

    /**
     * clean=true keeps the websocket username and password, while false drops them. The code and
     * pin are always blanked.
     */
    public void disconnect(boolean clean){
        this.current_code = "";
        this.current_pin = "";

        if(!clean) {
            wsusername = null;
            wspass = null;
        }

        // The state is set before closing, so isConnected() turns false at once.
        mState = ServiceStatus.DISCONNECTED;
        ws.g();
    }

    /**
     * The counters are reset even when the command is not sent.
     */
    public void extractMedia() {
        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setTotalSize(0l);
        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumFiles(0);
        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumApps(0);
        String code = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getCode();
        MultimediaDevice source = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource();
        // A null target or MAC throws inside this block and ends up as the same "exec" error as a
        // missing code or source.
        try {
            if (code != null && source != null) {
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setExpectedSize(-1l);

                // Each flag is glued to its value with no space, and booleans are spelled "True"
                // or "False". For example, code 42 gives "-copyId42". -mobile is True if the
                // target MAC starts with ADB@ or MTP@. -adb is True only when both target and
                // source start with ADB@.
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
                // Unlike cancel(), this message carries no oid or auth.
                sendMessage(message);
            } else{
                Log.i("onError","code != null && source != null");
                postToEventBus(new WebSocketError("exec"));
                // A notification is raised only when no activity is visible, because a visible
                // screen reacts to the posted event instead.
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

    @Override
    public void finishDownloading(){
        Log.i("WebsocketService","finishDownloading!");
        WebSocketStartCompletionEndEvent webSocketEvent = new WebSocketStartCompletionEndEvent();
        // Stage 1 checks the target and starts extraction, stage 2 does nothing here, and stage 3
        // reports the copy outcome. Any other stage skips straight to the end event.
        if(((POSApplication) getApplication()).getState().getCurrentStage() == 1)
        {
            MultimediaDevice target = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget();
            // In stage 1 the target must be non-null, because it is dereferenced without a check.
            if(target.isOld()) {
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
        } else if(((POSApplication) getApplication()).getState().getCurrentStage() == 2) {
        } else if(((POSApplication) getApplication()).getState().getCurrentStage() == 3) {
            MultimediaDevice target = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget();
            MultimediaDevice source = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource();
            int countFilesCopied = target.koCountFiles(source);
            int countFilesIns = target.okCountFiles();
            long totalCopiedSize = target.okSizeFiles();
            int countAppsCopied = target.koCountApps(source);
            int countAppsIns = target.okCountApps();
            // Finishing needs at least one countFilesIns and a countFilesCopied share under 5% of
            // both counts together. The float cast keeps 1/20 from becoming 0 in integer division.
            // For example, 100 and 4 give 4/104 ≈ 0.038, which reports "copyfinished", while 95
            // and 5 give exactly 0.05, which releases the code. The sum check keeps the
            // denominator nonzero.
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
        // The end event is posted in every stage, even right after a stage 1 "old" or "storage"
        // error event.
        postToEventBus(webSocketEvent);
        // As with errors, the finished notification is used only while no activity is visible.
        if(!POSApplication.getInstance().isActivityVisible())
            finishedNotification();
    }

    @Override
    public NetworkInfo getActiveNetworkInfo(){
        return Utils.getNetworInfo(this);
    }

    public boolean isConnected(){
        return (mState == ServiceStatus.AUTH);
    }

    public boolean isCanceling() {
        return mCanceling;
    }

    @Override
    public void onProgressUpdate(int progress, int total){
    }

    /**
     * The current test counts as ended only when every resource result is one of the six terminal
     * strings. A null result throws. Until it ends, nothing is sent.
     */
    public void nextTest(String name) {
        TestUnit testUnit = (TestUnit) ((POSApplication) getApplication()).getState().getTestingDevicesObj().getTestMap().get(name);
        boolean ended = true;
        Iterator it = testUnit.getResourceIds().entrySet().iterator();
        while(it.hasNext()) {
            // The map keys are the resource ids, and the values are not used.
            String id = ((Map.Entry<String, Integer>)it.next()).getKey();
            String result = testUnit.getResult(id);
            if(!(result.equals("OK") || result.equals("KO") || result.equals("NA")
                        || result.equals("NUEVO") || result.equals("USADO") || result.equals("ROTO"))) {
                ended = false;
            }
        }
        Log.i("WebsocketService","ended: " + ended);
        Log.i("WebsocketService"," unit.getNext(): " + testUnit.getNext());
        if(ended) {
            if(testUnit.getNext() != null) {
                ((POSApplication) getApplication()).getState().getTestingDevicesObj().setTest(testUnit.getNext());
                // The testing code must parse as a long, or this throws NumberFormatException.
                sendMessage(((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest().getCMD(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId(), Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode())));
            } else {
                // With no next test, the closing TEST message reports the run under the same code.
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

    private boolean mCanceling;                                     //Canceling status flag
    public enum ServiceStatus {
        DISCONNECTED, CONNECTED, AUTH,NOBOX
    }
    private ServiceStatus mState = ServiceStatus.DISCONNECTED;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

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
        // A cancelled java.util.Timer cannot be scheduled again, so a new one is needed.
        timerManage = new Timer();
        // The first run is immediate, then every 10 000 ms.
        timerManage.schedule(new KeepAliveTask(), 0L, 10000L);

        try {
            // On failure, dBuilder stays as it was, which is null on the first creation.
            dBuilder = dbFactory.newDocumentBuilder();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            // A channel keeps the sound and vibration it was first created with. The silent setup
            // therefore applies only under the _V2 ids, and the plain ids are removed if present.
            if (mNotificationManager.getNotificationChannel("POS_PROGRESS_CHANNEL_ID") != null) {
                mNotificationManager.deleteNotificationChannel("POS_PROGRESS_CHANNEL_ID");
            }
            NotificationChannel progressChannel = new NotificationChannel("POS_PROGRESS_CHANNEL_ID_V2",
                    "POS Progress Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            progressChannel.setSound(null, null);
            // With vibration enabled, a one-element pattern of 0 contains no vibration period.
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

        // These ids must match the channels created above, or notifications are not shown.
        mNotificationBuilder = new h_2.d_2(this, "POS_PROGRESS_CHANNEL_ID_V2");
        mNotificationBuilderApp = new h_2.d_2(this, "POS_CHANNEL_ID_V2");
        Intent notificationIntent = new Intent(this, NotificationActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and FLAG_UPDATE_CURRENT make every use share one PendingIntent.
        // FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mNotificationBuilder.i(getString(R.string.app_name));
        mNotificationBuilder.r(R.drawable.ic_stat_notify);
        mNotificationBuilder.j(0);
        mNotificationBuilder.s(null, 5);
        mNotificationBuilder.e(true);
        mNotificationBuilder.m(true);
        mNotificationBuilder.g(pendingIntent);
        mNotificationBuilder.n(false);

        mNotificationBuilderApp.j(0);
        mNotificationBuilderApp.r(R.drawable.ic_stat_notify);
        mNotificationBuilderApp.s(null, 5);
        mNotificationBuilderApp.e(false);
        mNotificationBuilderApp.m(true);
        mNotificationBuilderApp.q(false);
        mNotificationBuilderApp.o(0);
        mNotificationBuilderApp.g(pendingIntent);
        mNotificationBuilderApp.n(true);
        mNotificationBuilderApp.h(getString(R.string.touch_to_open));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("WebsocketService", "WSSDEB onDestroy()");
        // Resources are released before leaving the foreground.
        cleanResources();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The restart behaviour chosen by the base class is returned unchanged.
        int retValue = super.onStartCommand(intent, flags, startId);

        Log.i("WebsocketService","WSSDEB onStartCommand: " + retValue);

        // From API 33 the connected-device type is passed, and it must also be declared for this
        // service in the manifest. The id must be nonzero, and 4001 stays fixed so later updates
        // replace the same notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(4001, mNotificationBuilderApp.b());
        } else {
            startForeground(4001, mNotificationBuilderApp.b(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        }


        return retValue;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        Log.i("WebsocketService", "WSSDEB onTaskRemoved()");
        // Swiping the task away releases resources and stops the service instead of leaving it
        // running.
        cleanResources();
        stopSelf();
    }
    private final IBinder mBinder = new WebsocketServiceBinder();
}
