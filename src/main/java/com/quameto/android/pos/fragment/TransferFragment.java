/*
 * Runs the screen where a user picks a Bluetooth device, pulls its phone book and then moves on to
 * code generation. Picking a device in SelectDeviceActivity creates a PullPhoneBookTask fragment
 * and registers it with the DrawerActivity's fragment manager under the tag "PullPhoneBookTask".
 * The task reports each stage through the TaskCallbacks methods here, which rewrite the state
 * label. Once the pull is done, Generate posts a sticky TransferContactsResult on EventBus and
 * starts GenerateCodeActivity; an OK result from it clears everything. mPullPhoneBookTask and
 * mSelectDeviceResult are the shared state that updateUi and the label methods read, and the
 * widgets must be looked up in onActivityCreated before any of them runs.
 */
package com.quameto.android.pos.fragment;

import static com.quameto.android.pos.utils.LogUtils.LOGD;
import static com.quameto.android.pos.utils.LogUtils.makeLogTag;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.activity.DrawerActivity;
import com.quameto.android.pos.activity.GenerateCodeActivity;
import com.quameto.android.pos.activity.SelectDeviceActivity;
import com.quameto.android.pos.result.SelectDeviceResult;
import com.quameto.android.pos.result.TransferContactsResult;
import com.quameto.android.pos.task.PullPhoneBookTask;
import com.quameto.android.pos.ui.AnimatedNumberTextView;
import com.quameto.android.pos.webservice.PosClient;
import com.quameto.android.pos.webservice.model.Tiers;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * Screen to select a device and pull the phone book from it
 */
public class TransferFragment extends Fragment implements DrawerCenterFragment, PullPhoneBookTask.TaskCallbacks {

	private static final String TAG = makeLogTag(TransferFragment.class);

	public static final String TRANSFER_CONTACTS_RESULT_KEY = "TRANSFER_CONTACTS_RESULT";
	/**
	 * Bundle key under which onSaveInstanceState stores mSelectDeviceResult and onActivityCreated
	 * reads it back.
	 */
	private static final String SELECT_DEVICE_RESULT_KEY = "SELECT_DEVICE_RESULT";
	/**
	 * Request codes passed to startActivityForResult so that onActivityResult can tell the device
	 * picker's result from the code generator's.
	 */
	private static final int SELECT_DEVICE_REQUEST_ID = 1;
	private static final int GENERATE_CODE_REQUEST_ID = 2;

	// UI Widgets
	private Button mClearButton;
	private Button mSelectButton;
	private TextView mHowWorksTextView;
	private Button mTransferButton;
	private Button mGenerateButton;
	private TextView mSourceTextView;
	private TextView mTierLabelTextView;
	/**
	 * Shows both fixed status strings (setText) and a running pull count (setFormat plus
	 * animateTo), depending on which callback last fired.
	 */
	private AnimatedNumberTextView mTransferStateTextView;
	private TextView mSourceIphone;

	// Task that actually does the work
	private PullPhoneBookTask mPullPhoneBookTask;

	// the device selector activity result, kept across instance state saves
	private SelectDeviceResult mSelectDeviceResult;

	// Analytics
	private Tracker mAnalyticsTracker;

	// Callback when the Clear button is clicked
	public final View.OnClickListener mClearButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nulling the task first means updateUi sees no active task, so Select and the
			// how-it-works text come back and every other action is hidden or disabled.
			clearTask();
			updateUi();
			updateTierLabel();
			mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction")
					.setAction("clear").setLabel("Transfer").build());
		}
	};

	// Callback when the Select button is clicked
	public final View.OnClickListener mSelectButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SelectDeviceActivity.class);
			startActivityForResult(intent, SELECT_DEVICE_REQUEST_ID);
			mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction")
					.setAction("choose").setLabel("Transfer").build());
		}
	};

	// Callback when the Transfer button is clicked
	public final View.OnClickListener mTransferButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The Transfer button is only visible and enabled while a task exists, as set by
			// updateUi, so mPullPhoneBookTask is non-null here.
			Log.i("mTransferButton", "mPullPhoneBookTask.getTaskError() 2: "
					+ mPullPhoneBookTask.getTaskError());
			String action;
			// A task with an error, or one that ended in STATE_NO_CONTACTS, takes the retry path;
			// for example, a source that returned no contacts is retried rather than started
			// fresh. Any other state starts a first transfer.
			if (mPullPhoneBookTask.getTaskError() != null
					|| mPullPhoneBookTask.getCurrentState() == PullPhoneBookTask.STATE_NO_CONTACTS) {
				// If the task is in error, start it again
				LOGD(TAG, "found task in error state, retrying transfer");
				mPullPhoneBookTask.retryTransferPhoneBook();
				action = "retry";
			} else {
				mPullPhoneBookTask.transferPhoneBook();
				action = "transfer";
			}
			updateUi();
			updateTierLabel();
			mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction")
					.setAction(action).setLabel("Transfer").build());
		}
	};

	// Callback when the Generate Code button is clicked
	public final View.OnClickListener mGenerateButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LOGD(TAG, "Starting generate code activity");
			Intent intent = new Intent(getActivity(), GenerateCodeActivity.class);
			// Bundles the chosen device result with the pulled vCards and the transfer time for
			// the next screen.
			TransferContactsResult result = new TransferContactsResult(mSelectDeviceResult,
					mPullPhoneBookTask.getPhoneBookVcards(), mPullPhoneBookTask
							.getSecondsSpentTransfering());
			// A sticky post stays held by EventBus after delivery, so GenerateCodeActivity can
			// still receive the result when it subscribes after it is started.
			EventBus.getDefault().postSticky(result);
			startActivityForResult(intent, GENERATE_CODE_REQUEST_ID);
			mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction")
					.setAction("generate").setLabel("Transfer").build());
		}
	};

	/**
	 * Deactivate the task and clear the result.
	 */
	private void clearTask() {
		// Removes the task fragment from the same DrawerActivity fragment manager it was added to,
		// then drops both references so every later update treats the screen as empty. Callers
		// reach this only while a task exists, through Clear (enabled only with an active task) or
		// a successful code generation.
		DrawerActivity drawerActivity = (DrawerActivity) getActivity();
		drawerActivity.mFragmentManager.beginTransaction().remove(mPullPhoneBookTask).commit();
		mPullPhoneBookTask = null;
		mSelectDeviceResult = null;
		updateTierLabel();
		updateStateLabel();
	}

	/**
	 * Maps the task's current state constant to a status string; with no task the label is
	 * blanked, and an unmatched state shows the unknown label.
	 */
	private void updateStateLabel() {
		String label;
		if (mPullPhoneBookTask == null) {
			mTransferStateTextView.setText("");
			return;
		}
		switch (mPullPhoneBookTask.getCurrentState()) {
		case PullPhoneBookTask.STATE_IDLE:
			label = getString(R.string.label_transfer_idle);
			break;
		case PullPhoneBookTask.STATE_STARTING:
			label = getString(R.string.label_transfer_starting);
			break;
		case PullPhoneBookTask.STATE_AUTHENTICATING:
			label = getString(R.string.label_transfer_authenticating);
			break;
		case PullPhoneBookTask.STATE_CONNECTED:
			label = getString(R.string.label_transfer_connected);
			break;
		case PullPhoneBookTask.STATE_PULLING_PHONEBOOK_SIZE:
			label = getString(R.string.label_transfer_pulling_size);
			break;
		case PullPhoneBookTask.STATE_PULLING_PHONEBOOK:
			label = getString(R.string.label_transfer_pulling_contacts);
			break;
		case PullPhoneBookTask.STATE_DONE:
			// The done label is formatted with the number of vCards pulled; for example, 120
			// vCards puts 120 into the string.
			label = getString(R.string.label_transfer_done, mPullPhoneBookTask.getPhoneBookVcards()
					.size());
			break;
		case PullPhoneBookTask.STATE_ERROR:
			label = getString(R.string.label_transfer_error);
			break;
		case PullPhoneBookTask.STATE_NO_CONTACTS:
			label = getString(R.string.no_contacts);
			break;
		default:
			label = getString(R.string.label_transfer_unknown);
		}
		mTransferStateTextView.setText(label);
	}

	/**
	 * Shows the tier name for the pulled phone book size once the task is done. With no task the
	 * label is blanked; before the task is done, or when PosClient has no tiers yet, the label is
	 * left as it was.
	 */
	private void updateTierLabel() {
		if (mPullPhoneBookTask == null) {
			mTierLabelTextView.setText("");
			return;
		}
		if (mPullPhoneBookTask.isDone()) {
			PosClient client = PosClient.getInstance(getActivity().getApplicationContext());
			Tiers tiers = client.getTiers();
			if (tiers == null) {
				return;
			}
			mTierLabelTextView.setText(tiers.getTierForValue(mPullPhoneBookTask.getPhoneBookSize()).name);
		}
	}

	/**
	 * Widgets are found through the activity's view hierarchy, so the fragment's layout must
	 * already be attached to it when this runs.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LOGD(TAG, "onCreate()");
		Log.d("onCreatwe", "Start");

		// get references to the widgets in the view
		mClearButton = (Button) getActivity().findViewById(R.id.clear_button);
		mSelectButton = (Button) getActivity().findViewById(R.id.select_button);
		mHowWorksTextView = (TextView) getActivity().findViewById(R.id.how_works_textView);
		mTransferButton = (Button) getActivity().findViewById(R.id.transfer_button);
		mGenerateButton = (Button) getActivity().findViewById(R.id.generate_button);
		mSourceTextView = (TextView) getActivity().findViewById(R.id.source_textView);
		mTierLabelTextView = (TextView) getActivity().findViewById(R.id.tier_label_textView);
		mTransferStateTextView = (AnimatedNumberTextView) getActivity().findViewById(
				R.id.transfer_state_textView);
		mSourceIphone = (TextView) getActivity().findViewById(R.id.source_is_iphone);

		// set button listeners for the main control buttons
		mClearButton.setOnClickListener(mClearButtonClickListener);
		mSelectButton.setOnClickListener(mSelectButtonClickListener);
		mTransferButton.setOnClickListener(mTransferButtonClickListener);
		mGenerateButton.setOnClickListener(mGenerateButtonClickListener);

		// see if the task exists already
		DrawerActivity drawerActivity = (DrawerActivity) getActivity();
		// Picks up a task already held by the fragment manager under the same tag used in
		// onActivityResult, so a recreated fragment finds an existing transfer again.
		mPullPhoneBookTask = (PullPhoneBookTask) drawerActivity.mFragmentManager
				.findFragmentByTag("PullPhoneBookTask");

		// get setup analytics tracker
		mAnalyticsTracker = ((POSApplication) getActivity().getApplication()).getTracker();

		// Only the device result is restored from the bundle; the task itself is recovered from
		// the fragment manager above.
		if (savedInstanceState != null) {
			mSelectDeviceResult = savedInstanceState.getParcelable(SELECT_DEVICE_RESULT_KEY);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		LOGD(TAG, "onActivityResult code: " + requestCode + " result: " + resultCode);

		super.onActivityResult(requestCode, resultCode, data);

		// if the device selection activity returned then start the task
		if (requestCode == SELECT_DEVICE_REQUEST_ID && resultCode == Activity.RESULT_OK
				&& data != null) {
			// save and start a new task to pull the phone book from the selected device
			mSelectDeviceResult = (SelectDeviceResult) data
					.getParcelableExtra("ACTIVITY_RESULT");
			// A new task is built for the chosen device on every successful selection and
			// registered under the tag that onActivityCreated looks up.
			BluetoothDevice sourceDevice = mSelectDeviceResult.getSelectedDevice();
			mPullPhoneBookTask = PullPhoneBookTask.newInstance(sourceDevice);
			mPullPhoneBookTask.setCallback(this);

			DrawerActivity drawerActivity = (DrawerActivity) getActivity();
			drawerActivity.mFragmentManager.beginTransaction()
					.add(mPullPhoneBookTask, "PullPhoneBookTask").commit();

		} else if (requestCode == GENERATE_CODE_REQUEST_ID) {
			// if the Generate Code activity has returned successfully then clear our task and
			// results in order to restart
			if (resultCode == Activity.RESULT_OK) {
				clearTask();
				updateUi();
				updateTierLabel();
			}
		}
	}

	@Override
	public void onAuthenticationRequested() {
		Log.d(TAG, "onAuthenticationRequested 1()");
		// Authentication and connection callbacks only replace the status text and leave the
		// buttons unchanged.
		mTransferStateTextView.setText(R.string.label_transfer_authenticating);
	}

	@Override
	public void onConnecting() {
		Log.d(TAG, "onConnecting 1()");
		mTransferStateTextView.setText(R.string.label_transfer_starting);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_transfer, container, false);
	}

	@Override
	public void onPullPhoneBookDone(ArrayList<String> vcards) {
		Log.d(TAG, "onPullPhoneBookDone 1()2 " + vcards.size());
		// done() is called on the state view before the final text is set, after which the buttons
		// and tier label are refreshed for the finished task.
		mTransferStateTextView.done();
		mTransferStateTextView.setText(getString(R.string.label_transfer_done, vcards.size()));

		updateUi();
		updateTierLabel();		
	}

	@Override
	public void onPullPhoneBookProgress(int count, int size) {
		Log.d(TAG, "onPullPhoneBookProgress 1() read:" + count + " total:" + size);

		String label;
		// A size of 0 or less means the total is unknown, so the indeterminate wording is used.
		if (size > 0) {
			// Passes a literal "%d" as a format argument so the built label keeps a %d slot next
			// to the total; setFormat takes that label and animateTo is given the running count.
			label = getString(R.string.label_transfer_read_progress_determinate, "%d", size);
		} else {
			label = getString(R.string.label_transfer_read_progress_indeterminate);
		}

		mTransferStateTextView.setFormat(label);
		mTransferStateTextView.animateTo(count);
	}

	@Override
	public void onPullPhoneBookSizeDone(int size) {
		Log.d(TAG, "onPullPhoneBookSizeDone 1() " + size);
		String text;
		// Same rule as the progress label: a positive size shows the count, for example 250, and
		// anything else shows the size-unknown text.
		if (size > 0) {
			text = getString(R.string.label_transfer_got_size_determinate, size);
		} else {
			text = getString(R.string.label_transfer_got_size_indeterminate);
		}

		mTransferStateTextView.setText(text);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes buttons and labels on return, since callbacks or other screens may have
		// changed the task while this one was paused.
		updateUi();
		updateTierLabel();
		if (mPullPhoneBookTask != null) {
			LOGD(TAG, "Found a task in state " + mPullPhoneBookTask.getCurrentState());
			updateTierLabel();
			updateStateLabel();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);
		// Only the selected device result goes into the bundle; it is the input that
		// TransferContactsResult needs later.
		saved.putParcelable(SELECT_DEVICE_RESULT_KEY, mSelectDeviceResult);
	}

	@Override
	public void onSessionConnected() {
		Log.d(TAG, "onSessionConnected 1()");
		mTransferStateTextView.setText(R.string.label_transfer_connected);
	}

	@Override
	public void onTaskError(Exception error) {
		Log.d(TAG, "onTaskError 1()" + error.getMessage());
		// An empty phone book raises NoContactsException and gets its own message instead of the
		// general error text.
		if (error instanceof PullPhoneBookTask.NoContactsException) {
			mTransferStateTextView.setText(R.string.no_contacts);
		} else {
			mTransferStateTextView.setText(R.string.label_transfer_error);
		}
		updateUi();
		updateTierLabel();
	}

	/**
	 * Button visibility and enabling are derived from four nested flags: running implies active,
	 * and error or done count only while running. For example, a present but stopped task enables
	 * Clear and Transfer; running with no error and not done shows the activity spinner with Clear
	 * disabled and Transfer shown but disabled; done hides Transfer and shows and enables Generate
	 * and Clear.
	 */
	@Override
	public void updateUi() {
		// find out the current state of the task
		boolean isTaskActive = mPullPhoneBookTask != null;
		boolean isTaskRunning = isTaskActive && mPullPhoneBookTask.isRunning();
		boolean isTaskInError = isTaskRunning && (mPullPhoneBookTask.getTaskError() != null);
		boolean isTaskDone = isTaskRunning && mPullPhoneBookTask.isDone();

		// set some src text
		String sourceText = isTaskActive ? mPullPhoneBookTask.getSourceDevice().getName() : "";
		mSourceTextView.setText(sourceText);

		// update action bar progress indicator
		getActivity().setProgressBarIndeterminateVisibility(
				isTaskRunning && !isTaskInError && !isTaskDone);

		// enable buttons correctly
		mSelectButton.setVisibility(!isTaskActive ? View.VISIBLE : View.GONE);

		mSelectButton.setVisibility(!isTaskActive ? View.VISIBLE : View.GONE);
		mHowWorksTextView.setVisibility(!isTaskActive ? View.VISIBLE : View.GONE);
		mTransferButton.setVisibility(isTaskActive && !isTaskDone ? View.VISIBLE : View.GONE);
		mGenerateButton.setVisibility(isTaskDone ? View.VISIBLE : View.GONE);

		mSelectButton.setEnabled(!isTaskActive);
		mClearButton.setEnabled(isTaskActive && (!isTaskRunning || isTaskInError || isTaskDone));
		mTransferButton.setEnabled(isTaskActive && (!isTaskRunning || isTaskInError));
		mGenerateButton.setEnabled(isTaskDone);

		// Hidden first on every refresh, so the note only remains when the condition below holds
		// on this call.
		mSourceIphone.setVisibility(View.GONE);
		// state 8: no contacts found, show the note about iPhone sources
		if (isTaskInError
				&& mPullPhoneBookTask.getCurrentState() == PullPhoneBookTask.STATE_NO_CONTACTS) {
			mSourceIphone.setVisibility(View.VISIBLE);
		}
	}

	public interface OnFragmentEventListener {

	}

	public interface OnFragmentInteractionListener {
	}
}
