/*
 * Drives a device-wipe screen that runs over a bound WebsocketService: the activity sends one
 * reset request, then reacts to the service's event-bus events on the main thread. The work moves
 * through four phases (prepare, check, reset, verify), tracked as the current stage in the shared
 * application state. Each end-of-phase event redraws the phase tags and progress panel and
 * advances the stage, and onResume replays the matching redraw after the activity comes back.
 * Other events move the progress bar, show or dismiss on-device instruction dialogs, or switch to
 * the error panel. At RESET_RESULT the result panel and the notes and report-email menu items
 * appear, and the email is handed to a headless ResetDeviceTask fragment.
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
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.quameto.android.pos.service.data.WebSocketResetCheckDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetClearEvent;
import com.quameto.android.pos.service.data.WebSocketResetDeletingContentEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndCheckDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndPrepareDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndResetDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndVerifyDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetIResetEvent;
import com.quameto.android.pos.service.data.WebSocketResetInstallSonEvent;
import com.quameto.android.pos.service.data.WebSocketResetPermissionsSonEvent;
import com.quameto.android.pos.service.data.WebSocketResetPrepareDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketResetStartEvent;
import com.quameto.android.pos.service.data.WebSocketResetUninstallEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.task.ResetDeviceTask;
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

/**
 * Listens for the chosen email destination through DestinationDialogCallbacks and for report-email
 * progress through ResetDeviceTask.TaskCallbacks. Everything else arrives as onEventMainThread
 * calls from the service's event bus, which is registered in onServiceConnected and onResume and
 * unregistered in onPause.
 */
public class ResetDeviceActivity extends POSActivity implements
        DestinationDialogFragment.DestinationDialogCallbacks,
        ResetDeviceTask.TaskCallbacks {

    public final static String RESET_ACTIVITY_RESULT_KEY = "RESET_ACTIVITY_RESULT";
    public static final String TAG = LogUtils.makeLogTag(ResetDeviceActivity.class);
    private static final String RESET_DEVICE_RESULT = "RESET_DEVICE_RESULT ";
    private static final String RESET_EXECUTION_TIMER_KEY = "EXECUTION_TIMER";
    /**
     * Taken when the instance is constructed. Used in onCreate to find the retained
     * ResetDeviceTask by its tag and in onStart to add a new one.
     */
    private final FragmentManager mFragmentManager = getFragmentManager();
    private TextView mPrepareTag;
    private TextView mCheckTag;
    private TextView mResetTag;
    private TextView mVerifyTag;
    private RelativeLayout mResetResult;
    private RelativeLayout mResetProgress;
    private RelativeLayout mResetError;
    private TextView mResetResultId;
    private TextView mResetResultName;
    private TextView mResetResultModel;
    private TextView mErrorTitle;
    private TextView mOperationId;
    private TextView mResetNotes;
    private NumberProgressBar mProgressBar;
    private TextView mProgressTitle;
    private TextView mProgressSubTitle;
    private Button mRepeatButton;
    private Button mCancel;
    private Button mBack;
    private Tracker mAnalyticsTracker;
    /**
     * Confirmation dialog for cancelling the reset. It is built once, and while it is showing, the
     * instruction dialogs are not shown on top of it.
     */
    private android.app.AlertDialog mCancelDialog;
    /**
     * The button that opened the cancel confirmation, or null when it was opened by the back key.
     * It is disabled while the confirmation is up and re-enabled if the user declines.
     */
    private Button mCancelDialogButton;
    /**
     * Becomes true only after the report email is sent. From then on, the back key and the
     * cancel/back buttons leave at once instead of showing the exit warning.
     */
    private boolean mExitWithoutAsking = false;
    private WebsocketService mService;
    /**
     * Headless fragment that sends the report email. It is found by tag in onCreate or created in
     * onStart, so it exists before any menu action reaches it.
     */
    private ResetDeviceTask mResetDeviceTask;
    /**
     * Set to true as soon as bindService is called, not when the connection completes. onDestroy
     * uses it to decide whether to unbind.
     */
    boolean mBound = false;
    // Set when onServiceConnected had to open the connection. The step it held back then
    // runs on WebSocketConnect.
    private boolean mConnecting;
    /**
     * True when onCreate received a saved state. In that case, binding to the service never sends
     * a new reset request, because the run already in progress is redrawn from the stored stage.
     */
    private boolean mRestored = false;
    private AlertDialog mDisconnectedDialog;
    private Menu mMenu;
    private AlertDialog mExitDialog;
    /**
     * Finish flag from the latest showExitWarningDialog call. It is kept in a field because the
     * dialog's click handler is created only once.
     */
    private boolean mExitFinish;
    private MaterialDialog mShowAttrsDialog;
    private MaterialDialog mErrorProcess;
    private MaterialDialog mErrorWebSocket;
    private MaterialDialog mErrorWebBusy;
    private MaterialDialog mErrorWebForbidden;
    private MaterialDialog mErrorWebOccupied;
    private SpinKitView mWaitBar;
    /**
     * Cached dialogs, each built on first use and reused. The peripheral warning follows the
     * completion event. The other five are on-device instruction dialogs whose only button opens
     * the cancel confirmation.
     */
    private AlertDialog removePerifericals;
    private AlertDialog installSonAppInstructions;
    private AlertDialog grantSonAppInstructions;
    private AlertDialog deleteAccountsInstructions;
    private AlertDialog allowAppInstructions;
    private AlertDialog findMyPhone;
    /**
     * Shared by the cancel button and the back button. During the reset phase it asks the service
     * to cancel and disables itself until the stage handling enables it again. In other stages it
     * asks before leaving, unless the report email has already been sent, in which case it returns
     * RESULT_OK at once.
     */
    private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("OnClickListener", "OnClickListener : START1 -> " + ((POSApplication) getApplication()).getState()
                    .getCurrentStage());

            if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.RESET_RESET_DEVICE) {
                Log.d("OnClickListener", "OnClickListener : ENTER");
                mService.cancel(WebsocketService.RESET_CANCEL);
                mCancel.setEnabled(false);
                Log.d("OnClickListener", "OnClickListener : END");
            } else if (!mExitWithoutAsking) {
                showExitWarningDialog(true);
            } else {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * These three listeners are passed to the email destination dialog and only write log lines;
     * they do not change mExitWithoutAsking.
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
     * Created in the constructor so it exists before onCreate binds with it. On connection it
     * stores the service, registers the activity on its event bus, and either sends the reset
     * request or starts the socket first.
     */
    private ServiceConnection mConnection;

    public ResetDeviceActivity() {
        super();
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i("mConnection", "Service Connected");
                // We've bound to WebsocketService, cast the IBinder and get the service instance
                WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) service;
                mService = binder.getService();
                // Drops every sticky event the service's bus is holding before this activity
                // registers.
                mService.getEventBus().removeAllStickyEvents();
                // The isRegistered check stops a second registration, because onResume may already
                // have registered this activity when the connection arrives later.
                if (!mService.getEventBus().isRegistered(ResetDeviceActivity.this)) {
                    Log.i("EVENT_BUS", "Register");
                    mService.getEventBus().register(ResetDeviceActivity.this);
                }

                // When the service is already connected, the reset starts straight away, unless the
                // activity is being recreated. Otherwise only a connection is started here, and the
                // reset message is not sent from this callback.
                if (!mService.isConnected()) {
                    mService.startConnection();
                    // On a restored activity, mConnecting stays false, so the coming
                    // WebSocketConnect event does not send a second reset request.
                    mConnecting = !mRestored;
                } else if (!mRestored) {
                    startReset();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is cleared. mService keeps its last value, so onDestroy
                // still unbinds.
                mBound = false;
            }
        };
    }

    /**
     * Handles service errors until the result is reached. It builds its five dialogs on first use,
     * marks the phase tag of the current stage as failed, then picks a dialog and an error hint
     * from the message text. Once the stage is RESET_RESULT, every error is ignored.
     */
    public void onEventMainThread(WebSocketError wsError) {
        Log.i(TAG, "wsError: " + wsError.getMsg());

        if (((POSApplication) this.getApplication()).getState().getCurrentStage() != AppContextState.RESET_RESULT) {
            // A null message leaves the screen untouched, with no tag marked and no panel change.
            if (wsError.getMsg() == null)
                return;

            // Each cached dialog is dismissed before the branch below decides which one to show,
            // so at most one of them is open after this event.
            if (mErrorProcess != null) {
               mErrorProcess.dismiss();
            }
            if (mErrorProcess == null) {
                // autoDismiss(false) keeps the dialog open after a button press, so both handlers
                // dismiss it themselves. OK also closes the activity, while cancel leaves the user
                // on the error panel.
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
                                finish();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).build();
            }

            if (mErrorWebSocket != null) {
                mErrorWebSocket.dismiss();
            }
            if (mErrorWebSocket == null) {
                // Its OK handler takes no further action, so the activity stays open on the error
                // panel.
                mErrorWebSocket =  new MaterialDialog.Builder(this)
                        .title(R.string.kkb_disconnected_title)
                        .content(R.string.kkb_disconnected_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                            }
                        }).build();

            }

            if (mErrorWebBusy != null) {
                mErrorWebBusy.dismiss();
            }
            if (mErrorWebBusy == null) {
                mErrorWebBusy =  new MaterialDialog.Builder(this)
                        .title(R.string.busy_error)
                        .content(R.string.busy_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                            }
                        }).build();
            }

            if (mErrorWebForbidden != null) {
                mErrorWebForbidden.dismiss();
            }
            if (mErrorWebForbidden == null) {
                // OK on this dialog finishes the activity, and the occupied dialog below does the
                // same.
                mErrorWebForbidden =  new MaterialDialog.Builder(this)
                        .title(R.string.forbidden_error)
                        .content(R.string.forbidden_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                finish();
                            }
                        }).build();
            }

            if (mErrorWebOccupied != null) {
                mErrorWebOccupied.dismiss();
            }
            if (mErrorWebOccupied == null) {
                mErrorWebOccupied =  new MaterialDialog.Builder(this)
                        .title(R.string.occupied_error)
                        .content(R.string.occupied_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                finish();
                            }
                        }).build();
            }


            // The failed tag follows the stage stored in the application state. For example, an
            // error during the check stage turns the check tag into the fail text in the error
            // colour.
            if (((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.RESET_PREPARE_DEVICE) {
                mPrepareTag.setText(getString(R.string.reset_fail_tag));
                mPrepareTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            } else if (((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.RESET_CHECK_DEVICE) {
                mCheckTag.setText(getString(R.string.reset_fail_tag));
                mCheckTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            } else if (((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.RESET_RESET_DEVICE) {
                mResetTag.setText(getString(R.string.reset_fail_tag));
                mResetTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            } else if (((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.RESET_VERIFY_DEVICE) {
                mVerifyTag.setText(getString(R.string.reset_fail_tag));
                mVerifyTag.setTextColor(ContextCompat.getColor(this, R.color.error));
            }

            // "conn" and "nobox" share the disconnected dialog. Each dialog branch calls
            // displayErrorProcessing first and then sets the specific hint, because
            // displayErrorProcessing writes the generic processing hint and would overwrite it if
            // called second.
            if ((wsError.getMsg().equals("conn") || wsError.getMsg().equals("nobox"))) {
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
            } else if (wsError.getMsg().equals("RESET_VERIFY")) {
                mVerifyTag.setText(getString(R.string.reset_fail_tag));
                mVerifyTag.setTextColor(ContextCompat.getColor(this, R.color.error));
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.process_error_message);
            } else if (wsError.getMsg().equals("RESET_CHECK")) {
                mCheckTag.setText(getString(R.string.reset_fail_tag));
                mCheckTag.setTextColor(ContextCompat.getColor(this, R.color.error));
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.process_error_message);
            } else if (wsError.getMsg().equals("RESET_PREPARE")) {
                mPrepareTag.setText(getString(R.string.reset_fail_tag));
                mPrepareTag.setTextColor(ContextCompat.getColor(this, R.color.error));
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.process_error_message);
            } else if (wsError.getMsg().equals("RESET_COM")) {
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.process_error_message);
            } else if (wsError.getMsg().equals("RESET_RESET")) {
                mResetTag.setText(getString(R.string.reset_fail_tag));
                mResetTag.setTextColor(ContextCompat.getColor(this, R.color.error));
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.process_error_message);
            } else if (wsError.getMsg().equals("RESET_CMD")) {
                displayErrorProcessing();
                mErrorTitle.setHint(R.string.process_error_message);
            } else {
                // Any other message returns here after the stage tag has already been marked as
                // failed, but without showing the error panel.
                return;
            }


        }
    }

    /**
     * Both of these events are only logged.
     */
    public void onEventMainThread(WebSocketEndProgressEvent event) {
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");
    }

    public void onEventMainThread(WebSocketBeginDiscoverDeviceEvent event) {
        Log.i("onEventMainThread", "WebSocketBeginDiscoverDeviceEvent");
    }

    /**
     * Stores the operation code and PIN only when both are present, so a partial event keeps the
     * earlier values. They later fill the result panel and the report email.
     */
    public void onEventMainThread(WebSocketResetStartEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEvent");
        if (event.getCode() != null && event.getPin() != null) {
            ((POSApplication) this.getApplication()).getState().getResetDevicesObj().setCode(event.getCode());
            ((POSApplication) this.getApplication()).getState().getResetDevicesObj().setPin(event.getPin());
        }
    }

    /**
     * Final success event. It stores the code and PIN if both are given, shows the result panel,
     * warns about any SIM card or SD card still inserted, and moves the stage to RESET_RESULT.
     */
    public void onEventMainThread(WebSocketStartCompletionResultEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEvent");
        if (event.getCode() != null && event.getPin() != null) {
            ((POSApplication) this.getApplication()).getState().getResetDevicesObj().setCode(event.getCode());
            ((POSApplication) this.getApplication()).getState().getResetDevicesObj().setPin(event.getPin());
        }
        resultReset("finished");

        // The warning is considered only when the device record holds a SIM or SD value. Even
        // then, it is shown only if one of the values below adds a line.
        if(((POSApplication) this.getApplication()).getState().getResetDevicesObj().getSim() != null ||
                ((POSApplication) this.getApplication()).getState().getResetDevicesObj().getSd() != null) {
            boolean showWarning = false;
            String msg = getResources().getString(R.string.frElConnectedIntro);
            if("true".equals(((POSApplication) this.getApplication()).getState().getResetDevicesObj().getSim())){
                msg += getResources().getString(R.string.frElConnectedSIM);
                showWarning = true;
            }

            // For example, sim "true" and sd "2" give the intro, the SIM line, the SD line and the
            // footer. An sd value other than "1" or "2" adds no SD line.
            if("1".equals(((POSApplication) this.getApplication()).getState().getResetDevicesObj().getSd())){
                msg += getResources().getString(R.string.frElConnectedSDMaybe);
                showWarning = true;
            } else if("2".equals(((POSApplication) this.getApplication()).getState().getResetDevicesObj().getSd())){
                msg += getResources().getString(R.string.frElConnectedSD);
                showWarning = true;
            }

            msg += getResources().getString(R.string.frElConnectedFooter);

            // The dialog is created on the first warning, so its text stays the message composed
            // at that time.
            if(showWarning){
                if(removePerifericals == null){
                    removePerifericals = new AlertDialog.Builder(this)
                            .setTitle(R.string.warning)
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                }

                if(!removePerifericals.isShowing()){
                    removePerifericals.show();
                }
            }
        }

        ((POSApplication) this.getApplication()).getState().setCurrentStage(AppContextState.RESET_RESULT);
    }

    /**
     * The end events are handled in order: end of reset, end of verify, end of check, end of
     * prepare. Each draws the screen for the phase that follows and stores the next stage, so
     * onResume can redraw the same screen later.
     */
    public void onEventMainThread(WebSocketResetEndResetDeviceEvent event) {
        resetDevice();
        ((POSApplication) this.getApplication()).getState().setCurrentStage(AppContextState.RESET_VERIFY_DEVICE);
    }

    public void onEventMainThread(WebSocketResetEndVerifyDeviceEvent event) {
        verifyDevice();
        ((POSApplication) this.getApplication()).getState().setCurrentStage(AppContextState.RESET_RESULT);
    }

    /**
     * Cancelling through the button is allowed only from here, when the reset phase begins.
     * onCreate leaves the button disabled.
     */
    public void onEventMainThread(WebSocketResetEndCheckDeviceEvent event) {
        checkDevice();
        ((POSApplication) this.getApplication()).getState().setCurrentStage(AppContextState.RESET_RESET_DEVICE);
        mCancel.setEnabled(true);
    }

    /**
     * The IMEI is stored only when the event carries one. The check layout is drawn whether or not
     * it does.
     */
    public void onEventMainThread(WebSocketResetEndPrepareDeviceEvent event) {
        if(event.getImei() != null){
            ((POSApplication) this.getApplication()).getState().getResetDevicesObj().getSource().setImei(event.getImei());
        }
        prepareDevice();
        ((POSApplication) this.getApplication()).getState().setCurrentStage(AppContextState.RESET_CHECK_DEVICE);
    }

    public void onEventMainThread(WebSocketResetPrepareDeviceEvent event) {
        // Any result other than "ok", including a missing one, switches to the error panel. With
        // "ok", only Android devices update the stored IMEI.
        if( (event.getResult() != null && event.getResult().equals("ok")) ){
            if(event.isAndroid()){
                ((POSApplication) this.getApplication()).getState().getResetDevicesObj().getSource().setImei(event.getImei());
            }
        } else {
            displayErrorProcessing();
        }
    }

    /**
     * Replaces the install instructions with the permissions instructions. Its only button opens
     * the cancel confirmation.
     */
    public void onEventMainThread(WebSocketResetPermissionsSonEvent event) {
        Log.i(TAG, "WebSocketResetPermissionsSonEvent: " + event);
        String title = getString(R.string.permissionsSonApp);
        String msg = getString(R.string.permissionsSonAppBody);

        if(installSonAppInstructions != null && installSonAppInstructions.isShowing()){
            installSonAppInstructions.dismiss();
        }

        if(grantSonAppInstructions == null) {
            grantSonAppInstructions =  new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showCancelWarningDialog(grantSonAppInstructions.getButton(which));
                    }
                })
                .create();
        }

        // The dialog stays hidden while the cancel confirmation is open, so the two never stack.
        if(!grantSonAppInstructions.isShowing()) {
            if(mCancelDialog == null || !mCancelDialog.isShowing()) {
                grantSonAppInstructions.show();
            }
        }
    }
    /**
     * Shows progress for deleting content. Only values ending in "%" are used.
     */
    public void onEventMainThread(WebSocketResetDeletingContentEvent event) {
        Log.i(TAG, "WebSocketResetDeletingContentEvent: " + event.getProgress());
        if(event.getProgress() != null && event.getProgress().endsWith("%")){
            try {
                // For example, "45.5%" loses its last character, parses as 45.5 and is drawn as
                // 46. Text that does not parse is logged, and the bar is left unchanged.
                float val = Float.parseFloat(event.getProgress().substring(0, event.getProgress().length()-1));
                String title = getString(R.string.fr_deletingContent);
                String subTitle = event.getProgress();

                mWaitBar.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(Math.round(val));

                mProgressTitle.setText(title);
                mProgressSubTitle.setText(subTitle);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Replaces the permissions instructions with install instructions whose message ends with the
     * path from the event.
     */
    public void onEventMainThread(WebSocketResetInstallSonEvent event) {
        Log.i(TAG, "WebSocketResetInstallSonEvent: " + event.getPath());
        String title = getString(R.string.fr_installSonApp);
        String msg = getString(R.string.fr_installSonAppBody) + event.getPath();

        // The dialog is built only once, and its message is refreshed with each event's install
        // path.
        if(grantSonAppInstructions != null && grantSonAppInstructions.isShowing()){
            grantSonAppInstructions.dismiss();
        }

        if(installSonAppInstructions == null) {
            installSonAppInstructions =  new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showCancelWarningDialog(installSonAppInstructions.getButton(which));
                    }
                })
                .create();
        } else {
            installSonAppInstructions.setMessage(msg);
        }

        if(!installSonAppInstructions.isShowing()) {
            if(mCancelDialog == null || !mCancelDialog.isShowing()) {
                installSonAppInstructions.show();
            }
        }
    }

    /**
     * Progress is the app index over the app count. For example, app "3" and count "12" give 25 on
     * the bar and "3/12" as the subtitle.
     */
    public void onEventMainThread(WebSocketResetUninstallEvent event) {
        Log.i(TAG, "WebSocketResetUninstallEvent: " + event.getApp() + ", " + event.getCount());
        String title = getString(R.string.fr_uninstallApp);
        String subTitle = event.getApp() + "/"+ event.getCount();

        mWaitBar.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        // Non-numeric text makes parseInt throw. A count of "0" makes the float division give
        // infinity or NaN rather than throw.
        Integer appVal = Integer.parseInt(event.getApp());
        Integer countVal = Integer.parseInt(event.getCount());
        Float val = ((float)appVal)/((float)countVal)*100f;
        mProgressBar.setProgress(Math.round(val));

        mProgressTitle.setText(title);
        mProgressSubTitle.setText(subTitle);
    }

    /**
     * Same calculation as the uninstall handler, with the clear-app title.
     */
    public void onEventMainThread(WebSocketResetClearEvent event) {
        Log.i(TAG, "WebSocketResetClearEvent: " + event.getApp() + ", " + event.getCount());
        String title = getString(R.string.fr_clearApp);
        String subTitle = event.getApp() + "/"+ event.getCount();

        mWaitBar.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        Integer appVal = Integer.parseInt(event.getApp());
        Integer countVal = Integer.parseInt(event.getCount());
        Float val = ((float)appVal)/((float)countVal)*100f;
        mProgressBar.setProgress(Math.round(val));

        mProgressTitle.setText(title);
        mProgressSubTitle.setText(subTitle);
    }
    /**
     * Handles progress from the reset tool. The title is set to the generic reset phase first, and
     * stays that way when the type or message is null.
     */
    public void onEventMainThread(WebSocketResetIResetEvent event) {
        Log.i(TAG, "iresetProcess: " + event.getType() + ", " +  event.getMessage());
        mProgressTitle.setText(getResources().getString(R.string.reset_phase));

        if(event.getType() != null && event.getMessage() != null) {
            String title = "";
            String subTitle = "";

            // A phase message has the form "step:option". For example, "3:..." shows the step-3
            // title with the spinner and remembers that title, while "3:40.7" shows the same title
            // with the bar at 40.
            if (event.getType().equals("phase")) {
                String phase = event.getMessage();
                String args[] = phase.split(":");
                String number = args[0];
                String option = args[1];

                // Only the step digits "0" to "7" select a title.
                int tag = 0;
                switch (number) {
                    case "0":
                        tag = R.string.idevice_STEP0;
                        break;
                    case "1":
                        tag = R.string.idevice_STEP1;
                        break;
                    case "2":
                        tag = R.string.idevice_STEP2;
                        break;
                    case "3":
                        tag = R.string.idevice_STEP3;
                        break;
                    case "4":
                        tag = R.string.idevice_STEP4;
                        break;
                    case "5":
                        tag = R.string.idevice_STEP5;
                        break;
                    case "6":
                        tag = R.string.idevice_STEP6;
                        break;
                    case "7":
                        tag = R.string.idevice_STEP7;
                        break;
                }

                title = getString(tag);
                if (option.equals("...")) {
                    mWaitBar.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    ((POSApplication) this.getApplication()).getState().getResetDevicesObj().setCurrent_idevice_tag(tag);
                    subTitle = getString(R.string.please_wait);
                } else {
                    mWaitBar.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    // intValue truncates, so 40.7 becomes 40, unlike the rounding used for
                    // deleting content.
                    Float val = Float.parseFloat(option);
                    mProgressBar.setProgress(val.intValue());
                    subTitle = getString(R.string.please_wait);
                }
            } else if (event.getType().equals("progress")) {
                // Uses the title stored by the last "..." phase event. For example, "62.9%" drops
                // the percent sign and sets the bar to 62.
                title = getString(((POSApplication) this.getApplication()).getState().getResetDevicesObj().getCurrent_idevice_tag());

                mWaitBar.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                Float val = Float.parseFloat(event.getMessage().replace("%", ""));
                mProgressBar.setProgress(val.intValue());
                subTitle = getString(R.string.please_wait);
            } else if (event.getType().equals("downloading")) {
                title = getString(R.string.idevice_download);
                mWaitBar.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);


                // "start" resets the bar to 0. Any other download message is read as a percentage.
                if (event.getMessage().equals("start")) {
                    mProgressBar.setProgress(0);
                } else {
                    Float val = Float.parseFloat(event.getMessage().replace("%", ""));
                    mProgressBar.setProgress(val.intValue());
                }
                subTitle = getString(R.string.please_wait);
            } else if (event.getType().equals("udid")) {
            }
            // A "udid" event changes nothing on screen apart from the generic title set at the
            // top.
            if(!event.getType().equals("udid")) {
                mProgressTitle.setText(title);
                mProgressSubTitle.setText(subTitle);
            }
        }
    }

    /**
     * The SD and SIM values are stored first, whatever the result, so the completion handler can
     * later warn about them. The rest of the method opens or closes the instruction dialog the
     * device still needs.
     */
    public void onEventMainThread(WebSocketResetCheckDeviceEvent event) {
        if(event.getData() != null){
            if(event.getData().getSd() != null){
                ((POSApplication) this.getApplication()).getState().getResetDevicesObj().setSd(event.getData().getSd());
            }
            if(event.getData().getSim() != null){
                ((POSApplication) this.getApplication()).getState().getResetDevicesObj().setSim(event.getData().getSim());
            }
        }

        if(event.isAndroid()){
            if(event.getResult() != null && event.getResult().equals("ok")){
                if(event.getData() != null){
                    // On Android, accounts "true" has priority. Only when accounts are not "true"
                    // is admin "false" checked, which swaps the delete-accounts dialog for the
                    // allow-app dialog.
                    if(event.getData().getAccounts().equals("true")){
                        if(deleteAccountsInstructions == null){
                            deleteAccountsInstructions = new AlertDialog.Builder(this)
                                    .setTitle(R.string.title_screenDeleteAccountsInstructions)
                                    .setMessage(R.string.text_screenDeleteAccountsInstructions)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showCancelWarningDialog(deleteAccountsInstructions.getButton(which));
                                        }
                                    })
                                    .create();
                        }

                        if (deleteAccountsInstructions != null) {
                            if (!deleteAccountsInstructions.isShowing()) {
                                if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                                    deleteAccountsInstructions.show();
                                }
                            }
                        }
                    } else if(event.getData().getAdmin().equals("false")){

                        if(deleteAccountsInstructions != null && deleteAccountsInstructions.isShowing()){
                            deleteAccountsInstructions.dismiss();
                        }

                        if(allowAppInstructions == null){
                            allowAppInstructions = new AlertDialog.Builder(this)
                                    .setTitle(R.string.title_screenAllowAppInstructions)
                                    .setMessage(R.string.text_screenAllowAppInstructions)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showCancelWarningDialog(allowAppInstructions.getButton(which));
                                        }
                                    })
                                    .create();
                        }

                        if(!allowAppInstructions.isShowing()){
                            if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                                allowAppInstructions.show();
                            }
                        }
                    } else {
                        if(deleteAccountsInstructions != null && deleteAccountsInstructions.isShowing()){
                            deleteAccountsInstructions.dismiss();
                        }

                        if(allowAppInstructions != null && allowAppInstructions.isShowing()){
                            allowAppInstructions.dismiss();
                        }
                    }
                }
            } else {
                displayErrorProcessing();
            }
        } else {
            // For devices that are not Android, only the find-my-phone value decides whether its
            // instructions are shown or dismissed.
            if(event.getResult() != null && event.getResult().equals("ok")){
                if(event.getData() != null) {
                    if (event.getData().getFind_my_phone().equals("true")) {
                        if (findMyPhone == null) {
                            findMyPhone = new AlertDialog.Builder(this)
                                    .setTitle(R.string.title_screenDisableFindMyPhoneInstructions)
                                    .setMessage(R.string.text_screenDisableFindMyPhoneInstructions)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showCancelWarningDialog(findMyPhone.getButton(which));
                                        }
                                    })
                                    .create();
                        }

                        if (!findMyPhone.isShowing()) {
                            if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                                findMyPhone.show();
                            }
                        }
                    } else if (findMyPhone != null && findMyPhone.isShowing()) {
                        findMyPhone.dismiss();
                    }
                }
            } else {
                displayErrorProcessing();
            }
        }
    }

    /**
     * The dialog is built once and shown only if it is not already showing. OK closes the
     * activity.
     */
    public void onEventMainThread(WebSocketDisconnect event) {
        if (mDisconnectedDialog == null) {
            mDisconnectedDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.kkb_disconnected_title)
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
     * Sends the reset request that onServiceConnected held back while the socket was opening. The
     * flag is cleared first, so a later reconnect does not start a second reset.
     */
    public void onEventMainThread(WebSocketConnect event) {
        if (mConnecting) {
            mConnecting = false;
            startReset();
        }
    }

    /**
     * Drawn when the check phase ends. It closes the check-related instruction dialogs, marks
     * prepare and check as done and reset as in progress, and shows the spinner with the reset
     * title.
     */
    private void checkDevice() {
        if(deleteAccountsInstructions != null && deleteAccountsInstructions.isShowing()){
            deleteAccountsInstructions.dismiss();
        }

        if(findMyPhone != null && findMyPhone.isShowing()){
            findMyPhone.dismiss();
        }

        if(allowAppInstructions != null && allowAppInstructions.isShowing()){
            allowAppInstructions.dismiss();
        }

        mResetResult.setVisibility(View.GONE);
        mResetProgress.setVisibility(View.VISIBLE);
        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mProgressTitle.setText(getResources().getString(R.string.reset_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
        mResetError.setVisibility(View.GONE);

        mPrepareTag.setText(getString(R.string.reset_done_tag));
        mPrepareTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mCheckTag.setText(getString(R.string.reset_done_tag));
        mCheckTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mResetTag.setText(R.string.reset_processing_tag);
        mResetTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
        mVerifyTag.setText("...");
        mVerifyTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));

    }


    /**
     * Switches to the error panel. Callers that want a specific message must set mErrorTitle's
     * hint after calling this, because it writes the generic processing hint.
     */
    private void displayErrorProcessing() {
        Log.i( "onEventMainThread", "WebSocketError uhm ");
        mErrorTitle.setHint(getResources().getString(R.string.processing_error));
        mResetResult.setVisibility(View.GONE);
        mResetProgress.setVisibility(View.GONE);
        mResetError.setVisibility(View.VISIBLE);

    }

    /**
     * Drawn when the prepare phase ends. It closes the app install and permission dialogs, marks
     * prepare as done and check as in progress, and shows the check title.
     */
    private void prepareDevice() {
        if(installSonAppInstructions != null && installSonAppInstructions.isShowing()){
            installSonAppInstructions.dismiss();
        }

        if(grantSonAppInstructions != null && grantSonAppInstructions.isShowing()){
            grantSonAppInstructions.dismiss();
        }

        mResetResult.setVisibility(View.GONE);
        mResetProgress.setVisibility(View.VISIBLE);
        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mProgressTitle.setText(getResources().getString(R.string.check_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
        mResetError.setVisibility(View.GONE);

        mPrepareTag.setText(getString(R.string.reset_done_tag));
        mPrepareTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mCheckTag.setText(getString(R.string.reset_processing_tag));
        mCheckTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
        mResetTag.setText("...");
        mResetTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
        mVerifyTag.setText("...");
        mVerifyTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
    }


    /**
     * Drawn when the reset phase ends. The first three tags show done and verify shows in
     * progress.
     */
    private void resetDevice(){
        // hide / show the different layouts
        mResetResult.setVisibility(View.GONE);
        mResetProgress.setVisibility(View.VISIBLE);
        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mProgressTitle.setText(getResources().getString(R.string.verify_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
        mResetError.setVisibility(View.GONE);

        // Set Text and Color phases
        mPrepareTag.setText(getString(R.string.reset_done_tag));
        mPrepareTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mCheckTag.setText(getString(R.string.reset_done_tag));
        mCheckTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mResetTag.setText(R.string.reset_done_tag);
        mResetTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mVerifyTag.setText(R.string.reset_processing_tag);
        mVerifyTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
    }

    /**
     * "finished" fills the result panel from the shared device record and swaps the cancel button
     * for the back button. Any other value shows the error panel.
     */
    private void resultReset(String wsResult) {
        Log.i(TAG, "iresetCompletion: " + wsResult);
        if (wsResult.equals("finished")) {
            // Rebuilds the menu, so onPrepareOptionsMenu can show the report and notes items once
            // the stage is RESET_RESULT.
            invalidateOptionsMenu();
            mResetResultId.setText(((POSApplication) this.getApplication()).getState().getResetDevicesObj().getCode());
            mResetResultName.setText(((POSApplication) this.getApplication()).getState().getResetDevicesObj().getSource().getName());
            mResetResultModel.setText(((POSApplication) this.getApplication()).getState().getResetDevicesObj().getSource().getModel());
            mResetResult.setVisibility(View.VISIBLE);
            mResetProgress.setVisibility(View.GONE);
            mResetError.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mBack.setVisibility(View.VISIBLE);

        } else {
            displayErrorProcessing();
        }
    }

    private void sendReportEmail(String destination) {
        // Hand off the sending of the report email to the fragment
        Log.i("sendReportEmail", "sendReportEmail: " + destination);
        // The email callbacks come back through onReportEmailSending, onReportEmailSent and
        // onReportEmailError.
        mResetDeviceTask.sendReportEmail(destination);
    }

    // Dialogs

    private void showAddNotesDialog() {
        // The notes dialog is built once. Its show listener clears the text and hides the frame
        // layout each time it opens.
        if (mShowAttrsDialog == null) {
            mShowAttrsDialog = new MaterialDialog.Builder(this)
                    .title(R.string.device_addnote)
                    .customView(R.layout.attr_list, true)
                    .showListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Log.i("onShow", "YES!");
                            // Clear the note field each time the dialog is shown
                            View v = mShowAttrsDialog.getCustomView();
                            EditText nm = (EditText) v.findViewById(R.id.edit_text);
                            nm.setText("");
                            FrameLayout fl = (FrameLayout) v.findViewById(R.id.frame_layout);
                            fl.setVisibility(View.GONE);
                        }
                    })
                    .positiveText(R.string.ok)
                    .negativeText(R.string.action_cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            View v = mShowAttrsDialog.getCustomView();
                            EditText nm = (EditText) v.findViewById(R.id.edit_text);
                            // The note is sent as a SERVICE UPDATE message keyed by the operation
                            // code stored from the start or completion events.
                            String code = ((POSApplication) getApplication()).getState().getResetDevicesObj().getCode();
                            Log.i(TAG, "Oper Id: " + code);
                            Message msg = new Message();
                            msg.setType("SERVICE");
                            msg.setValue(code);
                            msg.setName("UPDATE");
                            msg.setNote(nm.getText().toString());
                            msg.setClient("CAJITAclient");
                            mService.sendMessage(msg);
                            Crouton.showText(ResetDeviceActivity.this,
                                    R.string.label_data_sending, POSCroutonStyle.INFO);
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
     * The button that opened this dialog is disabled right away, so it cannot be pressed again
     * while the dialog is open. Declining re-enables it.
     */
    private void showCancelWarningDialog(final Button cancelButton) {
        if(cancelButton != null){
            cancelButton.setEnabled(false);
        }
        mCancelDialogButton = cancelButton;

        // If we haven't already, generate the cancel warning dialog
        if (mCancelDialog == null) {
            mCancelDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.cancel_back_title)
                    .setMessage(R.string.cancel_reset_back_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("OnDestroy", "Destroy State: " + ((POSApplication) getApplication()).getState().getCurrentStage());
                            // The reset is cancelled on the service only if no result exists yet
                            // and no cancel is already running. The device record is then cleared,
                            // and the activity leaves either way.
                            if(((POSApplication) getApplication()).getState().getCurrentStage() != AppContextState.RESET_RESULT && !mService.isCanceling()) {
                                mService.resetBox("cancelResetDevice");
                                mCancel.setEnabled(false);
                            }
                            ((POSApplication) ResetDeviceActivity.this.getApplication()).getState().getResetDevicesObj().reset();
                            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_interaction")
                                    .setAction("back")
                                    .setLabel("ResetDevice")
                                    .build());
                            // Calls the base back handling directly. Calling this class's
                            // onBackPressed would show the cancel confirmation again.
                            ResetDeviceActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(mCancelDialogButton != null){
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
     * Called with true from the buttons, which finish with RESULT_OK, and with false from the back
     * key, which uses the base back handling.
     */
    private void showExitWarningDialog(final boolean finish) {
        mExitFinish = finish;
        if (mExitDialog == null) {
            mExitDialog = new AlertDialog.Builder(this)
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

                            // The dialog is built once and uses the finish flag of the latest
                            // call. true sets RESULT_OK and finishes; false falls back to the
                            // default back behaviour.
                            if (mExitFinish) {
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                ResetDeviceActivity.super.onBackPressed();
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
     * Shows the email destination dialog. The chosen address comes back through onDestination and
     * goes to the task fragment.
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
                generateDialogOnCancel)
                .show(fm, "TAG_REPORT_EMAIL_DESTINATION_DIALOG");

        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("send_report_email")
                .setLabel("Generate")
                .build());
    }

    /**
     * Draws the prepare layout, then sends the COM RESET request for the source device. Its four
     * values are the device id, the SDK (or "1" when the id starts with "APPLE@"), the OS, and the
     * full-clean flag as "true" or "false".
     */
    private void startReset() {
        mResetResult.setVisibility(View.GONE);
        mResetProgress.setVisibility(View.VISIBLE);
        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mProgressTitle.setText(getResources().getString(R.string.prepare_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
        mResetError.setVisibility(View.GONE);

        mPrepareTag.setText(getString(R.string.reset_processing_tag));
        mPrepareTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
        mCheckTag.setText("...");
        mCheckTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
        mResetTag.setText("...");
        mResetTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));
        mVerifyTag.setText("...");
        mVerifyTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Neutral));

        Message msg = new Message();
        msg.setType("COM");
        msg.setName("RESET");
        msg.setCl("ResetManagement");
        msg.setClient("CAJITAclient");
        msg.setValue(((POSApplication) this.getApplication()).getState().getResetDevicesObj().getSource().getId());
        msg.setArgv0Para(((POSApplication) this.getApplication()).getState().getResetDevicesObj().getSource().getSdk());

        if(((POSApplication) this.getApplication()).getState().getResetDevicesObj().getSource().getId().startsWith("APPLE@")){
            msg.setArgv0Para("1");
        }
        msg.setArgv1Para(((POSApplication) this.getApplication()).getState().getResetDevicesObj().getSource().getOs());
        // String concatenation turns the boolean into "true" or "false".
        msg.setArgv2Para(((POSApplication) this.getApplication()).getState().getResetDevicesObj().isFull_clean()+"");
        ((POSApplication) this.getApplication()).getState().setCurrentStage(AppContextState.RESET_PREPARE_DEVICE);
        // The stage is set to prepare before the send, so an error reply marks the prepare tag.
        mService.sendMessage(msg);
    }

    /**
     * Drawn when verify ends. All four tags show done, and the title is blank while the completion
     * event is awaited.
     */
    private void verifyDevice(){
        mResetResult.setVisibility(View.GONE);
        mResetProgress.setVisibility(View.VISIBLE);
        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mProgressTitle.setText("");
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));
        mResetError.setVisibility(View.GONE);

        mPrepareTag.setText(getString(R.string.reset_done_tag));
        mPrepareTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mCheckTag.setText(getString(R.string.reset_done_tag));
        mCheckTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mResetTag.setText(getString(R.string.reset_done_tag));
        mResetTag.setTextColor(ContextCompat.getColor(this,R.color.CP_Green));
        mVerifyTag.setText(getString(R.string.reset_done_tag));
        mVerifyTag.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
    }

    // Superclass Hook Methods

    @Override
    public void onBackPressed() {
        // Before the result exists, back always opens the cancel confirmation. After the result,
        // it shows the exit warning, unless the report email has been sent.
        if (((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.RESET_RESULT) {
            if (!mExitWithoutAsking) {
                showExitWarningDialog(false);
            } else {
                super.onBackPressed();
            }
        } else {
            Log.i(TAG, "Back pressed");
            // A null button means there is nothing to disable or re-enable.
            showCancelWarningDialog(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before the service is bound, so onServiceConnected sees it.
        mRestored = savedInstanceState != null;
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_reset_device);

        // Can be null on first launch. onStart creates the task in that case.
        mResetDeviceTask = (ResetDeviceTask) mFragmentManager.findFragmentByTag("ResetDeviceTask");

        mPrepareTag = (TextView) findViewById(R.id.prepare_phase_tag);
        mCheckTag = (TextView) findViewById(R.id.check_phase_tag);
        mResetTag = (TextView) findViewById(R.id.reset_phase_tag);
        mVerifyTag = (TextView) findViewById(R.id.verify_phase_tag);

        mResetResult = (RelativeLayout) findViewById(R.id.reset_result);
        mResetProgress = (RelativeLayout) findViewById(R.id.reset_progress);
        mResetError = (RelativeLayout) findViewById(R.id.reset_error_result);

        mResetResultId = (TextView) findViewById(R.id.reset_operation_id_value);
        mResetResultName = (TextView) findViewById(R.id.reset_device_name_value);
        mResetResultModel = (TextView) findViewById(R.id.reset_device_model_value);

        mErrorTitle = (TextView) findViewById(R.id.reset_error_title);

        mOperationId = (TextView) findViewById(R.id.operation_id_value);
        mResetNotes = (TextView) findViewById(R.id.reset_notes);
        mRepeatButton = (Button) findViewById(R.id.reset_repeatButton);

        mCancel = (Button) findViewById(R.id.reset_cancel_button);
        mBack = (Button) findViewById(R.id.reset_back_button);
        // Disabled until the check phase ends and the reset phase begins.
        mCancel.setEnabled(false);

        mCancel.setVisibility(View.VISIBLE);
        mBack.setVisibility(View.GONE);

        mResetResult.setVisibility(View.GONE);
        mResetProgress.setVisibility(View.VISIBLE);
        mResetError.setVisibility(View.GONE);

        mWaitBar = (SpinKitView) findViewById(R.id.reset_wait_bar);
        mProgressBar = (NumberProgressBar) findViewById(R.id.reset_progress_bar);
        mProgressTitle = (TextView) findViewById(R.id.reset_progressTitle);
        mProgressSubTitle = (TextView) findViewById(R.id.reset_progressSubTitle);

        // Cancels the reset on the service and closes the activity.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.cancel(WebsocketService.RESET_CANCEL);
                finish();
            }
        });

        Log.i("SMDA.onCreate", "4   : " + getIntent());

        mCancel.setOnClickListener(mCancelButtonClickListener);
        mBack.setOnClickListener(mCancelButtonClickListener);

        Intent intent = new Intent(this, WebsocketService.class);
        // The service is started as well as bound, so it keeps running after this activity
        // unbinds.
        this.startService(intent);
        Log.i("EVENT_BUS", "Bind");
        this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;

        mAnalyticsTracker = ((POSApplication) getApplication()).getTracker();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.multimedia, menu);
        // Kept so the help action can change the first item's icon.
        mMenu = menu;

        return true;
    }

    @Override
    public void onDestination(int destinationId, String destination) {
        // Multiplex on type of destination
        if (destinationId == R.id.action_send_report_email) {
            sendReportEmail(destination);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds when the service was received or a bind was requested.
        if (mService != null || mBound) {
            Log.i("EVENT_BUS", "Unbind");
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
            // The code and PIN are copied into the task before the destination dialog opens, so
            // the email can use them.
            mResetDeviceTask.setCode(((POSApplication)getApplication()).getState().getResetDevicesObj().getCode());
            mResetDeviceTask.setPin(((POSApplication) getApplication()).getState().getResetDevicesObj().getPin());
            showSendReportEmailDialog();
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            mMenu.getItem(0).setIcon(ContextCompat.getDrawable(this,R.drawable.ic_help));

            ChatProvider chatProvider;
            ProfileProvider profileProvider;
            profileProvider = Chat.INSTANCE.providers().profileProvider();
            chatProvider = Chat.INSTANCE.providers().chatProvider();
            Chat.INSTANCE.providers().pushNotificationsProvider();

            // The websocket user name becomes the chat visitor name, or "N/A" if there is none.
            String user = mService.getWsusername();
            if(user == null){
                user = "N/A";
            }
            VisitorInfo visitorInfo = VisitorInfo.builder().withName(user)
                    .build();
            profileProvider.setVisitorInfo(visitorInfo, null);

            profileProvider.addVisitorTags(Arrays.asList("POS"), null);

            chatProvider.setDepartment("POS", null);

            // Opens chat with the pre-chat form turned off, under the POS department and tag.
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

        if (mService != null) {
            Log.i("EVENT_BUS", "Unregister");
            // Events sent while the activity is paused are not delivered to it. onResume redraws
            // from the stored stage instead.
            mService.getEventBus().unregister(this);
        }
        // Protect against lingering indeterminate progress bar
        setProgressBarIndeterminateVisibility(false);
        POSApplication.getInstance().activityPaused();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items are hidden until the stage is RESET_RESULT.
        MenuItem sendreportitem = menu.findItem(R.id.action_send_report_email);
        MenuItem addnotesitem = menu.findItem(R.id.action_add_notes);
        if (((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.RESET_RESULT){
            sendreportitem.setVisible(true);
            addnotesitem.setVisible(true);
        } else {
            sendreportitem.setVisible(false);
            addnotesitem.setVisible(false);
        }

        return true;
    }

    @Override
    public void onReportEmailError(Exception e) {
        Crouton.showText(ResetDeviceActivity.this,
                R.string.label_email_error, POSCroutonStyle.ALERT);
    }

    @Override
    public void onReportEmailSending() {
        Crouton.showText(ResetDeviceActivity.this,
                R.string.label_email_sending, POSCroutonStyle.INFO);
    }

    @Override
    public void onReportEmailSent() {
        Crouton.showText(ResetDeviceActivity.this,
                R.string.label_email_sent, POSCroutonStyle.CONFIRM);
        // After a sent email, leaving no longer needs confirmation.
        mExitWithoutAsking = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again after onPause. Before the first connection, mService is null and
        // onServiceConnected registers instead.
        if (mService != null && !mService.getEventBus().isRegistered(this)) {
            Log.i("EVENT_BUS", "Register");
            mService.getEventBus().register(this);
        }
        // Redraws the layout for the stored stage, because events missed while paused are not
        // replayed. In the reset stage, the cancel button is enabled again as well.
        if(((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.RESET_PREPARE_DEVICE){
            prepareDevice();
        } else if(((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.RESET_CHECK_DEVICE){
            checkDevice();
        } else if(((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.RESET_RESET_DEVICE){
            resetDevice();
            mCancel.setEnabled(true);
        } else if(((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.RESET_VERIFY_DEVICE){
            verifyDevice();
        } else if(((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.RESET_RESULT){
            resultReset("finished");
        }
        setProgressBarIndeterminateVisibility(true);
        POSApplication.getInstance().activityResumed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Adds the headless task fragment only when onCreate did not find one under this tag.
        if (mResetDeviceTask == null) {
            Log.d(TAG, "Generating new task");
            mResetDeviceTask = ResetDeviceTask.newInstance();
            mFragmentManager.beginTransaction()
                    .add(mResetDeviceTask, "ResetDeviceTask")
                    .commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
