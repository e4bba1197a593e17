/*
 * Runs one device test session against a box through WebsocketService and shows its progress, the
 * prompts the box asks for, and the final grading. onCreate starts and binds the service. When the
 * binder arrives, the activity registers on the service's event bus and then opens the connection,
 * resumes a stored stage, or sends the TEST command through startTesting. Box events then arrive
 * as onEventMainThread callbacks: unit results update per-test labels and can open a prompt whose
 * answer goes back as a COM message, and the testing-end event leads to the TEST_GRADE request and
 * resultTesting, with a location dialog first when the application sends locations. The current
 * stage, test units, device and operation code live in the application state, so a recreated
 * activity redraws from that state rather than from its own fields.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSActivity;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.adapter.LocationRulesAdapter;
import com.quameto.android.pos.fragment.DestinationDialogFragment;
import com.quameto.android.pos.fragment.EmailDestinationDialogFragment;
import com.quameto.android.pos.model.testing.TestUnit;
import com.quameto.android.pos.model.testing.TestingDevice;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.model.websocket.OperationParam;
import com.quameto.android.pos.model.websocket.OperationResult;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketBeginDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketEndProgressEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketTestingDeviceUnitResultEvent;
import com.quameto.android.pos.service.data.WebSocketTestingEndEvent;
import com.quameto.android.pos.service.data.WebSocketTestingGradingEvent;
import com.quameto.android.pos.service.data.WebSocketTestingInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketTestingStartEvent;
import com.quameto.android.pos.service.data.WebSocketTestingWarningEvent;
import com.quameto.android.pos.task.TestingDeviceTask;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.utils.POSCroutonStyle;
import com.quameto.android.pos.model.AppContextState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
 * An activity representing a single device testing procedure.
 */
public class TestingDeviceActivity extends POSActivity implements
        DestinationDialogFragment.DestinationDialogCallbacks, TestingDeviceTask.TaskCallbacks {
    /**
     * Tag for logging
     */
    public static final String TAG = LogUtils.makeLogTag(TestingDeviceActivity.class);
    public static final String TESTING_ACTIVITY_RESULT_KEY = "TESTING_ACTIVITY_RESULT";
    private static final String TESTING_EXECUTION_TIMER_KEY = "EXECUTION_TIMER";
    private static final String TESTING_DEVICE_RESULT = "TESTING_DEVICE_RESULT ";
    /**
     * Task that retains the shared state by utilizing {@link TestingDeviceTask} between activity instances.
     */
    private TestingDeviceTask mTestingDeviceTask;

    /**
     * Root view elements
     */
    private RelativeLayout mTestingError;

    /**
     * Error view elements
     */
    private TextView mErrorTitle;

    /**
     * Root view elements
     */
    private RelativeLayout mTestingProgress;
    /**
     * mTestingProgress, mTestingResult, mTestingError and mTestingPhases are the screen's main
     * panels. onCreate, startTesting, testingDevice, resultTesting and displayErrorProcessing each
     * set all four visibilities, so which combination shows depends only on the most recent of
     * those calls.
     */
    private RelativeLayout mTestingResult;
    private ScrollView mTestingPhases;

    /**
     * Label groups gated by box version. tUsernew_tests appears from 1.1-R083, R085_tests from
     * 1.1-R085 and R088_tests from 1.1-R089, using string comparison in startTesting;
     * testingDevice sets only tUsernew_tests.
     */
    private LinearLayout tUsernew_tests;
    private LinearLayout R085_tests;
    private LinearLayout R088_tests;
    /**
     * Per-platform label sections. The device-info event shows exactly one of them based on the
     * device id prefix (APPLE@, STDUSB@, otherwise adbLayout). startTesting hides all three until
     * that event arrives.
     */
    private LinearLayout iOSLayout;
    private LinearLayout adbLayout;
    private LinearLayout stdusbLayout;

    /**
     * Built once by showExitWarningDialog and then reused. Its OK button reads mExitFinishActivity
     * when pressed, so the latest caller decides how the activity ends.
     */
    private AlertDialog mExitDialog;
    /**
     * Cancel confirmation, built once by showCancelWarningDialog. Each instruction prompt and the
     * location dialog checks that this dialog is not showing before it opens, so box prompts are
     * not stacked over a pending cancel decision.
     */
    private AlertDialog mCancelDialog;
    /**
     * Button of the prompt that opened the cancel confirmation. It is disabled while that dialog
     * is up and re-enabled by the dialog's Cancel button; it is null when the confirmation came
     * from the back key.
     */
    private Button mCancelDialogButton;
    /**
     * Read by the exit dialog's OK handler. True sets RESULT_OK and finishes; false takes the
     * superclass back behaviour.
     */
    private boolean mExitFinishActivity;
    private AlertDialog mDisconnectedDialog;
    /**
     * The five MaterialDialog error dialogs are built lazily in the WebSocketError handler and
     * kept for reuse. Any that exist are dismissed before the dialog for the new error is shown.
     */
    private MaterialDialog mErrorProcess;
    private MaterialDialog mErrorWebSocket;
    private MaterialDialog mErrorWebBusy;
    private MaterialDialog mErrorWebForbidden;
    private MaterialDialog mErrorWebOccupied;
    /**
     * Non-cancelable wait dialog shared by the testing-start event and startTesting. The
     * device-info event and each unit-result event close it.
     */
    private MaterialDialog mStateDialog;

    /**
     * Progress elements
     */
    private SpinKitView mWaitBar;
    private TextView mProgressTitle;
    private TextView mProgressSubTitle;
    private NumberProgressBar mProgressBar;

    /**
     * Result view elements
     */
    private TextView mOperationId;
    private TextView mTestingNotes;
    private Button mRepeatButton;
    /**
     * mCancel and mBack share mCancelButtonClickListener. resultTesting hides the first and shows
     * the second once the run has finished.
     */
    private Button mCancel;
    private Button mBack;

    /**
     * Grading rows filled by resultTesting from the device's gradings map. The whole block is
     * hidden when that map is empty.
     */
    private LinearLayout gradingLayout;
    private LinearLayout grading_1;
    private LinearLayout grading_2;

    private TextView grading_1_title;
    private TextView grading_1_value;
    private TextView grading_2_title;
    private TextView grading_2_value;

    /**
     * Time when the GPS test started
     */
    private long startGPS = 0;
    /**
     * Tests unit status elements
     */
    Map<String, TextView> mUnitTests = new HashMap<>();

    /**
     * Menu elements
     */
    private Menu mMenu;

    /**
     * Alert dialogs for mobile warnings
     */
    private AlertDialog warnAccessories;
    /**
     * Custom layout inflated once together with warnAccessories. The OK handler reads the five
     * radio groups from this view, and because the view is reused, earlier selections are still
     * checked the next time the dialog opens.
     */
    private View warnAccessoriesView;
    private AlertDialog warnVisuals;
    /**
     * Naming is crossed between fields and methods. This field holds the dialog built and shown by
     * warnEnable(String, long), while warnAction(String) shows the dialog held in warnEnable.
     */
    private AlertDialog warnAction;
    private AlertDialog warnUserFeedback;
    /**
     * Holds the dialog built by warnAction(String). When a new warning arrives while it is
     * showing, only its title and message change in place.
     */
    private AlertDialog warnEnable;
    /**
     * Yes/no confirmation built by warnConfirmation. Its answer handlers take the tag from the
     * current test unit in the shared state, not from the argument that chose the text.
     */
    private AlertDialog mPromptDialog;
    /**
     * Device-unplugged notice, shown for warning type "4". Its only button leads to the cancel
     * confirmation.
     */
    private AlertDialog androidDisconnected;
    /**
     * Shown for warning type "2". Its message is rebuilt on each call with the text sent by the
     * box.
     */
    private AlertDialog installSonAppInstructions;
    /**
     * Shown for warning type "3" with a fixed title and message.
     */
    private AlertDialog grantSonAppInstructions;
    /**
     * Location selection dialog built lazily by wrapupTesting. Its OK sets proceedGrading and
     * re-enters wrapupTesting, which then moves on to grading.
     */
    private AlertDialog getLocation;
    private View getLocationView;


    /**
     * Add-notes dialog, built once. Its show listener clears the text field, so each showing
     * starts with an empty note.
     */
    private MaterialDialog mShowAttrsDialog;


    /**
     * Localizations / LINE ITEMS
     */
    private LocationRulesAdapter mLocalizationAdapter;


    /**
     * Utility objects - initialized in onCreate
     */
    private Tracker mAnalyticsTracker;

    /**
     * Fragment Manager
     */
    private final FragmentManager mFragmentManager = this.getFragmentManager();

    /**
     * Communication service Management
     */
    private WebsocketService mService;
    /**
     * True from the bind request in onCreate until onDestroy unbinds or the system reports the
     * service as disconnected. Together with mService, it decides whether onDestroy calls
     * unbindService.
     */
    boolean mBound = false;
    // Set when onServiceConnected had to open the connection. The step it held back then
    // runs on WebSocketConnect.
    private boolean mConnecting;

    /**
     * Asking for exit when back pressed
     */
    private boolean mExitWithoutAsking = false;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView. onResume and onPause toggle
        // this indeterminate progress indicator.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_testing_device);

        // Recover or restart the TestingDeviceTask
        mTestingDeviceTask = (TestingDeviceTask) mFragmentManager.findFragmentByTag("TestingDeviceTask");

        // These lookups need the layout set above. The event handlers read these fields, and they
        // can run as soon as the service connects and registers this activity on the bus.
        mTestingResult = (RelativeLayout) findViewById(R.id.testing_result);
        mTestingProgress = (RelativeLayout) findViewById(R.id.testing_progress);
        mTestingError = (RelativeLayout) findViewById(R.id.testing_error_result);
        mTestingPhases = (ScrollView) findViewById(R.id.testing_phases);

        iOSLayout = (LinearLayout) findViewById(R.id.ios_testing_phases_inner);
        stdusbLayout = (LinearLayout) findViewById(R.id.stdusb_testing_phases_inner);
        adbLayout = (LinearLayout) findViewById(R.id.testing_phases_inner);

        R085_tests = (LinearLayout) findViewById(R.id.R085_tests);
        R088_tests = (LinearLayout) findViewById(R.id.R088_tests);

        mErrorTitle = (TextView) findViewById(R.id.testing_error_title);
        mOperationId = (TextView) findViewById(R.id.operation_id_value);
        mTestingNotes = (TextView) findViewById(R.id.testing_notes);
        mRepeatButton = (Button) findViewById(R.id.testing_repeatButton);
        mCancel = (Button) findViewById(R.id.testing_cancel_button);
        mBack = (Button) findViewById(R.id.testing_back_button);

        // Cancel starts disabled. startTesting and resumeStage enable it together with stage 41,
        // so a cancel cannot be sent before the TEST command exists.
        mCancel.setEnabled(false);

        mCancel.setVisibility(View.VISIBLE);
        mBack.setVisibility(View.GONE);

        // Initial layout: progress and phases are visible, result and error are hidden, until the
        // service connects and a stage is chosen.
        mTestingResult.setVisibility(View.GONE);
        mTestingProgress.setVisibility(View.VISIBLE);
        mTestingError.setVisibility(View.GONE);
        mTestingPhases.setVisibility(View.VISIBLE);

        gradingLayout = (LinearLayout) findViewById(R.id.testing_grading);
        grading_1 = (LinearLayout) findViewById(R.id.grading_1);
        grading_2 = (LinearLayout) findViewById(R.id.grading_2);

        grading_1_title = (TextView) findViewById(R.id.grading_1_title);
        grading_1_value = (TextView) findViewById(R.id.grading_1_value);
        grading_2_title = (TextView) findViewById(R.id.grading_2_title);
        grading_2_value = (TextView) findViewById(R.id.grading_2_value);

        mWaitBar = (SpinKitView) findViewById(R.id.testing_wait_bar);
        mProgressBar = (NumberProgressBar) findViewById(R.id.testing_progress_bar);
        mProgressTitle = (TextView) findViewById(R.id.testing_progressTitle);
        mProgressSubTitle = (TextView) findViewById(R.id.testing_progressSubTitle);

        // Repeat sends TESTING_CANCEL to the box and finishes this activity. No new run is started
        // from this screen.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restart from here
                mService.cancel(WebsocketService.TESTING_CANCEL);
                finish();
            }
        });

        Log.i("SMDA.onCreate", "4   : " + getIntent());

        /*
         * Cancel - Bind to service
         */
        mCancel.setOnClickListener(mCancelButtonClickListener);
        // Both buttons share one listener whose action depends on the stored stage, so Back after
        // a result takes the exit path.
        mBack.setOnClickListener(mCancelButtonClickListener);
        /*
         * Bind to service
         */
        Intent intent = new Intent(this, WebsocketService.class);
        // Starting the service before binding keeps it running after onDestroy unbinds. The
        // websocket therefore does not depend on this screen staying open.
        startService(intent);
        Log.i("EVENT_BUS", "Bind");
        // Binding completes asynchronously in mConnection.onServiceConnected. Until then mService
        // is null, which onPause, onResume and onDestroy each check.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Set when binding is requested, not when it succeeds, so onDestroy unbinds even if the
        // connection callback never arrived.
        mBound = true;

        // Tracker used for the back, reset and report-email analytics events sent from the
        // dialogs.
        mAnalyticsTracker = ((POSApplication) this.getApplication()).getTracker();

        /**
         * Layout
         */
        tUsernew_tests = (LinearLayout) findViewById(R.id.usernew_tests);
        // startTesting and testingDevice show these tests again for boxes at 1.1-R083 or later.
        tUsernew_tests.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        /**
         * Retrieve the testing task state (if available)
         */
        if (mTestingDeviceTask == null) {
            Log.d(TAG, "Generating new task");
            // The task is a headless fragment kept under a fixed tag. onCreate looks it up by that
            // tag, so a recreated activity reuses the existing task and only a first start creates
            // one.
            mTestingDeviceTask = TestingDeviceTask.newInstance();
            mFragmentManager.beginTransaction().add(mTestingDeviceTask, "TestingDeviceTask").commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Registration happens in onServiceConnected or resumeStage, so it is dropped here only
        // once the service has connected. Events posted while the activity is paused are not
        // delivered to it.
        if (mService != null) {
            Log.i("EVENT_BUS", "Unregister");
            WebsocketService.getEventBus().unregister(this);
        }

        // Final UI stuff
        setProgressBarIndeterminateVisibility(false);
        POSApplication.getInstance().activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While the service is not yet connected, onServiceConnected registers and resumes the
        // stage on its own.
        if (mService != null) resumeStage();

        // The indeterminate indicator is switched on at every resume and off again in onPause.
        setProgressBarIndeterminateVisibility(true);

        // Final UI stuff
        POSApplication.getInstance().activityResumed();
    }

    /**
     * Restores the screen for a run that already reached stage 41 or 42, using the stage stored in
     * the application state. Any other stage does nothing here. Callers need a connected mService,
     * because the stage-42 branch reads the box version from it.
     */
    private void resumeStage() {
        // Stage 41 is set by startTesting just before the TEST command is sent. Resuming in that
        // stage re-registers for box events, since onPause unregistered, and then redraws the
        // results already stored.
        if (((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.TESTING_TESTING_DEVICE) {
            if (!WebsocketService.getEventBus().isRegistered(this)) {
                Log.i("EVENT_BUS", "Register");
                WebsocketService.getEventBus().register(this);
            }
            // Redraws each executed unit's stored result and reopens any prompt still waiting for
            // an answer.
            testingDevice();
            mCancel.setEnabled(true);
        } else if (((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.TESTING_RESULT) {
            if (!WebsocketService.getEventBus().isRegistered(this)) {
                Log.i("EVENT_BUS", "Register");
                WebsocketService.getEventBus().register(this);
            }
            // Stage 42 is set by the testing-end handler. Coming back to the screen in that stage
            // re-registers for box events and re-runs the wrap-up for boxes at 1.1-R083 or later
            // and for all non-Apple devices.
            // Only an Apple device on an older box goes straight to the finished result, matching
            // the split in wrapupTesting.
            if (mService.getBox().substring(mService.getBox().lastIndexOf("/") + 1).compareTo("1.1-R083") >= 0) {
                // Example: a box string "host/1.1-R090" gives "1.1-R090", which compares greater
                // than "1.1-R083", so wrapupTesting runs. A string with no "/" makes lastIndexOf
                // return -1, and the whole string is compared.
                wrapupTesting();
            } else if (((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getSource().getId().startsWith("APPLE@")) {
                resultTesting("finished");
            } else {
                wrapupTesting();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinding runs when binding was requested or the service has connected, whether or not
        // the connection callback has arrived.
        if (mBound == true || mService != null) {
            Log.i("EVENT_BUS", "Unbind");
            // Unbinding
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Generate the options menu for this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.multimedia, menu);
        // Kept so the help action can change the icon of the first menu item.
        mMenu = menu;
        return true;
    }

    /**
     * Handle selections from the options menu for this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class's answer is ignored. Only the three actions below are reported as
        // handled.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_add_notes) {
            showAddNotesDialog();
            return true;
        } else if (item.getItemId() == R.id.action_send_report_email) {
            // The task fragment is given the operation code and pin before the email dialog opens,
            // because sendReportEmail later passes it only the destination address.
            mTestingDeviceTask.setCode(((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getCode());
            mTestingDeviceTask.setPin(((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getPin());
            showSendReportEmailDialog();
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            // Set the menu icon
            mMenu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_help));

            // Get visitor Info
            String aVisitor = mService.getWsusername();
            // The visitor name falls back to "N/A" when the service has no websocket user name.
            if (aVisitor == null) aVisitor = "N/A";
            // Get Chat profile provider
            Chat chat = Chat.INSTANCE;
            // The chat SDK's profile and chat providers are set up before the messaging screen
            // opens, so the session starts with the visitor name, the POS tag and the POS
            // department. The null callbacks mean no completion is awaited.
            ProfileProvider profileProvider = chat.providers().profileProvider();
            ChatProvider chatProvider = chat.providers().chatProvider();
            chat.providers().pushNotificationsProvider();
            // Set Chat visitor info
            VisitorInfo visitorInfo = VisitorInfo.builder()
                    .withName(aVisitor)
                    .build();

            profileProvider.setVisitorInfo(visitorInfo, null);

            List<String> tags = Arrays.asList("POS");
            profileProvider.addVisitorTags(tags, null);
            chatProvider.setDepartment("POS", null);

            ChatConfiguration chatConfiguration = ChatConfiguration.builder()
                    .withPreChatFormEnabled(false)
                    .withNameFieldStatus(PreChatFormFieldStatus.REQUIRED)
                    .withEmailFieldStatus(PreChatFormFieldStatus.OPTIONAL)
                    .withPhoneFieldStatus(PreChatFormFieldStatus.OPTIONAL)
                    .build();

            // Launches the messaging screen over this activity with the chat engine and the
            // configuration above.
            MessagingActivity.builder()
                    .withEngines(ChatEngine.engine())
                    .show(this, chatConfiguration);
            return true;
        }
        // Items not handled above return false so that other handlers can process them.
        return false;
    }

    /**
     * Handle destination selection from the Email destination dialog.
     */
    @Override
    public void onDestination(int actionId, String destination) {
        // Only the report-email destination is acted on. Other action ids from the destination
        // dialog are ignored.
        if (actionId == R.id.action_send_report_email) {
            sendReportEmail(destination);
        }
    }

    /**
     * This callback indicates that a report email was sent successfully.
     */
    @Override
    public void onReportEmailSent() {
        Crouton.showText(this, R.string.label_email_sent, POSCroutonStyle.CONFIRM);
        // After a successful email, the back key and the Back button leave the result screen
        // without the exit warning.
        mExitWithoutAsking = true;
    }

    /**
     * This callback indicates that a report email is actively sending.
     */
    @Override
    public void onReportEmailSending() {
        Crouton.showText(this, R.string.label_email_sending, POSCroutonStyle.INFO);
    }

    /**
     * This callback indicates that an error occurred while sending a report email.
     */
    @Override
    public void onReportEmailError(Exception e) {
        Crouton.showText(this, R.string.label_email_error, POSCroutonStyle.ALERT);
    }


    /**
     * Generate the events to map
     */

    public void onEventMainThread(WebSocketError event) {
        // Logs the raw error code sent by the service. The branches below match it by exact
        // string.
        Log.i(TAG, "wsError: " + event.getMsg());
        /**
         * Process display ... error or cancel
         */
        if (((POSApplication) this.getApplication()).getState().getCurrentStage() != AppContextState.RESET_RESULT) {
            // Errors are ignored while the stage is RESET_RESULT or when the service supplied no
            // message.
            if (event.getMsg() != null) {

                // Any error dialog left open from an earlier error is closed first. After the new
                // error is handled, at most one of these five dialogs is visible.
                if (mErrorProcess != null) {
                    mErrorProcess.dismiss();
                }

                // Built once and reused. OK closes it and finishes the activity, Cancel only
                // closes it; with autoDismiss(false), each button must dismiss the dialog itself.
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

                // The disconnected and busy dialogs have empty OK callbacks and rely on the
                // builder's default dismissal. OK therefore only closes them, and the user stays
                // on the error panel.
                if (mErrorWebSocket == null) {
                    mErrorWebSocket = new MaterialDialog.Builder(this)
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
                    mErrorWebBusy = new MaterialDialog.Builder(this)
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
                    // The forbidden and occupied dialogs end the activity when OK is pressed.
                    mErrorWebForbidden = new MaterialDialog.Builder(this)
                            .title(R.string.forbidden_error)
                            .content(R.string.forbidden_error_message)
                            .positiveText(R.string.ok)
                            .positiveColorRes(R.color.CP_Blue)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    /**
                                     * Trigger event
                                     */
                                    finish();
                                }
                            }).build();
                }

                if (mErrorWebOccupied != null) {
                    mErrorWebOccupied.dismiss();
                }

                if (mErrorWebOccupied == null) {
                    mErrorWebOccupied = new MaterialDialog.Builder(this)
                            .title(R.string.occupied_error)
                            .content(R.string.occupied_error_message)
                            .positiveText(R.string.ok)
                            .positiveColorRes(R.color.CP_Blue)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    /**
                                     * Trigger event
                                     */
                                    finish();
                                }
                            }).build();
                }

                // Every unit label from the current test onward is reset to "-" in blue, so no
                // stale OK or KO stays beside the error panel. Labels of units before the current
                // one keep their results.
                TestUnit unit = ((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getTest();
                do {
                    Map<String, Integer> unitInfo = unit.getResourceIds();
                    TextView uiRs;
                    int id;
                    // The loop variable tag is a test unit key.
                    for (final String tag : unitInfo.keySet()) {
                        // Views are cached in mUnitTests by tag, so each label is looked up once
                        // and then shared with startTesting and testingDevice.
                        id = unitInfo.get(tag);
                        if (mUnitTests.containsKey(tag)) {
                            uiRs = mUnitTests.get(tag);
                        } else {
                            uiRs = (TextView) findViewById(id);
                            mUnitTests.put(tag, uiRs);
                        }
                        uiRs.setText("-");
                        uiRs.setTextColor(ContextCompat.getColor(this, R.color.CP_Blue));
                    }
                    // Follows the getNext chain until it ends.
                    unit = unit.getNext();
                } while (unit != null);

                // Dealing with errors //
                if (event.getMsg().equals("conn") || event.getMsg().equals("nobox")) {
                    // Each known code shows its dialog, switches to the error panel and sets a
                    // matching hint. displayErrorProcessing runs first because it sets a generic
                    // hint that the next line replaces.
                    mErrorWebSocket.show();
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.kkb_disconnected_message);
                } else if (event.getMsg().equals("forbidden")) {
                    mErrorWebForbidden.show();
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.forbidden_error_message);
                } else if (event.getMsg().equals("not_available")) {
                    mErrorWebOccupied.show();
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.occupied_error_message);
                } else if (event.getMsg().equals("process")) {
                    mErrorProcess.show();
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.process_error_message);
                } else if (event.getMsg().equals("busy")) {
                    mErrorWebBusy.show();
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.busy_error_message);
                } else if (event.getMsg().equals("RESET_COM")) {
                    // Reset codes switch to the error panel with the process message but open no
                    // dialog.
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.process_error_message);
                } else if (event.getMsg().equals("RESET_CMD")) {
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.process_error_message);
                } else {
                    // Any unrecognised code shows only the error panel, with the execution-error
                    // hint.
                    displayErrorProcessing();
                    mErrorTitle.setHint(R.string.exec_error_message);
                }
            }
        }
    }

    /**
     * Switches to the error-only layout: the error panel is visible and progress, result and
     * phases are hidden. It sets a generic hint that callers may overwrite afterwards.
     */
    private void displayErrorProcessing() {
        Log.i("onEventMainThread", "WebSocketError uhm ");
        mErrorTitle.setHint(getResources().getString(R.string.processing_error));
        mTestingResult.setVisibility(View.GONE);
        mTestingProgress.setVisibility(View.GONE);
        mTestingError.setVisibility(View.VISIBLE);
        mTestingPhases.setVisibility(View.GONE);
    }


    /**
     * Shown when the box begins testing. The shared state dialog tells the user that device
     * information is being read.
     */
    public void onEventMainThread(WebSocketTestingStartEvent event) {
        Log.i("onEventMainThread", "WebSocketTestingStartEvent");

        // A showing dialog is closed before its content changes, then shown again below.
        if (mStateDialog != null && mStateDialog.isShowing()) {
            mStateDialog.dismiss();
        }

        if (mStateDialog == null) {
            mStateDialog = new MaterialDialog.Builder(this)
                    .title(R.string.testing_title)
                    .content(R.string.getting_device_info_message)
                    .cancelable(false)
                    .autoDismiss(false)
                    .build();
        } else {
            // The dialog may have been built by startTesting with the wait text, so the content is
            // replaced explicitly here.
            mStateDialog.setContent(R.string.getting_device_info_message);
        }
        mStateDialog.show();
    }

    public void onEventMainThread(WebSocketTestingInfoDeviceEvent event) {
        Log.i("onEventMainThread", "WebSocketTestingStartEvent");
        TestingDevice device = ((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getSource();
        // Example: an id starting with "APPLE@" shows iOSLayout and hides the other two; "STDUSB@"
        // shows stdusbLayout; any other id shows adbLayout.
        if (device.getId().startsWith("APPLE@")) {
            stdusbLayout.setVisibility(View.GONE);
            iOSLayout.setVisibility(View.VISIBLE);
            adbLayout.setVisibility(View.GONE);
        } else {
            if (device.getId().startsWith("STDUSB@")) {
                iOSLayout.setVisibility(View.GONE);
                adbLayout.setVisibility(View.GONE);
                stdusbLayout.setVisibility(View.VISIBLE);
            } else {
                stdusbLayout.setVisibility(View.GONE);
                iOSLayout.setVisibility(View.GONE);
                adbLayout.setVisibility(View.VISIBLE);
            }
        }
        // This event ends the wait opened by the testing-start event.
        if (mStateDialog != null && mStateDialog.isShowing()) {
            mStateDialog.dismiss();
        }
    }

    /**
     * Received but only logged.
     */
    public void onEventMainThread(WebSocketEndProgressEvent event) {
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");

    }

    public void onEventMainThread(WebSocketBeginDiscoverDeviceEvent event) {
        Log.i("onEventMainThread", "WebSocketBeginDiscoverDeviceEvent");

    }

    /**
     * Stage 42 is stored first, so a resume or reconnect after this point runs the wrap-up instead
     * of starting a new test.
     */
    public void onEventMainThread(WebSocketTestingEndEvent event) {
        Log.i("onEventMainThread", "WebSocketTestingEndEvent");
        ((POSApplication) this.getApplication()).getState().setCurrentStage(AppContextState.TESTING_RESULT);

        /**
         * Location has not been confirmed yet
         */
        ((POSApplication) this.getApplication()).getState().getTestingDevicesObj().setProceedGrading(false);
        // proceedGrading was cleared just above, so wrapupTesting asks for the location again
        // before grading whenever the application is set to send locations.
        wrapupTesting();
    }

    /**
     * The grading event ends the flow. resultTesting shows the result view with whatever gradings
     * the device holds at that moment.
     */
    public void onEventMainThread(WebSocketTestingGradingEvent event) {
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");

        resultTesting("finished");
    }

    /**
     * Warnings sent by the box while testing
     */
    public void onEventMainThread(WebSocketTestingWarningEvent event) {
        // Warning types are numeric strings. "2" asks to install the testing app with text from
        // the box, "3" asks for permissions, "4" means the device was unplugged, "5" asks to
        // enable a setting, and "6" and "7" show user-action instructions. Any other type is
        // ignored.
        if (event.getType().equals("2")) {
            installSonTestingApp(event.getMsg());
        } else if (event.getType().equals("3")) {
            installTestingPermissions();
        } else if (event.getType().equals("4")) {
            androidDisconnectedTesting();
        } else if (event.getType().equals("5")) {
            if (event.getMsg().equals("GPS")) {
                // GPS warnings pass startGPS, so they are suppressed during the first 10 seconds
                // after the GPS test began. Other settings are prompted at once.
                warnEnable(event.getMsg(), startGPS);
            } else {
                warnEnable(event.getMsg());
            }
        } else if (event.getType().equals("6")) {
            warnAction(event.getMsg());
        } else if (event.getType().equals("7")) {
            warnAction(event.getMsg());
        }
    }

    /**
     * A single disconnected dialog is kept, however many disconnect events arrive. Its OK finishes
     * the activity.
     */
    public void onEventMainThread(WebSocketDisconnect disconnect) {
        /**
         * Process display ... error or cancel
         */
        if (mDisconnectedDialog == null) {
            // Built on the first disconnect only; later events just show it again if it is hidden.
            mDisconnectedDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.kkb_disconnected_title)
                    .setMessage(R.string.kkb_disconnected_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .create();
        }
        if (!mDisconnectedDialog.isShowing()) {
            mDisconnectedDialog.show();
        }
    }

    public void onEventMainThread(WebSocketConnect event) {
        // Only a connection opened by onServiceConnected triggers work here. A connect event
        // without that flag does nothing.
        if (mConnecting) {
            // Cleared before acting, so the held-back step runs once even if more connect events
            // follow.
            mConnecting = false;
            // Same choice as in onServiceConnected: a stored stage 41 or 42 is resumed, and any
            // other stage starts a fresh test.
            if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.TESTING_TESTING_DEVICE || ((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.TESTING_RESULT) {
                resumeStage();
            } else {
                startTesting();
            }
        }
    }

    /**
     * When the back button is pressed ask for confirmation first (cancelling testing)
     */
    @Override
    public void onBackPressed() {
        // After results, back asks before leaving unless a report email has been sent. Before
        // results, back goes through the cancel confirmation, which can force-reset the box.
        if (((POSApplication) this.getApplication()).getState().getCurrentStage() == AppContextState.TESTING_RESULT) {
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

    /**
     * When cancel button is pressed
     */
    private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            Log.d("OnClickListener", "OnClickListener : START1 -> " + ((POSApplication) getApplication()).getState().getCurrentStage());
            // In stage 41 the button cancels the running test on the box and disables itself until
            // resumeStage or startTesting enables it again. In any other stage it acts as the exit
            // button.
            if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.TESTING_TESTING_DEVICE) {
                Log.d("OnClickListener", "OnClickListener : ENTER");
                mService.cancel(WebsocketService.TESTING_CANCEL);
                mCancel.setEnabled(false);

                Log.d("OnClickListener", "OnClickListener : END");
            } else {
                if (!mExitWithoutAsking) {
                    showExitWarningDialog(true);
                } else {
                    // Without the exit warning, the activity returns RESULT_OK with an empty
                    // intent.
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }
    };

    /**
     * Report email dialog shown
     */
    private final DialogInterface.OnShowListener generateDialogOnShow = new DialogInterface.OnShowListener() {
        // These three listeners are passed to the email destination dialog and only write log
        // lines; they change no field.
        @Override
        public void onShow(DialogInterface dialog) {
            Log.i(TAG, "mExitWithoutAsking = true;");
        }
    };

    /**
     * Report email dialog dismissed
     */
    private final DialogInterface.OnDismissListener generateDialogOnDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.i(TAG, "mExitWithoutAsking = false;");
        }
    };

    /**
     * Report email dialog cancelled
     */
    private final DialogInterface.OnCancelListener generateDialogOnCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            Log.i(TAG, "mExitWithoutAsking = false;");
        }
    };

    /**
     * Interface to work with Websocket
     */

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("mConnection", "Service Connected");
            // The binder is cast to the service's own binder class to reach the service object
            // directly, which requires the service to run in this process.
            WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) service;
            // From here on mService is non-null, the condition onResume, onPause and onDestroy
            // test.
            mService = binder.getService();

            // Registration happens after removeAllStickyEvents(), so this activity is subscribed to the bus
            // whatever removeAllStickyEvents() changed.
            WebsocketService.getEventBus().removeAllStickyEvents();
            if (!WebsocketService.getEventBus().isRegistered(TestingDeviceActivity.this)) {
                Log.i("EVENT_BUS", "Register");
                WebsocketService.getEventBus().register(TestingDeviceActivity.this);
            }

            // When the socket is not connected yet, only the connection is started here. When it is
            // connected, a test already at stage 41 or 42 is resumed; otherwise startTesting runs.
            if (!mService.isConnected()) {
                mService.startConnection();
                mConnecting = true;
            } else if (((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.TESTING_TESTING_DEVICE || ((POSApplication) getApplication()).getState().getCurrentStage() == AppContextState.TESTING_RESULT) {
                resumeStage();
            } else {
                startTesting();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. mService keeps its reference, so onDestroy still
            // unbinds.
            mBound = false;
        }

    };

    /**
     * Show warning and cancel operation
     */
    private void showCancelWarningDialog(final Button v) {
        // The passed button is disabled while the dialog is up. The negative button re-enables the
        // button passed on the latest call.
        if (v != null) v.setEnabled(false);
        // Stored in a field because the dialog is built once, while the triggering button changes
        // from call to call.
        mCancelDialogButton = v;
        // On OK, the box is force-reset unless the run reached stage 42 or the service is already
        // cancelling. Then the shared testing state is reset, an analytics event is sent, and the
        // activity leaves through the superclass back handler.
        if (mCancelDialog == null) {
            mCancelDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.cancel_back_title)
                    .setMessage(R.string.cancel_testing_back_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Prepare action and wait for response ...

                            Log.i("OnDestroy", "Destroy State: " + ((POSApplication) getApplication()).getState().getCurrentStage());

                            /**
                             * Check current state
                             * If testing has not finished, reset the box
                             */
                            if (((POSApplication) getApplication()).getState().getCurrentStage() != AppContextState.TESTING_RESULT) {
                                /**
                                 * If not in cancelling mode do FORCE RESET
                                 */
                                if (!mService.isCanceling()) {
                                    /*
                                     * Do FORCE RESET
                                     */
                                    mService.resetBox("cancelTestingDevice");
                                    // The cancel button is disabled once the reset has been
                                    // requested, so the cancel command is not sent as well.
                                    mCancel.setEnabled(false);
                                }
                            }

                            // Reset everything
                            ((POSApplication) getApplication()).getState().getTestingDevicesObj().reset();

                            /*
                             * Do not wait cancelling info - send GA
                             */
                            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_interaction")
                                    .setAction("back")
                                    .setLabel("ResetDevice")
                                    .build());
                            // Calls the superclass directly, bypassing this class's onBackPressed,
                            // which would open this dialog again.
                            TestingDeviceActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Re-enables the prompt's button when the user decides not to cancel.
                            if (mCancelDialogButton != null) mCancelDialogButton.setEnabled(true);
                        }
                    }).create();
        }
        // Not shown a second time when back is pressed while it is already visible.
        if (!mCancelDialog.isShowing()) {
            mCancelDialog.show();
        }
    }


    /**
     * Prepares the progress layout and sends the TEST command for the device held in the shared
     * state. It needs a connected mService and is called from onServiceConnected or the connect
     * event.
     */
    private void startTesting() {

        R085_tests.setVisibility(View.VISIBLE);

        // The box version is the text after the last "/" of getBox(), compared as a plain string.
        // Example: "1.1-R086" is at least "1.1-R083" and "1.1-R085" but below "1.1-R089", so
        // tUsernew_tests and R085_tests show and R088_tests is hidden.
        if (mService.getBox().substring(mService.getBox().lastIndexOf("/") + 1).compareTo("1.1-R083") >= 0) {
            if (mService.getBox().substring(mService.getBox().lastIndexOf("/") + 1).compareTo("1.1-R085") >= 0) {
                R085_tests.setVisibility(View.VISIBLE);

                // Only boxes at "1.1-R089" or later show R088_tests; "1.1-R088" itself compares
                // lower and hides it.
                if (mService.getBox().substring(mService.getBox().lastIndexOf("/") + 1).compareTo("1.1-R089") >= 0) {
                    R088_tests.setVisibility(View.VISIBLE);
                } else {
                    R088_tests.setVisibility(View.GONE);
                }

            } else {
                R085_tests.setVisibility(View.GONE);
            }
            tUsernew_tests.setVisibility(View.VISIBLE);
        } else {
            // Boxes before 1.1-R083 hide all three version-gated sections.
            tUsernew_tests.setVisibility(View.GONE);
            R085_tests.setVisibility(View.GONE);
            R088_tests.setVisibility(View.GONE);
        }

        // Clears any error or result view left from an earlier run so that only progress and
        // phases show.
        mTestingError.setVisibility(View.GONE);
        mTestingResult.setVisibility(View.GONE);
        mTestingProgress.setVisibility(View.VISIBLE);
        mTestingPhases.setVisibility(View.VISIBLE);
        // The platform sections stay hidden until the device-info event picks one of them.
        iOSLayout.setVisibility(View.GONE);
        stdusbLayout.setVisibility(View.GONE);
        adbLayout.setVisibility(View.GONE);

        // The spinner is shown and the numeric bar hidden. This activity never makes the numeric
        // bar visible.
        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mProgressTitle.setText(getResources().getString(R.string.testing_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));

        int id;
        TextView uiRs;
        /**
         * Initialize Layout
         */
        Map<String, TestUnit> testingMap = ((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getTestMap();
        // Every unit in the test map shows "..." in blue, and its label views are cached in
        // mUnitTests for the error handler and testingDevice.
        for (Iterator iterator = testingMap.keySet().iterator(); iterator.hasNext(); ) {
            String unitNAME = (String) iterator.next();

            TestUnit unit = testingMap.get(unitNAME);

            Map<String, Integer> unitInfo = unit.getResourceIds();
            for (final String tag : unitInfo.keySet()) {
                id = unitInfo.get(tag);
                if (mUnitTests.containsKey(tag)) {
                    uiRs = mUnitTests.get(tag);
                } else {
                    uiRs = (TextView) findViewById(id);
                    mUnitTests.put(tag, uiRs);
                }
                uiRs.setText("...");
                uiRs.setTextColor(ContextCompat.getColor(this, R.color.CP_Blue));
            }
        }
        //Label Current TEST
        TestUnit unit = ((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getTest();
        // The current unit's labels are then overwritten with the testing text, so the current
        // unit reads as running while the others show "...".
        if (unit != null) {
            Map<String, Integer> unitInfo = unit.getResourceIds();
            for (final String tag : unitInfo.keySet()) {
                uiRs = (TextView) findViewById(unit.getResourceId(tag));
                uiRs.setText(getText(R.string.testing_testing));
            }
        }

        // An existing dialog is reshown with whatever content it last had. Only a newly built
        // dialog gets the wait text.
        if (mStateDialog != null && mStateDialog.isShowing()) {
            mStateDialog.dismiss();
        }
        if (mStateDialog == null) {
            mStateDialog = new MaterialDialog.Builder(this)
                    .title(R.string.testing_title)
                    .content(R.string.please_wait)
                    .cancelable(false)
                    .autoDismiss(false)
                    .build();
        }
        mStateDialog.show();

        /**
         * Send DATA to Websocket
         */
        Message wsmsg = new Message();
        // COM message named TEST for class TestManagement. Its value is the id of the device the
        // box should test.
        wsmsg.setType("COM");
        wsmsg.setName("TEST");
        wsmsg.setCl("TestManagement");
        wsmsg.setClient("CAJITAclient");
        wsmsg.setValue(((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getSource().getId());

        ((POSApplication) this.getApplication()).getState().setCurrentStage(AppContextState.TESTING_TESTING_DEVICE);
        // The stage is stored before sending, so reply events and any pause and resume see stage
        // 41, and the cancel button works for the whole run.
        mCancel.setEnabled(true);
        // Sent last, once the layout and stage are ready for the events the box answers with.
        mService.sendMessage(wsmsg);
    }

    /**
     * Rebuilds the running-test view from results already stored in the shared state, for an
     * activity returning in stage 41. Unlike startTesting, it changes only tUsernew_tests among
     * the version-gated sections and leaves the platform sections as they are.
     */
    private void testingDevice() {


        if (mService.getBox().substring(mService.getBox().lastIndexOf("/") + 1).compareTo("1.1-R083") >= 0) {
            tUsernew_tests.setVisibility(View.VISIBLE);
        } else {
            tUsernew_tests.setVisibility(View.GONE);
        }

        // Restores the running layout in case an error or result view was left visible.
        mTestingError.setVisibility(View.GONE);
        mTestingResult.setVisibility(View.GONE);
        mTestingProgress.setVisibility(View.VISIBLE);
        mTestingPhases.setVisibility(View.VISIBLE);

        mWaitBar.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mProgressTitle.setText(getResources().getString(R.string.testing_phase));
        mProgressSubTitle.setText(getResources().getString(R.string.please_wait));

        TestUnit unit;
        TextView uiRs;
        int id;
        String keyTest, resultTest;
        /**
         * Initialize Layout
         */
        Map<String, TestUnit> testingMap = ((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getTestMap();
        for (Iterator iterator = testingMap.keySet().iterator(); iterator.hasNext(); ) {
            String unitNAME = (String) iterator.next();

            unit = testingMap.get(unitNAME);

            // Units not yet executed keep whatever their labels show. Only executed units are
            // redrawn.
            if (unit.isExecuted()) {
                Map<String, Integer> unitInfo = unit.getResourceIds();
                for (final String tag : unitInfo.keySet()) {
                    id = unitInfo.get(tag);
                    // Reuses views cached by startTesting or the error handler, and looks up and
                    // caches any not seen yet.
                    if (mUnitTests.containsKey(tag)) {
                        uiRs = mUnitTests.get(tag);
                    } else {
                        uiRs = (TextView) findViewById(id);
                        mUnitTests.put(tag, uiRs);
                    }

                    keyTest = tag;
                    resultTest = unit.getResult(tag);
                    // A tag with no stored result is left untouched.
                    if (resultTest != null) {
                        if (resultTest.equals("OK")) {
                            uiRs.setText("OK");
                            uiRs.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
                        } else if (resultTest.equals("KO")) {
                            uiRs.setText("KO");
                            uiRs.setTextColor(ContextCompat.getColor(this, R.color.error));
                        } else if (resultTest.equals(getString(R.string.ZELERIS_NUEVO))) {
                            uiRs.setText(getString(R.string.ZELERIS_NUEVO));
                            uiRs.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
                        } else if (resultTest.equals(getString(R.string.ZELERIS_USADO))) {
                            uiRs.setText(getString(R.string.ZELERIS_USADO));
                            uiRs.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));
                        } else if (resultTest.equals(getString(R.string.ZELERIS_ROTO))) {
                            uiRs.setText(getString(R.string.ZELERIS_ROTO));
                            uiRs.setTextColor(ContextCompat.getColor(this, R.color.error));
                        } else if (resultTest.equals("NA")) {
                            // A stored "NA" is displayed as "N/A".
                            uiRs.setText("N/A");
                            uiRs.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));
                        } else if (resultTest.equals("prompt")) {
                            /**
                             * Custom alert dialog with the results
                             */
                            TestingDevice device = ((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getSource();
                            // Version text after the last "/" of the box string, as in
                            // startTesting.
                            String versionBox = mService.getBox().substring(mService.getBox().lastIndexOf("/") + 1);
                            // True only for an Apple device on a box older than 1.1-R089. Example:
                            // box "1.1-R088" with an "APPLE@" id gives true; the same device on
                            // "1.1-R089" gives false.
                            boolean noApple_R089 = versionBox.compareTo("1.1-R089") < 0 && device.getId().startsWith("APPLE@");

                            Log.i(TAG, "keyTest: " + keyTest + " : resultTest: " + resultTest);
                            // A result still at "prompt" means the user has not answered, so the
                            // matching dialog opens again. The flash, vibration and speaker
                            // confirmations and the screen instructions apply only when the device
                            // is neither STDUSB@ nor an Apple device on a pre-R089 box.
                            if (keyTest.equals("TEST_UNIT_FLASH") && !noApple_R089 && !device.getId().startsWith("STDUSB@")) {
                                warnConfirmation("TEST_UNIT_FLASH");
                            } else if (keyTest.equals("TEST_UNIT_VIBRATION") && !noApple_R089 && !device.getId().startsWith("STDUSB@")) {
                                warnConfirmation("TEST_UNIT_VIBRATION");
                            } else if (keyTest.equals("TEST_UNIT_SPEAKER") && !noApple_R089 && !device.getId().startsWith("STDUSB@")) {
                                warnConfirmation("TEST_UNIT_SPEAKER");
                            } else if (keyTest.equals("TEST_UNIT_SCREEN") && !noApple_R089 && !device.getId().startsWith("STDUSB@")) {
                                warnEnable("screenTestInstructions");
                            } else if (keyTest.equals("TEST_UNIT_ESTETICS")) {
                                warnVisuals();
                            } else if (keyTest.equals("TEST_UNIT_ACCESSORIES")) {
                                warnAccessories();
                            } else if (keyTest.equals("TEST_UNIT_WIFI")) {
                                warnUserFeedback("userwifi");
                            } else if (keyTest.equals("TEST_UNIT_BLUETOOTH")) {
                                warnUserFeedback("userbluetooth");
                            } else if (keyTest.equals("TEST_UNIT_MAGNETIC")) {
                                warnUserFeedback("usermagnetic");
                            } else if (keyTest.equals("TEST_UNIT_VIBRATION")) {
                                // Reached only when the vibration confirmation above was skipped,
                                // that is for STDUSB@ devices or Apple devices on a pre-R089 box.
                                // The same holds for the screen and speaker branches below.
                                warnUserFeedback("uservibration");
                            } else if (keyTest.equals("TEST_UNIT_KEYS")) {
                                warnUserFeedback("userkeys");
                            } else if (keyTest.equals("TEST_UNIT_SCREEN")) {
                                warnUserFeedback("userscreen");
                            } else if (keyTest.equals("TEST_UNIT_SPEAKER")) {
                                warnUserFeedback("userspeaker");
                            } else if (keyTest.equals("TEST_UNIT_MIC")) {
                                warnUserFeedback("usermic");
                            } else if (keyTest.equals("TEST_UNIT_PROXIMITY")) {
                                warnUserFeedback("userproximity");
                            }

                        } else {
                            // Any other result text is treated as still running and shown with the
                            // processing label in blue.
                            uiRs.setText(getString(R.string.testing_processing_tag));
                            uiRs.setTextColor(ContextCompat.getColor(this, R.color.CP_Blue));
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes a run in stage 42. When the application sends locations and none has been confirmed
     * for this run, open prompts are closed and the location dialog is shown. Otherwise the
     * grading request is sent, or, for Apple devices on pre-R083 boxes, the result is shown
     * directly.
     */
    private void wrapupTesting() {

        /**
         * LOCATION DATA
         */
        if (((POSApplication) this.getApplication()).hasSend_location_tt() && !((POSApplication) this.getApplication()).getState().getTestingDevicesObj().isProceedGrading()) {


            // Prompts left from the run are closed before the location dialog appears.
            if (warnAccessories != null && warnAccessories.isShowing()) {
                warnAccessories.dismiss();
            }

            if (warnVisuals != null && warnVisuals.isShowing()) {
                warnVisuals.dismiss();
            }

            if (warnEnable != null && warnEnable.isShowing()) {
                warnEnable.dismiss();
            }

            if (warnUserFeedback != null && warnUserFeedback.isShowing()) {
                warnUserFeedback.dismiss();
            }

            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();
            }

            if (warnAction != null && warnAction.isShowing()) {
                warnAction.dismiss();
            }

            if (mPromptDialog != null && mPromptDialog.isShowing()) {
                mPromptDialog.dismiss();
            }

            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();
            }

            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();
            }


            // Check Location
            String title = getString(R.string.title_location);

            if (getLocation == null) {
                // The adapter and dialog are built once. A selection change is stored in the
                // application, and when setSelectedLocation returns true, the adapter refilters
                // with the new selection string.
                mLocalizationAdapter = new LocationRulesAdapter(this, new LocationRulesAdapter.LocationRulesAdapterListener() {
                    @Override
                    public void OnSelectionChange(String pin, int selection) {
                        Log.i(TAG, "LocationRulesAdapter OnSelectionChange: " + pin + " :: " + selection);
                        if (((POSApplication) getApplication()).setSelectedLocation(pin, selection, true))
                            mLocalizationAdapter.filterChanged(((POSApplication) getApplication()).getSelectedLocations());
                    }
                });
                // Locations come from the application. The filterChanged call below applies any
                // selection already stored, so reopening the dialog keeps earlier choices.
                mLocalizationAdapter.setLocations(((POSApplication) getApplication()).getLocations());

                AlertDialog.Builder mMultiLocalization = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                getLocationView = inflater.inflate(R.layout.dialog_device_location, null);
                RecyclerView recyclerView = (RecyclerView) getLocationView.findViewById(R.id.recycler_view_localization);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(mLocalizationAdapter);
                recyclerView.invalidate();

                mLocalizationAdapter.filterChanged(((POSApplication) getApplication()).getSelectedLocations());
                recyclerView.requestLayout();

                // Not cancelable: the only way out is OK, which confirms the current selection.
                getLocation = mMultiLocalization.setView(getLocationView)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                /**
                                 * Set to true, recovering from pressing OK on dialog
                                 */
                                ((POSApplication) getApplication()).getState().getTestingDevicesObj().setProceedGrading(true);
                                // Re-entering with proceedGrading true takes the other branch and
                                // moves on to grading.
                                wrapupTesting();
                            }
                        }).create();
            } else {
                // Later calls reuse the dialog and set only its title.
                getLocation.setTitle(title);
            }
            // Shown only if it is not already up and no cancel confirmation is showing.
            if (!getLocation.isShowing() && (mCancelDialog == null || !mCancelDialog.isShowing())) {
                getLocation.show();
            }
        } else {

            // With location sending off, both single selections are set to "-1", the value
            // getGrading treats as not chosen.
            if (!((POSApplication) this.getApplication()).hasSend_location_tt()) {
                ((POSApplication) this.getApplication()).setSelectedLocation1("-1", true);
                ((POSApplication) this.getApplication()).setSelectedLocation2("-1", true);
            }

            /*
            New versions supports grading
             */
            if (mService.getBox().substring(mService.getBox().lastIndexOf("/") + 1).compareTo("1.1-R083") >= 0) {
                // Boxes at 1.1-R083 or later grade every device. Older boxes grade all devices
                // except Apple ones, which go straight to the result.
                getGrading();
            } else {
                /**
                 * Do not send GRADING to IOS ...
                 */
                if (((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getSource().getId().startsWith("APPLE@")) {
                    resultTesting("finished");
                } else {
                    getGrading();
                }
            }
        }
    }

    /**
     * Sends up to two SERVICE messages: a TEST_UPDATE with the chosen locations, when location
     * sending is on and at least one location is set, then TEST_GRADE for the operation. Both
     * parse the operation code from the shared state as a long, so a non-numeric code throws
     * NumberFormatException before anything is sent.
     */
    private void getGrading() {
        Log.i(TAG, "((POSApplication) this.getApplication()).hasSend_location_tt(): " + ((POSApplication) this.getApplication()).hasSend_location_tt());
        Log.i(TAG, "(((POSApplication) this.getApplication()).getSelectedLocation1(): " + ((POSApplication) this.getApplication()).getSelectedLocation1());
        Log.i(TAG, "(((POSApplication) this.getApplication()).getSelectedLocation2(): " + ((POSApplication) this.getApplication()).getSelectedLocation2());


        // Example: location1 "12", location2 "-1" and an empty selection string pass this check,
        // and only the location1.id parameter is added below.
        if (((POSApplication) this.getApplication()).hasSend_location_tt() && (!((POSApplication) this.getApplication()).getSelectedLocation1().equals("-1")
                || !((POSApplication) this.getApplication()).getSelectedLocation2().equals("-1")
                || !((POSApplication) this.getApplication()).getSelectedLocations().equals(""))) {
            Message wsmsg = new Message();
            wsmsg.setType("SERVICE");
            wsmsg.setName("TEST_UPDATE");
            wsmsg.setCl("TestManagement");
            wsmsg.setID(-1L);
            wsmsg.setClient("CAJITAclient");

            OperationResult result = new OperationResult();
            result.setId(Long.parseLong(((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getCode()));

            // Parameters are added only for values that are set, in the order location1.id,
            // devicelocation, location2.id.
            ArrayList<OperationParam> params = new ArrayList<>();
            if (!((POSApplication) this.getApplication()).getSelectedLocation1().equals("-1")) {
                OperationParam param = new OperationParam();
                param.setName("location1.id");
                param.setValue(((POSApplication) this.getApplication()).getSelectedLocation1());
                params.add(param);
            }
            if (!((POSApplication) this.getApplication()).getSelectedLocations().equals("")) {
                OperationParam param = new OperationParam();
                param.setName("devicelocation");
                param.setValue(((POSApplication) this.getApplication()).getSelectedLocations());
                params.add(param);
            }
            if (!((POSApplication) this.getApplication()).getSelectedLocation2().equals("-1")) {
                OperationParam param = new OperationParam();
                param.setName("location2.id");
                param.setValue(((POSApplication) this.getApplication()).getSelectedLocation2());
                params.add(param);
            }

            // Location params
            wsmsg.setResult(result);
            result.setParams(params);
            wsmsg.setValue(((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getSource().getId());
            // The location update goes out before the grading request below.
            mService.sendMessage(wsmsg);
        }

        /**
         * Send Grading request
         */
        Message wsmsg = new Message();
        // Sent on every call, whether or not the location update was sent.
        wsmsg.setType("SERVICE");
        wsmsg.setName("TEST_GRADE");
        wsmsg.setCl("TestManagement");
        wsmsg.setClient("CAJITAclient");
        OperationResult result = new OperationResult();
        result.setId(Long.parseLong(((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getCode()));
        wsmsg.setResult(result);
        wsmsg.setValue(((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getSource().getId());
        mService.sendMessage(wsmsg);
    }

    /**
     * Shows the final view when given "finished"; any other value switches to the error panel.
     * Gradings, test counts and buttons all come from the shared state at the time of the call.
     */
    private void resultTesting(String itestingCompletion) {
        Log.i(TAG, "itestingCompletion: " + itestingCompletion);
        /**
         * Success Otherwise, ERROR
         */
        if (itestingCompletion.equals("finished")) {

            // Asks Android to recreate the options menu, which runs onCreateOptionsMenu again.
            invalidateOptionsMenu();

            TestingDevice device = ((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getSource();
            // An empty gradings map hides the whole grading block; otherwise both rows are shown.
            if (device.getGradings().size() == 0) {
                // No gradings, hide reware and redeem
                gradingLayout.setVisibility(View.GONE);
            } else {
                gradingLayout.setVisibility(View.VISIBLE);
                grading_1.setVisibility(View.VISIBLE);
                grading_2.setVisibility(View.VISIBLE);

                grading_1_title.setText(getString(R.string.redeem));
                // The first row shows the "redeem" entry of the device's gradings map and the
                // second the "reware" entry.
                grading_1_value.setText(device.getGradings().get("redeem"));
                grading_2_title.setText(getString(R.string.reware));
                grading_2_value.setText(device.getGradings().get("reware"));
            }

            // Fills the two placeholders of testing_result_text with the passed and total test
            // counts, for example 18 and 20.
            mTestingNotes.setText(getString(R.string.testing_result_text,
                    ((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getPassedTests(),
                    ((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getTotalTests()));
            mTestingResult.setVisibility(View.VISIBLE);
            mTestingProgress.setVisibility(View.GONE);
            mTestingError.setVisibility(View.GONE);
            mTestingPhases.setVisibility(View.VISIBLE);
            // Cancel is hidden and Back enabled, so from here on the shared listener takes its
            // exit path.
            mCancel.setVisibility(View.GONE);
            mBack.setVisibility(View.VISIBLE);
            mBack.setEnabled(true);
        } else {
            // Any completion value other than "finished" shows the error layout instead of
            // results.
            displayErrorProcessing();
        }
    }

    /**
     * Generate Add Notes dialog
     */
    private void showAddNotesDialog() {
        // Built once. The show listener resets the note field each time the dialog opens.
        if (mShowAttrsDialog == null) {
            mShowAttrsDialog = new MaterialDialog.Builder(this)
                    .title(R.string.device_addnote)
                    .customView(R.layout.attr_list, true)
                    .showListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Log.i("onShow", "YES!");
                            // Clears the previous note and hides the frame layout of the reused
                            // custom view.
                            View selected = mShowAttrsDialog.getCustomView();
                            ((EditText) selected.findViewById(R.id.edit_text)).setText("");
                            ((FrameLayout) selected.findViewById(R.id.frame_layout)).setVisibility(View.GONE);
                        }
                    })
                    .positiveText(R.string.ok)
                    .negativeText(R.string.action_cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Reads the note from the custom view at the moment OK is pressed.
                            View selected = mShowAttrsDialog.getCustomView();
                            EditText editNote = (EditText) selected.findViewById(R.id.edit_text);

                            /**
                             * Saving data ...
                             */
                            String operationId = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode();
                            Log.i(TAG, "Oper Id: " + operationId);

                            // SEND DATA TO THE SOCKET
                            Message wsmsg = new Message();
                            wsmsg.setType("SERVICE");
                            // SERVICE message named UPDATE, carrying the operation code as its
                            // value and the typed note.
                            wsmsg.setValue(operationId);
                            wsmsg.setName("UPDATE");
                            wsmsg.setNote(editNote.getText().toString());
                            wsmsg.setClient("CAJITAclient");
                            mService.sendMessage(wsmsg);

                            // The crouton reports only that sending started; no reply is awaited
                            // here.
                            Crouton.showText(TestingDeviceActivity.this, R.string.label_data_sending, POSCroutonStyle.INFO);
                            dialog.dismiss();

                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).build();
        }
        if (!mShowAttrsDialog.isShowing()) {
            mShowAttrsDialog.show();
        }
    }


    /**
     * Generate send report email dialog
     */
    private void showSendReportEmailDialog() {
        // A new destination fragment is created on each request and shown under a fixed tag. The
        // chosen address comes back through onDestination.
        final FragmentManager fm = this.getFragmentManager();
        final EmailDestinationDialogFragment dialog = EmailDestinationDialogFragment.newInstance(R.string.action_send_report_email,
                R.string.message_dialog_send_email, R.string.message_dialog_send_email_confirm, R.id.action_send_report_email,
                generateDialogOnShow, generateDialogOnDismiss, generateDialogOnCancel);
        dialog.show(fm, "TAG_REPORT_EMAIL_DESTINATION_DIALOG");
        // Analytics records that the email dialog was opened, not that an email was sent.
        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("send_report_email")
                .setLabel("Generate")
                .build());
    }

    /**
     * Generate exit dialog
     */
    private void showExitWarningDialog(final boolean finishActivity) {
        // The dialog is built once, and the choice passed on the latest call decides how it ends
        // the activity.
        mExitFinishActivity = finishActivity;
        if (mExitDialog == null) {
            mExitDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.mm_back_title)
                    .setMessage(R.string.mm_back_message)
                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The analytics event is sent before leaving, whichever way the dialog
                            // then ends the activity.
                            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_interaction")
                                    .setAction("back")
                                    .setLabel("MM Report")
                                    .build());

                            if (mExitFinishActivity) {
                                Intent intent = new Intent();
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                // The superclass back handler is used so that this class's
                                // onBackPressed, which would reopen the dialog, is skipped.
                                TestingDeviceActivity.super.onBackPressed();
                            }

                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Do nothing
                        }
                    }).create();
        }
        if (!mExitDialog.isShowing()) {
            mExitDialog.show();
        }
    }

    /**
     * Send report email
     */
    private void sendReportEmail(String destination) {
        Log.i("sendReportEmail", "sendReportEmail: " + destination);
        // Delegates to the task fragment, which received the operation code and pin in
        // onOptionsItemSelected.
        mTestingDeviceTask.sendReportEmail(destination);
    }

    /**
     * Show disconnected alert dialog
     */
    public void androidDisconnectedTesting() {
        // Device-unplugged notice for warning type "4"; the other prompts listed below are closed
        // first.
        Log.i(TAG, "androidDisconnectedTesting");
        // Prompt user for option
        String title = getString(R.string.testing_deviceUnplugged);
        String message = getString(R.string.testing_deviceUnpluggedBody);

        if (warnAccessories != null && warnAccessories.isShowing()) {
            warnAccessories.dismiss();
        }

        if (getLocation != null && getLocation.isShowing()) {
            getLocation.dismiss();
        }

        if (warnVisuals != null && warnVisuals.isShowing()) {
            warnVisuals.dismiss();
        }

        if (warnUserFeedback != null && warnUserFeedback.isShowing()) {
            warnUserFeedback.dismiss();
        }

        if (warnAction != null && warnAction.isShowing()) {
            warnAction.dismiss();
        }

        if (warnEnable != null && warnEnable.isShowing()) {
            warnEnable.dismiss();
        }

        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
            installSonAppInstructions.dismiss();
        }

        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
            grantSonAppInstructions.dismiss();
        }

        // Built once with a fixed title and message. Its single button opens the cancel
        // confirmation.
        if (androidDisconnected == null) {
            androidDisconnected = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                        // id is the pressed button's id, so getButton returns that button for
                        // showCancelWarningDialog to disable and later re-enable.
                        public void onClick(DialogInterface dialog, int id) {
                            // User wants to cancel
                            showCancelWarningDialog(androidDisconnected.getButton(id));
                        }
                    }).create();
        }
        if (!androidDisconnected.isShowing()) {
            // Held back while the cancel confirmation is on screen.
            if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                androidDisconnected.show();
            }
        }
    }

    /**
     * Show install testing app alert dialog
     */
    public void installSonTestingApp(String msg) {
        // Install prompt for warning type "2"; msg from the box is appended to the body text.
        Log.i(TAG, "installSonTestingApp: " + msg);
        // Prompt user for option
        String title = getString(R.string.fr_installSonTestingApp);
        // The message, including the text appended from the box, is refreshed on every call.
        String message = getString(R.string.fr_installSonTestingAppBody) + msg;


        // Only the action, enable and permissions dialogs are closed before this one.
        if (warnAction != null && warnAction.isShowing()) {
            warnAction.dismiss();
        }

        if (warnEnable != null && warnEnable.isShowing()) {
            warnEnable.dismiss();
        }

        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
            grantSonAppInstructions.dismiss();
        }

        if (installSonAppInstructions == null) {
            installSonAppInstructions = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User wants to cancel
                            showCancelWarningDialog(installSonAppInstructions.getButton(id));
                        }
                    }).create();
        } else {
            // A reused dialog gets the new message, so the text from the latest warning is shown.
            installSonAppInstructions.setMessage(message);
        }
        if (!installSonAppInstructions.isShowing()) {
            if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                installSonAppInstructions.show();
            }
        }
    }

    /**
     * Show testing app permissions alert dialog
     */
    public void installTestingPermissions() {

        // Permissions prompt for warning type "3". It closes the install prompt, and the install
        // prompt closes this one, so at most one of the two is visible.
        Log.i(TAG, "installTestingPermissions! ");

        String title = getString(R.string.permissionsSonApp);
        String message = getString(R.string.permissionsSonAppBody);


        if (warnAction != null && warnAction.isShowing()) {
            warnAction.dismiss();
        }

        if (warnEnable != null && warnEnable.isShowing()) {
            warnEnable.dismiss();
        }

        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
            installSonAppInstructions.dismiss();
        }

        // Built once; its title and message do not change afterwards.
        if (grantSonAppInstructions == null) {
            grantSonAppInstructions = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User wants to cancel
                            showCancelWarningDialog(grantSonAppInstructions.getButton(id));
                        }
                    }).create();
        }
        if (!grantSonAppInstructions.isShowing()) {
            if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                grantSonAppInstructions.show();
            }
        }
    }

    /**
     * Show user action instructions dialog
     */
    public void warnAction(String typeWarning) {
        // Maps a warning key from the box to a title and message and shows them in the dialog held
        // in warnEnable. A null key does nothing, and an unknown key shows the dialog with empty
        // texts.
        Log.i(TAG, "warnAction: " + typeWarning);

        String title = "";
        String message = "";

        if (typeWarning != null) {
            if (typeWarning.equals("phoneInTheTable")) {
                title = getString(R.string.title_phoneInTheTable);
                message = getString(R.string.text_phoneInTheTable);
            } else if (typeWarning.equals("screenProximityInstructions")) {
                title = getString(R.string.title_screenProximityInstructions);
                message = getString(R.string.text_screenProximityInstructions);
            } else if (typeWarning.equals("screenLightInstructions")) {
                title = getString(R.string.title_screenLightInstructions);
                message = getString(R.string.text_screenLightInstructions);
            } else if (typeWarning.equals("screenTestInstructions")) {
                title = getString(R.string.title_screenTestInstructions);
                message = getString(R.string.text_screenTestInstructions);
            } else if (typeWarning.equals("screenTestInstructions1")) {
                title = getString(R.string.title_screenTestInstructions1);
                message = getString(R.string.text_screenTestInstructions1);
            } else if (typeWarning.equals("screenTestInstructions2")) {
                title = getString(R.string.title_screenTestInstructions2);
                message = getString(R.string.text_screenTestInstructions2);
            } else if (typeWarning.equals("screenTestInstructions3")) {
                title = getString(R.string.title_screenTestInstructions3);
                message = getString(R.string.text_screenTestInstructions3);
            } else if (typeWarning.equals("press_volume_up")) {
                title = getString(R.string.title_press_volume_up);
                message = getString(R.string.text_press_volume_up);
            } else if (typeWarning.equals("press_volume_down")) {
                title = getString(R.string.title_press_volume_down);
                message = getString(R.string.text_press_volume_down);
            } else if (typeWarning.equals("press_power_button")) {
                title = getString(R.string.title_press_power_button);
                message = getString(R.string.text_press_power_button);
            } else if (typeWarning.equals("unlock")) {
                title = getString(R.string.title_unlock);
                message = getString(R.string.text_unlock);
            } else if (typeWarning.equals("keysIOSInstructions")) {
                title = getString(R.string.title_keysIOSInstructions);
                message = getString(R.string.text_keysIOSInstructions);
            } else if (typeWarning.equals("gpsIOSInstructions")) {
                title = getString(R.string.title_gpsIOSInstructions);
                message = getString(R.string.text_gpsIOSInstructions);
            } else if (typeWarning.equals("screenIOSInstructions")) {
                title = getString(R.string.title_screenIOSInstructions);
                message = getString(R.string.text_screenIOSInstructions);
            } else if (typeWarning.equals("speakerIOSInstructions")) {
                title = getString(R.string.title_speakerIOSInstructions);
                message = getString(R.string.text_speakerIOSInstructions);
            } else if (typeWarning.equals("micIOSInstructions")) {
                title = getString(R.string.title_micIOSInstructions);
                message = getString(R.string.text_micIOSInstructions);
            } else if (typeWarning.equals("open")) {
                title = getString(R.string.testing_IOSApp_open);
                message = getString(R.string.testing_IOSApp_Body_open);
            } else if (typeWarning.equals("restart")) {
                title = getString(R.string.testing_IOSApp_restart);
                message = getString(R.string.testing_IOSApp_Body_restart);
            } else if (typeWarning.equals("reconnect")) {
                title = getString(R.string.testing_IOSApp_reconnect);
                message = getString(R.string.testing_IOSApp_Body_reconnect);
            }


            // The other prompts are closed first. warnEnable itself is not closed, so a visible
            // instruction is updated in place.
            if (warnAccessories != null && warnAccessories.isShowing()) {
                warnAccessories.dismiss();
            }

            if (getLocation != null && getLocation.isShowing()) {
                getLocation.dismiss();
            }

            if (warnVisuals != null && warnVisuals.isShowing()) {
                warnVisuals.dismiss();
            }

            if (warnUserFeedback != null && warnUserFeedback.isShowing()) {
                warnUserFeedback.dismiss();
            }

            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();
            }

            if (warnAction != null && warnAction.isShowing()) {
                warnAction.dismiss();
            }

            if (mPromptDialog != null && mPromptDialog.isShowing()) {
                mPromptDialog.dismiss();
            }

            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();
            }

            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();
            }

            // Built once; its cancel-operation button leads to the cancel confirmation.
            if (warnEnable == null) {
                warnEnable = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User wants to cancel
                                showCancelWarningDialog(warnEnable.getButton(id));
                            }
                        }).create();
            } else {
                // For an existing dialog, the new texts replace the old ones even while it is
                // showing.
                warnEnable.setTitle(title);
                warnEnable.setMessage(message);
            }
            if (!warnEnable.isShowing()) {
                if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                    warnEnable.show();
                }
            }
        }
    }


    /**
     * Show enable ...
     */
    public void warnEnable(String typeString) {
        // A wait counter of 0 disables the delay check.
        warnEnable(typeString, 0);
    }

    /**
     * Shows an enable-setting prompt in the dialog held in warnAction. GPS and WIFI have texts;
     * any other key leaves both empty, and a null key does nothing.
     */
    public void warnEnable(String typeString, long waitCounter) {

        // Wait is in milliseconds, ON 10 SECONDS ...
        if ((waitCounter > 0) && (System.currentTimeMillis() < (waitCounter + 10000))) {
            // Example: the GPS test started at 1,000,000 ms. A warning at 1,004,000 returns here
            // because that is before 1,010,000, while one at 1,012,000 is shown.
            return;
        }

        // Prompt user for option
        String title = "";
        String message = "";
        if (typeString != null) {
            if (typeString.equals("GPS")) {
                title = getString(R.string.title_enable_GPS);
                message = getString(R.string.text_enable_GPS);
            } else if (typeString.equals("WIFI")) {
                title = getString(R.string.title_enable_WIFI);
                message = getString(R.string.text_enable_WIFI);
            }
            // Unlike warnAction(String), this method also closes warnEnable, then reuses
            // warnAction.
            if (warnAccessories != null && warnAccessories.isShowing()) {
                warnAccessories.dismiss();
            }

            if (warnVisuals != null && warnVisuals.isShowing()) {
                warnVisuals.dismiss();
            }

            if (getLocation != null && getLocation.isShowing()) {
                getLocation.dismiss();
            }

            if (warnUserFeedback != null && warnUserFeedback.isShowing()) {
                warnUserFeedback.dismiss();
            }

            if (androidDisconnected != null && androidDisconnected.isShowing()) {
                androidDisconnected.dismiss();
            }

            if (warnEnable != null && warnEnable.isShowing()) {
                warnEnable.dismiss();
            }

            if (mPromptDialog != null && mPromptDialog.isShowing()) {
                mPromptDialog.dismiss();
            }

            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();
            }

            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();
            }

            if (warnAction == null) {
                warnAction = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User wants to cancel
                                showCancelWarningDialog(warnAction.getButton(id));
                            }
                        }).create();
            } else {
                // A reused dialog is relabelled whether or not it is visible.
                warnAction.setTitle(title);
                warnAction.setMessage(message);
            }
            if (!warnAction.isShowing()) {
                if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                    warnAction.show();
                }
            }
        }
    }

    /**
     * Show accessories dialog
     */
    public void warnAccessories() {

        // Asks which accessories came with the device. It opens for a pending
        // TEST_UNIT_ACCESSORIES result.
        Log.i(TAG, "WARN ACCESSORIES");

        // Prompt user for option
        String title = getString(R.string.title_accessories);

        if (getLocation != null && getLocation.isShowing()) {
            getLocation.dismiss();
        }

        if (warnVisuals != null && warnVisuals.isShowing()) {
            warnVisuals.dismiss();
        }

        if (warnUserFeedback != null && warnUserFeedback.isShowing()) {
            warnUserFeedback.dismiss();
        }

        if (warnAction != null && warnAction.isShowing()) {
            warnAction.dismiss();
        }

        if (androidDisconnected != null && androidDisconnected.isShowing()) {
            androidDisconnected.dismiss();
        }

        if (warnEnable != null && warnEnable.isShowing()) {
            warnEnable.dismiss();
        }

        if (mPromptDialog != null && mPromptDialog.isShowing()) {
            mPromptDialog.dismiss();
        }

        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
            installSonAppInstructions.dismiss();
        }

        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
            grantSonAppInstructions.dismiss();
        }

        // Built once with the custom accessories view; later calls only set the title.
        if (warnAccessories == null) {
            AlertDialog.Builder mAlertAccessories = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            warnAccessoriesView = inflater.inflate(R.layout.dialog_accessories, null);

            warnAccessories = mAlertAccessories.setView(warnAccessoriesView)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // OK records the answers on the current test unit's JSON object and sends
                        // them to the box.
                        public void onClick(DialogInterface dialog, int id) {

                            // The current unit is read from the shared state when OK is pressed,
                            // not when the dialog was built.
                            TestUnit unit = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest();

                            Log.i(TAG, "unit: " + unit);
                            Log.i(TAG, "unit JSON: " + unit.getJson());
                            Log.i(TAG, "unit JSON 1: " + unit.getResourceIds().keySet().iterator().next());

                            // Marks that the user answered, before the individual values are
                            // stored.
                            unit.getJson().setAccessoriesConfirmation(true);
                            /**
                             *  CHARGER YES/NO
                             */
                            RadioGroup charger_radio_group = (RadioGroup) warnAccessoriesView.findViewById(R.id.charger_radio_group);

                            // getCheckedRadioButtonId returns -1 when nothing is checked. Each
                            // group here maps yes to 1, no to 0 and no choice to -1.
                            int charger_result = charger_radio_group.getCheckedRadioButtonId();

                            int charger = -1;
                            if (charger_result == R.id.charger_yes) {
                                charger = 1;
                            } else if (charger_result == R.id.charger_no) {
                                charger = 0;
                            }
                            unit.getJson().setAccessoriesConfirmationChargerValue(charger);

                            /**
                             *  Cable YES/NO
                             */
                            RadioGroup cable_radio_group = (RadioGroup) warnAccessoriesView.findViewById(R.id.cable_radio_group);

                            int cable_result = cable_radio_group.getCheckedRadioButtonId();

                            int cable = -1;
                            if (cable_result == R.id.cable_yes) {
                                cable = 1;
                            } else if (cable_result == R.id.cable_no) {
                                cable = 0;
                            }
                            unit.getJson().setAccessoriesConfirmationChargeCableValue(cable);

                            /**
                             *  Needle YES/NO
                             */
                            RadioGroup needle_radio_group = (RadioGroup) warnAccessoriesView.findViewById(R.id.needle_radio_group);

                            int needle_result = needle_radio_group.getCheckedRadioButtonId();

                            int needle = -1;
                            if (needle_result == R.id.needle_yes) {
                                needle = 1;
                            } else if (needle_result == R.id.needle_no) {
                                needle = 0;
                            }
                            unit.getJson().setAccessoriesConfirmationNeedleValue(needle);

                            /**
                             *  carrying case YES/NO
                             */
                            RadioGroup bag_radio_group = (RadioGroup) warnAccessoriesView.findViewById(R.id.bag_radio_group);

                            int bag_result = bag_radio_group.getCheckedRadioButtonId();

                            int bag = -1;
                            if (bag_result == R.id.bag_yes) {
                                bag = 1;
                            } else if (bag_result == R.id.bag_no) {
                                bag = 0;
                            }
                            unit.getJson().setAccessoriesConfirmationBagValue(bag);


                            /**
                             *  Headphones YES/NO
                             */
                            RadioGroup headphones_radio_group = (RadioGroup) warnAccessoriesView.findViewById(R.id.headphones_radio_group);

                            int headphones_result = headphones_radio_group.getCheckedRadioButtonId();

                            int headphones = -1;
                            if (headphones_result == R.id.headphones_yes) {
                                headphones = 1;
                            } else if (headphones_result == R.id.headphones_no) {
                                headphones = 0;
                            }
                            unit.getJson().setAccessoriesConfirmationHeadphonesValue(headphones);

                            // COM message named TEST_UNIT_ACCESSORIES. Each answer is sent as a
                            // string; for example, charger 1 becomes "1" and an unanswered bag
                            // question becomes "-1".
                            Message wsmsg = new Message();
                            wsmsg.setType("COM");
                            wsmsg.setName("TEST_UNIT_ACCESSORIES");
                            wsmsg.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
                            OperationResult result = new OperationResult();
                            // The operation code is parsed as a long, as in the other replies.
                            result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));


                            result.setResult_charger("" + unit.getJson().getAccessoriesConfirmationChargerValue());
                            result.setResult_cable("" + unit.getJson().getAccessoriesConfirmationChargeCableValue());
                            result.setResult_needle("" + unit.getJson().getAccessoriesConfirmationNeedleValue());
                            result.setResult_bag("" + unit.getJson().getAccessoriesConfirmationBagValue());
                            result.setResult_headphones("" + unit.getJson().getAccessoriesConfirmationHeadphonesValue());

                            wsmsg.setResult(result);
                            wsmsg.setCl("TestManagement");
                            // Prompt replies use the CAJITAclientV2 client value, while
                            // startTesting and getGrading use CAJITAclient.
                            wsmsg.setClient("CAJITAclientV2");
                            mService.sendMessage(wsmsg);

                            dialog.dismiss();
                        }
                    })
                    .create();
        } else {
            warnAccessories.setTitle(title);
        }
        if (!warnAccessories.isShowing()) {
            if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                warnAccessories.show();
            }
        }
    }

    /**
     * Asks the user to judge a test unit with OK, KO or N/A. The argument only chooses the texts;
     * the answer is recorded against the command of the current test unit in the shared state.
     */
    public void warnUserFeedback(String unit) {
        Log.i(TAG, "WARN UserFeedback");
        // Prompt user for option
        String title = "";
        String message = "";

        // An unknown key leaves the title and message empty.
        if (unit.equals("userwifi")) {
            title = getString(R.string.title_userwifi);
            message = getString(R.string.text_userwifi);
        } else if (unit.equals("userbluetooth")) {
            title = getString(R.string.title_userbluetooth);
            message = getString(R.string.text_userbluetooth);
        } else if (unit.equals("usermagnetic")) {
            title = getString(R.string.title_usermagnetic);
            message = getString(R.string.text_usermagnetic);
        } else if (unit.equals("uservibration")) {
            title = getString(R.string.title_uservibration);
            message = getString(R.string.text_uservibration);
        } else if (unit.equals("userkeys")) {
            title = getString(R.string.title_userkeys);
            message = getString(R.string.text_userkeys);
        } else if (unit.equals("userscreen")) {
            title = getString(R.string.title_userscreen);
            message = getString(R.string.text_userscreen);
        } else if (unit.equals("userspeaker")) {
            title = getString(R.string.title_userspeaker);
            message = getString(R.string.text_userspeaker);
        } else if (unit.equals("usermic")) {
            title = getString(R.string.title_usermic);
            message = getString(R.string.text_usermic);
        } else if (unit.equals("userproximity")) {
            title = getString(R.string.title_userproximity);
            message = getString(R.string.text_userproximity);
        }

        if (warnAccessories != null && warnAccessories.isShowing()) {
            warnAccessories.dismiss();
        }

        if (warnVisuals != null && warnVisuals.isShowing()) {
            warnVisuals.dismiss();
        }

        if (warnAction != null && warnAction.isShowing()) {
            warnAction.dismiss();
        }

        if (getLocation != null && getLocation.isShowing()) {
            getLocation.dismiss();
        }

        if (androidDisconnected != null && androidDisconnected.isShowing()) {
            androidDisconnected.dismiss();
        }

        if (warnEnable != null && warnEnable.isShowing()) {
            warnEnable.dismiss();
        }

        if (mPromptDialog != null && mPromptDialog.isShowing()) {
            mPromptDialog.dismiss();
        }

        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
            installSonAppInstructions.dismiss();
        }

        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
            grantSonAppInstructions.dismiss();
        }

        // Built once; later calls only replace the title and message.
        if (warnUserFeedback == null) {
            warnUserFeedback = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNeutralButton(R.string.USER_TEST_OK, new DialogInterface.OnClickListener() {
                        // Neutral button sends OK. Each of the three handlers stores the answer in
                        // the JSON field for the current command and sends a COM message named
                        // after that command.
                        public void onClick(DialogInterface dialog, int id) {
                            // With no current test, the button does nothing beyond the dialog's
                            // default dismissal.
                            TestUnit test = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest();
                            if (test != null) {

                                Log.i("warnUserFeedback", test.getCmd());
                                if (test.getCmd().equals("TEST_UNIT_WIFI")) {
                                    test.getJson().setUserWifiConfirmation(true);
                                    test.getJson().setUserWifiConfirmationValue("OK");
                                } else if (test.getCmd().equals("TEST_UNIT_BLUETOOTH")) {
                                    test.getJson().setUserBluetoothConfirmation(true);
                                    test.getJson().setUserBluetoothConfirmationValue("OK");
                                } else if (test.getCmd().equals("TEST_UNIT_KEYS")) {
                                    test.getJson().setUserKeysConfirmation(true);
                                    test.getJson().setUserKeysConfirmationValue("OK");
                                } else if (test.getCmd().equals("TEST_UNIT_MAGNETIC")) {
                                    test.getJson().setUserMagneticConfirmation(true);
                                    test.getJson().setUserMagneticConfirmationValue("OK");
                                } else if (test.getCmd().equals("TEST_UNIT_MIC")) {
                                    test.getJson().setUserMicConfirmation(true);
                                    test.getJson().setUserMicConfirmationValue("OK");
                                } else if (test.getCmd().equals("TEST_UNIT_PROXIMITY")) {
                                    test.getJson().setUserProximityConfirmation(true);
                                    test.getJson().setUserProximityConfirmationValue("OK");
                                } else if (test.getCmd().equals("TEST_UNIT_SCREEN")) {
                                    test.getJson().setUserScreenConfirmation(true);
                                    test.getJson().setUserScreenConfirmationValue("OK");
                                } else if (test.getCmd().equals("TEST_UNIT_SPEAKER")) {
                                    test.getJson().setUserSpeakerConfirmation(true);
                                    test.getJson().setUserSpeakerConfirmationValue("OK");
                                } else if (test.getCmd().equals("TEST_UNIT_VIBRATION")) {
                                    test.getJson().setUserVibrationConfirmation(true);
                                    test.getJson().setUserVibrationConfirmationValue("OK");
                                }

                                // Sent even when the command matched none of the branches above,
                                // still with the button's result.
                                Message wsmsg = new Message();
                                wsmsg.setType("COM");
                                wsmsg.setName(test.getCmd());
                                wsmsg.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
                                OperationResult result = new OperationResult();
                                result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
                                result.setResult("OK");
                                wsmsg.setResult(result);
                                wsmsg.setCl("TestManagement");
                                wsmsg.setClient("CAJITAclientV2");
                                mService.sendMessage(wsmsg);

                                dialog.dismiss();

                            }
                        }
                    })
                    .setNegativeButton(R.string.USER_TEST_KO, new DialogInterface.OnClickListener() {
                        // Negative button: the same flow with result KO.
                        public void onClick(DialogInterface dialog, int id) {

                            TestUnit test = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest();
                            if (test != null) {
                                if (test.getCmd().equals("TEST_UNIT_WIFI")) {
                                    test.getJson().setUserWifiConfirmation(true);
                                    test.getJson().setUserWifiConfirmationValue("KO");
                                } else if (test.getCmd().equals("TEST_UNIT_BLUETOOTH")) {
                                    test.getJson().setUserBluetoothConfirmation(true);
                                    test.getJson().setUserBluetoothConfirmationValue("KO");
                                } else if (test.getCmd().equals("TEST_UNIT_KEYS")) {
                                    test.getJson().setUserKeysConfirmation(true);
                                    test.getJson().setUserKeysConfirmationValue("KO");
                                } else if (test.getCmd().equals("TEST_UNIT_MAGNETIC")) {
                                    test.getJson().setUserMagneticConfirmation(true);
                                    test.getJson().setUserMagneticConfirmationValue("KO");
                                } else if (test.getCmd().equals("TEST_UNIT_MIC")) {
                                    test.getJson().setUserMicConfirmation(true);
                                    test.getJson().setUserMicConfirmationValue("KO");
                                } else if (test.getCmd().equals("TEST_UNIT_PROXIMITY")) {
                                    test.getJson().setUserProximityConfirmation(true);
                                    test.getJson().setUserProximityConfirmationValue("KO");
                                } else if (test.getCmd().equals("TEST_UNIT_SCREEN")) {
                                    test.getJson().setUserScreenConfirmation(true);
                                    test.getJson().setUserScreenConfirmationValue("KO");
                                } else if (test.getCmd().equals("TEST_UNIT_SPEAKER")) {
                                    test.getJson().setUserSpeakerConfirmation(true);
                                    test.getJson().setUserSpeakerConfirmationValue("KO");
                                } else if (test.getCmd().equals("TEST_UNIT_VIBRATION")) {
                                    test.getJson().setUserVibrationConfirmation(true);
                                    test.getJson().setUserVibrationConfirmationValue("KO");
                                }

                                Message wsmsg = new Message();
                                wsmsg.setType("COM");
                                wsmsg.setName(test.getCmd());
                                wsmsg.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
                                OperationResult result = new OperationResult();
                                result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
                                result.setResult("KO");
                                wsmsg.setResult(result);
                                wsmsg.setCl("TestManagement");
                                wsmsg.setClient("CAJITAclientV2");
                                mService.sendMessage(wsmsg);

                                dialog.dismiss();
                            }
                        }
                    })
                    .setPositiveButton(R.string.USER_TEST_NA, new DialogInterface.OnClickListener() {
                        // Positive button: the same flow with result NA.
                        public void onClick(DialogInterface dialog, int id) {

                            TestUnit test = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest();
                            if (test != null) {
                                if (test.getCmd().equals("TEST_UNIT_WIFI")) {
                                    test.getJson().setUserWifiConfirmation(true);
                                    test.getJson().setUserWifiConfirmationValue("NA");
                                } else if (test.getCmd().equals("TEST_UNIT_BLUETOOTH")) {
                                    test.getJson().setUserBluetoothConfirmation(true);
                                    test.getJson().setUserBluetoothConfirmationValue("NA");
                                } else if (test.getCmd().equals("TEST_UNIT_KEYS")) {
                                    test.getJson().setUserKeysConfirmation(true);
                                    test.getJson().setUserKeysConfirmationValue("NA");
                                } else if (test.getCmd().equals("TEST_UNIT_MAGNETIC")) {
                                    test.getJson().setUserMagneticConfirmation(true);
                                    test.getJson().setUserMagneticConfirmationValue("NA");
                                } else if (test.getCmd().equals("TEST_UNIT_MIC")) {
                                    test.getJson().setUserMicConfirmation(true);
                                    test.getJson().setUserMicConfirmationValue("NA");
                                } else if (test.getCmd().equals("TEST_UNIT_PROXIMITY")) {
                                    test.getJson().setUserProximityConfirmation(true);
                                    test.getJson().setUserProximityConfirmationValue("NA");
                                } else if (test.getCmd().equals("TEST_UNIT_SCREEN")) {
                                    test.getJson().setUserScreenConfirmation(true);
                                    test.getJson().setUserScreenConfirmationValue("NA");
                                } else if (test.getCmd().equals("TEST_UNIT_SPEAKER")) {
                                    test.getJson().setUserSpeakerConfirmation(true);
                                    test.getJson().setUserSpeakerConfirmationValue("NA");
                                } else if (test.getCmd().equals("TEST_UNIT_VIBRATION")) {
                                    test.getJson().setUserVibrationConfirmation(true);
                                    test.getJson().setUserVibrationConfirmationValue("NA");
                                }


                                Message wsmsg = new Message();
                                wsmsg.setType("COM");
                                wsmsg.setName(test.getCmd());
                                wsmsg.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
                                OperationResult result = new OperationResult();
                                result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
                                result.setResult("NA");
                                wsmsg.setResult(result);
                                wsmsg.setCl("TestManagement");
                                wsmsg.setClient("CAJITAclientV2");
                                mService.sendMessage(wsmsg);

                                dialog.dismiss();
                            }
                        }
                    })
                    .create();


            // On each showing, the three buttons get equal weight and wrap-content size, so they
            // share the button row evenly.
            warnUserFeedback.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    // The buttons are read inside the show listener because an AlertDialog's
                    // getButton returns them only once the dialog's views exist.
                    final Button positive = warnUserFeedback.getButton(AlertDialog.BUTTON_POSITIVE);
                    final Button negative = warnUserFeedback.getButton(AlertDialog.BUTTON_NEGATIVE);
                    final Button neutral = warnUserFeedback.getButton(AlertDialog.BUTTON_NEUTRAL);

                    LinearLayout.LayoutParams layoutPositive = (LinearLayout.LayoutParams) positive.getLayoutParams();
                    layoutPositive.weight = 1;
                    layoutPositive.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutPositive.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    LinearLayout.LayoutParams layoutNegative = (LinearLayout.LayoutParams) negative.getLayoutParams();
                    layoutNegative.weight = 1;
                    layoutNegative.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutNegative.width = ViewGroup.LayoutParams.WRAP_CONTENT;


                    LinearLayout.LayoutParams layoutNeutral = (LinearLayout.LayoutParams) neutral.getLayoutParams();
                    layoutNeutral.weight = 1;
                    layoutNeutral.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutNeutral.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                    positive.setLayoutParams(layoutPositive);
                    negative.setLayoutParams(layoutNegative);
                    neutral.setLayoutParams(layoutNeutral);

                    positive.invalidate();
                    negative.invalidate();
                    neutral.invalidate();
                }
            });
        } else {
            warnUserFeedback.setTitle(title);
            warnUserFeedback.setMessage(message);
        }
        if (!warnUserFeedback.isShowing()) {
            if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                warnUserFeedback.show();
            }
        }
    }

    /**
     * Ask the user to confirm a running test unit
     */
    public void warnConfirmation(String unit) {
        // Prompt user for option
        String title = "";
        // Yes/no prompt for flash, speaker or vibration. Any other unit name leaves the texts
        // empty.
        String message = "";

        if (unit.equals("TEST_UNIT_VIBRATION")) {
            title = getString(R.string.title_alert_TestingVibrationConfirm);
            message = getString(R.string.text_alert_TestingVibrationConfirm);
        } else if (unit.equals("TEST_UNIT_SPEAKER")) {
            title = getString(R.string.title_alert_TestingSpeakerConfirm);
            message = getString(R.string.text_alert_TestingSpeakerConfirm);
        } else if (unit.equals("TEST_UNIT_FLASH")) {
            title = getString(R.string.title_alert_TestingFlashConfirm);
            message = getString(R.string.text_alert_TestingFlashConfirm);
        }

        // Every other prompt, and this dialog itself, is closed before reuse.
        if (warnAccessories != null && warnAccessories.isShowing()) {
            warnAccessories.dismiss();
        }

        if (warnVisuals != null && warnVisuals.isShowing()) {
            warnVisuals.dismiss();
        }

        if (getLocation != null && getLocation.isShowing()) {
            getLocation.dismiss();
        }

        if (warnUserFeedback != null && warnUserFeedback.isShowing()) {
            warnUserFeedback.dismiss();
        }

        if (androidDisconnected != null && androidDisconnected.isShowing()) {
            androidDisconnected.dismiss();
        }

        if (warnAction != null && warnAction.isShowing()) {
            warnAction.dismiss();
        }

        if (warnEnable != null && warnEnable.isShowing()) {
            warnEnable.dismiss();
        }

        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
            installSonAppInstructions.dismiss();
        }

        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
            grantSonAppInstructions.dismiss();
        }

        if (mPromptDialog != null && mPromptDialog.isShowing()) {
            mPromptDialog.dismiss();
        }

        // Built once. The answer handlers read the current test from the shared state at click
        // time.
        if (mPromptDialog == null) {
            mPromptDialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            TestUnit test = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest();
                            Log.i(TAG, "onClick unit: " + test);
                            if (test != null) {
                                // The tag is the first key of the current unit's resource map, so
                                // the answer goes to that unit whichever tag opened the dialog.
                                String tag = test.getResourceIds().keySet().iterator().next();
                                Log.i(TAG, "tagg: " + tag);
                                if (tag.equals("TEST_UNIT_FLASH")) {
                                    test.getJson().setFlashConfirmation(true);
                                    test.getJson().setFlashConfirmationValue(true);
                                } else if (tag.equals("TEST_UNIT_SPEAKER")) {
                                    test.getJson().setSpeakerConfirmation(true);
                                    test.getJson().setSpeakerConfirmationValue(true);
                                } else if (tag.equals("TEST_UNIT_VIBRATION")) {
                                    Log.i(TAG, "SET CONFIRMATION");
                                    test.getJson().setVibratingConfirmation(true);
                                    test.getJson().setVibratingConfirmationValue(true);
                                }
                                Message wsmsg = new Message();
                                wsmsg.setType("COM");
                                wsmsg.setName(tag);
                                wsmsg.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
                                OperationResult result = new OperationResult();
                                result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
                                // Yes sends "true" and No sends "false", in a COM message named
                                // after the tag.
                                result.setResult("true");
                                wsmsg.setResult(result);
                                wsmsg.setCl("TestManagement");
                                wsmsg.setClient("CAJITAclientV2");
                                mService.sendMessage(wsmsg);

                                dialog.dismiss();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            TestUnit test = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest();
                            if (test != null) {
                                String tag = test.getResourceIds().keySet().iterator().next();
                                if (tag.equals("TEST_UNIT_FLASH")) {
                                    test.getJson().setFlashConfirmation(true);
                                    test.getJson().setFlashConfirmationValue(false);
                                } else if (tag.equals("TEST_UNIT_SPEAKER")) {
                                    test.getJson().setSpeakerConfirmation(true);
                                    test.getJson().setSpeakerConfirmationValue(false);
                                } else if (tag.equals("TEST_UNIT_VIBRATION")) {
                                    test.getJson().setVibratingConfirmation(true);
                                    test.getJson().setVibratingConfirmationValue(false);
                                }

                                Message wsmsg = new Message();
                                wsmsg.setType("COM");
                                wsmsg.setName(tag);
                                wsmsg.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
                                OperationResult result = new OperationResult();
                                result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
                                result.setResult("false");
                                wsmsg.setResult(result);
                                wsmsg.setCl("TestManagement");
                                wsmsg.setClient("CAJITAclientV2");
                                mService.sendMessage(wsmsg);

                                dialog.dismiss();
                            }
                        }
                    })
                    .create();
        } else {
            // A reused dialog gets fresh texts.
            mPromptDialog.setTitle(title);
            mPromptDialog.setMessage(message);
        }
        if (!mPromptDialog.isShowing()) {
            if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                mPromptDialog.show();
            }
        }
    }

    /**
     * Asks the user to classify the device's appearance using three buttons labelled with the
     * ZELERIS_ strings. The choice is stored on the current test unit and sent as the
     * TEST_UNIT_ESTETICS result.
     */
    public void warnVisuals() {
        Log.i(TAG, "WARN VISUALS");
        // Prompt user for option
        String title = getString(R.string.title_visuals);
        String message = getString(R.string.text_visuals);


        if (warnUserFeedback != null && warnUserFeedback.isShowing()) {
            warnUserFeedback.dismiss();
        }

        if (warnAction != null && warnAction.isShowing()) {
            warnAction.dismiss();
        }

        if (androidDisconnected != null && androidDisconnected.isShowing()) {
            androidDisconnected.dismiss();
        }

        if (warnEnable != null && warnEnable.isShowing()) {
            warnEnable.dismiss();
        }


        if (mPromptDialog != null && mPromptDialog.isShowing()) {
            mPromptDialog.dismiss();
        }

        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
            installSonAppInstructions.dismiss();
        }

        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
            grantSonAppInstructions.dismiss();
        }

        if (warnAccessories != null && warnAccessories.isShowing()) {
            warnAccessories.dismiss();
        }

        if (getLocation != null && getLocation.isShowing()) {
            getLocation.dismiss();
        }


        // Built once; later calls refresh the title and message.
        if (warnVisuals == null) {
            warnVisuals = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNeutralButton(R.string.ZELERIS_NUEVO, new DialogInterface.OnClickListener() {
                        // Neutral button: result "NUEVO".
                        public void onClick(DialogInterface dialog, int id) {

                            TestUnit test = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest();

                            Log.i(TAG, "unit: " + test);
                            Log.i(TAG, "unit JSON: " + test.getJson());
                            Log.i(TAG, "unit JSON 1: " + test.getResourceIds().keySet().iterator().next());

                            test.getJson().setEsteticsConfirmation(true);
                            test.getJson().setEsteticsConfirmationValue("NUEVO");


                            Message wsmsg = new Message();
                            wsmsg.setType("COM");
                            wsmsg.setName("TEST_UNIT_ESTETICS");
                            wsmsg.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
                            OperationResult result = new OperationResult();
                            result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
                            result.setResult("NUEVO");
                            wsmsg.setResult(result);
                            wsmsg.setCl("TestManagement");
                            wsmsg.setClient("CAJITAclientV2");
                            mService.sendMessage(wsmsg);

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.ZELERIS_USADO, new DialogInterface.OnClickListener() {
                        // Negative button: result "USADO".
                        public void onClick(DialogInterface dialog, int id) {

                            TestUnit test = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest();

                            // With no current test, the button only closes the dialog.
                            if (test != null) {

                                test.getJson().setEsteticsConfirmation(true);
                                test.getJson().setEsteticsConfirmationValue("USADO");

                                Message wsmsg = new Message();
                                wsmsg.setType("COM");
                                wsmsg.setName("TEST_UNIT_ESTETICS");
                                wsmsg.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
                                OperationResult result = new OperationResult();
                                result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
                                result.setResult("USADO");
                                wsmsg.setResult(result);
                                wsmsg.setCl("TestManagement");
                                wsmsg.setClient("CAJITAclientV2");
                                mService.sendMessage(wsmsg);
                                dialog.dismiss();
                            }
                        }
                    })
                    .setPositiveButton(R.string.ZELERIS_ROTO, new DialogInterface.OnClickListener() {
                        // Positive button: result "ROTO".
                        public void onClick(DialogInterface dialog, int id) {

                            TestUnit test = ((POSApplication) getApplication()).getState().getTestingDevicesObj().getTest();

                            if (test != null) {


                                test.getJson().setEsteticsConfirmation(true);
                                test.getJson().setEsteticsConfirmationValue("ROTO");


                                Message wsmsg = new Message();
                                wsmsg.setType("COM");
                                wsmsg.setName("TEST_UNIT_ESTETICS");
                                wsmsg.setValue(((POSApplication) getApplication()).getState().getTestingDevicesObj().getSource().getId());
                                OperationResult result = new OperationResult();
                                result.setId(Long.parseLong(((POSApplication) getApplication()).getState().getTestingDevicesObj().getCode()));
                                result.setResult("ROTO");
                                wsmsg.setResult(result);
                                wsmsg.setCl("TestManagement");
                                wsmsg.setClient("CAJITAclientV2");
                                mService.sendMessage(wsmsg);

                                dialog.dismiss();
                            }
                        }
                    })
                    .create();

            // Same equal-width button layout as the feedback dialog, applied on each showing.
            warnVisuals.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    final Button positive = warnVisuals.getButton(AlertDialog.BUTTON_POSITIVE);
                    final Button negative = warnVisuals.getButton(AlertDialog.BUTTON_NEGATIVE);
                    final Button neutral = warnVisuals.getButton(AlertDialog.BUTTON_NEUTRAL);

                    LinearLayout.LayoutParams layoutPositive = (LinearLayout.LayoutParams) positive.getLayoutParams();
                    layoutPositive.weight = 1;
                    layoutPositive.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutPositive.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    LinearLayout.LayoutParams layoutNegative = (LinearLayout.LayoutParams) negative.getLayoutParams();
                    layoutNegative.weight = 1;
                    layoutNegative.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutNegative.width = ViewGroup.LayoutParams.WRAP_CONTENT;


                    LinearLayout.LayoutParams layoutNeutral = (LinearLayout.LayoutParams) neutral.getLayoutParams();
                    layoutNeutral.weight = 1;
                    layoutNeutral.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutNeutral.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                    positive.setLayoutParams(layoutPositive);
                    negative.setLayoutParams(layoutNegative);
                    neutral.setLayoutParams(layoutNeutral);

                    positive.invalidate();
                    negative.invalidate();
                    neutral.invalidate();
                }
            });
        } else {
            warnVisuals.setTitle(title);
            warnVisuals.setMessage(message);
        }
        if (!warnVisuals.isShowing()) {
            if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                warnVisuals.show();
            }
        }
    }

    /**
     * Testing updates.
     */
    public void onEventMainThread(WebSocketTestingDeviceUnitResultEvent request) {
        // Handles each unit result from the box. All prompts and the state dialog are closed, the
        // unit is looked up by the event's type, its labels are updated, and then either a prompt
        // opens for a pending answer or the next unit is marked as running.
        Log.i("onEventMainThread", "WebSocketTestingDeviceUnitResultEvent");
        // Dismiss

        if (warnAccessories != null && warnAccessories.isShowing()) {
            warnAccessories.dismiss();
        }

        if (mStateDialog != null && mStateDialog.isShowing()) {
            mStateDialog.dismiss();
        }

        if (warnEnable != null && warnEnable.isShowing()) {
            warnEnable.dismiss();
        }

        if (warnUserFeedback != null && warnUserFeedback.isShowing()) {
            warnUserFeedback.dismiss();
        }

        if (getLocation != null && getLocation.isShowing()) {
            getLocation.dismiss();
        }

        if (warnVisuals != null && warnVisuals.isShowing()) {
            warnVisuals.dismiss();
        }

        if (warnAction != null && warnAction.isShowing()) {
            warnAction.dismiss();
        }

        if (mPromptDialog != null && mPromptDialog.isShowing()) {
            mPromptDialog.dismiss();
        }

        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
            installSonAppInstructions.dismiss();
        }

        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
            grantSonAppInstructions.dismiss();
        }

        String keyTest, resultTest;
        // The event type is the key into the shared test map.
        TestUnit unit = ((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getTestMap().get(request.getType());
        // Diagnostic units also fill extra read-only fields: IDIAG fills four fields of the iOS
        // section and DIAG the battery cycle count. A missing value leaves the previous text.
        if (unit.getCmd().equals("TEST_UNIT_IDIAG")) {
            if (unit.getJson().getBattery_cycles() != null) {
                TextView iBattery_n_cycles = (TextView) findViewById(R.id.ibattery_test_n_cycles_value);
                iBattery_n_cycles.setText(unit.getJson().getBattery_cycles());
            }
            if (unit.getJson().getTotal_operating_time() != null) {
                TextView iTotalOperatingTime = (TextView) findViewById(R.id.iTotalOperatingTime_value);
                iTotalOperatingTime.setText(unit.getJson().getTotal_operating_time());
            }
            if (unit.getJson().getUpdate_time() != null) {
                TextView iUpdateTime_value = (TextView) findViewById(R.id.iUpdateTime_value);
                iUpdateTime_value.setText(unit.getJson().getUpdate_time());
            }
            if (unit.getJson().getManufacture_date() != null) {
                TextView iManufactureDate_value = (TextView) findViewById(R.id.iManufactureDate_value);
                iManufactureDate_value.setText(unit.getJson().getManufacture_date());
            }
        } else if (unit.getCmd().equals("TEST_UNIT_DIAG")) {
            if (unit.getJson().getBattery_cycles() != null) {
                TextView battery_n_cycles = (TextView) findViewById(R.id.battery_test_n_cycles_value);
                battery_n_cycles.setText(unit.getJson().getBattery_cycles());
            }
        }
        TestingDevice device = ((POSApplication) this.getApplication()).getState().getTestingDevicesObj().getSource();

        // Each tag of the unit is handled separately, so a unit with several tags can update
        // several labels or open several prompts in turn.
        Map<String, Integer> unitInfo = unit.getResourceIds();
        for (final String tag : unitInfo.keySet()) {
            TextView uiRs = (TextView) findViewById(unit.getResourceId(tag));
            keyTest = tag;
            resultTest = unit.getResult(tag);
            // A "prompt" result means the box is waiting for the user. The label is left as it is,
            // and a dialog is chosen below.
            if (resultTest.equals("prompt")) {
                /**
                 * Custom alert dialog with the results
                 */
                Log.i("onEventMainThread", "TAG: " + tag);
                // Example: box "x/1.1-R088" with an APPLE@ device gives true, so the magnetic,
                // vibration and other sensor checks below use the OK/KO/N/A feedback dialog.
                boolean noApple_R089 = mService.getBox().substring(mService.getBox().lastIndexOf("/") + 1).compareTo("1.1-R089") < 0 && device.getId().startsWith("APPLE@");
                // The choice differs from testingDevice. Wifi and bluetooth feedback is asked only
                // for Apple or STDUSB@ devices, sensor feedback only for STDUSB@ or pre-R089 Apple
                // devices, and any other pending tag falls through to the yes/no confirmation.
                if (keyTest.equals("TEST_UNIT_ESTETICS")) {
                    warnVisuals();
                } else if (keyTest.equals("TEST_UNIT_ACCESSORIES")) {
                    warnAccessories();
                } else if (keyTest.equals("TEST_UNIT_WIFI") && (device.getId().startsWith("APPLE@") || device.getId().startsWith("STDUSB@"))) {
                    warnUserFeedback("userwifi");
                } else if (keyTest.equals("TEST_UNIT_BLUETOOTH") && (device.getId().startsWith("APPLE@") || device.getId().startsWith("STDUSB@"))) {
                    warnUserFeedback("userbluetooth");
                } else if (keyTest.equals("TEST_UNIT_MAGNETIC") && (noApple_R089 || device.getId().startsWith("STDUSB@"))) {
                    warnUserFeedback("usermagnetic");
                } else if (keyTest.equals("TEST_UNIT_VIBRATION") && (noApple_R089 || device.getId().startsWith("STDUSB@"))) {
                    warnUserFeedback("uservibration");
                } else if (keyTest.equals("TEST_UNIT_KEYS") && (noApple_R089 || device.getId().startsWith("STDUSB@"))) {
                    warnUserFeedback("userkeys");
                } else if (keyTest.equals("TEST_UNIT_SCREEN") && (noApple_R089 || device.getId().startsWith("STDUSB@"))) {
                    warnUserFeedback("userscreen");
                } else if (keyTest.equals("TEST_UNIT_SPEAKER") && (noApple_R089 || device.getId().startsWith("STDUSB@"))) {
                    warnUserFeedback("userspeaker");
                } else if (keyTest.equals("TEST_UNIT_MIC") && (noApple_R089 || device.getId().startsWith("STDUSB@"))) {
                    warnUserFeedback("usermic");
                } else if (keyTest.equals("TEST_UNIT_PROXIMITY") && (noApple_R089 || device.getId().startsWith("STDUSB@"))) {
                    warnUserFeedback("userproximity");
                } else {
                    // warnConfirmation has texts only for vibration, speaker and flash; other tags
                    // get empty texts.
                    warnConfirmation(tag);
                }

            } else {
                // Finished results colour the label: OK and the ZELERIS_NUEVO text in green, KO
                // and ZELERIS_ROTO in red, and the rest in the neutral colour.
                if (resultTest.equals("OK")) {
                    uiRs.setText("OK");
                    uiRs.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
                } else if (resultTest.equals("KO")) {
                    uiRs.setText("KO");
                    uiRs.setTextColor(ContextCompat.getColor(this, R.color.error));
                } else if (resultTest.equals(getString(R.string.ZELERIS_NUEVO))) {
                    uiRs.setText(getString(R.string.ZELERIS_NUEVO));
                    uiRs.setTextColor(ContextCompat.getColor(this, R.color.CP_Green));
                } else if (resultTest.equals(getString(R.string.ZELERIS_USADO))) {
                    uiRs.setText(getString(R.string.ZELERIS_USADO));
                    uiRs.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));
                } else if (resultTest.equals(getString(R.string.ZELERIS_ROTO))) {
                    uiRs.setText(getString(R.string.ZELERIS_ROTO));
                    uiRs.setTextColor(ContextCompat.getColor(this, R.color.error));
                } else if (resultTest.equals("NA")) {
                    uiRs.setText("N/A");
                    uiRs.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));
                } else {
                    // An unknown result text is shown as it is, in the neutral colour.
                    uiRs.setText(resultTest);
                    uiRs.setTextColor(ContextCompat.getColor(this, R.color.CP_Neutral));
                }

                // Only a finished result moves the display on to the next unit; a pending prompt
                // does not.
                TestUnit nextUnit = unit.getNext();
                if (nextUnit != null) {

                    /**
                     * Remember when the GPS test starts
                     */
                    if (nextUnit.getCmd().equals("TEST_UNIT_GPS")) {
                        // Starts the 10-second window during which warnEnable ignores GPS
                        // warnings.
                        startGPS = System.currentTimeMillis();
                    }

                    Map<String, Integer> ids = nextUnit.getResourceIds();
                    for (final String nextTag : ids.keySet()) {
                        TextView uiRs2 = (TextView) findViewById(nextUnit.getResourceId(nextTag));
                        // The next unit's labels now read as testing, so the screen shows which
                        // unit runs next.
                        uiRs2.setText(getText(R.string.testing_testing));
                    }
                }
            }
        }
    }
}
