/*
 * Runs the screen for copying data over Wi‑Fi Direct: the user ticks categories, starts the copy,
 * and watches progress while a bound WifiDirectService does the work. onCreate starts and binds
 * the service. onServiceConnected registers this activity on the service's event bus and asks for
 * per-category counts; onPause unregisters it and onResume registers it again. The Start button
 * sets the copying stage and asks the service to connect peers, and the peers-connected event then
 * starts the migration. The shared application state holds the current stage and the checkbox
 * choices, and back and cancel behaviour branch on that stage. A task fragment found or added
 * under the tag "CopyMultimediaTask" sends the report email and reports back through the
 * TaskCallbacks methods.
 */
package com.quameto.android.pos.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSActivity;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.fragment.DestinationDialogFragment;
import com.quameto.android.pos.fragment.EmailDestinationDialogFragment;
import com.quameto.android.pos.service.WifiDirectService;
import com.quameto.android.pos.service.data.WifiDirectAudioCountEvent;
import com.quameto.android.pos.service.data.WifiDirectContactsCountEvent;
import com.quameto.android.pos.service.data.WifiDirectDocumentsCountEvent;
import com.quameto.android.pos.service.data.WifiDirectErrorEvent;
import com.quameto.android.pos.service.data.WifiDirectImagesCountEvent;
import com.quameto.android.pos.service.data.WifiDirectPeersConnectedEvent;
import com.quameto.android.pos.service.data.WifiDirectSMSCountEvent;
import com.quameto.android.pos.service.data.WifiDirectVideoCountEvent;
import com.quameto.android.pos.task.CopyWifiDirectTask;
import com.quameto.android.pos.utils.POSCroutonStyle;
import com.quameto.android.pos.model.AppContextState;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import androidx.core.content.ContextCompat;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.ChatProvider;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.chat.ProfileProvider;
import zendesk.chat.VisitorInfo;
import zendesk.messaging.MessagingActivity;
import de.keyboardsurfer.android.widget.crouton.Crouton;

public class CopyWifiDirectActivity extends POSActivity implements DestinationDialogFragment.DestinationDialogCallbacks, CopyWifiDirectTask.TaskCallbacks{

	public static final String WIFIDIRECT_COPY_VIDEO = "WIFIDIRECT_COPY_VIDEO";
	public static final String WIFIDIRECT_ACTIVITY_RESULT_KEY = "ACTIVITY_RESULT";
	private static final String WIFIDIRECT_COPY_RESULT = "COPY_RESULT";
	private static final String WIFIDIRECT_EXECUTION_TIMER_KEY = "EXECUTION_TIMER";
	public static final String TAG = "CopyWifiDirectActivity";

	public static final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	public static DocumentBuilder dBuilder;

	/**
	 * Stays null until onServiceConnected runs, so every handler that reaches the service must run
	 * after the binding connects.
	 */
	private WifiDirectService mService;
	/**
	 * Set true as soon as bindService is requested in onCreate, before any connection exists;
	 * onDestroy uses it to decide whether to unbind.
	 */
	boolean mBound = false;

	private CheckBox mCheckVideo;
	private CheckBox mCheckSystemSettings;
	private CheckBox mCheckCalendar;
	private CheckBox mCheckCallLog;
	private CheckBox mCheckSMS;
	private CheckBox mCheckContacts;
	private CheckBox mCheckSound;
	private CheckBox mCheckDoc;
	private CheckBox mCheckImage;

	private RelativeLayout mCopyResult;
	private RelativeLayout mCopyProgress;
	private RelativeLayout mCopyError;
	private RelativeLayout mCopySelection;

	private CopyWifiDirectTask mCopyWifiDirectTask;
	/**
	 * Uses the framework fragment manager, the same one used to find and add the task fragment
	 * under its tag.
	 */
	private final FragmentManager mFragmentManager = getFragmentManager();

	private TextView mTargetName;
	private TextView mTargetModel;
	private TextView mNumberFiles;
	private TextView mSizeFiles;
	private TextView mOperationId;
	private TextView mErrorTitle;

	private TextView mCopyNotes;

	private SpinKitView mVideoSpin;
	private SpinKitView mContactsSpin;
	private SpinKitView mImageSpin;
	private SpinKitView mDocumentsSpin;
	private SpinKitView mAudioSpin;
	private SpinKitView mSMSSpin;

	private TextView mVideoValue;
	private TextView mContactsValue;
	private TextView mImageValue;
	private TextView mDocumentsValue;
	private TextView mAudioValue;
	private TextView mSMSValue;

	private Button mRepeatButton;
	private Button mCancel;
	private Button mBack;
	private Button mStart;

	private SpinKitView mWaitBar;
	private NumberProgressBar mProgressBar;
	private TextView mProgressTitle;
	private TextView mProgressSubTitle;
	/**
	 * Kept from onCreateOptionsMenu so the help action can change the icon of the first menu item.
	 */
	private Menu menu;

	private Tracker mAnalyticsTracker;

	// Used for handling the dialog
	private AlertDialog mExitDialog;
	private boolean mExitFinishActivity;
	private AlertDialog mCancelDialog;
	/**
	 * Becomes true only in onReportEmailSent; after that, Back in the result stage and the
	 * cancel/back buttons outside the copying stage leave without showing the exit dialog.
	 */
	private boolean mExitWithoutAsking = false;

	/**
	 * These three listeners are handed to the email destination dialog; each one only writes a log
	 * line and changes no field.
	 */
	private final DialogInterface.OnShowListener generateDialogOnShow =
			new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					Log.i(TAG, "mExitWithoutAsking = true;");
				}
			};

	private final DialogInterface.OnDismissListener generateDialogOnDismiss =
			new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					Log.i(TAG, "mExitWithoutAsking = false;");
				}
			};

	private final DialogInterface.OnCancelListener generateDialogOnCancel =
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Log.i(TAG, "mExitWithoutAsking = false;");
				}
			};

	/**
	 * Shared by all nine checkboxes: on any change it copies every box's state, not just the one
	 * that changed, into the Wi‑Fi Direct devices object in application state. It then enables
	 * Start only when at least one box is ticked.
	 */
	private final CheckBox.OnCheckedChangeListener mCheckChangeListener
			= new CheckBox.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			((POSApplication) getApplication()).getState().getWifiDirectDevicesObj().setmCheckVideo(mCheckVideo.isChecked());
			((POSApplication) getApplication()).getState().getWifiDirectDevicesObj().setmCheckSystemSettings(mCheckSystemSettings.isChecked());
			((POSApplication) getApplication()).getState().getWifiDirectDevicesObj().setmCheckCalendar(mCheckCalendar.isChecked());
			((POSApplication) getApplication()).getState().getWifiDirectDevicesObj().setmCheckCallLog(mCheckCallLog.isChecked());
			((POSApplication) getApplication()).getState().getWifiDirectDevicesObj().setmCheckSMS(mCheckSMS.isChecked());
			((POSApplication) getApplication()).getState().getWifiDirectDevicesObj().setmCheckContacts(mCheckContacts.isChecked());
			((POSApplication) getApplication()).getState().getWifiDirectDevicesObj().setmCheckSound(mCheckSound.isChecked());
			((POSApplication) getApplication()).getState().getWifiDirectDevicesObj().setmCheckDoc(mCheckDoc.isChecked());
			((POSApplication) getApplication()).getState().getWifiDirectDevicesObj().setmCheckImage(mCheckImage.isChecked());
			if(!mCheckVideo.isChecked() && !mCheckSystemSettings.isChecked() && !mCheckCalendar.isChecked() && !mCheckCallLog.isChecked() && !mCheckSMS.isChecked()
					&& !mCheckContacts.isChecked() && !mCheckSound.isChecked() && !mCheckDoc.isChecked() && !mCheckImage.isChecked()){
				mStart.setEnabled(false);
			}else {
				mStart.setEnabled(true);
			}
		}
	};

	private final View.OnClickListener mStartButtonClickListener
			= new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignores the click until the service is connected, because the handler calls into it.
			if (mService == null) {
				return;
			}
			mCopySelection.setVisibility(View.GONE);
			mCopyError.setVisibility(View.GONE);
			mCopyResult.setVisibility(View.GONE);
			mCopyProgress.setVisibility(View.VISIBLE);
			mWaitBar.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mProgressTitle.setText(R.string.connecting_peers);
			mProgressSubTitle.setText(R.string.please_wait);
			((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.WIFIMIGRATION_COPYING_STAGE);
			// The migration itself starts later, when the service posts a
			// WifiDirectPeersConnectedEvent.
			mService.startPeerConnection();
		}
	};

	/**
	 * Used by both the cancel and back buttons; what a press does depends on the stage stored in
	 * application state.
	 */
	private final View.OnClickListener mCancelButtonClickListener
			= new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("OnClickListener","OnClickListener : START1 -> "+ ((POSApplication) getApplication()).getState().getCurrentStage());
			if(((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.WIFIMIGRATION_COPYING_STAGE) {
				Log.d("OnClickListener","OnClickListener : ENTER");
				// Disabling the button after asking the service to cancel stops a second cancel
				// request while the first is still running.
				mService.cancel();
				mCancel.setEnabled(false);
				Log.d("OnClickListener","OnClickListener : END");
			}else{
				if (!mExitWithoutAsking) {
					// Passes true so that confirming the dialog finishes with RESULT_OK instead of
					// running the normal back handling.
					showExitWarningDialog(true);
				} else {
					Intent mrIntent = new Intent();
					setResult(RESULT_OK, mrIntent);
					finish();
				}
			}
		}
	};

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// Cast the IBinder and get the WifiDirectService instance
			Log.i("mConnection","Service Connected");
			// The cast works only for this service's own binder, which this connection receives
			// from bindService for WifiDirectService.
			WifiDirectService.WifiDirectServiceBinder binder = (WifiDirectService.WifiDirectServiceBinder) service;
			mService = binder.getService();
			// Sticky events are removed before registering, so counts or states from an earlier
			// run are not delivered to this screen on registration.
			WifiDirectService.getEventBus().removeAllStickyEvents();
			// Checks registration first because onResume may already have registered this activity
			// on the bus.
			if(!WifiDirectService.getEventBus().isRegistered(CopyWifiDirectActivity.this)){
				Log.i("EVENT_BUS","Register");
				WifiDirectService.getEventBus().register(CopyWifiDirectActivity.this);
			}
			if(mService != null){
				try {
					// Asks the service for the category counts, which come back as the count
					// events handled below; any Throwable is swallowed, and then the spinners stay
					// visible.
					mService.getElementCount();
				}catch (Throwable e){

				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clears only the flag; mService keeps its last reference, so the null checks in
			// onPause and onResume still pass after a disconnect.
			mBound = false;
		}
	};

	/**
	 * Receives the service's error event; it only writes a log line.
	 */
	public void onEventMainThread(WifiDirectErrorEvent error){
		Log.i(TAG, "WifiDirectErrorEvent");
	}

	/**
	 * Hides the SMS spinner and fills the value text from the event's string through a formatted
	 * resource.
	 */
	public void onEventMainThread(WifiDirectSMSCountEvent smsevent){
		Log.i(TAG, "WifiDirectErrorEvent: " + smsevent.getValue());
		mSMSSpin.setVisibility(View.GONE);
		mSMSValue.setText(getString(R.string.sms_value, smsevent.getValue()));
	}

	public void onEventMainThread(WifiDirectContactsCountEvent countevent){
		Log.i(TAG, "WifiDirectContactsCountEvent: " + countevent.getValue());
		mContactsSpin.setVisibility(View.GONE);
		mContactsValue.setVisibility(View.VISIBLE);
		mContactsValue.setText(getString(R.string.contacts_value, countevent.getValue()));
	}

	/**
	 * The event value is a byte count as a decimal string; Long.parseLong throws
	 * NumberFormatException on non-numeric text. Any size from 1 byte to just under 1 MiB shows as
	 * "1 MB". Zero falls through to the MB branch and shows "0 MB". For example, 5,000,000 becomes
	 * 5000000/1048576 ≈ 4.77, rounded to "5 MB". From 1 GiB up, one decimal is kept: 3,000,000,000
	 * × 10 / 1073741824 ≈ 27.94, which rounds to 28 and shows as "2.8 GB".
	 */
	public void onEventMainThread(WifiDirectImagesCountEvent iconevent){
		Log.i(TAG, "WifiDirectImagesCountEvent: " + iconevent.getValue());
		String conversion = "";
		Long size = Long.parseLong(iconevent.getValue());
		if(size > 0 && size < 1048576) {
			conversion = "1 MB";
		}else if(size < 1073741824) {
			conversion = Math.round((size/1048576.0f)) + " MB";
		}else {
			conversion = Math.round(((size*10.0f)/(1073741824.0f)))/10.0f + " GB";
		}
		mImageSpin.setVisibility(View.GONE);
		mImageValue.setVisibility(View.VISIBLE);
		mImageValue.setText(conversion);
	}

	/**
	 * Same size formatting as the images handler, applied to the audio row; for example, 2,097,152
	 * bytes is 2.0 MiB and shows "2 MB".
	 */
	public void onEventMainThread(WifiDirectAudioCountEvent audioevent){
		Log.i(TAG, "WifiDirectAudioCountEvent: " + audioevent.getValue());
		String conversion = "";
		Long size = Long.parseLong(audioevent.getValue());
		if(size > 0 && size < 1048576) {
			conversion = "1 MB";
		}else if(size < 1073741824) {
			conversion = Math.round((size/1048576.0f)) + " MB";
		}else {
			conversion = Math.round(((size*10.0f)/(1073741824.0f)))/10.0f + " GB";
		}
		mAudioSpin.setVisibility(View.GONE);
		mAudioValue.setVisibility(View.VISIBLE);
		mAudioValue.setText(conversion);
	}

	/**
	 * Same size formatting for the video row; a value of exactly 1,073,741,824 reaches the GB
	 * branch and shows "1.0 GB".
	 */
	public void onEventMainThread(WifiDirectVideoCountEvent videoevent){
		Log.i(TAG, "WifiDirectVideoCountEvent: " + videoevent.getValue());
		String conversion = "";
		Long size = Long.parseLong(videoevent.getValue());
		if(size > 0 && size < 1048576) {
			conversion = "1 MB";
		}else if(size < 1073741824) {
			conversion = Math.round((size/1048576.0f)) + " MB";
		}else {
			conversion = Math.round(((size*10.0f)/(1073741824.0f)))/10.0f + " GB";
		}
		mVideoSpin.setVisibility(View.GONE);
		mVideoValue.setVisibility(View.VISIBLE);
		mVideoValue.setText(conversion);
	}

	/**
	 * Same size formatting for the documents row; 524,288 bytes is under 1 MiB and still shows "1
	 * MB".
	 */
	public void onEventMainThread(WifiDirectDocumentsCountEvent docevent){
		Log.i(TAG, "WifiDirectDocumentsCountEvent: " + docevent.getValue());
		String conversion = "";
		Long size = Long.parseLong(docevent.getValue());
		if(size > 0 && size < 1048576) {
			conversion = "1 MB";
		}else if(size < 1073741824) {
			conversion = Math.round((size/1048576.0f)) + " MB";
		}else {
			conversion = Math.round(((size*10.0f)/(1073741824.0f)))/10.0f + " GB";
		}
		mDocumentsSpin.setVisibility(View.GONE);
		mDocumentsValue.setVisibility(View.VISIBLE);
		mDocumentsValue.setText(conversion);
	}

	/**
	 * Second half of the start flow: after the service reports connected peers, the progress pane
	 * shows the starting message and the migration begins. mService is set by then, because this
	 * activity only registers for events once the service is connected.
	 */
	public void onEventMainThread(WifiDirectPeersConnectedEvent peersevent){
		Log.i(TAG, "WifiDirectPeersConnectedEvent");
		mCopySelection.setVisibility(View.GONE);
		mCopyError.setVisibility(View.GONE);
		mCopyResult.setVisibility(View.GONE);
		mCopyProgress.setVisibility(View.VISIBLE);
		mWaitBar.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mProgressTitle.setText(R.string.starting_migration);
		mProgressSubTitle.setText(R.string.please_wait);
		mService.startMigration();
	}

	/**
	 * Shows the progress pane with the step-3 title, formatted with the phase count from the USB
	 * devices object in application state; onResume calls it in the copying-multimedia stage.
	 */
	private void copyImages()
	{
		mCopyResult.setVisibility(View.GONE);
		mCopyProgress.setVisibility(View.VISIBLE);
		mCopyError.setVisibility(View.GONE);
		mWaitBar.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mProgressTitle.setText(getResources().getString(R.string.mm_step3,
				Integer.valueOf(((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases())));
		mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
	}


	/**
	 * Puts the processing-error text into the error title's hint and shows the error pane in place
	 * of the result and progress panes.
	 */
	private void displayErrorProcessing(){
		Log.i("onEventMainThread","WebSocketError uhm ");
		mErrorTitle.setHint(getResources().getString(R.string.processing_error));
		mCopyResult.setVisibility(View.GONE);
		mCopyProgress.setVisibility(View.GONE);
		mCopyError.setVisibility(View.VISIBLE);
	}

	/**
	 * Like copyImages but with the step-2 title, which also takes "/" as a second format argument;
	 * onResume calls it in the exploring-source stage.
	 */
	private void extractMedia()
	{
		mCopyResult.setVisibility(View.GONE);
		mCopyProgress.setVisibility(View.VISIBLE);
		mCopyError.setVisibility(View.GONE);
		mWaitBar.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mProgressTitle.setText(getResources().getString(R.string.mm_step2,
				Integer.valueOf(((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases()), "/"));
		mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
	}

	private void sendReportEmail(String email) {
		Log.i("sendReportEmail", "sendReportEmail: " + email);

		// Relies on onStart having found or created the task fragment, since mCopyWifiDirectTask
		// is used without a null check.
		mCopyWifiDirectTask.sendReportEmail(email);

	}

	private void showCancelWarningDialog() {
		// Built once and reused, so repeated Back presses reuse the same dialog and show it only
		// when it is not already on screen.
		if (mCancelDialog == null) {
			mCancelDialog =
					new AlertDialog.Builder(this)
							.setTitle(R.string.cancel_back_title)
							.setMessage(R.string.cancel_back_message)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Log.i("OnDestroy","Destroy State: "+ ((POSApplication) getApplication()).getState().getCurrentStage());
									// Cancels only when there is still work: not in the result
									// stage and no cancel already in progress.
									if(((POSApplication) getApplication()).getState().getCurrentStage() != AppContextState.WIFIMIGRATION_RESULT_STAGE && !mService.isCanceling()){
										mService.cancel();
										mCancel.setEnabled(false);
									}
									((POSApplication) getApplication()).getState().getWifiDirectDevicesObj().reset();
									mAnalyticsTracker.send(new HitBuilders.EventBuilder()
											.setCategory("ui_interaction")
											.setAction("back")
											.setLabel("SelectMultimediaDevice")
											.build());
									// Calls the superclass back handling directly, because this
									// class's onBackPressed would only open this dialog again.
									CopyWifiDirectActivity.super.onBackPressed();
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
								}
							})
							.create();
		}
		if (!mCancelDialog.isShowing()) {
			mCancelDialog.show();
		}
	}

	private void showExitWarningDialog(final boolean finishActivity) {
		// Stored in a field rather than captured, because the dialog and its listener are created
		// only on the first call; each later call updates the field the listener reads.
		mExitFinishActivity = finishActivity;
		if (mExitDialog == null) {
			mExitDialog =
					new AlertDialog.Builder(this)
							.setTitle(R.string.mm_back_title)
							.setMessage(R.string.mm_back_message)
							.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									mAnalyticsTracker.send(new HitBuilders.EventBuilder()
											.setCategory("ui_interaction")
											.setAction("back")
											.setLabel("MM Report")
											.build());
									if (mExitFinishActivity) {
										Intent mrIntent = new Intent();
										setResult(RESULT_OK, mrIntent);
										finish();
									} else {
										CopyWifiDirectActivity.super.onBackPressed();
									}
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
								}
							})
							.create();
		}
		if (!mExitDialog.isShowing()) {
			mExitDialog.show();
		}
	}

	private void showResult() {
		// Invalidating the menu makes onPrepareOptionsMenu run again, so the send-report item's
		// visibility follows the current stage.
		invalidateOptionsMenu();
		mCopyResult.setVisibility(View.VISIBLE);
		mCopyProgress.setVisibility(View.GONE);
		mCopyError.setVisibility(View.GONE);
	}

	private void showSendReportEmailDialog() {
		final FragmentManager fm = getFragmentManager();

		// The R.id.action_send_report_email argument comes back as the dialogId of onDestination,
		// which sends it on to sendReportEmail.
		EmailDestinationDialogFragment.newInstance(R.string.action_send_report_email,
				R.string.message_dialog_send_email, R.string.message_dialog_send_email_confirm,
				R.id.action_send_report_email,
				generateDialogOnShow,
				generateDialogOnDismiss,
				generateDialogOnCancel)
				.show(fm, "TAG_REPORT_EMAIL_DESTINATION_DIALOG");
		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_interaction")
				.setAction("send_report_email")
				.setLabel("Generate")
				.build());
	}

	/**
	 * Back asks about exiting once the result stage is reached, or goes straight back if a report
	 * email was already sent; in any other stage it shows the cancel warning.
	 */
	@Override
	public void onBackPressed() {

		// We should exit only if we have already shown the result:
		if(((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.WIFIMIGRATION_RESULT_STAGE) {
			if (!mExitWithoutAsking) {
				showExitWarningDialog(false);
			} else {
				super.onBackPressed();
			}
		}else
		{
			Log.i(TAG, "Back pressed");
			showCancelWarningDialog();
		}

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The indeterminate progress feature is requested before setContentView; onResume and
		// onPause turn it on and off.
		this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_copy_wifidirect);

		// Finds a task fragment kept under this tag, if any; onStart adds one under the same tag
		// when none is found, so the two strings must stay the same.
		mCopyWifiDirectTask = (CopyWifiDirectTask) mFragmentManager.findFragmentByTag("CopyMultimediaTask");

		mCopyResult = (RelativeLayout) findViewById(R.id.copy_result);
		mCopyProgress = (RelativeLayout) findViewById(R.id.copy_progress);
		mCopyError = (RelativeLayout) findViewById(R.id.error_result);
		mCopySelection = (RelativeLayout) findViewById(R.id.select_categories);

		mCheckVideo = findViewById(R.id.checkbox_video);
		mCheckImage = findViewById(R.id.checkbox_photo);
		mCheckDoc = findViewById(R.id.checkbox_documents);
		mCheckSound = findViewById(R.id.checkbox_sound);
		mCheckContacts = findViewById(R.id.checkbox_contacts);
		mCheckSMS = findViewById(R.id.checkbox_sms);
		mCheckCallLog = findViewById(R.id.checkbox_calllog);
		mCheckCalendar = findViewById(R.id.checkbox_calendar);
		mCheckSystemSettings = findViewById(R.id.checkbox_settings);

		mCheckVideo.setOnCheckedChangeListener(mCheckChangeListener);
		mCheckImage.setOnCheckedChangeListener(mCheckChangeListener);
		mCheckDoc.setOnCheckedChangeListener(mCheckChangeListener);
		mCheckSound.setOnCheckedChangeListener(mCheckChangeListener);
		mCheckContacts.setOnCheckedChangeListener(mCheckChangeListener);
		mCheckSMS.setOnCheckedChangeListener(mCheckChangeListener);
		mCheckCallLog.setOnCheckedChangeListener(mCheckChangeListener);
		mCheckCalendar.setOnCheckedChangeListener(mCheckChangeListener);
		mCheckSystemSettings.setOnCheckedChangeListener(mCheckChangeListener);

		mErrorTitle = (TextView) findViewById(R.id.error_title);
		mTargetName = (TextView) findViewById(R.id.target_name_value);
		mOperationId = (TextView) findViewById(R.id.operation_id_value);

		mTargetModel = (TextView) findViewById(R.id.target_model_value);

		mNumberFiles = (TextView) findViewById(R.id.number_files_value);
		mSizeFiles = (TextView) findViewById(R.id.size_files_value);
		mCopyNotes = (TextView) findViewById(R.id.copy_notes);

		mVideoSpin = (SpinKitView) findViewById(R.id.spin_video);
		mContactsSpin = (SpinKitView) findViewById(R.id.spin_contacts);
		mImageSpin = (SpinKitView) findViewById(R.id.spin_photo);
		mDocumentsSpin = (SpinKitView) findViewById(R.id.spin_documents);
		mAudioSpin = (SpinKitView) findViewById(R.id.spin_sound);
		mSMSSpin = (SpinKitView) findViewById(R.id.spin_sms);

		mVideoValue = (TextView) findViewById(R.id.value_video);
		mContactsValue = (TextView) findViewById(R.id.value_contacts);
		mImageValue = (TextView) findViewById(R.id.value_photo);
		mDocumentsValue = (TextView) findViewById(R.id.value_documents);
		mAudioValue = (TextView) findViewById(R.id.value_sound);
		mSMSValue = (TextView) findViewById(R.id.value_sms);

		mRepeatButton = (Button) findViewById(R.id.repeatButton);
		mCancel = (Button) findViewById(R.id.cancel_button);
		mBack = (Button) findViewById(R.id.back_button);
		mStart = (Button) findViewById(R.id.select_button);

		// The screen always opens on the category selection pane, with Start and Cancel shown and
		// Back hidden.
		mCancel.setEnabled(true);
		mStart.setEnabled(true);
		mCancel.setVisibility(View.VISIBLE);
		mStart.setVisibility(View.VISIBLE);
		mBack.setVisibility(View.GONE);

		mCopyResult.setVisibility(View.GONE);
		mCopyProgress.setVisibility(View.GONE);
		mCopySelection.setVisibility(View.VISIBLE);
		mCopyError.setVisibility(View.GONE);

		mWaitBar = (SpinKitView) findViewById(R.id.wait_bar);

		mProgressBar = (NumberProgressBar) findViewById(R.id.progress_bar);
		mProgressTitle = (TextView) findViewById(R.id.progressTitle);
		mProgressSubTitle = (TextView) findViewById(R.id.progressSubTitle);

		mRepeatButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mCancel.setOnClickListener(mCancelButtonClickListener);
		mBack.setOnClickListener(mCancelButtonClickListener);
		mStart.setOnClickListener(mStartButtonClickListener);

		// Bind to WifiDirectService
		Intent intent = new Intent(this, WifiDirectService.class);
		// Starting the service before binding lets it keep running when this activity unbinds in
		// onDestroy.
		startService(intent);
		Log.i("EVENT_BUS","Bind");
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		mBound = true;

		((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.WIFIMIGRATION_SELECT_CATEGORIES_STAGE);
		mAnalyticsTracker = ((POSApplication) getApplication()).getTracker();
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.multimedia, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public void onDestination(int dialogId, String email) {
		// Only the send-report dialog id is handled; other ids are ignored.
		switch (dialogId) {
			case R.id.action_send_report_email:
				sendReportEmail(email);
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds when a service was received or a bind was requested, including a binding that
		// never connected.
		if(mService != null || mBound){
			Log.i("EVENT_BUS","Unbind");
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Handle item selection
		if (item.getItemId() == R.id.action_send_report_email) {
			// The code and PIN come from the USB devices object in application state and are given
			// to the task before the email dialog opens.
			mCopyWifiDirectTask.setCode(((POSApplication) getApplication()).getState().getUsbDevicesObj().getCode());
			mCopyWifiDirectTask.setPin(((POSApplication) getApplication()).getState().getUsbDevicesObj().getPin());
			showSendReportEmailDialog();
			return true;
		} else if (item.getItemId() == R.id.action_help) {
			// Changes the first menu item's icon; this assumes the first item in the multimedia
			// menu is the help item.
			menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_help));
			// Uses the service's username as the chat visitor name, or "N/A" when it is null;
			// mService is used without a null check here.
			String visitorName = mService.getWsusername();
			if(visitorName == null){
				visitorName = "N/A";
			}
			Chat chat = Chat.INSTANCE;

			ProfileProvider profileProvider = chat.providers().profileProvider();
			ChatProvider chatProvider = chat.providers().chatProvider();
			chat.providers().pushNotificationsProvider();

			// The chat SDK calls pass null callbacks, so their results are not observed.
			profileProvider.setVisitorInfo(VisitorInfo.builder().withName(visitorName).build(), null);

			profileProvider.addVisitorTags(Arrays.asList("POS"), null);
			chatProvider.setDepartment("POS", null);

			// The pre-chat form is turned off; the field statuses are still set in the
			// configuration.
			ChatConfiguration chatConfiguration = ChatConfiguration.builder()
					.withPreChatFormEnabled(false)
					.withNameFieldStatus(PreChatFormFieldStatus.REQUIRED)
					.withEmailFieldStatus(PreChatFormFieldStatus.OPTIONAL)
					.withPhoneFieldStatus(PreChatFormFieldStatus.OPTIONAL)
					.build();
			MessagingActivity.builder()
					.withEngines(ChatEngine.engine())
					.show(this, chatConfiguration);
			return true;
		} else {
			return false;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters only when the service has connected, because registration happens only after
		// that.
		if(mService != null){
			Log.i("EVENT_BUS","Unregister");
			WifiDirectService.getEventBus().unregister(this);
		}
		setProgressBarIndeterminateVisibility(false);
		POSApplication.activityPaused();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem send = menu.findItem(R.id.action_send_report_email);
		// The send-report action shows only in RESULT_MULTIMEDIA_STAGE and stays hidden in every
		// other stage.
		if(((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESULT_MULTIMEDIA_STAGE){
			send.setVisible(true);
		}else{
			send.setVisible(false);
		}
		return true;
	}

	@Override
	public void onReportEmailError(Exception e) {
		Crouton.showText(this, R.string.label_email_error, POSCroutonStyle.ALERT);
	}

	@Override
	public void onReportEmailSending() {
		Crouton.showText(this, R.string.label_email_sending, POSCroutonStyle.INFO);
	}

	@Override
	public void onReportEmailSent() {
		Crouton.showText(this, R.string.label_email_sent, POSCroutonStyle.CONFIRM);
		// From now on, leaving from the result stage no longer shows the exit warning dialog.
		mExitWithoutAsking = true;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume mService is still null, so onServiceConnected registers instead;
		// later resumes register again here after onPause unregistered.
		if(mService != null){
			if(!WifiDirectService.getEventBus().isRegistered(this)){
				Log.i("EVENT_BUS","Register");
				WifiDirectService.getEventBus().register(this);
			}
		}
		// Redraws the progress pane for the exploring-source and copying-multimedia stages; other
		// stages leave the current panes as they are.
		if(((POSApplication) getApplication()).getState().getCurrentStage() != AppContextState.TARGET_INFO_STAGE) {
			if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.EXPLORING_SOURCE_STAGE) {
				extractMedia();
			}else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE){
				copyImages();
			}
		}
		setProgressBarIndeterminateVisibility(true);
		POSApplication.activityResumed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Only re-create the task if it doesn't exist:
		if (mCopyWifiDirectTask == null) {
			Log.d(TAG, "Generating new task");
			mCopyWifiDirectTask = CopyWifiDirectTask.newInstance();
			// Added with a tag and no container, so the task fragment has no view and is found
			// again by the tag alone.
			mFragmentManager.beginTransaction().add(mCopyWifiDirectTask, "CopyMultimediaTask").commit();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
