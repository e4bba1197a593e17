/*
 * Acts as the callback of a writer thread's Handler and sends socket Message objects to one client
 * over an ObjectOutputStream. SEND_MESSAGE messages carry the Message in obj, which is written and
 * flushed on that thread. Other codes are consumed without action. A failed write sends
 * SOCKET_CLOSED with no payload to mHandler.
 */
package com.quameto.android.pos.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.quameto.android.pos.model.socket.NewClientData;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class MigrationManagerWriter implements Handler.Callback {

    private static final String TAG = "MigrationWriter";
    /**
     * Set only through setClient; getMAC returns null until then.
     */
    private NewClientData client;
    private Handler mHandler;
    private ObjectOutputStream oStream;
    private Socket socket;

    public MigrationManagerWriter(Socket socket, Handler handler) {
        this.socket = socket;
        this.mHandler = handler;
        try {
            Log.i(TAG, "New MigrationManagerWriter");
            // ObjectOutputStream writes its stream header here, which the peer's ObjectInputStream
            // constructor waits for. If creation fails, oStream stays null, and each later write
            // falls into the general catch and sends SOCKET_CLOSED.
            oStream = new ObjectOutputStream(this.socket.getOutputStream());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public String getMAC() {
        if(client != null) {
            return client.getMac();
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.i(TAG, "handleMessage: " + msg);
        switch (msg.what) {
            case WifiController.SEND_MESSAGE: //Message to send to the client
                com.quameto.android.pos.model.socket.Message message =
                        (com.quameto.android.pos.model.socket.Message) msg.obj;
                Log.i(TAG,
                        "Looper.myLooper() == Looper.mainLooper() 2 : "
                                + (Looper.myLooper() == Looper.getMainLooper()));
                write(message);

                break;

            default: //If the flag does not match with any of the other flags
                break;
        }
        // Returning true for every code means the Handler's own handleMessage never runs.
        return true;
    }

    public void setClient(NewClientData client) {
        this.client = client;
    }

    public void write(com.quameto.android.pos.model.socket.Message message) {
        try {
            Log.i(TAG, "WRITE");
            oStream.writeObject(message);
            // Flushing pushes the object to the socket now instead of leaving it buffered.
            oStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "Exception during write", e);
            // Connection failed
            mHandler.obtainMessage(WifiController.SOCKET_CLOSED, null).sendToTarget();
        } catch (Exception ex) {
            // Connection failed
            mHandler.obtainMessage(WifiController.SOCKET_CLOSED, null).sendToTarget();
        }
    }
}
