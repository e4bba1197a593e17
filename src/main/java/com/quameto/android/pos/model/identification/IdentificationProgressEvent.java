/*
 * Pairs a result string with an IdentificationProgressData payload; both stay null until set, and
 * nothing here checks them.
 */
package com.quameto.android.pos.model.identification;

public class IdentificationProgressEvent {

    String result;
    IdentificationProgressData data;

    public IdentificationProgressData getData() {
        return data;
    }

    public String getResult() {
        return result;
    }

    public void setData(IdentificationProgressData data) {
        this.data = data;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
