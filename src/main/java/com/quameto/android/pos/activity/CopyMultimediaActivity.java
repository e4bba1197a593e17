/*
 * Runs the screen that follows a multimedia copy from a source device to a target device through a
 * websocket service. It starts and binds the service, sends the request that reads the target, and
 * then switches between a progress panel, a result panel and an error panel as service events
 * arrive. Shared state lives in the application's context state: the current stage decides how
 * events, the back key, the buttons and the menu behave, and the USB devices object holds the
 * chosen content kinds, phase numbers, counters and device details that the texts and time
 * estimates read. Event handlers are registered with the service's event bus after binding and in
 * onResume, and unregistered in onPause. A retained task fragment sends the report email, which
 * the result stage offers from the menu.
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
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.quameto.android.pos.model.multimedia.MultimediaDevice;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketAdbWarningEvent;
import com.quameto.android.pos.service.data.WebSocketBeginDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBeginProgressEvent;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketDiscoverDeviceNewEvent;
import com.quameto.android.pos.service.data.WebSocketEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketEndProgressEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketLoadContactEventByRefEvent;
import com.quameto.android.pos.service.data.WebSocketLoadFileEventByRefEvent;
import com.quameto.android.pos.service.data.WebSocketProgressMessageEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEndEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.service.data.WebSocketUsbPdEndDiscoverDeviceEvent;
import com.quameto.android.pos.task.CopyMultimediaTask;
import com.quameto.android.pos.utils.DeviceUtils;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.utils.POSCroutonStyle;
import com.quameto.android.pos.utils.Utils;
import com.quameto.android.pos.model.AppContextState;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.ChatProvider;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.chat.ProfileProvider;
import zendesk.chat.VisitorInfo;
import zendesk.messaging.MessagingActivity;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import androidx.core.content.ContextCompat;

/**
 * Two callback roles meet here: the email destination dialog reports the chosen address through
 * onDestination, and the retained copy task reports email progress through the three onReportEmail
 * callbacks.
 */
public class CopyMultimediaActivity extends POSActivity implements DestinationDialogFragment.DestinationDialogCallbacks, CopyMultimediaTask.TaskCallbacks {
    private static final String MULTIMEDIA_COPY_RESULT = "COPY_RESULT";
    /**
     * Intent extra keys read in onCreate; each is a boolean flag copied into the shared USB
     * devices object, and an extra that is absent counts as false.
     */
    public static final String MULTIMEDIA_COPY_VIDEO = "MULTIMEDIA_COPY_VIDEO";
    public static final String MULTIMEDIA_COPY_IMAGES = "MULTIMEDIA_COPY_IMAGES";
    public static final String MULTIMEDIA_COPY_DOC = "MULTIMEDIA_COPY_DOC";
    public static final String MULTIMEDIA_COPY_CONTACTS = "MULTIMEDIA_COPY_CONTACTS";
    public static final String MULTIMEDIA_COPY_CALLLOG = "MULTIMEDIA_COPY_CALLLOG";
    public static final String MULTIMEDIA_COPY_SMS = "MULTIMEDIA_COPY_SMS";
    public static final String MULTIMEDIA_COPY_CALENDAR = "MULTIMEDIA_COPY_CALENDAR";
    public static final String MULTIMEDIA_COPY_APPS = "MULTIMEDIA_COPY_APPS";
    public static final String MULTIMEDIA_COPY_AUDIO = "MULTIMEDIA_COPY_AUDIO";
    public static final String MULTIMEDIA_COPY_WHATSAPP = "MULTIMEDIA_COPY_WHATSAPP";
    private static final String MULTIMEDIA_EXECUTION_TIMER_KEY = "EXECUTION_TIMER";
    public static final String MULTIMEDIA_ACTIVITY_RESULT_KEY = "ACTIVITY_RESULT";
    public static DocumentBuilder dBuilder;
    public static final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    /**
     * Used to look up the retained CopyMultimediaTask by its tag in onCreate and to add a new one
     * in onStart.
     */
    private final FragmentManager mFragmentManager = getFragmentManager();
    private AlertDialog mCancelDialog;
    boolean mBound = false;
    // Set when onServiceConnected had to open the connection. The step it held back then
    // runs on WebSocketConnect.
    private boolean mConnecting;
    /**
     * Found by tag in onCreate or created in onStart, so it exists before the menu's email action
     * writes code and pin into it and before sendReportEmail delegates to it.
     */
    private CopyMultimediaTask mCopyMultimediaTask;
    private Tracker mAnalyticsTracker;

    /**
     * Set to true only by onReportEmailSent; while true, the back key and the back button at the
     * result stage leave without the exit confirmation dialog.
     */
    private boolean mExitWithoutAsking = false;
    private AlertDialog mExitDialog;

    private AlertDialog mDisconnectedDialog;

    /**
     * These six guidance dialogs are dismissed as a group before most progress and warning screens
     * are shown. The source and target reconnect dialogs can be built by either the file event
     * handler or the ADB warning handler, and whichever builds the source one first fixes its
     * message.
     */
    private AlertDialog mSourceReconnectIODialog;
    private AlertDialog mTargetReconnectIODialog;
    private AlertDialog grantSonAppInstructions;
    private AlertDialog installSonAppInstructions;
    private AlertDialog disableMIUIInstructions;
    private AlertDialog smsManagerInstructions;

    private RelativeLayout mCopyResult, mCopyProgress, mCopyError;
    private TextView mTargetName, mTargetModel, mNumberFiles, mOperationId;
    private LinearLayout mSizeFilesDiv, mSizeContactsDiv, mSizeCalllogDiv, mSizeSMSDiv, mSizeCalendarDiv, mSizeAppsDiv;
    private TextView mSizeFiles, mSizeContacts, mSizeCalllog, mSizeSMS, mSizeCalendar, mSizeApps;
    private TextView mCopyNotes, mErrorTitle;
    private Button mRepeatButton, mCancel, mBack;
    private Menu menu;
    /**
     * Built lazily in the result handler; adbOn is created together with installAppsManually and
     * installAppsError, so a non-null adbOn means all three already exist.
     */
    private AlertDialog mSourceIODialog, installAppsManually, installAppsError, adbOn, mTargetIODialog;
    private SpinKitView mWaitBar;
    private NumberProgressBar mProgressBar;
    private TextView mProgressTitle, mProgressSubTitle;

    private WebsocketService mService;
    /**
     * Each of these dialogs is built on the first WebSocketError and reused afterwards; every
     * later error first dismisses any instance still on screen.
     */
    private MaterialDialog mErrorProcess, mErrorOld, mErrorWebSocket, mErrorWebBusy, mErrorStorage, mErrorWebForbidden, mErrorWebOccupied;

    /**
     * This listener and the two below are handed to the email destination dialog and only write a
     * log line; none of them changes mExitWithoutAsking.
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
     * Shared by the cancel button and the back button, so one handler covers both the copying and
     * the result layouts.
     */
    private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("OnClickListener", "OnClickListener : START1 -> " + ((POSApplication) getApplication()).getState().getCurrentStage());
            // During the copying stage a click asks the service to cancel; in any other stage it
            // leaves the screen, asking first unless a report email has already been sent.
            if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE) {
                Log.d("OnClickListener", "OnClickListener : ENTER");
                mService.cancel(WebsocketService.NORMAL_CANCEL);
                // The cancel button stays disabled until a later progress event re-enables it,
                // which happens only while the service is not canceling.
                mCancel.setEnabled(false);
                Log.d("OnClickListener", "OnClickListener : END");
            } else {
                if (!mExitWithoutAsking) {
                    showExitWarningDialog(true);
                } else {
                    // Leaves directly with RESULT_OK and an empty intent once mExitWithoutAsking
                    // is true, matching what the exit dialog does when it is opened with exit set
                    // to true.
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }
        }
    };

    public static final String TAG = LogUtils.makeLogTag(CopyMultimediaActivity.class);

    /**
     * Bridges binding to the event flow: on connect it registers this activity for service events
     * and then either reads the target at once or waits for the connection to open.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("mConnection", "Service Connected");
            // Bound to the service: cast the IBinder and get the service instance
            WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) service;

            mService = binder.getService();
            // Sticky events already held by the bus are cleared before this activity registers, so
            // registration starts from an empty sticky set.
            mService.getEventBus().removeAllStickyEvents();

            // The isRegistered check keeps a single registration, since onResume can also register
            // once mService is set.
            if (!mService.getEventBus().isRegistered(CopyMultimediaActivity.this)) {
                Log.i("EVENT_BUS", "Register");
                mService.getEventBus().register(CopyMultimediaActivity.this);
            }
            // When the socket is not yet open, mConnecting marks the deferred readTargetDevices
            // call, which the WebSocketConnect handler performs once; otherwise the target is read
            // right away.
            if (!mService.isConnected()) {
                mService.startConnection();
                mConnecting = true;
            } else readTargetDevices();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only mBound is cleared here, so onDestroy will not unbind; mService keeps its last
            // value.
            mBound = false;
        }
    };

    /**
     * Maps a service error message to one dialog and, for most messages, the error panel. Dialog
     * construction and dismissal happen for every non-null message, even ones that match no branch
     * below, which then show nothing.
     */
    public void onEventMainThread(WebSocketError eventType) {
        // Errors arriving once the result stage is reached are ignored, so a finished copy keeps
        // its result panel.
        if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESULT_MULTIMEDIA_STAGE)
            return;
        // A null event or a null message skips everything, including building the dialogs.
        if (eventType != null && eventType.getMsg() != null) {
            // Dismiss-then-build pattern: an existing dialog is closed so it can be shown again
            // below, and a new one is built only the first time. Both buttons dismiss explicitly
            // because autoDismiss is off; OK also finishes the activity.
            if (mErrorProcess != null) mErrorProcess.dismiss();

            if (mErrorProcess == null) {
                mErrorProcess = new MaterialDialog.Builder(this)
                        .title(R.string.kkb_process_title)
                        .content(R.string.kkb_process_message)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.action_cancel)
                        .cancelable(false)
                        .autoDismiss(false)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                dialog.dismiss();
                            }
                        })
                        .build();
            }
            // The OK button asks the service to run extractMedia and keeps the screen open; the
            // cancel button closes the screen.
            if (mErrorOld != null) mErrorOld.dismiss();

            if (mErrorOld == null) {
                mErrorOld = new MaterialDialog.Builder(this)
                        .title(R.string.kkb_old_title)
                        .content(R.string.kkb_old_message)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.action_cancel)
                        .cancelable(false)
                        .autoDismiss(false)
                        .positiveColorRes(R.color.CP_Blue)
                        .negativeColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                mService.extractMedia();
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .build();
            }
            // A single-button dialog that cannot be canceled; its OK button is the only way out
            // and it finishes the activity.
            if (mErrorStorage != null) mErrorStorage.dismiss();

            if (mErrorStorage == null) {
                mErrorStorage = new MaterialDialog.Builder(this)
                        .title(R.string.processing_error)
                        .content(R.string.device_disabled)
                        .positiveText(R.string.ok)
                        .cancelable(false)
                        .autoDismiss(false)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .build();
            }
            // Unlike the dialogs above, this one and the busy dialog are built without
            // cancelable(false) or autoDismiss(false), and their OK handlers add no action of
            // their own.
            if (mErrorWebSocket != null) mErrorWebSocket.dismiss();

            if (mErrorWebSocket == null) {
                mErrorWebSocket = new MaterialDialog.Builder(this)
                        .title(R.string.kkb_disconnected_title)
                        .content(R.string.kkb_disconnected_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                            }
                        })
                        .build();
            }
            if (mErrorWebBusy != null) mErrorWebBusy.dismiss();

            if (mErrorWebBusy == null) {
                mErrorWebBusy = new MaterialDialog.Builder(this)
                        .title(R.string.busy_error)
                        .content(R.string.busy_error_message)
                        .positiveText(R.string.ok )
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                            }
                        })
                        .build();
            }
            // The forbidden and occupied dialogs finish the activity from their OK buttons.
            if (mErrorWebForbidden != null) mErrorWebForbidden.dismiss();

            if (mErrorWebForbidden == null) {
                mErrorWebForbidden = new MaterialDialog.Builder(this)
                        .title(R.string.forbidden_error)
                        .content(R.string.forbidden_error_message)
                        .positiveText(R.string.ok )
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                finish();
                            }
                        })
                        .build();
            }
            if (mErrorWebOccupied != null) mErrorWebOccupied.dismiss();

            if (mErrorWebOccupied == null) {
                mErrorWebOccupied = new MaterialDialog.Builder(this)
                        .title(R.string.occupied_error)
                        .content(R.string.occupied_error_message)
                        .positiveText(R.string.ok )
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                finish();
                            }
                        })
                        .build();
            }
            // displayErrorProcessing sets the generic processing hint and switches to the error
            // panel, and the setHint that follows then replaces that hint with the specific
            // message, so the two calls must stay in this order. For example, "busy" ends with the
            // busy dialog open and the busy message as the error hint.
            if (eventType.getMsg().equals("conn") || eventType.getMsg().equals("nobox")) {
                mErrorWebSocket.show();
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.kkb_disconnected_message);
            } else if (eventType.getMsg().equals("forbidden")) {
                mErrorWebForbidden.show();
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.forbidden_error_message);
            } else if (eventType.getMsg().equals("not_available")) {
                mErrorWebOccupied.show();
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.occupied_error_message);
            } else if (eventType.getMsg().equals("process")) {
                mErrorProcess.show();
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.process_error_message);
            } else if (eventType.getMsg().equals("busy")) {
                mErrorWebBusy.show();
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.busy_error_message);
            } else if (eventType.getMsg().equals("old")) {
                // An "old" message only opens its dialog and leaves the current panel as it is,
                // since its OK button can continue through extractMedia.
                mErrorOld.show();
            } else if (eventType.getMsg().equals("storage")) {
                // A "storage" message keeps the generic processing hint because no specific hint
                // follows.
                mErrorStorage.show();
                displayErrorProcessing();
            }
        }
    }

    /**
     * This handler and the three below only log their event; they change no UI or state.
     */
    public void onEventMainThread(WebSocketEndProgressEvent eventType) {
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");
    }

    public void onEventMainThread(WebSocketBeginDiscoverDeviceEvent eventType) {
        Log.i("onEventMainThread", "WebSocketBeginDiscoverDeviceEvent");
    }

    public void onEventMainThread(WebSocketUsbPdEndDiscoverDeviceEvent eventType) {
        Log.i("onEventMainThread", "WebSocketUsbPdEndDiscoverDeviceEvent");
    }

    public void onEventMainThread(WebSocketDiscoverDeviceNewEvent eventType) {
        Log.i("onEventMainThread", "WebSocketDiscoverDeviceNewEvent");
    }

    /**
     * Shows progress text for the service-side step events. Every call first closes the guidance
     * dialogs, even when the code below matches no case.
     */
    public void onEventMainThread(final WebSocketLoadContactEventByRefEvent eventType) {
        Log.i(TAG, "WebSocketLoadContactEventByRefEvent: " + eventType.getArg0() + " : " + eventType.getArg1());
        if (mSourceReconnectIODialog != null && mSourceReconnectIODialog.isShowing()) {
            mSourceReconnectIODialog.dismiss();
        }
        if (mTargetReconnectIODialog != null && mTargetReconnectIODialog.isShowing()) {
            mTargetReconnectIODialog.dismiss();
        }
        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
            grantSonAppInstructions.dismiss();
        }
        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
            installSonAppInstructions.dismiss();
        }
        if (disableMIUIInstructions != null && disableMIUIInstructions.isShowing()) {
            disableMIUIInstructions.dismiss();
        }
        if (smsManagerInstructions != null && smsManagerInstructions.isShowing()) {
            smsManagerInstructions.dismiss();
        }
        // Codes 42, 44, 45 and 46 show a content kind's own phase number, and codes 52 to 56 show
        // that number plus one; arg1 fills the third placeholder. With phaseSMS 6 and 12 phases,
        // code 44 shows 6 of 12 and code 54 shows 7 of 12. Any other code leaves the text
        // unchanged.
        switch (eventType.getArg0()) {
            case "42":
                // Each case shows the indeterminate spinner and hides the numeric bar, since these
                // steps report no fraction done.
                mWaitBar.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mProgressTitle.setText(getResources().getString(R.string.copycontactsW11_kemykobox,
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseContacts(),
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                        eventType.getArg1()));
                break;
            case "44":
                mWaitBar.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mProgressTitle.setText(getResources().getString(R.string.copysmsW11_kemykobox,
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseSMS(),
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                        eventType.getArg1()));
                break;
            case "45":
                mWaitBar.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mProgressTitle.setText(getResources().getString(R.string.copycalllogW11_kemykobox,
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseCalllog(),
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                        eventType.getArg1()));
                break;
            case "46":
                mWaitBar.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mProgressTitle.setText(getResources().getString(R.string.copycalendarW11_kemykobox,
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseCalendar(),
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                        eventType.getArg1()));
                break;
            case "52":
                mWaitBar.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mProgressTitle.setText(getResources().getString(R.string.copycontactsW21_kemykobox,
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseContacts() + 1,
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                        eventType.getArg1()));
                break;
            case "54":
                mWaitBar.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mProgressTitle.setText(getResources().getString(R.string.copysmsW21_kemykobox,
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseSMS() + 1,
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                        eventType.getArg1()));
                break;
            case "55":
                mWaitBar.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mProgressTitle.setText(getResources().getString(R.string.copycalllogW21_kemykobox,
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseCalllog() + 1,
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                        eventType.getArg1()));
                break;
            case "56":
                mWaitBar.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mProgressTitle.setText(getResources().getString(R.string.copycalendarW21_kemykobox,
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseCalendar() + 1,
                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                        eventType.getArg1()));
                break;
        }
    }

    /**
     * Handles per-file copy events keyed by arg0. Code 2 shows the start text for a generated data
     * file, codes 31 and 32 open the reconnect dialogs, and codes 11 and 4 redraw the file or app
     * progress with a time estimate. Code 1 and unknown codes do nothing.
     */
    public void onEventMainThread(final WebSocketLoadFileEventByRefEvent eventType) {
        // Only case 4 assigns this, as an intermediate for the size-based estimate.
        long averageSpeed = 0;
        switch (eventType.getArg0()) {
            case "1":
                break;
            // Closes the guidance dialogs, then picks the start text from the file name in arg1,
            // using the kind's own phase number without the plus one used by case 4.
            case "2":
                if (mSourceReconnectIODialog != null && mSourceReconnectIODialog.isShowing()) {
                    mSourceReconnectIODialog.dismiss();
                }
                if (mTargetReconnectIODialog != null && mTargetReconnectIODialog.isShowing()) {
                    mTargetReconnectIODialog.dismiss();
                }
                if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                    grantSonAppInstructions.dismiss();
                }
                if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                    installSonAppInstructions.dismiss();
                }
                if (disableMIUIInstructions != null && disableMIUIInstructions.isShowing()) {
                    disableMIUIInstructions.dismiss();
                }
                if (smsManagerInstructions != null && smsManagerInstructions.isShowing()) {
                    smsManagerInstructions.dismiss();
                }
                // Names are matched as substrings in a fixed order and the first match wins; a
                // null arg1 or a name matching none of the four files leaves the text unchanged.
                if (eventType.getArg1() != null && eventType.getArg1().indexOf("adb_generated_contactfile_matmat.vcf") > -1) {
                    mWaitBar.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mProgressTitle.setText(getResources().getString(R.string.copycontactsW1_kemykobox,
                            ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseContacts(),
                            ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases()));
                } else if (eventType.getArg1() != null && eventType.getArg1().indexOf("adb_generated_smsfile_matmat.sms") > -1) {
                    mWaitBar.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mProgressTitle.setText(getResources().getString(R.string.copysmsW1_kemykobox,
                            ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseSMS(),
                            ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases()));
                } else if (eventType.getArg1() != null && eventType.getArg1().indexOf("adb_generated_calllogfile_matmat.calllog") > -1) {
                    mWaitBar.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mProgressTitle.setText(getResources().getString(R.string.copycalllogW1_kemykobox,
                            ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseCalllog(),
                            ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases()));
                } else if (eventType.getArg1() != null && eventType.getArg1().indexOf("adb_generated_calendarfile_matmat.calendar") > -1) {
                    mWaitBar.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mProgressTitle.setText(getResources().getString(R.string.copycalendarW1_kemykobox,
                            ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseCalendar(),
                            ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases()));
                }
                break;
            // Source reconnect dialog: built once with the source name taken at that moment, then
            // reused, so a later source change does not alter its message. If the ADB warning
            // handler built it first, that handler's message is the one shown.
            case "31":
                if (mSourceReconnectIODialog == null) {
                    MultimediaDevice source = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource();
                    String message = getString(R.string.io_source_info_help, source.getName(), source.getName());
                    mSourceReconnectIODialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.deviceio_title)
                            .setMessage(Html.fromHtml(message))
                            .setPositiveButton(
                                    R.string.cancel_operation,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Passing null means no button is disabled while the
                                            // cancel confirmation is open.
                                            showCancelWarningDialog(null);
                                        }
                                    }
                            )
                            .create();
                }

                if (mSourceReconnectIODialog != null && !mSourceReconnectIODialog.isShowing())
                    mSourceReconnectIODialog.show();
                break;
            // The target dialog is dismissed and rebuilt on every event, so its message always
            // uses the current target name, unlike the source dialog above.
            case "32":
                if (mTargetReconnectIODialog != null && mTargetReconnectIODialog.isShowing()) {
                    mTargetReconnectIODialog.dismiss();
                }
                String name = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget().getName();
                String message = getString(R.string.io_target_info_help, name, name);
                mTargetReconnectIODialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.deviceio_title)
                        .setMessage(Html.fromHtml(message))
                        .setPositiveButton(
                                R.string.cancel_operation,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showCancelWarningDialog(null);
                                    }
                                }
                        )
                        .create();
                mTargetReconnectIODialog.show();
                break;
            // Progress update while copying. Outside the copying stage nothing is redrawn, so late
            // events cannot overwrite the result or error panels.
            case "11":
                if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE) {
                    // The cancel button is enabled again unless the service is already canceling,
                    // which keeps it disabled after a cancel click.
                    if (!mService.isCanceling()) mCancel.setEnabled(true);
                    // Elapsed time in milliseconds since the copy started; it feeds the
                    // extrapolated estimate below.
                    long millisCopying = System.currentTimeMillis() - ((POSApplication) getApplication()).getState().getUsbDevicesObj().getStartTime();
                    String statusFileCopy = "";
                    // An arg1 containing ".appapk" means an app is being copied, and the text and
                    // bar then count apps instead of bytes.
                    if (eventType.getArg1().indexOf(".appapk") > -1) {
                        statusFileCopy = getResources().getString(
                                R.string.mm_step3_apps2,
                                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseApps(),
                                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumAppsCopied(),
                                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumApps());
                        // The bar counts the app now in progress as done: with 1 of 4 apps copied,
                        // (1 + 1) × 100 / 4 gives 50.
                        mProgressBar.setProgress(Math.round((((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumAppsCopied() + 1) * 100 / ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumApps()));
                    } else {
                        // Despite its name, secondsToCopy holds milliseconds until the unit
                        // conversion below. The first estimate extrapolates elapsed time over the
                        // remaining size, e.g. 30000 ms × (1000 − 250) / 250 = 90000 ms.
                        long secondsToCopy = 0;
                        // Zero copied bytes would divide by zero, so the estimate stays 0 until
                        // something has been copied.
                        if (((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles() != 0)
                            secondsToCopy = millisCopying * (((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalSize() - ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles()) / ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles();
                        // Below 50 copied files the extrapolation is replaced by a value taken
                        // only from the total size: a total of 8762384 divides to 2 and becomes
                        // 2000 ms, and any total below the divisor gives 0.
                        if (((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumFilesCopied() < 50) {
                            secondsToCopy = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalSize() / 4381192 * 1000;
                        }
                        String units = "s";
                        // Under a minute the value is shown in seconds, otherwise in whole minutes
                        // using long division: 45000 ms shows "45 s", and 90000 ms becomes 90 and
                        // then 1, shown as "1 min".
                        if (secondsToCopy < 60 * 1000) {
                            secondsToCopy /= 1000;
                        } else {
                            secondsToCopy /= 1000;
                            secondsToCopy /= 60;
                            units = "min";
                        }
                        int numFilesCopied = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumFilesCopied();
                        // The count shown is one lower once more than one file has been reported,
                        // so 5 shows as 4 while 1 stays 1.
                        if (numFilesCopied > 1) numFilesCopied -= 1;
                        // The phase count fills both of the first two placeholders, so the file
                        // step always reads as the last phase, e.g. 12 of 12.
                        statusFileCopy = getResources().getString(R.string.mm_step3_2,
                                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                                numFilesCopied,
                                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumFiles(),
                                Math.round(secondsToCopy) + " " + units);
                        // Byte progress as a percentage; multiplying by 100L keeps the product in
                        // long arithmetic. 250 copied of 1000 gives 25.
                        mProgressBar.setProgress(Math.round((((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles() * 100L) / ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalSize()));
                    }
                    // Switching from spinner to numeric bar happens only after the text and
                    // progress are set, so the bar never shows a stale value.
                    mWaitBar.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressTitle.setText(statusFileCopy);
                }
                break;
            // Start-of-file event while copying: it restores the cancel button and shows text for
            // the generated data files, or for a regular file or app it redraws the estimate
            // counting half of the current file as done.
            case "4":
                if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE) {
                    // While not canceling, this event also swaps the layout back to the cancel
                    // button, hiding back.
                    if (!mService.isCanceling()) {
                        mCancel.setEnabled(true);
                        mCancel.setVisibility(View.VISIBLE);
                        mBack.setVisibility(View.GONE);
                    }
                    // Generated data files show the kind's phase plus one, the same number as the
                    // 5x codes of the contact event. With phaseContacts 8 and 12 phases the text
                    // reads 9 of 12.
                    if (eventType.getArg1() != null && eventType.getArg1().indexOf("adb_generated_contactfile_matmat.vcf") > -1) {
                        mWaitBar.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        mProgressTitle.setText(
                                getResources().getString(R.string.copycontactsW2_kemykobox,
                                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseContacts() + 1,
                                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases()));
                    } else if (eventType.getArg1() != null && eventType.getArg1().indexOf("adb_generated_calllogfile_matmat.calllog") > -1) {
                        mWaitBar.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        mProgressTitle.setText(getResources().getString(R.string.copycalllogW2_kemykobox,
                                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseCalllog() + 1,
                                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases()));
                    } else if (eventType.getArg1() != null && eventType.getArg1().indexOf("adb_generated_smsfile_matmat.sms") > -1) {
                        mWaitBar.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        mProgressTitle.setText(getResources().getString(R.string.copysmsW2_kemykobox,
                                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseSMS() + 1,
                                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases()));
                    } else if (eventType.getArg1() != null && eventType.getArg1().indexOf("adb_generated_calendarfile_matmat.calendar") > -1) {
                        mWaitBar.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        mProgressTitle.setText(getResources().getString(R.string.copycalendarW2_kemykobox,
                                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseCalendar() + 1,
                                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases()));
                    } else {
                        // arg3 must parse as a long; half of it, rounded, is counted as already
                        // copied. An arg3 of "3001" gives 1500.5, rounded to 1501.
                        long averageFileCopied = Math.round(Long.parseLong(eventType.getArg3()) / 2d);
                        long millisCopying = System.currentTimeMillis() - ((POSApplication) getApplication()).getState().getUsbDevicesObj().getStartTime();
                        long secondsToCopy = 0;
                        String statusFileCopy = "";
                        if (eventType.getArg1().indexOf(".appapk") > -1) {
                            // The app text and bar are only updated when there are apps to count;
                            // otherwise statusFileCopy stays empty and the title is cleared below.
                            if (((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumApps() > 0) {
                                statusFileCopy = getResources().getString(R.string.mm_step3_apps2,
                                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseApps(),
                                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumAppsCopied(),
                                        ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumApps());
                                // Unlike case 11, the app now starting is not counted yet: 1 of 4
                                // gives 25.
                                mProgressBar.setProgress(Math.round(((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumAppsCopied() * 100 / ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumApps()));
                            }
                        } else {
                            // Three estimate paths: fewer than 50 files uses the size-only value,
                            // a nonzero copied amount extrapolates, and otherwise the size-only
                            // value is used again. For example 20000 ms elapsed, total 1000,
                            // copied 400 plus half-file 100 gives 20000 × 500 / 500 = 20000 ms,
                            // shown as "20 s".
                            if (((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumFilesCopied() < 50) {
                                averageSpeed = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalSize() / 4381192;
                                secondsToCopy = averageSpeed * 1000;
                            } else if (((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles() + averageFileCopied != 0) {
                                secondsToCopy = millisCopying * (((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalSize() - (((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles() + averageFileCopied)) / (((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles() + averageFileCopied);
                            } else {
                                averageSpeed = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalSize() / 4381192;
                                secondsToCopy = averageSpeed * 1000;
                            }
                            String units = "s";
                            if (secondsToCopy < 60 * 1000) {
                                secondsToCopy /= 1000;
                            } else {
                                secondsToCopy /= 1000;
                                secondsToCopy /= 60;
                                units = "min";
                            }
                            statusFileCopy = getResources().getString(R.string.mm_step3_2,
                                    ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                                    ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                                    ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumFilesCopied(),
                                    ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumFiles(),
                                    Math.round(secondsToCopy) + " " + units);
                            // The half-file amount is included here too: (400 + 100) × 100 / 1000
                            // gives 50.
                            mProgressBar.setProgress(Math.round((((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalCopiedFiles() + averageFileCopied) * 100L / ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTotalSize()));
                        }
                        mWaitBar.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressTitle.setText(statusFileCopy);
                    }
                }
                break;
        }
    }

    public void onEventMainThread(WebSocketEndDiscoverDeviceEvent eventType) {
        Log.i("onEventMainThread", "WebSocketEndDiscoverDeviceEvent");
    }

    public void onEventMainThread(WebSocketBeginProgressEvent eventType) {
        Log.i("onEventMainThread", "WebSocketBeginProgressEvent");
        mCopyResult.setVisibility(View.GONE);
        mCopyProgress.setVisibility(View.VISIBLE);
        mCopyError.setVisibility(View.GONE);
    }

    /**
     * Completion of a service step: the next panel is chosen from the stage that the
     * stage-changing code outside this class has set. Nothing happens while the error panel is
     * visible, so an error is not replaced by a progress or result view.
     */
    public void onEventMainThread(WebSocketStartCompletionEndEvent eventType) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEndEvent");
        if (mCopyError.getVisibility() == View.VISIBLE)
            return;
        if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.EXPLORING_SOURCE_STAGE) {
            extractMedia();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE) {
            copyImages();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESULT_MULTIMEDIA_STAGE) {
            showResult();
        }
    }

    public void onEventMainThread(WebSocketStartCompletionEvent eventType) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEvent");
    }

    /**
     * Parses a step result and, depending on the stage, checks free space before the copy or fills
     * in the result summary. A null value shows the error panel, and any exception in the outer
     * block is only printed, which can leave the panels partly updated.
     */
    public void onEventMainThread(WebSocketStartCompletionResultEvent eventType) {
        Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent event: " + eventType.getValue());
        String eventValue = eventType.getValue();
        try {
            // The guidance dialogs are closed first, since a result means the steps they asked for
            // are over.
            if (mSourceReconnectIODialog != null && mSourceReconnectIODialog.isShowing()) {
                mSourceReconnectIODialog.dismiss();
            }
            if (mTargetReconnectIODialog != null && mTargetReconnectIODialog.isShowing()) {
                mTargetReconnectIODialog.dismiss();
            }
            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();
            }
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();
            }
            if (disableMIUIInstructions != null && disableMIUIInstructions.isShowing()) {
                disableMIUIInstructions.dismiss();
            }
            if (smsManagerInstructions != null && smsManagerInstructions.isShowing()) {
                smsManagerInstructions.dismiss();
            }
            if (eventValue != null) {
                // The service parses the raw value before any check below, so the stage and device
                // figures read afterwards come from this response.
                mService.parseCompletionResponse(eventValue);
                if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE) {
                    try {
                        MultimediaDevice source = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource();
                        long freeSpaceTarget = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget().getFreeSpace();
                        long spaceNeeded = source.getContentSize();
                        Log.i("CopyMultimedia", "TargetFreeSpace: " + freeSpaceTarget);
                        Log.i("CopyMultimedia", "SourceContent: " + spaceNeeded);
                        // A target with less free space than the source content stops the copy:
                        // the shared devices object is reset and the error panel shows the
                        // no-space hint. With 500 free and 800 needed, the error is shown.
                        if (freeSpaceTarget < spaceNeeded) {
                            Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent e3");
                            ((POSApplication) getApplication()).getState().getUsbDevicesObj().reset();
                            displayErrorProcessing();
                            mErrorTitle.setHint(getResources().getString(R.string.no_space_available));
                        }
                        else {
                            mProgressTitle.setText(getResources().getString(R.string.mm_step3_1, ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        displayErrorProcessing();
                        mErrorTitle.setHint(getResources().getString(R.string.no_space_available));
                    }
                } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESULT_MULTIMEDIA_STAGE) {
                    // Result stage: the notes are cleared first, so text from an earlier result
                    // does not remain when none of the note cases below applies.
                    mCopyNotes.setText("");
                    MultimediaDevice target = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget();
                    MultimediaDevice source = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource();
                    // Failed counts are measured against the source, successful counts and size
                    // come from the target alone.
                    int koCountFiles = target.koCountFiles(source);
                    int okCountFiles = target.okCountFiles();
                    long okSizeFiles = target.okSizeFiles();
                    int koCountApps = target.koCountApps(source);
                    int okCountApps = target.okCountApps();
                    Log.i("COPYING_MULTIMEDIA", "okCount: " + okCountFiles);
                    Log.i("COPYING_MULTIMEDIA", "okSize: " + okSizeFiles);
                    Log.i("COPYING_MULTIMEDIA", "koCont: " + koCountFiles);
                    // At most one of the two IO dialogs is shown, and the source one takes
                    // precedence when both flags are set.
                    if (target.isSourceIO()) {
                        if (mSourceIODialog == null)
                            mSourceIODialog = new AlertDialog.Builder(this)
                                    .setTitle(R.string.deviceio_title)
                                    .setMessage(R.string.sourceio_message)
                                    .setPositiveButton(
                                            R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    )
                                    .create();
                        if (!mSourceIODialog.isShowing()) mSourceIODialog.show();
                    } else if (target.isTargetIO()) {
                        if (mTargetIODialog == null)
                            mTargetIODialog = new AlertDialog.Builder(this)
                                    .setTitle(R.string.deviceio_title)
                                    .setMessage(R.string.targetio_message)
                                    .setPositiveButton(
                                            R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    )
                                    .create();
                        if (!mTargetIODialog.isShowing()) mTargetIODialog.show();
                    }
                    // Each data kind gets its row only when the target reports that kind, showing
                    // the size string as returned.
                    if (target.getContacts() != null) {
                        mSizeContactsDiv.setVisibility(View.VISIBLE);
                        mSizeContacts.setText(target.getContacts().getSize());
                    } else
                        mSizeContactsDiv.setVisibility(View.GONE);
                    if (target.getCalllog() != null) {
                        mSizeCalllogDiv.setVisibility(View.VISIBLE);
                        mSizeCalllog.setText(target.getCalllog().getSize());
                    } else
                        mSizeCalllogDiv.setVisibility(View.GONE);
                    if (target.getSMS() != null) {
                        mSizeSMSDiv.setVisibility(View.VISIBLE);
                        mSizeSMS.setText(target.getSMS().getSize());
                    } else
                        mSizeSMSDiv.setVisibility(View.GONE);
                    if (target.getCalendar() != null) {
                        mSizeCalendarDiv.setVisibility(View.VISIBLE);
                        mSizeCalendar.setText(target.getCalendar().getSize());
                    } else
                        mSizeCalendarDiv.setVisibility(View.GONE);
                    // The apps row appears only when at least one app was copied and shows the
                    // count.
                    if (okCountApps > 0) {
                        mSizeAppsDiv.setVisibility(View.VISIBLE);
                        mSizeApps.setText("" + okCountApps);
                    } else
                        mSizeAppsDiv.setVisibility(View.GONE);

                    // The files size row appears only when every file arrived and at least one
                    // did. Otherwise all data rows are hidden, including any just shown above, and
                    // a note explains the result.
                    if (koCountFiles == 0 && okCountFiles > 0) {
                        mSizeFiles.setVisibility(View.VISIBLE);
                        mSizeFilesDiv.setVisibility(View.VISIBLE);
                        mSizeFiles.setText(Utils.getSizeDescription(okSizeFiles, true));
                    } else {
                        mSizeFiles.setVisibility(View.GONE);
                        mSizeFilesDiv.setVisibility(View.GONE);
                        mSizeContactsDiv.setVisibility(View.GONE);
                        mSizeCalllogDiv.setVisibility(View.GONE);
                        mSizeSMSDiv.setVisibility(View.GONE);
                        mSizeCalendarDiv.setVisibility(View.GONE);
                        // Sizes are compared as strings, so "0" and "1" count as empty while "2"
                        // and "10" do not. The zero-content note needs no files, no apps and all
                        // four data kinds present with such sizes; otherwise any failed files are
                        // counted in the note, e.g. 3 failures give the targetDeviceNoAllFiles
                        // text with 3.
                        if (okCountFiles == 0 && okCountApps == 0 && target.getContacts() != null && target.getContacts().getSize() != null && target.getContacts().getSize().compareTo("1")<=0 &&
                                target.getCalllog() != null && target.getCalllog().getSize() != null && target.getCalllog().getSize().compareTo("1")<=0 &&
                                target.getSMS() != null && target.getSMS().getSize() != null && target.getSMS().getSize().compareTo("1")<=0 &&
                                target.getCalendar() != null && target.getCalendar().getSize() != null && target.getCalendar().getSize().compareTo("1")<=0) {
                            mCopyNotes.setText(getResources().getString(R.string.usbzerocontacts));
                        } else if (koCountFiles > 0)
                            mCopyNotes.setText(getResources().getString(R.string.targetDeviceNoAllFiles, koCountFiles));
                    }

                    // Applies when either device's MAC begins with "ADB@": the ADB notice is
                    // shown, and after its OK one of the app install dialogs may follow.
                    if (target.getMac().startsWith("ADB@") || source.getMac().startsWith("ADB@")) {
                        // The three dialogs are built once, so the path, the target and the failed
                        // app count captured here are the ones used by every later result event.
                        if (adbOn == null) {
                            // The path defaults to "/sdcard/"; an app folder of "/Apps" gives
                            // "/sdcard/Apps".
                            String appsPath = "/sdcard/";
                            if (target.getAppFolder() != null)
                                appsPath = "/sdcard" + target.getAppFolder();
                            String installAppsManuallyMessage = getString(R.string.installAppsManualy, appsPath);
                            installAppsManually = new AlertDialog.Builder(this)
                                    .setTitle(R.string.warning)
                                    .setMessage(installAppsManuallyMessage)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    ).create();
                            String installAppsErrorMessage = getString(R.string.installAppsError, appsPath);
                            installAppsError = new AlertDialog.Builder(this)
                                    .setTitle(R.string.warning)
                                    .setMessage(installAppsErrorMessage)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    ).create();
                            adbOn = new AlertDialog.Builder(this)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.adbOn)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // After the ADB notice, a target marked for manual
                                                    // install gets the manual-install dialog; otherwise
                                                    // the install error dialog appears only when some
                                                    // apps failed.
                                                    if (target.isManuallyinstall())
                                                        installAppsManually.show();
                                                    else if (koCountApps > 0)
                                                        installAppsError.show();
                                                }
                                            }
                                    ).create();
                        }
                        if (!adbOn.isShowing()) adbOn.show();
                    }

                    // The result layout swaps cancel for back, both enabled, so the shared click
                    // listener now leads to the exit path.
                    mCancel.setEnabled(true);
                    mBack.setEnabled(true);
                    mCancel.setVisibility(View.GONE);
                    mBack.setVisibility(View.VISIBLE);

                    // The summary shows successful file count, target name and model, and the
                    // operation code from the shared devices object.
                    mNumberFiles.setText("" + okCountFiles);
                    mTargetName.setText(target.getName());
                    mOperationId.setText(((POSApplication) getApplication()).getState().getUsbDevicesObj().getCode());
                    mTargetModel.setText(target.getModel());
                }
            } else {
                Log.i("onEventMainThread", "WebSocketError rr");
                mCopyResult.setVisibility(View.GONE);
                mCopyProgress.setVisibility(View.GONE);
                mCopyError.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the explore step text with arg0 as the second placeholder; extractMedia passes "/" in
     * that position until the first such message arrives.
     */
    public void onEventMainThread(WebSocketProgressMessageEvent eventType) {
        Log.i("onEventMainThread", "WebSocketProgressMessageEvent");
        mProgressTitle.setText(getResources().getString(R.string.mm_step2,
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),
                eventType.getArg0()));
    }

    /**
     * Built once and reused; its OK button finishes the activity, and a second disconnect while it
     * is open does not stack another copy.
     */
    public void onEventMainThread(WebSocketDisconnect eventType) {
        if (mDisconnectedDialog == null)
            mDisconnectedDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.kkb_disconnected_title)
                    .setMessage(R.string.kkb_disconnected_message)
                    .setPositiveButton(
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }
                    )
                    .create();

        if (!mDisconnectedDialog.isShowing()) mDisconnectedDialog.show();
    }

    /**
     * Acts only when onServiceConnected had to open the connection, and clears the flag first so a
     * later reconnect does not read the target again.
     */
    public void onEventMainThread(WebSocketConnect event) {
        if (mConnecting) {
            mConnecting = false;
            readTargetDevices();
        }
    }

    /**
     * Shows one instruction dialog per warning code and closes the others first. None of them
     * opens over the cancel confirmation, and each non-MIUI, non-SMS button leads to that
     * confirmation.
     */
    public void onEventMainThread(WebSocketAdbWarningEvent eventType) {
        if (eventType.getArg0() != null && eventType.getArg0().equals("1")) {
            String title = getString(R.string.copy_installSonApp);
            // Code "1" appends arg1 to the target install text.
            String message = getString(R.string.copy_installSonAppBody_target) + eventType.getArg1();

            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing())
                grantSonAppInstructions.dismiss();
            if (disableMIUIInstructions != null && disableMIUIInstructions.isShowing())
                disableMIUIInstructions.dismiss();
            if (smsManagerInstructions != null && smsManagerInstructions.isShowing())
                smsManagerInstructions.dismiss();

            if (mSourceReconnectIODialog != null && mSourceReconnectIODialog.isShowing())
                mSourceReconnectIODialog.dismiss();
            if (mTargetReconnectIODialog != null && mTargetReconnectIODialog.isShowing())
                mTargetReconnectIODialog.dismiss();

            // Built only once, so its message keeps the arg1 from the first warning; later
            // warnings with a different arg1 reuse the old text.
            if (installSonAppInstructions == null) {
                installSonAppInstructions = new AlertDialog.Builder(this).setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(
                                R.string.cancel_operation,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Passes its own positive button so that button stays
                                        // disabled while the cancel confirmation is open and is
                                        // re-enabled when that confirmation closes.
                                        showCancelWarningDialog(installSonAppInstructions.getButton(which));
                                    }
                                }
                        )
                        .create();
            }
            // Not shown while the cancel confirmation is visible; the next warning event can show
            // it once that closes.
            if (!installSonAppInstructions.isShowing() && (mCancelDialog == null || !mCancelDialog.isShowing())) {
                installSonAppInstructions.show();
            }
        } else if (eventType.getArg0() != null && eventType.getArg0().equals("2")) {
            // Code "2" shows the permissions text; its button also leads to the cancel
            // confirmation with its own button disabled meanwhile.
            String title = getString(R.string.permissionsSonApp);
            String message = getString(R.string.permissionsSonAppBody_target);

            if (installSonAppInstructions != null && installSonAppInstructions.isShowing())
                installSonAppInstructions.dismiss();
            if (disableMIUIInstructions != null && disableMIUIInstructions.isShowing())
                disableMIUIInstructions.dismiss();
            if (smsManagerInstructions != null && smsManagerInstructions.isShowing())
                smsManagerInstructions.dismiss();

            if (mSourceReconnectIODialog != null && mSourceReconnectIODialog.isShowing())
                mSourceReconnectIODialog.dismiss();
            if (mTargetReconnectIODialog != null && mTargetReconnectIODialog.isShowing())
                mTargetReconnectIODialog.dismiss();

            if (grantSonAppInstructions == null) {
                grantSonAppInstructions = new AlertDialog.Builder(this).setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(
                                R.string.cancel_operation,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showCancelWarningDialog(grantSonAppInstructions.getButton(which));
                                    }
                                }
                        )
                        .create();
            }
            if (!grantSonAppInstructions.isShowing() && (mCancelDialog == null || !mCancelDialog.isShowing())) {
                grantSonAppInstructions.show();
            }
        } else if (eventType.getArg0() != null && eventType.getArg0().equals("4")) {
            // Code "4" shows the MIUI optimization text; its button calls
            // cancelMIUIOptimization(true) on the service instead of opening the cancel
            // confirmation.
            String title = getString(R.string.miuioptimization_title);
            String message = getString(R.string.miuioptimization_error_target);

            if (installSonAppInstructions != null && installSonAppInstructions.isShowing())
                installSonAppInstructions.dismiss();
            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing())
                grantSonAppInstructions.dismiss();

            if (mSourceReconnectIODialog != null && mSourceReconnectIODialog.isShowing())
                mSourceReconnectIODialog.dismiss();
            if (mTargetReconnectIODialog != null && mTargetReconnectIODialog.isShowing())
                mTargetReconnectIODialog.dismiss();
            if (smsManagerInstructions != null && smsManagerInstructions.isShowing())
                smsManagerInstructions.dismiss();

            if (disableMIUIInstructions == null) {
                disableMIUIInstructions = new AlertDialog.Builder(this).setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(
                                R.string.cancel_operation,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mService.cancelMIUIOptimization(true);
                                    }
                                }
                        )
                        .create();
            }
            if (!disableMIUIInstructions.isShowing() && (mCancelDialog == null || !mCancelDialog.isShowing())) {
                disableMIUIInstructions.show();
            }
        } else if (eventType.getArg0() != null && eventType.getArg0().equals("5")) {
            // Code "5" shows the SMS manager text and its button makes the same
            // cancelMIUIOptimization(true) call as code "4".
            String title = getString(R.string.smsmanager_title);
            String message = getString(R.string.smsmanager_error);

            if (installSonAppInstructions != null && installSonAppInstructions.isShowing())
                installSonAppInstructions.dismiss();
            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing())
                grantSonAppInstructions.dismiss();

            if (mSourceReconnectIODialog != null && mSourceReconnectIODialog.isShowing())
                mSourceReconnectIODialog.dismiss();
            if (mTargetReconnectIODialog != null && mTargetReconnectIODialog.isShowing())
                mTargetReconnectIODialog.dismiss();
            if (disableMIUIInstructions != null && disableMIUIInstructions.isShowing())
                disableMIUIInstructions.dismiss();

            if (smsManagerInstructions == null) {
                smsManagerInstructions = new AlertDialog.Builder(this).setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(
                                R.string.cancel_operation,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mService.cancelMIUIOptimization(true);
                                    }
                                }
                        )
                        .create();
            }
            if (!smsManagerInstructions.isShowing() && (mCancelDialog == null || !mCancelDialog.isShowing())) {
                smsManagerInstructions.show();
            }
        } else if (eventType.getArg0() != null && eventType.getArg0().equals("3")) {
            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing())
                grantSonAppInstructions.dismiss();
            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();
            }
            if (disableMIUIInstructions != null && disableMIUIInstructions.isShowing()) {
                disableMIUIInstructions.dismiss();
            }
            if (smsManagerInstructions != null && smsManagerInstructions.isShowing())
                smsManagerInstructions.dismiss();

            MultimediaDevice source = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource();

            String title = getString(R.string.deviceio_title);
            String source_message = getString(R.string.sourceio_message);

            // When the source id contains arg2 the target reconnect dialog is used, otherwise the
            // source one; each is built here only if no handler has built it yet.
            if (source.getId().indexOf(eventType.getArg2()) > -1) {
                String target_message = getString(R.string.targetio_message);
                if (mTargetReconnectIODialog == null) mTargetReconnectIODialog = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(target_message)
                        .setCancelable(false)
                        .setPositiveButton(
                                R.string.cancel_operation,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showCancelWarningDialog(null);
                                    }
                                }
                        ).create();
                if (mTargetReconnectIODialog != null && !mTargetReconnectIODialog.isShowing())
                    mTargetReconnectIODialog.show();
            } else {
                if (mSourceReconnectIODialog == null) mSourceReconnectIODialog = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(source_message)
                        .setCancelable(false)
                        .setPositiveButton(
                                R.string.cancel_operation,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showCancelWarningDialog(null);
                                    }
                                }
                        ).create();
                if (mSourceReconnectIODialog != null && !mSourceReconnectIODialog.isShowing())
                    mSourceReconnectIODialog.show();
            }
        }
    }

    /**
     * Copying-stage view: progress panel with spinner, the copy step text using the phase count,
     * and a please-wait subtitle.
     */
    private void copyImages() {
        mCopyResult.setVisibility(View.GONE);
        mCopyProgress.setVisibility(View.VISIBLE);
        mCopyError.setVisibility(View.GONE);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mProgressTitle.setText(getResources().getString(R.string.mm_step3, ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases()));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
    }

    /**
     * Sets the generic processing hint and shows only the error panel; callers that need a
     * specific hint set it after this call.
     */
    private void displayErrorProcessing() {
        Log.i("onEventMainThread", "WebSocketError uhm ");
        mErrorTitle.setHint(getResources().getString(R.string.processing_error));
        mCopyResult.setVisibility(View.GONE);
        mCopyProgress.setVisibility(View.GONE);
        mCopyError.setVisibility(View.VISIBLE);
    }

    /**
     * Explore-stage view, with "/" standing in the second placeholder until a progress message
     * supplies it.
     */
    private void extractMedia() {
        mCopyResult.setVisibility(View.GONE);
        mCopyProgress.setVisibility(View.VISIBLE);
        mCopyError.setVisibility(View.GONE);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mProgressTitle.setText(getResources().getString(R.string.mm_step2, ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases(),"/"));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
    }

    /**
     * Recomputes the phase plan from the chosen content kinds, shows the first step, moves the
     * stage to target info and asks the service to read the target device.
     */
    private void readTargetDevices() {
        MultimediaDevice source = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getSource();
        MultimediaDevice target = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getTarget();

        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumPhases(3);
        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseContacts(3);
        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseCalllog(3);
        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseSMS(3);
        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseCalendar(3);
        ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseApps(3);
        // The extra phases are added only when both MACs begin with "ADB@". With apps, call log,
        // SMS, contacts and calendar all chosen, this gives 12 phases with apps at 3, call log at
        // 4, SMS at 6, contacts at 8 and calendar at 10; each data kind also uses the next number
        // for its second step.
        if (source.getMac().indexOf("ADB@") == 0 && target.getMac().indexOf("ADB@") == 0) {
            // Apps adds one phase, and each later data kind that follows in the order call log,
            // SMS, contacts, calendar is pushed one phase further.
            if (((POSApplication) getApplication()).getState().getUsbDevicesObj().isApps()) {
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumPhases(((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases() + 1);
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseContacts(((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseContacts() + 1);
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseCalllog(((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseCalllog() + 1);
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseSMS(((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseSMS() + 1);
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseCalendar(((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseCalendar() + 1);
            }
            if (((POSApplication) getApplication()).getState().getUsbDevicesObj().isCalllog()) {
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumPhases(((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases() + 2);
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseContacts(((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseContacts() + 2);
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseSMS(((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseSMS() + 2);
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseCalendar(((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseCalendar() + 2);
            }
            if (((POSApplication) getApplication()).getState().getUsbDevicesObj().isSMS()) {
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumPhases(((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases() + 2);
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseContacts(((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseContacts() + 2);
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseCalendar(((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseCalendar() + 2);
            }
            if (((POSApplication) getApplication()).getState().getUsbDevicesObj().isContacts()) {
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumPhases(((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases() + 2);
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setPhaseCalendar(((POSApplication) getApplication()).getState().getUsbDevicesObj().getPhaseCalendar() + 2);
            }
            if (((POSApplication) getApplication()).getState().getUsbDevicesObj().isCalendar()) {
                ((POSApplication) getApplication()).getState().getUsbDevicesObj().setNumPhases(((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases() + 2);
            }

        }
        // The progress panel is shown before the request is sent, with the first step text using
        // the phase count just computed.
        mCopyResult.setVisibility(View.GONE);
        mCopyProgress.setVisibility(View.VISIBLE);
        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mProgressTitle.setText(getResources().getString(R.string.mm_step1, ((POSApplication) getApplication()).getState().getUsbDevicesObj().getNumPhases()));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));

        mCopyError.setVisibility(View.GONE);

        String code = ((POSApplication) getApplication()).getState().getUsbDevicesObj().getCode();
        // Without a copy code or a target no request is sent, and the stage stays as it was.
        if (code != null && target != null) {
            // Flags and values are joined without spaces, so a code "X7" becomes "-copyIdX7"; the
            // SMS flag reads "True" or "False" from the SMS choice.
            String command = "-scriptUsbPdExploreDeviceContent -copyId" + code + " -language" + DeviceUtils.getDeviceLanguage() + " -xslt/xslt/kkok.xslt -typeTarget  -sms" + (((POSApplication) getApplication()).getState().getUsbDevicesObj().isSMS() ? "True" : "False") + " -deviceID" + target.getMac();
            Message message = new Message();
            message.setType("COM");
            message.setName("readMediaTarget");
            message.setCl("UsbPdManagement");
            message.setNamespace("urn:www.mat.com");
            message.setVal(command);
            message.setClient("CAJITAclient");
            ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.TARGET_INFO_STAGE);
            mService.sendMessage(message);
        }
    }

    /**
     * The retained task does the sending and reports back through the three callbacks below.
     */
    private void sendReportEmail(String emailAddress) {
        Log.i("sendReportEmail", "sendReportEmail: " + emailAddress);
        mCopyMultimediaTask.sendReportEmail(emailAddress);
    }

    @Override
    public void onReportEmailSending() {
        Crouton.showText(this, R.string.label_email_sending, POSCroutonStyle.INFO);
    }

    @Override
    public void onReportEmailSent() {
        Crouton.showText(this, R.string.label_email_sent, POSCroutonStyle.CONFIRM);
        // After a sent report the result screen can be left without the exit confirmation.
        mExitWithoutAsking = true;
    }

    @Override
    public void onReportEmailError(Exception e) {
        Crouton.showText(this, R.string.label_email_error, POSCroutonStyle.ALERT);
    }

    /**
     * The button passed in, if any, is disabled while the confirmation is open. The dialog is
     * rebuilt whenever it is not on screen and never shown twice at the same time.
     */
    private void showCancelWarningDialog(Button btn) {
        if (mCancelDialog == null || !mCancelDialog.isShowing()) {
            if (btn != null) btn.setEnabled(false);
            mCancelDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.cancel_back_title)
                    .setMessage(R.string.cancel_back_message)
                    .setPositiveButton(
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming cancels the service work unless the result stage
                                    // is reached or a cancel is already running, then always
                                    // resets the shared devices object and records the cancel.
                                    Log.i("OnDestroy", "Destroy State: " + ((POSApplication) getApplication()).getState().getCurrentStage());
                                    if (((POSApplication) getApplication()).getState().getCurrentStage() != AppContextState.RESULT_MULTIMEDIA_STAGE) {
                                        if (!mService.isCanceling()) {
                                            mService.resetBox("cancelCopyMM");
                                            mCancel.setEnabled(false);
                                        }
                                    }
                                    ((POSApplication) getApplication()).getState().getUsbDevicesObj().reset();
                                    mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("cancel").setLabel("CopyMultimediaActivity").build());
                                    if (btn != null) btn.setEnabled(true);
                                    // Calls the parent's back handling directly, since this
                                    // class's onBackPressed would only open this dialog again.
                                    CopyMultimediaActivity.super.onBackPressed();
                                }
                            }
                    )
                    .setNegativeButton(
                            android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    )
                    .setOnDismissListener(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (btn != null) btn.setEnabled(true);
                                }
                            }
                    )
                    .create();
        }
        if (!mCancelDialog.isShowing())
            mCancelDialog.show();
    }

    /**
     * Asks before leaving the result screen. Exit set to true finishes with RESULT_OK, false falls
     * back to the parent's back handling; both record a back event first.
     */
    private void showExitWarningDialog(boolean exit) {
        if (mExitDialog == null || !mExitDialog.isShowing()) {
            mExitDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.mm_back_title)
                    .setMessage(R.string.mm_back_message)
                    .setPositiveButton(
                            R.string.got_it,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("back").setLabel("MM Report").build());
                                    if (exit) {
                                        Intent resultIntent = new Intent();
                                        setResult(Activity.RESULT_OK, resultIntent);
                                        finish();
                                    } else CopyMultimediaActivity.super.onBackPressed();
                                }
                            }
                    )
                    .setNegativeButton(
                            android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    )
                    .create();
        }
        if (!mExitDialog.isShowing())
            mExitDialog.show();
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again, which shows the email item now
     * that the result stage is reached.
     */
    private void showResult() {
        invalidateOptionsMenu();
        mCopyResult.setVisibility(View.VISIBLE);
        mCopyProgress.setVisibility(View.GONE);
        mCopyError.setVisibility(View.GONE);
    }

    /**
     * Outside the result stage the back key never leaves directly; it opens the cancel
     * confirmation instead.
     */
    @Override
    public void onBackPressed() {
        if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESULT_MULTIMEDIA_STAGE) {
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
        // Sets up the layout and views, copies the chosen content kinds from the intent, then
        // starts and binds the websocket service.
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_copy_multimedia);
        // A task fragment surviving a restart is found here by tag; onStart creates one only if
        // this lookup found none.
        mCopyMultimediaTask = (CopyMultimediaTask) mFragmentManager.findFragmentByTag("CopyMultimediaTask");
        mCopyResult = (RelativeLayout) findViewById(R.id.copy_result);
        mCopyProgress = (RelativeLayout) findViewById(R.id.copy_progress);
        mCopyError = (RelativeLayout) findViewById(R.id.error_result);

        mErrorTitle = (TextView) findViewById(R.id.error_title);
        mTargetName = (TextView) findViewById(R.id.target_name_value);
        mOperationId = (TextView) findViewById(R.id.operation_id_value);
        mTargetModel = (TextView) findViewById(R.id.target_model_value);
        mNumberFiles = (TextView) findViewById(R.id.number_files_value);
        mSizeFilesDiv = (LinearLayout) findViewById(R.id.size_files);
        mSizeFiles = (TextView) findViewById(R.id.size_files_value);
        mSizeContactsDiv = (LinearLayout) findViewById(R.id.number_contacts);
        mSizeContacts = (TextView) findViewById(R.id.number_contacts_value);
        mSizeCalllog = (TextView) findViewById(R.id.number_calllog_value);
        mSizeCalllogDiv = (LinearLayout) findViewById(R.id.number_calllog);
        mSizeSMSDiv = (LinearLayout) findViewById(R.id.number_sms);
        mSizeSMS = (TextView) findViewById(R.id.number_sms_value);
        mSizeCalendarDiv = (LinearLayout) findViewById(R.id.number_calendar);
        mSizeCalendar = (TextView) findViewById(R.id.number_calendar_value);
        mSizeAppsDiv = (LinearLayout) findViewById(R.id.number_apps);
        mSizeApps = (TextView) findViewById(R.id.number_apps_value);
        mCopyNotes = (TextView) findViewById(R.id.copy_notes);

        mRepeatButton = (Button) findViewById(R.id.repeatButton);
        mCancel = (Button) findViewById(R.id.cancel_button);
        mBack = (Button) findViewById(R.id.back_button);
        // Starting state: progress panel shown, cancel visible but disabled until a progress event
        // enables it, back hidden until the result.
        mCancel.setEnabled(false);
        mCancel.setVisibility(View.VISIBLE);
        mBack.setVisibility(View.GONE);
        mCopyResult.setVisibility(View.GONE);
        mCopyProgress.setVisibility(View.VISIBLE);
        mCopyError.setVisibility(View.GONE);

        mWaitBar = (SpinKitView) findViewById(R.id.wait_bar);
        mProgressBar = (NumberProgressBar) findViewById(R.id.progress_bar);
        mProgressTitle = (TextView) findViewById(R.id.progressTitle);
        mProgressSubTitle = (TextView) findViewById(R.id.progressSubTitle);

        // The repeat button only finishes the activity.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Intent intent = getIntent();
        Log.i("SMDA.onCreate", "4   : " + intent);
        // Every content flag is rewritten on each creation, so choices from a previous copy do not
        // carry over.
        if (intent != null) {
            ((POSApplication) getApplication()).getState().getUsbDevicesObj().setVideo(intent.getBooleanExtra(MULTIMEDIA_COPY_VIDEO, false));
            ((POSApplication) getApplication()).getState().getUsbDevicesObj().setImages(intent.getBooleanExtra(MULTIMEDIA_COPY_IMAGES, false));
            ((POSApplication) getApplication()).getState().getUsbDevicesObj().setDocs(intent.getBooleanExtra(MULTIMEDIA_COPY_DOC, false));
            ((POSApplication) getApplication()).getState().getUsbDevicesObj().setContacts(intent.getBooleanExtra(MULTIMEDIA_COPY_CONTACTS, false));
            ((POSApplication) getApplication()).getState().getUsbDevicesObj().setCalllog(intent.getBooleanExtra(MULTIMEDIA_COPY_CALLLOG, false));
            ((POSApplication) getApplication()).getState().getUsbDevicesObj().setSMS(intent.getBooleanExtra(MULTIMEDIA_COPY_SMS, false));
            ((POSApplication) getApplication()).getState().getUsbDevicesObj().setCalendar(intent.getBooleanExtra(MULTIMEDIA_COPY_CALENDAR, false));
            ((POSApplication) getApplication()).getState().getUsbDevicesObj().setApps(intent.getBooleanExtra(MULTIMEDIA_COPY_APPS, false));
            ((POSApplication) getApplication()).getState().getUsbDevicesObj().setSound(intent.getBooleanExtra(MULTIMEDIA_COPY_AUDIO, false));
            ((POSApplication) getApplication()).getState().getUsbDevicesObj().setWhatsApp(intent.getBooleanExtra(MULTIMEDIA_COPY_WHATSAPP, false));
        }
        mCancel.setOnClickListener(mCancelButtonClickListener);
        mBack.setOnClickListener(mCancelButtonClickListener);
        // The service is started before binding, so it keeps running after this activity unbinds.
        Intent i = new Intent(this, WebsocketService.class);
        startService(i);

        Log.i("EVENT_BUS", "Bind");
        bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        // mBound is set as soon as the bind is requested, not when the connection arrives.
        mBound = true;
        mAnalyticsTracker = ((POSApplication) getApplication()).getTracker();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the email destination dialog; the address comes back through onDestination with the
     * send-report action id.
     */
    private void showSendReportEmailDialog() {
        FragmentManager fm = getFragmentManager();
        EmailDestinationDialogFragment.newInstance(
                R.string.action_send_report_email,
                R.string.message_dialog_send_email,
                R.string.message_dialog_send_email_confirm,
                R.id.action_send_report_email,
                generateDialogOnShow,
                generateDialogOnDismiss,
                generateDialogOnCancel
        ).show(fm, "TAG_REPORT_EMAIL_DESTINATION_DIALOG");
        mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("send_report_email").setLabel("Generate").build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.multimedia, menu);
        // The menu is kept so the help action can change the first item's icon.
        this.menu = menu;
        return true;
    }

    @Override
    public void onDestination(int actionId, String destination) {
        // Only the send-report action id leads to an email; other ids are ignored.
        if (actionId == R.id.action_send_report_email) {
            sendReportEmail(destination);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds whenever a bind was requested, including before the connection arrives, so no
        // later callback reaches a destroyed activity.
        if (mBound) {
            Log.i("EVENT_BUS", "Unbind");
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_send_report_email) {
            // Code and pin are copied into the task before the dialog opens, so the send that
            // follows uses the current copy's values.
            mCopyMultimediaTask.setCode(((POSApplication) getApplication()).getState().getUsbDevicesObj().getCode());
            mCopyMultimediaTask.setPin(((POSApplication) getApplication()).getState().getUsbDevicesObj().getPin());
            showSendReportEmailDialog();
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            // Sets the help icon on the first menu item, then opens the support chat with the
            // service user name as visitor name.
            menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_help));
            String wsusername = mService.getWsusername();
            // A missing user name is sent to the chat as "N/A".
            if (wsusername == null) wsusername = "N/A";

            ProfileProvider profileProvider = Chat.INSTANCE.providers().profileProvider();
            ChatProvider chatProvider = Chat.INSTANCE.providers().chatProvider();
            Chat.INSTANCE.providers().pushNotificationsProvider();

            profileProvider.setVisitorInfo(
                    VisitorInfo.builder()
                            .withName(wsusername)
                            .build(),
                    null
            );
            profileProvider.addVisitorTags(Arrays.asList("POS"), null);
            chatProvider.setDepartment("POS", null);
            // The chat opens without a pre-chat form; name is marked required and email and phone
            // optional.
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
        // Unregistering here means events raised while the screen is paused are not delivered to
        // this activity; onResume registers it again.
        super.onPause();
        // Unregister since the activity is not visible
        if (mService != null) {
            Log.i("EVENT_BUS", "Unregister");
            mService.getEventBus().unregister(this);
        }
        setProgressBarIndeterminateVisibility(false);
        POSApplication.activityPaused();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem items = menu.findItem(R.id.action_send_report_email);
        MenuItem items2 = menu.findItem(R.id.action_add_notes);
        if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESULT_MULTIMEDIA_STAGE) {
            items.setVisible(true);
            items2.setVisible(false);
        } else {
            items.setVisible(false);
            items2.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Registers again if the service is bound and redraws the progress panel for the explore
        // or copying stage, because events were missed while paused.
        super.onResume();
        if (mService != null && !mService.getEventBus().isRegistered(this)) {
            Log.i("EVENT_BUS", "Register");
            mService.getEventBus().register(this);
        }
        if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.EXPLORING_SOURCE_STAGE) {
            extractMedia();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.COPYING_MULTIMEDIA_STAGE) {
            copyImages();
        }
        setProgressBarIndeterminateVisibility(true);
        POSApplication.activityResumed();
    }

    @Override
    protected void onStart() {
        // Creates and adds the retained task fragment only when onCreate did not find one.
        super.onStart();
        if (mCopyMultimediaTask == null) {
            Log.d(TAG, "Generating new task");
            mCopyMultimediaTask = CopyMultimediaTask.newInstance();
            mFragmentManager.beginTransaction().add(mCopyMultimediaTask, "CopyMultimediaTask").commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
