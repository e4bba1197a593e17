/*
 * A WebSocket event with no payload, carrying only its type and inherited UUID.
 */
package com.quameto.android.pos.service.data;

public class WebSocketTestingStartEvent extends WebSocketEvent {

}
