/*
 * Retained fragment that asks the POS web service to send a report email for a "reset" operation
 * and relays the outcome to the attached activity. The caller sets the code and PIN first, because
 * sendReportEmail builds the ReportEmailRequest from them together with the given address.
 * Retrofit results go through mInternalCallbacks, which forwards to mCallbacks only while an
 * activity is attached, so a reply that lands after onDetach is dropped.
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

public class ResetDeviceTask extends Fragment {
 
	public interface TaskCallbacks {
		void onReportEmailError(Exception e);
		void onReportEmailSending();
		void onReportEmailSent();
	}
		
	public static final int STATE_IDLE = 0;
	public static final int STATE_ACTIVATED = 1;
	
	public static final String TAG = "ResetDeviceTask";
	
	private TaskCallbacks mCallbacks;
	
	private Exception mError;
	private Date mExpires;
	private PosClient mPosClient;
	private String mCode;
	private String mPin;
	private int mState;
	
	/**
	 * Retrofit callback for the send. Both outcomes pass through mInternalCallbacks rather than
	 * going straight to the activity.
	 */
	private final Callback<ReportEmailResponse> mReportEmailResponseCallback = new Callback<ReportEmailResponse>() {

		@Override
		public void failure(RetrofitError error) {
			Log.e("ReportEmailResponse", "Error: " + error.getMessage());
			mInternalCallbacks.onReportEmailError(error);
		}

		@Override
		public void success(ReportEmailResponse reportEmailResponse, Response response) {
			mInternalCallbacks.onReportEmailSent();
		}
		
	};
	
	/**
	 * Null-checking relay, because mCallbacks is null between onDetach and the next onAttach.
	 * Errors are printed even when no listener receives them.
	 */
	private final TaskCallbacks mInternalCallbacks = new TaskCallbacks() {
		@Override
		public void onReportEmailError(Exception e) {
			e.printStackTrace();
			
			if(mCallbacks != null)
				mCallbacks.onReportEmailError(e);
		}
		@Override
		public void onReportEmailSending() {
			if(mCallbacks != null)
				mCallbacks.onReportEmailSending();
		}
		@Override
		public void onReportEmailSent() {
			if(mCallbacks != null)
				mCallbacks.onReportEmailSent();
		}
	};
	
	public static ResetDeviceTask newInstance() {
		final ResetDeviceTask fragment = new ResetDeviceTask();
		final Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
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
	
	public int getState(){
		return mState;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the activity implements TaskCallbacks.
		mCallbacks = (TaskCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);		// Retain this fragment across configuration changes
		mState = STATE_IDLE;
		mPosClient = PosClient.getInstance(getActivity());
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}
	
	public void sendReportEmail(String email){
		
		Log.i("sendReportEmail", "sendReportEmail: " + mCode + ":" 
				+ email + ":");
		
		// The request uses whatever mCode and mPin hold now; both are null if setCode and setPin
		// were never called.
		ReportEmailRequest request = new ReportEmailRequest(mCode, mPin, email);
		request.setOperation("reset");
		mPosClient.sendReportEmail(request, mReportEmailResponseCallback);
		// Sending is announced only after the request has been handed to mPosClient.
		mInternalCallbacks.onReportEmailSending();
	}
	
	public void setCode(String code) {
		mCode = code;
	}
	
	public void setPin(String pin) {
		mPin = pin;
	}
}
