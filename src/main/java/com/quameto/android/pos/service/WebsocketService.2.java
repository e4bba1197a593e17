package com.quameto.android.pos.service;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.model.KemykoBox;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.model.websocket.SonBox;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketIdentificationSaveInfoDone;
import com.quameto.android.pos.service.data.WebSocketKemykoBoxListEvent;
import com.quameto.android.pos.service.data.WebSocketMessage;
import com.quameto.android.pos.utils.GenericConfig;

import g2.HandshakeStatusLine;
import g2.WebSocket;
import g2.WebSocketAdapter;
import g2.WebSocketException;
import g2.WebSocketFactory;
import g2.WebSocketFrame;
import g2.WebSocketState;
import g2.OpeningHandshakeException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import javax.net.ssl.SSLContext;

import u.NotificationCompat;

import v1.Gson;
import v1.GsonBuilder;

/**
 * Background service that keeps one websocket to the box relay, reconnects it on its own, and
 * turns incoming messages into event-bus posts, application state and notifications.
 */
public class WebsocketService extends Service implements StartCompletionCallback<String>{
    
    NotificationCompat.Builder mNotificationBuilder;

    /**
     * Uid of the last message handled, eight characters long. "00000000" means none yet in this
     * session.
     */
    private String last_message_processed = "00000000";

	/**
	 * One lenient parser is shared by every message.
	 */
	public static final Gson gson = new GsonBuilder().setLenient().create();

    private final WebSocketFactory factory = new WebSocketFactory();

    private WebSocket ws;

    /**
     * Becomes false after the first successful connect result.
     */
    private boolean first_connect = true;

    /**
     * DISCONNECTED means no open socket. CONNECTED means the socket is open but not attached to a
     * box. AUTH means attached to a box. NOBOX means the relay reported that no box is available.
     */
    public enum ServiceStatus { DISCONNECTED,CONNECTED,AUTH,NOBOX}
    
    private String wsusername;

    private String wspass;

    private String current_code;

    private String current_pin;

    private String box_agent;

    private boolean off_grid = false;

    private ServiceStatus mState = ServiceStatus.DISCONNECTED;

    private synchronized void connectWebSocket() {
        // A socket that is still handshaking is left alone, so a timer retry cannot start a second
        // handshake. The method is synchronized because timer threads and socket callbacks both
        // call it.
        if ( ws != null && ws.getState()== WebSocketState.CONNECTING) return;

        try {
            SSLContext context;
            context = SSLContext.getInstance("TLS");
            // Null arguments select the platform default key managers, trust managers and random
            // source.
            context.init(null, null, null);
            factory.setSSLContext(context);

            Log.i("WebsocketService","connectWebSocket!");
            // Without credentials, any open socket is closed and dropped. Its disconnect callback
            // schedules a retry, and that retry lands here again with ws null, so the retry chain
            // ends.
            if (wspass ==null || wsusername == null) {

                if (ws != null && ws.isOpen()) {
                    mState = ServiceStatus.DISCONNECTED;
                    ws.disconnect();
                }
                ws = null;
            } else {
                Log.i("WebsocketService","connectWebSocket 1");
                if (ws!=null) Log.i("WebsocketService","ws.getState(): "+ws.getState());
                // Only a missing or CLOSED socket is replaced. A CREATED socket is reused and
                // connected below. A CLOSING socket is neither replaced nor connected, and the
                // next attempt comes from its disconnect callback.
                if (ws ==null || ws.getState()==WebSocketState.CLOSED) {
                    Log.i("createSocket","new");
                    URI serverUri = URI.create("wss://box-relay.example/relay/box/websocket/pos");
                    Log.i("WebsocketService","createSocket URL: "+serverUri.toString());

                    // Connection timeout of 5000 ms.
                    ws = new WebSocketFactory().createSocket(serverUri, 5000);
                    ws.addHeader("User-Agent", GenericConfig.USER_AGENT);
                    Log.i("connectWebSocket", "credencials: " + wsusername);
                    // Credentials are attached before connect, so they go with the opening
                    // handshake.
                    ws.setUserInfo(wsusername, wspass);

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
                            // schedules another attempt after 5 seconds. connectWebSocket then
                            // decides whether to rebuild.
                            Log.i("onDisconnected", "" + closedByServer);
                            mState = ServiceStatus.DISCONNECTED;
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

                        // After a reconnect, a remembered code and pin are sent again so the
                        // session re-attaches to the same box. The status request is sent after
                        // that.
                        public void onConnected(WebSocket websocket, Map<String, List<String>> headers)
                                throws Exception {
                            mState = ServiceStatus.CONNECTED;
                            Log.i("onConnected", "" + headers);
                            if (current_code!=null && current_pin!=null) {
                                authWCode(current_code, current_pin);
                            }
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

                            Message m = gson.fromJson(str, Message.class);
                            // Every uid in the received chain is acknowledged in one CONFIRM chain
                            // of the same order and length, all carrying the head's auth, before
                            // any message is processed. For example, received uids A then B then C
                            // give confirmations A then B then C.
                            if (m.isConfirmation()) {

                                Message mConf;
                                Message mConfAcum;
                                mConf = new Message();
                                mConf.setAuth(m.getAuth());
                                mConf.setType("CONFIRM");
                                mConf.setClient("CAJITAclient");
                                mConf.setUid(m.getUid());

                                mConfAcum = mConf;
                                Message currentM = m;
                                while (currentM.getNext() != null) {
                                    currentM = currentM.getNext();
                                    Message nextConf = new Message();
                                    nextConf.setAuth(m.getAuth());
                                    nextConf.setType("CONFIRM");
                                    nextConf.setClient("CAJITAclient");
                                    nextConf.setUid(currentM.getUid());
                                    mConfAcum.setNext(nextConf);
                                    mConfAcum = nextConf;
                                }
                                sendMessage(mConf);
                            }

                            boolean isFirstMessage = true;
                            // The head message is handled first, then each next link. Because this
                            // is a do-while, a continue jumps to the loop condition, so a skipped
                            // message still moves the loop on to the next link.
                            do {
                                if (! isFirstMessage) {
                                    m = m.getNext();
                                }
                                isFirstMessage = false;
                                // confirmations already processed are skipped
                                if (m.isConfirmation() && m.getUid().length() == 8 && m.getUid().compareTo(last_message_processed) <= 0) {
                                    continue;
                                } else if (m.getUid().length() == 8)  {
                                    last_message_processed = m.getUid();
                                }

                                if (m.getType() != null && m.getType().equals("MANAGE") ) {
                                    if (m.getName() != null && m.getName().equals("disconnect")) {
                                        disconnect(true);
                                        WebSocketDisconnect e = new WebSocketDisconnect();
                                        postToEventBus(e);
                                    }
                                } else if (m.getType() != null && m.getType().equals("INFO") ) {
                                    if (m.getName() != null && m.getName().equals("LIST")) {
                                        List<SonBox> boxes = m.getSonList();

                                        Collection<KemykoBox> kBoxes = new ArrayList<KemykoBox>();

                                        SharedPreferences sharedPref = getSharedPreferences("KEMYKOBOX_AUTH", Context.MODE_PRIVATE);
                                        Set<String> ids_user_stored_ids = sharedPref.getStringSet("KEMYKOBOX_LIST", null);

                                        // The list is copied because Android requires that the set
                                        // returned by getStringSet is not modified. Stored entries
                                        // have the form "code:pin". Every entry matched by a live
                                        // box is removed, so what remains after the loop are boxes
                                        // the relay no longer reports.
                                        Collection<String> ids_user_stored = new ArrayList<String>();
                                        if (ids_user_stored_ids != null) {
                                            ids_user_stored.addAll(ids_user_stored_ids);
                                        }

                                        Iterator<SonBox> i  = boxes.iterator();
                                        // Reset before every list, so off_grid is true only when
                                        // the box this service is attached to reports OFF_GRID in
                                        // this list.
                                        off_grid = false;
                                        while (i.hasNext()) {
                                            SonBox sonBox = i.next();
                                            Log.i("WebsocketService", "WebsocketService.this.isConnected(): "+WebsocketService.this.isConnected());
                                            Log.i("WebsocketService", "WebsocketService.this.current_code: "+WebsocketService.this.current_code);
                                            Log.i("WebsocketService", "box.getCode(): "+sonBox.getCode());

                                            if (ids_user_stored.contains(sonBox.getCode()+":"+sonBox.getPin())) {
                                                ids_user_stored.remove(sonBox.getCode()+":"+sonBox.getPin());
                                            }

                                            KemykoBox newBox = new KemykoBox();
                                            newBox.setCode(sonBox.getCode());
                                            // The update state is checked first, so an updated box
                                            // gets status 3 even if a client holds it. Otherwise a
                                            // held box gets 4 when it is the one this service is
                                            // attached to and 2 when it is held by someone else. A
                                            // box with no client gets 0 when off grid and 1
                                            // otherwise.
                                            if (sonBox.getUpdate_state().equals("ALL_UPDATED") || sonBox.getUpdate_state().equals("SYSTEM_UPDATED")) {
                                                newBox.setStatus(3);
                                            } else if (sonBox.hasClient()) {
                                                if (WebsocketService.this.isConnected() && WebsocketService.this.current_code!=null && WebsocketService.this.current_code.equals(sonBox.getCode())) {
                                                    newBox.setStatus(4);
                                                } else {
                                                    newBox.setStatus(2);
                                                }
                                            } else {
                                                if (sonBox.getState() != null && sonBox.getState().equals("OFF_GRID")) {
                                                    newBox.setStatus(0);
                                                } else {
                                                    newBox.setStatus(1);
                                                }
                                            }

                                            // Connect status is 0 only when the socket is
                                            // connected, this box is the current code, and the
                                            // stored disconnected flag is false. The flag defaults
                                            // to true, so a missing key counts as disconnected.
                                            if (! WebsocketService.this.isConnected() || WebsocketService.this.current_code==null || !WebsocketService.this.current_code.equals(sonBox.getCode())) {
                                                newBox.setConnect_status(1);
                                            } else if ( ! sharedPref.getBoolean("KEMYKOBOX_DISCONNECTED", true)) {
                                                if (sonBox.getState().equals("OFF_GRID")) {
                                                    off_grid = true;
                                                }
                                                newBox.setConnect_status(0);
                                            } else {
                                                newBox.setConnect_status(1);
                                            }


                                            newBox.setRunning_status(sonBox.getState());
                                            newBox.setRunning_status_desc(sonBox.getState_desc());
                                            newBox.setPin(sonBox.getPin());
                                            newBox.setUserAgent(sonBox.getUserAgent());
                                            newBox.setAddr(sonBox.getAddr());

                                            Log.i("WebsocketService", "newBox: " + newBox);
                                            kBoxes.add(newBox);
                                        }

                                        for (String code: ids_user_stored) {
                                            // An entry "X:Y" gives code X and pin Y. These
                                            // leftover boxes are always shown with status 0 and
                                            // connect status 1, and placeholder text is used for
                                            // the fields the relay did not send.
                                            String[] parts = code.split(":");
                                            KemykoBox offLineBox = new KemykoBox();
                                            offLineBox.setCode(parts[0]);
                                            offLineBox.setStatus(0);
                                            offLineBox.setConnect_status(1);
                                            offLineBox.setRunning_status("-");
                                            offLineBox.setRunning_status_desc("-");
                                            offLineBox.setPin(parts[1]);
                                            offLineBox.setUserAgent("-");
                                            offLineBox.setAddr("-");
                                            kBoxes.add(offLineBox);
                                        }

                                        // The list is stored in application state before the event
                                        // is posted, so listeners that react to the event read the
                                        // new list.
                                        POSApplication application = (POSApplication) getApplication();
                                        application.getState().setKkoboxes(kBoxes);

                                        WebSocketKemykoBoxListEvent event = new WebSocketKemykoBoxListEvent();
                                        postToEventBus(event);

                                    }
                                } else if (m.getType() != null && m.getType().equals("CONN") ) {
                                    if (m.getName() != null && m.getName().equals("result")) {
                                        // A connect result starts a new session, so the repeat
                                        // filter resets and the new session's uids are not judged
                                        // against the old ones.
                                        last_message_processed = "00000000";

                                        if (m.getValue() != null && m.getValue().equals("ok")) {
                                            if (m.getArgv0Para() != null) {
                                                box_agent = m.getArgv0Para();
                                            }

                                            // Only a successful connect result moves the state to
                                            // AUTH and ends the first connect.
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
                                        // Only the fallback branch clears the code and pin. After
                                        // "ok" or "son_not_connected" they are kept, so a
                                        // reconnect still tries the same box.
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
                                    WebSocketIdentificationSaveInfoDone e = new WebSocketIdentificationSaveInfoDone();
                                    postToEventBus(e);

                                } else if (m.getType() != null && m.getType().equals("ERROR") ) {
                                    if (m.getName() != null && m.getName().equals("forbidden")) {
                                        // A forbidden error leaves the socket usable but not
                                        // attached, so the state goes back to CONNECTED. Session,
                                        // not_connected and busy errors all move the state to
                                        // NOBOX.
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
                                    } else if (m.getName().equals("RESET_RESET") || m.getName().equals("RESET_COM") || m.getName().equals("RESET_PREPARE") || m.getName().equals("RESET_CHECK") || m.getName().equals("RESET_VERIFY") || m.getName().equals("RESET_CMD")) {
                                        // Reset and demo failures keep the state at AUTH, so the
                                        // box stays attached. A notification is raised only when
                                        // no activity is visible.
                                        mState = ServiceStatus.AUTH;
                                        WebSocketError e = new WebSocketError(m.getName());
                                        postToEventBus(e);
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
                                    if (m.getName() != null && m.getName().equals("GRADE")) {
                                        gradingCallback(m.getArgv0Para(),m.getArgv1Para());
                                    }
                                } else if (m.getType() != null && m.getType().equals("COM") ) {

                                    Message response = (new WebSocketMessage(m)).getMessage();

                                    // Only COM replies named ProcessEvent or StartCompletion are
                                    // acted on. Other replies are dropped.
                                    if (response.getType().equals("COM")) {
                                        if (response.getName().equals("ProcessEvent")) {
                                            try {
                                                // The req id chooses the handler by range: 50-62,
                                                // 180-192, 70-79, 100-120 and 500-599. Everything
                                                // else goes to the generic handler. The ranges do
                                                // not overlap, so their order does not matter. A
                                                // non-numeric req, or an exception thrown by any
                                                // handler, is reported as "errorexecution".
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

                if (ws != null) {
                    // connect runs on its own thread so the caller, which may be a socket callback
                    // or a timer, is not held up by the handshake. Only a socket still in CREATED
                    // state is connected.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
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
                                HandshakeStatusLine sl = e.getResponse();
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

}
