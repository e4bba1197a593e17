/*
 * Field-less WifiDirectEvent subtype; receivers match on its type alone.
 */
package com.quameto.android.pos.service.data;

public class WifiDirectScanUpdateEvent extends WifiDirectEvent {

}
