/*
 * Drives a task fragment through code generation and activation, redraws the screen at each state
 * change, and lets the user send the code, the contacts or a report by SMS or email. The task is
 * looked up by tag in onCreate, created in onStart when absent, and moved forward in onResume: an
 * idle task starts generation and a generated one starts activation. The task reports back through
 * the TaskCallbacks methods, each of which either calls updateUi or shows a short notice. Sending
 * goes through a destination dialog, and the chosen address comes back in onDestination keyed by
 * the menu item id. A back press asks for confirmation unless a destination dialog is open.
 */
package com.quameto.android.pos.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSActivity;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.fragment.DestinationDialogFragment;
import com.quameto.android.pos.fragment.EmailDestinationDialogFragment;
import com.quameto.android.pos.fragment.SmsDestinationDialogFragment;
import com.quameto.android.pos.result.TransferContactsResult;
import com.quameto.android.pos.task.GenerateCodeTask;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.utils.POSCroutonStyle;
import com.quameto.android.pos.webservice.PosClient;

import java.util.Arrays;
import java.util.Date;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.ChatProvider;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.chat.ProfileProvider;
import zendesk.chat.VisitorInfo;
import zendesk.messaging.MessagingActivity;
import de.greenrobot.event.EventBus;
import androidx.core.content.ContextCompat;

/**
 * Activity that generates and activates the temporary code and lets the user send it.
 */
public class GenerateCodeActivity extends POSActivity implements GenerateCodeTask.TaskCallbacks, DestinationDialogFragment.DestinationDialogCallbacks {

	private static final String TAG = "GenerateCodeActivity";

	/**
	 * Saved-state key that records whether the task had reached the activated state; onCreate
	 * reads it to finish at once when the screen is re-created without a task.
	 */
	private static final String CODE_ACTIVATED_KEY = "CODE_ACTIVATED";
	private static final String GENERATE_CODE_RESULT_KEY = "GENERATE_CODE_RESULT";

	private Tracker mAnalyticsTracker;
	/**
	 * Holds the task fragment under the tag "GenerateCodeTask"; the send dialogs call
	 * getFragmentManager() again rather than using this field.
	 */
	private final FragmentManager mFragmentManager = getFragmentManager();
	/**
	 * Built on the first back press and reused after that.
	 */
	private android.app.AlertDialog mExitDialog;
	/**
	 * True while a destination dialog is on screen. The three listeners below set and clear it,
	 * and onBackPressed skips the exit warning while it is set.
	 */
	private boolean mExitWithoutAsking = false;
	/**
	 * Owns the code, PIN, expiry and state, and performs the send requests; it is dereferenced
	 * from onResume onward, after onStart has made sure it exists.
	 */
	private GenerateCodeTask mGenerateCodeTask;
	private LinearLayout mCodePinLinearLayout;
	private TextView mCodeTextView, mExpiresTextView, mHowWorks, mPinTextView, mStatusTextView;
	/**
	 * Kept from onCreateOptionsMenu so the help branch can change the first item's icon.
	 */
	private Menu mMenu;
	/**
	 * Used only for its auth header, from which the help chat takes the visitor name.
	 */
	private PosClient mPosClient;
	/**
	 * Sticky event read in onCreate and handed to a newly created task in onStart.
	 */
	private TransferContactsResult mTransferContactsResult;

	/* Dialog listeners */

	private final DialogInterface.OnShowListener generateDialogOnShow = new DialogInterface.OnShowListener() {
		// Passed to every destination dialog, so a back press leaves directly while one of those
		// dialogs is showing.
		@Override
		public void onShow(DialogInterface dialog) {
			// Set destination dialog open
			mExitWithoutAsking = true;
		}
	};

	private final DialogInterface.OnDismissListener generateDialogOnDismiss = new DialogInterface.OnDismissListener() {
		// Dismiss and cancel both clear the flag, so closing the dialog either way brings the exit
		// warning back.
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Set destination dialog closed
			mExitWithoutAsking = false;
		}
	};

	private final DialogInterface.OnCancelListener generateDialogOnCancel = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Set destination dialog closed
			mExitWithoutAsking = false;
		}
	};

	/**
	 * The send helpers only forward the chosen destination to the task, which then reports
	 * progress through its matching Sending, Sent and Error callbacks.
	 */
	private void sendCodeEmail(final String destination) {
		mGenerateCodeTask.sendCodeEmail(destination);
	}

	private void sendCodeSMS(final String destination) {
		mGenerateCodeTask.sendCodeSms(destination);
	}

	private void sendContactsEmail(String destination) {
		Log.i("sendContactsEmail", "sendContactsEmail: " + destination);
		mGenerateCodeTask.sendContactsEmail(destination);
	}

	private void sendContactsSMS(final String destination) {
		mGenerateCodeTask.sendContactsSms(destination);
	}

	private void sendReportEmail(String destination) {
		Log.i("sendReportEmail", "sendReportEmail: " + destination);
		mGenerateCodeTask.sendReportEmail(destination);
	}

	/**
	 * The positive button removes the task fragment, logs a back event and then runs the default
	 * back handling, which bypasses this class's override. The negative button only closes the
	 * dialog.
	 */
	private void showExitWarningDialog() {
		if (mExitDialog == null) {
			mExitDialog = new android.app.AlertDialog.Builder(this)
					.setTitle(R.string.back_title)
					.setMessage(R.string.back_message)
					.setPositiveButton(R.string.got_it, new android.app.AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Remove the task and exit
							mFragmentManager.beginTransaction().remove(mGenerateCodeTask).commit();
							mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("back").setLabel("Generate").build());
							GenerateCodeActivity.super.onBackPressed();
						}
					})
					.setNegativeButton(android.R.string.cancel, new android.app.AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					})
					.create();
		}
		// The same dialog object is reused, so it is shown only when it is not already visible.
		if (!mExitDialog.isShowing()) {
			mExitDialog.show();
		}
	}

	/**
	 * Each show…Dialog method opens a destination dialog titled for its action and passes the menu
	 * item id as the content id. That id returns in onDestination, where it selects the send
	 * method. Each method also logs a ui_interaction event named after the action.
	 */
	private void showSendCodeEmailDialog() {
		/* Open send email dialog */
		final FragmentManager fragmentManager = getFragmentManager();

		EmailDestinationDialogFragment.newInstance(R.string.action_send_code_email,
				R.string.message_dialog_send_email,
				R.string.message_dialog_send_email_confirm,
				R.id.action_send_code_email,
				generateDialogOnShow,
				generateDialogOnDismiss,
				generateDialogOnCancel
		).show(fragmentManager, "TAG_CODE_EMAIL_DESTINATION_DIALOG");


		mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("send_code_email").setLabel("Generate").build());
	}

	private void showSendCodeSmsDialog() {
		final FragmentManager fragmentManager = getFragmentManager();

		SmsDestinationDialogFragment.newInstance(R.string.action_send_code_sms,
				R.string.message_dialog_send_sms,
				R.string.message_dialog_send_sms_confirm,
				R.id.action_send_code_sms,
				generateDialogOnShow,
				generateDialogOnDismiss,
				generateDialogOnCancel
		).show(fragmentManager, "TAG_CODE_SMS_DESTINATION_DIALOG");

		mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("send_code_sms").setLabel("Generate").build());
	}

	private void showSendContactsEmailDialog() {
		 /* Open send email dialog */
		final FragmentManager fragmentManager = getFragmentManager();

		EmailDestinationDialogFragment.newInstance(R.string.action_send_contacts_email,
				R.string.message_dialog_send_email,
				R.string.message_dialog_send_email_confirm,
				R.id.action_send_contacts_email,
				generateDialogOnShow,
				generateDialogOnDismiss,
				generateDialogOnCancel
		).show(fragmentManager, "TAG_CONTACTS_EMAIL_DESTINATION_DIALOG");

		mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("send_contacts_email").setLabel("Generate").build());
	}

	/**
	 * Same pattern as the other show…Dialog methods, for sending contacts by SMS.
	 */
	private void showSendContactsSmsDialog() {
		final FragmentManager fragmentManager = getFragmentManager();

		SmsDestinationDialogFragment.newInstance(R.string.action_send_contacts_sms,
				R.string.message_dialog_send_sms,
				R.string.message_dialog_send_sms_confirm,
				R.id.action_send_contacts_sms,
				generateDialogOnShow,
				generateDialogOnDismiss,
				generateDialogOnCancel
		).show(fragmentManager, "TAG_CODE_SMS_DESTINATION_DIALOG");

		mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("send_contacts_sms").setLabel("Generate").build());
	}

	private void showSendReportEmailDialog() {
		final FragmentManager fragmentManager = getFragmentManager();

		EmailDestinationDialogFragment.newInstance(R.string.action_send_report_email,
				R.string.message_dialog_send_email,
				R.string.message_dialog_send_email_confirm,
				R.id.action_send_report_email,
				generateDialogOnShow,
				generateDialogOnDismiss,
				generateDialogOnCancel
		).show(fragmentManager, "TAG_REPORT_EMAIL_DESTINATION_DIALOG");

		mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("send_report_email").setLabel("Generate").build());
	}

	/**
	 * Maps the task state onto the screen. Every state except activated and error shows the
	 * spinner and a status line and hides the code, the PIN and the help text. Activated hides the
	 * status line and shows the code, the PIN and a relative expiry. Error stops the spinner and
	 * shows the connection message with the error text. The options menu is invalidated at the end
	 * so that onCreateOptionsMenu checks again whether the send actions should appear.
	 */
	private void updateUi() {
		// Task states: 0 idle, 1 error, 2 generating, 3 generated, 4 activating, 5 active
		switch (mGenerateCodeTask.getState()) {
			case GenerateCodeTask.STATE_ACTIVATING:
				setProgressBarIndeterminateVisibility(true);
				mStatusTextView.setVisibility(View.VISIBLE);
				mCodePinLinearLayout.setVisibility(View.GONE);
				mHowWorks.setVisibility(View.GONE);
				mStatusTextView.setText(R.string.label_activating_code);
				break;
			case GenerateCodeTask.STATE_ACTIVATED:
				setProgressBarIndeterminateVisibility(false);
				mStatusTextView.setVisibility(View.GONE);
				mCodePinLinearLayout.setVisibility(View.VISIBLE);
				mHowWorks.setVisibility(View.VISIBLE);
				mCodeTextView.setText(mGenerateCodeTask.getCode());
				mPinTextView.setText(mGenerateCodeTask.getPin());

				// PrettyTime formats the expiry Date relative to the current time rather than as
				// an absolute timestamp.
				org.ocpsoft.prettytime.PrettyTime dateUtils = new org.ocpsoft.prettytime.PrettyTime();
				mExpiresTextView.setText(dateUtils.format(mGenerateCodeTask.getExpires()));
				break;
			case GenerateCodeTask.STATE_IDLE:
			case GenerateCodeTask.STATE_GENERATING:
				setProgressBarIndeterminateVisibility(true);
				mStatusTextView.setVisibility(View.VISIBLE);
				mCodePinLinearLayout.setVisibility(View.GONE);
				mHowWorks.setVisibility(View.GONE);
				mStatusTextView.setText(R.string.label_generating_code);
				break;
			case GenerateCodeTask.STATE_GENERATED:
				setProgressBarIndeterminateVisibility(true);
				mStatusTextView.setVisibility(View.VISIBLE);
				mCodePinLinearLayout.setVisibility(View.GONE);
				mHowWorks.setVisibility(View.GONE);
				mStatusTextView.setText(R.string.label_generated_code);
				break;
			case GenerateCodeTask.STATE_ERROR:
				setProgressBarIndeterminateVisibility(false);
				mStatusTextView.setVisibility(View.VISIBLE);
				mCodePinLinearLayout.setVisibility(View.GONE);
				mHowWorks.setVisibility(View.GONE);
				String errorPrefix = getResources().getString(R.string.error_check_connection);
				String errorMessage = mGenerateCodeTask.getError().toString();

				// The text is the prefix, a colon and a blank line, then the exception's toString,
				// which starts with its class name.
				mStatusTextView.setText(errorPrefix + ":" + "\n\n" + errorMessage);
				break;
			// Any other state value leaves the views unchanged.
			default:
				break;
		}
		invalidateOptionsMenu();
	}

	/**
	 * Activating callback
	 */

	@Override
	public void onActivating() {
		updateUi();
	}

	/**
	 * Back button click handler
	 * @param v is the back button view clicked
	 */

	public void onBackClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// While a destination dialog is open the default back handling runs at once; otherwise the
		// user is asked first.
		if (mExitWithoutAsking == false) {
			showExitWarningDialog();
		} else {
			LogUtils.LOGD(TAG, "Back pressed");
			super.onBackPressed();
		}
	}

	@Override
	public void onCodeActivated(String code, String pin, Date expires) {
		// RESULT_OK is set as soon as the code is active, so the caller gets success no matter how
		// the screen is later left.
		setResult(RESULT_OK);
		updateUi();
	}

	/**
	 * Every send callback shows a Crouton: INFO while sending, CONFIRM when sent and ALERT on
	 * failure. The exception passed in is not displayed.
	 */
	@Override
	public void onCodeEmailError(Exception error) {
		Crouton.showText(this, R.string.label_email_error, POSCroutonStyle.ALERT);
	}

	@Override
	public void onCodeEmailSending() {
		Crouton.showText(this, R.string.label_email_sending, POSCroutonStyle.INFO);
	}

	@Override
	public void onCodeEmailSent() {
		Crouton.showText(this, R.string.label_email_sent, POSCroutonStyle.CONFIRM);
	}

	@Override
	public void onCodeGenerated(String contact1, String contact2) {
		// Generation leads straight into activation. onResume also starts activation when it finds
		// a task left in the generated state.
		updateUi();
		mGenerateCodeTask.activateCode();
	}

	@Override
	public void onCodeSmsError(Exception error) {
		Crouton.showText(this, R.string.label_sms_error, POSCroutonStyle.ALERT);
	}

	@Override
	public void onCodeSmsSending() {
		Crouton.showText(this, R.string.label_sms_sending, POSCroutonStyle.INFO);
	}

	@Override
	public void onCodeSmsSent() {
		Crouton.showText(this, R.string.label_sms_sent, POSCroutonStyle.CONFIRM);
	}

	@Override
	public void onContactsEmailError(Exception error) {
		Crouton.showText(this, R.string.label_email_error, POSCroutonStyle.ALERT);
	}

	@Override
	public void onContactsEmailSending() {
		Crouton.showText(this, R.string.label_email_sending, POSCroutonStyle.INFO);
	}

	@Override
	public void onContactsEmailSent() {
		Crouton.showText(this, R.string.label_email_sent, POSCroutonStyle.CONFIRM);
	}

	@Override
	public void onContactsSmsError(Exception error) {
		Crouton.showText(this, R.string.label_sms_error, POSCroutonStyle.ALERT);
	}

	@Override
	public void onContactsSmsSending() {
		Crouton.showText(this, R.string.label_sms_sending, POSCroutonStyle.INFO);
	}

	@Override
	public void onContactsSmsSent() {
		Crouton.showText(this, R.string.label_sms_sent, POSCroutonStyle.CONFIRM);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView. It enables the indeterminate
		// spinner that updateUi switches on and off.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_generate_code);

		// Finds a task that survived re-creation. On a first start this is null, and onStart then
		// creates one.
		mGenerateCodeTask = (GenerateCodeTask) mFragmentManager.findFragmentByTag("GenerateCodeTask");
		mCodePinLinearLayout = (LinearLayout) findViewById(R.id.code_pin_linearLayout);
		mCodeTextView = (TextView) findViewById(R.id.code_textView);
		mPinTextView = (TextView) findViewById(R.id.pin_textView);
		mStatusTextView = (TextView) findViewById(R.id.status_textView);
		mExpiresTextView = (TextView) findViewById(R.id.expires_textView);
		mHowWorks = (TextView) findViewById(R.id.how_works_textView);

		/* Load transfer contacts result */
		mTransferContactsResult = (TransferContactsResult) EventBus.getDefault().getStickyEvent(TransferContactsResult.class);

		/* Load tracker */
		mAnalyticsTracker = ((POSApplication) getApplication()).getTracker();

		/* If we are coming back from an activated state close and return result */
		boolean mCodeActivated = savedInstanceState != null && savedInstanceState.getBoolean(CODE_ACTIVATED_KEY, false);

		// If no task exists but the saved state says the code had been activated, there is nothing
		// left to do, so the screen returns success right away.
		if (mGenerateCodeTask == null && mCodeActivated == true) {
			setResult(RESULT_OK);
			finish();
		}

		mPosClient = PosClient.getInstance(this);
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.generate, menu);
		mMenu  = menu;
		// The menu is shown only in the activated state; every other state, including error, hides
		// it. updateUi invalidates the menu on each state change so that this is checked again.
		return !(mGenerateCodeTask.getState() != GenerateCodeTask.STATE_ACTIVATED);
	}

	@Override
	public void onDestination(int contentId, String destination) {
		// The content id is the menu item id given to the dialog; an id not listed here is
		// ignored.
		if (contentId == R.id.action_send_code_sms) {
			sendCodeSMS(destination);
		} else if (contentId == R.id.action_send_contacts_sms) {
			sendContactsSMS(destination);
		} else if (contentId == R.id.action_send_code_email) {
			sendCodeEmail(destination);
		} else if (contentId == R.id.action_send_contacts_email) {
			sendContactsEmail(destination);
		} else if (contentId == R.id.action_send_report_email) {
			sendReportEmail(destination);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops any queued Croutons so that none stays pending for this activity after it is
		// destroyed.
		Crouton.cancelAllCroutons();
		super.onDestroy();
	}

	@Override
	public void onGenerating() {
		updateUi();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int id = item.getItemId();

		if (id == R.id.action_help) {
			// Changes the first menu item's icon before it opens the help chat.
			mMenu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_help));
			// The visitor name is the user part of the basic auth header
			String posName = "N/A";
			// The header is Base64-decoded and cut at its first colon. With an empty header, or no
			// colon in the decoded text, the name stays N/A. For a header that decodes to
			// "pos1:abc", the name is "pos1".
			String authHeader = mPosClient.mAuthHeader;
			if (!authHeader.equals("")) {
				String decoded = new String(Base64.decode(authHeader.getBytes(), Base64.DEFAULT));
				int colonIndex = decoded.indexOf(":");
				if (colonIndex > -1) {
					posName = decoded.substring(0, colonIndex);
				}
			}

			ProfileProvider profileProvider = Chat.INSTANCE.providers().profileProvider();
			ChatProvider chatProvider = Chat.INSTANCE.providers().chatProvider();
			Chat.INSTANCE.providers().pushNotificationsProvider();

			// The visitor is named and tagged, the chat is routed to the POS department, and then
			// the messaging screen opens with the pre-chat form off. The null arguments mean no
			// completion callback is passed.
			profileProvider.setVisitorInfo(
					VisitorInfo.builder().withName(posName).build(),
					null
			);

			profileProvider.addVisitorTags(
					Arrays.asList("POS"),
					null
			);

			chatProvider.setDepartment("POS", null);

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
		} else if (id == R.id.action_send_code_sms) {
			showSendCodeSmsDialog();
			return true;
		} else if (id == R.id.action_send_contacts_sms) {
			showSendContactsSmsDialog();
			return true;
		} else if (id == R.id.action_send_code_email) {
			showSendCodeEmailDialog();
			return true;
		} else if (id == R.id.action_send_contacts_email) {
			showSendContactsEmailDialog();
			return true;
		} else if (id == R.id.action_send_report_email) {
			showSendReportEmailDialog();
			return true;
		}

		// Ids not listed here return false, even though the superclass handler has already run
		// above.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onReportEmailError(Exception error) {
		Crouton.showText(this, R.string.label_email_error, POSCroutonStyle.ALERT);
	}

	@Override
	public void onReportEmailSending() {
		Crouton.showText(this, R.string.label_email_sending, POSCroutonStyle.INFO);
	}

	@Override
	public void onReportEmailSent() {
		Crouton.showText(this, R.string.label_email_sent, POSCroutonStyle.CONFIRM);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resume moves the task forward. Idle starts generation with the application context,
		// generated starts activation, and activated only sets the result. Generating, activating
		// and error are left as they are, and updateUi redraws the screen in every case.
		switch (mGenerateCodeTask.getState()) {
			case GenerateCodeTask.STATE_IDLE:
				LogUtils.LOGD(TAG, "Found idle task starting request");
				mGenerateCodeTask.generateCode(getApplicationContext());
				break;
			case GenerateCodeTask.STATE_GENERATED:
				LogUtils.LOGD(TAG, "Found generated code starting activate request");
				mGenerateCodeTask.activateCode();
				break;
			case GenerateCodeTask.STATE_ACTIVATED:
				LogUtils.LOGD(TAG, "Found activated code");
				/* Generated code is active, only return the result */
				setResult(RESULT_OK);
				break;
			default:
				break;
		}

		updateUi();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		/* Save whether the code was activated */
		outState.putBoolean(CODE_ACTIVATED_KEY, mGenerateCodeTask.getState() == GenerateCodeTask.STATE_ACTIVATED);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new task receives the sticky contacts result. The event is then removed from the bus,
		// so later getStickyEvent calls for that class find nothing until another one is posted.
		if (mGenerateCodeTask == null) {
			LogUtils.LOGD(TAG, "Generating new task");
			mGenerateCodeTask = GenerateCodeTask.newInstance(mTransferContactsResult);
			mFragmentManager.beginTransaction().add(mGenerateCodeTask, "GenerateCodeTask").commit();
			EventBus.getDefault().removeStickyEvent(mTransferContactsResult);
		}
	}

	@Override
	public void onTaskError(Exception error) {
		// Errors are not retried: onResume leaves the error state alone, so the message stays on
		// screen.
		updateUi();
	}
	/**
	 * Opens the code help screen; the clicked view is not used.
	 */
	public void showCodeHelpTemplate(View view) {
		startActivity(new Intent(GenerateCodeActivity.this, HelpCodeActivity.class));
	}
}
