package com.quameto.android.pos.model.device;

/**
 * A device as a box search lists it.
 */
public class ADevice {
}
