package com.quameto.android.pos.service;
import android.app.Service;
import android.util.Log;

import com.google.gson.reflect.a_2;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.model.websocket.Auth;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.model.websocket.OperationParam;
import com.quameto.android.pos.model.websocket.OperationResult;
import com.quameto.android.pos.service.data.WebSocketIOSDemoCheckDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndCheckDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndPrepareDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndResetDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndVerifyDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoIResetEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoPrepareDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoStartEvent;
import com.quameto.android.pos.service.data.WebSocketIdentificationEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketLoadContactEventByRefEvent;
import com.quameto.android.pos.service.data.WebSocketLoadFileEventByRefEvent;
import com.quameto.android.pos.service.data.WebSocketProgressMessageEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndCheckDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import java.util.ArrayList;
import java.util.List;

import u.h_2;

import v1.e_2;
import v1.f_2;

public class WebsocketService extends Service implements StartCompletionCallback<String> {

    /**
     * Shared by every instance. All JSON parsing in this class goes through this one object.
     */
    public static final e_2 gson = new f_2()
            .c()
            .b();

    // current credential
    private String current_code;
    /**
     * Both values are copied into the Auth of each IOSDEMO_UPDATE message.
     */
    private String current_pin;

    h_2.d_2 mNotificationBuilder;

    /**
     * Takes no arguments from the message; code 60 only signals that the check step ended.
     */
    private void onProcessingResetEndCheckDeviceEvent() {
        postToEventBus(new WebSocketResetEndCheckDeviceEvent());
    }

    /**
     * Handles the reset flow, codes 50 to 62. A null req is ignored.
     */
    private void onProcessingKkoboxEvent(Message message) {
        String req = message.getReq();
        if (req == null) {
            return;
        }
        // A non-numeric req throws NumberFormatException here; only a null req is screened out
        // above. Codes not listed, such as 55 and 57, fall to default and are ignored.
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
                // A notification is raised only while no activity is visible. Code 53 uses the
                // done string and passes false as the last argument to p; every other reset code
                // uses the in-progress string and passes true.
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset);
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, true);
                    sendNotification();
                }
                break;
            case 53:
                onProcessingResetEndEvent(message.getArgv0Para(), message.getArgv1Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset_done);
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, false);
                    sendNotification();
                }
                break;
            case 54:
                onProcessingResetProcessEvent(message.getArgv0Para(), message.getArgv1Para(), message.getArgv2Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset);
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, true);
                    sendNotification();
                }
                break;

            case 59:
                onProcessingResetEndPrepareDeviceEvent(message.getArgv0Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset);
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, true);
                    sendNotification();
                }
                break;
            case 60:
                onProcessingResetEndCheckDeviceEvent();
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset);
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, true);
                    sendNotification();
                }
                break;
            case 61:
                onProcessingResetEndResetDeviceEvent();
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset);
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, true);
                    sendNotification();
                }
                break;
            case 62:
                onProcessingResetEndVerifyDeviceEvent();
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_reset);
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, true);
                    sendNotification();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles identification codes. No notification is raised for any of them.
     */
    private void onProcessingKkoboxInfoEvent(Message message) {
        String req = message.getReq();
        if (req == null) {
            return;
        }
        // Identification codes run from 70 to 78, with gaps. Unlisted codes are dropped, and a
        // non-numeric req throws as in the reset handler.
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
        // Each of the three strings is parsed on its own. The lists are logged by size and handed
        // to the event in the order android, idevice, io.
        List androidList = WebsocketService.gson.j(androids, new a_2() {}.getType());
        List idevicesList = WebsocketService.gson.j(idevices, new a_2() {}.getType());
        List iodevicesList = WebsocketService.gson.j(iodevices, new a_2() {}.getType());
        Log.i("WebsocketService", "androidList: " +  androidList.size());
        Log.i("WebsocketService", "idevicesList: " + idevicesList.size());
        Log.i("WebsocketService", "IOdevicesList: " + iodevicesList.size());
        postToEventBus(new WebSocketIdentificationEndDiscoverDeviceEvent(androidList, idevicesList, iodevicesList));
    }

    private void onProcessingIOSDemoStartDiscoverDeviceEvent() {
    }

    /**
     * Same parsing as the identification handler, minus the io device list.
     */
    private void onProcessingIOSDemoEndDiscoverDeviceEvent(String androids, String idevices) {
        Log.i("WebsocketService", "androids: " + androids);
        Log.i("WebsocketService", "idevices: " + idevices);
        List androidList = WebsocketService.gson.j(androids, new a_2() {}.getType());
        List idevicesList = WebsocketService.gson.j(idevices, new a_2() {}.getType());
        Log.i("WebsocketService", "androidList: " +  androidList.size());
        Log.i("WebsocketService", "idevicesList: " + idevicesList.size());
        postToEventBus(new WebSocketIOSDemoEndDiscoverDeviceEvent(androidList, idevicesList));
    }

    private void onProcessingIOSDemoStartEvent(String progress, String message) {
        postToEventBus(new WebSocketIOSDemoStartEvent(progress, message));
    }

    /**
     * "-1" means nothing is selected. The update goes out if either value is selected, and each
     * parameter is added only for its own selection.
     */
    private void onProcessingIOSDemoEndEvent(String progress, String message) {
        // if a final customer or work batch is selected, report the result to the server
        if(!"-1".equals(((POSApplication) getApplication()).getSelectedFinal_Customer()) || !"-1".equals(((POSApplication) getApplication()).getSelectedWork_Batch())){
            Message m = new Message();
            Auth a = new Auth();
            a.setCode(current_code);
            a.setPin(current_pin);
            m.setAuth(a);
            m.setType("SERVICE");
            m.setName("IOSDEMO_UPDATE");
            // The message is built afresh on each call and authenticated with the credential held
            // in current_code and current_pin.
            m.setID(-1L);
            m.setClient("CAJITAclient");
            OperationResult opr = new OperationResult();
            // The device code must parse as a long; a non-numeric code throws before anything is
            // sent.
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
        // The completion event is posted whether or not the update was sent. When it was sent,
        // sendMessage runs first.
        postToEventBus(new WebSocketStartCompletionResultEvent("ok", progress, message));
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

    /**
     * Handles the iOS demo flow. A null req is ignored.
     */
    private void onProcessingIOSDemoKkoboxEvent(Message message) {
        String req = message.getReq();
        if (req == null) {
            return;
        }
        // iOS demo codes run from 180 to 192. As in the reset handler, 183 is the only code that
        // shows the done string and passes false.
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
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, true);
                    sendNotification();
                }
                break;
            case 182:
                onProcessingIOSDemoStartEvent(message.getArgv0Para(), message.getArgv1Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_iosdemo);
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, true);
                    sendNotification();
                }
                break;
            case 183:
                onProcessingIOSDemoEndEvent(message.getArgv0Para(), message.getArgv1Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_iosdemo_done);
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, false);
                    sendNotification();
                }
                break;

            case 189:
                onProcessingIOSDemoEndPrepareDeviceEvent(message.getArgv0Para());
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_iosdemo);
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, true);
                    sendNotification();
                }
                break;
            case 190:
                onProcessingIOSDemoEndCheckDeviceEvent();
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_iosdemo);
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, true);
                    sendNotification();
                }
                break;
            case 191:
                onProcessingIOSDemoEndResetDeviceEvent();
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_iosdemo);
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, true);
                    sendNotification();
                }
                break;
            case 192:
                onProcessingIOSDemoEndVerifyDeviceEvent();
                if (!POSApplication.getInstance().isActivityVisible()) {
                    final String app_name = getString(R.string.notification_iosdemo);
                    mNotificationBuilder.h(app_name);
                    mNotificationBuilder.p(0, 0, true);
                    sendNotification();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepare and check messages are parsed into their own event types. Phase, downloading and
     * progress messages are wrapped unparsed.
     */
    private void onProcessingIOSDemoProcessEvent(String progress, String message, String status) {
        // A null progress, or any value other than the five handled here, posts nothing.
        if(progress != null){
            if(progress.equals("prepare")){
                // With no source device selected, prepare and check events are dropped rather than
                // posted.
                if(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource() != null){
                    WebSocketIOSDemoPrepareDeviceEvent webSocketIOSDemoPrepareDeviceEvent = gson.i(message, WebSocketIOSDemoPrepareDeviceEvent.class);
                    // Android is set to true whenever the source id does not start with "APPLE".
                    // An id that only contains "APPLE" further in still counts as Android.
                    if(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource().getId().indexOf("APPLE") != 0){
                        webSocketIOSDemoPrepareDeviceEvent.setAndroid(true);
                    } else {
                        webSocketIOSDemoPrepareDeviceEvent.setAndroid(false);
                    }
                    postToEventBus(webSocketIOSDemoPrepareDeviceEvent);
                }
            }else if(progress.equals("check")){
                if(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource() != null){
                    WebSocketIOSDemoCheckDeviceEvent webSocketIOSDemoCheckDeviceEvent = gson.i(message, WebSocketIOSDemoCheckDeviceEvent.class);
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

    /**
     * The progress text event is always posted. Only the notification depends on stage and
     * visibility.
     */
    private void onProcessingProgressMessageEvent(String text) {
        postToEventBus(new WebSocketProgressMessageEvent(text));
        // A notification is shown only for stages 0, 1 and 2, and only while no activity is
        // visible. The title is the same for all three stages; only the info line changes, each
        // formatted with 3.
        if (!POSApplication.getInstance().isActivityVisible() && (((POSApplication) getApplication()).getState().getCurrentStage() == 0 || ((POSApplication) getApplication()).getState().getCurrentStage() == 1 || ((POSApplication) getApplication()).getState().getCurrentStage() == 2)) {
            String app_name = "";
            String app_info = "";
            if (((POSApplication) getApplication()).getState().getCurrentStage() == 0) {
                app_name = getString(R.string.notification_mm_step3);
                app_info = getString(R.string.mm_step1, 3);
            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == 1) {
                app_name = getString(R.string.notification_mm_step3);
                app_info = getString(R.string.mm_step2_1, 3);
            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == 2) {
                app_name = getString(R.string.notification_mm_step3);
                app_info = getString(R.string.mm_step3_1, 3);
            }
            mNotificationBuilder.h(app_name);
            mNotificationBuilder.u(app_info);
            mNotificationBuilder.p(0, 0, true);
            sendNotification();
        }
    }

    private void onProcessingLoadContactEventByRef(String request, String id) {
        postToEventBus(new WebSocketLoadContactEventByRefEvent(request, id));
    }

    // Tracks copy progress of files and apps while the copy stage is running
    private void onProcessingLoadFileEventByRef(String id, String arg0, String arg1, String arg2, String arg3) {
        // Built before the switch so arg3 can be read from it. The same object is posted at the
        // end.
        WebSocketLoadFileEventByRefEvent message = new WebSocketLoadFileEventByRefEvent(id, arg0, arg1, arg2, arg3);

        // Switching on a String throws NullPointerException if id is null.
        switch (id) {
            case "1":
                // The start time is stamped only in stage 2 and only before any file bytes are
                // counted. A later "1" event therefore does not restart the timer.
                if (((POSApplication) getApplication()).getState().getCurrentStage() == 2 && ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles() == 0L) {
                    ((POSApplication) getApplication()).getState().getUsbDevicesObj().setStartTime(System.currentTimeMillis());
                }
                break;
            case "2":
                // Entries whose name contains ".appapk" are counted as apps. arg3 must parse as an
                // int, or this throws.
                if (arg0.indexOf(".appapk") > -1) {
                    ((POSApplication) getApplication()).getState().getUsbDevicesObj().setTotalCopiedApps(((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedApps() + Integer.parseInt(message.getArg3()));
                    ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumAppsCopied(((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumAppsCopied() + 1);
                }
                break;
            case "11":
                // Only stage 2 counts here. The four generated contact, SMS, call log and calendar
                // files are left out of both the totals and the notification.
                if (((POSApplication) getApplication()).getState().getCurrentStage() == 2 && arg0.indexOf("adb_generated_contactfile_matmat.vcf") <= -1 && arg0.indexOf("adb_generated_smsfile_matmat.sms") <= -1 && arg0.indexOf("adb_generated_calllogfile_matmat.calllog") <= -1 && arg0.indexOf("adb_generated_calendarfile_matmat.calendar") <= -1) {
                    // App packages are skipped because they are already counted under id "2". They
                    // still refresh the notification below.
                    if (arg0.indexOf(".appapk") <= -1) {

                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setTotalCopiedFiles(((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles() + Integer.parseInt(message.getArg3()));
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumFilesCopied(((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumFilesCopied() + 1);

                    }
                    if (!POSApplication.getInstance().isActivityVisible()) {
                        final String app_name = getString(R.string.notification_mm_step3);
                        mNotificationBuilder.h(app_name);
                        mNotificationBuilder.u(getString(R.string.mm_step3_1, 3));
                        if (((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalSize() > 0L) {
                            // Copied bytes times 100 over total size, computed in long before the
                            // int cast. For example, 1,536 copied of 6,144 gives 153,600 / 6,144 =
                            // 25. The check above keeps a zero total from dividing.
                            int current = (int) (((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles() * 100L / ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalSize());
                            mNotificationBuilder.p(100, current, false);
                        } else {
                            // With no known total size, the notification falls back to the same
                            // call the other stages use.
                            mNotificationBuilder.p(0, 0, true);
                        }
                        sendNotification();
                    }
                }
                break;
            default:
                break;
        }

        // Posted for every id, including ones the switch ignores, and only after the counters
        // above have been updated.
        postToEventBus(message);
    }

}
