/*
 * Runs one device backup as a screen that talks to a bound websocket service and follows its
 * progress through event-bus callbacks. onCreate starts and binds the service. Once connected, the
 * activity registers on the service's bus and either calls startBackup or opens the socket and
 * waits for WebSocketConnect. startBackup, the ADB info handler and the mass info handler form a
 * chain: each copies device data into the shared backup-devices object and then sends the next COM
 * message, BACKUP_ADB_INFO, then BACKUP_MASS_INFO, then BACKUP. Process events keyed by their
 * first argument move the phase tags and the progress bar, completion and end events fill the
 * result panel, and error events switch to the error panel. The stage stored in the application
 * state ties these together: handlers set it, error, menu and back handling read it, and onResume
 * redraws the screen from it after the activity was paused or recreated.
 */
package com.quameto.android.pos.activity;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.quameto.android.pos.model.backup.BackupDevice;
import com.quameto.android.pos.model.backup.BackupProgressData;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketBackupADBInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBackupAndroidDisconnectedEvent;
import com.quameto.android.pos.service.data.WebSocketBackupCancelingEvent;
import com.quameto.android.pos.service.data.WebSocketBackupEndEvent;
import com.quameto.android.pos.service.data.WebSocketBackupInstallSonEvent;
import com.quameto.android.pos.service.data.WebSocketBackupMassInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBackupPermissionsSonEvent;
import com.quameto.android.pos.service.data.WebSocketBackupProcessEvent;
import com.quameto.android.pos.service.data.WebSocketBackupStartEvent;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketEndProgressEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.task.BackupDeviceTask;
import com.quameto.android.pos.utils.DeviceUtils;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.utils.POSCroutonStyle;
import com.quameto.android.pos.model.AppContextState;

import java.util.Arrays;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.ChatProvider;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.chat.ProfileProvider;
import zendesk.chat.VisitorInfo;
import zendesk.messaging.MessagingActivity;
import androidx.core.content.ContextCompat;

/**
 * Runs a device backup through the websocket service and shows its progress and result
 */
public class BackupDeviceActivity extends POSActivity
        implements DestinationDialogFragment.DestinationDialogCallbacks, BackupDeviceTask.TaskCallbacks {
    /**
     * Log tag
     */
    public static final String TAG = LogUtils.makeLogTag(BackupDeviceActivity.class);

    public static final String BACKUP_ACTIVITY_RESULT_KEY = "BACKUP_ACTIVITY_RESULT";

    private static final String BACKUP_EXECUTION_TIMER_KEY = "EXECUTION_TIMER";

    private static final String BACKUP_DEVICE_RESULT = "BACKUP_DEVICE_RESULT ";
    /**
     * Set true in onCreate as soon as bindService is called and cleared in onServiceDisconnected
     * and after unbinding in onDestroy; onDestroy combines it with mService to decide whether to
     * unbind.
     */
    boolean mBound = false;
    // Set when onServiceConnected had to open the connection. The step it held back then
    // runs on WebSocketConnect.
    private boolean mConnecting;

    /**
     * Phase tags, one per backup phase. Each shows "..." while pending, the processing tag while
     * running, the done tag in CP_Green once the phase succeeded, and the fail tag in the error
     * color otherwise. Success is read from the per-phase result flags of the shared
     * backup-devices object.
     */
    private TextView mMultimedaTag;
    private TextView mPreparingTag;
    private TextView mContactsTag;
    private TextView mSMSTag;
    private TextView mCalendarTag;
    private TextView mAppsTag;
    private TextView mCalllogTag;

    /**
     * The four panels of the screen. The code keeps three arrangements: progress and phases shown
     * together while running, result alone once finished, and error alone after a failure. Every
     * method that switches arrangement sets all four visibilities.
     */
    private ScrollView mBackupResult;
    private RelativeLayout mBackupProgress;
    private RelativeLayout mBackupPhases;
    private RelativeLayout mBackupError;

    /**
     * Result panel values written by resultBackup when the run finished: the operation code, the
     * source device name, model and manufacturer, and a count or "-" for each data type.
     */
    private TextView mBackupResultId;

    private TextView mBackupResultName;

    private TextView mBackupResultModel;
    private TextView mBackupResultManufacturer;
    private TextView mBackupResultContacts;
    private TextView mBackupResultCalllog;
    private TextView mBackupResultSMS;
    private TextView mBackupResultCalendar;
    private TextView mBackupResultApps;
    private TextView mBackupResultMultimedia;

    /**
     * Looked up with the same view id as mBackupResultId in onCreate, so both fields refer to one
     * TextView.
     */
    private TextView mOperationId;

    /**
     * Repeat button; its listener asks the service to cancel with BACKUP_CANCEL and then closes
     * the activity.
     */
    private Button mRepeatButton;

    /**
     * mCancel and mBack share mCancelButtonClickListener; onCreate leaves mCancel visible but
     * disabled and hides mBack.
     */
    private Button mCancel;
    private Button mBack;
    /**
     * Cancel confirmation, built once and reused. mCancelDialogButton remembers the dialog button
     * that opened it: that button is disabled while the confirmation is up and re-enabled by its
     * negative button. It is null when the back key opened the confirmation.
     */
    private AlertDialog mCancelDialog;
    private Button mCancelDialogButton;
    /**
     * True when onCreate received saved state. onServiceConnected then neither starts a backup nor
     * defers one to WebSocketConnect, and onResume redraws the screen from the stored stage
     * instead.
     */
    private boolean mRestored = false;
    /**
     * Shows the error reason on the error panel through its hint, not its text.
     */
    private TextView mErrorTitle;

    /**
     * Options menu stored by onCreateOptionsMenu. The help item uses it to change the first item's
     * icon, so it holds a value only after the menu was created.
     */
    private Menu menu;

    /**
     * Only one of the two indicators is visible at a time. The spinner is used for steps without a
     * measurable percentage and the number bar when a percentage is reported.
     */
    private NumberProgressBar mProgressBar;
    private TextView mProgressTitle;
    private TextView mProgressSubTitle;
    private SpinKitView mWaitBar;

    /**
     * Instruction and notice dialogs, created lazily by the event handlers on first need and then
     * kept, so later events can dismiss or refresh them. Every dismiss call is guarded by a null
     * check and an isShowing check.
     */
    private AlertDialog deleteAccountsInstructions;
    private AlertDialog grantSonAppInstructions;
    private AlertDialog allowAppInstructions;
    private AlertDialog findMyPhone;
    private AlertDialog mDisconnectedDialog;
    private AlertDialog androidDisconnected;
    private AlertDialog installSonAppInstructions;
    /**
     * Note line on the result panel. The end event clears it, then it is set to the canceled text
     * or to INFOnotice by resultBackup.
     */
    private TextView mBackupNotes;
    /**
     * Error dialogs for WebSocketError, each built on the first error and reused afterwards.
     * mShowAttrsDialog is the add-note dialog, also built once.
     */
    private MaterialDialog mErrorProcess;
    private MaterialDialog mErrorWebSocket;

    private MaterialDialog mErrorWebForbidden;
    private MaterialDialog mErrorWebOccupied;
    private MaterialDialog mErrorWebBusy;
    private MaterialDialog mShowAttrsDialog;

    /**
     * Service instance, null until onServiceConnected. Most event handlers and button listeners
     * dereference it directly, so they rely on the binding having completed first.
     */
    private WebsocketService mService;


    /**
     * Headless task fragment that carries the code and pin for the report email. After a
     * recreation onCreate finds it by tag, and onStart creates and adds it when it is absent.
     */
    private BackupDeviceTask mBackupDeviceTask;

    /**
     * Fragment manager holding the backup task fragment
     */
    private final FragmentManager mFragmentManager = getFragmentManager();

    /**
     * Exit confirmation, built once. Its positive button reads mExitWithResult at click time, so
     * the flag passed to the latest showExitWarningDialog call decides between finishing with
     * RESULT_OK and the default back behavior.
     */
    private AlertDialog mExitDialog;
    private boolean mExitWithResult;

    /**
     * Becomes true once onReportEmailSent reports the email as sent. From then on, the back key
     * and the cancel button leave without showing the exit warning.
     */
    private boolean mExitWithoutAsking = false;
    /**
     * Analytics tracker taken from the application in onCreate; the dialogs send ui_interaction
     * events through it.
     */
    private Tracker mAnalyticsTracker;
    /**
     * Show, dismiss and cancel listeners handed to the email destination dialog in
     * showSendReportEmailDialog. Each of the three only writes a log line; mExitWithoutAsking is
     * changed only by onReportEmailSent.
     */
    private final DialogInterface.OnShowListener generateDialogOnShow = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {

            Log.i(TAG, "mExitWithoutAsking = true;");

        }
    };

    private final DialogInterface.OnDismissListener generateDialogOnDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {

            Log.i(TAG, "mExitWithoutAsking = false;");

        }

    };
    private final DialogInterface.OnCancelListener generateDialogOnCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {

            Log.i(TAG, "mExitWithoutAsking = false;");

        }

    };
    /**
     * Shared by the cancel and back buttons. During the multimedia copy stage it sends a cancel to
     * the service. At any other stage it either asks before leaving or, if the report email was
     * already sent, finishes at once with RESULT_OK and an empty intent.
     */
    private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("OnClickListener", "OnClickListener : START1 -> " + ((POSApplication) getApplication()).getState()
                    .getCurrentStage());

            // Stage 2: a process is running, so cancel it
            if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE) {
                Log.d("OnClickListener", "OnClickListener : ENTER");

                mService.cancel(WebsocketService.BACKUP_CANCEL);

                // The button is disabled right after the request, so a second tap cannot send
                // another cancel.
                mCancel.setEnabled(false);
                Log.d("OnClickListener", "OnClickListener : END");
            } else {
                // Without a sent report, the exit dialog opens with finishWithResult true, so its
                // positive button also finishes with RESULT_OK, the same result as the direct path
                // below.
                if (!mExitWithoutAsking) {
                    showExitWarningDialog(true);
                } else {

                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }
    };

    /**
     * Connection for the bind made in onCreate. Both this callback and onResume register the
     * activity on the bus, since either of them may run first.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.i("mConnection", "Service Connected");

            // We've bound to WebsocketService, cast the IBinder and get
            // WebsocketService instance
            WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) service;
            // Casting the IBinder gives direct access to the service object; a binder of any other
            // type would throw ClassCastException here.
            mService = binder.getService();

            // Drops every sticky event held by the service bus before registering, so none posted
            // earlier stays on the bus. The ADB info and mass info handlers also remove their own
            // sticky event when they receive it.
            mService.getEventBus().removeAllStickyEvents();
            // The activity may already be registered through onResume; the check keeps it from
            // being registered twice.
            if (!mService.getEventBus().isRegistered(BackupDeviceActivity.this)) {
                Log.i("EVENT_BUS", "Register");
                mService.getEventBus().register(BackupDeviceActivity.this);
            }
            // When the socket is not open yet, only the connection is started. startBackup is
            // called here only when the socket is already connected and the activity is not
            // being recreated.
            if (!mService.isConnected()) {
                mService.startConnection();
                // mConnecting becomes true only on a fresh start. A recreated activity therefore
                // opens the socket without starting a second backup when WebSocketConnect arrives.
                mConnecting = !mRestored;
            }
            else if (!mRestored) {
                // Socket already open on a fresh start: the backup chain begins at once with
                // BACKUP_ADB_INFO.
                startBackup();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // Only the flag is cleared. mService keeps the old reference, which is enough for
            // onDestroy to still unbind.
            mBound = false;

        }

    };


    /**
     * Shows the error panel with the generic processing_error text. Callers that know a more
     * specific reason overwrite the hint right after this call.
     */
    private void displayErrorProcessing() {
        Log.i("onEventMainThread", "WebSocketError uhm ");
        displayErrorProcessing(getResources().getString(R.string.processing_error));
    }

    /**
     * Handles websocket errors until the backup result is shown. Once the stage is BACKUP_RESULT,
     * or when the message is null, the event is ignored. Otherwise it closes any open error dialog
     * and builds the missing ones, marks the phase of the current stage as failed, and then picks
     * a dialog and an error text from the message. A message that matches no branch leaves only
     * the failed phase tag behind.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(WebSocketError wsError) {


        Log.i(TAG, "wsError: " + wsError.getMsg());
        // Stage 19: backup finished
        if (((POSApplication) getApplication()).getState().getCurrentStage() != AppContextState.BACKUP_RESULT) {

            if (wsError.getMsg() != null) {

                // Dismissing before the null check closes a dialog left over from an earlier
                // error, so only the dialog chosen below ends up on screen. The dialog object
                // itself is kept and reused.
                if (mErrorProcess != null) {
                    mErrorProcess.dismiss();
                }

                if (mErrorProcess == null) {
                    // Process error dialog. It is not cancelable and has autoDismiss off, so each
                    // button dismisses it itself. OK also finishes the activity, while cancel only
                    // closes the dialog and keeps the error panel.
                    mErrorProcess = new MaterialDialog.Builder(this).title(R.string.kkb_process_title)
                            .content(R.string.kkb_process_message)
                            .positiveText(R.string.ok)
                            .negativeText(R.string.action_cancel)
                            .cancelable(false)
                            .autoDismiss(false)
                            .positiveColorRes(R.color.CP_Blue)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                    dialog.dismiss();
                                    finish();

                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .build();

                }

                if (mErrorWebSocket != null) {
                    mErrorWebSocket.dismiss();
                }

                if (mErrorWebSocket == null) {
                    // Disconnected dialog for "conn" and "nobox". autoDismiss is left at its
                    // default, so OK only closes the dialog and the activity stays on the error
                    // panel.
                    mErrorWebSocket = new MaterialDialog.Builder(this).title(R.string.kkb_disconnected_title)
                            .content(R.string.kkb_disconnected_message)
                            .positiveText(R.string.ok)
                            .positiveColorRes(R.color.CP_Blue)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                }
                            })
                            .build();

                }

                if (mErrorWebBusy != null) {
                    mErrorWebBusy.dismiss();
                }

                if (mErrorWebBusy == null) {
                    // Busy dialog; as with the disconnected one, OK only closes it.
                    mErrorWebBusy = new MaterialDialog.Builder(this).title(R.string.busy_error)
                            .content(R.string.busy_error_message)
                            .positiveText(R.string.ok)
                            .positiveColorRes(R.color.CP_Blue)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                }
                            })
                            .build();

                }

                if (mErrorWebForbidden != null) {
                    mErrorWebForbidden.dismiss();
                }

                if (mErrorWebForbidden == null) {
                    // Forbidden dialog; its OK also finishes the activity.
                    mErrorWebForbidden = new MaterialDialog.Builder(this).title(R.string.forbidden_error)
                            .content(R.string.forbidden_error_message)
                            .positiveText(R.string.ok)
                            .positiveColorRes(R.color.CP_Blue)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                    finish();

                                }
                            })
                            .build();

                }

                if (mErrorWebOccupied != null) {
                    mErrorWebOccupied.dismiss();
                }

                if (mErrorWebOccupied == null) {
                    // Occupied dialog, shown for "not_available"; its OK also finishes the
                    // activity.
                    mErrorWebOccupied = new MaterialDialog.Builder(this).title(R.string.occupied_error)
                            .content(R.string.occupied_error_message)
                            .positiveText(R.string.ok)
                            .positiveColorRes(R.color.CP_Blue)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {

                                    finish();

                                }
                            })
                            .build();

                }

                // Mark the phase that was running as failed
                if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_PREPARE_DEV) {
                    // Stage BACKUP_PREPARE_DEV fails only the preparing tag. BACKUP_EXEC fails the
                    // multimedia, contacts and apps tags together, and each per-type stage fails
                    // its own tag. Any other stage leaves the tags as they are.
                    mPreparingTag.setText(getString(R.string.reset_fail_tag));
                    mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.error));

                }
                else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC) {
                    mMultimedaTag.setText(getString(R.string.reset_fail_tag));
                    mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));

                    mContactsTag.setText(getString(R.string.reset_fail_tag));
                    mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));

                    mAppsTag.setText(getString(R.string.reset_fail_tag));
                    mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.error));

                }
                else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC_MULTIMEDIA) {
                    mMultimedaTag.setText(getString(R.string.reset_fail_tag));
                    mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
                }
                else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC_CALLLOG) {
                    mCalllogTag.setText(getString(R.string.reset_fail_tag));
                    mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.error));
                }
                else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC_SMS) {
                    mSMSTag.setText(getString(R.string.reset_fail_tag));
                    mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
                }
                else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC_CALENDAR) {
                    mCalendarTag.setText(getString(R.string.reset_fail_tag));
                    mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.error));
                }
                else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC_CONTACTS) {
                    mContactsTag.setText(getString(R.string.reset_fail_tag));
                    mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
                }
                else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC_APPS) {
                    mAppsTag.setText(getString(R.string.reset_fail_tag));
                    mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
                }

                // Each branch shows its dialog, switches to the error panel with the generic text,
                // and then replaces the hint with a specific one. The order matters: calling
                // displayErrorProcessing last would overwrite the specific text.
                if (wsError.getMsg().equals("conn") || wsError.getMsg().equals("nobox")) {

                    mErrorWebSocket.show();
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.kkb_disconnected_message);
                }
                else if (wsError.getMsg().equals("forbidden")) {

                    mErrorWebForbidden.show();
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.forbidden_error_message);

                }
                else if (wsError.getMsg().equals("not_available")) {

                    mErrorWebOccupied.show();
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.occupied_error_message);

                }
                else if (wsError.getMsg().equals("process")) {

                    mErrorProcess.show();
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.process_error_message);
                }
                else if (wsError.getMsg().equals("busy")) {
                    mErrorWebBusy.show();
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.busy_error_message);
                }
                else if (wsError.getMsg().equals("BACKUP_EXEC")) {

                    // A failed run: resultBackup shows why (no_space from the 117 warning).
                    resultBackup(wsError.getMsg());

                }
                else if (wsError.getMsg().equals("BACKUP_COM")) {

                    // BACKUP_COM, and BACKUP_CMD below, show no dialog, only the error panel with
                    // the process error text.
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.process_error_message);

                }
                else if (wsError.getMsg().equals("BACKUP_CMD")) {

                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.process_error_message);

                }

            }
        }

    }


    /**
     * Hides the result, progress and phase panels and shows the error panel. The message goes into
     * the hint of mErrorTitle, which a TextView displays only while its text is empty.
     */
    private void displayErrorProcessing(String message) {
        Log.i("onEventMainThread", "WebSocketError uhm ");

        mErrorTitle.setHint(message);
        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.GONE);
        mBackupPhases.setVisibility(View.GONE);

        mBackupError.setVisibility(View.VISIBLE);

    }

    /**
     * Only logged; the end of progress changes nothing on screen.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(WebSocketEndProgressEvent wsError) {
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");


    }

    /**
     * Stores the operation code and pin in the shared backup-devices object, but only when both
     * are present, so an event carrying just one never overwrites a single value. They are read
     * later by the result panel, the add-note message and the report email.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(WebSocketBackupStartEvent wsError) {


        Log.i("onEventMainThread", "WebSocketStartCompletionEvent");

        if (wsError.getCode() != null && wsError.getPin() != null) {
            ((POSApplication) getApplication()).getState().getBackupDevicesObj().setCode(wsError.getCode());
            ((POSApplication) getApplication()).getState().getBackupDevicesObj().setPin(wsError.getPin());

        }

    }

    /**
     * Switches the progress area to the spinner with the canceling title and a please-wait line;
     * no stage or tag changes.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(WebSocketBackupCancelingEvent wsError) {
        String title = getString(R.string.backup_canceling);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        String text2 = getString(R.string.please_wait);

        mProgressTitle.setText(title);
        mProgressSubTitle.setText(text2);

    }

    /**
     * Final success. The code and pin are stored as in the start event, then the stage becomes
     * BACKUP_RESULT before resultBackup runs. Setting the stage first matters: the menu refresh
     * inside resultBackup shows the report and note items only in that stage, and later
     * WebSocketErrors are ignored from then on.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(WebSocketStartCompletionResultEvent wsError) {

        Log.i("onEventMainThread", "WebSocketStartCompletionEvent");

        if (wsError.getCode() != null && wsError.getPin() != null) {
            ((POSApplication) getApplication()).getState().getBackupDevicesObj().setCode(wsError.getCode());
            ((POSApplication) getApplication()).getState().getBackupDevicesObj().setPin(wsError.getPin());

        }

        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.BACKUP_RESULT);

        resultBackup("finished"); // finished

    }

    /**
     * End of a run. The note is cleared, the canceled text replaces it when the service is
     * canceling, and the result panel is shown. The stage is not changed here, so the menu items
     * and error filtering follow whatever stage was last set.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(WebSocketBackupEndEvent event) {


        mBackupNotes.setText("");

        // When canceling, resultBackup leaves the note alone and shows "-" for contacts, apps and
        // multimedia, so the canceled text set here stays visible.
        if (mService.isCanceling()) {
            backupCanceled();
        }

        resultBackup("finished"); // finished

    }

    /**
     * Progress messages from the service, dispatched on the string in the first argument; for some
     * codes the second argument carries an item name or a percentage. Codes without a branch are
     * ignored. The percentage codes (8, 29, 33 and 45, plus 21 after its percent sign is stripped)
     * parse the second argument with Integer.parseInt, which throws NumberFormatException on
     * anything that is not a plain integer.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(WebSocketBackupProcessEvent wsError) {


        // Code 1: scanning, shown with the spinner and the item currently being processed on the
        // second line.
        if (wsError.getArgv0Param().equals("1")) {
            String title = getString(R.string.backupMM_explorefolderinfo);

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String itemProcessing = wsError.getArgv1Param();
            // Long item names are cut so the line stays short. A 40-character name keeps its first
            // 32 characters plus "...", 35 characters in all; names of 35 characters or fewer are
            // shown whole.
            if (itemProcessing.length() > 35) {
                itemProcessing = itemProcessing.substring(0, 32) + "...";
            }

            String text1 = getString(R.string.backupMM_explorefolderinfo_line2, itemProcessing);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

        }
        else if (wsError.getArgv0Param().equals("2")) {

            // Code 2: file loading with a real percentage. Any open install, permission or
            // disconnected dialog is closed first.
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();

            }

            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();

            }

            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();

            }

            mWaitBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            String title = getString(R.string.backupMM_loadfiles);
            String text1 = getString(R.string.backupMM_loadfiles_line2);

            // Percentage from the shared byte counters: loaded × 100 / total in long arithmetic,
            // truncated. For example, 250 loaded of 1000 gives 25000 / 1000 = 25. The total must
            // be non-zero, because a zero total makes the long division throw ArithmeticException.
            long percent = (((POSApplication) getApplication()).getState()
                    .getBackupDevicesObj().getCurrentLoadSize() * 100L) / ((POSApplication) getApplication()).getState()
                    .getBackupDevicesObj().getTotalMMSize();
            // The long argument widens to float, so Math.round returns the int that setProgress
            // takes.
            mProgressBar.setProgress(Math.round(percent));

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

        }
        else if (wsError.getArgv0Param().equals("3")) {

            // Code 3: preparing is done and multimedia starts. Every later phase is reset to
            // pending and the spinner shows while folders are explored.
            mPreparingTag.setText(getString(R.string.reset_done_tag));
            mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            mMultimedaTag.setText(R.string.reset_processing_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mContactsTag.setText("...");
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mCalllogTag.setText("...");
            mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mSMSTag.setText("...");
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mCalendarTag.setText("...");
            mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mAppsTag.setText("...");
            mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));


            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();

            }

            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();

            }

            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();

            }

            String title = getString(R.string.backupMM_explorefolderinfo);

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String text1 = getString(R.string.please_wait);


            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

        }
        else if (wsError.getArgv0Param().equals("5")) {

            // Code 5: file loading without a percentage, so the spinner is shown instead of the
            // bar.
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();

            }

            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();

            }

            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();

            }

            String title = getString(R.string.backupMM_loadfiles);

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String text1 = getString(R.string.backupMM_loadfiles_line2);


            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

        }
        else if (wsError.getArgv0Param().equals("8")) {
            // Code 8: contacts progress; the second argument must be a plain integer such as "57".
            String title = getString(R.string.backupMM_loadcontacts);

            mWaitBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            String text1 = getString(R.string.backupMM_loadcontacts_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

            mProgressBar.setProgress(Integer.parseInt(wsError.getArgv1Param()));

        }
        else if (wsError.getArgv0Param().equals("21")) {
            // Code 21: apps progress, reported with a percent sign.
            String title = getString(R.string.backupMM_loadapps);

            mWaitBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            String text1 = getString(R.string.backupMM_loadapps_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

            // "45%" becomes "45" before parsing; a value without the sign passes through
            // unchanged.
            String percent = wsError.getArgv1Param().replace("%", "");
            Log.i(TAG, "Backup percent val: " + percent);
            mProgressBar.setProgress(Integer.parseInt(percent));
        }

        else if (wsError.getArgv0Param().equals("10")) {

            // Code 10: preparing is done, and the multimedia and contacts results are shown from
            // their flags. The other tags and the progress area are left untouched.
            mPreparingTag.setText(getString(R.string.reset_done_tag));
            mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
                mMultimedaTag.setText(R.string.reset_done_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                mContactsTag.setText(R.string.reset_done_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mContactsTag.setText(R.string.reset_fail_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

        }
        else if (wsError.getArgv0Param().equals("22")) {

            // Code 22: closing step. Every phase tag is set from its result flag and the title
            // switches to closing; the visible indicator is not changed.
            mPreparingTag.setText(getString(R.string.reset_done_tag));
            mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
                mMultimedaTag.setText(R.string.reset_done_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                mContactsTag.setText(R.string.reset_done_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mContactsTag.setText(R.string.reset_fail_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalllogResult()) {
                mCalllogTag.setText(R.string.reset_done_tag);
                mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mCalllogTag.setText(R.string.reset_fail_tag);
                mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
                mSMSTag.setText(R.string.reset_done_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mSMSTag.setText(R.string.reset_fail_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalendarResult()) {
                mCalendarTag.setText(R.string.reset_done_tag);
                mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mCalendarTag.setText(R.string.reset_fail_tag);
                mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupAppsResult()) {
                mAppsTag.setText(R.string.reset_done_tag);
                mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mAppsTag.setText(R.string.reset_fail_tag);
                mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            String title = getString(R.string.backupMM_closing);
            String text1 = getString(R.string.please_wait);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);
        }
        else if (wsError.getArgv0Param().equals("19")) {


            // Code 19: contacts start after multimedia, with the spinner shown; code 8 later
            // switches to the bar with a percentage.
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();

            }

            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();

            }

            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();

            }


            mPreparingTag.setText(getString(R.string.reset_done_tag));
            mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
                mMultimedaTag.setText(R.string.reset_done_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            mContactsTag.setText(R.string.reset_processing_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String title = getString(R.string.backupMM_loadcontacts);
            String text1 = getString(R.string.backupMM_loadcontacts_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

        }
        else if (wsError.getArgv0Param().equals("20")) {

            // Code 20: apps start, and every other phase is drawn with its final result. Code 21
            // later brings the percentage.
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();

            }

            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();

            }

            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();

            }


            mPreparingTag.setText(getString(R.string.reset_done_tag));
            mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
                mMultimedaTag.setText(R.string.reset_done_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                mContactsTag.setText(R.string.reset_done_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mContactsTag.setText(R.string.reset_fail_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalllogResult()) {
                mCalllogTag.setText(R.string.reset_done_tag);
                mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mCalllogTag.setText(R.string.reset_fail_tag);
                mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
                mSMSTag.setText(R.string.reset_done_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mSMSTag.setText(R.string.reset_fail_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalendarResult()) {
                mCalendarTag.setText(R.string.reset_done_tag);
                mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mCalendarTag.setText(R.string.reset_fail_tag);
                mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            mAppsTag.setText(R.string.reset_processing_tag);
            mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String title = getString(R.string.backupMM_loadapps);
            String text1 = getString(R.string.backupMM_loadapps_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

        }
        else if (wsError.getArgv0Param().equals("28")) {

            // Code 28: SMS starts after contacts. Only the multimedia and contacts results are
            // drawn; the remaining tags keep what they showed.
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();

            }

            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();

            }

            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();

            }


            mPreparingTag.setText(getString(R.string.reset_done_tag));
            mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
                mMultimedaTag.setText(R.string.reset_done_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                mContactsTag.setText(R.string.reset_done_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mContactsTag.setText(R.string.reset_fail_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            mSMSTag.setText(R.string.reset_processing_tag);
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String title = getString(R.string.backupMM_loadsms);
            String text1 = getString(R.string.backupMM_loadsms_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

        }
        else if (wsError.getArgv0Param().equals("29")) {
            // Code 29: SMS percentage taken from the second argument.
            String title = getString(R.string.backupMM_loadsms);

            mWaitBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            String text1 = getString(R.string.backupMM_loadsms_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

            mProgressBar.setProgress(Integer.parseInt(wsError.getArgv1Param()));
        }
        else if (wsError.getArgv0Param().equals("32")) {

            // Code 32: the call log starts. It draws the calendar result, while code 44 does not
            // draw the call log one, so in the order these handlers assume, the calendar finishes
            // before the call log begins.
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();

            }

            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();

            }

            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();

            }


            mPreparingTag.setText(getString(R.string.reset_done_tag));
            mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
                mMultimedaTag.setText(R.string.reset_done_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                mContactsTag.setText(R.string.reset_done_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mContactsTag.setText(R.string.reset_fail_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
                mSMSTag.setText(R.string.reset_done_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mSMSTag.setText(R.string.reset_fail_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalendarResult()) {
                mCalendarTag.setText(R.string.reset_done_tag);
                mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mCalendarTag.setText(R.string.reset_fail_tag);
                mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            mCalllogTag.setText(R.string.reset_processing_tag);
            mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String title = getString(R.string.backupMM_loadcalllog);
            String text1 = getString(R.string.backupMM_loadcalllog_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

        }
        else if (wsError.getArgv0Param().equals("33")) {
            // Code 33: call log percentage.
            String title = getString(R.string.backupMM_loadcalllog);

            mWaitBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            String text1 = getString(R.string.backupMM_loadcalllog_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

            mProgressBar.setProgress(Integer.parseInt(wsError.getArgv1Param()));
        }
        else if (wsError.getArgv0Param().equals("44")) {

            // Code 44: the calendar starts after SMS.
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();

            }

            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();

            }

            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();

            }


            mPreparingTag.setText(getString(R.string.reset_done_tag));
            mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
                mMultimedaTag.setText(R.string.reset_done_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                mContactsTag.setText(R.string.reset_done_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mContactsTag.setText(R.string.reset_fail_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
                mSMSTag.setText(R.string.reset_done_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
            }
            else {
                mSMSTag.setText(R.string.reset_fail_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }


            mCalendarTag.setText(R.string.reset_processing_tag);
            mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String title = getString(R.string.backupMM_loadcalendar);
            String text1 = getString(R.string.backupMM_loadcalendar_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

        }
        else if (wsError.getArgv0Param().equals("45")) {
            // Code 45: calendar percentage.
            String title = getString(R.string.backupMM_loadcalendar);

            mWaitBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            String text1 = getString(R.string.backupMM_loadcalendar_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(text1);

            mProgressBar.setProgress(Integer.parseInt(wsError.getArgv1Param()));
        }

    }

    /**
     * The phone was unplugged. The install and permission instructions are closed and a
     * non-cancelable notice is shown; its only button leads to the cancel confirmation. The notice
     * is built once, so its title and body are read only on the first event.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(WebSocketBackupAndroidDisconnectedEvent wsError) {

        Log.i(TAG, "WebSocketBackupAndroidDisconnectedEvent: " + wsError);

        String title = getString(R.string.bck_deviceUnplugged);
        String body = getString(R.string.bck_deviceUnpluggedBody);

        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
            installSonAppInstructions.dismiss();

        }

        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
            grantSonAppInstructions.dismiss();

        }


        if (androidDisconnected == null) {
            androidDisconnected = new AlertDialog.Builder(this).setTitle(title).setMessage(body).setCancelable(false)
                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The clicked button is handed over so it stays disabled while the
                            // cancel confirmation is open.
                            showCancelWarningDialog(androidDisconnected.getButton(which));

                        }
                    })
                    .create();
        }

        // Not shown while the cancel confirmation is visible, so it never covers that dialog; a
        // later disconnected event shows it once the confirmation is closed.
        if (!androidDisconnected.isShowing()) {
            if (mCancelDialog == null) {
                androidDisconnected.show();
            }
            else if (!mCancelDialog.isShowing()) {
                androidDisconnected.show();
            }
        }

    }

    /**
     * First link of the device-info chain after startBackup: the source device info arrives. When
     * a source is set, its name, model, free space, manufacturer and MAC are copied into it, and
     * BACKUP_MASS_INFO is sent with the target id. Without a source, nothing is copied or sent.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(WebSocketBackupADBInfoDeviceEvent wsError) {


        Log.i(TAG, "WebSocketBackupADBInfoDeviceEvent: "
                + ((POSApplication) getApplication()).getState().getBackupDevicesObj().getSource());

        // Removing the sticky copy keeps the bus from delivering this event again on a later
        // registration.
        this.mService.getEventBus().removeStickyEvent(wsError);

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getSource() != null) {
            BackupProgressData dev = wsError.getDev();
            BackupDevice backupDeviceSource = ((POSApplication) getApplication()).getState()
                    .getBackupDevicesObj().getSource();

            // Each field is copied from the reported data. The free value below is a base-16
            // string, so "1F4" stores 500, while a null or non-hex value throws
            // NumberFormatException.
            String name = dev.getName();
            backupDeviceSource.setName(name);

            String model = dev.getModel();
            backupDeviceSource.setModel(model);

            // Free space is reported as a hexadecimal string
            backupDeviceSource.setFree(Long.parseLong(dev.getFree(), 16));

            backupDeviceSource.setManufacturer(dev.getManufacturer());

            backupDeviceSource.setMac(dev.getMac());

            Message messageData = new Message();
            messageData.setType("COM");
            messageData.setName("BACKUP_MASS_INFO");
            messageData.setCl("BackupManagement");
            messageData.setLang(DeviceUtils.getDeviceLanguage());
            messageData.setClient("CAJITAclient");
            // The target's id is the value, so the target must already be set; getTarget() is
            // dereferenced without a check.
            messageData.setValue(((POSApplication) getApplication()).getState().getBackupDevicesObj().getTarget().getId());

            ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.BACKUP_PREPARE_DEV);

            this.mService.sendMessage(messageData);

        }

    }

    /**
     * Second link of the chain: the target device info arrives. It is copied the same way as the
     * source, then BACKUP is sent with both the source and the target id.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(WebSocketBackupMassInfoDeviceEvent wsError) {


        Log.i(TAG, "WebSocketBackupMassInfoDeviceEvent: "
                + ((POSApplication) getApplication()).getState().getBackupDevicesObj().getTarget());

        // The sticky event is consumed once, as in the ADB info handler.
        this.mService.getEventBus().removeStickyEvent(wsError);

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getTarget() != null) {
            BackupProgressData dev = wsError.getDev();
            BackupDevice backupDeviceTarget = ((POSApplication) getApplication()).getState()
                    .getBackupDevicesObj().getTarget();

            String name = dev.getName();
            backupDeviceTarget.setName(name);

            String model = dev.getModel();
            backupDeviceTarget.setModel(model);

            // Free space is reported as a hexadecimal string
            backupDeviceTarget.setFree(Long.parseLong(dev.getFree(), 16));

            backupDeviceTarget.setManufacturer(dev.getManufacturer());

            backupDeviceTarget.setMac(dev.getMac());

            Message messageData = new Message();
            messageData.setType("COM");
            messageData.setName("BACKUP");
            messageData.setCl("BackupManagement");
            messageData.setLang(DeviceUtils.getDeviceLanguage());
            messageData.setSource(((POSApplication) getApplication()).getState()
                    .getBackupDevicesObj().getSource().getId());
            messageData.setTarget(((POSApplication) getApplication()).getState()
                    .getBackupDevicesObj().getTarget().getId());
            messageData.setClient("CAJITAclient");

            this.mService.sendMessage(messageData);

            ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.BACKUP_PREPARE_DEV);
        }

    }

    /**
     * The companion app must be installed. Open permission and disconnected dialogs are closed,
     * and the install instructions are shown with the reported path at the end of the body. The
     * dialog is built once; later events only replace the message, so a new path appears without a
     * new dialog.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(WebSocketBackupInstallSonEvent wsError) {

        Log.i(TAG, "WebSocketResetInstallSonEvent: " + wsError.getPath());

        String title = getString(R.string.backup_installSonApp);

        // The path is appended to the body, which is refreshed on every event.
        String body = getString(R.string.backup_installSonAppBody) + wsError.getPath();

        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
            grantSonAppInstructions.dismiss();

        }

        if (androidDisconnected != null && androidDisconnected.isShowing()) {
            androidDisconnected.dismiss();

        }


        if (installSonAppInstructions == null) {
            installSonAppInstructions = new AlertDialog.Builder(this).setTitle(title).setMessage(body)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            showCancelWarningDialog(installSonAppInstructions.getButton(which));

                        }
                    })
                    .create();
        } else {
            installSonAppInstructions.setMessage(body);
        }

        if (!installSonAppInstructions.isShowing()) {
            if (mCancelDialog == null) {
                installSonAppInstructions.show();
            }
            else if (!mCancelDialog.isShowing()) {
                installSonAppInstructions.show();
            }
        }

    }

    /**
     * The companion app needs permissions. This works like the install case, but the body is fixed
     * and set only when the dialog is built.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(WebSocketBackupPermissionsSonEvent wsError) {


        Log.i(TAG, "WebSocketResetPermissionsSonEvent: " + wsError);

        String title = getString(R.string.permissionsSonApp);

        String body = getString(R.string.permissionsSonAppBody);

        if (androidDisconnected != null && androidDisconnected.isShowing()) {
            androidDisconnected.dismiss();

        }

        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
            installSonAppInstructions.dismiss();

        }


        if (grantSonAppInstructions == null) {
            grantSonAppInstructions = new AlertDialog.Builder(this).setTitle(title).setMessage(body)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            showCancelWarningDialog(grantSonAppInstructions.getButton(which));

                        }
                    })
                    .create();
        }

        if (!grantSonAppInstructions.isShowing()) {
            if (mCancelDialog == null) {
                grantSonAppInstructions.show();
            }
            else if (!mCancelDialog.isShowing()) {
                grantSonAppInstructions.show();
            }
        }

    }

    /**
     * The socket dropped. A dialog whose OK finishes the activity is built once and shown unless
     * it is already visible. The dialog stays cancelable by default, so back closes it without
     * finishing the activity.
     */
    @SuppressWarnings({"unused"})
    public void onEventMainThread(WebSocketDisconnect wsError) {

        if (mDisconnectedDialog == null) {
            mDisconnectedDialog = new AlertDialog.Builder(this).setTitle(R.string.kkb_disconnected_title)
                    .setMessage(R.string.kkb_disconnected_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
        }

        if (!mDisconnectedDialog.isShowing()) {
            mDisconnectedDialog.show();
        }

    }

    /**
     * Consumes the deferred start once. The flag is cleared before startBackup, so a later
     * reconnect does not start another backup.
     */
    public void onEventMainThread(WebSocketConnect event) {
        if (mConnecting) {
            mConnecting = false;
            startBackup();
        }
    }

    /**
     * Only the note line changes; resultBackup draws the result panel itself.
     */
    private void backupCanceled() {

        mBackupNotes.setText(getString(R.string.backup_canceled));

    }

    /**
     * Redraw for stage BACKUP_EXEC_APPS, used by onResume. It shows the progress panels with the
     * spinner, marks preparing as done, draws every earlier phase from its flag and leaves apps
     * pending. Of the dialogs, only allowAppInstructions is closed.
     */
    private void backupDeviceApps() {


        if (allowAppInstructions != null && allowAppInstructions.isShowing()) {
            allowAppInstructions.dismiss();

        }

        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.VISIBLE);
        mBackupPhases.setVisibility(View.VISIBLE);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mProgressTitle.setText(getResources().getString(R.string.reset_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));

        mBackupError.setVisibility(View.GONE);
        mPreparingTag.setText(getString(R.string.reset_done_tag));
        mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
            mMultimedaTag.setText(R.string.reset_done_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mMultimedaTag.setText(R.string.reset_fail_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
            mContactsTag.setText(R.string.reset_done_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mContactsTag.setText(R.string.reset_fail_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalllogResult()) {
            mCalllogTag.setText(R.string.reset_done_tag);
            mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mCalllogTag.setText(R.string.reset_fail_tag);
            mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
            mSMSTag.setText(R.string.reset_done_tag);
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mSMSTag.setText(R.string.reset_fail_tag);
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalendarResult()) {
            mCalendarTag.setText(R.string.reset_done_tag);
            mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mCalendarTag.setText(R.string.reset_fail_tag);
            mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        mAppsTag.setText("...");
        mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

    }

    /**
     * Redraw for the calendar stage: multimedia, contacts and SMS come from their flags, while
     * calendar, call log and apps are pending.
     */
    private void backupDeviceCalendar() {


        if (allowAppInstructions != null && allowAppInstructions.isShowing()) {
            allowAppInstructions.dismiss();

        }

        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.VISIBLE);
        mBackupPhases.setVisibility(View.VISIBLE);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mProgressTitle.setText(getResources().getString(R.string.reset_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));

        mBackupError.setVisibility(View.GONE);
        mPreparingTag.setText(getString(R.string.reset_done_tag));
        mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
            mMultimedaTag.setText(R.string.reset_done_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mMultimedaTag.setText(R.string.reset_fail_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
            mContactsTag.setText(R.string.reset_done_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mContactsTag.setText(R.string.reset_fail_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
            mSMSTag.setText(R.string.reset_done_tag);
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mSMSTag.setText(R.string.reset_fail_tag);
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        mCalendarTag.setText("...");
        mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mCalllogTag.setText("...");
        mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mAppsTag.setText("...");
        mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

    }

    /**
     * Redraw for the call log stage: multimedia, contacts, SMS and calendar come from their flags,
     * while call log and apps are pending, matching the order the progress codes assume.
     */
    private void backupDeviceCalllog() {


        if (allowAppInstructions != null && allowAppInstructions.isShowing()) {
            allowAppInstructions.dismiss();

        }

        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.VISIBLE);
        mBackupPhases.setVisibility(View.VISIBLE);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mProgressTitle.setText(getResources().getString(R.string.reset_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));

        mBackupError.setVisibility(View.GONE);
        mPreparingTag.setText(getString(R.string.reset_done_tag));
        mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
            mMultimedaTag.setText(R.string.reset_done_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mMultimedaTag.setText(R.string.reset_fail_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
            mContactsTag.setText(R.string.reset_done_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mContactsTag.setText(R.string.reset_fail_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
            mSMSTag.setText(R.string.reset_done_tag);
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mSMSTag.setText(R.string.reset_fail_tag);
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalendarResult()) {
            mCalendarTag.setText(R.string.reset_done_tag);
            mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mCalendarTag.setText(R.string.reset_fail_tag);
            mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        mCalllogTag.setText("...");
        mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mAppsTag.setText("...");
        mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

    }

    /**
     * Redraw for the contacts stage: only the multimedia result is known, and every later phase is
     * pending.
     */
    private void backupDeviceContacts() {


        if (allowAppInstructions != null && allowAppInstructions.isShowing()) {
            allowAppInstructions.dismiss();

        }

        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.VISIBLE);
        mBackupPhases.setVisibility(View.VISIBLE);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mProgressTitle.setText(getResources().getString(R.string.reset_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));

        mBackupError.setVisibility(View.GONE);
        mPreparingTag.setText(getString(R.string.reset_done_tag));
        mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
            mMultimedaTag.setText(R.string.reset_done_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mMultimedaTag.setText(R.string.reset_fail_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        mContactsTag.setText("...");
        mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mSMSTag.setText("...");
        mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mCalendarTag.setText("...");
        mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mCalllogTag.setText("...");
        mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mAppsTag.setText("...");
        mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

    }

    /**
     * Redraw for both the multimedia stage and BACKUP_EXEC: multimedia is marked as processing and
     * every later phase is pending.
     */
    private void backupDeviceMultimedia() {


        if (allowAppInstructions != null && allowAppInstructions.isShowing()) {
            allowAppInstructions.dismiss();

        }

        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.VISIBLE);
        mBackupPhases.setVisibility(View.VISIBLE);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mProgressTitle.setText(getResources().getString(R.string.reset_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));

        mBackupError.setVisibility(View.GONE);
        mPreparingTag.setText(getString(R.string.reset_done_tag));
        mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        mMultimedaTag.setText(R.string.reset_processing_tag);
        mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mContactsTag.setText("...");
        mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mSMSTag.setText("...");
        mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mCalendarTag.setText("...");
        mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mCalllogTag.setText("...");
        mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mAppsTag.setText("...");
        mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

    }

    /**
     * Redraw for the SMS stage: multimedia and contacts come from their flags, while SMS, call
     * log, calendar and apps are pending.
     */
    private void backupDeviceSMS() {


        if (allowAppInstructions != null && allowAppInstructions.isShowing()) {
            allowAppInstructions.dismiss();

        }

        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.VISIBLE);
        mBackupPhases.setVisibility(View.VISIBLE);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mProgressTitle.setText(getResources().getString(R.string.reset_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));

        mBackupError.setVisibility(View.GONE);
        mPreparingTag.setText(getString(R.string.reset_done_tag));
        mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
            mMultimedaTag.setText(R.string.reset_done_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mMultimedaTag.setText(R.string.reset_fail_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
            mContactsTag.setText(R.string.reset_done_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
        }
        else {
            mContactsTag.setText(R.string.reset_fail_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        mCalllogTag.setText("...");
        mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mSMSTag.setText("...");
        mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mCalendarTag.setText("...");
        mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mAppsTag.setText("...");
        mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

    }

    /**
     * Redraw for BACKUP_PREPARE_DEV. It draws the same screen as startBackup but sends no message,
     * so a resumed activity does not restart the chain. Only the install instructions are closed
     * here.
     */
    private void prepareDevice() {


        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
            installSonAppInstructions.dismiss();

        }

        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.VISIBLE);
        mBackupPhases.setVisibility(View.VISIBLE);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mProgressTitle.setText(getResources().getString(R.string.preparing_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));

        mBackupError.setVisibility(View.GONE);
        mPreparingTag.setText(getString(R.string.reset_processing_tag));
        mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mMultimedaTag.setText("...");
        mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mContactsTag.setText("...");
        mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mSMSTag.setText("...");
        mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mCalendarTag.setText("...");
        mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mCalllogTag.setText("...");
        mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mAppsTag.setText("...");
        mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

    }

    /**
     * Shows the outcome. "finished" fills and shows the result panel. Any other value, such as
     * "BACKUP_EXEC" from the error handler, shows the error panel: with the no-space text when the
     * stored error message is "no_space", and with the generic processing text for any other
     * message.
     */
    private void resultBackup(String backupResult) {

        Log.i(TAG, "iresetCompletion: " + backupResult);
        if (backupResult.equals("finished")) {

            // Re-runs onPrepareOptionsMenu, so the report and note items appear when the stage is
            // BACKUP_RESULT.
            invalidateOptionsMenu();


            // The operation code stored by the start or completion event is shown as the run's id.
            mBackupResultId.setText(((POSApplication) getApplication()).getState().getBackupDevicesObj().getCode());

            mBackupResultName.setText(((POSApplication) getApplication()).getState()
                    .getBackupDevicesObj().getSource().getName());

            mBackupResultModel.setText(((POSApplication) getApplication()).getState()
                    .getBackupDevicesObj().getSource().getModel());

            mBackupResultManufacturer.setText(((POSApplication) getApplication()).getState()
                    .getBackupDevicesObj().getSource().getManufacturer());

            // A canceled run shows "-" for contacts, apps and multimedia, leaves SMS, calendar and
            // call log as the layout had them, and does not touch the note line, so the canceled
            // text from the end event stays.
            if (mService != null && mService.isCanceling()) {
                mBackupResultContacts.setText("-");
                mBackupResultApps.setText("-");
                mBackupResultMultimedia.setText("-");

            }
            else {


                mBackupNotes.setText(R.string.INFOnotice);

                // Each count is shown only when its result flag is set, formatted into its own
                // string; a failed type shows "-".
                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                    mBackupResultContacts.setText(
                            getString(R.string.numcontactsbackup, "" + ((POSApplication) getApplication()).getState()
                                    .getBackupDevicesObj().getTotalContactsSize()));
                }
                else {
                    mBackupResultContacts.setText("-");
                }

                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
                    mBackupResultSMS.setText(
                            getString(R.string.numsmsbackup, "" + ((POSApplication) getApplication()).getState()
                                    .getBackupDevicesObj().getTotalSMSSize()));
                }
                else {
                    mBackupResultSMS.setText("-");
                }

                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalendarResult()) {
                    mBackupResultCalendar.setText(
                            getString(R.string.numcalendarbackup, "" + ((POSApplication) getApplication()).getState()
                                    .getBackupDevicesObj().getTotalCalendarSize()));
                }
                else {
                    mBackupResultCalendar.setText("-");
                }

                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalllogResult()) {
                    mBackupResultCalllog.setText(
                            getString(R.string.numcalllogbackup, "" + ((POSApplication) getApplication()).getState()
                                    .getBackupDevicesObj().getTotalCalllogSize()));
                }
                else {
                    mBackupResultCalllog.setText("-");
                }

                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                    mBackupResultContacts.setText(
                            getString(R.string.numcontactsbackup, "" + ((POSApplication) getApplication()).getState()
                                    .getBackupDevicesObj().getTotalContactsSize()));
                }
                else {
                    mBackupResultContacts.setText("-");
                }

                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupAppsResult()) {
                    mBackupResultApps.setText(
                            getString(R.string.numappsbackup, "" + ((POSApplication) getApplication()).getState()
                                    .getBackupDevicesObj().getTotalAppsSize()));
                }
                else {
                    mBackupResultApps.setText("-");
                }

                // The multimedia size unit is chosen by threshold: above 1 GiB in GB, above 1 MiB
                // in MB, above 1 KiB in KB, and otherwise plain bytes. The limits are strict, so
                // exactly 1073741824 bytes falls into the MB branch and shows "1024.0 MB".
                String mmData = "";

                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() > 1073741824L) {
                    // The value is rounded to one decimal. So 1610612736 bytes (1.5 GiB) shows as
                    // "1.5 GB", and 3221225472 bytes shows as "3.0 GB".
                    mmData = Math.round(((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() * 10f / 1073741824L) / 10f + " GB";
                }
                else if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() > 1048576L) {
                    // For 5242880 bytes: 5242880 × 10 / 1048576 = 50, rounded to 50, and divided
                    // by 10 gives "5.0 MB".
                    mmData = Math.round(((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() * 10f / 1048576L) / 10f + " MB";
                }
                else if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() > 1024L) {
                    // For 2048 bytes: 2048 × 10 / 1024 = 20, giving "2.0 KB"; 1536 bytes gives 15
                    // and "1.5 KB".
                    mmData = Math.round(((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() * 10f / 1024L) / 10f + " KB";
                }
                else {
                    // Up to and including 1024 bytes the raw count is shown, so 1024 becomes "1024
                    // B".
                    mmData = ((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() + " B";
                }

                // The size text is computed even when the multimedia flag is false, but it is
                // shown only when the flag is true.
                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
                    mBackupResultMultimedia.setText(mmData);
                }
                else {
                    mBackupResultMultimedia.setText("-");
                }
            }

            mBackupResult.setVisibility(View.VISIBLE);
            mBackupProgress.setVisibility(View.GONE);
            mBackupPhases.setVisibility(View.GONE);

            mBackupError.setVisibility(View.GONE);

        }
        else if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getBackupErrorMsg().equals("")) {

            displayErrorProcessing();
        }
        else if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getBackupErrorMsg().equals("no_space")) {

            // "no_space" is the only stored error message that gets its own text.
            displayErrorProcessing(getResources().getString(R.string.no_space_available));
        }
        else {
            displayErrorProcessing();

        }

    }


    /**
     * The task fragment must exist, as it is used without a check; onStart creates it, and the
     * menu handler copies the code and pin into it before the address dialog opens.
     */
    private void sendReportEmail(String emailAddress) {

        Log.i("sendReportEmail", "sendReportEmail: " + emailAddress);

        mBackupDeviceTask.sendReportEmail(emailAddress);
    }

    /**
     * Add-note dialog, built once. Each time it opens, the text field is cleared and the progress
     * frame hidden. OK sends a SERVICE UPDATE message carrying the operation code as value and the
     * typed note, shows a sending notice and closes the dialog.
     */
    private void showAddNotesDialog() {

        if (mShowAttrsDialog == null) {
            mShowAttrsDialog = new MaterialDialog.Builder(this).title(R.string.device_addnote)
                    .customView(R.layout.attr_list, true) // true = wrapInScrollView - boolean

                    .showListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Log.i("onShow", "YES!");

                            View customView = mShowAttrsDialog.getCustomView();
                            EditText editText = (EditText) customView.findViewById(R.id.edit_text);
                            editText.setText("");
                            FrameLayout progressLayout = (FrameLayout) customView.findViewById(R.id.frame_layout);
                            progressLayout.setVisibility(View.GONE);
                        }
                    })
                    .positiveText(R.string.ok).negativeText(R.string.action_cancel).onPositive(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {


                            View customView = mShowAttrsDialog.getCustomView();
                            EditText editText = (EditText) customView.findViewById(R.id.edit_text);

                            // The note is linked to this run through the operation code held in
                            // the shared backup-devices object.
                            String operationID = ((POSApplication) getApplication()).getState()
                                    .getBackupDevicesObj().getCode();

                            Log.i(TAG, "Oper Id: " + operationID);

                            // Send message socket
                            Message messageData = new Message();
                            messageData.setType("SERVICE");
                            messageData.setValue(operationID);
                            messageData.setName("UPDATE");
                            messageData.setNote(editText.getText().toString());
                            messageData.setClient("CAJITAclient");

                            mService.sendMessage(messageData);

                            Crouton.showText(BackupDeviceActivity.this, R.string.label_data_sending,
                                    POSCroutonStyle.INFO);

                            dialog.dismiss();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build();
        }

        // Opening an already visible dialog again is skipped.
        if (!mShowAttrsDialog.isShowing()) {
            mShowAttrsDialog.show();
        }

    }


    /**
     * Cancel confirmation. The given button, which is null when the back key called, is disabled
     * and remembered. OK cancels a still-running backup through resetBox unless the service is
     * already canceling, resets the shared backup devices, logs a back event and leaves through
     * the default back handling. Cancel only re-enables the remembered button.
     */
    private void showCancelWarningDialog(Button exitButton) {

        if (exitButton != null) {
            exitButton.setEnabled(false);

        }
        // Kept in a field because the dialog and its listeners are built once; the negative
        // listener must see the button from the latest call, not the first.
        mCancelDialogButton = exitButton;

        if (mCancelDialog == null) {
            mCancelDialog = new AlertDialog.Builder(this).setTitle(R.string.cancel_back_title)
                    .setMessage(R.string.cancel_backup_back_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Log.i("OnDestroy",
                                    "Destroy State: " + ((POSApplication) getApplication()).getState().getCurrentStage());

                            // Once the result is shown there is nothing left to cancel, so only
                            // the shared data is reset before leaving.
                            if (((POSApplication) getApplication()).getState().getCurrentStage() != AppContextState.BACKUP_RESULT) {
                                if (!mService.isCanceling()) {
                                    mService.resetBox("cancelBackupDevice");
                                    mCancel.setEnabled(false);
                                }
                            }

                            ((POSApplication) getApplication()).getState().getBackupDevicesObj().reset();

                            // A back event labelled BackupDevice is recorded before leaving.
                            mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction")
                                    .setAction("back").setLabel("BackupDevice").build());

                            // The superclass method is called directly, because this class's
                            // onBackPressed would open the confirmation again instead of leaving.
                            BackupDeviceActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (mCancelDialogButton != null) {
                                mCancelDialogButton.setEnabled(true);

                            }
                        }
                    })
                    .create();
        }

        if (!mCancelDialog.isShowing()) {
            mCancelDialog.show();
        }

    }

    /**
     * Exit warning after a finished backup. finishWithResult true, from the cancel button, makes
     * OK finish with RESULT_OK; false, from the back key, makes OK use the default back handling.
     * The negative button only closes the dialog.
     */
    private void showExitWarningDialog(final boolean finishWithResult) {

        mExitWithResult = finishWithResult;
        if (mExitDialog == null) {

            mExitDialog = new AlertDialog.Builder(this).setTitle(R.string.mm_back_title)
                    .setMessage(R.string.mm_back_message)
                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction")
                                    .setAction("back").setLabel("MM Report").build());

                            if (mExitWithResult) {
                                Intent intent = new Intent();
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                            else {
                                BackupDeviceActivity.super.onBackPressed();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
        }

        if (!mExitDialog.isShowing()) {
            mExitDialog.show();
        }

    }

    /**
     * A new email destination fragment is created on each call, so no dialog instance is kept.
     * onDestination handles the send-report id passed here, and a send_report_email analytics
     * event is recorded.
     */
    private void showSendReportEmailDialog() {
        // Show/create the send to dialog
        final FragmentManager fragmentManager = getFragmentManager();
        EmailDestinationDialogFragment sendToDeviceDialog =
                EmailDestinationDialogFragment.newInstance(R.string.action_send_report_email,
                        R.string.message_dialog_send_email, R.string.message_dialog_send_email_confirm,
                        R.id.action_send_report_email, generateDialogOnShow, generateDialogOnDismiss,
                        generateDialogOnCancel);
        sendToDeviceDialog.show(fragmentManager, "TAG_REPORT_EMAIL_DESTINATION_DIALOG");

        mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction")
                .setAction("send_report_email").setLabel("Generate").build());
    }

    /**
     * Starts the backup chain. It resets every phase to pending with preparing in progress, sets
     * stage BACKUP_PREPARE_DEV and asks the service for the source device info with
     * BACKUP_ADB_INFO. The source must already be set in the shared state, since its id is read
     * without a check.
     */
    private void startBackup() {

        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.VISIBLE);
        mBackupPhases.setVisibility(View.VISIBLE);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mProgressTitle.setText(getResources().getString(R.string.preparing_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));

        mBackupError.setVisibility(View.GONE);
        mPreparingTag.setText(getString(R.string.reset_processing_tag));
        mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mMultimedaTag.setText("...");
        mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mContactsTag.setText("...");
        mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mSMSTag.setText("...");
        mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mCalendarTag.setText("...");
        mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mCalllogTag.setText("...");
        mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mAppsTag.setText("...");
        mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        // The message is a COM type in the BackupManagement class, with the device language and a
        // fixed client name; the source id goes into the value.
        Message messageData = new Message();
        messageData.setType("COM");
        messageData.setName("BACKUP_ADB_INFO");
        messageData.setCl("BackupManagement");
        messageData.setLang(DeviceUtils.getDeviceLanguage());
        messageData.setClient("CAJITAclient");
        messageData.setValue(((POSApplication) getApplication()).getState()
                .getBackupDevicesObj().getSource().getId());

        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.BACKUP_PREPARE_DEV);

        this.mService.sendMessage(messageData);

    }

    /**
     * Once the backup has finished, asks before leaving unless the report was already sent; otherwise asks whether
     * to cancel the running backup.
     */
    @Override
    public void onBackPressed() {

        // A failed run never reaches BACKUP_RESULT, so back on the error panel also goes through
        // the cancel confirmation. null is passed there because no dialog button opened it.
        if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_RESULT) {

            if (!mExitWithoutAsking) {
                showExitWarningDialog(false);
            }
            else {
                super.onBackPressed();
            }
        }
        else {
            Log.i(TAG, "Back pressed");
            showCancelWarningDialog(null);
        }
    }

    /**
     * Called when the activity is starting. This is where most initialization should go: calling setContentView(int) to
     * inflate the activity's UI, using findViewById(int) to programmatically interact with widgets in the UI, calling
     * managedQuery(android.net.Uri, String[], String, String[], String) to retrieve cursors for data being displayed,
     * etc.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle
     *                           contains the data it most recently supplied in onSaveInstanceState(Bundle). Note:
     *                           Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Any non-null bundle counts as a recreation; onServiceConnected reads this flag to avoid
        // starting the backup twice.
        mRestored = savedInstanceState != null;

        // Window features must be requested before setContentView; the indeterminate progress is
        // then toggled in onResume and onPause.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_backup_device);

        // Null on a first launch; after a recreation, the fragment that onStart added is found
        // again by its tag.
        mBackupDeviceTask = (BackupDeviceTask) mFragmentManager.findFragmentByTag("BackupDeviceTask");

        mMultimedaTag = (TextView) findViewById(R.id.multimedia_phase_tag);
        mPreparingTag = (TextView) findViewById(R.id.preparing_phase_tag);
        mContactsTag = (TextView) findViewById(R.id.contacts_phase_tag);
        mCalllogTag = (TextView) findViewById(R.id.calllog_phase_tag);
        mSMSTag = (TextView) findViewById(R.id.sms_phase_tag);
        mCalendarTag = (TextView) findViewById(R.id.calendar_phase_tag);
        mAppsTag = (TextView) findViewById(R.id.apps_phase_tag);

        mBackupResult = (ScrollView) findViewById(R.id.backup_result);
        mBackupProgress = (RelativeLayout) findViewById(R.id.backup_progress);
        mBackupPhases = (RelativeLayout) findViewById(R.id.backup_phases);
        mBackupError = (RelativeLayout) findViewById(R.id.backup_error_result);

        mBackupResultId = (TextView) findViewById(R.id.backup_operation_id_value);
        mBackupResultName = (TextView) findViewById(R.id.backup_device_name_value);
        mBackupResultModel = (TextView) findViewById(R.id.backup_device_model_value);
        mBackupResultManufacturer = (TextView) findViewById(R.id.backup_device_manufacturer_value);
        mBackupResultMultimedia = (TextView) findViewById(R.id.backup_device_multimedia_value);
        mBackupResultContacts = (TextView) findViewById(R.id.backup_device_contacts_value);
        mBackupResultCalllog = (TextView) findViewById(R.id.backup_device_calllog_value);
        mBackupResultSMS = (TextView) findViewById(R.id.backup_device_sms_value);
        mBackupResultCalendar = (TextView) findViewById(R.id.backup_device_calendar_value);
        mBackupResultApps = (TextView) findViewById(R.id.backup_device_apps_value);

        mErrorTitle = (TextView) findViewById(R.id.backup_error_title);
        mOperationId = (TextView) findViewById(R.id.backup_operation_id_value);

        mBackupNotes = (TextView) findViewById(R.id.backup_notes);
        mRepeatButton = (Button) findViewById(R.id.backup_repeatButton);

        mCancel = (Button) findViewById(R.id.backup_cancel_button);
        mBack = (Button) findViewById(R.id.backup_back_button);
        // The shared listener decides what a tap on either button does, based on the stage at tap
        // time.
        mCancel.setEnabled(false);
        mCancel.setVisibility(View.VISIBLE);
        mBack.setVisibility(View.GONE);

        // The layout starts in the running arrangement, progress and phases, until a handler or
        // onResume draws another.
        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.VISIBLE);
        mBackupPhases.setVisibility(View.VISIBLE);
        mBackupError.setVisibility(View.GONE);

        mWaitBar = (SpinKitView) findViewById(R.id.backup_wait_bar);

        mProgressBar = (NumberProgressBar) findViewById(R.id.backup_progress_bar);

        mProgressTitle = (TextView) findViewById(R.id.backup_progressTitle);
        mProgressSubTitle = (TextView) findViewById(R.id.backup_progressSubTitle);

        // Set the repeat button callback
        mRepeatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The cancel goes out before finishing, and mService must already be bound when
                // the button is tapped.
                mService.cancel(WebsocketService.BACKUP_CANCEL);
                finish();

            }
        });

        Log.i("SMDA.onCreate", "4   : " + getIntent());

        mCancel.setOnClickListener(mCancelButtonClickListener);

        // The back button uses the same listener as cancel, so both follow the same stage rules.
        mBack.setOnClickListener(mCancelButtonClickListener);

        // Bind to LocalService
        Intent intent = new Intent(this, WebsocketService.class);
        // Starting the service as well as binding to it keeps the service running after this
        // activity unbinds in onDestroy, as a started Android service does.
        startService(intent);
        Log.i("EVENT_BUS", "Bind");
        // BIND_AUTO_CREATE creates the service when needed; onServiceConnected then arrives later
        // on the main thread.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;

        mAnalyticsTracker = ((POSApplication) getApplication()).getTracker();

    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You should place your menu items in to menu.
     * <p/>
     * This is only called once, the first time the options menu is displayed.  To update the menu every time it is
     * displayed, see onPrepareOptionsMenu(Menu).
     * <p/>
     * The default implementation populates the menu with standard system menu items.  These are placed in the
     * Menu.CATEGORY_SYSTEM group so that they will be correctly ordered with application-defined menu items.  Deriving
     * classes should always call through to the base implementation.
     *
     * @param menu The options menu in which you place your items.
     * @return True for the menu to be displayed; if false is returned then no menu is shown (although you may still
     * provide your own views in the panel).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is inflated from R.menu.multimedia, and the reference is kept for the help
        // item.
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.multimedia, menu);

        this.menu = menu;

        return true;
    }

    /**
     * Handler for destination selection.
     *
     * @param callId Action item ID
     * @param email  Report email address
     */
    @Override
    public void onDestination(int callId, String email) {
        // Only the send-report id is handled; any other id is ignored.
        switch (callId) {

            case R.id.action_send_report_email:
                sendReportEmail(email);
                break;
            default:
        }
    }

    /**
     * Perform any final cleanup before an activity is destroyed; unbinds from the websocket service.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // The bind made in onCreate is released whether or not the service connected or later
        // disconnected.
        if (mService != null || mBound) {

            Log.i("EVENT_BUS", "Unbind");
            // The bus registration was already removed in onPause, so only the binding is released
            // here.
            unbindService(mConnection);

            mBound = false;

        }

    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The superclass result is ignored; this method decides its own return value.
        super.onOptionsItemSelected(item);

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add_notes:

                showAddNotesDialog();

                return true;

            case R.id.action_send_report_email:

                // The code and pin are copied into the task before the address dialog opens, so
                // the email carries this run's values.
                mBackupDeviceTask.setCode(((POSApplication) getApplication()).getState()
                        .getBackupDevicesObj().getCode());
                mBackupDeviceTask.setPin(((POSApplication) getApplication()).getState()
                        .getBackupDevicesObj().getPin());
                showSendReportEmailDialog();

                return true;

            case R.id.action_help:

                // Replaces the first menu item's icon, which relies on menu having been stored by
                // onCreateOptionsMenu.
                menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_help));

                // The websocket user name identifies the chat visitor, with "N/A" used when the
                // service has none.
                String name = mService.getWsusername();
                if (name == null) {
                    name = "N/A";
                }

                // Chat providers are taken from the Zendesk Chat singleton.
                ProfileProvider profileProvider = Chat.INSTANCE.providers().profileProvider();
                ChatProvider chatProvider = Chat.INSTANCE.providers().chatProvider();
                Chat.INSTANCE.providers().pushNotificationsProvider();

                // The visitor name is set, the visitor is tagged "POS", and the chat is routed to
                // the "POS" department. The null callbacks mean the outcomes of these calls are
                // not observed.
                profileProvider.setVisitorInfo(VisitorInfo.builder()
                        .withName(name)
                        .build(), null);

                profileProvider.addVisitorTags(Arrays.asList(new String[]{"POS"}), null);

                chatProvider.setDepartment("POS", null);

                // The pre-chat form is disabled, so the field statuses are configured but no form
                // is shown before the chat.
                ChatConfiguration chatConfiguration = ChatConfiguration.builder()
                        .withPreChatFormEnabled(false)
                        .withNameFieldStatus(PreChatFormFieldStatus.REQUIRED)
                        .withEmailFieldStatus(PreChatFormFieldStatus.OPTIONAL)
                        .withPhoneFieldStatus(PreChatFormFieldStatus.OPTIONAL)
                        .build();

                Context context = this;
                // Opens the messaging screen with the chat engine and the configuration above.
                MessagingActivity.builder()
                        .withEngines(ChatEngine.engine())
                        .show(context, chatConfiguration);

                return true;
        }

        // Items not handled above return false, so normal menu processing continues.
        return false;

    }

    /**
     * Called as part of the activity lifecycle when an activity is going into the background, but has not (yet) been
     * killed.  The counterpart to onResume().
     *
     * @see #onResume
     * @see #onSaveInstanceState
     * @see #onStop
     */
    @Override
    protected void onPause() {

        // Unregistering stops event delivery while the activity is paused; onResume registers
        // again and redraws from the stored stage.
        super.onPause();


        if (mService != null) {
            Log.i("EVENT_BUS", "Unregister");
            mService.getEventBus().unregister(this);
        }

        // The title-bar spinner is hidden here and shown again in onResume.
        setProgressBarIndeterminateVisibility(false);

        // Tells the application the activity went to the background; onResume reports the
        // counterpart.
        POSApplication.getInstance().activityPaused();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Get the menu item from the inflated menu
        MenuItem emailMenuItem = menu.findItem(R.id.action_send_report_email);
        // Both items must exist in the inflated menu, because the findItem results are used
        // without null checks.
        MenuItem noteMenuItem = menu.findItem(R.id.action_add_notes);

        // Report and notes are only available once the backup has finished
        if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_RESULT) {
            emailMenuItem.setVisible(true);
            noteMenuItem.setVisible(true);
        }
        else {
            emailMenuItem.setVisible(false);
            noteMenuItem.setVisible(false);
        }

        // Prepare the inflated menu options
        return true;
    }

    /**
     * Notification when sending the report email failed
     */
    @Override
    public void onReportEmailError(Exception e) {
        // Only a notice is shown; the exception itself is not displayed.
        Crouton.showText(this, R.string.label_email_error, POSCroutonStyle.ALERT);
    }

    /**
     * Notification while sending report email
     */
    @Override
    public void onReportEmailSending() {
        Crouton.showText(this, R.string.label_email_sending, POSCroutonStyle.INFO);
    }

    /**
     * Notification when the report email was sent
     */
    @Override
    public void onReportEmailSent() {
        Crouton.showText(this, R.string.label_email_sent, POSCroutonStyle.CONFIRM);
        // From now on, back and cancel leave without the exit warning.
        mExitWithoutAsking = true;
    }

    /**
     * Re-registers for service events and restores the view for the current backup stage.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mService != null) {
            // Register this activity if its register did no happen in onServiceConnected
            if (!mService.getEventBus().isRegistered(this)) {
                Log.i("EVENT_BUS", "Register");
                mService.getEventBus().register(this);
            }
        }

        // Redraws the screen from the stored stage, because events that arrived while this
        // instance was paused or not yet registered were never delivered to it. BACKUP_EXEC and
        // BACKUP_EXEC_MULTIMEDIA share the multimedia view, and a stage not listed leaves the
        // layout as onCreate set it.
        if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_PREPARE_DEV) {

            prepareDevice();
        }
        else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC) {

            backupDeviceMultimedia();

        }
        else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC_MULTIMEDIA) {

            backupDeviceMultimedia();

        }
        else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC_CONTACTS) {

            backupDeviceContacts();

        }
        else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC_SMS) {

            backupDeviceSMS();

        }
        else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC_CALENDAR) {

            backupDeviceCalendar();

        }
        else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC_CALLLOG) {

            backupDeviceCalllog();

        }
        else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_EXEC_APPS) {

            backupDeviceApps();

        }
        else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.BACKUP_RESULT) {

            // The result panel is rebuilt from the stored data. The canceled variant depends on
            // whether the service is canceling at this moment.
            resultBackup("finished");

        }

        setProgressBarIndeterminateVisibility(true);

        POSApplication.getInstance().activityResumed();

    }

    /**
     * Dispatch onSaveInstanceState() to fragments.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving nothing extra still gives onCreate a non-null bundle on recreation, which is what
        // mRestored tests.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Check if fragment is attached to activity and if not then add it
        if (mBackupDeviceTask == null) {
            // The task fragment is created only once and added under the tag that onCreate looks
            // up, so a recreated activity finds it instead of adding another. The commit runs
            // asynchronously, but the field is set at once, so later calls use the instance
            // directly.
            Log.d(TAG, "Generating new task");
            mBackupDeviceTask = BackupDeviceTask.newInstance();
            // Add the callback messages fragment
            mFragmentManager.beginTransaction().add(mBackupDeviceTask, "BackupDeviceTask").commit();
        }
    }

    @Override
    protected void onStop() {

        // Nothing is done beyond the superclass; bus and binding cleanup happen in onPause and
        // onDestroy.
        super.onStop();

    }
}
