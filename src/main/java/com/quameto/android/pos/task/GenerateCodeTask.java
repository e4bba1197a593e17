/*
 * Drives a code through generation and activation against the PosClient web service, then sends
 * the code, contacts and report by SMS or email, as a retained fragment with no view. Each public
 * action builds a request from the stored code and pin, hands it to PosClient with one of the
 * Retrofit callbacks, and then reports a generating, activating or sending event. The Retrofit
 * callbacks route every result through mInternalCallbacks, which updates mState, mCode, mPin,
 * mExpires and mError before forwarding to the attached activity. The expected order is
 * generateCode, then activateCode once generated, then any send method once activated; the guarded
 * steps throw IllegalStateException when called out of order.
 */
package com.quameto.android.pos.task;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.quameto.android.pos.activity.LoginActivity;
import com.quameto.android.pos.result.TransferContactsResult;
import com.quameto.android.pos.webservice.PosClient;
import com.quameto.android.pos.webservice.request.CodeActivateRequest;
import com.quameto.android.pos.webservice.request.CodeEmailRequest;
import com.quameto.android.pos.webservice.request.CodeRequest;
import com.quameto.android.pos.webservice.request.CodeSmsRequest;
import com.quameto.android.pos.webservice.request.ContactsEmailRequest;
import com.quameto.android.pos.webservice.request.ContactsSmsRequest;
import com.quameto.android.pos.webservice.request.ReportEmailRequest;
import com.quameto.android.pos.webservice.response.CodeActivateResponse;
import com.quameto.android.pos.webservice.response.CodeEmailResponse;
import com.quameto.android.pos.webservice.response.CodeResponse;
import com.quameto.android.pos.webservice.response.CodeSmsResponse;
import com.quameto.android.pos.webservice.response.ContactsEmailResponse;
import com.quameto.android.pos.webservice.response.ContactsSmsResponse;
import com.quameto.android.pos.webservice.response.ReportEmailResponse;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GenerateCodeTask extends Fragment {

    public static final String TAG = "GenerateCodeTask";

    /**
     * Bundle key under which newInstance stores the TransferContactsResult and onCreate reads it
     * back.
     */
    private static final String TRANSFER_CONTACTS_KEY = "TRANSFER_CONTACTS";

    /**
     * Values of mState: a successful run goes 2, 3, 4, 5, and a failed generation or activation
     * ends at 1; failed deliveries leave the state as it was.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_GENERATING = 2;
    public static final int STATE_GENERATED = 3;
    public static final int STATE_ACTIVATING = 4;
    public static final int STATE_ACTIVATED = 5;

    /**
     * Hosting activity, set in onAttach and cleared in onDetach; each forward in
     * mInternalCallbacks checks it for null, so a response that lands while detached still updates
     * state but is not delivered.
     */
    private TaskCallbacks mCallbacks;

    private int mState;
    private PosClient mPosClient;
    private TransferContactsResult mTransferContactsResult;
    private String mCode;
    private String mPin;
    private Date mExpires;
    private Exception mError;

    /**
     * Result of generateCode; on success the code and pin from the response are stored by
     * onCodeGenerated.
     */
    private final Callback<CodeResponse> mCodeResponseCallback = new Callback<CodeResponse>() {

        @Override
        public void success(CodeResponse codeResponse, Response response) {
            mInternalCallbacks.onCodeGenerated(codeResponse.getCode(), codeResponse.getPin());
        }

        @Override
        public void failure(RetrofitError error) {
            // Unauthorized: drop stored credentials and go back to the login screen
            if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                mPosClient.clearCredentials();
                // getActivity is null while the fragment is detached; credentials are then still
                // cleared but no login screen is started.
                Activity activity = getActivity();
                if (activity != null) {
                    Intent loginIntent = new Intent(activity, LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK starts login in a fresh task and drops the
                    // existing back stack, so back does not return here.
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(loginIntent);
                    activity.finish();
                }
            }

            // Runs for every failure, including after the 401 redirect, so the state always ends
            // at STATE_ERROR.
            mInternalCallbacks.onTaskError(error);
        }

    };

    /**
     * Only the expiration is taken from the activation response; the code and pin passed on are
     * the ones stored at generation.
     */
    private final Callback<CodeActivateResponse> mActivateResponseCallback = new Callback<CodeActivateResponse>() {

        @Override
        public void success(CodeActivateResponse codeActivateResponse, Response response) {
            mInternalCallbacks.onCodeActivated(mCode, mPin, codeActivateResponse.getExpiration());
        }

        @Override
        public void failure(RetrofitError error) {

            // Unlike generation, no 401 check is made here; every activation failure goes straight
            // to onTaskError.
            mInternalCallbacks.onTaskError(error);
        }

    };

    /**
     * The delivery callbacks map to their own sent and error events, never to onTaskError, so a
     * failed delivery keeps STATE_ACTIVATED and the send can be called again.
     */
    private final Callback<CodeSmsResponse> mCodeSmsResponseCallback = new Callback<CodeSmsResponse>() {

        @Override
        public void success(CodeSmsResponse codeSmsResponse, Response response) {
            mInternalCallbacks.onCodeSmsSent();
        }

        @Override
        public void failure(RetrofitError error) {
            mInternalCallbacks.onCodeSmsError(error);
        }

    };

    private final Callback<ContactsSmsResponse> mContactsSmsResponseCallback = new Callback<ContactsSmsResponse>() {

        @Override
        public void success(ContactsSmsResponse contactsSmsResponse, Response response) {
            mInternalCallbacks.onContactsSmsSent();
        }

        @Override
        public void failure(RetrofitError error) {
            mInternalCallbacks.onContactsSmsError(error);
        }

    };

    private final Callback<CodeEmailResponse> mCodeEmailResponseCallback = new Callback<CodeEmailResponse>() {

        @Override
        public void success(CodeEmailResponse codeEmailResponse, Response response) {
            mInternalCallbacks.onCodeEmailSent();
        }

        @Override
        public void failure(RetrofitError error) {
            mInternalCallbacks.onCodeEmailError(error);
        }

    };

    private final Callback<ContactsEmailResponse> mContactsEmailResponseCallback = new Callback<ContactsEmailResponse>() {
        @Override
        public void success(ContactsEmailResponse contactsEmailResponse, Response response) {
            mInternalCallbacks.onContactsEmailSent();
        }

        @Override
        public void failure(RetrofitError error) {
            mInternalCallbacks.onContactsEmailError(error);
        }

    };

    private final Callback<ReportEmailResponse> mReportEmailResponseCallback = new Callback<ReportEmailResponse>() {

        @Override
        public void success(ReportEmailResponse reportEmailResponse, Response response) {
            mInternalCallbacks.onReportEmailSent();
        }

        @Override
        public void failure(RetrofitError error) {
            // Logs the message here; onReportEmailError also prints the stack trace.
            Log.e("ReportEmailResponse", "Error: " + error.getMessage());
            mInternalCallbacks.onReportEmailError(error);
        }
    };

    /**
     * Only place where the Retrofit results change the stored fields; each method updates state
     * first and then forwards to mCallbacks only when an activity is attached.
     */
    private final TaskCallbacks mInternalCallbacks = new TaskCallbacks() {

        @Override
        public void onActivating() {
            mState = STATE_ACTIVATING;

            if (mCallbacks != null) {
                mCallbacks.onActivating();
            }
        }

        @Override
        public void onCodeActivated(String code, String pin, Date expires) {
            // mCode and mPin are not touched here; they keep the values stored when the code was
            // generated.
            mState = STATE_ACTIVATED;
            mExpires = expires;

            if (mCallbacks != null) {
                mCallbacks.onCodeActivated(code, pin, expires);
            }
        }

        @Override
        public void onCodeGenerated(String code, String pin) {
            mState = STATE_GENERATED;
            // Stored for activateCode and the send methods, which all build their requests from
            // these two fields.
            mCode = code;
            mPin = pin;

            if (mCallbacks != null) {
                mCallbacks.onCodeGenerated(code, pin);
            }
        }

        @Override
        public void onGenerating() {
            mState = STATE_GENERATING;

            if (mCallbacks != null) {
                mCallbacks.onGenerating();
            }
        }

        @Override
        public void onCodeSmsSending() {
            if (mCallbacks != null) {
                mCallbacks.onCodeSmsSending();
            }
        }

        @Override
        public void onCodeSmsError(Exception error) {
            if (mCallbacks != null) {
                mCallbacks.onCodeSmsError(error);
            }
        }

        @Override
        public void onCodeSmsSent() {
            if (mCallbacks != null) {
                mCallbacks.onCodeSmsSent();
            }
        }

        @Override
        public void onCodeEmailSending() {
            if (mCallbacks != null) {
                mCallbacks.onCodeEmailSending();
            }
        }

        @Override
        public void onCodeEmailError(Exception error) {
            if (mCallbacks != null) {
                mCallbacks.onCodeEmailError(error);
            }
        }

        @Override
        public void onCodeEmailSent() {
            if (mCallbacks != null) {
                mCallbacks.onCodeEmailSent();
            }
        }

        @Override
        public void onContactsSmsSending() {
            if (mCallbacks != null) {
                mCallbacks.onContactsSmsSending();
            }
        }

        @Override
        public void onContactsSmsError(Exception error) {
            if (mCallbacks != null) {
                mCallbacks.onContactsSmsError(error);
            }
        }

        @Override
        public void onContactsSmsSent() {
            if (mCallbacks != null) {
                mCallbacks.onContactsSmsSent();
            }
        }

        @Override
        public void onContactsEmailSending() {
            if (mCallbacks != null) {
                mCallbacks.onContactsEmailSending();
            }
        }

        @Override
        public void onContactsEmailError(Exception error) {
            if (mCallbacks != null) {
                mCallbacks.onContactsEmailError(error);
            }
        }

        @Override
        public void onContactsEmailSent() {
            if (mCallbacks != null) {
                mCallbacks.onContactsEmailSent();
            }
        }

        @Override
        public void onTaskError(Exception error) {
            mState = STATE_ERROR;
            // Kept so an activity that attaches after the failure can read it through getError.
            mError = error;

            if (mCallbacks != null) {
                mCallbacks.onTaskError(error);
            }
        }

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
     * Passing the result through the arguments Bundle rather than a field lets onCreate read it
     * back after the fragment is recreated.
     */
    public static GenerateCodeTask newInstance(TransferContactsResult transferContactsResult) {
        GenerateCodeTask fragment = new GenerateCodeTask();

        Bundle args = new Bundle();
        args.putParcelable(TRANSFER_CONTACTS_KEY, transferContactsResult);
        fragment.setArguments(args);

        return fragment;
    }

    public String getCode() {
        return mCode;
    }

    public Date getExpires() {
        return mExpires;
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
     * Requires STATE_GENERATED, so a second call while STATE_ACTIVATING or after activation throws
     * instead of sending another request. Retrofit delivers callbacks on the main thread, so
     * onActivating runs before any response is handled.
     */
    public void activateCode() {
        if (mState != STATE_GENERATED) {
            throw new IllegalStateException("Can't activate a non generator code");
        }

        CodeActivateRequest codeActivateRequest = new CodeActivateRequest(mCode, mPin);
        mPosClient.activateCode(codeActivateRequest, mActivateResponseCallback);
        mInternalCallbacks.onActivating();
    }

    /**
     * Has no state check; a later successful call replaces mCode and mPin. Needs
     * mTransferContactsResult and mPosClient, so it must not be called before onCreate.
     */
    public void generateCode(Context context) {
        CodeRequest codeRequest = new CodeRequest(context, mTransferContactsResult);
        mPosClient.code(codeRequest, mCodeResponseCallback);
        mInternalCallbacks.onGenerating();
    }

    /**
     * Each send method requires STATE_ACTIVATED and combines the stored code and pin with the
     * given destination.
     */
    public void sendContactsSms(String phoneTo) {
        if (mState != STATE_ACTIVATED) {
            throw new IllegalStateException("Can't send contacts sms for a non activated code");
        }

        ContactsSmsRequest contactsSmsRequest = new ContactsSmsRequest(mCode, mPin, phoneTo);
        mPosClient.sendContactsSms(contactsSmsRequest, mContactsSmsResponseCallback);
        mInternalCallbacks.onContactsSmsSending();
    }

    public void sendContactsEmail(String emailTo) {
        if (mState != STATE_ACTIVATED) {
            throw new IllegalStateException("Can't send contacts email for a non activated code");
        }
        Log.i("sendContactsEmail", "sendContactsEmail: " + mCode + ":" + emailTo + ":");
        ContactsEmailRequest contactsEmailRequest = new ContactsEmailRequest(mCode, mPin, emailTo);
        mPosClient.sendContactsEmail(contactsEmailRequest, mContactsEmailResponseCallback);
        mInternalCallbacks.onContactsEmailSending();
    }

    public void sendCodeSms(String phoneTo) {
        if (mState != STATE_ACTIVATED) {
            throw new IllegalStateException("Can't send  code sms for a non activated code");
        }

        CodeSmsRequest codeSmsRequest = new CodeSmsRequest(mCode, mPin, phoneTo);
        mPosClient.sendCodeSms(codeSmsRequest, mCodeSmsResponseCallback);
        mInternalCallbacks.onCodeSmsSending();
    }

    public void sendCodeEmail(String emailTo) {
        if (mState != STATE_ACTIVATED) {
            throw new IllegalStateException("Can't send code email for a non activated code");
        }

        CodeEmailRequest codeEmailRequest = new CodeEmailRequest(mCode, mPin, emailTo);
        mPosClient.sendCodeEmail(codeEmailRequest, mCodeEmailResponseCallback);
        mInternalCallbacks.onCodeEmailSending();
    }

    public void sendReportEmail(String emailTo) {
        if (mState != STATE_ACTIVATED) {
            throw new IllegalStateException("Can't send report email for a non activated code");
        }
        Log.i("sendReportEmail", "sendReportEmail: " + mCode + ":" + emailTo + ":");
        ReportEmailRequest reportEmailRequest = new ReportEmailRequest(mCode, mPin, emailTo);
        mPosClient.sendReportEmail(reportEmailRequest, mReportEmailResponseCallback);
        mInternalCallbacks.onReportEmailSending();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity must implement TaskCallbacks, otherwise this cast throws
        // ClassCastException.
        mCallbacks = (TaskCallbacks)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the fragment, its state and its pending requests survive activity
        // recreation; onCreate then runs only once, so mState is reset to idle only at first
        // creation.
        setRetainInstance(true);

        mState = STATE_IDLE;
        Bundle args = getArguments();
        // Instances must come from newInstance; otherwise getArguments returns null and this line
        // throws NullPointerException.
        mTransferContactsResult = args.getParcelable(TRANSFER_CONTACTS_KEY);

        mPosClient = PosClient.getInstance(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that responses arriving later are not forwarded to an activity that is gone.
        mCallbacks = null;
    }

    /**
     * Implemented by the host activity; the sending, generating and activating events fire when a
     * request is issued, the others when its response arrives.
     */
    public interface TaskCallbacks {

        void onTaskError(Exception error);

        void onGenerating();

        void onCodeGenerated(String code, String pin);

        void onActivating();

        void onCodeActivated(String code, String pin, Date expiration);

        void onCodeSmsSending();

        void onCodeSmsError(Exception error);

        void onCodeSmsSent();

        void onCodeEmailSending();

        void onCodeEmailError(Exception error);

        void onCodeEmailSent();

        void onContactsSmsSending();

        void onContactsSmsError(Exception error);

        void onContactsSmsSent();

        void onContactsEmailSending();

        void onContactsEmailError(Exception error);

        void onContactsEmailSent();

        void onReportEmailSending();

        void onReportEmailError(Exception error);

        void onReportEmailSent();
    }
}
