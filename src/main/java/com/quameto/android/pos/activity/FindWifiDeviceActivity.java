/*
 * Lets the user pick a Wi-Fi Direct peer from a live scan and returns it to the caller as a
 * result. onCreate restores any saved list and selection, loads the device list held in the
 * application state, then starts and binds the WifiDirectService. When the binder arrives, the
 * activity subscribes to the service's event bus and starts scanning. Scan-update events refresh
 * the adapter from the application state, and scan-end events show the empty message or the
 * search-again button. A timer runs between onResume and onPause, and its accumulated time goes
 * into the result built when Select is pressed.
 */
package com.quameto.android.pos.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSActivity;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.adapter.WifiDeviceListAdapter;
import com.quameto.android.pos.result.SelectWifiDeviceResult;
import com.quameto.android.pos.service.WifiDirectService;
import com.quameto.android.pos.service.data.WifiDirectErrorEvent;
import com.quameto.android.pos.service.data.WifiDirectScanBeginEvent;
import com.quameto.android.pos.service.data.WifiDirectScanEndEvent;
import com.quameto.android.pos.service.data.WifiDirectScanUpdateEvent;
import com.quameto.android.pos.utils.ExecutionTimer;
import com.quameto.android.pos.utils.LogUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Arrays;

public class FindWifiDeviceActivity extends POSActivity {

    public static final String TAG = LogUtils.makeLogTag(FindWifiDeviceActivity.class);

	/**
	 * Extra key under which the Select handler stores the SelectWifiDeviceResult in the result
	 * Intent.
	 */
	public static final String ACTIVITY_RESULT_KEY = "ACTIVITY_RESULT";

	private static final String DEVICES_FOUND = "DEVICES_FOUND";
	private static final String EXECUTION_TIMER_KEY = "EXECUTION_TIMER";
	private static final String SELECTED_ADDRESS = "SELECTED_ADDRESS";

	/**
	 * Read from both the launching Intent and the saved state to decide whether the adapter lists
	 * target devices; when it is true in the Intent, the title also changes.
	 */
	public static final String WIFI_TARGET_SEARCH = "WIFI_TARGET_SEARCH";

	private WifiDeviceListAdapter mWifiDeviceListAdapter;
	private ExecutionTimer mExecutionTimer;
	private Button mSelectButton;
    private Button mSearchAgainButton;
	private Tracker mAnalyticsTracker;
    private MaterialDialog mErrorNotStarted;
    private TextView mNoDevices, mEmptyMessage;

    MenuItem mProgress;

	// This is the Service
    private WifiDirectService mService;
    /**
     * Set true as soon as bindService is requested in onCreate, not when the connection arrives,
     * so mService can still be null while this is true.
     */
    boolean mBound = false;

	private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// The Select button is enabled only here, after a row is chosen; mListAdapterCallbacks
			// turns it off again when the adapter reports that the chosen device has disappeared.
			mWifiDeviceListAdapter.setSelectedDevice(mWifiDeviceListAdapter.getItem(position));
			mSelectButton.setEnabled(true);
		}
	};

	private final WifiDeviceListAdapter.Callbacks mListAdapterCallbacks = new WifiDeviceListAdapter.Callbacks() {
		@Override
		public void onSelectedDeviceGoingAway(WifiP2pDevice selectedDevice) {
			mSelectButton.setEnabled(false);
		}
	};

	private final View.OnClickListener mSelectButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stopping first freezes the accumulated time so the value in the result covers only
			// the time the screen was in the foreground up to this press.
			mExecutionTimer.stop();

			// The result carries the chosen device, the foreground time, the adapter's scan cycle
			// count and the number of devices currently listed.
			SelectWifiDeviceResult results = new SelectWifiDeviceResult(
				mWifiDeviceListAdapter.getSelectedDevice(),
				mExecutionTimer.getAcumulatedTime(),
				mWifiDeviceListAdapter.getScanCycleCount(),
				mWifiDeviceListAdapter.getCount()
			);
			Intent data = new Intent();
			data.putExtra(ACTIVITY_RESULT_KEY, results);
			setResult(Activity.RESULT_OK, data);

			mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("select").setLabel("SelectDevice").build());

			finish();
		}
	};

	private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setResult(Activity.RESULT_CANCELED);
			mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("cancel").setLabel("SelectDevice").build());
			finish();
		}
	};

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the service, cast the IBinder and get the service instance
            Log.i("mConnection", "Service Connected");

            WifiDirectService.WifiDirectServiceBinder binder = (WifiDirectService.WifiDirectServiceBinder) service;
            mService = binder.getService();
            // Sticky events already held by the bus are dropped before this activity subscribes.
            WifiDirectService.getEventBus().removeAllStickyEvents();

            // For robustness sake
            if ( !WifiDirectService.getEventBus().isRegistered(FindWifiDeviceActivity.this) ) {
                Log.i("EVENT_BUS","Register");
                WifiDirectService.getEventBus().register(FindWifiDeviceActivity.this);
            }

            // This is the first point at which mService is non-null, so the scan that onResume
            // could not start begins here.
            startScanningLogic();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag makes startScanningLogic and onPause skip the service until a new
            // connection arrives.
            mBound = false;
        }
    };

    /**
     * Handler methods named onEventMainThread are delivered by the event bus on the main thread,
     * so they can update views directly.
     */
    public void onEventMainThread(WifiDirectErrorEvent we) {
        Log.i("onEventMainThread", "WifiDirectErrorEvent: " + we.getType() + " : " + we.getMsg() );
        displayErrorProcessing(we.getType(), we.getMsg());
    }

    public void onEventMainThread(WifiDirectScanBeginEvent en) {
        Log.i("onEventMainThread", "WebSocketEndProgressEvent" );
    }

    public void onEventMainThread(WifiDirectScanEndEvent en) {
        Log.i("onEventMainThread", "WifiDirectScanEndEvent" );
        // The no-devices message replaces the searching message only when the scan ended with an
        // empty adapter; otherwise both messages are left as they are.
        if ( mWifiDeviceListAdapter.getCount() == 0) {
            mNoDevices.setVisibility(View.VISIBLE);
            mEmptyMessage.setVisibility(View.GONE);
        }
        setProgressBarIndeterminateVisibility(false);
        if ( mProgress != null ) {
            mProgress.setVisible(false);
        }
        mSearchAgainButton.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(WifiDirectScanUpdateEvent e) {
        Log.i("onEventMainThread", "WifiDirectScanUpdateEvent" );
        // The adapter is refilled from the device list kept in the application state rather than
        // from data carried by the event.
        mWifiDeviceListAdapter.setDevices(((POSApplication)getApplication()).getState().getWifiDirectDevicesObj());
    }

    private void displayErrorProcessing(String type, String msg) {
        Log.i(TAG, "displayErrorProcessing: " + type + " : " + msg );
        // Only the P2P/NOT_STARTED pair opens a dialog; any other type and message are only
        // logged.
        if ( type.equals("P2P") && msg.equals("NOT_STARTED")) {
            if ( mErrorNotStarted == null ) {
                // The dialog is built once and reused, so repeated errors show the same instance,
                // and the isShowing check below stops it from opening twice.
                mErrorNotStarted =
                    new MaterialDialog.Builder(this)
                        .title(R.string.not_started_p2p_title)
                        .content(R.string.not_started_p2p_content)
                        .positiveText(R.string.ok)
                        .cancelable(false)
                        .autoDismiss(false)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction button) {
                                // autoDismiss is off and the dialog cannot be cancelled, so this
                                // button is the only way out, and it closes the activity as well
                                // as the dialog.
                                dialog.dismiss();
                                // Close this activity
                                FindWifiDeviceActivity.this.finish();
                            }
                        })
                        .build();
            }

            if ( !mErrorNotStarted.isShowing() ) {
                mErrorNotStarted.show();
            }
        }
    }

    private void startScanningLogic() {
        // Both checks are needed because mBound becomes true before the binder arrives; for
        // example, the onResume that follows onCreate takes the else branch and shows the
        // search-again button until onServiceConnected calls this method again.
        if ( ( mBound ) && ( mService != null) ) {
            // Start searching unless the service is already discovering
            if ( !mService.isDiscovering() ) {
                mService.startScanning();
            }
            mNoDevices.setVisibility(View.GONE);
            mEmptyMessage.setVisibility(View.VISIBLE);
            setProgressBarIndeterminateVisibility(true);
            mSearchAgainButton.setVisibility(View.GONE);
            if ( mProgress != null ) {
                mProgress.setVisible(true);
            }
        } else {
            setProgressBarIndeterminateVisibility(false);
            if ( mProgress != null ) {
                mProgress.setVisible(false);
            }
            mSearchAgainButton.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("back").setLabel("SelectDevice").build());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_wifi_device);

		mWifiDeviceListAdapter = new WifiDeviceListAdapter(this);

		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(mItemClickListener);
		listView.setItemsCanFocus(false);
		listView.setEmptyView(findViewById(R.id.empty_message));
		listView.setAdapter(mWifiDeviceListAdapter);
		mSelectButton = (Button)findViewById(R.id.select_button);
		mSelectButton.setOnClickListener(mSelectButtonClickListener);
        mSearchAgainButton = (Button)findViewById(R.id.searchAgainButton);

		Button cancelButton = (Button)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(mCancelButtonClickListener);

		mWifiDeviceListAdapter.setCallbacks(mListAdapterCallbacks);

        mNoDevices = (TextView) findViewById(R.id.no_results_wd_message);
        mEmptyMessage = (TextView) findViewById(R.id.empty_message);

        mSearchAgainButton.setVisibility(View.GONE);
        mSearchAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startScanningLogic runs synchronously, so the button is disabled only for the
                // length of that call.
                v.setEnabled(false);
                mSearchAgainButton.setVisibility(View.GONE);
                startScanningLogic();
                v.setEnabled(true);
            }
        });

		Log.i("SMDA.onCreate", "" + savedInstanceState);
		// Determine if the search is for a target device or for a relay device
		mWifiDeviceListAdapter.setmTarget(false);				// Default
		// The saved value can set the target flag, but the Intent block below overrides it
		// whenever an Intent is present; for example, saved true with an Intent that has no extra
		// ends as false.
		if ( savedInstanceState != null ) {
			Log.i("SMDA.onCreate", "2: " + savedInstanceState.containsKey(WIFI_TARGET_SEARCH));
			if ( savedInstanceState.containsKey(WIFI_TARGET_SEARCH) ) {
				boolean target = savedInstanceState.getBoolean(WIFI_TARGET_SEARCH, false);
				Log.i("SMDA.onCreate", "3: " + target);
				mWifiDeviceListAdapter.setmTarget(target);
			}
		}

		Intent i = getIntent();
		Log.i("SMDA.onCreate", "4: " + i);
		if ( i != null ) {
			// A missing extra defaults to false, which searches for relay devices.
			boolean target = i.getBooleanExtra(WIFI_TARGET_SEARCH, false);
			if ( target ) {
				this.setTitle(R.string.title_activity_select_wifi_device_target);
			}
			Log.i("SMDA.onCreate", "3: " + target);
			mWifiDeviceListAdapter.setmTarget(target);
		}

		if ( savedInstanceState == null ) {
			mExecutionTimer = new ExecutionTimer();
		} else {
			// A restored activity keeps its earlier timer, so time spent before a rotation still
			// counts toward the result.
			mExecutionTimer = savedInstanceState.getParcelable(EXECUTION_TIMER_KEY);
			Parcelable[] parcelablesFound = savedInstanceState.getParcelableArray(DEVICES_FOUND);
			// getParcelableArray returns Parcelable[], so the elements are copied into a
			// WifiP2pDevice[]; onSaveInstanceState writes this key only when the list was
			// non-empty, which leaves devices null otherwise.
			WifiP2pDevice[] devices = parcelablesFound == null ? null : Arrays.copyOf(parcelablesFound, parcelablesFound.length, WifiP2pDevice[].class);
			String selectedDeviceAddress = savedInstanceState.getString(SELECTED_ADDRESS);
			WifiP2pDevice selectedDevice = null;
			if ( devices != null ) {
				for ( int i1=0 ; i1 < devices.length ; i1++ ) {
					mWifiDeviceListAdapter.addDevice(devices[i1]);
					if ( selectedDeviceAddress != null ) {
						String deviceAddress = devices[i1].deviceAddress;
						if ( deviceAddress != null ) {
							// The selection is matched by device address; if two saved devices
							// share an address, the later one becomes the selection.
							if ( deviceAddress.equals(selectedDeviceAddress) ) {
								selectedDevice = devices[i1];
							}
						}
					}
				}
			}
			if ( selectedDevice != null ) {
				mWifiDeviceListAdapter.setSelectedDevice(selectedDevice);
			}
		}

		mAnalyticsTracker = ((POSApplication)getApplication()).getTracker();

        // After any restored devices have been added, the adapter also receives the
        // application-state list, so devices found before this screen opened are shown at once.
        mWifiDeviceListAdapter.setDevices(((POSApplication)getApplication()).getState().getWifiDirectDevicesObj());
        // With devices present, both messages are hidden; with none, the searching message is
        // shown until a scan ends empty.
        if ( mWifiDeviceListAdapter.getCount() > 0 ) {
            mEmptyMessage.setVisibility(View.GONE);
            mNoDevices.setVisibility(View.GONE);
        } else {
            mEmptyMessage.setVisibility(View.VISIBLE);
            mNoDevices.setVisibility(View.GONE);
        }

        Intent i1=new Intent(this, WifiDirectService.class);
        // Starting the service as well as binding it lets it keep running independently of this
        // binding.
        startService(i1);
        Log.i("EVENT_BUS","Bind");
        bindService(i1, mConnection, Context.BIND_AUTO_CREATE);
        mBound=true;

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bind requested in onCreate is always released here, whether or not the connection
        // arrived.
        if ( WifiDirectService.getEventBus().isRegistered(this) ) {
            WifiDirectService.getEventBus().unregister(this);
        }
        Log.i("EVENT_BUS", "Unbind");
        unbindService(mConnection);
        mBound = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
        // Returning false leaves menu items, including the progress item, with no action of their
        // own here.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the timer here and resuming it in onResume makes the accumulated time count only
        // foreground time.
        mExecutionTimer.stop();
        // Scanning stops only when a service instance is connected; before that, there is no
        // running scan to stop.
        if ( mBound ) {
            if ( mService != null ) {
                mService.stopScanning();
                setProgressBarIndeterminateVisibility(false);
                if ( mProgress != null ) {
                    mProgress.setVisible(false);
                }
            }
        }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The progress item is captured here, so it stays null until the menu is first prepared,
        // which is why every use of it is null-checked.
        mProgress = menu.findItem(R.id.menu_progress);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		mExecutionTimer.start();

		// The disabled flag isn't reliably set, so sync it with the current selection
		mSelectButton.setEnabled(mWifiDeviceListAdapter.getSelectedDevice() != null);

        // Start searching
        startScanningLogic();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		int count = mWifiDeviceListAdapter.getCount();
		WifiP2pDevice selectedDevice = mWifiDeviceListAdapter.getSelectedDevice();

		// Only the address of the selection is saved, and onCreate finds the device again by
		// comparing addresses in the saved list.
		if ( selectedDevice != null ) {
			outState.putString(SELECTED_ADDRESS, selectedDevice.deviceAddress);
		}

		if ( count > 0 ) {
			WifiP2pDevice[] devices = new WifiP2pDevice[count];

			// The adapter's current items are copied in display order so that onCreate can add
			// them back in the same order.
			for (int i = 0; i < count; i += 1) {
				devices[i] = mWifiDeviceListAdapter.getItem(i);
			}

			outState.putParcelableArray(DEVICES_FOUND, devices);
		}

		// The timer is saved with the time it has accumulated so far, since onPause has already
		// stopped it.
		outState.putParcelable(EXECUTION_TIMER_KEY, mExecutionTimer);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
