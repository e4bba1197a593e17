/*
 * Lets the user pick a backup or restore device from a list filled by a search that runs through
 * WebsocketService, then returns the choice to the caller. onCreate reads the target/backup mode
 * flags into the list adapter, starts and binds the service, and restores any saved device list,
 * selection and timer. Once bound, the activity registers on the service's event bus and calls
 * searchBackupDevices, either at once or after WebSocketConnect. The onEventMainThread handlers
 * then fill the list, switch the status views and show error dialogs. Select returns a
 * SelectBackupDeviceResult with the chosen device, the time spent while resumed and the adapter's
 * scan counts.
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
import com.quameto.android.pos.adapter.BackupDeviceListAdapter;
import com.quameto.android.pos.model.backup.BackupDevice;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.result.SelectBackupDeviceResult;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketBackupEndSourceDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBackupEndTargetDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBeginProgressEvent;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketEndProgressEvent;
import com.quameto.android.pos.service.data.WebSocketError;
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

/**
 * An activity for selecting a backup device
 */
public class SelectBackupDeviceActivity extends POSActivity {

    public static final String TAG = LogUtils.makeLogTag(SelectBackupDeviceActivity.class);

    /**
     * Key of the selected result in the result Intent
     */
    public static final String BACKUP_ACTIVITY_RESULT_KEY = "ACTIVITY_RESULT";

    /**
     * Key, along with a boolean value, specifying if the activity should search for target devices
     */
    public static final String BACKUP_TARGET_SEARCH = "BACKUP_TARGET_SEARCH";

    /**
     * Key, along with a boolean value, specifying if the search is for a backup
     */
    public static final String BACKUP_BACKUP_SEARCH = "BACKUP_BACKUP_SEARCH";

    /**
     * Key for saving/restoring the devices found in the Bundle
     */
    private static final String BACKUP_DEVICES_FOUND = "DEVICES_FOUND";

    /**
     * Key for saving/restoring the state of the execution timer in the Bundle
     */
    private static final String BACKUP_EXECUTION_TIMER_KEY = "EXECUTION_TIMER";

    /**
     * Key for saving/restoring the address of the selected device in the Bundle
     */
    private static final String BACKUP_SELECTED_ADDRESS = "SELECTED_ADDRESS";

    private WebsocketService mService;
    /**
     * True from bindService until unbindService in onStop or onServiceDisconnected; onStart and
     * onStop use it so the activity binds once and unbinds only while bound.
     */
    boolean mBound = false;
    // Set when onServiceConnected had to open the connection. The step it held back then
    // runs on WebSocketConnect.
    private boolean mConnecting;

    private ListView mListView;

    private TextView mNoDevices;

    private TextView mEmptyMessage;

    /**
     * Holds the device list, the selected device and the mTarget/mBackup mode flags; onCreate,
     * searchBackupDevices and the discovery handlers read those flags to choose the title, the
     * search message and which devices are active.
     */
    private final BackupDeviceListAdapter mBackupDeviceListAdapter = new BackupDeviceListAdapter(this, false);
    private Tracker mAnalyticsTracker;
    /**
     * Runs only between onResume and onPause, so its accumulated time counts the periods the
     * screen was in front; it survives recreation through the saved Bundle.
     */
    private ExecutionTimer mExecutionTimer;
    private Button mSelectButton;
    private TextView mErrorProcessing;
    private Button mSearchAgain;

    /**
     * Built on the first WebSocketDisconnect and reused afterwards; its OK button finishes the
     * activity.
     */
    private AlertDialog mDisconnectedDialog;

    /**
     * Each of the four error dialogs is built on the first WebSocketError that carries a message
     * and is reused for later errors.
     */
    private MaterialDialog mErrorWebSocket;
    private MaterialDialog mErrorWebBusy;
    private MaterialDialog mErrorWebForbidden;
    private MaterialDialog mErrorWebOccupied;

    /**
     * The list view item click listener
     */
    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
            // Taps on disabled rows are ignored, so they can neither become the selection nor
            // enable the select button.
            if (view.isEnabled()) {
                mBackupDeviceListAdapter.setSelectedDevice(mBackupDeviceListAdapter.getItem(position));
                mSelectButton.setEnabled(true);
            }
        }
    };

    /**
     * The list adapter's callbacks
     */
    private final BackupDeviceListAdapter.Callbacks mListAdapterCallbacks = new BackupDeviceListAdapter.Callbacks() {
    };

    /**
     * Select button click listener
     */
    private final View.OnClickListener mSelectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stopped before reading the accumulated time so the reported total includes the time
            // up to this tap.
            mExecutionTimer.stop();
            SelectBackupDeviceResult result = new SelectBackupDeviceResult(
                    mBackupDeviceListAdapter.getSelectedDevice(),
                    mExecutionTimer.getAcumulatedTime(),
                    mBackupDeviceListAdapter.getScanCycleCount(),
                    mBackupDeviceListAdapter.getUniqueDevicesFound());
            Intent intent = new Intent();
            intent.putExtra(BACKUP_ACTIVITY_RESULT_KEY, result);
            // The caller reads the SelectBackupDeviceResult under BACKUP_ACTIVITY_RESULT_KEY; the
            // select button is enabled only while a device is selected.
            setResult(RESULT_OK, intent);

            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_interaction").setAction("select").setLabel("SelectBackupDevice").build());

            finish();
        }
    };

    /**
     * Cancel button click listener
     */
    private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Sets an explicit cancel with no data Intent before finishing.
            setResult(RESULT_CANCELED);

            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_interaction").setAction("cancel").setLabel("SelectBackupDevice").build());

            finish();
        }
    };

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity; unless Select set one, the result stays
        // RESULT_CANCELED, and the analytics event is sent afterwards.
        super.onBackPressed();

        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction").setAction("back").setLabel("SelectBackupDevice").build());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to come first.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_select_multimedia_device);

        // set up the ListView
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(mItemClickListener);
        mListView.setItemsCanFocus(false);
        // The ListView shows empty_message on its own while the adapter is empty; the same view is
        // mEmptyMessage, whose visibility the code below also sets directly.
        mListView.setEmptyView(findViewById(R.id.empty_message));

        // Default title; it is replaced below whenever the activity has a launching Intent.
        setTitle(R.string.title_activity_select_backup_device_source);

        Log.i("SMDA.onCreate", "" + savedInstanceState);
        // Restores the adapter's mode flags from saved state; a flag whose key is absent is left
        // as the adapter already has it.
        if (savedInstanceState != null) {
            Log.i("SMDA.onCreate", "2: " + savedInstanceState.containsKey(BACKUP_TARGET_SEARCH));
            if (savedInstanceState.containsKey(BACKUP_TARGET_SEARCH)) {
                boolean new_mTarget = savedInstanceState.getBoolean(BACKUP_TARGET_SEARCH, false);
                Log.i("SMDA.onCreate", "3: " + new_mTarget);
                mBackupDeviceListAdapter.setmTarget(new_mTarget);
            }
            if (savedInstanceState.containsKey(BACKUP_BACKUP_SEARCH)) {
                boolean new_mBackup = savedInstanceState.getBoolean(BACKUP_BACKUP_SEARCH, false);
                Log.i("SMDA.onCreate", "isBackup: " + new_mBackup);
                mBackupDeviceListAdapter.setmBackup(new_mBackup);
            }
        }

        final Intent intent = getIntent();
        Log.i("SMDA.onCreate", "4: " + intent);

        // Applied after the saved state, so the Intent extras win over it; a missing extra counts
        // as false.
        if (intent != null) {
            boolean new_target = intent.getBooleanExtra(BACKUP_TARGET_SEARCH, false);
            boolean new_backup = intent.getBooleanExtra(BACKUP_BACKUP_SEARCH, false);

            // The title follows the two flags: target+backup gives backup target, target only
            // gives restore target, neither gives restore source, and backup only gives backup
            // source.
            if (new_target && new_backup) {
                setTitle(R.string.title_activity_select_backup_device_target);
            } else if (new_target && !new_backup) {
                setTitle(R.string.title_activity_select_restore_device_target);
            } else if (!new_target && !new_backup) {
                setTitle(R.string.title_activity_select_restore_device_source);
            } else if (!new_target && new_backup) {
                setTitle(R.string.title_activity_select_backup_device_source);
            }
            Log.i("SMDA.onCreate", "3: " + new_backup);
            Log.i("SMDA.onCreate", "4: " + new_target);
            mBackupDeviceListAdapter.setmTarget(new_target);
            mBackupDeviceListAdapter.setmBackup(new_backup);


        }


        // Attached after the mode flags are set, so the adapter has its final mode before the list
        // first draws.
        mListView.setAdapter(mBackupDeviceListAdapter);

        mSelectButton = (Button) findViewById(R.id.select_button);
        mSelectButton.setOnClickListener(mSelectButtonClickListener);

        View cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(mCancelButtonClickListener);
        mBackupDeviceListAdapter.setCallbacks(mListAdapterCallbacks);

        mNoDevices = (TextView) findViewById(R.id.no_results_message);

        mErrorProcessing = (TextView) findViewById(R.id.error_processing);

        mSearchAgain = (Button) findViewById(R.id.searchAgainButton);

        mEmptyMessage = (TextView) findViewById(R.id.empty_message);

        // Starts in the searching state: the waiting message shows and the no-results text, error
        // text and search-again button stay hidden until a search event arrives.
        mBackupDeviceListAdapter.clear();
        mEmptyMessage.setVisibility(View.VISIBLE);
        mBackupDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);

        // Clears the old results and the selection and disables Select before starting a new
        // search, so no device from an earlier list can be returned.
        mSearchAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEmptyMessage.setVisibility(View.VISIBLE);
                mBackupDeviceListAdapter.clear();
                mBackupDeviceListAdapter.setSelectedDevice(null);
                mSelectButton.setEnabled(false);
                mNoDevices.setVisibility(View.GONE);
                mErrorProcessing.setVisibility(View.GONE);
                mSearchAgain.setVisibility(View.GONE);
                searchBackupDevices();
            }
        });

        // A fresh launch gets a new timer; after recreation the saved timer keeps its accumulated
        // time.
        if (savedInstanceState == null) {
            mExecutionTimer = new ExecutionTimer();
        } else {
            mExecutionTimer = savedInstanceState.getParcelable(BACKUP_EXECUTION_TIMER_KEY);

            Parcelable[] parcelablesFound = savedInstanceState.getParcelableArray(BACKUP_DEVICES_FOUND);
            // Arrays.copyOf with BackupDevice[].class turns the Parcelable[] into a typed array;
            // an element that is not a BackupDevice would throw ArrayStoreException.
            BackupDevice[] array = parcelablesFound == null ? null : Arrays.copyOf(
                    parcelablesFound, parcelablesFound.length, BackupDevice[].class);
            String selectedAddress = savedInstanceState.getString(BACKUP_SELECTED_ADDRESS);

            BackupDevice selectedDevice = null;
            if (array != null) {
                // Re-adds every saved device and picks the one whose MAC equals the saved address;
                // with devices whose MACs are "A", "B" and a saved "B", the second becomes
                // selected again, and if several match, the last one wins.
                for (int i = 0; i < array.length; i++) {
                    mBackupDeviceListAdapter.addDevice(array[i]);
                    if (selectedAddress != null) {
                        if ((array[i].getMac() != null) && array[i].getMac().equals(selectedAddress)) {
                            selectedDevice = array[i];
                        }
                    }
                }
            }
            if (selectedDevice != null) {
                mBackupDeviceListAdapter.setSelectedDevice(selectedDevice);
            }
        }

        // Started as well as bound, so the service goes on running after onStop unbinds; setting
        // mBound here keeps onStart from binding a second time.
        Intent mIntent = new Intent(this, WebsocketService.class);
        startService(mIntent);
        bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;

        // Get the tracker
        Tracker mTracker = ((POSApplication) getApplication()).getTracker();
        mAnalyticsTracker = mTracker;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the timer and the scan here means only time spent in front counts and no scan
        // runs while the screen is hidden.
        mExecutionTimer.stop();
        mBackupDeviceListAdapter.stopScanning();

        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onResume() {
        super.onResume();


        mExecutionTimer.start();
        // Select is enabled only when a selection exists, for example one restored in onCreate.
        mSelectButton.setEnabled(mBackupDeviceListAdapter.getSelectedDevice() != null);
        mBackupDeviceListAdapter.startScanning();

        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the selected device's MAC, the listed devices and the timer; onCreate looks the
        // selection up again by that MAC.
        int count = mBackupDeviceListAdapter.getCount();

        BackupDevice selected = mBackupDeviceListAdapter.getSelectedDevice();
        if (selected != null) {
            outState.putString(BACKUP_SELECTED_ADDRESS, selected.getMac());
        }
        // An empty list writes no array, and onCreate treats the missing key as null and adds
        // nothing.
        if (count > 0) {
            BackupDevice[] array = new BackupDevice[count];
            for (int i = 0; i < count; i++) {
                array[i] = mBackupDeviceListAdapter.getItem(i);
            }
            outState.putParcelableArray(BACKUP_DEVICES_FOUND, array);
        }

        outState.putParcelable(BACKUP_EXECUTION_TIMER_KEY, mExecutionTimer);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Binds again when returning after onStop unbound the service.
        if (!mBound) {
            bindService(new Intent(this, WebsocketService.class), mConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
        }
    }

    @Override
    protected void onStop() {

        // Unregisters from the event bus before super.onStop() so no event handler runs on a
        // stopped activity. Unbinding is skipped unless the bound flag is set.
        if (mService != null) {
            WebsocketService.getEventBus().unregister(this);
        }

        super.onStop();

        // Unbind from the service
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }

    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to WebsocketService, cast the IBinder and get the WebsocketService instance
            Log.i("mConnection", "Service Connected");
            // The cast assumes the service returns its own WebsocketServiceBinder, which gives
            // direct access to the service object.
            WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) service;
            mService = binder.getService();

            // Registers before any connection attempt so the WebSocketConnect event that ends it
            // reaches this activity; onStop removes the registration again.
            WebsocketService.getEventBus().register(SelectBackupDeviceActivity.this);
            boolean mConnected = mService.isConnected();
            // Without a live connection, the search waits for WebSocketConnect, which checks
            // mConnecting; otherwise it starts right away.
            if (!mConnected) {
                mService.startConnection();
                mConnecting = true;
            } else {
                searchBackupDevices();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind again; mService keeps its last value.
            mBound = false;
        }
    };

    /**
     * Any WebSocketError clears the list and shows the error text and search-again button; the
     * dialog below is chosen only when the error carries a message.
     */
    public void onEventMainThread(WebSocketError error) {
        Log.i("onEventMainThread", "WebSocketError");

        mBackupDeviceListAdapter.clear();
        mEmptyMessage.setVisibility(View.GONE);
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.VISIBLE);
        mSearchAgain.setVisibility(View.VISIBLE);

        // With a null error or a null message, only the error panel above is shown.
        if (error != null && error.getMsg() != null) {


            // Error dialog
            if (mErrorWebSocket != null) {
                // Dismisses an earlier instance before the same dialog is possibly shown again, so
                // one dialog never stacks over itself.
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
                            public void onClick(MaterialDialog error, DialogAction action) {
                                // just hide the dialog
                            }
                        }).build();
            }

            // Error dialog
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
                            public void onClick(MaterialDialog error, DialogAction action) {
                                // just hide the dialog
                            }
                        }).build();
            }

            // Error dialog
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
                            // A forbidden error ends the selection: OK closes the activity with
                            // the result still unset.
                            @Override
                            public void onClick(MaterialDialog error, DialogAction action) {
                                // close the activity
                                finish();
                            }
                        }).build();
            }

            // Error dialog occupied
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
                            public void onClick(MaterialDialog error, DialogAction action) {
                                // close the activity
                                finish();
                            }
                        }).build();
            }

            // "conn" and "nobox" share the disconnected dialog; "busy" shows a dialog that only
            // hides itself, "forbidden" and "not_available" show dialogs that close the activity,
            // and any other message shows no dialog.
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

    public void onEventMainThread(WebSocketEndProgressEvent event) {
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");

    }

    /**
     * Source discovery results replace the list and re-enable it, undoing the disable done by
     * searchBackupDevices.
     */
    public void onEventMainThread(WebSocketBackupEndSourceDiscoverDeviceEvent event) {
        mListView.setEnabled(true);
        List<BackupDevice> devices = event.getAndroids();
        mBackupDeviceListAdapter.clear();

        mSearchAgain.setVisibility(View.VISIBLE);

        if (devices.size() == 0) {
            mEmptyMessage.setVisibility(View.GONE);
            mNoDevices.setVisibility(View.VISIBLE);
            mErrorProcessing.setVisibility(View.GONE);
        } else {
            for (BackupDevice dev : devices) {
                // The device value becomes id, device_id and MAC; a device "X" with no name gets
                // id, device_id, MAC and name all "X", and that MAC is what onSaveInstanceState
                // stores for the selection.
                dev.setId(dev.getDevice());
                dev.setDevice_id(dev.getDevice());
                dev.setMac(dev.getId());
                if (dev.getName() == null) {
                    dev.setName(dev.getDevice());
                }
                dev.setImei("-");
                // A source device is active exactly when it is valid; each one is also stored in
                // the application's backup device registry, with a flag that is the inverse of the
                // adapter's target mode, and added to the list.
                if (dev.isValid()) {
                    dev.setActive(true);
                } else {
                    dev.setActive(false);
                }

                ((POSApplication) this.getApplication()).getState().getBackupDevicesObj().addDevice(dev, !(mBackupDeviceListAdapter.ismTarget()));
                mBackupDeviceListAdapter.addDevice(dev);
            }
        }
    }

    public void onEventMainThread(WebSocketBackupEndTargetDiscoverDeviceEvent event) {

        Log.i("onEventMainThread", "WebSocketBackupEndTargetDiscoverDeviceEvent");
        // Target discovery results replace the list the same way as source results, but decide
        // which devices are active differently.
        mListView.setEnabled(true);
        List<BackupDevice> masses = event.getMasses();
        mBackupDeviceListAdapter.clear();

        mSearchAgain.setVisibility(View.VISIBLE);

        if (masses.size() == 0) {
            mEmptyMessage.setVisibility(View.GONE);
            mNoDevices.setVisibility(View.VISIBLE);
            mErrorProcessing.setVisibility(View.GONE);
        } else {
            for (BackupDevice dev : masses) {
                dev.setId(dev.getDevice());
                dev.setDevice_id(dev.getDevice());
                dev.setMac(dev.getId());
                if (dev.getName() == null) {
                    dev.setName(dev.getDevice());
                }
                dev.setImei("-");
                if (dev.isValid()) {
                    // For a valid device, backup mode makes it active only when it has no backup
                    // yet, and restore mode only when it has one: hasbackup "true" is inactive for
                    // backup and active for restore.
                    if (mBackupDeviceListAdapter.ismBackup()) {
                        // getHasbackup() is read for every valid device, so it must be non-null
                        // for those devices.
                        if (dev.getHasbackup().equals("true")) {
                            // for backup mass cannot backup a mass with backups already
                            dev.setActive(false);
                        } else {
                            dev.setActive(true);
                        }
                    } else {
                        if (dev.getHasbackup().equals("true")) {
                            // for restore mass needs to have a backup
                            dev.setActive(true);
                        } else {
                            dev.setActive(false);
                        }
                    }
                } else {
                    dev.setActive(false);
                }

                ((POSApplication) this.getApplication()).getState().getBackupDevicesObj().addDevice(dev, !(mBackupDeviceListAdapter.ismTarget()));
                mBackupDeviceListAdapter.addDevice(dev);
            }
        }
    }

    /**
     * Puts the screen back into the searching state and empties the list.
     */
    public void onEventMainThread(WebSocketBeginProgressEvent event) {
        Log.i("onEventMainThread", "WebSocketBeginProgressEvent");

        mEmptyMessage.setVisibility(View.VISIBLE);
        mBackupDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);

    }

    /**
     * Re-enables the list when completion ends; an empty list at this point shows the no-results
     * message instead of the waiting message.
     */
    public void onEventMainThread(WebSocketStartCompletionEndEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEndEvent");

        mListView.setEnabled(true);

        if (mBackupDeviceListAdapter.getCount() == 0) {
            mEmptyMessage.setVisibility(View.GONE);
            mNoDevices.setVisibility(View.VISIBLE);
            mErrorProcessing.setVisibility(View.GONE);
        }
        mSearchAgain.setVisibility(View.VISIBLE);

    }

    public void onEventMainThread(WebSocketStartCompletionEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionEvent");

    }

    public void onEventMainThread(WebSocketStartCompletionResultEvent event) {
        Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent");
        String blob = event.getValue();
        try {
            // A non-null value goes to the service for parsing; a null value is treated like an
            // error and shows the error panel.
            if (blob != null) {
                mService.parseCompletionResponse(blob);

            } else {
                Log.i("onEventMainThread", "WebSocketError");

                mBackupDeviceListAdapter.clear();
                mEmptyMessage.setVisibility(View.GONE);
                mNoDevices.setVisibility(View.GONE);
                mErrorProcessing.setVisibility(View.VISIBLE);
                mSearchAgain.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            // Any exception from parsing is caught and printed, so it never leaves this handler.
            ex.printStackTrace();
        }

    }

    public void onEventMainThread(WebSocketProgressMessageEvent event) {
        Log.i("onEventMainThread", "WebSocketProgressMessageEvent");


    }

    public void onEventMainThread(WebSocketDisconnect event) {
        // Built once and reused; the isShowing check keeps repeated disconnect events from showing
        // it twice.
        if (mDisconnectedDialog == null) {
            mDisconnectedDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.kkb_disconnected_title)
                    .setMessage(R.string.kkb_disconnected_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Just close the activity
                            finish();
                        }

                    }).create();
        }
        if (!mDisconnectedDialog.isShowing()) {
            mDisconnectedDialog.show();
        }
    }

    public void onEventMainThread(WebSocketConnect event) {
        // The flag is cleared first, so only the first connect after onServiceConnected started
        // the connection runs a search, and later reconnects do not.
        if (mConnecting) {
            mConnecting = false;
            searchBackupDevices();
        }
    }

    /**
     * Callers must run this only after mService is set: from onServiceConnected, from the connect
     * handler or from search again.
     */
    private void searchBackupDevices() {

        // The list stays disabled until a discovery-end or completion-end event enables it again.
        mListView.setEnabled(false);

        mEmptyMessage.setVisibility(View.VISIBLE);
        mBackupDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);

        Message beginMsg = new Message();
        beginMsg.setType("COM"); //type
        beginMsg.setCl("BackupManagement"); //cl
        beginMsg.setNamespace("urn:www.mat.com"); // namespace
        beginMsg.setClient("CAJITAclient"); //client
        // Exactly one flag set gives BACKUP_SOURCE_SEARCH: backup only or target only sends the
        // source search, while both flags or neither sends BACKUP_TARGET_SEARCH.
        if ((mBackupDeviceListAdapter.ismBackup() || mBackupDeviceListAdapter.ismTarget())
                && (!mBackupDeviceListAdapter.ismBackup() || !mBackupDeviceListAdapter.ismTarget())) {
            beginMsg.setName("BACKUP_SOURCE_SEARCH");
        } else {
            beginMsg.setName("BACKUP_TARGET_SEARCH");
        }

        // Results come back as bus events handled above, so this method returns before any device
        // is listed.
        mService.sendMessage(beginMsg);
    }
}
