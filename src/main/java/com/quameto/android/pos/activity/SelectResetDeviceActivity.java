/*
 * Searches for resettable devices through a websocket service, shows them in a list, and returns
 * the one the user picks to the caller. onCreate builds the views, restores any cached list,
 * selection and timer, then starts and binds WebsocketService. Once bound, the activity registers
 * on the service's event bus and sends the RESET_SEARCH command, either at once or, if the socket
 * first has to be opened, when WebSocketConnect arrives. Bus events then fill the list and switch
 * between the searching, no-results, error and search-again views. onStop unregisters and unbinds,
 * and onStart binds again, which repeats the registration and the search.
 */
package com.quameto.android.pos.activity;

import android.app.AlertDialog;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSActivity;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.adapter.ResetDeviceListAdapter;
import com.quameto.android.pos.model.reset.ResetDevice;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.result.SelectResetDeviceResult;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketBeginProgressEvent;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketEndProgressEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketProgressMessageEvent;
import com.quameto.android.pos.service.data.WebSocketResetEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEndEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.utils.ExecutionTimer;
import com.quameto.android.pos.utils.LogUtils;

import java.util.Arrays;
import java.util.List;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class SelectResetDeviceActivity extends POSActivity {
    public static final String TAG = LogUtils.makeLogTag(SelectResetDeviceActivity.class);

    /**
     * Extra key under which the Select button stores the SelectResetDeviceResult; the caller reads
     * the result back with this same key.
     */
    public static final String RESET_ACTIVITY_RESULT_KEY = "ACTIVITY_RESULT";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String RESET_DEVICES_FOUND = "DEVICES_FOUND";
    private static final String RESET_SELECTED_ADDRESS = "SELECTED_ADDRESS";
    private static final String RESET_EXECUTION_TIMER_KEY = "EXECUTION_TIMER";

    /**
     * True from the bind request until unbindService, or until onServiceDisconnected clears it.
     * onStart and onStop use it to keep bindService and unbindService paired.
     */
    boolean mBound = false;
    // Set when onServiceConnected had to open the connection. The step it held back then
    // runs on WebSocketConnect.
    private boolean mConnecting;

    private Tracker mAnalyticsTracker;

    private ListView mListView;
    /**
     * Holds the list rows, the current selection and the scan counters that the Select button
     * reports.
     */
    private final ResetDeviceListAdapter mResetDeviceListAdapter =
            new ResetDeviceListAdapter(this);

    private Button mSelectButton;

    /**
     * Started in onResume and stopped in onPause and on Select, so its accumulated time covers
     * only resumed periods. It is parceled across recreation.
     */
    private ExecutionTimer mExecutionTimer;

    //WebSocket
    private MaterialDialog mErrorWebOccupied;
    private MaterialDialog mErrorWebBusy;
    private MaterialDialog mErrorWebForbidden;
    private MaterialDialog mErrorWebSocket;
    private AlertDialog mDisconnectedDialog;
    private TextView mErrorProcessing;
    private TextView mNoDevices;
    private Button mSearchAgain;
    private TextView mEmptyMessage;

    /**
     * Null until onServiceConnected. searchResetDevices and the completion-result handler
     * dereference it.
     */
    private WebsocketService mService;

    private final AdapterView.OnItemClickListener mItemClickListener
            = new AdapterView.OnItemClickListener(){

        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            // A row whose view is disabled is ignored, so it can never become the selection.
            if (view.isEnabled()) {
                Log.i(TAG, "onItemClick: " + position);

                // The selection lives in the adapter, so onSaveInstanceState, onResume and the
                // Select button all read it from there.
                mResetDeviceListAdapter.setSelectedDevice(mResetDeviceListAdapter.getItem(position));
                // Enable the select button once a device has been chosen.
                mSelectButton.setEnabled(true);
            }
        }
    };

    private final ResetDeviceListAdapter.Callbacks mListAdapterCallbacks =
            new ResetDeviceListAdapter.Callbacks() {

    };

    private final View.OnClickListener mSelectButtonClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            // Stop the timer and return the selected device along with the scan statistics.
            mExecutionTimer.stop();

            // Select is enabled only after a row is chosen, or in onResume when a selection
            // already exists, so the selected device passed here is normally non-null.
            SelectResetDeviceResult result = new SelectResetDeviceResult(
                    mResetDeviceListAdapter.getSelectedDevice(),
                    mExecutionTimer.getAcumulatedTime(),
                    mResetDeviceListAdapter.getScanCycleCount(),
                    mResetDeviceListAdapter.getUniqueDevicesFound());
            final Intent intent = new Intent();
            intent.putExtra(RESET_ACTIVITY_RESULT_KEY, result);
            setResult(RESULT_OK, intent);

            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_interaction")
                    .setAction("select")
                    .setLabel("SelectResetDevice")
                    .build());

            finish();
        }
    };

    private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cancel returns no intent data.
            setResult(RESULT_CANCELED);

            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_interaction")
                    .setAction("cancel")
                    .setLabel("SelectResetDevice")
                    .build());

            finish();
        }
    };

    @Override
    public void onBackPressed() {
        // super finishes the activity first, and the back press is logged afterwards.
        super.onBackPressed();

        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("back")
                .setLabel("SelectResetDevice")
                .build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Window features must be requested before setContentView. The spinner is switched on in
        // onResume and off in onPause.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_select_multimedia_device);

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(mItemClickListener);
        // Make sure items in a list are not focusable. This will prevent the list from
        // auto scrolling as devices are discovered during the scanning process.
        mListView.setItemsCanFocus(false);
        // The list shows this empty view while the adapter has no rows.
        mListView.setEmptyView(findViewById(R.id.empty_message));

        setTitle(R.string.title_activity_select_reset_device_source);
        mListView.setAdapter(mResetDeviceListAdapter);
        mSelectButton = (Button) findViewById(R.id.select_button);
        mSelectButton.setOnClickListener(mSelectButtonClickListener);
        findViewById(R.id.cancel_button).setOnClickListener(mCancelButtonClickListener);

        mResetDeviceListAdapter.setCallbacks(mListAdapterCallbacks);

        mNoDevices = (TextView) findViewById(R.id.no_results_message);
        mErrorProcessing = (TextView) findViewById(R.id.error_processing);
        mSearchAgain = (Button) findViewById(R.id.searchAgainButton);
        mEmptyMessage = (TextView) findViewById(R.id.empty_message);

        // Initial state: the searching message is visible, while the no-results text, error text
        // and Search Again button are hidden.
        mResetDeviceListAdapter.clear();
        mEmptyMessage.setVisibility(View.VISIBLE);
        mResetDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);

        // Search Again drops the list, the selection and the enabled Select button before it sends
        // a new search. Without this, a stale selection could be returned.
        mSearchAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEmptyMessage.setVisibility(View.VISIBLE);
                mResetDeviceListAdapter.clear();
                mResetDeviceListAdapter.setSelectedDevice(null);
                mSelectButton.setEnabled(false);
                mNoDevices.setVisibility(View.GONE);

                mErrorProcessing.setVisibility(View.GONE);
                mSearchAgain.setVisibility(View.GONE);
                searchResetDevices();
            }
        });

        // A first launch gets a fresh timer. A recreation restores both the timer and the cached
        // list.
        if (savedInstanceState == null) {
            mExecutionTimer = new ExecutionTimer();
        }
        else {
            mExecutionTimer = savedInstanceState.getParcelable(RESET_EXECUTION_TIMER_KEY);

            // Initialize the list with the cached information.
            final Parcelable[] parcelablesFound = savedInstanceState.getParcelableArray(RESET_DEVICES_FOUND);
            // getParcelableArray returns a Parcelable[]. Arrays.copyOf with ResetDevice[].class
            // turns it into a typed array and throws ArrayStoreException if any element is not a
            // ResetDevice.
            final ResetDevice[] devices = parcelablesFound == null ? null : Arrays.copyOf(
                    parcelablesFound, parcelablesFound.length, ResetDevice[].class);
            final String selectedAddress = savedInstanceState.getString(RESET_SELECTED_ADDRESS);
            ResetDevice selectedDevice = null;
            // The selection is matched by MAC, not by object identity. For example, a saved
            // address "aa" selects the restored device whose getMac() equals "aa". If several
            // devices match, the last one wins.
            if (null != devices) {
                for (int i = 0; i < devices.length; i++) {
                    mResetDeviceListAdapter.addDevice(devices[i]);
                    if ((null != selectedAddress) &&
                            (null != devices[i].getMac()) &&
                            (devices[i].getMac().equals(selectedAddress))){
                        selectedDevice = devices[i];
                    }
                }
            }
            if (null != selectedDevice) {
                mResetDeviceListAdapter.setSelectedDevice(selectedDevice);
            }
        }

        // establish the connection using a websocket
        Intent intent = new Intent(this, WebsocketService.class);
        // startService keeps the service running beyond this binding, so unbinding in onStop does
        // not stop it.
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Set right after the bind request, not when the connection arrives; onStop unbinds
        // whenever it is set.
        mBound = true;

        // The tracker is fetched here, and the click and back handlers rely on it being set.
        mAnalyticsTracker = ((POSApplication)getApplication()).getTracker();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop the timers.
        mExecutionTimer.stop();
        mResetDeviceListAdapter.stopScanning();

        // Turn off progress animation.
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restart the timers.
        mExecutionTimer.start();

        // Disable the select button if there isn't a device selected.
        mSelectButton.setEnabled(mResetDeviceListAdapter.getSelectedDevice() != null);

        // Continue scanning for devices.
        mResetDeviceListAdapter.startScanning();

        // Turn on progress animation.
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Cache off the list of devices and the selected device.
        final int count = mResetDeviceListAdapter.getCount();
        final ResetDevice selectedDevice = mResetDeviceListAdapter.getSelectedDevice();

        if (null != selectedDevice) {
            outState.putString(RESET_SELECTED_ADDRESS, selectedDevice.getMac());
        }

        if (count > 0) {
            ResetDevice[] devices = new ResetDevice[count];
            for (int i = 0; i < count; i++) {
                devices[i] = mResetDeviceListAdapter.getItem(i);
            }

            outState.putParcelableArray(RESET_DEVICES_FOUND, devices);
        }

        // Save the timer state.
        outState.putParcelable(RESET_EXECUTION_TIMER_KEY, mExecutionTimer);
    }

    /**
     * Error handling clears the list and shows the error text and Search Again. If the event
     * carries a message, the four dialogs are created once, reused, and one of them is chosen by
     * that message.
     */
    public void onEventMainThread(WebSocketError event) {
        Log.i("onEventMainThread", "WebSocketError");
        mResetDeviceListAdapter.clear();
        mEmptyMessage.setVisibility(View.GONE);
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.VISIBLE);
        mSearchAgain.setVisibility(View.VISIBLE);

        if (null != event && null != event.getMsg()) {
            // Each existing dialog is dismissed before a new one is shown, so two error dialogs
            // never stay stacked.
            if (null != mErrorWebSocket) {
                mErrorWebSocket.dismiss();
            }
            if (null == mErrorWebSocket) {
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

            if (null != mErrorWebBusy) {
                mErrorWebBusy.dismiss();
            }
            if (null == mErrorWebBusy) {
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

            if (null != mErrorWebForbidden) {
                mErrorWebForbidden.dismiss();
            }
            if (null == mErrorWebForbidden) {
                mErrorWebForbidden = new MaterialDialog.Builder(this)
                        .title(R.string.forbidden_error)
                        .content(R.string.forbidden_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                SelectResetDeviceActivity.this.finish();
                            }
                        })
                        .build();
            }

            if (null != mErrorWebOccupied) {
                mErrorWebOccupied.dismiss();
            }
            if (null == mErrorWebOccupied) {
                mErrorWebOccupied = new MaterialDialog.Builder(this)
                        .title(R.string.occupied_error)
                        .content(R.string.occupied_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                SelectResetDeviceActivity.this.finish();
                            }
                        })
                        .build();
            }

            // "conn" and "nobox" show the disconnected dialog, and "busy" shows the busy dialog;
            // these only close on OK. "forbidden" and "not_available" finish the activity on OK.
            // Any other message shows no dialog.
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

    public void onEventMainThread(WebSocketEndProgressEvent event) {
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");
    }

    /**
     * Runs when discovery ends: it re-enables the list and rebuilds it from the event's two lists.
     * Each device is normalised, then added to both the application state's reset-device
     * collection and the adapter. Both lists are dereferenced, so they must be non-null.
     */
    public void onEventMainThread(WebSocketResetEndDiscoverDeviceEvent event) {
        Log.i("onEventMainThread", "WebSocketResetEndDiscoverDeviceEvent");
        mListView.setEnabled(true);

        List<ResetDevice> androids = event.getAndroids();
        List<ResetDevice> idevices = event.getIdevices();

        mResetDeviceListAdapter.clear();
        mSearchAgain.setVisibility(View.VISIBLE);

        if(androids.size() != 0 || idevices.size() != 0) {
            //android device
            for (ResetDevice device : androids) {
                // For Android devices, id, device_id and MAC all take the getDevice() value, so
                // the MAC-based selection restore keys on it. For example, device "abc" ends up
                // with id, device_id and MAC all set to "abc".
                device.setId(device.getDevice());
                device.setDevice_id(device.getDevice());
                device.setMac(device.getId());

                // A device with no name is listed under its getDevice() value.
                if (null == device.getName()) {
                    device.setName(device.getDevice());
                }

                // Android rows always show "-" as their IMEI.
                device.setImei("-");

                if (device.isValid()) {
                    device.setActive(true);
                } else {
                    device.setActive(false);
                }

                if (device.isValid()) {
                    device.setActive(true);
                } else {
                    device.setActive(false);
                }

                if (device.getEnterprise() != null) {
                    device.getEnterprise().equals("true");
                }

                ((POSApplication) getApplication()).getState().getResetDevicesObj().addDevice(device);
                mResetDeviceListAdapter.addDevice(device);
            }

            //iDevice
            for (ResetDevice device : idevices) {
                // For iDevices, id and MAC come from device_id.
                device.setId(device.getDevice_id());
                device.setMac(device.getDevice_id());

                // A null IMEI, or one containing either lockdown error text, is shown as "-". For
                // example, "x lockdown_error" becomes "-", while any other value is kept
                // unchanged.
                if (device.getImei()==null) {
                    device.setImei("-");
                } else {
                    if (device.getImei().indexOf("lockdown_error") != -1
                            || device.getImei().indexOf("!lockdownd_get_value_error") != -1) {
                        device.setImei("-");
                    } else {
                        device.setImei(device.getImei());
                    }
                }


                // Recovery-mode devices are active only when valid; unnamed ones are inactive.
                if(device.getName().equals("APPLE@recovery")){
                    if (device.isValid())
                        device.setActive(true);
                    else
                        device.setActive(false);
                }else if (device.getName().equals("-")){
                    device.setActive(false);
                }
                else{
                    // Any other name, including other APPLE names, marks the device active
                    // whatever isValid returns. getName() must be non-null before these checks.
                    device.setActive(true);
                }

                ((POSApplication) getApplication()).getState().getResetDevicesObj().addDevice(device);
                mResetDeviceListAdapter.addDevice(device);


            }
        } else {
            // Both lists empty: the searching message gives way to the no-results text, and Search
            // Again stays visible.
            mEmptyMessage.setVisibility(View.GONE);
            mNoDevices.setVisibility(View.VISIBLE);
            mErrorProcessing.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the screen to the searching state with an empty list.
     */
    public void onEventMainThread(WebSocketBeginProgressEvent event) {
        Log.i("onEventMainThread", "WebSocketBeginProgressEvent");

        mEmptyMessage.setVisibility(View.VISIBLE);
        mResetDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);
    }

    /**
     * Re-enables the list. The no-results text appears only if no rows arrived, while Search Again
     * is always offered.
     */
    public void onEventMainThread(WebSocketStartCompletionEndEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEndEvent");
        mListView.setEnabled(true);
        if(mResetDeviceListAdapter.getCount()==0) {
            mEmptyMessage.setVisibility(View.GONE);
            mNoDevices.setVisibility(View.VISIBLE);
            mErrorProcessing.setVisibility(View.GONE);
        }
        mSearchAgain.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(WebSocketStartCompletionEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEvent");
    }

    /**
     * A non-null value is passed to the service's parseCompletionResponse. mService is already set
     * here, because registration on the bus happens only after it is assigned. A null value shows
     * the same error state as WebSocketError, but without a dialog.
     */
    public void onEventMainThread(WebSocketStartCompletionResultEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent");
        mListView.setEnabled(true);
        String value = event.getValue();

        try {
            if (value != null) {
                mService.parseCompletionResponse(value);
            } else {
                Log.i("onEventMainThread", "WebSocketError");
                mResetDeviceListAdapter.clear();
                mEmptyMessage.setVisibility(View.GONE);
                mNoDevices.setVisibility(View.GONE);
                mErrorProcessing.setVisibility(View.VISIBLE);
                mSearchAgain.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // A parse failure is only printed, so the screen keeps whatever state it had.
            e.printStackTrace();
        }
    }

    public void onEventMainThread(WebSocketProgressMessageEvent event) {
        Log.i("onEventMainThread", "WebSocketProgressMessageEvent");
    }

    /**
     * The dialog is built once and shown only when it is not already visible, so repeated
     * disconnects don't stack it. OK finishes the activity.
     */
    public void onEventMainThread(WebSocketDisconnect event) {
        if (null == mDisconnectedDialog) {
            mDisconnectedDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.kkb_disconnected_title)
                    .setMessage(R.string.kkb_disconnected_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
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
        // Acts only when onServiceConnected deferred the search. Any other connect event is
        // ignored, and the flag is cleared so the search is sent once.
        if (mConnecting) {
            mConnecting = false;
            searchResetDevices();
        }
    }

    /**
     * **********************************************************************
     * WebSocket
     * **********************************************************************
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            Log.i("mConnection", "Service Connected");

            // The cast assumes the local binder returned by WebsocketService in this process.
            WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) iBinder;
            mService = binder.getService();

            // Register on the event bus.
            WebsocketService.getEventBus().register(SelectResetDeviceActivity.this);

            // start connection if not connected.
            if (!mService.isConnected()) {
                mService.startConnection();
                mConnecting = true;
            } else {
                searchResetDevices();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag makes onStop skip unbindService and lets onStart bind again.
            mBound = false;
        }
    };

    /**
     * Disables the list until a discovery-end, completion-end or completion-result event
     * re-enables it. It resets to the searching view, then sends the search command through the
     * service, so mService must be set.
     */
    private void searchResetDevices() {
        mListView.setEnabled(false);

        mEmptyMessage.setVisibility(View.VISIBLE);
        mResetDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);
        // The command is identified by type "COM", name "RESET_SEARCH" and class
        // "ResetManagement", together with the namespace and client values set below.
        Message m = new Message();
        m.setType("COM");
        m.setName("RESET_SEARCH");
        m.setCl("ResetManagement");
        m.setNamespace("urn:www.mat.com");
        m.setClient("CAJITAclient");
        mService.sendMessage(m);
    }



    @Override
    protected void onStart() {
        super.onStart();

        // Restore the binding released in onStop; onServiceConnected registers on the bus again.
        if (!mBound) {
            bindService(new Intent(this, WebsocketService.class), mConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
        }
    }

    @Override
    protected void onStop() {
        // Registration happens only in onServiceConnected, so unregistering is skipped while no
        // service has arrived.
        if (null != mService) {
            // Unregister from the event bus.
            WebsocketService.getEventBus().unregister(this);
        }
        super.onStop();

        // Unbinds whenever the binding is still marked active, which also drops a pending connection.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }
}
