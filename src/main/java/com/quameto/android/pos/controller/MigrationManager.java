/*
 * Reads serialized socket Message objects from one accepted client connection, on the thread that
 * runs it, and forwards them to handler. The first NEW_CLIENT message that carries client data
 * identifies the peer: its NewClientData is stored with the socket's remote address, and the
 * manager itself is sent as MY_HANDLE. Later messages are stamped with the client's MAC and sent
 * as MESSAGE_READ. A check delayed by 30 seconds sends BAD_HANDSHAKE and closes the socket if no
 * client was identified by then. End of stream sends SOCKET_CLOSED, and refused classes send
 * BAD_FORMAT. When reading stops, the socket is closed and the writer's looper is quit.
 */
package com.quameto.android.pos.controller;

import android.os.Handler;
import android.util.Log;

import com.quameto.android.pos.model.socket.Message;
import com.quameto.android.pos.model.socket.NewClientData;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MigrationManager implements Runnable {

    private static final String TAG = "MigrationHandler";
    /**
     * The classes a peer's message may hold besides the socket model: the collections and
     * addresses of its fields. Any other class is refused as unknown before it is built.
     */
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
            "java.util.ArrayList", "java.util.Arrays$ArrayList", "java.util.LinkedList", "java.util.HashMap",
            "java.util.Collections$EmptyList", "java.util.Collections$SingletonList",
            "java.util.Collections$UnmodifiableRandomAccessList", "java.util.Collections$UnmodifiableList",
            "java.util.Collections$UnmodifiableCollection", "java.net.InetAddress", "java.net.Inet4Address",
            "java.net.Inet6Address", "[B", "java.lang.Number", "java.lang.Integer",
            "java.lang.Long", "java.lang.Boolean"));
    /**
     * Null until the handshake message arrives, so every client getter returns null before then.
     */
    private NewClientData client;
    private Handler handler;
    /**
     * Handler of the writer thread for this connection. It is not written to here; it is exposed
     * through getWriteHandler, and its looper is quit when run ends.
     */
    private Handler whandler;
    private ObjectInputStream iStream;
    private Socket socket;

    public MigrationManager(Socket socket, Handler handler, Handler whandler) {
        this.socket = socket;
        this.handler = handler;
        this.whandler = whandler;
    }

    /**
     * Runs on handler's thread 30 seconds after reading begins, and acts only if no client was
     * identified. Closing the socket makes the blocked readObject throw, and the loop then ends
     * through the isClosed check.
     */
    private void testClientTimeout() {
        if(client == null) {
            try {
                // Connection timeout
                handler.obtainMessage(WifiController.BAD_HANDSHAKE, null).sendToTarget();
                if(!socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public String getDeviceManufacturer() {
        if(client != null) {
            return client.getManufacturer();
        }
        return null;
    }

    public String getDeviceModel() {
        if(client != null) {
            return client.getModel();
        }
        return null;
    }
    public String getDeviceName() {
        if(client != null) {
            return client.getName();
        }
        return null;
    }

    public Handler getHandler() {
        return handler;
    }

    public InetAddress getIP() {
        if(client != null) {
            return client.getIp();
        }
        return null;
    }
    public String getMAC() {
        if(client != null) {
            return client.getMac();
        }
        return null;
    }

    public Socket getSocket() {
        return socket;
    }

    public Handler getWriteHandler() {
        return whandler;
    }

    @Override
    public void run() {

        try {
            // A class passes if its name lies under the package of Message, such as NewClientData,
            // or appears in ALLOWED. A class like java.util.Date fails with
            // ClassNotFoundException.
            iStream = new ObjectInputStream(socket.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // The trailing dot stops a sibling package whose name only begins with the
                    // same text from matching.
                    if (!desc.getName().startsWith(Message.class.getPackage().getName() + ".") && !ALLOWED.contains(desc.getName())) {
                        throw new ClassNotFoundException(desc.getName());
                    }
                    return super.resolveClass(desc);
                }
            };
            boolean valid = true;
            Log.i(TAG, "run() valid: " + valid);
            boolean first = true;
            // The ObjectInputStream constructor above blocks until it reads the peer's stream
            // header, so this timer starts only after that header has arrived.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i("onEventMainThread", "testClientTimeout");
                    testClientTimeout();
                }
            }, 30000);
            while(valid) {
                //Read From the InputStream
                try {
                    Message msg = (Message) iStream.readObject();
                    // A serialized null is skipped without changing the handshake state.
                    if(msg == null) {
                        Log.i(TAG, "Msg Receiv: null");
                        continue;
                    }
                    Log.i(TAG, "Msg Receiv: " + msg);
                    if(first) {
                        // First message is expected to be a NEW_CLIENT message type
                        if(msg.getType().equals("NEW_CLIENT")) {
                            if(msg.getClient_data() == null) {
                                Log.i(TAG, "Client DATA NULL!");
                                continue;
                            }
                            client = msg.getClient_data();
                            first = false;
                            // The socket's remote address replaces any IP the peer put in its
                            // client data.
                            if(socket.getInetAddress() != null) {
                                client.setIp(socket.getInetAddress());
                            }
                            Log.i(TAG, "getIp() " + client.getIp());
                            Log.i(TAG, "getMac() " + client.getMac());
                            Log.i(TAG, "getManufacturer() " + client.getManufacturer());
                            Log.i(TAG, "getModel() " + client.getModel());
                            Log.i(TAG, "getName() " + client.getName());
                            // Notify the handler of the new client
                            handler.obtainMessage(WifiController.MY_HANDLE, this).sendToTarget();
                        }
                    } else {
                        Log.i(TAG, "NOT first message!");
                        // Message received
                        msg.setMac(getMAC());
                        // Stamping the MAC lets the receiver of the message tell which client sent
                        // it.
                        handler.obtainMessage(WifiController.MESSAGE_READ, msg).sendToTarget();

                    }

                } catch (IOException e) {
                    Log.e(TAG, "disconnected", e);
                    // A socket closed elsewhere, for example by the timeout check, ends the loop
                    // without a message. End of stream closes the socket and sends SOCKET_CLOSED
                    // with the client's MAC. Any other IOException ends the loop without a
                    // message.
                    if(socket.isClosed()) {
                        break;
                    }
                    if(e instanceof EOFException) {
                        socket.close();
                        Message msg = new Message();
                        msg.setMac(this.getMAC());
                        // Connection failed
                        handler.obtainMessage(WifiController.SOCKET_CLOSED, msg).sendToTarget();
                        break;
                    }
                    break;
                } catch (ClassNotFoundException e) {
                    // After a refused class the loop keeps reading, unless the socket is already
                    // closed.
                    Log.e(TAG, "ClassNotFoundException", e);
                    if(socket.isClosed()) {
                        break;
                    }
                    // The message carries only the MAC, which identifies the client whose data was
                    // refused.
                    Message msg = new Message();
                    msg.setMac(this.getMAC());
                    // Invalid data
                    handler.obtainMessage(WifiController.BAD_FORMAT, msg).sendToTarget();

                }

            }
        } catch (IOException e) {
            // Reached when creating the stream fails; no message is sent to handler.
            e.printStackTrace();
        } finally {
            try {
                // Runs however the loop ends, so the socket and the writer thread's looper are
                // both released.
                if(!socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The writer thread started for this connection ends with its reader.
            whandler.getLooper().quitSafely();
        }
    }

}
