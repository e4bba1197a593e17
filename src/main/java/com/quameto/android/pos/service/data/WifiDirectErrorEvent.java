/*
 * An error event in the WifiDirectEvent family that holds a category string, a message and a
 * string map of extra details; all three can be replaced after construction through the setters.
 */
package com.quameto.android.pos.service.data;

import java.util.HashMap;
import java.util.Map;

public class WifiDirectErrorEvent extends WifiDirectEvent {

    /**
     * These are the expected values for the type field, but the constructor and setType accept any
     * string, so nothing limits type to this set.
     */
    public static final String  NOT_SUPPORTED = "NOT_SUPPORTED";
    public static final String  CONNECT = "CONNECT";
    public static final String  TIMEOUT = "TIMEOUT";
    public static final String  DISCONNECTED = "DISCONNECTED";
    public static final String  NOT_STARTED = "NOT_STARTED";
    public static final String  BAD_FORMAT = "BAD_FORMAT";
    public static final String  COM = "COM";
    public static final String  P2P = "P2P";
    public static final String  PROCESS = "PROCESS";
    public static final String  PEERS = "PEERS";

    /**
     * Starts as an empty HashMap so callers can add entries at once. getParams hands out this same
     * map rather than a copy, and setParams swaps in whatever map it is given.
     */
    Map<String,String> params = new HashMap<>();
    String type;
    String msg;

    public WifiDirectErrorEvent(String type, String msg) {
        this.type = type;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getType() {
        return type;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setType(String type) {
        this.type = type;
    }
}
