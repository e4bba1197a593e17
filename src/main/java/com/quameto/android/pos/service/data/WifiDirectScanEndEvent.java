/*
 * Field-less WifiDirectEvent subtype that carries no data beyond its class.
 */
package com.quameto.android.pos.service.data;

public class WifiDirectScanEndEvent extends WifiDirectEvent {

}
