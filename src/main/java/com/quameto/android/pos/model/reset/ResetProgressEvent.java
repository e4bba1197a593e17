/*
 * Pairs a result string with a ResetProgressData payload, using plain getters and setters and no
 * validation.
 */
package com.quameto.android.pos.model.reset;

public class ResetProgressEvent {

    public ResetProgressData getData() {
        return data;
    }

    public String getResult() {
        return result;
    }

    public void setData(ResetProgressData data) {
        this.data = data;
    }

    public void setResult(String result) {
        this.result = result;
    }

    ResetProgressData data;
    String result;
}
