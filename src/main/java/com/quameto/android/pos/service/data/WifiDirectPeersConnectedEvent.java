/*
 * Field-less WifiDirectEvent subtype, identified only by its class.
 */
package com.quameto.android.pos.service.data;

public class WifiDirectPeersConnectedEvent extends WifiDirectEvent {

}
