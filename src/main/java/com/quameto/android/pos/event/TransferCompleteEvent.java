/*
 * Bundles the outcome of a device transfer: the earlier source-selection event with its scan
 * statistics, the received vCard strings and the transfer time in seconds. The constructor stores
 * each argument as given, and the getters return those same references.
 */
package com.quameto.android.pos.event;

import java.util.ArrayList;

/**
 * <p>
 * This event describes a completed device transfer: the selected source, the received vCards
 * and the time spent transferring.
 * </p>
 */
public class TransferCompleteEvent {

    private Long mSecondsSpentTransfering;
    /**
     * The getter returns this same list, so any change made through it shows up in this event.
     */
    private ArrayList<String> mBluetoothDeviceVcards;
    private SourceDeviceSelectedEvent mSourceSelectedEvent;

    public TransferCompleteEvent(SourceDeviceSelectedEvent pSourceSelectedEvent,
                                 ArrayList<String> pBluetoothDeviceVcards,
                                 Long pSecondsSpentTransfering) {
        this.mSecondsSpentTransfering = pSecondsSpentTransfering;
        this.mSourceSelectedEvent = pSourceSelectedEvent;
        this.mBluetoothDeviceVcards = pBluetoothDeviceVcards;
    }

    public ArrayList<String> getBluetoothDeviceVcards() {
        return mBluetoothDeviceVcards;
    }

    public Long getSecondsSpentTransfering() {
        return mSecondsSpentTransfering;
    }

    public SourceDeviceSelectedEvent getSourceSelectedEvent() {
        return mSourceSelectedEvent;
    }
}
