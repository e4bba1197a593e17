/*
 * Runs the restore screen of a device backup flow. It binds to WebsocketService, sends the start
 * request, and then redraws a phase list, a progress area, a result sheet or an error panel as
 * events arrive on the service's event bus. The current stage lives in the application state
 * reached through POSApplication, not in the activity. onResume rebuilds the view from that stage,
 * and the back, cancel and menu logic all branch on it. startRestore sends BACKUP_MASS_INFO for
 * the source; the mass-info handler fills the source and sends BACKUP_ADB_INFO; the ADB-info
 * handler fills the target and sends RESTORE naming both ids.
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
import com.quameto.android.pos.service.data.WebSocketBackupInstallSonEvent;
import com.quameto.android.pos.service.data.WebSocketBackupMassInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBackupMiuiEvent;
import com.quameto.android.pos.service.data.WebSocketBackupPermissionsSonEvent;
import com.quameto.android.pos.service.data.WebSocketBackupProcessEvent;
import com.quameto.android.pos.service.data.WebSocketBackupSMSManagerEvent;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketEndProgressEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketRestoreEndEvent;
import com.quameto.android.pos.service.data.WebSocketRestoreStartEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.task.RestoreDeviceTask;
import com.quameto.android.pos.utils.DeviceUtils;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.utils.POSCroutonStyle;
import com.quameto.android.pos.model.AppContextState;

import java.util.Arrays;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import androidx.core.content.ContextCompat;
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

/**
 * Implements DestinationDialogCallbacks to receive the address picked in
 * EmailDestinationDialogFragment through onDestination. Implements RestoreDeviceTask.TaskCallbacks
 * to hear whether the report email failed, is sending or was sent; those three callbacks only show
 * a Crouton message, and the sent case also sets mExitWithoutAsking.
 */
public class RestoreDeviceActivity extends POSActivity implements DestinationDialogFragment.DestinationDialogCallbacks, RestoreDeviceTask.TaskCallbacks {

    public static final String TAG = LogUtils.makeLogTag(RestoreDeviceActivity.class);
    public static final String RESTORE_ACTIVITY_RESULT_KEY = "RESTORE_ACTIVITY_RESULT";
    private static final String RESTORE_EXECUTION_TIMER_KEY = "EXECUTION_TIMER";
    private static final String RESTORE_DEVICE_RESULT = "RESTORE_DEVICE_RESULT ";

    /**
     * Taken in the field initializer and shared by onCreate and onStart. onCreate looks the task
     * fragment up under the tag "RestoreDeviceTask", and onStart adds a new one under that same
     * tag when none was found. The two tag strings must stay equal, or every recreation adds
     * another task fragment.
     */
    private final FragmentManager mFragmentManager = getFragmentManager();

    /**
     * On a recreation this is found by tag in onCreate; otherwise it is created and added in
     * onStart. The menu handler copies the operation code and pin into it before the destination
     * dialog opens, and sendReportEmail then asks it to send.
     */
    private RestoreDeviceTask mRestoreDeviceTask;

    /**
     * Null until onServiceConnected. onPause, onResume and resultRestore test it before use. The
     * event handlers use it directly, because the activity is only registered on the bus after
     * this field has been set, either in onServiceConnected or in onResume behind the same null
     * check.
     */
    private WebsocketService mService;
    boolean mBound = false;
    // Set when onServiceConnected had to open the connection. The step it held back then
    // runs on WebSocketConnect.
    private boolean mConnecting;

    /**
     * Set at the end of onCreate from POSApplication. The cancel confirmation, the exit warning
     * and the send-report action each send one ui_interaction event through it.
     */
    private Tracker mAnalyticsTracker;

    /**
     * Kept from onCreateOptionsMenu so the help action can change the icon of the first item
     * without looking the menu up again.
     */
    private Menu menu;
    /**
     * Four panels swapped by visibility: progress and phases together while a run is going, the
     * result scroll view when it is done, and the error panel on failure. Each method that builds
     * one of these states sets all four, so no panel from an earlier state stays on screen.
     */
    private RelativeLayout mBackupProgress, mBackupPhases, mBackupError;
    private ScrollView mBackupResult;
    /**
     * The seven phase tags show the done, fail or processing text, or "...", coloured green, error
     * or neutral. mOperationId and mBackupResultId are looked up from the same view id, so writing
     * either one changes the same view.
     */
    private TextView mBackupNotes, mOperationId, mPreparingTag, mMultimedaTag, mContactsTag, mCalllogTag, mSMSTag, mCalendarTag, mAppsTag ;
    private TextView mBackupResultId, mBackupResultName, mBackupResultModel, mBackupResultManufacturer, mBackupResultMultimedia, mBackupResultContacts, mBackupResultCalllog, mBackupResultSMS, mBackupResultCalendar, mBackupResultApps, mErrorTitle;
    /**
     * Determinate bar, used when a percentage is known. mWaitBar, the spinner, takes its place
     * otherwise, and every branch that shows one of them hides the other.
     */
    private NumberProgressBar mProgressBar;
    private TextView mProgressTitle, mProgressSubTitle;
    private Button mRepeatButton, mCancel, mBack;

    private SpinKitView mWaitBar;

    /**
     * Instruction dialogs, each built on its first event and reused after that. A handler
     * dismisses some of the other instruction dialogs before it shows its own. It also skips
     * showing while mCancelDialog is open, so an instruction never covers the cancel confirmation.
     */
    private AlertDialog mCancelDialog, mDisconnectedDialog, androidDisconnected, installSonAppInstructions, grantSonAppInstructions,
            allowAppInstructions, deleteAccountsInstructions, miuiInstructions, findMyPhone, smsManagerInstructions;

    private AlertDialog mExitDialog;
    /**
     * Written on every showExitWarningDialog call because that dialog is built once. Its OK
     * handler reads the flag at click time, not at build time.
     */
    private boolean mExitWithResult;
    /**
     * The dialog button that opened the cancel confirmation. It stays disabled while the
     * confirmation is open, and the confirmation's cancel button enables it again. It is null when
     * the back key opened the confirmation.
     */
    private Button mCancelDialogButton;
    /**
     * True when onCreate received a saved-state bundle. It stops a recreated activity from sending
     * the start request again: onServiceConnected then neither calls startRestore nor sets
     * mConnecting.
     */
    private boolean mRestored;
    private MaterialDialog mShowAttrsDialog;

    /**
     * Set to true only by onReportEmailSent. Once a report has been emailed, the back key on the
     * result stage and the cancel/back buttons leave without the exit warning.
     */
    private boolean mExitWithoutAsking = false;

    /**
     * Dialogs for the WebSocketError messages. Each one is built on first use and dismissed at the
     * start of every later error, before the matching dialog is shown again.
     */
    private MaterialDialog mErrorProcess, mErrorWebSocket, mErrorWebBusy, mErrorWebOccupied,
            mErrorWebForbidden;

    /**
     * Handed to EmailDestinationDialogFragment together with the next two listeners. On show it
     * writes a log line and changes no field.
     */
    private final DialogInterface.OnShowListener generateDialogOnShow = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            Log.i(TAG, "mExitWithoutAsking = true;");
        }
    };

    /**
     * Writes a log line when the email destination dialog is dismissed; no state changes.
     */
    private final DialogInterface.OnDismissListener generateDialogOnDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.i(TAG, "mExitWithoutAsking = false;");
        }
    };

    /**
     * Writes a log line when the email destination dialog is cancelled; no state changes.
     */
    private final DialogInterface.OnCancelListener generateDialogOnCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            Log.i(TAG, "mExitWithoutAsking = false;");
        }
    };

    /**
     * Shared by the cancel and back buttons. During COPYING_MULTIMEDIA_STAGE it asks the service
     * to cancel the backup and disables the cancel button, so that button cannot send the request
     * a second time. In any other stage it leaves the screen, first showing the exit warning
     * unless a report email has already been sent.
     */
    private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.d("OnClickListener", "OnClickListener : START1 -> " + ((POSApplication) getApplication()).getState().getCurrentStage());
            if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE) {

                Log.d("OnClickListener", "OnClickListener : ENTER");
                mService.cancel(WebsocketService.BACKUP_CANCEL);
                mCancel.setEnabled(false);

                Log.d("OnClickListener", "OnClickListener : END");
            } else {
                if (!mExitWithoutAsking) {
                    showExitWarningDialog(true);
                } else {
                    // The caller gets RESULT_OK with an intent that carries no extras.
                    final Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }

        }
    };

    /**
     * Called on the main thread by the service's event bus. It is ignored once the stage is
     * RESTORE_RESULT or when the message is null, so a late error never replaces the result sheet.
     * Otherwise it prepares the five error dialogs, marks the running phase as failed, and picks a
     * dialog and an error hint from the message string. A string that matches no branch only
     * closes open error dialogs and changes the phase tags.
     */
    public void onEventMainThread(WebSocketError wsError) {

        Log.i(TAG, "wsError: "+wsError.getMsg());

        if (((POSApplication) getApplication()).getState().getCurrentStage() != AppContextState.RESTORE_RESULT && wsError.getMsg() != null) {

            // The pattern is to dismiss the dialog if it exists and build it if it does not. After
            // the first error, every call therefore closes any error dialog still on screen and
            // then reuses the same instances.
            if (mErrorProcess != null) {
                mErrorProcess.dismiss();
            }
            if (mErrorProcess == null) {

                // autoDismiss(false) stops the buttons from closing the dialog on their own, so
                // both callbacks call dismiss themselves. OK also finishes the activity; cancel
                // only closes the dialog. cancelable(false) blocks the back key and taps outside
                // the dialog.
                mErrorProcess = new MaterialDialog.Builder(RestoreDeviceActivity.this)
                        .title(R.string.kkb_process_title)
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

                // Keeps the default auto-dismiss, so the empty OK callback just closes the dialog
                // and the screen stays on the error panel.
                mErrorWebSocket = new MaterialDialog.Builder(RestoreDeviceActivity.this)
                        .title(R.string.kkb_disconnected_title)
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

                mErrorWebBusy = new MaterialDialog.Builder(RestoreDeviceActivity.this)
                        .title(R.string.busy_error)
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

                // OK on the forbidden and the occupied dialogs finishes the activity, while the
                // busy and disconnected dialogs only close.
                mErrorWebForbidden = new MaterialDialog.Builder(RestoreDeviceActivity.this)
                        .title(R.string.forbidden_error)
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

                mErrorWebOccupied = new MaterialDialog.Builder(RestoreDeviceActivity.this)
                        .title(R.string.occupied_error)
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

            // Marks the step that was running as failed, read from the shared stage. RESTORE_EXEC
            // marks both multimedia and contacts, each later stage marks its own tag, and any
            // stage not listed marks none.
            if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_PREPARE_DEV) {

                mPreparingTag.setText(getString(R.string.reset_fail_tag));
                mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.error));

            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC) {

                mMultimedaTag.setText(getString(R.string.reset_fail_tag));
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));

                mContactsTag.setText(getString(R.string.reset_fail_tag));
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));

            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC_MULTIMEDIA) {

                mMultimedaTag.setText(getString(R.string.reset_fail_tag));
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));

            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC_CONTACTS) {

                mContactsTag.setText(getString(R.string.reset_fail_tag));
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));

            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC_CALLLOG) {

                mCalllogTag.setText(getString(R.string.reset_fail_tag));
                mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.error));

            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC_SMS) {

                mSMSTag.setText(getString(R.string.reset_fail_tag));
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));

            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC_CALENDAR) {

                mCalendarTag.setText(getString(R.string.reset_fail_tag));
                mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.error));

            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC_APPS) {

                mAppsTag.setText(getString(R.string.reset_fail_tag));
                mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.error));

            }

            // Matching is exact and case-sensitive, and "conn" and "nobox" share the disconnected
            // dialog. displayErrorProcessing runs before setHint because it writes the default
            // processing_error hint; the specific hint then replaces it. Swapping the two calls
            // would leave the generic text showing.
            if (wsError.getMsg().equals("conn") || wsError.getMsg().equals("nobox")) {

                mErrorWebSocket.show();
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.kkb_disconnected_message);

            } else if (wsError.getMsg().equals("forbidden")) {

                mErrorWebForbidden.show();
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.forbidden_error_message);

            } else if (wsError.getMsg().equals("not_available")) {

                mErrorWebOccupied.show();
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.occupied_error_message);

            } else if (wsError.getMsg().equals("process")) {

                mErrorProcess.show();
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.process_error_message);

            } else if (wsError.getMsg().equals("busy")) {

                mErrorWebBusy.show();
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.busy_error_message);

            } else if (wsError.getMsg().equals("RESTORE_EXEC")) {

                // A failed run: resultRestore shows why (no_space from the 117 warning).
                resultRestore(wsError.getMsg());

            } else if (wsError.getMsg().equals("RESTORE_COM")) {

                // RESTORE_COM and RESTORE_CMD show the error panel with the process_error_message
                // hint and open no dialog.
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.process_error_message);

            } else if (wsError.getMsg().equals("RESTORE_CMD")) {

                displayErrorProcessing();
                mErrorTitle.setHint(R.string.process_error_message);

            } else if (wsError.getMsg().equals("BACKUP_VALIDITY")) {
                // BACKUP_VALIDITY also shows only the panel, with the backup_validity hint.
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.backup_validity);
            }
        }

    }

    /**
     * Default hint version. Callers that need a specific message either overwrite the hint
     * afterwards or call the String overload.
     */
    private void displayErrorProcessing() {
        Log.i("onEventMainThread", "WebSocketError uhm ");
        displayErrorProcessing(getResources().getString(R.string.processing_error));
    }

    /**
     * Hides the result, progress and phases panels and shows the error panel with smsg as the
     * title hint. It leaves the phase tags and all dialogs as they are.
     */
    private void displayErrorProcessing(String smsg) {

        Log.i("onEventMainThread", "WebSocketError uhm ");

        mErrorTitle.setHint(smsg);
        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.GONE);
        mBackupPhases.setVisibility(View.GONE);
        mBackupError.setVisibility(View.VISIBLE);

    }

    /**
     * Only logs. The end of a run is handled by the WebSocketRestoreEndEvent and
     * WebSocketStartCompletionResultEvent handlers.
     */
    public void onEventMainThread(WebSocketEndProgressEvent progressEvent) {
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");
    }

    /**
     * Stores the operation code and pin in the shared backup-devices object, but only when both
     * are present, so a partial event never pairs a new code with an old pin. resultRestore, the
     * notes dialog and the report-email menu read them later.
     */
    public void onEventMainThread(WebSocketRestoreStartEvent restoreStartEvent) {

        Log.i("onEventMainThread", "WebSocketRestoreStartEvent");

        if (restoreStartEvent.getCode() != null && restoreStartEvent.getPin() != null) {
            ((POSApplication) getApplication()).getState().getBackupDevicesObj().setCode(restoreStartEvent.getCode());
            ((POSApplication) getApplication()).getState().getBackupDevicesObj().setPin(restoreStartEvent.getPin());
        }

    }

    /**
     * Switches the progress area to the spinner with the canceling title. The phase tags keep
     * their state until the end event arrives.
     */
    public void onEventMainThread(WebSocketBackupCancelingEvent restoreCancelingEvent) {

        String title = getString(R.string.backup_canceling);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        String subtitle = getString(R.string.please_wait);

        mProgressTitle.setText(title);
        mProgressSubTitle.setText(subtitle);

    }

    /**
     * Sets RESTORE_RESULT before calling resultRestore. From then on, later WebSocketError events
     * are ignored, and the menu, the back key and onResume all treat the run as finished.
     */
    public void onEventMainThread(WebSocketStartCompletionResultEvent completionEvent) {

        Log.i("onEventMainThread", "WebSocketStartCompletionEvent");

        if (completionEvent.getCode() != null && completionEvent.getPin() != null) {
            ((POSApplication) getApplication()).getState().getBackupDevicesObj().setCode(completionEvent.getCode());
            ((POSApplication) getApplication()).getState().getBackupDevicesObj().setPin(completionEvent.getPin());
        }

        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.RESTORE_RESULT);

        resultRestore("finished");

    }

    /**
     * Clears the notes first and writes the canceled note only if the service is canceling, so the
     * note reflects this run alone. Unlike the completion event, this handler shows the result
     * sheet without setting the RESTORE_RESULT stage.
     */
    public void onEventMainThread(WebSocketRestoreEndEvent restoreEndEvent) {

        mBackupNotes.setText("");

        if (mService.isCanceling()) {
            backupCanceled();
        }

        resultRestore("finished");

    }

    /**
     * Dispatches on argv0, compared as exact strings. Most codes come in pairs per phase. The
     * first code of a pair marks earlier phases done or failed from the stored result flags, sets
     * the phase tag to processing and shows the spinner; the second switches to the bar and sets
     * its percentage. For example "12" starts contacts and "9" moves its bar. Codes matching no
     * branch change nothing.
     */
    public void onEventMainThread(WebSocketBackupProcessEvent restoreProcessEvent) {

        if (restoreProcessEvent.getArgv0Param().equals("9") ) {
            //loadContacts

            String title = getString(R.string.restoreMM_loadcontacts);

            mWaitBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            String subtitle = getString(R.string.restoreMM_loadcontacts_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(subtitle);
            // argv1 must be a plain integer string here. Integer.parseInt throws on anything else,
            // such as a trailing percent sign, which only the "25" branch strips.
            mProgressBar.setProgress(Integer.parseInt(restoreProcessEvent.getArgv1Param()));

        } else if (restoreProcessEvent.getArgv0Param().equals("25")) {
            //loadApps

            String title = getString(R.string.restoreMM_loadapps);

            mWaitBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            String subtitle = getString(R.string.restoreMM_loadapps_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(subtitle);
            String percentStr = restoreProcessEvent.getArgv1Param();
            // For example "42%" becomes "42", and the bar is set to 42.
            percentStr = percentStr.replace("%", "");
            Log.i(TAG, "Restore percent val: " + percentStr);
            mProgressBar.setProgress(Integer.parseInt(percentStr));

        } else if (restoreProcessEvent.getArgv0Param().equals("12") ) {

            // When a phase starts it closes any of these five instruction dialogs that is open.
            // The same five checks repeat in every phase-start branch below.
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();
            }
            if (smsManagerInstructions != null && smsManagerInstructions.isShowing()) {
                smsManagerInstructions.dismiss();
            }
            if (miuiInstructions != null && miuiInstructions.isShowing()) {
                miuiInstructions.dismiss();
            }
            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();
            }
            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();
            }

                    // Reaching this phase marks preparation done without reading a flag.
                    // Multimedia takes done or failed from its stored result flag.
                    mPreparingTag.setText(getString(R.string.reset_done_tag));
                    mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
                mMultimedaTag.setText(R.string.reset_done_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            mContactsTag.setText(R.string.reset_processing_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String title = getString(R.string.restoreMM_loadcontacts);
            String subtitle = getString(R.string.restoreMM_loadcontacts_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(subtitle);


        } else if (restoreProcessEvent.getArgv0Param().equals("24") ) {

            //loadApps
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();
            }
            if (smsManagerInstructions != null && smsManagerInstructions.isShowing()) {
                smsManagerInstructions.dismiss();
            }
            if (miuiInstructions != null && miuiInstructions.isShowing()) {
                miuiInstructions.dismiss();
            }
            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();
            }
            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();
            }

            mPreparingTag.setText(getString(R.string.reset_done_tag));
            mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            // Every phase before apps takes its done or failed tag from the flags in the shared
            // backup-devices object, in this order: multimedia, contacts, call log, SMS, calendar.
            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
                mMultimedaTag.setText(R.string.reset_done_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                mContactsTag.setText(R.string.reset_done_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mContactsTag.setText(R.string.reset_fail_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalllogResult()) {
                mCalllogTag.setText(R.string.reset_done_tag);
                mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mCalllogTag.setText(R.string.reset_fail_tag);
                mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
                mSMSTag.setText(R.string.reset_done_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mSMSTag.setText(R.string.reset_fail_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalendarResult()) {
                mCalendarTag.setText(R.string.reset_done_tag);
                mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mCalendarTag.setText(R.string.reset_fail_tag);
                mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            mAppsTag.setText(R.string.reset_processing_tag);
            mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String title = getString(R.string.restoreMM_loadapps);
            String subtitle = getString(R.string.restoreMM_loadapps_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(subtitle);

        } else if (restoreProcessEvent.getArgv0Param().equals("13") ) {

            // Redraws preparing, multimedia and contacts from the stored results. The other tags
            // and the progress area stay as they were, and no dialog is closed.
            mPreparingTag.setText(getString(R.string.reset_done_tag));
            mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
                mMultimedaTag.setText(R.string.reset_done_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                mContactsTag.setText(R.string.reset_done_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mContactsTag.setText(R.string.reset_fail_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

        } else if (restoreProcessEvent.getArgv0Param().equals("26") ) {

            // Final phase update: every tag, apps included, comes from its result flag. The title
            // switches to the closing text while the spinner or bar stays as it was.
            mPreparingTag.setText(getString(R.string.reset_done_tag));
            mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
                mMultimedaTag.setText(R.string.reset_done_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                mContactsTag.setText(R.string.reset_done_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mContactsTag.setText(R.string.reset_fail_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalllogResult()) {
                mCalllogTag.setText(R.string.reset_done_tag);
                mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mCalllogTag.setText(R.string.reset_fail_tag);
                mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
                mSMSTag.setText(R.string.reset_done_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mSMSTag.setText(R.string.reset_fail_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalendarResult()) {
                mCalendarTag.setText(R.string.reset_done_tag);
                mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mCalendarTag.setText(R.string.reset_fail_tag);
                mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupAppsResult()) {
                mAppsTag.setText(R.string.reset_done_tag);
                mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mAppsTag.setText(R.string.reset_fail_tag);
                mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            String title = getString(R.string.backupMM_closing);
            String subtitle = getString(R.string.please_wait);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(subtitle);

        } else if (restoreProcessEvent.getArgv0Param().equals("15") ) {

            // Start of the multimedia phase. Unlike the other start branches it also resets every
            // later tag to "..." in the neutral colour, so a view left over from an earlier state
            // is cleared.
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
            if (smsManagerInstructions != null && smsManagerInstructions.isShowing()) {
                smsManagerInstructions.dismiss();
            }
            if (miuiInstructions != null && miuiInstructions.isShowing()) {
                miuiInstructions.dismiss();
            }
            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();
            }
            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();
            }

            String title = getString(R.string.restoreMM_loadfiles);

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String subtitle = getString(R.string.please_wait);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(subtitle);

        } else if (restoreProcessEvent.getArgv0Param().equals("16")) {

            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();
            }
            if (smsManagerInstructions != null && smsManagerInstructions.isShowing()) {
                smsManagerInstructions.dismiss();
            }
            if (miuiInstructions != null && miuiInstructions.isShowing()) {
                miuiInstructions.dismiss();
            }
            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();
            }
            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();
            }

            mWaitBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            String title = getString(R.string.restoreMM_loadfiles);
            String subtitle = getString(R.string.restoreMM_loadfiles_line2);
            // The bar value is computed here from the stored loaded and total sizes, not taken
            // from argv1. With 300 of 1200 loaded, 300 * 100 / 1200 = 25. The 100L keeps the
            // product in long arithmetic. Math.round on the long widens it to float and returns an
            // int for setProgress.
            long loadedSize = ((POSApplication) getApplication()).getState().getBackupDevicesObj().getCurrentLoadSize();
            long percent = loadedSize * 100L / ((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize();
            mProgressBar.setProgress(Math.round(percent));

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(subtitle);

        } else if (restoreProcessEvent.getArgv0Param().equals("36") ) { //loadSMS
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();
            }
            if (smsManagerInstructions != null && smsManagerInstructions.isShowing()) {
                smsManagerInstructions.dismiss();
            }
            if (miuiInstructions != null && miuiInstructions.isShowing()) {
                miuiInstructions.dismiss();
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

            } else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                mContactsTag .setText(R.string.reset_done_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mContactsTag.setText(R.string.reset_fail_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            // The SMS start sets only the SMS tag to processing; the call-log and calendar tags
            // are not touched here.
            mSMSTag.setText(R.string.reset_processing_tag);
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String title = getString(R.string.restoreMM_loadsms);
            String subtitle = getString(R.string.restoreMM_loadsms_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(subtitle);

        } else if (restoreProcessEvent.getArgv0Param().equals("37") ) { //loadSMS

            String title = getString(R.string.restoreMM_loadsms);

            mWaitBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            String subtitle = getString(R.string.restoreMM_loadsms_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(subtitle);
            mProgressBar.setProgress(Integer.parseInt(restoreProcessEvent.getArgv1Param()));

        } else if (restoreProcessEvent.getArgv0Param().equals("40") ) { //loadCalllog
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();
            }
            if (smsManagerInstructions != null && smsManagerInstructions.isShowing()) {
                smsManagerInstructions.dismiss();
            }
            if (miuiInstructions != null && miuiInstructions.isShowing()) {
                miuiInstructions.dismiss();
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

            } else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                mContactsTag.setText(R.string.reset_done_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mContactsTag.setText(R.string.reset_fail_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            // The call-log start also marks SMS and calendar from their flags, then sets call log
            // to processing.
            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
                mSMSTag.setText(R.string.reset_done_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mSMSTag.setText(R.string.reset_fail_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalendarResult()) {
                mCalendarTag.setText(R.string.reset_done_tag);
                mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mCalendarTag.setText(R.string.reset_fail_tag);
                mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            mCalllogTag.setText(R.string.reset_processing_tag);
            mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String title = getString(R.string.restoreMM_loadcalllog);
            String subtitle = getString(R.string.restoreMM_loadcalllog_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(subtitle);

        } else if (restoreProcessEvent.getArgv0Param().equals("41") ) {

            String title = getString(R.string.restoreMM_loadcalllog);

            mWaitBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            String subtitle = getString(R.string.restoreMM_loadcalllog_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(subtitle);
            mProgressBar.setProgress(Integer.parseInt(restoreProcessEvent.getArgv1Param()));

        } else if (restoreProcessEvent.getArgv0Param().equals("48") ) { //loadCalendar
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();
            }
            if (smsManagerInstructions != null && smsManagerInstructions.isShowing()) {
                smsManagerInstructions.dismiss();
            }
            if (miuiInstructions != null && miuiInstructions.isShowing()) {
                miuiInstructions.dismiss();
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

            } else {
                mMultimedaTag.setText(R.string.reset_fail_tag);
                mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                mContactsTag.setText(R.string.reset_done_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mContactsTag.setText(R.string.reset_fail_tag);
                mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
                mSMSTag.setText(R.string.reset_done_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

            } else {
                mSMSTag.setText(R.string.reset_fail_tag);
                mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            // The calendar start marks multimedia, contacts and SMS from their flags; the call-log
            // tag keeps whatever it showed.
            mCalendarTag.setText(R.string.reset_processing_tag);
            mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

            mWaitBar.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

            String title = getString(R.string.restoreMM_loadcalendar);
            String subtitle = getString(R.string.restoreMM_loadcalendar_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(subtitle);

        } else if (restoreProcessEvent.getArgv0Param().equals("49")   ) {

            String title = getString(R.string.restoreMM_loadcalendar);

            mWaitBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            String subtitle = getString(R.string.restoreMM_loadcalendar_line2);

            mProgressTitle.setText(title);
            mProgressSubTitle.setText(subtitle);
            mProgressBar.setProgress(Integer.parseInt(restoreProcessEvent.getArgv1Param()));

        }
    }

    /**
     * Device unplugged: closes the other instruction dialogs and shows a dialog that cannot be
     * cancelled, whose only button opens the cancel confirmation. The dialog is built on the first
     * event, so its title and message are fixed from then on.
     */
    public void onEventMainThread(WebSocketBackupAndroidDisconnectedEvent restoreAndroidDisconnectedEvent) {
        Log.i(TAG, "WebSocketBackupAndroidDisconnectedEvent: " + restoreAndroidDisconnectedEvent);

        String title = getString(R.string.bck_deviceUnplugged);
        String message = getString(R.string.bck_deviceUnpluggedBody);

        // Hide the other instruction dialogs
        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {installSonAppInstructions.dismiss();}
        if (smsManagerInstructions != null && smsManagerInstructions.isShowing()) {smsManagerInstructions.dismiss();}
        if (miuiInstructions != null && miuiInstructions.isShowing()) {miuiInstructions.dismiss();}
        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {grantSonAppInstructions.dismiss();}



        if (androidDisconnected == null) {
            androidDisconnected = new AlertDialog.Builder(RestoreDeviceActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // id is the button constant passed to onClick, so getButton returns
                            // the positive button. showCancelWarningDialog disables it and enables
                            // it again if the user backs out of the confirmation.
                            showCancelWarningDialog(androidDisconnected.getButton(id));
                        }
                    })
                    .create();
        }

        // Not shown when it is already visible or while the cancel confirmation is open, so
        // repeated events never stack a second copy and never cover the confirmation.
        if (!androidDisconnected.isShowing() && (mCancelDialog == null || !mCancelDialog.isShowing())) {
            androidDisconnected.show();
        }
    }

    /**
     * Same pattern as the unplugged dialog, hiding the grant, unplugged, install and
     * miuiInstructions dialogs first. Title and message use the same string resource.
     */
    public void onEventMainThread(WebSocketBackupSMSManagerEvent smsEvent) {

        Log.i(TAG, "WebSocketResetInstallSonEvent: " + smsEvent.getPath());

        String title = getString(R.string.smsmanager_error);
        String message = getString(R.string.smsmanager_error);

        // Hide the other instruction dialogs
        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {grantSonAppInstructions.dismiss();}
        if (androidDisconnected != null && androidDisconnected.isShowing()) {androidDisconnected.dismiss();}
        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {installSonAppInstructions.dismiss();}
        if (miuiInstructions != null && miuiInstructions.isShowing()) {miuiInstructions.dismiss();}


        if (smsManagerInstructions == null) {

            smsManagerInstructions = new AlertDialog.Builder(RestoreDeviceActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showCancelWarningDialog(smsManagerInstructions.getButton(id));
                        }
                    })
                    .create();
        }

        if (!smsManagerInstructions.isShowing() && (mCancelDialog == null || !mCancelDialog.isShowing())) {
            smsManagerInstructions.show();
        }

    }

    /**
     * Same pattern again: built once, hidden by the phase-start branches, and not shown over the
     * cancel confirmation. It hides the grant, unplugged, install and SMS-manager dialogs first.
     */
    public void onEventMainThread(WebSocketBackupMiuiEvent miuiEvent) {

        Log.i(TAG, "WebSocketResetInstallSonEvent: " + miuiEvent.getPath());

        String title = getString(R.string.miuioptimization_error);
        String message = getString(R.string.miuioptimization_error_target);

        // Hide the other instruction dialogs
        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {grantSonAppInstructions.dismiss();}
        if (androidDisconnected != null && androidDisconnected.isShowing()) {androidDisconnected.dismiss();}
        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {installSonAppInstructions.dismiss();}
        if (smsManagerInstructions != null && smsManagerInstructions.isShowing()) {smsManagerInstructions.dismiss();}


        if (miuiInstructions == null) {
            miuiInstructions = new AlertDialog.Builder(RestoreDeviceActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showCancelWarningDialog(miuiInstructions.getButton(id));
                        }
                    })
                    .create();
        }

        if (!miuiInstructions.isShowing() && (mCancelDialog == null || !mCancelDialog.isShowing())) {
            miuiInstructions.show();
        }

    }

    /**
     * The dialog is built once; its message is set again on every event, so it shows the latest
     * path.
     */
    public void onEventMainThread(WebSocketBackupInstallSonEvent installSonEvent) {

        Log.i(TAG, "WebSocketResetInstallSonEvent: " + installSonEvent.getPath());

        String title = getString(R.string.backup_installSonApp);
        String message = getString(R.string.backup_installSonAppBody);

        // The path from the event is appended to the body text with no separator.
        message = message + installSonEvent.getPath();

        // Hide the other instruction dialogs
        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {grantSonAppInstructions.dismiss();}
        // Only the grant and unplugged dialogs are hidden here. smsManagerInstructions and
        // miuiInstructions stay open if they are showing.
        if (androidDisconnected != null && androidDisconnected.isShowing()) {androidDisconnected.dismiss();}

        if (installSonAppInstructions == null) {
            installSonAppInstructions = new AlertDialog.Builder(RestoreDeviceActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showCancelWarningDialog(installSonAppInstructions.getButton(id));
                        }
                    })
                    .create();
        } else {
            installSonAppInstructions.setMessage(message);
        }

        if (!installSonAppInstructions.isShowing() && (mCancelDialog == null || !mCancelDialog.isShowing())) {
            installSonAppInstructions.show();
        }
    }

    /**
     * Source-device info. The sticky copy of the event is removed from the bus first. When a
     * source is set, its name, model, free space, manufacturer and mac are copied from the event.
     * The stage is set to RESTORE_PREPARE_DEV, and BACKUP_ADB_INFO is sent with the target id as
     * its value. With no source set, nothing is copied or sent.
     */
    public void onEventMainThread(WebSocketBackupMassInfoDeviceEvent restoreMassInfoDeviceEvent) {

        Log.i(TAG, "WebSocketBackupADBInfoDeviceEvent: " + ((POSApplication) getApplication()).getState().getBackupDevicesObj().getSource());
        WebsocketService.getEventBus().removeStickyEvent(restoreMassInfoDeviceEvent);

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getSource() != null) {

            BackupProgressData devInfo = restoreMassInfoDeviceEvent.getDev();
            BackupDevice currDevice = ((POSApplication) getApplication()).getState().getBackupDevicesObj().getSource();
            currDevice.setName(devInfo.getName());
            currDevice.setModel(devInfo.getModel());
            // free space is reported as a hex string
            currDevice.setFree(Long.parseLong(devInfo.getFree(), 16));
            currDevice.setManufacturer(devInfo.getManufacturer());
            currDevice.setMac(devInfo.getMac());

            Message msg = new Message();
            msg.setType("COM");
            msg.setName("BACKUP_ADB_INFO");
            msg.setCl("BackupManagement");
            msg.setLang(DeviceUtils.getDeviceLanguage());
            msg.setClient("CAJITAclient");
            // getTarget() must already be set here, since its id is read without a check.
            msg.setValue(((POSApplication) getApplication()).getState().getBackupDevicesObj().getTarget().getId());

            ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.RESTORE_PREPARE_DEV);
            mService.sendMessage(msg);

        }
    }

        /**
         * Target-device info. The target is filled the same way, then RESTORE is sent with both
         * the source and the target ids. Here the stage is set after the send, while the mass-info
         * handler sets it before. The source must still be set, because its id is read for the
         * message.
         */
        public void onEventMainThread(WebSocketBackupADBInfoDeviceEvent restoreADBInfoDeviceEvent) {

        Log.i(TAG, "WebSocketBackupADBInfoDeviceEvent: " + ((POSApplication) getApplication()).getState().getBackupDevicesObj().getTarget());
        WebsocketService.getEventBus().removeStickyEvent(restoreADBInfoDeviceEvent);

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getTarget() != null) {

            BackupProgressData devInfo = restoreADBInfoDeviceEvent.getDev();
            BackupDevice currDevice = ((POSApplication) getApplication()).getState().getBackupDevicesObj().getTarget();
            currDevice.setName(devInfo.getName());
            currDevice.setModel(devInfo.getModel());
            // Free space is parsed as hex here too: "1f4" gives 500.
            currDevice.setFree(Long.parseLong(devInfo.getFree(), 16));
            currDevice.setManufacturer(devInfo.getManufacturer());
            currDevice.setMac(devInfo.getMac());

            Message msg = new Message();
            msg.setType("COM");
            msg.setName("RESTORE");
            msg.setCl("BackupManagement");
            msg.setLang(DeviceUtils.getDeviceLanguage());
            msg.setSource(((POSApplication) getApplication()).getState().getBackupDevicesObj().getSource().getId());
            msg.setTarget(((POSApplication) getApplication()).getState().getBackupDevicesObj().getTarget().getId());
            msg.setClient("CAJITAclient");

            mService.sendMessage(msg);

            ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.RESTORE_PREPARE_DEV);
        }

    }

    /**
     * Permission instructions: hides only the unplugged and install dialogs, and shows a dialog
     * built once whose button opens the cancel confirmation.
     */
    public void onEventMainThread(WebSocketBackupPermissionsSonEvent permissionsSonEvent) {

        Log.i(TAG, "WebSocketResetPermissionsSonEvent: " + permissionsSonEvent);

        String title = getString(R.string.permissionsSonApp);
        String message = getString(R.string.permissionsSonAppBody);

        // Hide the other instruction dialogs
        if (androidDisconnected != null && androidDisconnected.isShowing()) {androidDisconnected.dismiss();}
        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {installSonAppInstructions.dismiss();}


        if (grantSonAppInstructions == null) {
            grantSonAppInstructions = new AlertDialog.Builder(RestoreDeviceActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showCancelWarningDialog(grantSonAppInstructions.getButton(id));

                        }
                    })
                    .create();
        }

        if (!grantSonAppInstructions.isShowing() && (mCancelDialog == null || !mCancelDialog.isShowing())) {
            grantSonAppInstructions.show();
        }
    }

    /** Websocket Messages */
    public void onEventMainThread(WebSocketDisconnect disconnect) {
        // Losing the websocket shows a dialog whose OK finishes the activity. The dialog keeps the
        // default cancelable setting, so the back key closes it and the screen stays open.
        if (mDisconnectedDialog == null) {
            mDisconnectedDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.kkb_disconnected_title)
                    .setMessage(R.string.kkb_disconnected_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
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
     * Runs the start request that onServiceConnected held back. The flag is cleared first, so a
     * later reconnect does not send BACKUP_MASS_INFO again.
     */
    public void onEventMainThread(WebSocketConnect event) {
        if (mConnecting) {
            mConnecting = false;
            startRestore();
        }
    }

    /**
     * Called from the end handler only while the service is canceling, after the notes have been
     * cleared.
     */
    private void backupCanceled() {
        mBackupNotes.setText(getString(R.string.backup_canceled));
    }

    /**
     * The next six methods rebuild a running view from the shared stage when onResume runs. Each
     * one shows progress and phases with the spinner, marks earlier phases from the stored result
     * flags and sets later ones to "...". This one handles RESTORE_EXEC_APPS: every phase but apps
     * comes from its flag.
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

        String title = getResources().getString(R.string.restoreMM_loadcontacts);
        String subtitle = getResources().getString(R.string.please_wait);

        mProgressTitle.setText(title);
        mProgressSubTitle.setText(subtitle);

        mBackupError.setVisibility(View.GONE);

        mPreparingTag.setText(getString(R.string.reset_done_tag));
        mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
            mMultimedaTag.setText(R.string.reset_done_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
            mMultimedaTag.setText(R.string.reset_fail_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
            mContactsTag.setText(R.string.reset_done_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
            mContactsTag.setText(R.string.reset_fail_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalllogResult()) {
            mCalllogTag.setText(R.string.reset_done_tag);
            mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
            mCalllogTag.setText(R.string.reset_fail_tag);
            mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
            mSMSTag.setText(R.string.reset_done_tag);
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
            mSMSTag.setText(R.string.reset_fail_tag);
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalendarResult()) {
            mCalendarTag.setText(R.string.reset_done_tag);
            mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
            mCalendarTag.setText(R.string.reset_fail_tag);
            mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        mAppsTag.setText("...");
        mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));
    }

    /**
     * For RESTORE_EXEC_CALENDAR: SMS counts as an earlier phase, call log as a later one, and the
     * title is the generic phase text.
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

        String title = getResources().getString(R.string.reset_phase);
        String subtitle = getResources().getString(R.string.please_wait);

        mProgressTitle.setText(title);
        mProgressSubTitle.setText(subtitle);

        mBackupError.setVisibility(View.GONE);

        mPreparingTag.setText(getString(R.string.reset_done_tag));
        mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
            mMultimedaTag.setText(R.string.reset_done_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
            mMultimedaTag.setText(R.string.reset_fail_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
            mContactsTag.setText(R.string.reset_done_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
            mContactsTag.setText(R.string.reset_fail_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
            mSMSTag.setText(R.string.reset_done_tag);
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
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
     * For RESTORE_EXEC_CALLLOG: calendar counts as an earlier phase, so it is taken from its flag
     * together with multimedia, contacts and SMS.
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

        String title = getResources().getString(R.string.reset_phase);
        String subtitle = getResources().getString(R.string.please_wait);

        mProgressTitle.setText(title);
        mProgressSubTitle.setText(subtitle);

        mBackupError.setVisibility(View.GONE);

        mPreparingTag.setText(getString(R.string.reset_done_tag));
        mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
            mMultimedaTag.setText(R.string.reset_done_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
            mMultimedaTag.setText(R.string.reset_fail_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
            mContactsTag.setText(R.string.reset_done_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
            mContactsTag.setText(R.string.reset_fail_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
            mSMSTag.setText(R.string.reset_done_tag);
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
            mSMSTag.setText(R.string.reset_fail_tag);
            mSMSTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalendarResult()) {
            mCalendarTag.setText(R.string.reset_done_tag);
            mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
            mCalendarTag.setText(R.string.reset_fail_tag);
            mCalendarTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        mCalllogTag.setText("...");
        mCalllogTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));

        mAppsTag.setText("...");
        mAppsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));
    }

    /**
     * For RESTORE_EXEC_CONTACTS: only multimedia is read from its flag. Contacts itself shows
     * "..." rather than the processing text.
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

        String title = getResources().getString(R.string.restoreMM_loadcontacts);
        String subtitle = getResources().getString(R.string.please_wait);

        mProgressTitle.setText(title);
        mProgressSubTitle.setText(subtitle);

        mBackupError.setVisibility(View.GONE);

        mPreparingTag.setText(getString(R.string.reset_done_tag));
        mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
            mMultimedaTag.setText(R.string.reset_done_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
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
     * Used for both RESTORE_EXEC and RESTORE_EXEC_MULTIMEDIA. Multimedia shows processing, every
     * later tag shows "...", and no result flag is read.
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

        String title = getResources().getString(R.string.restoreMM_loadfiles);
        String subtitle = getResources().getString(R.string.please_wait);

        mProgressTitle.setText(title);
        mProgressSubTitle.setText(subtitle);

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
     * For RESTORE_EXEC_SMS: multimedia and contacts come from their flags, while SMS and the
     * remaining phases show "...".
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

        String title = getResources().getString(R.string.reset_phase);
        String subtitle = getResources().getString(R.string.please_wait);

        mProgressTitle.setText(title);
        mProgressSubTitle.setText(subtitle);

        mBackupError.setVisibility(View.GONE);

        mPreparingTag.setText(getString(R.string.reset_done_tag));
        mPreparingTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
            mMultimedaTag.setText(R.string.reset_done_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
            mMultimedaTag.setText(R.string.reset_fail_tag);
            mMultimedaTag.setTextColor(ContextCompat.getColor(this, R.color.error));
        }

        if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
            mContactsTag.setText(R.string.reset_done_tag);
            mContactsTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));

        } else {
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
     * For RESTORE_PREPARE_DEV: the same view that startRestore sets up, but nothing is sent. It
     * closes the install, SMS-manager and miuiInstructions dialogs and leaves the grant and
     * unplugged dialogs open.
     */
    private void prepareDevice() {

        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {installSonAppInstructions.dismiss();}
        if (smsManagerInstructions != null && smsManagerInstructions.isShowing()) {smsManagerInstructions.dismiss();}
        if (miuiInstructions != null && miuiInstructions.isShowing()) {miuiInstructions.dismiss();}

        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.VISIBLE);
        mBackupPhases.setVisibility(View.VISIBLE);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        String title = getResources().getString(R.string.preparing_phase);
        String subtitle = getResources().getString(R.string.please_wait);

        mProgressTitle.setText(title);
        mProgressSubTitle.setText(subtitle);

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
     * When status is "finished", fills the result sheet from the shared backup-devices object. Any
     * other status shows the error panel, with text chosen from the stored error message. The code
     * and the target device are read without checks, so the target must have been filled by the
     * ADB-info handler before this runs.
     */
    private void resultRestore(String status) {

        Log.i(TAG, "iresetCompletion: " + status);

        if (status.equals("finished")) {

            // Rebuilds the menu so onPrepareOptionsMenu runs again. The report and notes items
            // only appear if the stage is already RESTORE_RESULT.
            invalidateOptionsMenu();

            mBackupResultId.setText(((POSApplication) getApplication()).getState().getBackupDevicesObj().getCode());
            mBackupResultName.setText(((POSApplication) getApplication()).getState().getBackupDevicesObj().getTarget().getName());
            mBackupResultModel.setText(((POSApplication) getApplication()).getState().getBackupDevicesObj().getTarget().getModel());
            mBackupResultManufacturer.setText(((POSApplication) getApplication()).getState().getBackupDevicesObj().getTarget().getManufacturer());

            // While canceling, only contacts, apps and multimedia are set to "-". SMS, calendar
            // and call log keep their current text.
            if (mService != null && mService.isCanceling()) {
                mBackupResultContacts.setText("-");
                mBackupResultApps.setText("-");
                mBackupResultMultimedia.setText("-");
            } else {
                // Each count line formats its total into the string resource only when that step's
                // result flag is true; otherwise it shows "-".
                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupContactsResult()) {
                    mBackupResultContacts.setText(getString(R.string.numcontactsbackup, "" + ((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalContactsSize()));
                } else {
                    mBackupResultContacts.setText("-");
                }

                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupSMSResult()) {
                    mBackupResultSMS.setText(getString(R.string.numsmsbackup, "" + ((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalSMSSize()));
                } else {
                    mBackupResultSMS.setText("-");
                }

                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalendarResult()) {
                    mBackupResultCalendar.setText(getString(R.string.numcalendarbackup, "" + ((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalCalendarSize()));
                } else {
                    mBackupResultCalendar.setText("-");
                }

                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupCalllogResult()) {
                    mBackupResultCalllog.setText(getString(R.string.numcalllogbackup, "" + ((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalCalllogSize()));
                } else {
                    mBackupResultCalllog.setText("-");
                }

                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupAppsResult()) {
                    mBackupResultApps.setText(getString(R.string.numappsbackup, "" + ((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalAppsSize()));
                } else {
                    mBackupResultApps.setText("-");
                }

                String totalMediaSize;

                // The thresholds are strictly greater-than and the value is rounded to one decimal.
                // For example, 5,242,880 bytes gives "5.0 MB" and 1,610,612,736 bytes "1.5 GB".
                // Exactly 1,073,741,824 bytes is not above the GB limit, so it shows "1024.0 MB".
                // 1024 bytes or less show the raw count followed by " B".
                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() > 1073741824L) {
                    totalMediaSize = Math.round(((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() * 10f / 1073741824L) / 10f + " GB";
                } else if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() > 1048576L) {
                    totalMediaSize = Math.round(((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() * 10f / 1048576L) / 10f + " MB";
                } else if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() > 1024L) {
                    totalMediaSize = Math.round(((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() * 10f / 1024L) / 10f + " KB";
                } else {
                    totalMediaSize = ((POSApplication) getApplication()).getState().getBackupDevicesObj().getTotalMMSize() + " B";
                }

                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().isBackupMMResult()) {
                    mBackupResultMultimedia.setText(totalMediaSize);
                } else {
                    mBackupResultMultimedia.setText("-");
                }
            }

            mBackupResult.setVisibility(View.VISIBLE);
            mBackupProgress.setVisibility(View.GONE);
            mBackupPhases.setVisibility(View.GONE);
            mBackupError.setVisibility(View.GONE);
        } else {

            // An empty message and any message other than "no_space" both give the generic
            // processing_error text; "no_space" gives no_space_available.
            if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getBackupErrorMsg().equals("")) {
                displayErrorProcessing();
            } else {
                if (((POSApplication) getApplication()).getState().getBackupDevicesObj().getBackupErrorMsg().equals("no_space")) {
                    displayErrorProcessing(getResources().getString(R.string.no_space_available));
                } else {
                    displayErrorProcessing();
                }
            }
        }

    }

    /**
     * Reached from onDestination once the user picks an address. The task uses the code and pin
     * that the menu handler set on it.
     */
    private void sendReportEmail(String destination) {
        Log.i("sendReportEmail", "sendReportEmail: " + destination);
        mRestoreDeviceTask.sendReportEmail(destination);

    }

    /**
     * Built once. The show listener runs on every show, clearing the text and hiding the frame
     * layout, so each opening starts empty.
     */
    private void showAddNotesDialog() {
        if (mShowAttrsDialog == null) {
            mShowAttrsDialog = new MaterialDialog.Builder(this)
                    .title(R.string.device_addnote)
                    .customView(R.layout.attr_list, true)
                    .showListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Log.i("onShow", "YES!");
                            View dialogView = mShowAttrsDialog.getCustomView();
                            EditText ed_attrList = (EditText) dialogView.findViewById(R.id.edit_text);
                            ed_attrList.setText("");
                            FrameLayout frm_listAttr = (FrameLayout) dialogView.findViewById(R.id.frame_layout);
                            frm_listAttr.setVisibility(View.GONE);

                        }
                    })

                    .positiveText(R.string.ok)
                    .negativeText(R.string.action_cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            View dialogView = mShowAttrsDialog.getCustomView();
                            EditText ed_attrList = (EditText) dialogView.findViewById(R.id.edit_text);

                            // The note goes out as a SERVICE UPDATE keyed by the operation code.
                            // The Crouton message confirms that it was sent, not that it was
                            // delivered.
                            String operId = ((POSApplication) getApplication()).getState().getBackupDevicesObj().getCode();

                            Log.i(TAG, "Oper Id: " + operId);

                            Message msg = new Message();
                            msg.setType("SERVICE");
                            msg.setValue(operId);
                            msg.setName("UPDATE");
                            msg.setNote(ed_attrList.getText().toString());
                            msg.setClient("CAJITAclient");

                            mService.sendMessage(msg);

                            Crouton.showText(RestoreDeviceActivity.this, R.string.label_data_sending, POSCroutonStyle.INFO);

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

        if (!mShowAttrsDialog.isShowing()) {
            mShowAttrsDialog.show();
        }
    }

    /**
     * btn is the dialog button that asked for the cancel, or null when the back key did. It is
     * disabled and remembered, so only the cancel choice in this dialog enables it again. The
     * dialog is built once, so its handlers read mCancelDialogButton at click time.
     */
    private void showCancelWarningDialog(Button btn) {
        if (btn != null) {
            btn.setEnabled(false);
        }
        mCancelDialogButton = btn;

        if (mCancelDialog == null) {
            mCancelDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.cancel_back_title)
                    .setMessage(R.string.cancel_restore_back_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Log.i("OnDestroy", "Destroy State: "+((POSApplication) getApplication()).getState().getCurrentStage());
                            // Asks the service to reset only while the run is not finished and no
                            // cancel is already in progress, so a second confirmation sends
                            // nothing. The backup-devices object is reset in either case.
                            if ( (((POSApplication) getApplication()).getState().getCurrentStage() != AppContextState.RESTORE_RESULT) && !mService.isCanceling() ) {
                                mService.resetBox("cancelRestoreDevice");
                                mCancel.setEnabled(false);
                            }

                            ((POSApplication) getApplication()).getState().getBackupDevicesObj().reset();
                            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_interaction")
                                    .setAction("back")
                                    .setLabel("ResetDevice")
                                    .build());
                            // Calls the superclass directly because this class's onBackPressed
                            // would open this confirmation again instead of leaving.
                            RestoreDeviceActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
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
     * b picks how the screen is left: true finishes with RESULT_OK, false performs the normal back
     * action through the superclass, skipping this class's override.
     */
    private void showExitWarningDialog(final boolean b) {
        mExitWithResult = b;
        if (mExitDialog == null) {
            mExitDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.mm_back_title)
                    .setMessage(R.string.mm_back_message)
                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_interaction")
                                    .setAction("back")
                                    .setLabel("MM Report")
                                    .build());

                            if (mExitWithResult) {

                                final Intent intent = new Intent();
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                RestoreDeviceActivity.super.onBackPressed();
                            }

                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .create();
        }

        if (!mExitDialog.isShowing()) {
            mExitDialog.show();
        }
    }

    /**
     * Opens the email destination fragment under its own tag. The address comes back through
     * onDestination with action_send_report_email as the action id, and the three listeners only
     * log.
     */
    private void showSendReportEmailDialog() {
        FragmentManager fm = getFragmentManager();
        EmailDestinationDialogFragment
                .newInstance(R.string.action_send_report_email,
                        R.string.message_dialog_send_email,
                        R.string.message_dialog_send_email_confirm,
                        R.id.action_send_report_email,
                        generateDialogOnShow, generateDialogOnDismiss, generateDialogOnCancel).show(fm, "TAG_REPORT_EMAIL_DESTINATION_DIALOG");

        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("send_report_email")
                .setLabel("Generate")
                .build());
    }

    /**
     * Starts a run: resets the view to the preparing state, sets RESTORE_PREPARE_DEV and sends
     * BACKUP_MASS_INFO with the source id. It needs mService and a source device. It is called
     * from onServiceConnected or from the WebSocketConnect handler, and from neither when the
     * activity was recreated.
     */
    private void startRestore() {

        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.VISIBLE);
        mBackupPhases.setVisibility(View.VISIBLE);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        String title = getResources().getString(R.string.preparing_phase);

        String subtitle = getResources().getString(R.string.please_wait);

        mProgressTitle.setText(title);
        mProgressSubTitle.setText(subtitle);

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

        Message msg = new Message();
        msg.setType("COM");
        msg.setName("BACKUP_MASS_INFO");
        msg.setCl("BackupManagement");
        msg.setLang(DeviceUtils.getDeviceLanguage());
        msg.setClient("CAJITAclient");
        msg.setValue(((POSApplication) getApplication()).getState().getBackupDevicesObj().getSource().getId());

        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.RESTORE_PREPARE_DEV);

        // The stage is set before sending, so an onResume that runs in between redraws the
        // preparing view.
        mService.sendMessage(msg);


    }

    /**
     * On the result stage, back asks about leaving unless a report has been emailed. In any other
     * stage it opens the cancel confirmation, which can reset the box.
     */
    @Override
    public void onBackPressed() {

        if (((POSApplication) getApplication()).getState().getCurrentStage()== AppContextState.RESTORE_RESULT) {
            if (!mExitWithoutAsking) {
                showExitWarningDialog(false);
            } else {

                super.onBackPressed();

            }
        } else {
            Log.i(TAG, "Back pressed");
            showCancelWarningDialog(null);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle marks a recreation; mRestored keeps the start request from being sent
        // twice.
        mRestored = savedInstanceState != null;

        // Window features must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_restore_device);

        // Null on a first launch, in which case onStart adds a new task.
        mRestoreDeviceTask = (RestoreDeviceTask) mFragmentManager.findFragmentByTag("RestoreDeviceTask");

        mMultimedaTag = (TextView) findViewById(R.id.multimedia_phase_tag);
        mPreparingTag = (TextView) findViewById(R.id.preparing_phase_tag);
        mContactsTag = (TextView) findViewById(R.id.contacts_phase_tag);
        mCalllogTag = (TextView) findViewById(R.id.calllog_phase_tag);
        mSMSTag = (TextView) findViewById(R.id.sms_phase_tag);
        mCalendarTag = (TextView) findViewById(R.id.calendar_phase_tag);
        mAppsTag = (TextView) findViewById(R.id.apps_phase_tag);

        mBackupResult = (ScrollView) findViewById(R.id.restore_result);
        mBackupProgress = (RelativeLayout) findViewById(R.id.restore_progress);
        mBackupPhases = (RelativeLayout) findViewById(R.id.restore_phases);
        mBackupError = (RelativeLayout) findViewById(R.id.restore_error_result);

        mBackupResultId = (TextView) findViewById(R.id.restore_operation_id_value);
        mBackupResultName = (TextView) findViewById(R.id.restore_device_name_value);
        mBackupResultModel = (TextView) findViewById(R.id.restore_device_model_value);
        mBackupResultManufacturer = (TextView) findViewById(R.id.restore_device_manufacturer_value);
        mBackupResultMultimedia = (TextView) findViewById(R.id.restore_device_multimedia_value);
        mBackupResultContacts = (TextView) findViewById(R.id.restore_device_contacts_value);
        mBackupResultCalllog = (TextView) findViewById(R.id.restore_device_calllog_value);
        mBackupResultSMS = (TextView) findViewById(R.id.restore_device_sms_value);
        mBackupResultCalendar = (TextView) findViewById(R.id.restore_device_calendar_value);
        mBackupResultApps = (TextView) findViewById(R.id.restore_device_apps_value);
        mErrorTitle = (TextView) findViewById(R.id.restore_error_title);

        mOperationId = (TextView) findViewById(R.id.restore_operation_id_value);
        mBackupNotes = (TextView) findViewById(R.id.restore_notes);

        mRepeatButton = (Button) findViewById(R.id.restore_repeatButton);
        mCancel = (Button) findViewById(R.id.restore_cancel_button);
        mBack = (Button) findViewById(R.id.restore_back_button);

        // The cancel button starts out disabled and the back button hidden.
        mCancel.setEnabled(false);
        mCancel.setVisibility(View.VISIBLE);
        mBack.setVisibility(View.GONE);

        mBackupResult.setVisibility(View.GONE);
        mBackupProgress.setVisibility(View.VISIBLE);
        mBackupPhases.setVisibility(View.VISIBLE);
        mBackupError.setVisibility(View.GONE);

        mWaitBar = (SpinKitView) findViewById(R.id.restore_wait_bar);

        mProgressBar = (NumberProgressBar) findViewById(R.id.restore_progress_bar);

        mProgressTitle = (TextView) findViewById(R.id.restore_progressTitle);
        mProgressSubTitle = (TextView) findViewById(R.id.restore_progressSubTitle);

        // Repeat asks the service to cancel the backup and closes the screen.
        mRepeatButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mService.cancel(WebsocketService.BACKUP_CANCEL);
                        finish();
                    }
                });

        Log.i("SMDA.onCreate", "4   : " + getIntent());

        mCancel.setOnClickListener(mCancelButtonClickListener);

        mBack.setOnClickListener(mCancelButtonClickListener);

        // Starting the service before binding keeps it running after onDestroy unbinds, since a
        // started service stays up until it is stopped.
        Intent intent = new Intent(this, WebsocketService.class);
        startService(intent);
        Log.i("EVENT_BUS", "Bind");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, before onServiceConnected runs, so onDestroy
        // unbinds even when the connection was never delivered.
        mBound = true;

        //Get app tracker
        mAnalyticsTracker = ((POSApplication)getApplication()).getTracker();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.multimedia, menu);
        this.menu = menu;
        return true;
    }

    /**
     * Only the report-email action is handled; any other action id from the destination dialog is
     * ignored.
     */
    @Override
    public void onDestination(int actionIdResId, String destination) {
        if(actionIdResId == R.id.action_send_report_email)
        {
            sendReportEmail(destination);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Either check is enough: mBound is set when the bind is requested, and mService stays set
        // after the service disconnects while the binding is still registered.
        if (mService != null || mBound) {
            Log.i("EVENT_BUS", "Unbind");
            unbindService(mConnection);
            mBound = false;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored. This method returns true for the three handled items
        // and false for everything else.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.action_add_notes) {
            showAddNotesDialog();
            return true;
        }
        if (item.getItemId() == R.id.action_send_report_email) {
            // The code and pin are copied into the task now, so the email sent after the
            // destination is picked carries the current operation.
            mRestoreDeviceTask.setCode(((POSApplication) getApplication()).getState().getBackupDevicesObj().getCode());
            mRestoreDeviceTask.setPin(((POSApplication) getApplication()).getState().getBackupDevicesObj().getPin());
            showSendReportEmailDialog();
            return true;
        }

        if (item.getItemId() == R.id.action_help) {
            // Changes the icon of the first item in the menu kept from onCreateOptionsMenu.
            MenuItem item2 = menu.getItem(0);
            item2.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_help));
            // The username from the service becomes the chat visitor name, or "N/A" when the
            // service has none.
            String name = mService.getWsusername();
            if (name == null)
                name = "N/A";

            // Sets the visitor info, a POS tag and the POS department, then opens the messaging
            // screen with the pre-chat form turned off.
            ProfileProvider profileProvider = Chat.INSTANCE.providers().profileProvider();
            ChatProvider chatProvider = Chat.INSTANCE.providers().chatProvider();
            Chat.INSTANCE.providers().pushNotificationsProvider();
            VisitorInfo visitorInfo = VisitorInfo.builder()
                    .withName(name)
                    .build();
            profileProvider.setVisitorInfo(visitorInfo, null);

            profileProvider.addVisitorTags(Arrays.asList(new String[]{"POS"}), null);

            final String departmentName = "POS";
            chatProvider.setDepartment(departmentName, null);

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
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregisters only when the service is bound, matching onResume, which registers only
        // behind the same check.
        if (mService != null) {
            Log.i("EVENT_BUS", "Unregister");
            WebsocketService.getEventBus().unregister(this);

        }

        // Hides the window's indeterminate progress that onResume turned on and tells
        // POSApplication that the activity is paused.
        setProgressBarIndeterminateVisibility(false);
        POSApplication.activityPaused();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The report and notes items are visible only on the RESTORE_RESULT stage; resultRestore
        // calls invalidateOptionsMenu so this runs again when a run finishes.
        MenuItem item = menu.findItem(R.id.action_send_report_email);
        MenuItem item2 = menu.findItem(R.id.action_add_notes);

        if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_RESULT) {
            item.setVisible(true);
            item2.setVisible(true);
        } else {
            item.setVisible(false);
            item2.setVisible(false);
        }

        return true;
    }

    @Override
    public void onReportEmailError(Exception e) {
        Crouton.showText(this, R.string.label_email_error, POSCroutonStyle.ALERT);
    }

    @Override public void onReportEmailSending() {
        Crouton.showText(this, R.string.label_email_sending, POSCroutonStyle.INFO);
    }

    @Override public void onReportEmailSent() {
        Crouton.showText(this, R.string.label_email_sent, POSCroutonStyle.CONFIRM);
        // From now on, back and cancel on the result stage leave without the exit warning.
        mExitWithoutAsking = true;
    }

    /**
     * Binding drives the start of the flow. When the service is already connected, the restore
     * request goes out at once unless the activity is being recreated. Otherwise only a connection
     * is started here, and startRestore is not called from this callback.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.i("mConnection", "Service Connected");
            // The binder is the service's own binder class, so the cast gives direct access to the
            // service instance.
            WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) service;
            mService = binder.getService();
            // Clears every sticky event held on the bus before this activity registers.
            WebsocketService.getEventBus().removeAllStickyEvents();
            // Checked first because the bus refuses a second register of the same subscriber.
            if (!WebsocketService.getEventBus().isRegistered(RestoreDeviceActivity.this)) {
                Log.i("EVENT_BUS", "Register");
                WebsocketService.getEventBus().register(RestoreDeviceActivity.this);
            }

            if (!mService.isConnected()) {
                mService.startConnection();
                // When not connected, the start request waits for WebSocketConnect; a recreated
                // activity never sets the flag.
                mConnecting = !mRestored;
            } else if (!mRestored) {
                startRestore();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears mBound; mService keeps its reference.
            mBound = false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Registers again after a pause, but only once the service is bound; before that,
        // onServiceConnected does the registering.
        if (mService != null && !WebsocketService.getEventBus().isRegistered(this)) {
            Log.i("EVENT_BUS", "Register");
            WebsocketService.getEventBus().register(this);
        }

        // Redraws the view for the shared stage. RESTORE_EXEC and RESTORE_EXEC_MULTIMEDIA share
        // the multimedia view, RESTORE_RESULT redraws the result sheet, and any other stage leaves
        // the view as onCreate or the last event set it.
        if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_PREPARE_DEV) {
            prepareDevice();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC) {
            backupDeviceMultimedia();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC_MULTIMEDIA) {
            backupDeviceMultimedia();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC_CONTACTS) {
            backupDeviceContacts();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC_SMS) {
            backupDeviceSMS();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC_CALENDAR) {
            backupDeviceCalendar();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC_CALLLOG) {
            backupDeviceCalllog();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_EXEC_APPS) {
            backupDeviceApps();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESTORE_RESULT) {
            resultRestore("finished");
        }

        setProgressBarIndeterminateVisibility(true);
        POSApplication.activityResumed();
    }

    /**
     * Nothing is added to the bundle; its mere presence is what sets mRestored on recreation.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // commit only schedules the add. The field is set right away, so code after onStart can
        // use the task before the transaction runs.
        if (mRestoreDeviceTask == null) {
            Log.d(TAG, "Generating new task");
            mRestoreDeviceTask = RestoreDeviceTask.newInstance();
            mFragmentManager.beginTransaction().add(mRestoreDeviceTask, "RestoreDeviceTask").commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
