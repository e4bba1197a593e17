package com.quameto.android.pos.service;

import android.app.NotificationManager;
import android.app.Service;
import android.util.Log;

import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.model.backup.BackupProgressData;
import com.quameto.android.pos.model.websocket.Auth;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.model.websocket.OperationParam;
import com.quameto.android.pos.model.websocket.OperationResult;
import com.quameto.android.pos.service.data.CompletionParam;
import com.quameto.android.pos.service.data.WebSocketAdbWarningEvent;
import com.quameto.android.pos.service.data.WebSocketBackupAndroidDisconnectedEvent;
import com.quameto.android.pos.service.data.WebSocketBackupInstallSonEvent;
import com.quameto.android.pos.service.data.WebSocketBackupMiuiEvent;
import com.quameto.android.pos.service.data.WebSocketBackupPermissionsSonEvent;
import com.quameto.android.pos.service.data.WebSocketBackupSMSManagerEvent;
import com.quameto.android.pos.service.data.WebSocketResetCheckDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetClearEvent;
import com.quameto.android.pos.service.data.WebSocketResetDeletingContentEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndPrepareDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndResetDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndVerifyDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetIResetEvent;
import com.quameto.android.pos.service.data.WebSocketResetInstallSonEvent;
import com.quameto.android.pos.service.data.WebSocketResetPermissionsSonEvent;
import com.quameto.android.pos.service.data.WebSocketResetPrepareDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetStartEvent;
import com.quameto.android.pos.service.data.WebSocketResetUninstallEvent;
import com.quameto.android.pos.service.data.WebSocketRestoreEndEvent;
import com.quameto.android.pos.service.data.WebSocketRestoreStartEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.service.data.WebSocketTestingStartEvent;
import com.quameto.android.pos.service.data.WebSocketUsbPdDiscoverDeviceNewEvent;
import com.quameto.android.pos.service.data.WebSocketUsbPdEndDiscoverDeviceEvent;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import u.h_2;

import v1.e_2;
import v1.f_2;

/**
 * Service that turns websocket replies into event-bus events and sends update and info messages
 * back on behalf of the shared application state.
 */
public class WebsocketService extends Service implements StartCompletionCallback<String>{

    /**
     * Shared by all instances and must be set before onStartCompletion runs.
     */
    public static DocumentBuilder dBuilder;

    /**
     * Static, so every instance shares these two worker threads.
     */
    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, WebsocketService.sThreadFactory);

    public static final e_2 gson = new f_2().c().b();

    /**
     * Used as the auth code and pin on outgoing update messages.
     */
    private String current_code;
    private String current_pin;

    h_2.d_2 mNotificationBuilder;
    NotificationManager mNotificationManager;

    /**
     * Filled from the code and pin nodes of the last successful start-completion response.
     */
    private String resultid;
    private String resultpin;

    private void onProcessingResetEndDiscoverDeviceEvent(String androids, String idevices) {
        Log.i("WebsocketService", "androids: " + androids);
        Log.i("WebsocketService", "idevices: " + idevices);
        e_2 gson = WebsocketService.gson;
        // Both arguments are decoded as lists before their sizes are logged and passed on.
        List androidList = (List) gson.j(androids, new com.google.gson.reflect.a_2() {}.getType());
        List idevicesList = (List) gson.j(idevices, new com.google.gson.reflect.a_2() {}.getType());
        Log.i("WebsocketService", "androidList: " + androidList.size());
        Log.i("WebsocketService", "idevicesList: " + idevicesList.size());
        postToEventBus(new WebSocketResetEndDiscoverDeviceEvent(androidList, idevicesList));
    }

    private void onProcessingResetEndEvent(String id, String pin) {
        // Report the selected final customer / work batch to the server before finishing the reset
        if (((POSApplication) getApplication()).getSelectedFinal_Customer() != "-1"
                || ((POSApplication) getApplication()).getSelectedWork_Batch() != "-1") {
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
            // The reset code must be a decimal number. Otherwise parseLong throws, and nothing
            // here catches it, so the completion event below is not posted.
            result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getResetDevicesObj().getCode()));
            ArrayList<OperationParam> list = new ArrayList<>();
            // Only values other than the "-1" placeholder are added, so the list holds one or two
            // params.
            if (((POSApplication) getApplication()).getSelectedFinal_Customer() != "-1") {
                OperationParam param = new OperationParam();
                param.setName("finalclient.id");
                param.setValue(((POSApplication) getApplication()).getSelectedFinal_Customer());
                list.add(param);
            }
            if (((POSApplication) getApplication()).getSelectedWork_Batch() != "-1") {
                OperationParam param = new OperationParam();
                param.setName("workbatch.id");
                param.setValue(((POSApplication) getApplication()).getSelectedWork_Batch());
                list.add(param);
            }
            result.setParams(list);
            message.setResult(result);
            sendMessage(message);
        }
        // The completion result is posted whether or not an update message was sent.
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
        // A null step or an unrecognised step is ignored without posting anything.
        if (step != null) {
            if (step.equals("prepare")) {
                // With no source selected, the prepare step posts nothing.
                if (((POSApplication) getApplication()).getState().getResetDevicesObj().getSource() != null) {
                    WebSocketResetPrepareDeviceEvent event = (WebSocketResetPrepareDeviceEvent) gson.i(data,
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
                // With no source selected, the check step posts nothing.
                if (((POSApplication) getApplication()).getState().getResetDevicesObj().getSource() != null) {
                    WebSocketResetCheckDeviceEvent event = (WebSocketResetCheckDeviceEvent) gson.i(data,
                            WebSocketResetCheckDeviceEvent.class);
                    // Same rule as prepare: an id not starting with "APPLE" marks an Android
                    // device. For example, "XAPPLE1" gives true and "APPLE1" gives false.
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

    /**
     * The start of device discovery posts no event.
     */
    private void onProcessingResetStartDiscoverDeviceEvent() {}

    private void onProcessingResetStartEvent(String message, String data) {
        postToEventBus(new WebSocketResetStartEvent(message, data));
    }

    private void onProcessingRestoreStartEvent(String message, String data) {
        postToEventBus(new WebSocketRestoreStartEvent(message, data));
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
            // A ret of 0 is the only value that is parsed; any other value is reported as
            // errorserver.
            if (message.getRet() == 0L) {
                Log.i("onStartCompletion", "0");
                ArrayList list = new ArrayList<>();
                ByteArrayInputStream stream = new ByteArrayInputStream(message.getResponse().getBytes("UTF-8"));
                NodeList results = dBuilder.parse(stream).getElementsByTagName("result");
                // Build a form-encoded query from the code, pin, language and zone nodes of the response
                String query = "";
                for (int i = 0; i < results.getLength(); i++) {
                    NodeList childNodes = results.item(i).getChildNodes();
                    for (int j = 0; j < childNodes.getLength(); j++) {
                        Node node = childNodes.item(j);
                        // Only code, pin, language and zone nodes are used; other children are
                        // skipped. A node with no text has no first child, so reading its value
                        // throws and the catch below reports errorexecution.
                        if (node.getNodeName().equals("code") || node.getNodeName().equals("pin")
                                || node.getNodeName().equals("language") || node.getNodeName().equals("zone")) {
                            if (node.getNodeName().equals("pin")) {
                                // If several result elements carry a pin or code, the last one
                                // read wins.
                                resultpin = node.getFirstChild().getNodeValue();
                            } else if (node.getNodeName().equals("code")) {
                                resultid = node.getFirstChild().getNodeValue();
                            }
                            // Each matching node adds "name=value" to the query, joined by "&" in
                            // document order. For example, a code of 123 followed by a pin of 45
                            // gives "code=123&pin=45". Values are appended as they are, and the
                            // same pair is also added to the list as a string CompletionParam.
                            String prefix = query == "" ? "" : query + "&";
                            CompletionParam param = new CompletionParam();
                            param.setName(node.getNodeName());
                            param.setType("string");
                            param.setValue(node.getFirstChild().getNodeValue());
                            list.add(param);
                            query = prefix + node.getNodeName() + "=" + node.getFirstChild().getNodeValue();
                        }
                    }
                }
                // An empty query means the response had none of the expected nodes, which is
                // reported as errorcomm instead of starting the task.
                if (!query.equals("")) {
                    Log.i("onStartCompletion", "params: " + query);
                    // Advance to the next stage
                    if (((POSApplication) getApplication()).getState().getCurrentStage() == 0) {
                        ((POSApplication) getApplication()).getState().setCurrentStage(1);
                    } else if (((POSApplication) getApplication()).getState().getCurrentStage() == 1) {
                        ((POSApplication) getApplication()).getState().setCurrentStage(2);
                    } else if (((POSApplication) getApplication()).getState().getCurrentStage() == 2) {
                        ((POSApplication) getApplication()).getState().setCurrentStage(3);
                    }
                    Log.i("onStartCompletion", "mDownloadTask");
                    // The query is the task's only argument, and it runs on the shared two-thread
                    // pool.
                    new v_2(this).executeOnExecutor(DUAL_THREAD_EXECUTOR, new String[]{query});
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
            // Any exception in parsing or dispatch, including a null dBuilder or response, ends
            // here and is reported as errorexecution.
            e.printStackTrace();
            Log.i("onStartCompletion", "errorserver");
            onErrorProcess("errorexecution");
        }
    }

    private void onWarningEvent(String code, String data) {
        // Codes are compared as strings. A null code throws, and any other code is ignored.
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

    private void restoreInfoCallback(String progressJson, String completion, String androidResultAsync) {
        ((POSApplication) getApplication()).getState().setCurrentStage(22);
        BackupProgressData data = (BackupProgressData) gson.i(progressJson, BackupProgressData.class);
        postToEventBus(new WebSocketRestoreEndEvent(data, completion, androidResultAsync));
    }

    private void sendNotification() {
        // A fixed tag and an id of 0 make each call replace the same notification instead of
        // adding a new one.
        mNotificationManager.notify("com.quameto.android.pos.service.TAG_STATE_NOTIFICATION_ID", 0,
                mNotificationBuilder.b());
    }

    private void startTestingCallback(String code, String pin) {
        ((POSApplication) getApplication()).getState().getTestingDevicesObj().setCode(code);
        ((POSApplication) getApplication()).getState().getTestingDevicesObj().setPin("" + pin);
        if (((POSApplication) getApplication()).getSelectedWork_Batch() != "-1"
                || ((POSApplication) getApplication()).getSelectedFinal_Customer() != "-1") {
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
            // The testing code must parse as a long. This is also required by each info request
            // below.
            result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
            ArrayList<OperationParam> list = new ArrayList<>();
            // Here workbatch.id is added before finalclient.id, the reverse of the reset update.
            if (((POSApplication) getApplication()).getSelectedWork_Batch() != "-1") {
                OperationParam param = new OperationParam();
                param.setName("workbatch.id");
                param.setValue(((POSApplication) getApplication()).getSelectedWork_Batch());
                list.add(param);
            }
            if (((POSApplication) getApplication()).getSelectedFinal_Customer() != "-1") {
                OperationParam param = new OperationParam();
                param.setName("finalclient.id");
                param.setValue(((POSApplication) getApplication()).getSelectedFinal_Customer());
                list.add(param);
            }
            result.setParams(list);
            message.setResult(result);
            sendMessage(message);
        }
        // The start event is posted after any update message and before the device-info request.
        postToEventBus(new WebSocketTestingStartEvent());
        // Request the device info matching the kind of source being tested
        if (((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId().startsWith("ADB@")) {
            Message message = new Message();
            message.setType("COM");
            message.setName("TEST_ADB_INFO");
            // All three info requests target TestManagement and carry the source id as their
            // value.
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
            // Any source id without the ADB@ or STDUSB@ prefix is treated as an iDevice. A null
            // source throws before any request is sent.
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

}
