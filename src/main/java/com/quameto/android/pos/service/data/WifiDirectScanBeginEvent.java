/*
 * Field-less WifiDirectEvent subtype; listeners tell it apart by class.
 */
package com.quameto.android.pos.service.data;

public class WifiDirectScanBeginEvent extends WifiDirectEvent {

}
