package com.quameto.android.pos.model.socket;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Phone that joined the migration socket, as it describes itself in NEW_CLIENT. ip is set
 * from the socket by the receiver.
 */
public class NewClientData implements Serializable {

    InetAddress ip;
    String mac;
    String manufacturer;
    String model;
    String name;

    public InetAddress getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public void setIp(InetAddress ip) {
        this.ip = ip;
    }
}
