package com.quameto.android.pos.service;
import android.app.Service;
import android.util.Log;

import com.google.gson.reflect.a_2;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.model.backup.BackupProgressEvent;
import com.quameto.android.pos.model.device.ADevice;
import com.quameto.android.pos.model.testing.TestUnit;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.service.data.WebSocketBackupADBInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBackupEndSourceDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBackupEndTargetDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBackupMassInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBackupProcessEvent;
import com.quameto.android.pos.service.data.WebSocketBackupStartEvent;
import com.quameto.android.pos.service.data.WebSocketBeginDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBeginProgressEvent;
import com.quameto.android.pos.service.data.WebSocketBeginWaitEvent;
import com.quameto.android.pos.service.data.WebSocketDiscoverDeviceNewEvent;
import com.quameto.android.pos.service.data.WebSocketEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketEndProgressEvent;
import com.quameto.android.pos.service.data.WebSocketEndWaitEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketTestingDeviceUnitResultEvent;
import com.quameto.android.pos.service.data.WebSocketTestingEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketTestingWarningEvent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import v1.e_2;
import v1.f_2;

/**
 * Turns incoming websocket Messages into updates of the POSApplication state and events on the
 * event bus. Top-level codes are dispatched as integers in onProcessingEvent, and backup sub-codes
 * are matched as strings in onProcessingBackupEvent.
 */
public class WebsocketService extends Service implements StartCompletionCallback<String> {

    /**
     * Sub-codes are compared as strings, so "02" matches none of them. Numeric arguments go
     * through Long.parseLong, and a null or non-numeric one throws before the event at the end is
     * posted. Codes 2 and 16 accumulate, so loads of 1000 and then 2500 leave a current load of
     * 3500. Code 4 sets the total and restarts the load at 0. Code 15 sets stage 21 and then 25,
     * so 25 is what remains. Codes 6 and 17 take the count from argv0, the size from argv1, the Ko
     * count from argv2 and the Ko size from argv3.
     */
    private void onProcessingBackupEvent(String req, String argv0, String argv1, String argv2, String argv3){
        // req must be non-null, or this call throws.
        if (req.equals("2")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setCurrentLoadSize(((POSApplication)getApplication()).getState().getBackupDevicesObj().getCurrentLoadSize()+ Long.parseLong(argv0));
        } else
        if (req.equals("3")){
            ((POSApplication)getApplication()).getState().setCurrentStage(18);
        } else
        if (req.equals("4")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalMMSize(Long.parseLong(argv0));
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setCurrentLoadSize(0 );
        } else
        if (req.equals("5")){
            ((POSApplication)getApplication()).getState().setCurrentStage(23);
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
            ((POSApplication)getApplication()).getState().setCurrentStage(26);
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalContactsSize(0);
        } else
        if (req.equals("13")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalContactsSize(Long.parseLong(argv0));
        } else
        if (req.equals("14")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupContactsResult(false);
        } else
        if (req.equals("15")){
            ((POSApplication)getApplication()).getState().setCurrentStage(21);
            ((POSApplication)getApplication()).getState().setCurrentStage(25);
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
            ((POSApplication)getApplication()).getState().setCurrentStage(24);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalContactsSize(0);
        } else
        if (req.equals("20")){
            ((POSApplication)getApplication()).getState().setCurrentStage(28);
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
            ((POSApplication)getApplication()).getState().setCurrentStage(29);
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
            ((POSApplication)getApplication()).getState().setCurrentStage(30);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalSMSSize(0);
        } else
        if (req.equals("30")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalSMSSize(Long.parseLong(argv0));
        } else
        if (req.equals("31")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupSMSResult(false);
        } else
        if (req.equals("32")){
            ((POSApplication)getApplication()).getState().setCurrentStage(31);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalllogSize(0);
        } else
        if (req.equals("34")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalllogSize(Long.parseLong(argv0));
        } else
        if (req.equals("35")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupCalllogResult(false);
        } else
        if (req.equals("36")){
            ((POSApplication)getApplication()).getState().setCurrentStage(32);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalSMSSize(0);
        } else
        if (req.equals("38")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalSMSSize(Long.parseLong(argv0));
        } else
        if (req.equals("39")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupSMSResult(false);
        } else
        if (req.equals("40")){
            ((POSApplication)getApplication()).getState().setCurrentStage(33);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalllogSize(0);
        } else
        if (req.equals("42")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalllogSize(Long.parseLong(argv0));
        } else
        if (req.equals("43")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupCalllogResult(false);
        } else
        if (req.equals("44")){
            ((POSApplication)getApplication()).getState().setCurrentStage(34);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalendarSize(0);
        } else
        if (req.equals("46")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalendarSize(Long.parseLong(argv0));
        } else
        if (req.equals("47")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupCalendarResult(false);
        } else
        if (req.equals("48")){
            ((POSApplication)getApplication()).getState().setCurrentStage(35);
        ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalendarSize(0);
        } else
        if (req.equals("50")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setTotalCalendarSize(Long.parseLong(argv0));
        } else
        if (req.equals("51")){
            ((POSApplication)getApplication()).getState().getBackupDevicesObj().setBackupCalendarResult(false);
        }
        // This is posted for every sub-code, including ones with no branch above. It comes after
        // the state update, so subscribers see the new totals and stage.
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
        // The event is posted only when the parsed object and its result are non-null and the
        // result equals "ok" exactly, case included. Anything else, including a null result,
        // becomes a "process" error.
        BackupProgressEvent evt = gson.i(argv0, BackupProgressEvent.class);
        if (evt != null && evt.getResult() != null && evt.getResult().equals("ok")){
            postToEventBus(new WebSocketBackupADBInfoDeviceEvent(evt.getData()));
        } else {
            postToEventBus(new WebSocketError("process"));
        }
    }

    private void onProcessingDeviceBackupMassInfoEnd(String argv0){
        BackupProgressEvent evt = gson.i(argv0, BackupProgressEvent.class);
        // The same "ok" rule as the ADB info handler applies, with a "process" error otherwise.
        if (evt != null && evt.getResult() != null && evt.getResult().equals("ok")){
            postToEventBus(new WebSocketBackupMassInfoDeviceEvent(evt.getData()));
        } else {
            postToEventBus(new WebSocketError("process"));
        }
    }

    private void onProcessingDeviceBackupSourceSearchEnd(String argv0){
            Log.i("WebsocketService","androids: "+argv0);
            // The empty body makes an anonymous subclass, so the type argument ArrayList<ADevice>
            // stays in its generic superclass despite erasure.
            Type listType = new a_2<ArrayList<ADevice>>() {}.getType();
            List<ADevice> androidList = gson.j(argv0, listType);
            // A null list here throws before the event is posted.
            Log.i("WebsocketService","androidList: "+androidList.size());
            postToEventBus(new WebSocketBackupEndSourceDiscoverDeviceEvent(androidList));
    }

    private void onProcessingDeviceBackupTargetSearchEnd(String argv0){
        Log.i("WebsocketService","masses: "+argv0);
        Type listType = new a_2<ArrayList<ADevice>>() {}.getType();
        List<ADevice> massesList = gson.j(argv0, listType);
        // A null list here throws before the event is posted.
        Log.i("WebsocketService","massesList: "+massesList.size());
        postToEventBus(new WebSocketBackupEndTargetDiscoverDeviceEvent(massesList));
    }

    private void onProcessingDeviceTestingDevicesSearchEnd(String argv0,String argv1){
        Log.i("WebsocketService","androids: "+argv0);
        Type listType = new a_2<ArrayList<ADevice>>() {}.getType();
        List<ADevice> androidList = gson.j(argv0, listType);
        // A null list here throws before the event is posted.
        Log.i("WebsocketService","androidList: "+androidList.size());
        postToEventBus(new WebSocketTestingEndDiscoverDeviceEvent(androidList,null));
    }

    private void onProcessingDeviceTestingDevicesWarningEvent(String argv0,String argv1){
        postToEventBus(new WebSocketTestingWarningEvent(argv0, argv1));
    }

    private void onProcessingDeviceTestingUnitTestEndEvent(String argv0,String argv1){
        Log.i("WebsocketService",argv0+" : "+argv1);
        // argv0 must name a unit already in the test map. A null unit here makes the getJson()
        // call below throw before any event is posted.
        TestUnit testUnit = (TestUnit) ((POSApplication)getApplication()).getState().getTestingDevicesObj().getTestMap().get(argv0);
        if (testUnit.getJson() != null) {
            Log.i("WebsocketService", testUnit.getJson() + ":" + testUnit.getJson().isVibratingConfirmation);
        }
        // The flag reads as (box version below "1.1-R089" && source id starts with "APPLE@") ||
        // source id starts with "STDUSB", because && binds tighter than ||. So an STDUSB source
        // sets it whatever the version. The version is the text after the last "/" of getBox(), or
        // the whole string when there is no "/". It is compared character by character, not
        // numerically. For example, "dev/1.1-R075" gives "1.1-R075", which sorts below "1.1-R089"
        // because '7' < '8'. The source must be non-null here.
        boolean warning_quek = (getBox().substring(getBox().lastIndexOf("/")+1).compareTo("1.1-R089")<0) && ((POSApplication)getApplication()).getState().getTestingDevicesObj().getSource().getId().startsWith("APPLE@") || ((POSApplication)getApplication()).getState().getTestingDevicesObj().getSource().getId().indexOf("STDUSB") == 0;
        // This is the same source test as warning_quek without the version check, so for APPLE@
        // sources it is true on every box version.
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
            // The stored result is replaced only when no guard above matches. Every guard needs an
            // existing json, so the first result for a unit is always stored. VIBRATION and
            // SPEAKER read the isUser... field when warning_quek is set and the plain field
            // otherwise. FLASH is guarded only when warning_quek is clear. WIFI and BLUETOOTH
            // depend on warn_cameras. ESTETICS and ACCESSORIES are kept whatever the flags.
            testUnit.setJson(gson.i(argv1, TestUnit.UnitResult.class));
        }
        // This is posted after the stored json is settled, so subscribers read the kept or new
        // result. It also comes before nextTest, so they see this unit's result before the next
        // test is started.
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

    private void onProcessingEvent(Message package_){
        String req = package_.getReq();
        if (req!=null) {
            // A null req is skipped above, but a non-numeric one throws here, and that is not
            // caught in this method. Unknown codes fall to default and do nothing.
            switch (Integer.parseInt(req)) {
                case 6:
                           // Only codes 6, 3, 10 and 11 swallow exceptions from their handler.
                           // Exceptions in every other branch reach the caller.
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
                           onProcessingBeginWaitEvent(package_.getArgv0Para(),
                                                      package_.getArgv1Para());
                           break;
                case 3:
                           try {
                               onProcessingBeginProgressEvent(package_.getArgv0Para(),
                                                              package_.getArgv1Para());
                           } catch (Exception e) {
                               // ignored
                           }
                           break;
                case 4:
                           onProcessingProgressMessageEvent(package_.getArgv0Para());
                           break;
                case 80:
                           onProcessingWarningEvent(package_.getArgv0Para(),
                                                    package_.getArgv1Para(),
                                                    package_.getArgv2Para());
                           break;
                case 10:
                           try {
                               onProcessingDiscoverDeviceNewEvent(package_.getArgv0Para(),
                                                                  package_.getArgv1Para(),
                                                                  package_.getArgv2Para());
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
                            onProcessingUsbPdDiscoverDeviceNewEvent(package_.getArgv0Para(),
                                                                    package_.getArgv1Para(),
                                                                    package_.getArgv2Para(),
                                                                    package_.getArgv3Para(),
                                                                    package_.getArgv4Para(),
                                                                    package_.getArgv5Para(),
                                                                    package_.getArgv6Para(),
                                                                    package_.getArgv7Para());
                           break;
                case 42:
                            onProcessingUsbPdEndDiscoverDeviceEvent();
                           break;
                case 12:
                            onProcessingLoadFileEventByRef(package_.getArgv0Para(),
                                                           package_.getArgv1Para(),
                                                           package_.getArgv2Para(),
                                                           package_.getArgv3Para(),
                                                           package_.getArgv4Para());
                           break;
                case 90:
                            onProcessingLoadContactEventByRef(package_.getArgv0Para(),
                                                           package_.getArgv1Para());
                           break;
                default:
                           break;
            }
        }
    }

    public static final e_2 gson;

    static {
        // Built once when the class loads and shared by every handler in this service.
        gson = new f_2().c().b();
    }
}
