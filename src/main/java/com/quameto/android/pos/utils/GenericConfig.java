package com.quameto.android.pos.utils;

/**
 * Settings shared by the connections to the box relay and the completion server.
 */
public final class GenericConfig {

    /**
     * User-Agent header of the websocket handshake and the completion request.
     */
    public static final String USER_AGENT = "CAJITAclient";

    private GenericConfig() {
    }
}
