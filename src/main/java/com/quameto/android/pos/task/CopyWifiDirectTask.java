/*
 * A retained fragment that sends a report-email request with operation "mm" via the shared
 * PosClient and forwards progress to its host activity. The host sets the code and PIN and then
 * calls sendReportEmail. The request is passed to PosClient along with a Retrofit callback, and
 * every result is routed through mInternalCallbacks. That relay notifies the activity only while
 * one is attached. Since the instance survives configuration changes, a late result reaches the
 * most recently attached activity, and a result arriving with no activity attached is discarded.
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

public class CopyWifiDirectTask extends Fragment {

    public static final String TAG = "CopyWifiDirectTask";
    /**
     * These are the possible getState values; onCreate starts each instance at STATE_IDLE.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVATED = 1;
    /**
     * Holds the host activity from onAttach. It is null before attaching and after onDetach, which
     * the relay in mInternalCallbacks guards against.
     */
    private TaskCallbacks mCallbacks;
    private int mState;
    private String mCode;
    private String mPin;
    private Exception mError;
    private Date mExpires;
    /**
     * Filled in onCreate and dereferenced by sendReportEmail, so requests can only be sent once
     * the fragment exists in the fragment manager.
     */
    private PosClient mPosClient;

    /**
     * Returns an instance with an empty argument Bundle. The code and PIN are supplied afterwards
     * through setCode and setPin.
     */
    public static CopyWifiDirectTask newInstance() {
        CopyWifiDirectTask fragment = new CopyWifiDirectTask();

        // Set arguments
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Must remain a public no-argument constructor because fragments are recreated reflectively by
     * the framework.
     */
    public CopyWifiDirectTask() {
        // Required empty public constructor
    }

    /**
     * The host activity must implement this. A sendReportEmail call produces Sending at once, and
     * Sent or Error later when Retrofit delivers the outcome.
     */
    public static interface TaskCallbacks {
        public void onReportEmailSending();
        public void onReportEmailSent();
        public void onReportEmailError(Exception error);
    }

    /***********************************************
     * Getters
     ***********************************************/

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

    /***********************************************
     * Lifecycle methods
     ***********************************************/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the activity lacks TaskCallbacks. Since the fragment is
        // retained, this reruns for each new activity after rotation and redirects later results
        // there.
        mCallbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes
        setRetainInstance(true);

        // Initialize state
        mState = STATE_IDLE;

        // onAttach has already run at this point, so getActivity returns the host.
        mPosClient = PosClient.getInstance(getActivity());

    }

    /**
     * This is also called on configuration changes, leaving the retained fragment temporarily
     * without a listener.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Stop callbacks to the activity attached to
        mCallbacks = null;
    }

    /**********************************************
     * Asynchronous methods
     **********************************************/

    public void sendReportEmail(String email) {

        Log.i("sendReportEmail", "sendReportEmail: " + mCode + ":" + email + ":");

        // Reads mCode and mPin as they are now, so both setters must be called before this method
        // or the request carries nulls.
        ReportEmailRequest request = new ReportEmailRequest(mCode, mPin, email);
        // Uses the same "mm" operation as CopyMultimediaTask, so the two classes build identical
        // requests.
        request.setOperation("mm");

        // Asynchronous dispatch. The Sending notice that follows is sent immediately, not upon a
        // server reply.
        mPosClient.sendReportEmail(request, mReportEmailResponseCallback);

        // Notify
        mInternalCallbacks.onReportEmailSending();

    }

    /***********************************************
     * Callback handlers
     ***********************************************/

    private final Callback<ReportEmailResponse> mReportEmailResponseCallback =
            new Callback<ReportEmailResponse>() {

                // The response body and raw Response are not examined; reaching here is enough to
                // report the email as sent.
                public void onReportEmailResponse(ReportEmailResponse reportEmailResponse, Response response) {
                    mInternalCallbacks.onReportEmailSent();
                }

                @Override
                public void success(ReportEmailResponse reportEmailResponse, Response response) {
                    onReportEmailResponse(reportEmailResponse, response);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Retrofit routes network, HTTP-status and conversion failures here. The error
                    // is logged and then passed on as the Exception.
                    Log.e("ReportEmailResponse", "Error: " + error.getMessage());
                    mInternalCallbacks.onReportEmailError(error);
                }
            };

    /**
     * A shared relay keeps the mCallbacks null check in one place. Results that come in while
     * detached are dropped, never replayed on reattach.
     */
    private final TaskCallbacks mInternalCallbacks = new TaskCallbacks() {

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

        @Override
        public void onReportEmailError(Exception error) {
            // The stack trace is written even if there is no activity to receive the error.
            error.printStackTrace();

            if (mCallbacks != null) {
                mCallbacks.onReportEmailError(error);
            }
        }

    };

    /***********************************************
     * Setters
     ***********************************************/

    public void setCode(String code) {
        // The code lives only in this retained instance, not in arguments, so recreation from
        // saved state loses it.
        mCode = code;
    }

    /**
     * The PIN is read on the next sendReportEmail call and is not preserved in the argument
     * Bundle.
     */
    public void setPin(String pin) {
        mPin = pin;
    }

}
