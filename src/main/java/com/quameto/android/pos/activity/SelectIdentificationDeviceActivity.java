/*
 * Lets the user pick one identification device reported by a WebSocket service and returns it,
 * with timing and scan figures, as the activity result. onCreate restores any saved device list
 * and selection, then starts and binds WebsocketService; once bound, the activity registers on the
 * service's event bus and sends a search request, either at once or after WebSocketConnect if the
 * connection had to be opened first. onEventMainThread handlers then fill the list adapter,
 * normalize each device's id, MAC, name, IMEI and active flag, and copy every device into the
 * application's shared state. The same handlers and the search itself switch the empty, no-results
 * and error messages and the search-again button. The select button stays disabled until a row is
 * chosen, while cancel sets RESULT_CANCELED and finishes.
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
import com.quameto.android.pos.adapter.IdentificationDeviceListAdapter;
import com.quameto.android.pos.model.identification.IdentificationDevice;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.result.SelectIdentificationDeviceResult;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketBeginProgressEvent;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketEndProgressEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketIdentificationEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketProgressMessageEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEndEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.utils.ExecutionTimer;
import com.quameto.android.pos.utils.LogUtils;

import java.util.Arrays;
import java.util.List;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class SelectIdentificationDeviceActivity extends POSActivity {
    /**
     * Tag for the Log calls that record item clicks and added devices.
     */
    public static final String TAG = LogUtils.makeLogTag(SelectIdentificationDeviceActivity.class);

    /**
     * Null until onServiceConnected runs. The search-again button is only made visible by service
     * events, so by the time it can be clicked this is set.
     */
    private WebsocketService mService;
    /**
     * Cleared by onServiceDisconnected and by onStop; onStart rebinds only while it is false, so
     * the activity never holds two bindings.
     */
    boolean mBound = false;
    // Set when onServiceConnected had to open the connection. The step it held back then
    // runs on WebSocketConnect.
    private boolean mConnecting;

    /**
     * Key for the SelectIdentificationDeviceResult in the result Intent; public so the calling
     * activity can read the result back.
     */
    public static final String IDENTIFICATION_ACTIVITY_RESULT_KEY = "ACTIVITY_RESULT";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String IDENTIFICATION_DEVICES_FOUND = "DEVICES_FOUND";
    private static final String IDENTIFICATION_SELECTED_ADDRESS = "SELECTED_ADDRESS";
    private static final String IDENTIFICATION_EXECUTION_TIMER_KEY = "EXECUTION_TIMER";

    /**
     * Holds the found devices, the current selection and the scan counters that go into the
     * result. It is built in the constructor so the field can be final.
     */
    private final IdentificationDeviceListAdapter mIdentificationDeviceListAdapter;
    private ListView mListView;
    private Button mSelectButton;
    /**
     * Started in onResume and stopped in onPause and on select, so only time spent in the
     * foreground counts. It is saved as a Parcelable so the count survives recreation.
     */
    private ExecutionTimer mExecutionTimer;

    /**
     * Outcome views: no-results after an empty search, error after a failure, and the empty
     * message while a search is running.
     */
    private TextView mNoDevices;
    private TextView mErrorProcessing;
    private TextView mEmptyMessage;

    private Button mSearchAgain;

    private Tracker mAnalyticsTracker;

    /**
     * Built on the first WebSocketDisconnect and then reused, so repeated disconnect events never
     * stack dialogs.
     */
    private AlertDialog mDisconnectedDialog;
    // Web app error dialogs
    private MaterialDialog mErrorWebSocket;

    /**
     * Like mErrorWebSocket, built on the first WebSocketError that carries a message and picked by
     * that message.
     */
    private MaterialDialog mErrorWebBusy;

    private MaterialDialog mErrorWebForbidden;

    private MaterialDialog mErrorWebOccupied;

    public SelectIdentificationDeviceActivity() {
        mIdentificationDeviceListAdapter = new IdentificationDeviceListAdapter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_select_multimedia_device);

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(mItemClickListener);
        mListView.setItemsCanFocus(false);
        // empty_message is both the list's empty view and mEmptyMessage. The ListView's own
        // empty-view handling and the explicit visibility changes below therefore act on the same
        // view.
        mListView.setEmptyView(findViewById(R.id.empty_message));

        setTitle(R.string.title_activity_select_identification_device_source);

        mListView.setAdapter(mIdentificationDeviceListAdapter);

        mSelectButton = (Button) findViewById(R.id.select_button);
        mSelectButton.setOnClickListener(mSelectButtonClickListener);

        final Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(mCancelButtonClickListener);

        // The callbacks object overrides nothing, so registering it adds no behaviour of its own.
        mIdentificationDeviceListAdapter.setCallbacks(mListAdapterCallbacks);

        mNoDevices = (TextView) findViewById(R.id.no_results_message);
        mErrorProcessing = (TextView) findViewById(R.id.error_processing);
        mSearchAgain = (Button) findViewById(R.id.searchAgainButton);
        mEmptyMessage = (TextView) findViewById(R.id.empty_message);

        // Starting state: an empty list with the searching message shown and every other outcome
        // view hidden until the service reports.
        mIdentificationDeviceListAdapter.clear();
        mEmptyMessage.setVisibility(View.VISIBLE);

        mIdentificationDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);

        // Clears the selection and disables select before searching again, so a device from the
        // old result can't be returned. Then it resends the request.
        mSearchAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmptyMessage.setVisibility(View.VISIBLE);

                mIdentificationDeviceListAdapter.clear();
                mIdentificationDeviceListAdapter.setSelectedDevice(null);
                mSelectButton.setEnabled(false);
                mNoDevices.setVisibility(View.GONE);
                mErrorProcessing.setVisibility(View.GONE);
                mSearchAgain.setVisibility(View.GONE);

                searchIdentificationDevices();
            }
        });

        // A first launch gets a new timer. On recreation the timer, device list and selection all
        // come from the bundle.
        if (savedInstanceState == null) {
            mExecutionTimer = new ExecutionTimer();
        } else {
            mExecutionTimer = savedInstanceState.getParcelable(IDENTIFICATION_EXECUTION_TIMER_KEY);

            final Parcelable[] parcelablesFound = savedInstanceState
                    .getParcelableArray(IDENTIFICATION_DEVICES_FOUND);
            // getParcelableArray returns Parcelable[]. Arrays.copyOf with the target class turns
            // it into IdentificationDevice[], and it would throw ArrayStoreException if any
            // element had another type.
            final IdentificationDevice[] foundIdentificationDevices = parcelablesFound == null ? null : Arrays.copyOf(
                    parcelablesFound, parcelablesFound.length, IdentificationDevice[].class);
            final String selectedDeviceAddress = savedInstanceState
                    .getString(IDENTIFICATION_SELECTED_ADDRESS);

            IdentificationDevice selectedDevice = null;

            // The selection is matched by MAC, so the last match wins. With saved MAC A and
            // devices A, B, A, the third one is selected. Devices with a null MAC are never
            // matched.
            if (foundIdentificationDevices != null) {
                for (int i = 0; i < foundIdentificationDevices.length; i++) {
                    mIdentificationDeviceListAdapter.addDevice(foundIdentificationDevices[i]);
                    if (selectedDeviceAddress != null && foundIdentificationDevices[i].getMac() != null) {
                        if (foundIdentificationDevices[i].getMac().equals(selectedDeviceAddress)) {
                            selectedDevice = foundIdentificationDevices[i];
                        }
                    }
                }
            }

            if (selectedDevice != null) {
                mIdentificationDeviceListAdapter.setSelectedDevice(selectedDevice);
            }
        }

        // Starting the service before binding keeps it alive on its own, so unbinding in onStop
        // does not destroy it.
        final Intent intent = new Intent(this, WebsocketService.class);
        startService(intent);

        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // mBound is set as soon as the bind is requested, before onServiceConnected runs; onStop
        // unbinds whenever it is set.
        mBound = true;

        // Tracker used for the select, cancel and back analytics events.
        mAnalyticsTracker = ((POSApplication) getApplication()).getTracker();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After onStop unbinds, rebinding here calls onServiceConnected again. That re-registers
        // for events and again searches or opens the connection.
        if (!mBound) {
            bindService(new Intent(this, WebsocketService.class), mConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes timing; paired with stop in onPause.
        mExecutionTimer.start();
        // Re-derives the button state from the adapter, so a selection restored in onCreate keeps
        // select enabled.
        mSelectButton.setEnabled(mIdentificationDeviceListAdapter.getSelectedDevice() != null);
        // Adapter scanning and the title progress indicator run only while resumed and are stopped
        // in onPause.
        mIdentificationDeviceListAdapter.startScanning();
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mExecutionTimer.stop();
        mIdentificationDeviceListAdapter.stopScanning();
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The device array is saved only when the list is non-empty. onCreate treats a missing
        // array as null and restores nothing.
        final int devicesCount = mIdentificationDeviceListAdapter.getCount();
        final IdentificationDevice selectedDevice = mIdentificationDeviceListAdapter.getSelectedDevice();

        if (selectedDevice != null) {
            // Only the MAC of the selection is saved. onCreate finds the device again by matching
            // MACs in the restored list.
            outState.putString(IDENTIFICATION_SELECTED_ADDRESS, selectedDevice.getMac());
        }

        if (devicesCount > 0) {
            final IdentificationDevice[] managementDeviceList = new IdentificationDevice[devicesCount];
            for (int i = 0; i < devicesCount; i++) {
                managementDeviceList[i] = mIdentificationDeviceListAdapter.getItem(i);
            }
            outState.putParcelableArray(IDENTIFICATION_DEVICES_FOUND, managementDeviceList);
        }
        outState.putParcelable(IDENTIFICATION_EXECUTION_TIMER_KEY, mExecutionTimer);
    }

    private final View.OnClickListener mSelectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stopped before reading, so the reported time includes everything up to this click.
            mExecutionTimer.stop();
            // Combines the selected device, the time from getAcumulatedTime, the adapter's scan
            // cycle count and its unique-device count into the result sent back to the caller.
            final SelectIdentificationDeviceResult result = new SelectIdentificationDeviceResult(mIdentificationDeviceListAdapter.getSelectedDevice(),
                    mExecutionTimer.getAcumulatedTime(), mIdentificationDeviceListAdapter.getScanCycleCount(),
                    mIdentificationDeviceListAdapter.getUniqueDevicesFound());
            final Intent intent = new Intent();
            intent.putExtra(IDENTIFICATION_ACTIVITY_RESULT_KEY, result);
            setResult(RESULT_OK, intent);

            // Analytics - Select button clicked
            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_interaction")
                    .setAction("select")
                    .setLabel("SelectIdentificationDevice")
                    .build());

            // finish runs after setResult, so the caller gets RESULT_OK with the result extra.
            finish();
        }
    };

    private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No data Intent on cancel, so the caller gets RESULT_CANCELED with no extras.
            setResult(RESULT_CANCELED);

            // Analytics - Cancel button clicked
            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_interaction")
                    .setAction("cancel")
                    .setLabel("SelectIdentificationDevice")
                    .build());

            finish();
        }
    };

    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @SuppressWarnings("rawtypes")
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Clicks on disabled row views are ignored, so those devices can't become the
            // selection or enable the select button.
            if (view.isEnabled()) {
                Log.i(TAG, "onItemClick: " + position);
                mIdentificationDeviceListAdapter.setSelectedDevice(mIdentificationDeviceListAdapter
                        .getItem(position));
                mSelectButton.setEnabled(true);
            }
        }

    };

    /**
     * Empty implementation that relies only on the interface's defaults.
     */
    private final IdentificationDeviceListAdapter.Callbacks mListAdapterCallbacks =
            new IdentificationDeviceListAdapter.Callbacks() {
            };

    /**
     * Bridges the bind requested in onCreate or onStart to the service instance and the event-bus
     * registration.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to WebsocketService, cast the IBinder and get the service instance
            Log.i("mConnection", "Service Connected");
            WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) service;
            mService = binder.getService();
            // Events arrive only after binding completes. onStop unregisters this activity.
            mService.getEventBus().register(SelectIdentificationDeviceActivity.this);
            // If the socket is already up, the search runs at once. Otherwise the connection is
            // opened and mConnecting marks the search as pending until WebSocketConnect.
            if (mService.isConnected() == true) {
                searchIdentificationDevices();
            } else {
                mService.startConnection();
                mConnecting = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this only when the service's process is lost, not on unbindService.
            // Clearing mBound lets onStart bind again.
            mBound = false;
        }
    };


    /**
     * Shows the disconnect dialog, whose OK finishes the activity.
     */
    public void onEventMainThread(WebSocketDisconnect start) {
        if (mDisconnectedDialog == null) {
            mDisconnectedDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.kkb_disconnected_title)
                    .setMessage(R.string.kkb_disconnected_message)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    finish();
                                }
                            })
                    .create();
        }
        // show is skipped while the dialog is already up, so a burst of disconnects shows it once.
        if (mDisconnectedDialog.isShowing() == false)
            mDisconnectedDialog.show();
    }

    /**
     * Reacts only when onServiceConnected opened the connection. Clearing the flag first means
     * later reconnects do not start another search.
     */
    public void onEventMainThread(WebSocketConnect event) {
        if (mConnecting) {
            mConnecting = false;
            searchIdentificationDevices();
        }
    }


    /**
     * Logs only; the UI does not change.
     */
    public void onEventMainThread(WebSocketProgressMessageEvent start) {
        Log.i("onEventMainThread", "WebSocketProgressMessageEvent");
    }

    /**
     * Re-enables the list turned off by searchIdentificationDevices. A non-null value goes to the
     * service's parseCompletionResponse. A null value clears the list and shows the error message
     * and the search-again button.
     */
    public void onEventMainThread(WebSocketStartCompletionResultEvent start) {
        Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent");
        mListView.setEnabled(true);
        String val = start.getValue();
        try {
            if (val != null) {
                mService.parseCompletionResponse(val);
            } else {
                Log.i("onEventMainThread", "WebSocketError");
                mIdentificationDeviceListAdapter.clear();
                mEmptyMessage.setVisibility(View.GONE);
                mNoDevices.setVisibility(View.GONE);
                mErrorProcessing.setVisibility(View.VISIBLE);
                mSearchAgain.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any exception from parsing is printed and swallowed, leaving the UI as it was.
            e.printStackTrace();
        }
    }

    public void onEventMainThread(WebSocketStartCompletionEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEvent");
    }

    /**
     * Ends a completion run. The no-results message appears only if the adapter is still empty,
     * and search again is offered either way.
     */
    public void onEventMainThread(WebSocketStartCompletionEndEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEndEvent");
        mListView.setEnabled(true);

        // Show the no results message when nothing was found
        if (mIdentificationDeviceListAdapter.getCount() == 0) {
            mEmptyMessage.setVisibility(View.GONE);
            mNoDevices.setVisibility(View.VISIBLE);
            mErrorProcessing.setVisibility(View.GONE);
        }

        mSearchAgain.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the error state on every error. Dialogs follow only when a message is present.
     */
    public void onEventMainThread(WebSocketError error) {
        Log.i("onEventMainThread", "WebSocketError");
        mIdentificationDeviceListAdapter.clear();
        mEmptyMessage.setVisibility(View.GONE);
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.VISIBLE);
        mSearchAgain.setVisibility(View.VISIBLE);
        if (error == null || error.getMsg() == null) {
        } else {

            // Each dialog is dismissed if it exists, otherwise built, so at most the one picked
            // below is visible. "conn" or "nobox" picks the disconnected dialog and "busy" the
            // busy dialog, whose OK buttons only close them. "forbidden" and "not_available" pick
            // dialogs whose OK finishes the activity. Any other message shows no dialog.
            if (mErrorWebSocket != null) {
                mErrorWebSocket.dismiss();
            }
            if (mErrorWebSocket == null) {
                mErrorWebSocket = new MaterialDialog.Builder(this)
                        .title(R.string.kkb_disconnected_title)
                        .content(R.string.kkb_disconnected_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog alert, DialogAction which) {
                            }
                        })
                        .build();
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
                            public void onClick(MaterialDialog alert, DialogAction which) {
                            }
                        })
                        .build();
            }

            if (mErrorWebForbidden != null) {
                mErrorWebForbidden.dismiss();
            }
            if (mErrorWebForbidden == null) {
                mErrorWebForbidden = new MaterialDialog.Builder(this)
                        .title(R.string.forbidden_error)
                        .content(R.string.forbidden_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog alert, DialogAction which) {
                                finish();
                            }
                        })
                        .build();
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
                            public void onClick(MaterialDialog alert, DialogAction which) {
                                finish();
                            }
                        })
                        .build();
            }
            // Show the dialog matching the reported error
            if (error.getMsg().equals("conn") || error.getMsg().equals("nobox")) {
                mErrorWebSocket.show();
            } else if (error.getMsg().equals("busy")) {
                mErrorWebBusy.show();
            } else if (error.getMsg().equals("forbidden")) {
                mErrorWebForbidden.show();
            } else if (error.getMsg().equals("not_available")) {
                mErrorWebOccupied.show();
            }
        }
    }

    /**
     * Resets the outcome views to the searching state, like searchIdentificationDevices, but
     * leaves the list enabled and sends nothing.
     */
    public void onEventMainThread(WebSocketBeginProgressEvent start) {
        Log.i("onEventMainThread", "WebSocketBeginProgressEvent");
        mEmptyMessage.setVisibility(View.VISIBLE);

        mIdentificationDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);
    }

    public void onEventMainThread(WebSocketEndProgressEvent start) {
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");
    }


    /**
     * Replaces the list with the three device groups from the event, after normalizing each
     * device's fields.
     */
    public void onEventMainThread(WebSocketIdentificationEndDiscoverDeviceEvent devices) {
        Log.i("onEventMainThread", "WebSocketIdentificationEndDiscoverDeviceEvent");
        mListView.setEnabled(true);
        List<IdentificationDevice> android = devices.getAndroids();
        List<IdentificationDevice> idevice = devices.getIdevices();
        List<IdentificationDevice> iodevice = devices.getIodevices();
        mIdentificationDeviceListAdapter.clear();
        mSearchAgain.setVisibility(View.VISIBLE);
        // All three lists are dereferenced, so the event must carry non-null lists. If all are
        // empty, only the no-results message shows.
        if ((android.size() == 0) && (idevice.size() == 0) && (iodevice.size() == 0)) {
            mEmptyMessage.setVisibility(View.GONE);
            mNoDevices.setVisibility(View.VISIBLE);
            mErrorProcessing.setVisibility(View.GONE);
        } else {
            // Android devices take id, device_id and MAC all from getDevice(). With device "X1"
            // and no name, id, device_id, MAC and name all become "X1".
            for (IdentificationDevice dev : android) {
                dev.setId(dev.getDevice());
                dev.setDevice_id(dev.getDevice());
                dev.setMac(dev.getId());
                if (dev.getName() == null) {
                    if (dev.getName() == null) {
                        dev.setName(dev.getDevice());
                    }
                }

                // IMEI is always "-" for this group, and active simply follows isValid().
                dev.setImei("-");
                if (dev.isValid()) {
                    dev.setActive(true);
                } else {
                    dev.setActive(false);
                }

                ((POSApplication) getApplication()).getState().getIdentificationDevicesObj().addDevice(dev);
                // Every device goes both to the shared application state and to this list, in
                // group order: android, then io, then i devices.
                mIdentificationDeviceListAdapter.addDevice(dev);
            }

            for (IdentificationDevice dev : iodevice) {
                dev.setId(dev.getDevice_id());
                // A missing name falls back to the model, then to the device field.
                if (dev.getName() == null) {
                    if (dev.getModel() != null) {
                        dev.setName(dev.getModel());
                    } else {
                        dev.setName(dev.getDevice());
                    }
                }
                dev.setDevice_id(dev.getDevice());
                dev.setMac(dev.getId());
                dev.setImei("-");
                if (dev.isValid()) {
                    dev.setActive(true);
                } else {
                    dev.setActive(false);
                }

                ((POSApplication) getApplication()).getState().getIdentificationDevicesObj().addDevice(dev);
                Log.i(TAG, "add Dev: " + dev.getName());
                mIdentificationDeviceListAdapter.addDevice(dev);
            }

            for (IdentificationDevice dev : idevice) {
                // In this group id and MAC both come from device_id, which is left unchanged.
                dev.setId(dev.getDevice_id());
                dev.setMac(dev.getDevice_id());

                // A lockdown error reported in place of the IMEI is shown as "-"
                if ((dev.getImei() == null) || ((dev.getImei() != null) && (dev.getImei().indexOf("lockdown_error") != -1) || ((dev.getImei() != null) && (dev.getImei().indexOf("!lockdownd_get_value_error") != -1)))) {
                    dev.setImei("-");
                } else {
                    dev.setImei(dev.getImei());
                }

                // getName() is dereferenced, so names in this group must be non-null. Only
                // "APPLE@recovery" uses isValid(); "-" is always inactive and every other name is
                // always active.
                if (dev.getName().equals("APPLE@recovery")) {
                    if (dev.isValid()) {
                        dev.setActive(true);
                    } else {
                        dev.setActive(false);
                    }
                } else {
                    if (dev.getName().equals("-")) {
                        dev.setActive(false);
                    } else {
                        dev.setActive(true);
                    }
                }

                ((POSApplication) getApplication()).getState().getIdentificationDevicesObj().addDevice(dev);
                mIdentificationDeviceListAdapter.addDevice(dev);
            }
        }
    }

    /**
     * Disables the list until the completion-result, completion-end or discovery-end handler turns
     * it back on. Then it resets the outcome views to the searching state.
     */
    private void searchIdentificationDevices() {
        mListView.setEnabled(false);
        mEmptyMessage.setVisibility(View.VISIBLE);

        mIdentificationDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);

        // Builds a COM request with fixed name, class, namespace and client fields. It needs
        // mService to be bound, since sendMessage is called on it directly.
        Message request = new Message();
        request.setType("COM");
        request.setName("PHINFO_SEARCH");

        request.setCl("PHInfoManagement");
        request.setNamespace("urn:www.mat.com");
        request.setClient("CAJITAclient");
        mService.sendMessage(request);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity. Since no result was set, the caller gets RESULT_CANCELED,
        // and the analytics event is sent after.
        super.onBackPressed();

        // Analytics - Back button clicked
        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("back")
                .setLabel("SelectIdentificationDevice")
                .build());
    }

    @Override
    protected void onStop() {
        // Unregisters before unbinding. The null check covers a stop before onServiceConnected
        // ever ran, and mService itself is left set.
        if (mService != null) {
            mService.getEventBus().unregister(this);
        }
        super.onStop();
        // Pairs with the bind made in onCreate or onStart. Clearing the flag is what lets the next
        // onStart bind again.
        if (mBound) {
            // Unbind from the service
            unbindService(mConnection);
            mBound = false;
        }
    }
}
