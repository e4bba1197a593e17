/*
 * Common base for the WifiDirect event classes; it adds nothing to BaseEvent.
 */
package com.quameto.android.pos.service.data;

public class WifiDirectEvent extends BaseEvent {

}
