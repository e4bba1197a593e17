/*
 * Lets the user pick a USB multimedia device found through the WebSocket service, and returns it
 * to the caller as an activity result. onCreate and onStart start and bind WebsocketService. Once
 * bound, the activity registers on the service's event bus. It then either sends a USB search
 * command at once, or opens the connection first and sends the command when the WebSocketConnect
 * event arrives. Discovery events add devices to the list adapter and to the application's shared
 * USB device list, while progress, completion and error events switch between the searching,
 * no-results, error and search-again views. The device list, the selected device's MAC and the
 * execution timer survive recreation through the saved-instance bundle.
 */
package com.quameto.android.pos.activity;

import android.app.Activity;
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
import com.quameto.android.pos.adapter.MultimediaDeviceListAdapter;
import com.quameto.android.pos.model.multimedia.MultimediaDevice;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.result.SelectMultimediaDeviceResult;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketBeginDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketBeginProgressEvent;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketDiscoverDeviceNewEvent;
import com.quameto.android.pos.service.data.WebSocketEndDiscoverDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketEndProgressEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketProgressMessageEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEndEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.service.data.WebSocketUsbPdDiscoverDeviceNewEvent;
import com.quameto.android.pos.service.data.WebSocketUsbPdEndDiscoverDeviceEvent;
import com.quameto.android.pos.utils.DeviceUtils;
import com.quameto.android.pos.utils.ExecutionTimer;
import com.quameto.android.pos.utils.LogUtils;

import java.util.Arrays;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The onEventMainThread methods receive service events by parameter type, but only while the
 * activity is registered on the bus. Registration happens in onServiceConnected and ends in
 * onStop.
 */
public class SelectMultimediaDeviceActivity extends POSActivity {

    /** The result key of the device selection.  */
    public static final String MULTIMEDIA_ACTIVITY_RESULT_KEY = "ACTIVITY_RESULT";

    /**
     * Boolean key read from the launching intent and from a saved bundle. When true, the title
     * switches to the target variant and the adapter is put in target mode.
     */
    public static final String MULTIMEDIA_TARGET_SEARCH = "MULTIMEDIA_TARGET_SEARCH";

    /** The sub-tag for this class */
    public static final String TAG = LogUtils.makeLogTag(SelectMultimediaDeviceActivity.class);

    /**
     * Saved-state key for the device array, which onSaveInstanceState writes only when the adapter
     * holds at least one device.
     */
    private static final String MULTIMEDIA_DEVICES_FOUND = "DEVICES_FOUND";

    /**
     * Saved-state key for the selected device's MAC. On restore, the device whose MAC equals it is
     * selected again.
     */
    private static final String MULTIMEDIA_SELECTED_ADDRESS = "SELECTED_ADDRESS";

    /**
     * Saved-state key for the ExecutionTimer, stored as a Parcelable so the accumulated time
     * survives recreation.
     */
    private static final String MULTIMEDIA_EXECUTION_TIMER_KEY = "EXECUTION_TIMER";

    /** the button to select a multimedia device */
    private Button mSelectButton;

    /** The execution timer */
    private ExecutionTimer mExecutionTimer;

    /**
     * Taken from the binder in onServiceConnected and null until then, which is why onStop checks
     * it before unregistering from the bus.
     */
    private WebsocketService mService;
    /**
     * True from the bind call until onStop unbinds. On first launch it stops onStart from binding
     * a second time after onCreate has bound.
     */
    boolean mBound = false;
    // Set when onServiceConnected had to open the connection. The step it held back then
    // runs on WebSocketConnect.
    private boolean mConnecting;
    /**
     * Set at the end of onCreate from the application and used by the select, cancel and back
     * handlers.
     */
    private Tracker mAnalyticsTracker;
    private TextView mNoDevices;
    /**
     * The same view is the list's empty view, so the ListView also toggles it when the adapter
     * becomes empty or non-empty.
     */
    private TextView mEmptyMessage;
    private TextView mErrorProcessing;
    private Button mSearchAgain;
    /**
     * The four error dialogs are built lazily on the first error that carries a message, and then
     * reused. The error text decides which one is shown.
     */
    private MaterialDialog mErrorWebSocket;
    private MaterialDialog mErrorWebBusy;
    private MaterialDialog mErrorWebForbidden;
    private MaterialDialog mErrorWebOccupied;
    /**
     * Built on the first disconnect event and reused after that.
     */
    private AlertDialog mDisconnectedDialog;

   /** Selects the clicked device */
    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        // Clicks on disabled rows are ignored. A click on an enabled row makes it the adapter's
        // selection and enables the select button.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(view.isEnabled()) {
                mMultimediaDeviceListAdapter.setSelectedDevice(mMultimediaDeviceListAdapter.getItem(position));
                mSelectButton.setEnabled(true);
            }
        }
    };
    /** the adapter for the device list */
    private final MultimediaDeviceListAdapter mMultimediaDeviceListAdapter = new MultimediaDeviceListAdapter(this, false);
    /** the List view */
    private ListView mListView;
    /** The list adapter callbacks */
    private final MultimediaDeviceListAdapter.Callbacks mListAdapterCallbacks = new MultimediaDeviceListAdapter.Callbacks() {};
    /**
     * Returns the adapter's selected device. The button is enabled only by an item click or by
     * onResume finding a selection, and search again disables it.
     */
    private final View.OnClickListener mSelectButtonClickListener = new View.OnClickListener() {
        public void onClick(View view) {

            // The timer is stopped before its total is read, so the accumulated time includes
            // everything up to this click.
            mExecutionTimer.stop();

            // build the result
            SelectMultimediaDeviceResult result = new SelectMultimediaDeviceResult(mMultimediaDeviceListAdapter.getSelectedDevice(),
                                                                                   mExecutionTimer.getAcumulatedTime(),
                                                                                   mMultimediaDeviceListAdapter.getScanCycleCount(),
                                                                                   mMultimediaDeviceListAdapter.getUniqueDevicesFound());

            // set the result
            final Intent intent = new Intent();
            // The caller reads the SelectMultimediaDeviceResult under
            // MULTIMEDIA_ACTIVITY_RESULT_KEY, together with the scan cycle count and the
            // unique-device count the adapter gathered.
            intent.putExtra(MULTIMEDIA_ACTIVITY_RESULT_KEY, result);
            setResult(Activity.RESULT_OK, intent);

            // log it for analytics
            mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("select").setLabel("SelectMultimediaDevice").build());

            finish();
        }
    };
    /**
     * Returns RESULT_CANCELED with no data intent, so the caller receives no device.
     */
    private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // set the result
            setResult(Activity.RESULT_CANCELED);

            // log it for analytics
            mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("cancel").setLabel("SelectMultimediaDevice").build());

            finish();
        }
    };

    /**
     * Every error event clears the list and shows the error text and the search-again button, even
     * when it has no message. A dialog appears only when both the event and its message are
     * non-null.
     */
    public void onEventMainThread(WebSocketError webSocketError){
        Log.i("onEventMainThread", "WebSocketError");
        mMultimediaDeviceListAdapter.clear();
        mEmptyMessage.setVisibility(View.GONE);
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.VISIBLE);
        mSearchAgain.setVisibility(View.VISIBLE);

        if(webSocketError != null && webSocketError.getMsg() != null){
            if(mErrorWebSocket != null) mErrorWebSocket.dismiss();
            if(mErrorWebSocket == null){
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
            if(mErrorWebBusy != null) mErrorWebBusy.dismiss();
            if(mErrorWebBusy == null){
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
            if(mErrorWebForbidden != null) mErrorWebForbidden.dismiss();
            if(mErrorWebForbidden == null){
                mErrorWebForbidden = new MaterialDialog.Builder(this)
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
            if(mErrorWebOccupied != null) mErrorWebOccupied.dismiss();
            if(mErrorWebOccupied == null){
                mErrorWebOccupied = new MaterialDialog.Builder(this)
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
            // Shows one dialog by exact message match. "conn" and "nobox" share the disconnected
            // dialog, and "busy" uses the busy dialog; both only close on OK. "forbidden" and
            // "not_available" finish the activity on OK. Any other text shows no dialog and leaves
            // only the error views.
            if(webSocketError.getMsg().equals("conn") || webSocketError.getMsg().equals("nobox")){
                mErrorWebSocket.show();
            }else if(webSocketError.getMsg().equals("busy")){
                mErrorWebBusy.show();
            }else if(webSocketError.getMsg().equals("forbidden")){
                mErrorWebForbidden.show();
            }else if(webSocketError.getMsg().equals("not_available")){
                mErrorWebOccupied.show();
            }
        }
    }

    /**
     * Only logged. The end of a search is handled by WebSocketStartCompletionEndEvent.
     */
    public void onEventMainThread(WebSocketEndProgressEvent webSocketEndProgressEvent){
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");
    }

    /**
     * Only logged. The list is filled from WebSocketUsbPdDiscoverDeviceNewEvent, not from this
     * event.
     */
    public void onEventMainThread(WebSocketBeginDiscoverDeviceEvent webSocketBeginDiscoverDeviceEvent){
        Log.i("onEventMainThread", "WebSocketBeginDiscoverDeviceEvent");
    }

    /**
     * Builds a MultimediaDevice from the event's positional arguments: arg0 MAC, arg1 name, arg2
     * manufacturer, arg3 model, arg4 serial, arg5 and arg6 the fast capacity and free-space
     * values, and arg7 the active flag.
     */
    public void onEventMainThread(WebSocketUsbPdDiscoverDeviceNewEvent webSocketUsbPdDiscoverDeviceEvent){
        Log.i("onEventMainThread", "WebSocketUsbPdDiscoverDeviceNewEvent");
        MultimediaDevice device = new MultimediaDevice();
        device.setMac(webSocketUsbPdDiscoverDeviceEvent.getArg0());
        device.setName(webSocketUsbPdDiscoverDeviceEvent.getArg1());
        device.setManufacturer(webSocketUsbPdDiscoverDeviceEvent.getArg2());
        device.setModel(webSocketUsbPdDiscoverDeviceEvent.getArg3());
        device.setSerial(webSocketUsbPdDiscoverDeviceEvent.getArg4());
        // Sizes arrive as hexadecimal text. An empty string becomes 0, and for example "1F4"
        // parses to 500. Non-hex text makes Long.parseLong throw NumberFormatException, which this
        // handler does not catch.
        if(webSocketUsbPdDiscoverDeviceEvent.getArg5().equals("")){
            device.setCapacityFast(0L);
        }else{
            device.setCapacityFast(Long.parseLong(webSocketUsbPdDiscoverDeviceEvent.getArg5(), 16));
        }
        if(webSocketUsbPdDiscoverDeviceEvent.getArg6().equals("")){
            device.setFreeSpaceFast(0L);
        }else{
            device.setFreeSpaceFast(Long.parseLong(webSocketUsbPdDiscoverDeviceEvent.getArg6(), 16));
        }
        // Only the exact string "false" marks the device inactive. Null, "true" and "FALSE" all
        // leave it active, because equals is case-sensitive.
        if(webSocketUsbPdDiscoverDeviceEvent.getArg7() == null){
            device.setActive(true);
        }else if(webSocketUsbPdDiscoverDeviceEvent.getArg7().equals("false")){
            device.setActive(false);
        }else{
            device.setActive(true);
        }
        // The application state's USB device object and this screen's adapter both receive the
        // same device instance.
        POSApplication application = (POSApplication) getApplication();
        application.getState().getUsbDevicesObj().addDevice(device);
        mMultimediaDeviceListAdapter.addDevice(device);
    }

    /**
     * Only logged; it does not change the views. The views change on
     * WebSocketStartCompletionEndEvent.
     */
    public void onEventMainThread(WebSocketUsbPdEndDiscoverDeviceEvent webSocketUsbPdEndDiscoverDeviceEvent){
        Log.i("onEventMainThread", "WebSocketUsbPdEndDiscoverDeviceEvent");
    }

    /**
     * Generic discovery results are only logged and never reach the list. Only the USB variant
     * adds devices.
     */
    public void onEventMainThread(WebSocketDiscoverDeviceNewEvent webSocketDiscoverDeviceNewEvent){
        Log.i("onEventMainThread", "WebSocketDiscoverDeviceNewEvent");
    }

    public void onEventMainThread(WebSocketEndDiscoverDeviceEvent webSocketEndDiscoverDeviceEvent){
        Log.i("onEventMainThread", "WebSocketEndDiscoverDeviceEvent");
    }

    /**
     * Shows the searching message and clears the list, and hides no-results, error and
     * search-again. The list's enabled state is left as searchUsbDevices set it.
     */
    public void onEventMainThread(WebSocketBeginProgressEvent webSocketBeginProgressEvent){
        Log.i("onEventMainThread", "WebSocketBeginProgressEvent");
        mEmptyMessage.setVisibility(View.VISIBLE);
        mMultimediaDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);
    }

    /**
     * Ends a search. It re-enables the list and always offers search again. The no-results text
     * replaces the searching message only when the adapter is empty: 0 items shows it, while 2
     * items keep the list visible.
     */
    public void onEventMainThread(WebSocketStartCompletionEndEvent webSocketStartCompletionEndEvent){
        Log.i("onEventMainThread", "WebSocketStartCompletionEndEvent");
        mListView.setEnabled(true);
        if(mMultimediaDeviceListAdapter.getCount() == 0){
            mEmptyMessage.setVisibility(View.GONE);
            mNoDevices.setVisibility(View.VISIBLE);
            mErrorProcessing.setVisibility(View.GONE);
        }
        mSearchAgain.setVisibility(View.VISIBLE);

    }

    public void onEventMainThread(WebSocketStartCompletionEvent webSocketStartCompletionEvent){
        Log.i("onEventMainThread", "WebSocketStartCompletionEvent");
    }

    /**
     * A non-null response goes to the service's parseCompletionResponse. A null response shows the
     * same views as WebSocketError, without a dialog. Any exception is only printed, so the views
     * stay as they were.
     */
    public void onEventMainThread(WebSocketStartCompletionResultEvent webSocketStartCompletionResultEvent){
        Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent");
        String response = webSocketStartCompletionResultEvent.getValue();
        try {
            if(response != null){
                mService.parseCompletionResponse(response);
            }else{
                Log.i("onEventMainThread", "WebSocketError");
                mMultimediaDeviceListAdapter.clear();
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
     * Only logged; progress text is not shown on this screen.
     */
    public void onEventMainThread(WebSocketProgressMessageEvent webSocketProgressMessageEvent){
        Log.i("onEventMainThread", "WebSocketProgressMessageEvent");
    }
    /**
     * Repeated disconnect events reuse one dialog, and it is shown only if it is not already
     * visible. Its OK button finishes the activity.
     */
    public void onEventMainThread(WebSocketDisconnect webSocketDisconnect){
        if(mDisconnectedDialog == null) {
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
        if(!mDisconnectedDialog.isShowing()) mDisconnectedDialog.show();
    }

    /**
     * Searches only when onServiceConnected had to start the connection itself. Clearing the flag
     * first means a later connect event does not start another search.
     */
    public void onEventMainThread(WebSocketConnect event) {
        if (mConnecting) {
            mConnecting = false;
            searchUsbDevices();
        }
    }

    /**
     * Puts the screen in the searching state and sends the USB search command through mService. It
     * is reached from onServiceConnected, the connect event and the search-again button, all of
     * which come after the service is bound.
     */
    private void searchUsbDevices(){
        // The list stays disabled until the completion-end event enables it again.
        mListView.setEnabled(false);
        mEmptyMessage.setVisibility(View.VISIBLE);
        mMultimediaDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);
        // The language is appended without a space. If getDeviceLanguage returns "en", the
        // argument string is "-scriptUsbPdExploreDevices -languageen".
        String args = "-scriptUsbPdExploreDevices -language"+ DeviceUtils.getDeviceLanguage();
        Message m = new Message();
        // The message carries a type, command name, handler class, namespace, argument string and
        // client name, and is handed to the service for sending.
        m.setType("COM");
        m.setName("searchDevicesUSB");
        m.setCl("UsbPdManagement");
        m.setNamespace("urn:www.mat.com");
        m.setVal(args);
        m.setClient("CAJITAclient");
        mService.sendMessage(m);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back press is logged after the superclass has handled it. No result is set here,
        // unlike the select and cancel buttons.
        mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("back").setLabel("SelectMultimediaDevice").build());
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this comes first. onResume
        // and onPause then toggle the progress indicator.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_select_multimedia_device);


        // assign the view objects.
        mListView = (ListView)findViewById(R.id.listView);
        mListView.setOnItemClickListener(mItemClickListener);
        mListView.setItemsCanFocus(false);
        // The empty view is the empty_message TextView, which is later also kept in mEmptyMessage.
        mListView.setEmptyView(findViewById(R.id.empty_message));

        // set the title and the search target
        setTitle(R.string.title_activity_select_multimedia_device_source);
        Log.i("SMDA.onCreate", "" + savedInstanceState);
        // The target flag from a saved bundle is applied first. The intent value read below
        // replaces it whenever getIntent returns an intent.
        if (savedInstanceState != null) {
            Log.i("SMDA.onCreate", "2: " + savedInstanceState.containsKey(MULTIMEDIA_TARGET_SEARCH));
            if(savedInstanceState.containsKey(MULTIMEDIA_TARGET_SEARCH)) {
                boolean isTargetSearch = savedInstanceState.getBoolean(MULTIMEDIA_TARGET_SEARCH, false);
                Log.i("SMDA.onCreate", "3: " + isTargetSearch);
                mMultimediaDeviceListAdapter.setmTarget(isTargetSearch);
            }
        }

        final Intent intent = getIntent();
        Log.i("SMDA.onCreate", "4: " + intent);
        if(intent != null) {
            // A missing extra counts as false, which keeps the source title and the adapter's
            // source mode.
            boolean isTargetSearch = intent.getBooleanExtra(MULTIMEDIA_TARGET_SEARCH, false);
            if(isTargetSearch) {
                setTitle(R.string.title_activity_select_multimedia_device_target);
            }
            Log.i("SMDA.onCreate", "3: " + isTargetSearch);
            mMultimediaDeviceListAdapter.setmTarget(isTargetSearch);
        }

        mListView.setAdapter(mMultimediaDeviceListAdapter);

        // set the button listeners
        mSelectButton = (Button)findViewById(R.id.select_button);
        mSelectButton.setOnClickListener(mSelectButtonClickListener);
        Button cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(mCancelButtonClickListener);

        // set the callbacks
        mMultimediaDeviceListAdapter.setCallbacks(mListAdapterCallbacks);

        // These views must be looked up before the event handlers run, since every handler changes
        // their visibility.
        mNoDevices = (TextView) findViewById(R.id.no_results_message);
        mErrorProcessing = (TextView) findViewById(R.id.error_processing);
        mSearchAgain = (Button) findViewById(R.id.searchAgainButton);
        mEmptyMessage = (TextView) findViewById(R.id.empty_message);

        // Sets the state before any search: the searching message is visible, and no-results,
        // error and search-again are hidden.
        mMultimediaDeviceListAdapter.clear();
        mEmptyMessage.setVisibility(View.VISIBLE);
        mMultimediaDeviceListAdapter.clear();
        mNoDevices.setVisibility(View.GONE);
        mErrorProcessing.setVisibility(View.GONE);
        mSearchAgain.setVisibility(View.GONE);

        // Search again also drops the current selection and disables the select button, which
        // searchUsbDevices alone does not do. Its view changes then repeat inside
        // searchUsbDevices.
        mSearchAgain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mEmptyMessage.setVisibility(View.VISIBLE);
                mMultimediaDeviceListAdapter.clear();
                mMultimediaDeviceListAdapter.setSelectedDevice(null);
                mSelectButton.setEnabled(false);
                mNoDevices.setVisibility(View.GONE);
                mErrorProcessing.setVisibility(View.GONE);
                mSearchAgain.setVisibility(View.GONE);
                searchUsbDevices();
            }
        });

        // load from bundle
        if(savedInstanceState == null) {
            // create new
            mExecutionTimer = new ExecutionTimer();
        } else {
            // On recreation the timer comes back from the bundle. The device array is copied into
            // a MultimediaDevice[] because the bundle returns a Parcelable[].
            mExecutionTimer = savedInstanceState.getParcelable(MULTIMEDIA_EXECUTION_TIMER_KEY);

            Parcelable[] parcelablesFound = savedInstanceState.getParcelableArray(MULTIMEDIA_DEVICES_FOUND);
            MultimediaDevice[] devices = parcelablesFound == null ? null : Arrays.copyOf(
                    parcelablesFound, parcelablesFound.length, MultimediaDevice[].class);
            String selectedAddress = savedInstanceState.getString(MULTIMEDIA_SELECTED_ADDRESS);
            MultimediaDevice selectedDevice = null;

            // Every saved device is re-added. If several share the saved MAC, the last one in the
            // array becomes the selection. Devices with a null MAC are never selected.
            if(devices != null) {
                for(int i = 0; i < devices.length; i++) {
                    mMultimediaDeviceListAdapter.addDevice(devices[i]);

                    if(selectedAddress != null) {
                        if(devices[i].getMac() != null) {
                            if(devices[i].getMac().equals(selectedAddress)) {
                                selectedDevice = devices[i];
                            }
                        }
                    }
                }
            }

            if(selectedDevice != null) {
                mMultimediaDeviceListAdapter.setSelectedDevice(selectedDevice);
            }
        }

        // Starting the service before binding keeps it running after this binding ends. Binding
        // leads to onServiceConnected, which starts a search that clears the adapter, including
        // any devices restored above.
        if(!mBound) {
            final Intent bindIntent = new Intent(this, WebsocketService.class);
            startService(bindIntent);
            bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
        }

        // get the analytics tracker
        POSApplication application = (POSApplication) this.getApplication();
        mAnalyticsTracker = application.getTracker();
    }

    @Override
    protected void onPause() {
        // Stops the timer so accumulated time counts only resumed periods. It also stops the
        // adapter's scanning and hides the progress indicator.
        Log.i(TAG, "onPause");
        super.onPause();

        // pause the timer
        mExecutionTimer.stop();

        mMultimediaDeviceListAdapter.stopScanning();
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onResume() {
        // Restarts the timer and the adapter's scanning. The select button is enabled only when a
        // selection exists, for example one restored from a saved bundle.
        Log.i(TAG, "onResume");
        super.onResume();

        // start the timer
        mExecutionTimer.start();

        mSelectButton.setEnabled(mMultimediaDeviceListAdapter.getSelectedDevice() != null);
        mMultimediaDeviceListAdapter.startScanning();
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list is saved only when it is non-empty, and the selection only as its MAC string.
        // onCreate restores both in that form.
        final int count = mMultimediaDeviceListAdapter.getCount();
        final MultimediaDevice selectedDevice = mMultimediaDeviceListAdapter.getSelectedDevice();

        if(selectedDevice != null) {
            outState.putString(MULTIMEDIA_SELECTED_ADDRESS, selectedDevice.getMac());
        }
        if(count > 0) {
            MultimediaDevice[] devices = new MultimediaDevice[count];

            for(int i = 0; i < count; i++) {
                devices[i] = mMultimediaDeviceListAdapter.getItem(i);
            }

            outState.putParcelableArray(MULTIMEDIA_DEVICES_FOUND, devices);
        }

        // save the timer
        outState.putParcelable(MULTIMEDIA_EXECUTION_TIMER_KEY, mExecutionTimer);
    }

    @Override
    protected void onStart() {
        // After onStop has unbound, this binds again. That produces a new onServiceConnected,
        // which re-registers on the bus and starts a new search.
        Log.i(TAG, "onStart");
        super.onStart();

        if(!mBound) {
            final Intent bindIntent = new Intent(this, WebsocketService.class);
            startService(bindIntent);
            bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "OnStop");
        // Unregistering is skipped when no service was ever connected, since registration only
        // happens in onServiceConnected.
        if(mService != null) {
            WebsocketService.getEventBus().unregister(this);
        }
        super.onStop();
        if(mBound) {
            // Unbinds whenever the flag is set, even before the connection completes, so
            // unbindService is not called twice.
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Receives the binder for WebsocketService, and is the point where event handling and the
     * first search begin.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.i("mConnection", "Service Connected");
            // We've bound to WebsocketService, cast the IBinder and get the WebsocketService instance
            WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) service;
            mService = binder.getService();

            // The activity registers before any command is sent, so the events the search produces
            // reach this activity.
            WebsocketService.getEventBus().register(SelectMultimediaDeviceActivity.this);

            // When the service is already connected, the search starts at once. Otherwise the
            // search waits for WebSocketConnect, and mConnecting marks it as pending.
            if(!mService.isConnected()){
                mService.startConnection();
                mConnecting = true;
            }else{searchUsbDevices();}
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays in place, so mBound and mService keep their values and onStop
            // still unbinds.
            Log.i("mConnection", "Service Disconnected");
        }
    };
}
