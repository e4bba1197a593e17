/*
 * The parent of the WebSocket event types; it adds nothing beyond BaseEvent's UUID.
 */
package com.quameto.android.pos.service.data;

public class WebSocketEvent  extends BaseEvent{

}
