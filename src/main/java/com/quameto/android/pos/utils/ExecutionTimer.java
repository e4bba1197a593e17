package com.quameto.android.pos.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stopwatch that adds up the time between each start() and the stop() after it. It is Parcelable
 * so a running measure survives the activity being recreated.
 */
public class ExecutionTimer implements Parcelable {

    private long acumulatedTime = 0L;
    /**
     * Start of the running period, or 0 while stopped.
     */
    private long startTime = 0L;

    public ExecutionTimer() {
    }

    protected ExecutionTimer(Parcel in) {
        acumulatedTime = in.readLong();
        startTime = in.readLong();
    }

    public void start() {
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
    }

    public void stop() {
        if (startTime != 0L) {
            acumulatedTime += System.currentTimeMillis() - startTime;
            startTime = 0L;
        }
    }

    /**
     * Milliseconds measured so far, the running period included.
     */
    public Long getAcumulatedTime() {
        if (startTime != 0L) {
            return acumulatedTime + (System.currentTimeMillis() - startTime);
        }
        return acumulatedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(acumulatedTime);
        dest.writeLong(startTime);
    }

    public static final Creator<ExecutionTimer> CREATOR = new Creator<ExecutionTimer>() {
        @Override
        public ExecutionTimer createFromParcel(Parcel in) {
            return new ExecutionTimer(in);
        }

        @Override
        public ExecutionTimer[] newArray(int size) {
            return new ExecutionTimer[size];
        }
    };
}
