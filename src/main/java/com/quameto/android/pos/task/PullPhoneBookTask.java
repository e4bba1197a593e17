/*
 * Retained fragment that pulls a phone book from a remote Bluetooth device over PBAP and reports
 * each stage to a TaskCallbacks listener. transferPhoneBook asks the client for the size of
 * "telecom/pb.vcf"; the messages then delivered to mPbapClientHandler drive a state machine that
 * picks a batch size, requests vCards batch by batch from the current offset, collects them in
 * mPhoneBookVcards and disconnects when finished. mState, mError, the vCard list and the timer are
 * shared between the handler and the public getters. transferPhoneBook requires state IDLE, so a
 * second run goes through retryTransferPhoneBook after an error or an empty phone book.
 */
package com.quameto.android.pos.task;

import static com.quameto.android.pos.utils.LogUtils.LOGD;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quameto.android.bluetooth.client.pbap.BluetoothPbapClient;
import com.quameto.android.pos.utils.ExecutionTimer;

import java.util.ArrayList;
import java.util.List;

public class PullPhoneBookTask extends Fragment {

	/**
	 * Listener for each stage of a run; the attached activity is expected to implement it, and
	 * mDummyCallbacks stands in while no activity is attached.
	 */
	public static interface TaskCallbacks {
		void onAuthenticationRequested();
		void onConnecting();
		void onPullPhoneBookDone(ArrayList<String> mPhoneBookVcards);
		void onPullPhoneBookProgress(int mPhoneBookVcardsSize, int mPhoneBookSize);
		void onPullPhoneBookSizeDone(int mPhoneBookSize);
		void onSessionConnected();
		void onTaskError(Exception e);
	}
	
	public static class UnexpectedDisconnectionException extends Exception {
		public UnexpectedDisconnectionException(){
			super("UnexpectedDisconnectionException");
		}
	}
	
	public static class AuthenticationTimeoutException extends Exception {
		public AuthenticationTimeoutException(){
			super("AuthenticationTimeoutException");
		}
	}
	
	public static class NoContactsException extends Exception {
		public NoContactsException(){
			super("NoContactsException");
		}
	}
	
	public static class PullPhoneBookException extends Exception {
		public PullPhoneBookException(){
			super("PullPhoneBookException");
		}
	}
	
	public static class PullPhoneBookSizeException extends Exception {
		public PullPhoneBookSizeException(){
			super("PullPhoneBookSizeException");
		}
	}
	
	/**
	 * Values of mState, exposed through getCurrentState. DONE, ERROR and NO_CONTACTS end a run,
	 * and only ERROR and NO_CONTACTS allow retryTransferPhoneBook.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_STARTING = 1;
	public static final int STATE_AUTHENTICATING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_PULLING_PHONEBOOK_SIZE = 4;
	public static final int STATE_PULLING_PHONEBOOK = 5;
	public static final int STATE_DONE = 6;
	public static final int STATE_ERROR = 7;
	public static final int STATE_NO_CONTACTS = 8;

	private static final String SOURCE_DEVICE_KEY = "SOURCE_DEVICE";
	
	private static final int PHONEBOOK_READ_INTERVAL_MAX = 5;
	private static final int PHONEBOOK_READ_INTERVAL_MIN = 1;
	private static final double PHONEBOOK_READ_INTERVAL_PERCENT = 0.05;
	
	public static final String TAG = "PullPhoneBookTask";

	private TaskCallbacks mCallbacks;
	
	private ExecutionTimer mExecutionTimer;
	private BluetoothPbapClient mPbapClient;
	private ArrayList<String> mPhoneBookVcards;
	private BluetoothDevice mSourceDevice;
	private Exception mError;
	private int mPhoneBookSize;
	private int mReadInterval;
	private int mState;
	/**
	 * Timer value captured whenever a run stops with a result or an error; init resets it to 0.
	 */
	private Long mSecondsSpentTransfering;
	
	/**
	 * Handles message codes delivered to this handler, which is passed to each BluetoothPbapClient
	 * it is given to. Every case sets mState before notifying mCallbacks, so a callback that calls
	 * getCurrentState sees the new stage. The error cases stop the timer, record its time and keep
	 * the exception in mError for getTaskError.
	 */
	private final Handler mPbapClientHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i("PullPhone", "MESSAGE BTH: " + msg.what);
			
			switch (msg.what) {
			case 203: // authentication requested
				mState = STATE_AUTHENTICATING;
				mCallbacks.onAuthenticationRequested();
				break;
				
			case 204: // authentication timeout
				mState = STATE_ERROR;
				mExecutionTimer.stop();
				mSecondsSpentTransfering = mExecutionTimer.getAcumulatedTime();
				mError = new AuthenticationTimeoutException();
				mCallbacks.onTaskError(mError);
				break;
					
			case 201: // session connected
				mState = STATE_CONNECTED;
				// The timer starts only once the session is up, so time spent before the
				// connection is not counted.
				mExecutionTimer.start();
				mCallbacks.onSessionConnected();
				break;
				
			case 202: // session disconnected
				Log.i("SESSION_DISCONNECTED", "State: " + mState);
				// The task disconnects by itself after a full pull, and an empty phone book has
				// already been reported. A disconnect in either state is therefore expected and is
				// not treated as an error.
				if (mState != STATE_DONE && mState != STATE_NO_CONTACTS) {
					mState = STATE_ERROR;
					mExecutionTimer.stop();
					mSecondsSpentTransfering = mExecutionTimer.getAcumulatedTime();
					mError = new UnexpectedDisconnectionException();
					mCallbacks.onTaskError(mError);
				}
				break;
				
			case 105: // pull phonebook size failed
				mState = STATE_ERROR;
				mExecutionTimer.stop();
				mSecondsSpentTransfering = mExecutionTimer.getAcumulatedTime();
				mError = new PullPhoneBookSizeException();
				mCallbacks.onTaskError(mError);
				break;
				
			case 5: // pull phonebook size succeeded
				mState = STATE_PULLING_PHONEBOOK_SIZE;
				mPhoneBookSize = msg.arg1;
				if(mPhoneBookSize > 0) {
					// Use number of contacts to try to define a read interval
					mReadInterval = (int)(PHONEBOOK_READ_INTERVAL_PERCENT * mPhoneBookSize);
					// Clamp the 5% estimate into 1..5. For example, 10 contacts gives (int)0.5 =
					// 0, which is raised to 1; 40 contacts gives 2; 500 contacts gives 25, which
					// is lowered to 5.
					mReadInterval = mReadInterval <= PHONEBOOK_READ_INTERVAL_MAX ? mReadInterval : PHONEBOOK_READ_INTERVAL_MAX;
					mReadInterval = mReadInterval >= PHONEBOOK_READ_INTERVAL_MIN ? mReadInterval : PHONEBOOK_READ_INTERVAL_MIN;
					// Object callback
					mCallbacks.onPullPhoneBookSizeDone(mPhoneBookSize);
					// Start PhoneBook transfer
					mPbapClient.pullPhoneBookRaw("telecom/pb.vcf", mReadInterval, 0);
				} else {
					// An empty phone book is reported through onTaskError, and
					// retryTransferPhoneBook accepts this state.
					mState = STATE_NO_CONTACTS;
					mError = new NoContactsException();
					mCallbacks.onTaskError(mError);
				}
				break;
				
			case 107: // pull phonebook failed
				mState = STATE_ERROR;
				mExecutionTimer.stop();
				mSecondsSpentTransfering = mExecutionTimer.getAcumulatedTime();
				mError = new PullPhoneBookException();
				mCallbacks.onTaskError(mError);
				break;
				
			case 7: // pull phonebook succeeded
				List<String> nextPhoneBook = (List<String>)msg.obj;
				mPhoneBookVcards.addAll(nextPhoneBook);
				
				// Expect at least one contact passed each interation
				if(mPhoneBookVcards.size() != mPhoneBookSize && (nextPhoneBook == null || nextPhoneBook.size() != 0)) {
					mState = STATE_PULLING_PHONEBOOK;
					mCallbacks.onPullPhoneBookProgress(mPhoneBookVcards.size(), mPhoneBookSize);
					// The next request starts at the count already received, so the batches append
					// without overlap.
					mPbapClient.pullPhoneBookRaw("telecom/pb.vcf", mReadInterval, mPhoneBookVcards.size());
				} else {
					mState = STATE_DONE;
					mExecutionTimer.stop();
					mSecondsSpentTransfering = mExecutionTimer.getAcumulatedTime();
					// Overwrite the announced size with the count actually received; the two
					// differ when an empty batch ended the pull.
					mPhoneBookSize = mPhoneBookVcards.size();
					mCallbacks.onPullPhoneBookDone(mPhoneBookVcards);
					// Disconnect after reporting. The session-disconnected message that follows is
					// ignored because the state is already DONE.
					mPbapClient.disconnect();
				}
				break;
				
			}
		}
	};
				
	/**
	 * Logging-only listener installed by onDetach, so handler messages that arrive while no
	 * activity is attached reach no activity.
	 */
	private final TaskCallbacks mDummyCallbacks = new TaskCallbacks() {
		@Override
		public void onAuthenticationRequested() {
			LOGD(TAG, "Dummy onAuthenticationRequested()");
		}
		@Override
		public void onConnecting() {
			LOGD(TAG, "Dummy onConnecting()");
		}
		@Override
		public void onPullPhoneBookDone(ArrayList<String> mPhoneBookVcards) {
			LOGD(TAG, "Dummy onPullPhoneBookDone() " + mPhoneBookVcards.size());
		}
		@Override
		public void onPullPhoneBookProgress(int mPhoneBookVcardsSize, int mPhoneBookSize) {
			LOGD(TAG, "Dummy onPullPhoneBookProgress() read:" + mPhoneBookVcardsSize + " total:" + mPhoneBookSize);
		}
		@Override
		public void onPullPhoneBookSizeDone(int mPhoneBookSize) {
			LOGD(TAG, "Dummy onPullPhoneBookSizeDone() " + mPhoneBookSize);
		}
		@Override
		public void onSessionConnected() {
			LOGD(TAG, "Dummy onSessionConnected()");
		}
		@Override
		public void onTaskError(Exception e) {
			LOGD(TAG, "Dummy onTaskError()" + e.getMessage());
		}
	};
	
	@TargetApi(18)
	private BluetoothAdapter getBluetoothAdapter() {
		BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
	}
	
	/**
	 * Resets the per-run data. The vCard list is cleared in place, so a list already obtained from
	 * getPhoneBookVcards is emptied too. The timer is replaced in transferPhoneBook, not here.
	 */
	private void init() {
		mPhoneBookVcards.clear();
		mSecondsSpentTransfering = 0l;
		mPhoneBookSize = 0;
		mState = STATE_IDLE;
		mReadInterval = 1;
		mError = null;
	}
	
	public static PullPhoneBookTask newInstance(BluetoothDevice sourceDevice) {
		final PullPhoneBookTask fragment = new PullPhoneBookTask();
		final Bundle args = new Bundle();
		args.putParcelable(SOURCE_DEVICE_KEY, sourceDevice);
		fragment.setArguments(args);
		return fragment;
	}
	
	public int getCurrentState(){
		return mState;
	}
	
	public int getPhoneBookSize(){
		return mPhoneBookSize;
	}
	
	/**
	 * Returns the live list, not a copy; it keeps growing while a pull runs.
	 */
	public ArrayList<String> getPhoneBookVcards(){
		return mPhoneBookVcards;
	}
	
	public Long getSecondsSpentTransfering() {
		return mSecondsSpentTransfering;
	}
	
	public BluetoothDevice getSourceDevice() {
		return mSourceDevice;
	}
	
	public Exception getTaskError() {
		return mError;
	}
	
	public boolean isDone(){
		return mState == STATE_DONE;
	}
	
	/**
	 * True in every state except IDLE, including DONE and ERROR.
	 */
	public boolean isRunning(){
		return mState != STATE_IDLE;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LOGD(TAG, "------> onAttach()");
		if (mCallbacks == null || mCallbacks == mDummyCallbacks) {
			// The activity is cast only when no callback or the dummy one is set. It must implement
			// TaskCallbacks, or this throws ClassCastException.
			mCallbacks = (TaskCallbacks) activity;
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);		// Retain this fragment across configuration changes
		LOGD(TAG, "------> onCreate()");
		mSourceDevice = (BluetoothDevice) getArguments().getParcelable(SOURCE_DEVICE_KEY);		
		// The client is built once here and reused by transferPhoneBook unless it reports
		// DISCONNECTED.
		mPbapClient = new BluetoothPbapClient(getBluetoothAdapter(), mSourceDevice, mPbapClientHandler);
		// The list must exist before init, which clears it.
		mPhoneBookVcards = new ArrayList<String>();
		init();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		LOGD(TAG, "------> onDetach()");
		// Callbacks may causes exceptions if the fragment is not attached to an activity.
		// Making sure callback object is the dummy one until the fragment attach an activity.
		mCallbacks = mDummyCallbacks;
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		LOGD(TAG, "------> onDestroy()");
		// Ends any open session when the retained fragment is finally destroyed.
		mPbapClient.disconnect();
	}
		
	public void retryTransferPhoneBook(){
		Log.i("retryTransferPhoneook", "START: " + mState);
		// Only an ERROR or NO_CONTACTS run can be retried. init returns the state to IDLE, which
		// transferPhoneBook requires.
		if(mState != STATE_ERROR && mState != STATE_NO_CONTACTS)
			throw new IllegalStateException("State isn't error");
		
		init();
		transferPhoneBook();
	}
	
	public void setCallback(TaskCallbacks callbacks) {
		mCallbacks = callbacks;
	}
	
	public void transferPhoneBook() {
		Log.i("transferPhoneBook", "START: " + mState);
		
		if(mState != STATE_IDLE)
			throw new IllegalStateException("State not idle");
		
		// A client that has reached DISCONNECTED is replaced by a new one for the same device and
		// handler.
		if(mPbapClient.getState() == BluetoothPbapClient.ConnectionState.DISCONNECTED){
			Log.i("transferPhoneBook", "DISCONNECTED");
			mPbapClient = new BluetoothPbapClient(getBluetoothAdapter(), mSourceDevice, mPbapClientHandler);
		} else {
			Log.i("transferPhoneBook", "CONNECTED");
		}

		// A new timer for each run, so time from an earlier attempt is not added.
		mExecutionTimer = new ExecutionTimer();

		mState = STATE_STARTING;
		mCallbacks.onConnecting();
		
		// State and listener are updated before the size is requested. The rest of the run
		// continues in mPbapClientHandler.
		mPbapClient.pullPhoneBookSize("telecom/pb.vcf");		
	}
}
