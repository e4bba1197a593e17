/*
 * Pairs a result string with an IOSDemoProgressData payload; both remain null until their setters
 * run.
 */
package com.quameto.android.pos.model.iosdemo;

public class IOSDemoProgressEvent {

    String result;
    IOSDemoProgressData data;

    public IOSDemoProgressData getData() {
        return data;
    }

    public String getResult() {
        return result;
    }

    public void setData(IOSDemoProgressData data) {
        this.data = data;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
