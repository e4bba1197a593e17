/*
 * Accepts client connections on WifiController.SERVER_PORT in a loop. Each connection gets a
 * writer thread driven by MigrationManagerWriter and a reader thread running MigrationManager, and
 * both report to the shared handler. interrupt closes the server socket, so the blocked accept
 * throws and run ends.
 */
package com.quameto.android.pos.controller;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class POSSocketHandler extends Thread {

    private static final String TAG = "POSSocketHandler";
    private Handler handler;
    ServerSocket socket = null;

    /**
     * The port is bound at construction. A failure is logged and rethrown, so no handler object
     * exists without a bound socket.
     */
    public POSSocketHandler(Handler handler) throws IOException {
        try {
            socket = new ServerSocket(WifiController.SERVER_PORT);
            this.handler = handler;
            Log.d("GroupOwnerSocketHandler", "Socket Started");
        } catch(IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // A blocking operation. Each new connection gets a writer thread
                // and a reader thread.
                Socket client = socket.accept();

                HandlerThread writeThread = new HandlerThread("ClientMigrationManagerWriter");
                // The thread is started before its looper is taken, because getLooper waits until
                // a started thread has prepared its looper.
                writeThread.start();

                Handler writeHandler = new Handler(writeThread.getLooper(), new MigrationManagerWriter(client, handler));

                MigrationManager manager = new MigrationManager(client, handler, writeHandler);

                HandlerThread handlerThread = new HandlerThread("MigrationManager");
                handlerThread.start();
                new Handler(handlerThread.getLooper()).post(manager);
                // quitSafely lets the already posted manager run to completion and then stops the
                // looper, so this thread ends when the connection's read loop returns.
                handlerThread.quitSafely();
                Log.d(TAG, "Launching the I/O handler");

            }
        } catch (IOException e) {
            // Any IOException, including the one caused by close in interrupt, stops accepting.
            // Connections already accepted keep their own threads.
            try {
                if (socket != null && !socket.isClosed())
                    socket.close();
            } catch (IOException ioe) {
                // ignored
            }
            e.printStackTrace();
        }

    }
}
