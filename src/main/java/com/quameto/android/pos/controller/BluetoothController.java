/*
 * Runs repeated Bluetooth discovery and reports devices to a Listener as found, updated or gone.
 * start checks permissions, may open location settings or enable the adapter, and registers one
 * receiver whose intent actions are routed through mHandlerMap to the handler classes. Each
 * discovery pass records named devices in mDevicesScanning. When a pass finishes, entries of
 * mDevicesFound not seen in it are reported gone, the pass record is cleared and discovery starts
 * again, so passes repeat until stop. setListener must be called before events arrive, because the
 * handlers call mListener directly.
 */
package com.quameto.android.pos.controller;

import static com.quameto.android.pos.utils.LogUtils.LOGD;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.quameto.android.pos.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import androidx.core.app.ActivityCompat;

/**
 * Lint's MissingPermission check is turned off for the whole class; permission state is checked at
 * run time by checkGetBluetoothPermission in start.
 */
@SuppressLint("MissingPermission")
public class BluetoothController {

    private static final String TAG = LogUtils.makeLogTag(BluetoothController.class);
    /**
     * Request codes passed to startActivityForResult and requestPermissions, so the host Activity
     * can tell the two results apart in its callbacks.
     */
    public static final int ENABLE_GPS_REQUEST = 10289;
    public static final int PERMISSIONS_REQUEST_BLUETOOTH = 10288;

    /**
     * One handler per intent action. device is the EXTRA_DEVICE extra, which is null for
     * adapter-level actions such as state changes.
     */
    private interface InternalHandler {
        void handle(Context context, Intent intent, BluetoothDevice device);
    }

    public interface Listener {
        void onDeviceFound(BluetoothDevice device);
        void onDeviceUpdate(BluetoothDevice device);
        void onDeviceGone(BluetoothDevice device);
        void onError(Exception ex);
        void onScanStart();
        void onScanRestart(int cycleCount);
    }

    /**
     * A listener that only logs. setListener(null) installs it, so handlers can call mListener
     * without null checks once setListener has run.
     */
    private static Listener mDummyListener = new Listener() {
        @Override
        public void onDeviceFound(BluetoothDevice device) {
            LOGD("DummyListener", String.format("onDeviceFound(%s)", device.toString()));
        }

        @Override
        public void onDeviceUpdate(BluetoothDevice device) {
            LOGD("DummyListener", String.format("onDeviceUpdate(%s)", device.toString()));
        }

        @Override
        public void onDeviceGone(BluetoothDevice device) {
            LOGD("DummyListener", String.format("onDeviceGone(%s)", device.toString()));
        }

        @Override
        public void onError(Exception ex) {
            LOGD("DummyListener", String.format("onError(%s)", ex.toString()));
        }

        @Override
        public void onScanStart() {
            LOGD("DummyListener", "onScanStart()");
        }

        @Override
        public void onScanRestart(int cycleCount) {
            LOGD("DummyListener", String.format("onScanRestart(%d)", cycleCount));
        }
    };

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("onReceiveaaa", "intent: " + intent);
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Actions with no entry in the map are ignored. The filter holds only mapped actions,
            // so in normal use every delivered action has a handler.
            InternalHandler handler = mHandlerMap.get(action);
            if (handler != null) {
                handler.handle(context, intent, device);
            }
        }
    };

    /**
     * Devices already reported through onDeviceFound, keyed by address. Entries stay across passes
     * and across stop and start, and are removed only when a pass ends without seeing them.
     */
    private final HashMap<String, BluetoothDevice> mDevicesFound;
    /**
     * Devices seen during the current pass, keyed by address. It is cleared at the end of each
     * pass and by start.
     */
    private final HashMap<String, BluetoothDevice> mDevicesScanning;
    private final IntentFilter mAdapterIntentFilter;
    private final HashMap<String, InternalHandler> mHandlerMap;
    private BluetoothAdapter mBluetoothAdapter;

    private Listener mListener;
    private Context mContext;

    /**
     * Number of completed passes since the last start. 0 makes the next DISCOVERY_STARTED call
     * onScanStart; any higher value calls onScanRestart with that count.
     */
    private int mScanCycleCount;
    /**
     * Prevents registering the receiver twice, and prevents unregistering one that is not
     * registered, which Context.unregisterReceiver rejects with IllegalArgumentException.
     */
    private boolean mIsRegistered;

    public BluetoothController(Context context) {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandlerMap = new HashMap<>();

        mDevicesFound = new HashMap<>();
        mDevicesScanning = new HashMap<>();

        mAdapterIntentFilter = new IntentFilter();
        mIsRegistered = false;

        addInternalHandler(BluetoothAdapter.ACTION_STATE_CHANGED, new StateChangeHandler());

        // DISCOVERY_STARTED and DISCOVERY_FINISHED share one DiscoveryHandler, which branches on
        // the action.
        InternalHandler discoveryHandler = new DiscoveryHandler();
        addInternalHandler(BluetoothAdapter.ACTION_DISCOVERY_STARTED, discoveryHandler);
        addInternalHandler(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, discoveryHandler);
        addInternalHandler(BluetoothDevice.ACTION_NAME_CHANGED, new NameChangedHandler());
        addInternalHandler(BluetoothDevice.ACTION_FOUND, new DeviceFoundHandler());
    }

    /**
     * Keeps the map and the filter in step, so each action is both routed and subscribed. The
     * filter is read when the receiver is registered, so handlers must be added before that.
     */
    private void addInternalHandler(String action, InternalHandler handler) {
        mHandlerMap.put(action, handler);
        mAdapterIntentFilter.addAction(action);
    }

    /**
     * Returns true only when all four conditions hold. On API 31 and up, both BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT are needed. On API 29 and up, either fine or coarse location is enough.
     * Below those levels, those checks count as granted. BLUETOOTH and BLUETOOTH_ADMIN are checked
     * at every level. Example: API 30 with coarse location, BLUETOOTH and BLUETOOTH_ADMIN gives
     * scan true (below S), location true, and a result of true.
     */
    public static boolean checkGetBluetoothPermission(Context context) {
        boolean fineLocation, coarseLocation, scan, connect, bluetooth, admin;

        int currentAPIVersion = Build.VERSION.SDK_INT;

        if (currentAPIVersion >= Build.VERSION_CODES.S) {
            scan = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            connect = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            scan = scan && connect;
        }
        else {
            scan = true;
        }

        if (currentAPIVersion >= Build.VERSION_CODES.Q) {
            fineLocation = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            coarseLocation = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            fineLocation = fineLocation || coarseLocation;
        }
        else {
            fineLocation = true;
        }

        bluetooth = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
        admin = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;

        return  scan && fineLocation && bluetooth && admin;
    }

    /**
     * Registers a broadcast handler to receive status changes from the bluetooth adapter.
     * @param context
     */
    private void registerReceiver(Context context) {
        if (mIsRegistered) return;
        // The receiver is registered on the context passed in, so stop must be given the same
        // context to unregister it.
        context.registerReceiver(mBroadcastReceiver, mAdapterIntentFilter);
        mIsRegistered = true;
    }

    /**
     * Removes the broadcast handler from any further notifications.
     * @param context
     */
    private void unregisterReceiver(Context context) {
        if (!mIsRegistered) return;
        context.unregisterReceiver(mBroadcastReceiver);
        mIsRegistered = false;
    }

    /**
     * Registers the specified listener.
     *
     * @param listener The listener to register.
     */
    public void setListener(Listener listener) {
        if (listener != null) {
            // A null listener installs mDummyListener.
            mListener = listener;
        } else {
            mListener = mDummyListener;
        }
    }

    /**
     * Starts cycling the scanner. Missing permissions are requested and a disabled location
     * provider opens the location settings. If the adapter is disabled, it is enabled; after
     * bluetooth is enabled and ready, the scanner automatically starts discovery.
     */
    public void start(Context context) {

        // Resetting the counter makes the next DISCOVERY_STARTED report onScanStart rather than a
        // restart.
        mScanCycleCount = 0;
        // Registration happens before the permission check, so the receiver stays registered even
        // when this call ends by requesting permissions. A later start does not register twice,
        // because of the mIsRegistered guard.
        registerReceiver(context);

        // Only the current-pass record is cleared. Devices in mDevicesFound from earlier runs are
        // not reported as found again.
        mDevicesScanning.clear();

        // The permission check, the location check and the Activity casts all use the
        // constructor's mContext, not the context argument. The paths that cast it need mContext
        // to be an Activity.
        if(checkGetBluetoothPermission(mContext)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                // On API 29 and up, a disabled GPS provider opens location settings and returns.
                // No discovery starts in this call, and the receiver stays registered.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    ((Activity) mContext).startActivityForResult(intent, ENABLE_GPS_REQUEST);
                    return;
                }
            }
            if (!mBluetoothAdapter.isEnabled()) {
                Log.i("onReceiveaaa", "!adapter enabled");
                // enable is asynchronous. Discovery begins later, when ACTION_STATE_CHANGED
                // arrives with STATE_ON and StateChangeHandler calls startDiscovery.
                mBluetoothAdapter.enable();
            }
            else {
                Log.i("onReceiveaaa", "adapter enabled");
                Log.i("onReceiveaaa", "start discovering");
                Log.i("onReceiveaaa", "state discovering: " + mBluetoothAdapter.isDiscovering());
                // Any running pass is cancelled before a new one starts.
                mBluetoothAdapter.cancelDiscovery();
                mBluetoothAdapter.startDiscovery();
            }
        }
        else {

            // Each branch requests the permissions that checkGetBluetoothPermission tests at that
            // API level. The result arrives in the Activity's permission callback under
            // PERMISSIONS_REQUEST_BLUETOOTH; this call does not start discovery.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{
                                Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }, PERMISSIONS_REQUEST_BLUETOOTH);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{
                                Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }, PERMISSIONS_REQUEST_BLUETOOTH);
            } else {
                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{
                                Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_ADMIN
                        }, PERMISSIONS_REQUEST_BLUETOOTH);
            }
        }


    }

    /**
     * The receiver is removed before discovery is cancelled. Otherwise the DISCOVERY_FINISHED
     * broadcast caused by cancelDiscovery would reach DiscoveryHandler and start a new pass.
     */
    public void stop(Context context) {
        // Always unregister the receiver to avoid leaking contexts.
        unregisterReceiver(context);

        if (mBluetoothAdapter.isEnabled() && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    private class StateChangeHandler implements InternalHandler {

        @Override
        public void handle(Context context, Intent intent, BluetoothDevice device) {
            // The ERROR default, used when the extra is missing, matches neither branch, as do the
            // transitional TURNING_ON and TURNING_OFF states, so those intents are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                // This is how an enable call from start leads to discovery. It also fires if
                // Bluetooth is switched on some other way while the receiver is registered.
                mBluetoothAdapter.startDiscovery();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                mListener.onError(new IllegalStateException("Bluetooth adapter was turned off"));
            }
        }
    }

    private class DiscoveryHandler implements InternalHandler {

        @Override
        public void handle(Context context, Intent intent, BluetoothDevice device) {
            String action = intent.getAction();
            // Example: found holds A and B, and this pass saw only A. B is removed and
            // onDeviceGone(B) is called, the pass record is cleared, the count becomes 1, and
            // discovery restarts. Its DISCOVERY_STARTED then calls onScanRestart(1).
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Found devices missing from the scanning list are reported as gone.

                Iterator<Map.Entry<String, BluetoothDevice>> iter = mDevicesFound.entrySet().iterator();
                while(iter.hasNext()) {
                    Map.Entry<String, BluetoothDevice> entry = iter.next();
                    if(!mDevicesScanning.containsKey(entry.getKey())) {
                        // Removing through the iterator avoids ConcurrentModificationException
                        // while the map is being traversed.
                        iter.remove();
                        mListener.onDeviceGone(entry.getValue());
                    }
                }

                mDevicesScanning.clear();
                mScanCycleCount++;
                mBluetoothAdapter.startDiscovery();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                if (mScanCycleCount == 0) {
                    mListener.onScanStart();
                } else {
                    mListener.onScanRestart(mScanCycleCount);
                }
            }
        }
    }

    private class NameChangedHandler implements InternalHandler {

        @Override
        public void handle(Context context, Intent intent, BluetoothDevice device) {
            // Devices with an empty or null name or address are ignored and not recorded for this
            // pass. If such a device was found earlier, it is reported gone when the pass ends.
            String name = device.getName();
            String address = device.getAddress();
            if(name != null && !name.isEmpty() && address != null && !address.isEmpty()) {
                // Add device to scanning devices list.

                if(!mDevicesScanning.containsKey(address)) {
                    // Only the first device object seen for an address in a pass is kept.
                    mDevicesScanning.put(address, device);
                }

                // If the device has already been found, it's updated.
                // Otherwise, it's new.

                if(mDevicesFound.containsKey(address)) {
                    // For a known address, a name change surfaces as onDeviceUpdate. An unknown
                    // address is treated as a new device.
                    mListener.onDeviceUpdate(device);
                } else {
                    mDevicesFound.put(address, device);
                    mListener.onDeviceFound(device);
                }
            }
        }
    }

    private class DeviceFoundHandler implements InternalHandler {

        @Override
        public void handle(Context context, Intent intent, BluetoothDevice device) {
            // Uses the same name and address filter as NameChangedHandler.
            String name = device.getName();
            String address = device.getAddress();
            if(name != null && !name.isEmpty() && address != null && !address.isEmpty()) {
                // Add device to scanning devices list.

                if(!mDevicesScanning.containsKey(address)) {
                    mDevicesScanning.put(address, device);
                }

                // If the device is not found, it's new.

                if(!mDevicesFound.containsKey(address)) {
                    mDevicesFound.put(address, device);
                    mListener.onDeviceFound(device);
                }
            }
        }
    }
}
