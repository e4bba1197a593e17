/*
 * Sends a report email flagged as a reset operation for a code and pin supplied through setters,
 * as a retained fragment with no view. sendReportEmail builds the request from mCode and mPin,
 * hands it to PosClient with the Retrofit callback and reports sending. The Retrofit callback
 * routes the result through mInternalCallbacks, which forwards to the attached activity only when
 * one is attached. setCode and setPin must be called before sending, since the request is built
 * from whatever they last stored.
 */
package com.quameto.android.pos.task;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.quameto.android.pos.webservice.PosClient;
import com.quameto.android.pos.webservice.request.ReportEmailRequest;
import com.quameto.android.pos.webservice.response.ReportEmailResponse;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class IOSDemoDeviceTask extends Fragment {
    public static final String TAG = "IOSDemoDeviceTask";

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVATED = 1;

    private TaskCallbacks mCallbacks;

    private int mState;
    private PosClient mPosClient;
    private String mCode;
    private String mPin;
    private Date mExpires;
    private Exception mError;


    private final Callback<ReportEmailResponse> mReportEmailResponseCallback = new Callback<ReportEmailResponse>() {

        @Override
        public void success(ReportEmailResponse reportEmailResponse, Response response) {
            mInternalCallbacks.onReportEmailSent();
        }

        @Override
        public void failure(RetrofitError error) {
            Log.e("ReportEmailResponse", "Error: " + error.getMessage());
            mInternalCallbacks.onReportEmailError(error);
        }
    };

    private final TaskCallbacks mInternalCallbacks = new TaskCallbacks() {

        @Override
        public void onReportEmailSending() {
            if (mCallbacks != null) {
                mCallbacks.onReportEmailSending();
            }
        }

        @Override
        public void onReportEmailError(Exception error) {
            error.printStackTrace();

            if (mCallbacks != null) {
                mCallbacks.onReportEmailError(error);
            }
        }

        @Override
        public void onReportEmailSent() {
            if (mCallbacks != null) {
                mCallbacks.onReportEmailSent();
            }
        }
    };

    /**
     * The arguments Bundle is left empty; onCreate reads nothing from it.
     */
    public static IOSDemoDeviceTask newInstance() {
        IOSDemoDeviceTask fragment = new IOSDemoDeviceTask();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public void setPin(String pin) {
        this.mPin = pin;
    }

    public String getCode() {
        return mCode;
    }

    public Exception getError() {
        return mError;
    }

    public String getPin() {
        return mPin;
    }

    public int getState() {
        return mState;
    }

    /**
     * No state check runs here, so the request can be sent whenever the fragment has been created.
     */
    public void sendReportEmail(String emailTo) {
        Log.i("sendReportEmail", "sendReportEmail: " + mCode + ":" + emailTo + ":");
        ReportEmailRequest reportEmailRequest = new ReportEmailRequest(mCode, mPin, emailTo);
        // Marks the request as a reset; the report request in GenerateCodeTask does not set an
        // operation.
        reportEmailRequest.setOperation("reset");
        mPosClient.sendReportEmail(reportEmailRequest, mReportEmailResponseCallback);
        mInternalCallbacks.onReportEmailSending();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity must implement this TaskCallbacks, otherwise the cast throws
        // ClassCastException.
        mCallbacks = (TaskCallbacks)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the code, pin and a pending request survive activity recreation.
        setRetainInstance(true);

        mState = STATE_IDLE;

        mPosClient = PosClient.getInstance(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, responses are still handled but not forwarded, because each internal
        // callback checks for null.
        mCallbacks = null;
    }

    public interface TaskCallbacks {
        void onReportEmailSending();
        void onReportEmailError(Exception error);
        void onReportEmailSent();
    }
}
