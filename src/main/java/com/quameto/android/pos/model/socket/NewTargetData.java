package com.quameto.android.pos.model.socket;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Where the target phone listens for the source: its address and port.
 */
public class NewTargetData implements Serializable {

    InetAddress addr;
    int port;

    public InetAddress getAddr() {
        return addr;
    }

    public int getPort() {
        return port;
    }

    public void setAddr(InetAddress addr) {
        this.addr = addr;
    }
}
