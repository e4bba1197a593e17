/*
 * Lets the user pick a testing device reported by a server-side search over a websocket, and hands
 * the choice back to the calling activity. onCreate builds the list screen, restores any saved
 * devices, selection and timer, then starts and binds WebsocketService. Once bound, the activity
 * registers on the service's event bus and either sends the search at once or waits for
 * WebSocketConnect to send it. Results arrive through the onEventMainThread overloads, which
 * refill the adapter and switch between the searching, no-results, error and search-again views.
 * The select button returns a SelectTestingDeviceResult and finishes, and onStop unregisters from
 * the bus and unbinds.
 */
package com.quameto.android.pos.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSActivity;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.adapter.TestingDeviceListAdapter;
import com.quameto.android.pos.adapter.TestingDeviceListAdapter.Callbacks;
import com.quameto.android.pos.model.testing.TestingDevice;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.result.SelectTestingDeviceResult;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketBeginProgressEvent;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketEndProgressEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketProgressMessageEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEndEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.service.data.WebSocketTestingEndDiscoverDeviceEvent;
import com.quameto.android.pos.utils.ExecutionTimer;
import com.quameto.android.pos.utils.LogUtils;

import java.util.Arrays;
import java.util.List;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The public onEventMainThread overloads are this activity's handlers once onServiceConnected
 * registers it on WebsocketService's event bus; each one takes a single event type, and all of
 * them touch views, so they expect to run on the main thread.
 */
public class SelectTestingDeviceActivity extends POSActivity {

    public static final String TAG = LogUtils.makeLogTag(SelectTestingDeviceActivity.class);
    /**
     * Extra key under which the caller finds the SelectTestingDeviceResult in the result intent.
     * It is only set on the RESULT_OK path of the select button.
     */
    public static final String TESTING_ACTIVITY_RESULT_KEY = "ACTIVITY_RESULT";
    /**
     * Keys for the saved instance state. onSaveInstanceState writes them and onCreate reads them
     * back when the activity is recreated.
     */
    private static final String TESTING_EXECUTION_TIMER_KEY = "EXECUTION_TIMER";
    private static final String TESTING_DEVICES_FOUND = "DEVICES_FOUND";
    private static final String TESTING_SELECTED_ADDRESS = "SELECTED_ADDRESS";
    private ListView mListView;
    private Button mSelectButton;
    /**
     * Runs only while the activity is resumed and is parcelled across recreation, so the time
     * reported in the result adds up every visible stretch rather than only the last one.
     */
    private ExecutionTimer mExecutionTimer;
    private Tracker mAnalyticsTracker;

    private TextView mEmptyMessage;
    private TextView mNoDevices;
    private TextView mErrorProcessing;
    private Button mSearchAgain;
    /**
     * These four dialogs are built on the first WebSocketError that carries a message and reused
     * afterwards. The message string picks which one is shown.
     */
    private MaterialDialog mErrorWebSocket;
    private MaterialDialog mErrorWebBusy;
    private MaterialDialog mErrorWebForbidden;
    private MaterialDialog mErrorWebOccupied;

    /**
     * Stays null until onServiceConnected. searchTestingDevices and the completion-result handler
     * dereference it without a check, so a search can only start after the service is connected.
     */
    private WebsocketService mService;
    boolean mBound = false;
    // Set when onServiceConnected had to open the connection. The step it held back then
    // runs on WebSocketConnect.
    private boolean mConnecting;

    /**
     * Built on the first WebSocketDisconnect and reused for later ones. Its OK button finishes the
     * activity.
     */
    private AlertDialog mDisconnectedDialog;
    /**
     * Holds the listed devices, the current selection and the scan statistics that go into the
     * result.
     */
    private final TestingDeviceListAdapter mTestingDeviceListAdapter = new TestingDeviceListAdapter(this);
    private final OnItemClickListener mItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap on a disabled row is ignored, so the selection and the select button keep
            // their previous state.
            if (view.isEnabled()) {
                Log.i(TAG, "onItemClick: " + position);
                mTestingDeviceListAdapter.setSelectedDevice(mTestingDeviceListAdapter.getItem(position));
                // A selection enables the select button. onResume recomputes the same state from
                // whether the adapter has a selected device.
                mSelectButton.setEnabled(true);
            }
        }

    };

    private final Callbacks mListAdapterCallbacks = new Callbacks() {


    };

    private final OnClickListener mSelectButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The timer is stopped before it is read, so the accumulated time in the result
            // includes the current session up to this tap.
            mExecutionTimer.stop();
            SelectTestingDeviceResult result = new SelectTestingDeviceResult(mTestingDeviceListAdapter.getSelectedDevice(), mExecutionTimer.getAcumulatedTime(),
                    mTestingDeviceListAdapter.getScanCycleCount(), mTestingDeviceListAdapter.getUniqueDevicesFound());
            Intent intent = new Intent();
            intent.putExtra(TESTING_ACTIVITY_RESULT_KEY, result);
            // The result must be set before finish() for the caller to receive the device and
            // statistics.
            setResult(RESULT_OK, intent);
            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_interaction")
                    .setAction("select")
                    .setLabel("SelectTestingDevice").build());
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes without a result set here, so the caller gets Activity's
        // default RESULT_CANCELED. The event is sent after that call.
        super.onBackPressed();
        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("back")
                .setLabel("SelectTestingDevice").build());
    }

    private final OnClickListener mCancelButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cancel returns RESULT_CANCELED with no data intent, so the caller gets no device.
            setResult(RESULT_CANCELED);
            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_interaction")
                    .setAction("cancel")
                    .setLabel("SelectTestingDevice").build());
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView. It provides the
        // indeterminate progress indicator that onResume shows and onPause hides.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_select_multimedia_device);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(mItemClickListener);
        mListView.setItemsCanFocus(false);
        // The ListView shows this empty view whenever the adapter has no rows. It is the same view
        // that later code toggles as mEmptyMessage.
        mListView.setEmptyView(findViewById(R.id.empty_message));
        setTitle(R.string.title_activity_select_testing_device_source);
        mListView.setAdapter(mTestingDeviceListAdapter);
        mSelectButton = (Button) findViewById(R.id.select_button);
        mSelectButton.setOnClickListener(mSelectButtonClickListener);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(mCancelButtonClickListener);
        mTestingDeviceListAdapter.setCallbacks(mListAdapterCallbacks);

        mNoDevices = (TextView) findViewById(R.id.no_results_message);
        mErrorProcessing = (TextView) findViewById(R.id.error_processing);
        mSearchAgain = (Button) findViewById(R.id.searchAgainButton);
        mEmptyMessage = (TextView) findViewById(R.id.empty_message);

        // Starts in the searching state: the empty message is visible, while the no-results text,
        // the error text and the search-again button are hidden until a search ends.
        mTestingDeviceListAdapter.clear();
        mEmptyMessage.setVisibility(View.VISIBLE);
        mTestingDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);

        // Search again clears the list and the selection, disables select, shows the searching
        // message and resends the search. It needs mService, which is set by the time this button
        // is visible because only event handlers show it.
        mSearchAgain.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                mEmptyMessage.setVisibility(View.VISIBLE);
                mTestingDeviceListAdapter.clear();
                mTestingDeviceListAdapter.setSelectedDevice(null);
                mSelectButton.setEnabled(false);
                mNoDevices.setVisibility(View.GONE);
                mErrorProcessing.setVisibility(View.GONE);
                mSearchAgain.setVisibility(View.GONE);

                searchTestingDevices();
            }

        });

        // Initialize the execution timer
        if (savedInstanceState == null) {

            mExecutionTimer = new ExecutionTimer();

        } else {

            // Restore the execution timer
            mExecutionTimer = savedInstanceState.getParcelable(TESTING_EXECUTION_TIMER_KEY);

            // Restore the devices found
            Parcelable[] parcelablesFound = savedInstanceState.getParcelableArray(TESTING_DEVICES_FOUND);
            // getParcelableArray returns Parcelable[]. Arrays.copyOf with TestingDevice[].class
            // turns it into a typed array of the same length, e.g. 3 parcelables become a
            // TestingDevice[3]. A null array, which means nothing was saved, leaves devices null.
            TestingDevice[] devices = parcelablesFound == null ? null : Arrays.copyOf(
                    parcelablesFound, parcelablesFound.length, TestingDevice[].class);

            // The selection was saved by MAC address. A device with a null MAC never matches, and
            // if two restored devices share the saved MAC, the loop keeps overwriting, so the
            // later one becomes selected.
            String selectedAddress = savedInstanceState.getString(TESTING_SELECTED_ADDRESS);

            TestingDevice selectedDevice = null;
            if (devices != null) {
                for (int i = 0; i < devices.length; i++) {
                    mTestingDeviceListAdapter.addDevice(devices[i]);

                    if (selectedAddress != null) {
                        if (devices[i].getMac() != null) {
                            if (devices[i].getMac().equals(selectedAddress)) {
                                selectedDevice = devices[i];
                            }
                        }
                    }
                }
            }

            // If no restored device matched, the adapter's selection is left untouched, and
            // onResume then keeps select disabled.
            if (selectedDevice != null) {
                mTestingDeviceListAdapter.setSelectedDevice(selectedDevice);
            }
        }

        //Inizio el servicio
        Intent intent = new Intent(this, WebsocketService.class);
        // Starting the service as well as binding keeps it running by Android's started-service
        // rules after onStop unbinds.
        startService(intent);
        // mBound is set as soon as binding is requested, and onStop unbinds whenever it is set.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;

        Application application = getApplication();
        // The cast requires the app's Application class to be POSApplication.
        mAnalyticsTracker = ((POSApplication) application).getTracker();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On the first start onCreate has already bound and set mBound, so nothing happens. After
        // onStop has unbound, or the connection was lost, this binds again, and onServiceConnected
        // re-registers and may search again.
        if (!mBound) {
            bindService(new Intent(this, WebsocketService.class), mConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing stops the timer and the adapter's scanning and hides the progress indicator.
        // onResume reverses all three.
        mExecutionTimer.stop();
        mTestingDeviceListAdapter.stopScanning();
        setProgressBarIndeterminateVisibility(false);

    }

    @Override
    protected void onResume() {
        super.onResume();

        mExecutionTimer.start();
        // After recreation with a restored selection, the button comes back enabled without a new
        // tap.
        mSelectButton.setEnabled(mTestingDeviceListAdapter.getSelectedDevice() != null);
        mTestingDeviceListAdapter.startScanning();
        setProgressBarIndeterminateVisibility(true);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The device array is saved only when there is at least one row. onCreate treats a missing
        // array as no devices.
        int count = mTestingDeviceListAdapter.getCount();

        TestingDevice selectedDevice = mTestingDeviceListAdapter.getSelectedDevice();
        if (selectedDevice != null) {
            outState.putString(TESTING_SELECTED_ADDRESS, selectedDevice.getMac());
        }
        if (count > 0) {
            TestingDevice[] savedNearbyDevices = new TestingDevice[count];
            for (int i = 0; i < count; i++) {
                savedNearbyDevices[i] = mTestingDeviceListAdapter.getItem(i);
            }
            outState.putParcelableArray(TESTING_DEVICES_FOUND, savedNearbyDevices);
        }
        // The timer is always saved, because onCreate reads it back unconditionally when a bundle
        // exists.
        outState.putParcelable(TESTING_EXECUTION_TIMER_KEY, mExecutionTimer);
    }

    @Override
    protected void onStop() {

        // mService is non-null only after onServiceConnected has registered this activity, so it
        // marks that a registration may be present.
        if (mService != null) {
            WebsocketService.getEventBus().unregister(SelectTestingDeviceActivity.this);
        }

        super.onStop();

        // onServiceDisconnected may already have cleared mBound. In that case unbindService is
        // skipped.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }

    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("mConnection", "Service Connected");
            // Assumes the service returns its own WebsocketServiceBinder. Any other binder type
            // would throw ClassCastException here.
            WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) service;

            mService = binder.getService();
            // Registering before startConnection means the WebSocketConnect event posted for that
            // connection can reach this activity.
            WebsocketService.getEventBus().register(SelectTestingDeviceActivity.this);

            // With an open connection the search is sent now. Otherwise the connection is opened
            // and the search waits for WebSocketConnect.
            if (!mService.isConnected()) {

                mService.startConnection();
                mConnecting = true;

            } else {

                searchTestingDevices();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes the next onStart bind again and makes onStop skip unbinding.
            mBound = false;
        }

    };

    public void onEventMainThread(WebSocketDisconnect msg) {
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

        // Repeated disconnect events reuse the one dialog and do not show it again while it is
        // already up.
        if (!mDisconnectedDialog.isShowing()) {
            mDisconnectedDialog.show();
        }
    }

    public void onEventMainThread(WebSocketConnect event) {
        // Acts only for a connection this activity opened. Resetting the flag stops later connect
        // events from sending a second search.
        if (mConnecting) {
            mConnecting = false;
            searchTestingDevices();
        }
    }

    //------------------------ Metodo para buscar dispositivos de testing ---------------------------------------------------------------------------
    private void searchTestingDevices() {

        // The list stays disabled until a completion-end, completion-result or discover-end event
        // re-enables it.
        mListView.setEnabled(false);
        mEmptyMessage.setVisibility(View.VISIBLE);
        mTestingDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);

        // BUSCAR DISPOSITIVOS MOVILES CONECTADOS AL SERVIDOR
        Message msg = new Message();
        msg.setType("COM");
        msg.setName("TEST_SEARCH");
        msg.setCl("TestManagement");
        msg.setNamespace("urn:www.company.example");
        msg.setClient("CAJITAclient");

        // Returns as soon as the message is sent. The devices, or an error, come back later
        // through the event handlers below.
        mService.sendMessage(msg);

    }

    /**
     * Resets to the searching view like searchTestingDevices, but leaves the list's enabled state
     * as it was.
     */
    public void onEventMainThread(WebSocketBeginProgressEvent event) {
        Log.i("onEventMainThread", "WebSocketBeginProgressEvent");
        mEmptyMessage.setVisibility(View.VISIBLE);
        mTestingDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);
    }

    /**
     * The list is switched to the no-results view only if no device has been added by then. Search
     * again is offered in both cases.
     */
    public void onEventMainThread(WebSocketStartCompletionEndEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEndEvent");
        mListView.setEnabled(true);
        if (mTestingDeviceListAdapter.getCount() == 0) {
            mEmptyMessage.setVisibility(View.GONE);
            mNoDevices.setVisibility(View.VISIBLE);
            mErrorProcessing.setVisibility(View.GONE);
        }
        mSearchAgain.setVisibility(View.VISIBLE);
    }

    /**
     * This handler and the next two only log their event and change no state.
     */
    public void onEventMainThread(WebSocketProgressMessageEvent event) {
        Log.i("onEventMainThread", "WebSocketProgressMessageEvent");
    }

    public void onEventMainThread(WebSocketEndProgressEvent event) {
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");
    }

    public void onEventMainThread(WebSocketStartCompletionEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEvent");
    }

    /**
     * A null value is handled like a WebSocketError without dialogs. A non-null value goes to the
     * service's parser, and any exception there is only printed, leaving the views unchanged apart
     * from the re-enabled list.
     */
    public void onEventMainThread(WebSocketStartCompletionResultEvent event) {

        Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent");
        mListView.setEnabled(true);

        String msg = event.getValue();

        try {

            if (msg != null) {

                mService.parseCompletionResponse(msg);

            } else {

                Log.i("onEventMainThread", "WebSocketError");
                mTestingDeviceListAdapter.clear();
                mEmptyMessage.setVisibility(View.GONE);
                mNoDevices.setVisibility(View.GONE);
                mErrorProcessing.setVisibility(View.VISIBLE);
                mSearchAgain.setVisibility(View.VISIBLE);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the whole list with the reported devices. An empty report switches to the
     * no-results view, and search again is shown either way.
     */
    public void onEventMainThread(WebSocketTestingEndDiscoverDeviceEvent event) {
        Log.i("onEventMainThread", "WebSocketTestingEndDiscoverDeviceEvent");
        mListView.setEnabled(true);
        List<TestingDevice> androids = event.getAndroids();

        mTestingDeviceListAdapter.clear();

        mSearchAgain.setVisibility(View.VISIBLE);
        if (androids.size() == 0) {

            mEmptyMessage.setVisibility(View.GONE);
            mNoDevices.setVisibility(View.VISIBLE);
            mErrorProcessing.setVisibility(View.GONE);

        } else {

            for (TestingDevice testingDevice : androids) {

                // id, device_id and MAC all end up equal to the device field, since the MAC is
                // copied from the id set one line earlier. For example, a device field "abc" gives
                // id, device_id and MAC "abc", and name "abc" when none was sent. The saved
                // selection is matched by this MAC on restore.
                testingDevice.setId(testingDevice.getDevice());
                testingDevice.setDevice_id(testingDevice.getDevice());
                testingDevice.setMac(testingDevice.getId());

                if (testingDevice.getName() == null) {
                    testingDevice.setName(testingDevice.getDevice());
                }

                testingDevice.setImei("-");

                // Validity decides the active flag. Each device is recorded both in the
                // application state's testing devices and in this screen's adapter.
                if (testingDevice.isValid()) {
                    testingDevice.setActive(true);
                } else {
                    testingDevice.setActive(false);
                }

                ((POSApplication) getApplication()).getState().getTestingDevicesObj().addDevice(testingDevice);
                mTestingDeviceListAdapter.addDevice(testingDevice);

            }

        }

    }

    /**
     * Every error clears the list and shows the error text with search again. Dialogs are
     * considered only when the event carries a message.
     */
    public void onEventMainThread(WebSocketError event) {
        Log.i("onEventMainThread", "WebSocketError");

        mTestingDeviceListAdapter.clear();
        mEmptyMessage.setVisibility(View.GONE);
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.VISIBLE);
        mSearchAgain.setVisibility(View.VISIBLE);

        if (event == null || event.getMsg() == null) {
            return;
        } else {

            // Each dialog is dismissed if it already exists and built on first use, so at most one
            // instance of each is ever kept.
            if (mErrorWebSocket != null) {
                mErrorWebSocket.dismiss();
            }

            if (mErrorWebSocket == null) {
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

            // "conn" and "nobox" show the disconnected dialog and "busy" the busy one, and OK on
            // either only closes it. OK on "forbidden" or "not_available" also finishes the
            // activity. Any other message shows no dialog.
            if (event.getMsg().equals("conn") || event.getMsg().equals("nobox")) {
                mErrorWebSocket.show();
            } else if (event.getMsg().equals("busy")) {
                mErrorWebBusy.show();
            } else if (event.getMsg().equals("forbidden")) {
                mErrorWebForbidden.show();
            } else if (event.getMsg().equals("not_available")) {
                mErrorWebOccupied.show();
            }

        }
    }

}
