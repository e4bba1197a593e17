/*
 * A retained, headless fragment that emails a report for a code and PIN through PosClient. The
 * caller sets the code and PIN with setCode and setPin, then calls sendReportEmail. The result
 * comes back through mReportEmailResponseCallback into mInternalCallbacks, which only forwards
 * each event to the currently attached activity.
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

public class TestingDeviceTask extends Fragment {
    public static final String TAG = "TestingDeviceTask";

    private String mCode;
    private String mPin;
    private Date mExpires;

    /**
     * Points to the host activity between onAttach and onDetach; null otherwise.
     */
    private TaskCallbacks mCallbacks;
    private Exception mError;
    private int mState;
    private PosClient mPosClient;

    //Task States
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVATED = 1;

    /**
     * Attaches an empty argument Bundle; nothing is read from it here.
     */
    public static TestingDeviceTask newInstance() {
        TestingDeviceTask fragment = new TestingDeviceTask();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the code
     */
    public String getCode() {
        return mCode;
    }

    /**
     * Returns the stored error
     */
    public Exception getError() {
        return mError;
    }

    /**
     * Returns the PIN
     */
    public String getPin() {
        return mPin;
    }

    /**
     * Returns the internal state
     */
    public int getState() {
        return mState;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement TaskCallbacks.
        mCallbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Preserve across rotation
        setRetainInstance(true);
        // Stays STATE_IDLE; sending a report does not change it.
        mState = STATE_IDLE;
        mPosClient = PosClient.getInstance(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
    /**
     * Uses whatever mCode and mPin hold at call time, which is null if setCode or setPin was never
     * called. The operation is always set to "reset". onReportEmailSending fires after the request
     * has been handed to the client, and mPosClient must already be set by onCreate.
     */
    public void sendReportEmail(String emailAddress) {
        Log.i("sendReportEmail", "sendReportEmail: " + mCode + ":" + emailAddress + ":");

        ReportEmailRequest request = new ReportEmailRequest(mCode, mPin, emailAddress);
        request.setOperation("reset");
        mPosClient.sendReportEmail(request, mReportEmailResponseCallback);
        mInternalCallbacks.onReportEmailSending();
    }

    private final Callback<ReportEmailResponse> mReportEmailResponseCallback = new Callback<ReportEmailResponse>() {

        @Override
        public void success(ReportEmailResponse response, Response responseObject) {

            mInternalCallbacks.onReportEmailSent();
        }

        @Override
        public void failure(RetrofitError error) {
            Log.e("ReportEmailResponse", "Error: " + error.getMessage());
            mInternalCallbacks.onReportEmailError(error);
        }
    };

    public void setCode(String code) {
        mCode = code;
    }
    public void setPin(String pin) {
        mPin = pin;
    }

    /**
     * Unlike a state-keeping task, these callbacks store nothing, so events that arrive while no
     * activity is attached are lost.
     */
    private final TaskCallbacks mInternalCallbacks = new TaskCallbacks() {

        @Override
        public void onReportEmailError(Exception e) {
            // Prints the stack trace before forwarding, whether or not an activity is attached.
            e.printStackTrace();
            if (mCallbacks != null) {
                mCallbacks.onReportEmailError(e);
            }
        }

        @Override
        public void onReportEmailSending() {
            if (mCallbacks != null) {
                mCallbacks.onReportEmailSending();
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
     * The host activity must implement this interface to receive the send lifecycle.
     */
    public interface TaskCallbacks {
        public void onReportEmailSending();
        public void onReportEmailSent();
        public void onReportEmailError(Exception e);
    }




}
