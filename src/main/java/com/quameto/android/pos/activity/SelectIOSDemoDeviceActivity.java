package com.quameto.android.pos.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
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
import com.quameto.android.pos.adapter.IOSDemoDeviceListAdapter;
import com.quameto.android.pos.model.iosdemo.IOSDemoDevice;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.result.SelectIOSDemoDeviceResult;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketBeginProgressEvent;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketEndProgressEvent;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketIOSDemoEndDiscoverDeviceEvent;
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
 * Lets the user pick an iOSDemo device found through WebsocketService and returns it as a
 * SelectIOSDemoDeviceResult under IOSDEMO_ACTIVITY_RESULT_KEY, or RESULT_CANCELED on cancel.
 */
public class SelectIOSDemoDeviceActivity extends POSActivity {
	/*
	 * Key for the activity result (a SelectIOSDemoDeviceResult)
	 */
	public static final String IOSDEMO_ACTIVITY_RESULT_KEY = "ACTIVITY_RESULT";
	
	// Used to log
	public static final String TAG = LogUtils.makeLogTag(SelectIOSDemoDeviceActivity.class);

	private static final String IOSDEMO_EXECUTION_TIMER_KEY = "EXECUTION_TIMER";
	private static final String IOSDEMO_DEVICES_FOUND = "DEVICES_FOUND";
	private static final String IOSDEMO_SELECTED_ADDRESS = "SELECTED_ADDRESS";
	
	private AlertDialog mDisconnectedDialog;
	// The ListView that contains the iOSDemo devices
	private ListView mListView;
	// The button that confirms the selected iOSDemo device
	private Button mSelectButton;

	// Keeps track of the time to perform the discovery
	private ExecutionTimer mExecutionTimer;
	
	private TextView mNoDevices;
	private TextView mErrorProcessing;
	private TextView mEmptyMessage;
	private Button mSearchAgain;
	
	private WebsocketService mService;
	boolean mBound = false;
	// Set when onServiceConnected had to open the connection. The step it held back then
	// runs on WebSocketConnect.
	private boolean mConnecting;
	
	private MaterialDialog mErrorWebSocket;
	private MaterialDialog mErrorWebBusy;
	private MaterialDialog mErrorWebForbidden;
	private MaterialDialog mErrorWebOccupied;

	// The Adapter for the list containing iOSDemo devices
	private final IOSDemoDeviceListAdapter mIOSDemoDeviceListAdapter = new IOSDemoDeviceListAdapter(this);

	// GoogleAnalytics Tracker Object
	private Tracker mAnalyticsTracker;
	
	private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
			if (view.isEnabled()) {
				// Updates the selected device
				Log.i(TAG, "onItemClick: " + position);
				SelectIOSDemoDeviceActivity.this.mIOSDemoDeviceListAdapter.setSelectedDevice(SelectIOSDemoDeviceActivity.this.mIOSDemoDeviceListAdapter.getItem(position));
				// Enables the select button
				mSelectButton.setEnabled(true);
			}
		}
	};

	// Listens for messages from the adapter
	private final IOSDemoDeviceListAdapter.Callbacks mListAdapterCallbacks = new IOSDemoDeviceListAdapter.Callbacks() {
	};
	
	// Called when the select iOSDemo Device button was clicked
	private final View.OnClickListener mSelectButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stops getting feedback from the execution timer
			mExecutionTimer.stop();
			// Creates the result object
			SelectIOSDemoDeviceResult result = new SelectIOSDemoDeviceResult(mIOSDemoDeviceListAdapter.getSelectedDevice(), 
					mExecutionTimer.getAcumulatedTime(), 
					mIOSDemoDeviceListAdapter.getScanCycleCount(), 
					mIOSDemoDeviceListAdapter.getUniqueDevicesFound());
			// Packages and sets the activity result
			Intent intent = new Intent();
			intent.putExtra(SelectIOSDemoDeviceActivity.IOSDEMO_ACTIVITY_RESULT_KEY, result);
			setResult(RESULT_OK, intent);

			mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("select")
					.setLabel("SelectIOSDemoDevice").build());

			// Finished
			SelectIOSDemoDeviceActivity.this.finish();
		}
	};

	// Called when the cancel button is clicked
	private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SelectIOSDemoDeviceActivity.this.setResult(RESULT_CANCELED);

			mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("cancel")
					.setLabel("SelectIOSDemoDevice").build());

			SelectIOSDemoDeviceActivity.this.finish();
		}
	};

	/**
	 * Any WebSocketError empties the list and shows the error text with the search-again button. A
	 * dialog is shown only when the event carries a message, and only for the four messages
	 * checked at the end. Any other message, or a null event or message, shows just the inline
	 * error.
	 */
	public void onEventMainThread(WebSocketError event) {
		Log.i("onEventMainThread", "WebSocketError");
		mIOSDemoDeviceListAdapter.clear();
		mEmptyMessage.setVisibility(View.GONE);
		mNoDevices.setVisibility(View.GONE);
		mErrorProcessing.setVisibility(View.VISIBLE);
		mSearchAgain.setVisibility(View.VISIBLE);
		if(event != null && event.getMsg() != null){
			// Each of the four error fields is built once and reused. All four are dismissed
			// before one is shown, so at most one of them is up after this handler.
			if(this.mErrorWebSocket != null){
				this.mErrorWebSocket.dismiss();
			} // ENDIF
			if(this.mErrorWebSocket == null){
				this.mErrorWebSocket = new MaterialDialog.Builder(SelectIOSDemoDeviceActivity.this)
	 			 				.title(R.string.kkb_disconnected_title)
	 			 				.content(R.string.kkb_disconnected_message)
	 			 				.positiveText(R.string.ok)
	 			 				.positiveColorRes(R.color.CP_Blue)
	 			 				.onPositive(new MaterialDialog.SingleButtonCallback(){
														
																@Override
																public void onClick(MaterialDialog dialog, DialogAction which) {																							
																}
														})
	 			 				.build();	
			} // ENDIF
			
			if(this.mErrorWebBusy != null){
				this.mErrorWebBusy.dismiss();
			} // ENDIF
			if(this.mErrorWebBusy == null){
				this.mErrorWebBusy = new MaterialDialog.Builder(SelectIOSDemoDeviceActivity.this)
	 			 				.title(R.string.busy_error)
	 			 				.content(R.string.busy_error_message)
	 			 				.positiveText(R.string.ok)
	 			 				.positiveColorRes(R.color.CP_Blue)
	 			 				.onPositive(new MaterialDialog.SingleButtonCallback(){
														
																@Override
																public void onClick(MaterialDialog dialog, DialogAction which) {																							
																}
														})
	 			 				.build();	
			} // ENDIF
			
			if(this.mErrorWebForbidden != null){
				this.mErrorWebForbidden.dismiss();
			} // ENDIF
			if(this.mErrorWebForbidden == null){
				this.mErrorWebForbidden = new MaterialDialog.Builder(SelectIOSDemoDeviceActivity.this)
	 			 				.title(R.string.forbidden_error)
	 			 				.content(R.string.forbidden_error_message)
	 			 				.positiveText(R.string.ok)
	 			 				.positiveColorRes(R.color.CP_Blue)
	 			 				.onPositive(new MaterialDialog.SingleButtonCallback(){
														
																// Forbidden and not-available errors close the
																// activity when acknowledged; the other two leave it
																// open.
																@Override
																public void onClick(MaterialDialog dialog, DialogAction which) {																							
																	SelectIOSDemoDeviceActivity.this.finish();
																}
														})
	 			 				.build();	
			} // ENDIF
			
			if(this.mErrorWebOccupied != null){
				this.mErrorWebOccupied.dismiss();
			} // ENDIF
			if(this.mErrorWebOccupied == null){
				this.mErrorWebOccupied = new MaterialDialog.Builder(SelectIOSDemoDeviceActivity.this)
	 			 				.title(R.string.occupied_error)
	 			 				.content(R.string.occupied_error_message)
	 			 				.positiveText(R.string.ok)
	 			 				.positiveColorRes(R.color.CP_Blue)
	 			 				.onPositive(new MaterialDialog.SingleButtonCallback(){
														
																@Override
																public void onClick(MaterialDialog dialog, DialogAction which) {																							
																	SelectIOSDemoDeviceActivity.this.finish();
																}
														})
	 			 				.build();	
			} // ENDIF
			
			// "conn" and "nobox" share one title and message, the same texts used by the
			// disconnect dialog.
			if(event.getMsg().equals("conn") || event.getMsg().equals("nobox")){
				this.mErrorWebSocket.show();
			}else if(event.getMsg().equals("busy")){
				this.mErrorWebBusy.show();
			} else if(event.getMsg().equals("forbidden")){
				this.mErrorWebForbidden.show();
			} else if(event.getMsg().equals("not_available")){
				this.mErrorWebOccupied.show();
			} // ENDIF
		} // ENDIF
	}

	public void onEventMainThread(WebSocketEndProgressEvent event) {
		Log.i("onEventMainThread", "WebSocketEndProgressEvent");
	}

	/**
	 * Rebuilds the list from one discovery result. The list is re-enabled here because
	 * searchIOSDemoDevices disables it.
	 */
	public void onEventMainThread(WebSocketIOSDemoEndDiscoverDeviceEvent eventIOSDemo) {
		Log.i("onEventMainThread", "WebSocketIOSDemoEndDiscoverDeviceEvent");
		mListView.setEnabled(true);
		List<IOSDemoDevice> idevices = eventIOSDemo.getIdevices();

		// Clears all data from the associated adapter
		mIOSDemoDeviceListAdapter.clear();
		mSearchAgain.setVisibility(View.VISIBLE);
		// Adds the new devices to the list
		if (idevices.size() == 0) {
			// Updates the user
			this.mEmptyMessage.setVisibility(View.GONE);
			this.mNoDevices.setVisibility(View.VISIBLE);
			this.mErrorProcessing.setVisibility(View.GONE);
		}else{
		
			// Id and Mac are both copied from device_id. That makes the saved selection, which is
			// matched by Mac in onCreate, effectively keyed by device_id.
			for (IOSDemoDevice devices : idevices) {
				// Sets the Id
				devices.setId(devices.getDevice_id());
				// Sets the Mac Address of the iOS device
				devices.setMac(devices.getDevice_id());
				
				devices.setModel_number(devices.getModel_number());
				Log.i(TAG, "MD_Number:" + devices.getModel_number());
				
				// A null Imei, or one containing either lockdown error marker, is shown as "-".
				// For example "lockdown_error (-3)" becomes "-", and a plain number is kept.
				devices.setImei((devices.getImei() != null && devices.getImei().indexOf("lockdown_error") == -1 && devices.getImei().indexOf("!lockdownd_get_value_error") == -1)?devices.getImei():"-");
				
				// Sets Active state
				if(devices.getName().equals("APPLE@recovery")){
					if(devices.isValid()){
						devices.setActive(true);
					
					} else {
						devices.setActive(false);
					}
				} else {
					if(devices.getName().equals("-")){			
					devices.setActive(false);
					} else {
					devices.setActive(true);
					}
				}
				  
				((POSApplication) this.getApplication()).getState().getIOSDemoDevicesObj().addDevice(devices);
				this.mIOSDemoDeviceListAdapter.addDevice(devices);
			}
			
		}
	}

	public void onEventMainThread(WebSocketBeginProgressEvent event) {
		Log.i("onEventMainThread", "WebSocketBeginProgressEvent");
		mEmptyMessage.setVisibility(View.VISIBLE);
		mIOSDemoDeviceListAdapter.clear();
		mNoDevices.setVisibility(View.GONE);
		mErrorProcessing.setVisibility(View.GONE);
		mSearchAgain.setVisibility(View.GONE);
	}

	public void onEventMainThread(WebSocketStartCompletionEndEvent event) {
		Log.i("onEventMainThread", "WebSocketStartCompletionEndEvent");
		mListView.setEnabled(true);
		// Shows the no-devices text only when nothing has been added since the last clear. An
		// already filled list is left as it is.
		if (mIOSDemoDeviceListAdapter.getCount() == 0) {
			this.mEmptyMessage.setVisibility(View.GONE);
			this.mNoDevices.setVisibility(View.VISIBLE);
			this.mErrorProcessing.setVisibility(View.GONE);
		}
		mSearchAgain.setVisibility(View.VISIBLE);
	}
	
	public void onEventMainThread(WebSocketStartCompletionEvent event) {
		Log.i("onEventMainThread", "WebSocketStartCompletionEvent");
	}

	/**
	 * A null value is handled like a WebSocketError but without a dialog. A non-null value is
	 * handed to the service to parse, and any exception from that is printed and swallowed, so the
	 * screen keeps its current state.
	 */
	public void onEventMainThread(WebSocketStartCompletionResultEvent event) {
		Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent");
		mListView.setEnabled(true);
		final String resulMessage = event.getValue();
		try {
			if(resulMessage != null){
				mService.parseCompletionResponse(resulMessage);
			}else{
				Log.i("onEventMainThread", "WebSocketError");
				mIOSDemoDeviceListAdapter.clear();
				mEmptyMessage.setVisibility(View.GONE);
				mNoDevices.setVisibility(View.GONE);
				mErrorProcessing.setVisibility(View.VISIBLE);
				mSearchAgain.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onEventMainThread(WebSocketProgressMessageEvent event) {
		Log.i("onEventMainThread", "WebSocketProgressMessageEvent");
	}

	public void onEventMainThread(WebSocketDisconnect disconnect) {

		// The dialog is created once and shown only when it is not already showing, so repeated
		// disconnect events never stack it. OK closes the activity.
		if(this.mDisconnectedDialog == null){
			this.mDisconnectedDialog = new AlertDialog.Builder(this)
			        .setTitle(R.string.kkb_disconnected_title)
			        .setMessage(R.string.kkb_disconnected_message)
			        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) { 
			            	SelectIOSDemoDeviceActivity.this.finish();
			            }        
			        })
			         .create();
		}
		if(this.mDisconnectedDialog.isShowing() == false){
			this.mDisconnectedDialog.show();
		}
		
	}

	public void onEventMainThread(WebSocketConnect event) {
		if (mConnecting) {
			mConnecting = false;
			searchIOSDemoDevices();
		}
	}

	/**
	 * Tries to start a scan.
	 */
	private void searchIOSDemoDevices() {
		// The list stays disabled until a discovery-end, completion-end or completion-result event
		// re-enables it. mService must be set, because the message is sent through it.
		mListView.setEnabled(false);
		this.mEmptyMessage.setVisibility(View.VISIBLE);
		mIOSDemoDeviceListAdapter.clear();
		mNoDevices.setVisibility(View.GONE);
		mErrorProcessing.setVisibility(View.GONE);
		mSearchAgain.setVisibility(View.GONE);
		
		Message request = new Message();
		request.setType("COM");
		request.setName("IOSDEMO_SEARCH");
		request.setCl("IOSDemoManagement");
		request.setNamespace("urn:www.mat.com");
		request.setClient("CAJITAclient");
		mService.sendMessage(request);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("back")
				.setLabel("SelectIOSDemoDevice").build());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requests the indeterminate progress indicator in the actionbar
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_select_multimedia_device);

		// Initializes the ListView behavior
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(mItemClickListener);
		mListView.setItemsCanFocus(false);

		// Sets the empty view.
		mListView.setEmptyView(findViewById(R.id.empty_message));

		// Sets the title based on the type of discovery process
		this.setTitle(R.string.title_activity_select_iosdemo_device_source);

		// Starts the list at the "searching"
		mListView.setAdapter(mIOSDemoDeviceListAdapter);
		// Gets a reference to the "select" button
		mSelectButton = (Button) findViewById(R.id.select_button);
		// Sets the callback for the select button
		mSelectButton.setOnClickListener(mSelectButtonClickListener);

		// Sets the callback for the cancel button
		((Button) findViewById(R.id.cancel_button)).setOnClickListener(mCancelButtonClickListener);

		// Sets the list adapter callbacks
		mIOSDemoDeviceListAdapter.setCallbacks(mListAdapterCallbacks);
		
		mNoDevices = (TextView) findViewById(R.id.no_results_message);
		mErrorProcessing= (TextView) findViewById(R.id.error_processing);
		mSearchAgain = (Button) findViewById(R.id.searchAgainButton);
		mEmptyMessage = (TextView) findViewById(R.id.empty_message);
		mIOSDemoDeviceListAdapter.clear();
		this.mEmptyMessage.setVisibility(View.VISIBLE);
		mIOSDemoDeviceListAdapter.clear();
		mNoDevices.setVisibility(View.GONE);
		mErrorProcessing.setVisibility(View.GONE);
		mSearchAgain.setVisibility(View.GONE);
		mSearchAgain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SelectIOSDemoDeviceActivity.this.mEmptyMessage.setVisibility(View.VISIBLE);
				mIOSDemoDeviceListAdapter.clear();
				mIOSDemoDeviceListAdapter.setSelectedDevice(null);
				mSelectButton.setEnabled(false);
				mNoDevices.setVisibility(View.GONE);
				mErrorProcessing.setVisibility(View.GONE);
				mSearchAgain.setVisibility(View.GONE);
				searchIOSDemoDevices();
			}
		});
		
		// Sets up the execution timer
		if (savedInstanceState == null) {
			// Creates a new timer with 0 duration
			mExecutionTimer = new ExecutionTimer();
		} else {
			// Get data from saved instance state
			mExecutionTimer = (ExecutionTimer) savedInstanceState.getParcelable(IOSDEMO_EXECUTION_TIMER_KEY);
			// Saved devices are re-added and the selection is restored by Mac. If several devices
			// share that Mac, the last one in the array becomes selected. Either key may be
			// absent, because onSaveInstanceState writes them only when there is data.
			Parcelable[] savedDevices = savedInstanceState.getParcelableArray(IOSDEMO_DEVICES_FOUND);
			IOSDemoDevice[] devices = (savedDevices == null) ? null : Arrays.copyOf(savedDevices, savedDevices.length, IOSDemoDevice[].class);
			String selectedAddress = savedInstanceState.getString(IOSDEMO_SELECTED_ADDRESS);
			IOSDemoDevice selectedIOSDemoDevice = null;


			if (devices != null) {
				// Adds all saved items to the list adapter
				for (int i = 0; i < devices.length; i++) {
					this.mIOSDemoDeviceListAdapter.addDevice(devices[i]);
					if ((selectedAddress != null) && (devices[i].getMac() != null) && (devices[i].getMac().equals(selectedAddress))) {
						selectedIOSDemoDevice = devices[i];
					}
				}
			}
			// If there is a selected item, select it
			if (selectedIOSDemoDevice != null) {
				this.mIOSDemoDeviceListAdapter.setSelectedDevice(selectedIOSDemoDevice);
			}
		}

		//Actions for Service Connection
		Intent intent = null;
		// The service is started as well as bound, so it keeps running after this activity unbinds
		// in onStop.
		intent = new Intent(this, WebsocketService.class);
		startService(intent);
		bindService(intent, mConnection, BIND_AUTO_CREATE);
		mBound = true;
		
		
		
		mAnalyticsTracker = ((POSApplication) getApplication()).getTracker();
	}
	
	private ServiceConnection mConnection = new ServiceConnection() { 
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
        	Log.i("mConnection", "Service Connected");
            // Casts the IBinder and gets the WebsocketService instance
            WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) service;
            mService = binder.getService();
            // The activity receives the bus events only from this point, once mService is set. If
            // the service is already connected, the search starts right away; otherwise only the
            // connection is started and no search is sent from here.
            WebsocketService.getEventBus().register(SelectIOSDemoDeviceActivity.this);
            if (mService.isConnected() == false) {
            	mService.startConnection();
            	mConnecting = true;
            } else {
            	searchIOSDemoDevices();
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName arg0) {
        	// Clearing the flag keeps onStop from unbinding a connection the system has already
        	// dropped.
        	mBound = false;
        }
    };

	@Override
	protected void onRestart() {
		super.onRestart();
		if (!mBound) {
			bindService(new Intent(this, WebsocketService.class), mConnection, BIND_AUTO_CREATE);
			mBound = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops getting feedback from the timer
		mExecutionTimer.stop();
		mIOSDemoDeviceListAdapter.stopScanning();
		// Stops the progress bar in the actionbar
		this.setProgressBarIndeterminateVisibility(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts getting feedback from the timer
		mExecutionTimer.start();
		// Enables or disables the select button based on if there is a selected device
		this.mSelectButton.setEnabled(mIOSDemoDeviceListAdapter.getSelectedDevice() != null);
		// Starts scanning for devices
		this.mIOSDemoDeviceListAdapter.startScanning();
		// Starts the progress bar in the actionbar
		this.setProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Gets everything related to the adapter (all devices, selected device)
		// Gets the total of items in the adapter.
		int itemCount = this.mIOSDemoDeviceListAdapter.getCount();
		// Gets the selected device
		IOSDemoDevice selectedDevice = this.mIOSDemoDeviceListAdapter.getSelectedDevice();

		// Saves the MAC address of the selected Device (if there is one)
		if (selectedDevice != null) {
			// Only the Mac is saved for the selection. onCreate finds the device again by
			// comparing each restored device's Mac to it.
			outState.putString(SelectIOSDemoDeviceActivity.IOSDEMO_SELECTED_ADDRESS, selectedDevice.getMac());
		}
		// Adds all elements in the adapter to the saved state
		if (itemCount > 0) {
			// Array that stores the devices in the adapter
			IOSDemoDevice[] devices = new IOSDemoDevice[itemCount];
			// Puts the items in the array
			for (int i = 0; i < itemCount; i++) {
				devices[i] = this.mIOSDemoDeviceListAdapter.getItem(i);
			}
			// Saves the full array of devices (as a parcelable array)
			outState.putParcelableArray(SelectIOSDemoDeviceActivity.IOSDEMO_DEVICES_FOUND, devices);
		}

		outState.putParcelable(SelectIOSDemoDeviceActivity.IOSDEMO_EXECUTION_TIMER_KEY, this.mExecutionTimer);
	}

	@Override
	protected void onStop() {
		// The bus is given this activity through v only when mService is set, which is the same
		// condition under which q was reached in onServiceConnected. This happens before
		// super.onStop.
		if(mService != null){
			WebsocketService.getEventBus().unregister(this);
		}
		super.onStop();
		// Unbinds only while mBound is true, so a disconnect reported by the system or a
		// second onStop does not unbind twice.
		if(mBound){
			unbindService(mConnection);
			mBound = false;
		}
	}
}
