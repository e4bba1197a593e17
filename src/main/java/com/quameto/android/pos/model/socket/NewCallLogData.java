/*
 * Serializable record of one call-log entry: phone number, type code, date and duration, kept with
 * plain accessors.
 */
package com.quameto.android.pos.model.socket;

import java.io.Serializable;

public class NewCallLogData implements Serializable {
    /**
     * Date and duration are stored as long values and the type as an int, exactly as given; no
     * units or code checks are applied here.
     */
    private long callDate;
    private long callDuration;
    private int callType;
    private String phNumber;

    public long getCallDate() {
        return callDate;
    }

    public long getCallDuration() {
        return callDuration;
    }

    public int getCallType() {
        return callType;
    }

    public String getPhNumber() {
        return phNumber;
    }

    public void setCallDate(long callDate) {
        this.callDate = callDate;
    }

    public void setCallDuration(long callDuration) {
        this.callDuration = callDuration;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setPhNumber(String phNumber) {
        this.phNumber = phNumber;
    }
}
