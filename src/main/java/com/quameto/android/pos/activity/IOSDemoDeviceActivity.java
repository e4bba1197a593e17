/*
 * Shows the progress of a four-phase device operation run through WebsocketService, and lets the
 * user cancel it, add notes to its result or email a report. onCreate starts and binds the
 * service. Once bound, the activity registers on the service's event bus and either sends the
 * opening COM message through startIOSDemo or, if the socket is closed, opens it and waits for
 * WebSocketConnect. Each end-of-phase event redraws the four phase tags through a view helper and
 * advances the current stage held in the application's shared state. onResume, the Cancel and Back
 * buttons, the back key and the options menu all read that stage to choose what to do. Device data
 * such as code, pin, IMEI and the SIM and SD flags is written into the shared device object as
 * events arrive, and is read back for the result panel, the report and the peripheral warning.
 */
package com.quameto.android.pos.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketBeginDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketEndProgressEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketIOSDemoCheckDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndCheckDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndPrepareDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndResetDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndVerifyDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoIResetEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoPrepareDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIOSDemoStartEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.task.IOSDemoDeviceTask;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.utils.POSCroutonStyle;
import com.quameto.android.pos.model.AppContextState;

import java.util.Arrays;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.chat.VisitorInfo;
import zendesk.messaging.MessagingActivity;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import androidx.core.content.ContextCompat;

/*
 * IOSDemo Device progress view.
 */
public class IOSDemoDeviceActivity extends POSActivity implements
        DestinationDialogFragment.DestinationDialogCallbacks,
        IOSDemoDeviceTask.TaskCallbacks {

    // Log tag
    public static final String TAG = LogUtils.makeLogTag(IOSDemoDeviceActivity.class);

    // Activity result keys
    public static final String IOSDEMO_ACTIVITY_RESULT_KEY =
            "IOSDEMO_ACTIVITY_RESULT";

    // Saved instance state
    private static final String IOSDEMO_DEVICE_RESULT = "IOSDEMO_DEVICE_RESULT ";
    private static final String IOSDEMO_EXECUTION_TIMER_KEY = "EXECUTION_TIMER";

    // Data state fragment
    private IOSDemoDeviceTask mIOSDemoDeviceTask;

    // Progress labels
    private TextView mProgressTitle;
    private TextView mProgressSubTitle;
    /**
     * Four phase labels: prepare, check, IOSDemo and verify. The view helpers and the error
     * handler set each one to a done, processing, fail or "..." text with a matching colour, so
     * together they show which phase is running and which have finished.
     */
    private TextView mPrepareTag;
    private TextView mCheckTag;
    private TextView mIOSDemoTag;
    private TextView mVerifyTag;

    // Progress bar
    private SpinKitView mWaitBar;
    /**
     * Percentage bar paired with mWaitBar. The handlers make one VISIBLE and the other GONE: the
     * spinner while a step has no figure, this bar once an event carries a number.
     */
    private NumberProgressBar mProgressBar;

    // Dialogs
    private AlertDialog removePerifericals;
    /**
     * Shown while check events report find_my_phone as "true". Its single button opens the cancel
     * confirmation. checkDevice, or a later report with any other value, dismisses it.
     */
    private AlertDialog findMyPhone;

    /**
     * Reused cancel confirmation. While it is showing, the check handler does not show findMyPhone
     * on top of it.
     */
    private AlertDialog mCancelDialog;

    // Button handled by the cancel dialog, taken from the latest call
    private Button mCancelDialogButton;

    // Views
    private RelativeLayout mIOSDemoResult;
    /**
     * Together with mIOSDemoResult and mIOSDemoError, one of three panels. Every view helper and
     * displayErrorProcessing sets one of them VISIBLE and the other two GONE.
     */
    private RelativeLayout mIOSDemoProgress;
    private RelativeLayout mIOSDemoError;
    private TextView mIOSDemoResultId;
    private TextView mIOSDemoResultName;
    private TextView mIOSDemoResultModel;
    private TextView mIOSDemoNotes;
    private TextView mErrorTitle;
    private TextView mOperationId;
    /**
     * Asks the service to cancel and closes the activity at once, without a confirmation dialog.
     */
    private Button mRepeatButton;
    /**
     * Starts disabled. It is enabled only when the stage becomes IOSDEMO_IOSDEMO_DEVICE, the one
     * stage where its click asks the service to cancel. resultIOSDemo hides it in favour of mBack.
     */
    private Button mCancel;
    /**
     * Shown on the result panel in place of mCancel. Both buttons share
     * mCancelButtonClickListener, so the stage, not the button, decides what a click does.
     */
    private Button mBack;

    /**
     * Menu kept from onCreateOptionsMenu so the help item's icon can be changed when help is
     * selected.
     */
    private Menu menu;

    /**
     * Analytics tracker taken from the application in onCreate. It is used by the back, exit and
     * report dialogs to send ui_interaction events.
     */
    private Tracker mAnalyticsTracker;
    /**
     * One lazily built dialog per kind of socket error reported through WebSocketError. Each is
     * kept in a field so the error handler can dismiss a stale copy before showing it again.
     */
    private MaterialDialog mErrorWebBusy;
    private MaterialDialog mErrorProcess;
    private MaterialDialog mShowAttrsDialog;
    private MaterialDialog mErrorWebSocket;
    private MaterialDialog mErrorWebOccupied;
    private MaterialDialog mErrorWebForbidden;

    /**
     * Exit confirmation, built on the first request and reused. mExitWithResult, just below, tells
     * its OK button how to leave.
     */
    private AlertDialog mExitDialog;

    // withResult of the latest exit dialog request
    private boolean mExitWithResult;
    /**
     * True when onCreate received saved state. onServiceConnected then neither starts the
     * operation nor arms mConnecting, and onResume redraws the screen from the stored stage
     * instead.
     */
    private boolean mRestored;

    // Management
    private WebsocketService mService;
    /**
     * Set as soon as binding is requested and cleared on disconnect or unbind. With mService it
     * tells onDestroy whether to unbind.
     */
    boolean mBound = false;
    // Set when onServiceConnected had to open the connection. The step it held back then
    // runs on WebSocketConnect.
    private boolean mConnecting;

    /**
     * Built on the first disconnect event and reused. Its OK button finishes the activity.
     */
    private AlertDialog mDisconnectedDialog;

    // Fragments
    private final FragmentManager mFragmentManager = getFragmentManager();

    /**
     * Indicates to the host activity that it should exit without asking the
     * user for confirmation
     */
    private boolean mExitWithoutAsking = false;

    /**
     * These three listeners are handed to the email destination dialog in
     * showSendReportEmailDialog. Their bodies only write a log line and change no field.
     */
    private final OnShowListener generateDialogOnShow = new OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            Log.i(TAG, "mExitWithoutAsking = true;");
        }
    };
    private final OnDismissListener generateDialogOnDismiss = new OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.i(TAG, "mExitWithoutAsking = false;");
        }
    };
    private final OnCancelListener generateDialogOnCancel = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            Log.i(TAG, "mExitWithoutAsking = false;");
        }
    };

    /**
     * Cancel button click listener
     */
    private final OnClickListener mCancelButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The stage decides the action. In IOSDEMO_IOSDEMO_DEVICE the click asks the service
            // to cancel and disables mCancel. In any other stage it asks to confirm exit, unless a
            // report email has already been sent, in which case it finishes with RESULT_OK
            // straight away.
            Log.d("OnClickListener","OnClickListener : START1 -> "+((POSApplication)getApplication()).getState().getCurrentStage());
            // Cancel only if IOSDemo process is incomplete
            if (((POSApplication)getApplication()).getState().getCurrentStage()==AppContextState.IOSDEMO_IOSDEMO_DEVICE) {
                Log.d("OnClickListener","OnClickListener : ENTER");
                // Cancel current activity
                mService.cancel(WebsocketService.IOSDEMO_CANCEL);

                // Disable menu items
                mCancel.setEnabled(false);
                Log.d("OnClickListener","OnClickListener : END");
            }  else if (mExitWithoutAsking == false) {
                // Confirm exit
                showExitWarningDialog(true);
            } else {
                // Empty intent, so the caller receives RESULT_OK with no extras. This matches the
                // exit dialog's withResult path.
                final Intent result = new Intent();
                setResult(RESULT_OK, result);
                IOSDemoDeviceActivity.this.finish();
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
            // We've bound to WebsocketService, cast the IBinder and get the service instance
            android.util.Log.i("mConnection", "Service Connected");
            // The binder is cast to the service's own binder class, which exposes the service
            // instance. This works because the service runs in the same process.
            WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) service;
            mService = binder.getService();
            // Sticky events left by earlier screens are removed before registering, so
            // registration does not replay old progress or results into this activity.
            mService.getEventBus().removeAllStickyEvents();
            // onResume also registers when mService is already set, so this check keeps the
            // activity from being registered twice.
            if (!mService.getEventBus().isRegistered(IOSDemoDeviceActivity.this)) {
                android.util.Log.i("EVENT_BUS","Register");
                mService.getEventBus().register(IOSDemoDeviceActivity.this);
            }
            // IOSDemo is started here only when the socket is already connected and the activity
            // is not being recreated. A closed socket is only opened.
            if (!mService.isConnected()) {
                // A closed socket is opened here. mConnecting then lets the WebSocketConnect
                // handler start the operation once the socket is up. A restored activity opens the
                // socket but does not restart the operation.
                mService.startConnection();
                mConnecting = !mRestored;
            } else if (!mRestored) startIOSDemo();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the flag. mService keeps its reference, so onDestroy still unbinds
            // through the mService check.
            mBound = false;
        }
    };

    /**
     * Event bus error event handler
     * @param wsError the Web Socket error event
     */
    public void onEventMainThread(WebSocketError wsError) {
        // Every error is logged, including ones ignored below.
        Log.i(TAG, "wsError: " + wsError.getMsg());
        // Errors are ignored once the stage is IOSDEMO_RESULT or when the message is null.
        // Otherwise the message string selects which dialog, tag and error hint are shown.
        if (((POSApplication)getApplication()).getState().getCurrentStage() != AppContextState.IOSDEMO_RESULT && wsError.getMsg() != null) {
            // Clean possible old error message shown
            if (mErrorProcess!=null)
                mErrorProcess.dismiss();
            // Error handling
            if (mErrorProcess == null) {
                // Generic process error dialog. OK finishes the activity and Cancel only closes
                // the dialog. autoDismiss is off, so each button dismisses the dialog itself.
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
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                IOSDemoDeviceActivity.this.finish();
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
            // Clean possible old error message shown
            if (mErrorWebSocket!=null)
                mErrorWebSocket.dismiss();
            // Error handling
            if (mErrorWebSocket == null) {
                // Disconnected dialog, used for the "conn" and "nobox" messages. Its OK callback
                // is empty, so the activity stays open on the error panel.
                mErrorWebSocket = new MaterialDialog.Builder(this)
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
            // Clean possible old error message showed
            if (mErrorWebBusy != null)
                mErrorWebBusy.dismiss();
            // Error handling
            if (mErrorWebBusy == null) {
                // Busy dialog. Like the disconnected one, OK leaves the activity open.
                mErrorWebBusy = new MaterialDialog.Builder(this)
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

            // Clean possible old error message showed
            if (mErrorWebForbidden!=null)
                mErrorWebForbidden.dismiss();
            // Error handling
            if (mErrorWebForbidden==null) {
                // Forbidden dialog. OK finishes the activity.
                mErrorWebForbidden = new MaterialDialog.Builder(this)
                        .title(R.string.forbidden_error)
                        .content(R.string.forbidden_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                IOSDemoDeviceActivity.this.finish();
                            }
                        })
                        .build();
            }

            // Clean possible old error message showed
            if (mErrorWebOccupied!=null)
                mErrorWebOccupied.dismiss();
            // Error handling
            if (mErrorWebOccupied==null) {
                // Dialog for "not_available". OK finishes the activity.
                mErrorWebOccupied = new MaterialDialog.Builder(this)
                        .title(R.string.occupied_error)
                        .content(R.string.occupied_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                IOSDemoDeviceActivity.this.finish();
                            }
                        })
                        .build();
            }

            // Before the message is examined, the tag of the phase the current stage points to is
            // marked as failed. Phase-named messages below can mark a further tag as well.
            if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.IOSDEMO_PREPARE_DEVICE) {
                mPrepareTag.setText(getString(R.string.iosdemo_fail_tag));
                mPrepareTag.setTextColor(ContextCompat.getColor(this,R.color.error));
            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.IOSDEMO_CHECK_DEVICE) {
                mCheckTag.setText(getString(R.string.iosdemo_fail_tag));
                mCheckTag.setTextColor(ContextCompat.getColor(this,R.color.error));
            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.IOSDEMO_IOSDEMO_DEVICE) {
                mIOSDemoTag.setText(getString(R.string.iosdemo_fail_tag));
                mIOSDemoTag.setTextColor(ContextCompat.getColor(this,R.color.error));
            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.IOSDEMO_VERIFY_DEVICE) {
                mVerifyTag.setText(getString(R.string.iosdemo_fail_tag));
                mVerifyTag.setTextColor(ContextCompat.getColor(this,R.color.error));

            }

            // Disconnect message and process message
            if (wsError.getMsg().equals("conn") || wsError.getMsg().equals("nobox")) {
                // "conn" and "nobox" share the disconnected dialog.
                mErrorWebSocket.show();
                displayErrorProcessing();
                // The hint is set after displayErrorProcessing because that call writes the
                // generic processing_error hint. For example, "nobox" shows mErrorWebSocket,
                // switches to the error panel, and ends with the disconnected message as the hint.
                mErrorTitle.setHint(R.string.kkb_disconnected_message);
            } else {
                // Forbidden, occupied, process and busy each show their own dialog and hint on the
                // error panel.
                if (wsError.getMsg().equals("forbidden")) {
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
                } else if (wsError.getMsg().equals("IOSDEMO_VERIFY")) {
                    // Messages named after a phase mark that phase's tag as failed without a
                    // dialog. IOSDEMO_VERIFY marks verify, IOSDEMO_CHECK marks check,
                    // IOSDEMO_PREPARE marks prepare.
                    mVerifyTag.setText(getString(R.string.iosdemo_fail_tag));
                    mVerifyTag.setTextColor(ContextCompat.getColor(this, R.color.error));
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.process_error_message);
                } else if (wsError.getMsg().equals("IOSDEMO_CHECK")) {
                    mCheckTag.setText(getString(R.string.iosdemo_fail_tag));
                    mCheckTag.setTextColor(ContextCompat.getColor(this, R.color.error));
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.process_error_message);
                } else if (wsError.getMsg().equals("IOSDEMO_PREPARE")) {
                    mPrepareTag.setText(getString(R.string.iosdemo_fail_tag));
                    mPrepareTag.setTextColor(ContextCompat.getColor(this, R.color.error));
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.process_error_message);
                } else if (wsError.getMsg().equals("IOSDEMO_COM")) {
                    // IOSDEMO_COM and IOSDEMO_CMD mark no extra tag. They only switch to the error
                    // panel with the process hint.
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.process_error_message);
                }  else if (wsError.getMsg().equals("IOSDEMO_RESET")) {
                    // IOSDEMO_RESET marks the IOSDemo tag, the phase that
                    // WebSocketIOSDemoEndResetDeviceEvent closes.
                    mIOSDemoTag.setText(getString(R.string.iosdemo_fail_tag));
                    mIOSDemoTag.setTextColor(ContextCompat.getColor(this,R.color.error));
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.process_error_message);
                }  else if (wsError.getMsg().equals("IOSDEMO_CMD")) {
                    // Any message not listed here changes only the stage tag marked above and
                    // leaves the panels and hint as they were.
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.process_error_message);
                }

            }
        }
    }


    /**
     * Event bus end progress event handler
     * @param wsEnd the Web Socket end progress event
     */
    public void onEventMainThread(WebSocketEndProgressEvent wsEnd) {
        // This event and the discover event below are logged only; they change no view and no
        // stage.
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");
    }


    /**
     * Event bus begin discover device event handler
     * @param event the Web Socket begin discover device event
     */
    public void onEventMainThread(WebSocketBeginDiscoverDeviceEvent event) {
        Log.i("onEventMainThread", "WebSocketBeginDiscoverDeviceEvent");
    }

    /**
     * Event bus IOSDemo start event handler
     * @param event the Web Socket IOSDemo start event
     */
    public void onEventMainThread(WebSocketIOSDemoStartEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEvent");
        // Code and pin are stored only when both are present, so a partial event keeps the earlier
        // pair.
        if (event.getCode()!=null && event.getPin()!=null) {
            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setCode(event.getCode());
            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setPin(event.getPin());
        }
    }

    /**
     * Event bus start completion result event handler
     * @param event the Web Socket start completion result event
     */
    public void onEventMainThread(WebSocketStartCompletionResultEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEvent");
        // Same rule as the start event. The stored pair is what resultIOSDemo shows and what the
        // report email sends.
        if (event.getCode()!=null && event.getPin()!=null) {
            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setCode(event.getCode());
            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setPin(event.getPin());
        }
        // Draws the result panel before the peripheral check. The stage is moved to IOSDEMO_RESULT
        // at the end of this handler.
        resultIOSDemo("finished");

        // Warn about connected peripherals (SIM, SD)
        if (((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSim()!=null || ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSd()!=null) {
            // The warning text is built from an intro, one fragment per detected item and a
            // footer. It is shown only when at least one fragment was added. For example, sim
            // "true" and sd "2" give intro, SIM, SD and footer. Sim "false" with sd "0" builds a
            // text but shows nothing.
            String message = getResources().getString(R.string.frElConnectedIntro);
            boolean alert = false;
            if ("true".equals(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSim())) {
                message += getResources().getString(R.string.frElConnectedSIM);
                alert = true;
            }
            // SD value "1" and value "2" pick different fragments. Any other SD value adds none.
            if ("1".equals(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSd())) {
                message += getResources().getString(R.string.frElConnectedSDMaybe);
                alert = true;
            } else if ("2".equals(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSd())) {
                message += getResources().getString(R.string.frElConnectedSD);
                alert = true;
            }
            message += getResources().getString(R.string.frElConnectedFooter);
            if (alert) {
                // Created with the message of the first alerting event and reused afterwards.
                if (removePerifericals == null) {
                    removePerifericals = new AlertDialog.Builder(this)
                            .setTitle(R.string.warning)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .create();

                }
                // The check prevents a second show call while the warning is already on screen.
                if (!removePerifericals.isShowing()) {
                    removePerifericals.show();
                }
            }
        }

        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.IOSDEMO_RESULT);
    }


    /**
     * Event bus end reset device event handler
     * @param event the Web Socket end reset device event
     */
    public void onEventMainThread(WebSocketIOSDemoEndResetDeviceEvent event) {
        // The end of reset draws verify as in progress through iOSDemoDevice and moves the stage
        // to IOSDEMO_VERIFY_DEVICE.
        iOSDemoDevice();
        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.IOSDEMO_VERIFY_DEVICE);
    }

    /**
     * Event bus end verify device event handler
     * @param event the Web Socket end verify device event
     */
    public void onEventMainThread(WebSocketIOSDemoEndVerifyDeviceEvent event) {
        // The end of verify marks all four tags done and sets the result stage. The result panel
        // itself is drawn by the start completion result event.
        verifyDevice();
        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.IOSDEMO_RESULT);
    }

    /**
     * Event bus end check device event handler
     * @param event the Web Socket end check device event
     */
    public void onEventMainThread(WebSocketIOSDemoEndCheckDeviceEvent event) {
        // Check end draws the IOSDemo phase in progress and sets stage 139. It is the only stage
        // in which the Cancel button calls mService.cancel(WebsocketService.IOSDEMO_CANCEL).
        checkDevice();
        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.IOSDEMO_IOSDEMO_DEVICE);
        mCancel.setEnabled(true);
    }

    /**
     * Event bus end prepare device event handler
     * @param event the Web Socket end prepare device event
     */
    public void onEventMainThread(WebSocketIOSDemoEndPrepareDeviceEvent event) {
        // The IMEI is written to the source device only when the event carries one. Otherwise the
        // earlier value stays.
        if (event.getImei()!=null)
            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource().setImei(event.getImei());
        // prepareDevice draws prepare as done and check as in progress, matching the
        // IOSDEMO_CHECK_DEVICE stage set next.
        prepareDevice();
        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.IOSDEMO_CHECK_DEVICE);
    }

    /**
     * Event bus prepare device event handler
     * @param event the Web Socket prepare device event
     */
    public void onEventMainThread(WebSocketIOSDemoPrepareDeviceEvent event) {
        // Any result other than "ok", including null, switches to the error panel. On success
        // nothing changes here; the end-prepare event moves the screen on.
        if(event.getResult()==null || !event.getResult().equals("ok"))
            displayErrorProcessing();
    }

    /**
     * Event bus reset progress event handler
     * @param event the Web Socket reset progress event
     */
    public void onEventMainThread(WebSocketIOSDemoIResetEvent event) {
        // Every reset event first sets the title to the IOSDemo phase text. It stays there when
        // type or message is null, and the branches below replace it otherwise.
        Log.i(TAG,"iresetProcess: "+event.getType()+", "+event.getMessage());
        mProgressTitle.setText(getResources().getString(R.string.iosdemo_phase));

        if((event.getType()!=null) && (event.getMessage()!=null)) {
            String title="";
            String subtitle = "";
            // Handling phase progress messages
            if (event.getType().equals("phase")){
                // Phase messages have the form step:value. Steps "0" to "7" pick the title. The
                // value "..." shows the spinner and records that step's title as the current tag.
                // Any other value is parsed as a float percentage. For example, "3:42.7" shows
                // idevice_STEP3 with the bar at 42.
                String[] phase = event.getMessage().split(":");
                // The eight cases differ only in the string resource used. A step outside 0 to 7
                // leaves title and subtitle empty.
                switch (phase[0]) {
                    case "0":
                        title = getString(R.string.idevice_STEP0);
                        if (phase[1].equals("...")) {
                            mWaitBar.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.GONE);
                            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setCurrent_idevice_tag(R.string.idevice_STEP0);
                            subtitle = getString(R.string.please_wait);
                        } else {
                            mWaitBar.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.VISIBLE);
                            // intValue truncates toward zero, so "0:99.9" puts the bar at 99, not
                            // 100.
                            Float progress=Float.parseFloat(phase[1]);
                            mProgressBar.setProgress(progress.intValue());
                            subtitle = getString(R.string.please_wait);
                        }
                        break;
                    case "1":
                        title = getString(R.string.idevice_STEP1);
                        if (phase[1].equals("...")) {
                            mWaitBar.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.GONE);
                            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setCurrent_idevice_tag(R.string.idevice_STEP1);
                            subtitle = getString(R.string.please_wait);
                        } else {
                            mWaitBar.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.VISIBLE);
                            Float progress=Float.parseFloat(phase[1]);
                            mProgressBar.setProgress(progress.intValue());
                            subtitle = getString(R.string.please_wait);
                        }
                        break;
                    case "2":
                        title = getString(R.string.idevice_STEP2);
                        if (phase[1].equals("...")) {
                            mWaitBar.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.GONE);
                            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setCurrent_idevice_tag(R.string.idevice_STEP2);
                            subtitle = getString(R.string.please_wait);
                        } else {
                            mWaitBar.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.VISIBLE);
                            Float progress=Float.parseFloat(phase[1]);
                            mProgressBar.setProgress(progress.intValue());
                            subtitle = getString(R.string.please_wait);
                        }
                        break;
                    case "3":
                        title = getString(R.string.idevice_STEP3);
                        if (phase[1].equals("...")) {
                            mWaitBar.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.GONE);
                            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setCurrent_idevice_tag(R.string.idevice_STEP3);
                            subtitle = getString(R.string.please_wait);
                        } else {
                            mWaitBar.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.VISIBLE);
                            Float progress=Float.parseFloat(phase[1]);
                            mProgressBar.setProgress(progress.intValue());
                            subtitle = getString(R.string.please_wait);
                        }
                        break;
                    case "4":
                        title = getString(R.string.idevice_STEP4);
                        if (phase[1].equals("...")) {
                            mWaitBar.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.GONE);
                            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setCurrent_idevice_tag(R.string.idevice_STEP4);
                            subtitle = getString(R.string.please_wait);
                        } else {
                            mWaitBar.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.VISIBLE);
                            Float progress=Float.parseFloat(phase[1]);
                            mProgressBar.setProgress(progress.intValue());
                            subtitle = getString(R.string.please_wait);
                        }
                        break;
                    case "5":
                        title = getString(R.string.idevice_STEP5);
                        if (phase[1].equals("...")) {
                            mWaitBar.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.GONE);
                            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setCurrent_idevice_tag(R.string.idevice_STEP5);
                            subtitle = getString(R.string.please_wait);
                        } else {
                            mWaitBar.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.VISIBLE);
                            Float progress=Float.parseFloat(phase[1]);
                            mProgressBar.setProgress(progress.intValue());
                            subtitle = getString(R.string.please_wait);
                        }
                        break;
                    case "6":
                        title = getString(R.string.idevice_STEP6);
                        if (phase[1].equals("...")) {
                            mWaitBar.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.GONE);
                            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setCurrent_idevice_tag(R.string.idevice_STEP6);
                            subtitle = getString(R.string.please_wait);
                        } else {
                            mWaitBar.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.VISIBLE);
                            Float progress=Float.parseFloat(phase[1]);
                            mProgressBar.setProgress(progress.intValue());
                            subtitle = getString(R.string.please_wait);
                        }
                        break;
                    case "7":
                        title = getString(R.string.idevice_STEP7);
                        if (phase[1].equals("...")) {
                            mWaitBar.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.GONE);
                            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setCurrent_idevice_tag(R.string.idevice_STEP7);
                            subtitle = getString(R.string.please_wait);
                        } else {
                            mWaitBar.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.VISIBLE);
                            Float progress=Float.parseFloat(phase[1]);
                            mProgressBar.setProgress(progress.intValue());
                            subtitle = getString(R.string.please_wait);
                        }
                        break;
                }
            // Handling progress messages
            } else if (event.getType().equals("progress")){
                // The title comes from the step recorded by the last phase message with "..." as
                // its value. The percent sign is stripped before parsing, so "57%" becomes 57.0
                // and sets the bar to 57.
                title= getString(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getCurrent_idevice_tag());
                mWaitBar.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                Float progress=Float.parseFloat(event.getMessage().replace("%",""));
                mProgressBar.setProgress(progress.intValue());
                subtitle = getString(R.string.please_wait);
            // Handling update component messages
            } else if (event.getType().equals("downloading")){
                title= getString(R.string.idevice_download);
                mWaitBar.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                Float progress;
                // Downloading events use "start" to reset the bar to 0. Any other message is a
                // percentage parsed like a progress event, so "12.5%" gives 12.
                if (event.getMessage().equals("start")) {
                    mProgressBar.setProgress(0);
                } else {
                    progress=Float.parseFloat(event.getMessage().replace("%",""));
                    mProgressBar.setProgress(progress.intValue());
                }
                subtitle = getString(R.string.please_wait);
            } else if (event.getType().equals("udid")) {
                // udid messages carry nothing to display
            }
            // udid events keep the phase title set above. Any unrecognised type reaches this line
            // with title and subtitle still empty, so both labels are cleared.
            if (!event.getType().equals("udid")) {
                mProgressTitle.setText(title);
                mProgressSubTitle.setText(subtitle);
            }
        }
    }

    /**
     * Event bus check device event handler
     * @param event the Web Socket event
     */
    public void onEventMainThread(WebSocketIOSDemoCheckDeviceEvent event) {
        // The SD and SIM flags are copied before the result is checked, so even a failed check
        // records them. The completion handler later reads them for the peripheral warning.
        if (event.getData()!=null) {
            if (event.getData().getSd()!=null)
                ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setSd(event.getData().getSd());
            if (event.getData().getSim()!=null)
                ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().setSim(event.getData().getSim());
        }
        // For Android devices only the result is checked. For other devices an "ok" result with
        // data also drives the find-my-phone dialog.
        if (event.isAndroid()) {
            if (event.getResult()==null || !event.getResult().equals("ok")) {
                displayErrorProcessing();
            } else if(event.getData()!=null){
            }
        } else {
            if (event.getResult()!=null && event.getResult().equals("ok")) {
                if(event.getData()!=null) {
                    // The dialog stays up while reports say "true" and is dismissed on the first
                    // report that says anything else. It is not shown while the cancel
                    // confirmation is open.
                    if (event.getData().getFind_my_phone().equals("true")) {
                        if (findMyPhone == null) {
                            findMyPhone = new AlertDialog.Builder(this)
                                    .setTitle(R.string.title_screenDisableFindMyPhoneInstructions)
                                    .setMessage(R.string.text_screenDisableFindMyPhoneInstructions)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // getButton(which) passes the dialog's own positive
                                            // button. The cancel confirmation disables it until
                                            // that confirmation's Cancel re-enables it.
                                            showCancelWarningDialog(findMyPhone.getButton(which));
                                        }
                                    })
                                    .create();
                        }
                        if (!findMyPhone.isShowing())
                            if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                                findMyPhone.show();
                            }
                    } else {
                        if (findMyPhone != null && findMyPhone.isShowing())
                            findMyPhone.dismiss();
                    }
                }
            } else {
                // A non-"ok" or null result for a non-Android device shows the error panel without
                // a dialog.
                displayErrorProcessing();
            }
        }
    }

    /**
     * Event bus disconnect event handler
     * @param event the Web Socket event
     */
    public void onEventMainThread(WebSocketDisconnect event) {
        // Built once; later disconnects reuse it. The isShowing check avoids a second show call
        // when disconnects repeat.
        if (mDisconnectedDialog == null) {
            // Disconnected dialog
            mDisconnectedDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.kkb_disconnected_title)
                    .setMessage(R.string.kkb_disconnected_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            IOSDemoDeviceActivity.this.finish();
                        }
                    })
                    .create();
        }
        if (!mDisconnectedDialog.isShowing())
            mDisconnectedDialog.show();
    }

    public void onEventMainThread(WebSocketConnect event) {
        // Starts the operation for the connection opened in onServiceConnected. The flag is
        // cleared first, so a later reconnect does not send the start command again.
        if (mConnecting) {
            mConnecting = false;
            startIOSDemo();
        }
    }


    /**
     * Draws the IOSDemo phase as in progress: prepare and check are done and verify is pending. It
     * closes any find-my-phone dialog, since the check phase it belongs to is over.
     */
    private void checkDevice() {
        if (findMyPhone!=null && findMyPhone.isShowing())
            findMyPhone.dismiss();
        mIOSDemoResult.setVisibility(View.GONE);
        mIOSDemoProgress.setVisibility(View.VISIBLE);
        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mProgressTitle.setText(getResources().getString(R.string.iosdemo_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
        mIOSDemoError.setVisibility(View.GONE);
        mPrepareTag.setText(getString(R.string.iosdemo_done_tag));
        mPrepareTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mCheckTag.setText(getString(R.string.iosdemo_done_tag));
        mCheckTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mIOSDemoTag.setText(R.string.iosdemo_processing_tag);
        mIOSDemoTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
        mVerifyTag.setText("...");
        mVerifyTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
    }

    /**
     * Shows only the error panel and writes the generic hint. Callers that want a specific hint
     * set it after this call, because this call overwrites it.
     */
    private void displayErrorProcessing(){
        Log.i("onEventMainThread", "WebSocketError uhm ");
        mErrorTitle.setHint(getResources().getString(R.string.processing_error));
        mIOSDemoResult.setVisibility(View.GONE);
        mIOSDemoProgress.setVisibility(View.GONE);
        mIOSDemoError.setVisibility(View.VISIBLE);
    }

    /**
     * Draws verify as in progress with the first three tags done. It is called by the reset-end
     * handler and by onResume for the IOSDEMO_IOSDEMO_DEVICE stage.
     */
    private void iOSDemoDevice() {
        mIOSDemoResult.setVisibility(View.GONE);
        mIOSDemoProgress.setVisibility(View.VISIBLE);
        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mProgressTitle.setText(getResources().getString(R.string.verify_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
        mIOSDemoError.setVisibility(View.GONE);
        mPrepareTag.setText(getString(R.string.iosdemo_done_tag));
        mPrepareTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mCheckTag.setText(getString(R.string.iosdemo_done_tag));
        mCheckTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mIOSDemoTag.setText(R.string.iosdemo_done_tag);
        mIOSDemoTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mVerifyTag.setText(R.string.iosdemo_processing_tag);
        mVerifyTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));

    }


    /**
     * Draws the check phase as in progress with prepare done. It is called on prepare end and by
     * onResume for the IOSDEMO_PREPARE_DEVICE stage.
     */
    private void prepareDevice() {
        mIOSDemoResult.setVisibility(View.GONE);
        mIOSDemoProgress.setVisibility(View.VISIBLE);
        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mProgressTitle.setText(getResources().getString(R.string.check_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
        mIOSDemoError.setVisibility(View.GONE);
        mPrepareTag.setText(getString(R.string.iosdemo_done_tag));
        mPrepareTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mCheckTag.setText(getString(R.string.iosdemo_processing_tag));
        mCheckTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
        mIOSDemoTag.setText("...");
        mIOSDemoTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
        mVerifyTag.setText("...");
        mVerifyTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
    }

    /**
     * Any argument other than "finished" only shows the error panel. For "finished" it fills the
     * result panel from the shared device object, swaps Cancel for Back, and asks for the menu to
     * be rebuilt so onPrepareOptionsMenu can show the report items.
     */
    private void resultIOSDemo(String result) {
        if (result.equals("finished")) {
            invalidateOptionsMenu();
            mIOSDemoResultId.setText(((POSApplication)getApplication()).getState().getIOSDemoDevicesObj().getCode());
            mIOSDemoResultName.setText(((POSApplication)getApplication()).getState().getIOSDemoDevicesObj().getSource().getName());
            mIOSDemoResultModel.setText(((POSApplication)getApplication()).getState().getIOSDemoDevicesObj().getSource().getModel());
            mIOSDemoResult.setVisibility(View.VISIBLE);
            mIOSDemoProgress.setVisibility(View.GONE);
            mIOSDemoError.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mBack.setVisibility(View.VISIBLE);
        } else {
            displayErrorProcessing();
        }
    }

    /**
     * Hands the address to the task fragment. Progress comes back through onReportEmailSending,
     * onReportEmailSent and onReportEmailError.
     */
    private void sendReportEmail(final String toEmail) {
        Log.i("sendReportEmail", "sendReportEmail: "+toEmail);
        mIOSDemoDeviceTask.sendReportEmail(toEmail);
    }


    /**
     * Shows a dialog to add notes to the POS
     */
    private void showAddNotesDialog() {
        // Creates the dialog once and reuses it afterwards
        if (mShowAttrsDialog == null) {
            // Built once. The show listener clears the text field and hides the frame layout on
            // every show, so the reused dialog starts empty.
            mShowAttrsDialog = new MaterialDialog.Builder(this)
                    .title(R.string.device_addnote)
                    .customView(R.layout.attr_list, true)
                    .showListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Log.i("onShow", "YES!");
                            final View customView = mShowAttrsDialog.getCustomView();
                            final EditText mEditText = (EditText) customView
                                    .findViewById(R.id.edit_text);
                            mEditText.setText("");
                            final FrameLayout mOperationsList = (FrameLayout) customView
                                    .findViewById(R.id.frame_layout);
                            mOperationsList.setVisibility(View.GONE);
                        }
                    })
                    .positiveText(R.string.ok)
                    .negativeText(R.string.action_cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            final EditText mEditText = (EditText) mShowAttrsDialog
                                    .getCustomView().findViewById(R.id.edit_text);
                            // The SERVICE/UPDATE message carries the stored operation code as its
                            // value and the typed text as its note.
                            String text = ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getCode();
                            Log.i(TAG,"Oper Id: "+text);
                            Message iosdemoNotes = new Message();
                            iosdemoNotes.setType("SERVICE");
                            iosdemoNotes.setValue(text);
                            iosdemoNotes.setName("UPDATE");
                            iosdemoNotes.setNote(mEditText.getText().toString());
                            iosdemoNotes.setClient("CAJITAclient");
                            mService.sendMessage(iosdemoNotes);

                            // The crouton only says the data is being sent. No reply is waited for
                            // before the dialog closes.
                            Crouton.showText(IOSDemoDeviceActivity.this,
                                    R.string.label_data_sending,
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
        if (!mShowAttrsDialog.isShowing())
            mShowAttrsDialog.show();
    }



    /**
     * Shows a cancel warning dialog for cancelling back
     * the current state.
     *
     * @param addNoteButton the button to disable while the dialog is shown, may be null
     */
    private void showCancelWarningDialog(final Button addNoteButton) {
        // The button is disabled while this dialog is open, and the negative button re-enables it.
        // The dialog is built on the first call and reused, and its buttons act on the latest
        // call's button.
        if (addNoteButton != null)
            addNoteButton.setEnabled(false);
        mCancelDialogButton = addNoteButton;

        // Creates the dialog once and reuses it afterwards
        if (mCancelDialog == null)
            mCancelDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.cancel_back_title)
                    .setMessage(R.string.cancel_iosdemo_back_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // The log line records the stage at the moment the user confirms
                        // cancelling.
                        public void onClick(DialogInterface dialog, int id) {
                            Log.i("OnDestroy","Destroy State: "+((POSApplication) getApplication()).getState().getCurrentStage());
                            // Reset the box unless already canceling
                            if (((POSApplication) getApplication()).getState().getCurrentStage() != AppContextState.RESET_RESULT &&
                                    mService.isCanceling() == false) {
                                // The box is reset only when the stage is not RESET_RESULT and the
                                // service is not already cancelling. Local device data is cleared
                                // in every case before leaving.
                                mService.resetBox("cancelIOSDemoDevice");
                                mCancel.setEnabled(false);
                            }
                            // Reset data
                            ((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().reset();
                            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("ui_interaction")
                                .setAction("back")
                                .setLabel("IOSDemoDevice")
                                .build());

                            // Calls the superclass directly, because this class's onBackPressed
                            // would open the confirmation again instead of leaving.
                            IOSDemoDeviceActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Null when the dialog was opened from the back key, which has no
                            // button to re-enable.
                            if (mCancelDialogButton != null)
                                mCancelDialogButton.setEnabled(true);
                        }
                    })
                    .create();
        if (!mCancelDialog.isShowing())
            mCancelDialog.show();
    }

    /**
     * Shows a dialog a exit warning for exiting the app
     *
     * @param withResult indicates if there is a result directly from this activity or from the results activity
     */
    private void showExitWarningDialog(final boolean withResult) {
        // Creates the dialog once and reuses it afterwards
        mExitWithResult = withResult;
        if (mExitDialog == null)
            mExitDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.mm_back_title)
                    .setMessage(R.string.mm_back_message)
                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The exit is recorded in analytics before the activity leaves by
                            // either path.
                            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_interaction")
                                    .setAction("back")
                                    .setLabel("MM Report")
                                    .build());
                            // The latest call's withResult is used. true finishes
                            // with RESULT_OK and an empty intent. false does plain back navigation
                            // through the superclass, bypassing this class's confirmation.
                            if (mExitWithResult == true) {
                                final Intent result = new Intent();
                                setResult(RESULT_OK, result);
                                IOSDemoDeviceActivity.this.finish();
                            } else {
                                IOSDemoDeviceActivity.super.onBackPressed();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel only closes the dialog, and the user stays on this screen.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .create();
        // The check avoids showing the reused dialog twice.
        if (!mExitDialog.isShowing())
            mExitDialog.show();
    }

    /**
     * Creates a report email destination dialog
     */
    private void showSendReportEmailDialog() {
        // The fragment receives the menu item id, and its choice comes back through onDestination
        // with that id.
        final FragmentManager fragmentManager = getFragmentManager();
        EmailDestinationDialogFragment
                .newInstance(R.string.action_send_report_email,
                        R.string.message_dialog_send_email,
                        R.string.message_dialog_send_email_confirm,
                        R.id.action_send_report_email,
                        generateDialogOnShow, generateDialogOnDismiss,
                        generateDialogOnCancel)
                .show(fragmentManager, "TAG_REPORT_EMAIL_DESTINATION_DIALOG");
        // The event is sent when the dialog opens, before the user has picked an address.
        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("send_report_email")
                .setLabel("Generate")
                .build());
    }

    /**
     * Draws prepare as in progress and then sends the command that starts the operation. The stage
     * is set to IOSDEMO_PREPARE_DEVICE before sending, so events and onResume find that stage.
     */
    private void startIOSDemo() {
        mIOSDemoResult.setVisibility(View.GONE);
        mIOSDemoProgress.setVisibility(View.VISIBLE);
        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mProgressTitle.setText(getResources().getString(R.string.prepare_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
        mIOSDemoError.setVisibility(View.GONE);
        mPrepareTag.setText(getString(R.string.iosdemo_processing_tag));
        mPrepareTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
        mCheckTag.setText("...");
        mCheckTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
        mIOSDemoTag.setText("...");
        mIOSDemoTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
        mVerifyTag.setText("...");
        mVerifyTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));

        // The command names the IOSDemoManagement class and passes the source id as value. The
        // arguments carry SDK, OS and the full clean flag.
        Message message_iosdemo = new Message();
        message_iosdemo.setType("COM");
        message_iosdemo.setName("IOSDEMO");
        message_iosdemo.setCl("IOSDemoManagement");
        message_iosdemo.setClient("CAJITAclient");
        message_iosdemo.setValue(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource().getId());
        message_iosdemo.setArgv0Para(((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource().getSdk());
        // Ids starting with "APPLE@" replace the SDK argument with "1". For example, id "APPLE@x"
        // sends argv0 "1", and any other id keeps getSdk().
        if (((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource().getId().startsWith("APPLE@")) {
            message_iosdemo.setArgv0Para("1");
        }
        message_iosdemo.setArgv1Para((((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().getSource().getOs()));
        // The boolean flag is sent as the text "true" or "false".
        message_iosdemo.setArgv2Para((((POSApplication) getApplication()).getState().getIOSDemoDevicesObj().isFull_clean())+"");
        ((POSApplication) getApplication()).getState().setCurrentStage(AppContextState.IOSDEMO_PREPARE_DEVICE);
        mService.sendMessage(message_iosdemo);

    }

    /**
     * Marks all four tags done and clears the title, keeping the spinner and the please-wait
     * subtitle until the completion event shows the result panel.
     */
    private void verifyDevice() {
        mIOSDemoResult.setVisibility(View.GONE);
        mIOSDemoProgress.setVisibility(View.VISIBLE);
        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mProgressTitle.setText("");
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
        mIOSDemoError.setVisibility(View.GONE);
        mPrepareTag.setText(getString(R.string.iosdemo_done_tag));
        mPrepareTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mCheckTag.setText(getString(R.string.iosdemo_done_tag));
        mCheckTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mIOSDemoTag.setText(getString(R.string.iosdemo_done_tag));
        mIOSDemoTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mVerifyTag.setText(getString(R.string.iosdemo_done_tag));
        mVerifyTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
    }


    @Override
    public void onBackPressed() {
        // In the result stage, back asks to confirm exit with withResult false, unless a report
        // email was sent. In any other stage it opens the cancel confirmation with no button to
        // disable.
        if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.IOSDEMO_RESULT) {
            if (mExitWithoutAsking == false) {
                // Confirm exit
                showExitWarningDialog(false);
            } else {
                super.onBackPressed();
            }
        } else {
            Log.i(TAG,"Back pressed");
            showCancelWarningDialog(null);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call super
        super.onCreate(savedInstanceState);
        // Only the presence of a bundle matters. onSaveInstanceState adds nothing, so any
        // recreation counts as restored.
        mRestored = savedInstanceState != null;

        // Initialises the action bar with progress
        // indicator
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Load layout
        setContentView(R.layout.activity_iosdemo_device);

        // Load task fragment if necessary
        mIOSDemoDeviceTask = (IOSDemoDeviceTask) mFragmentManager
                .findFragmentByTag("IOSDemoDeviceTask");

        // Progress labels
        mPrepareTag = (TextView) findViewById(R.id.prepare_phase_tag);
        mCheckTag = (TextView) findViewById(R.id.check_phase_tag);
        mIOSDemoTag = (TextView) findViewById(R.id.iosdemo_phase_tag);
        mVerifyTag = (TextView) findViewById(R.id.verify_phase_tag);

        // Progress values and views
        mIOSDemoResult = (RelativeLayout) findViewById(R.id.iosdemo_result);
        mIOSDemoProgress = (RelativeLayout) findViewById(R.id.iosdemo_progress);
        mIOSDemoError = (RelativeLayout) findViewById(R.id.iosdemo_error_result);
        mIOSDemoResultId = (TextView) findViewById(R.id.iosdemo_operation_id_value);
        mIOSDemoResultName = (TextView) findViewById(R.id.iosdemo_device_name_value);
        mIOSDemoResultModel = (TextView) findViewById(R.id.iosdemo_device_model_value);
        mErrorTitle = (TextView) findViewById(R.id.iosdemo_error_title);
        mOperationId = (TextView) findViewById(R.id.operation_id_value);
        mIOSDemoNotes = (TextView) findViewById(R.id.iosdemo_notes);
        mRepeatButton = (Button) findViewById(R.id.iosdemo_repeatButton);
        mCancel = (Button) findViewById(R.id.iosdemo_cancel_button);
        mBack = (Button) findViewById(R.id.iosdemo_back_button);
        // Cancel starts disabled and visible, and Back starts hidden, until events or onResume
        // change them.
        mCancel.setEnabled(false);
        mCancel.setVisibility(View.VISIBLE);
        mBack.setVisibility(View.GONE);
        mIOSDemoResult.setVisibility(View.GONE);
        mIOSDemoProgress.setVisibility(View.VISIBLE);
        mIOSDemoError.setVisibility(View.GONE);
        mWaitBar = (SpinKitView) findViewById(R.id.iosdemo_wait_bar);
        mProgressBar = (NumberProgressBar) findViewById(R.id.iosdemo_progress_bar);
        mProgressTitle = (TextView) findViewById(R.id.iosdemo_progressTitle);
        mProgressSubTitle = (TextView) findViewById(R.id.iosdemo_progressSubTitle);

        // Repeat cancels on the service and closes the activity without confirmation.
        mRepeatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.cancel(WebsocketService.IOSDEMO_CANCEL);
                IOSDemoDeviceActivity.this.finish();
            }
        });

        // Cancel button listener
        Intent intent = getIntent();
        android.util.Log.i("SMDA.onCreate", "4   : " + intent);
        mCancel.setOnClickListener(mCancelButtonClickListener);
        mBack.setOnClickListener(mCancelButtonClickListener);

        // startService keeps the service running beyond this binding. bindService then delivers
        // the instance to mConnection asynchronously.
        Intent intentService = new Intent(IOSDemoDeviceActivity.this, WebsocketService.class);
        startService(intentService);
        android.util.Log.i("EVENT_BUS","Bind");
        bindService(intentService, mConnection, BIND_AUTO_CREATE);
        // Set as soon as binding is requested, before onServiceConnected. onDestroy unbinds when
        // this flag or mService is set.
        mBound = true;

        // Obtain the analytics tracker
        mAnalyticsTracker = ((POSApplication) getApplication())
                .getTracker();
    }

    /**
     * Keeps the menu so the help handler can reach its first item.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.multimedia, menu);
        this.menu=menu;
        return true;
    }

    /**
     * Only the report email destination is handled. Other ids are ignored.
     */
    @Override
    public void onDestination(final int destinationId, final String email) {
        if (destinationId == R.id.action_send_report_email)
            sendReportEmail(email);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detach our existing connection.
        if (mService!=null || mBound) {
            android.util.Log.i("EVENT_BUS","Unbind");
            // Unbinding without unregistering is enough here, because onPause has already removed
            // the activity from the event bus.
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_add_notes) {
            showAddNotesDialog();
            return true;
        } else if (item.getItemId() == R.id.action_send_report_email) {
            // Code and pin are copied into the task before the dialog opens, so the task has them
            // when onDestination sends the email.
            mIOSDemoDeviceTask.setCode(((POSApplication)getApplication()).getState().getIOSDemoDevicesObj().getCode());
            mIOSDemoDeviceTask.setPin(((POSApplication)getApplication()).getState().getIOSDemoDevicesObj().getPin());
            showSendReportEmailDialog();
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            // Configure icon
            MenuItem item1 = menu.getItem(0);
            // The first menu item's icon is set to the help drawable before the chat opens.
            item1.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_help));

            // Launches the in-app support chat
            String wsUsername = mService.getWsusername();
            // A missing username is sent to the chat as "N/A".
            String user = wsUsername == null ? "N/A" : wsUsername;

            // The visitor name, tag and department are set on the chat providers before the chat
            // screen is launched.
            Chat.INSTANCE.providers().pushNotificationsProvider();
            Chat.INSTANCE.providers().profileProvider().setVisitorInfo(VisitorInfo.builder().withName(user).build(), null);
            Chat.INSTANCE.providers().profileProvider().addVisitorTags(Arrays.asList("POS"), null);
            Chat.INSTANCE.providers().chatProvider().setDepartment("POS", null);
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
        // Items not handled here return false after the superclass has seen them.
        return false;

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removes this object from receiving any events
        if (mService != null) {
            // Unregister the activity
            android.util.Log.i("EVENT_BUS","Unregister");
            // Events posted while paused are not received. onResume redraws from the stored stage
            // so the screen catches up.
            mService.getEventBus().unregister(this);
        }
        setProgressBarIndeterminateVisibility(false);
        POSApplication.activityPaused();
    }

    /**
     * Report email and add notes are visible only in the IOSDEMO_RESULT stage. resultIOSDemo
     * invalidates the menu so this runs again when the result is drawn.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Configure menu item state
        MenuItem shareProfile = menu
                .findItem(R.id.action_send_report_email);
        MenuItem addNotes = menu
                .findItem(R.id.action_add_notes);

        // Diagnostic report menu configuration
        if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.IOSDEMO_RESULT) {
            shareProfile.setVisible(true);
            addNotes.setVisible(true);
        } else {
            shareProfile.setVisible(false);
            addNotes.setVisible(false);
        }
        return true;
    }

    @Override
    public void onReportEmailError(final Exception exception) {
        // Shows an alert crouton and leaves the exit behaviour unchanged.
        Crouton.showText(this, R.string.label_email_error,
                POSCroutonStyle.ALERT);
    }

    @Override
    public void onReportEmailSending() {
        Crouton.showText(this, R.string.label_email_sending,
                POSCroutonStyle.INFO);
    }

    @Override
    public void onReportEmailSent() {
        // After a sent email, both the back key and the Back button leave without asking for
        // confirmation.
        Crouton.showText(this, R.string.label_email_sent,
                POSCroutonStyle.CONFIRM);
        // Exit without confirmation once email has been sent
        mExitWithoutAsking = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume mService is still null, so registration is left to
        // onServiceConnected.
        if (mService!=null && !mService.getEventBus().isRegistered(this)) {
            android.util.Log.i("EVENT_BUS","Register");
            mService.getEventBus().register(this);
        }
        // Redraws the screen for the stored stage. IOSDEMO_IOSDEMO_DEVICE also re-enables Cancel,
        // and IOSDEMO_RESULT shows the result panel again.
        if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.IOSDEMO_PREPARE_DEVICE) {
            prepareDevice();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.IOSDEMO_CHECK_DEVICE) {
            checkDevice();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.IOSDEMO_IOSDEMO_DEVICE) {
            iOSDemoDevice();
            mCancel.setEnabled(true);
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.IOSDEMO_VERIFY_DEVICE) {
            verifyDevice();
        } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.IOSDEMO_RESULT) {
            resultIOSDemo("finished");
        }
        // Show progress indicator
        setProgressBarIndeterminateVisibility(true);
        POSApplication.activityResumed();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Nothing is added to the bundle. The stage lives in the application state and survives
        // recreation.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The task fragment is added only when onCreate did not find one by its tag. The same tag
        // is used here so a recreated activity finds it.
        if (mIOSDemoDeviceTask == null) {
            Log.d(TAG, "Generating new task");
            mIOSDemoDeviceTask = IOSDemoDeviceTask.newInstance();
            mFragmentManager.beginTransaction()
                    .add(mIOSDemoDeviceTask, "IOSDemoDeviceTask")
                    .commit();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
