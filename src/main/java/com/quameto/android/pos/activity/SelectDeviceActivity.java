/*
 * Lets the user pick a Bluetooth device from a list that a scanning adapter fills, then returns
 * the choice to the caller as a SelectDeviceResult along with the time spent, scan cycles and
 * unique devices found. Scanning and the execution timer run only between onResume and onPause, so
 * time is counted only while the screen is in front. Tapping a row selects it and enables the
 * select button, and the adapter's callback disables the button again if that device disappears.
 * Across recreation, the found devices, the selected device's address and the timer are saved to
 * the bundle and rebuilt in onCreate. A permission dialog is created lazily and reused.
 */
package com.quameto.android.pos.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSActivity;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.adapter.BluetoothDeviceListAdapter;
import com.quameto.android.pos.controller.BluetoothController;
import com.quameto.android.pos.result.SelectDeviceResult;
import com.quameto.android.pos.utils.ExecutionTimer;
import com.quameto.android.pos.utils.LogUtils;

import java.util.Arrays;

public class SelectDeviceActivity extends POSActivity {



    /**
     * Extra key under which the SelectDeviceResult travels in the result intent sent back to the
     * caller.
     */
    public static final String ACTIVITY_RESULT_KEY = "ACTIVITY_RESULT";

    public static final String TAG = LogUtils.makeLogTag(SelectDeviceActivity.class);

    /**
     * The three bundle keys below hold the found-device array, the parcelled timer and the
     * selected device's address.
     */
    private static final String DEVICES_FOUND = "DEVICES_FOUND";

    private static final String EXECUTION_TIMER_KEY = "EXECUTION_TIMER";

    private static final String SELECTED_ADDRESS = "SELECTED_ADDRESS";


    /**
     * Set at the end of onCreate; every click and back handler sends events through it.
     */
    private Tracker mAnalyticsTracker;

    /**
     * Either created fresh or restored from the saved bundle in onCreate; it is started in
     * onResume and stopped in onPause and on select.
     */
    private ExecutionTimer mExecutionTimer;

    private final BluetoothDeviceListAdapter mBluetoothDeviceListAdapter =
            new BluetoothDeviceListAdapter(this);

    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Marks the tapped row as the selected device; the button is enabled only after a row
            // is chosen.
            mBluetoothDeviceListAdapter.setSelectedDevice(mBluetoothDeviceListAdapter.getItem(
                    position));
            mSelectButton.setEnabled(true);
        }
    };

    private final BluetoothDeviceListAdapter.Callbacks mListAdapterCallbacks =
            new BluetoothDeviceListAdapter.Callbacks() {

        @Override
        public void onSelectedDeviceGoingAway(BluetoothDevice device) {
            // Disabling the button here keeps a device that has gone out of range from being
            // returned as the result.
            mSelectButton.setEnabled(false);
        }
    };

    /**
     * Built on first need by showPermissionWarningDialog and kept for reuse; dismissed in
     * onDestroy.
     */
    private AlertDialog mPermissionDialog;

    private final View.OnClickListener mSelectButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stopping first freezes the accumulated time, so the reported time ends at the moment
            // of the tap.
            mExecutionTimer.stop();
            // Reads the selection and both scan counters from the adapter as they stand when the
            // button is pressed.
            SelectDeviceResult result = new SelectDeviceResult(
                    mBluetoothDeviceListAdapter.getSelectedDevice(),
                    mExecutionTimer.getAcumulatedTime(),
                    mBluetoothDeviceListAdapter.getScanCycleCount(),
                    mBluetoothDeviceListAdapter.getUniqueDevicesFound());

            Intent intent = new Intent();
            intent.putExtra(ACTIVITY_RESULT_KEY, result);
            setResult(RESULT_OK, intent);

            //analytics
            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_interaction")
                    .setAction("select")
                    .setLabel("SelectDevice").build());
            // Finishing after setResult delivers the RESULT_OK intent to the calling activity.
            SelectDeviceActivity.this.finish();
        }
    };

    private Button mSelectButton;

    private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // No data intent is attached, so the caller receives only RESULT_CANCELED.
            setResult(RESULT_CANCELED);

            //analytics
            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_interaction")
                    .setAction("cancel")
                    .setLabel("SelectDevice").build());
            SelectDeviceActivity.this.finish();
        }
    };

    private void showPermissionWarningDialog() {
        // Builds the dialog once; later calls reuse the same instance.
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(this).setTitle(R.string.cancel_back_title)
                    .setMessage(R.string.permission_message)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens this app's details page in system settings, where the
                                    // user can grant the permission by hand.
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    // request code for returning from the app settings screen
                                    startActivityForResult(intent, 10289);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining leaves the screen without setting a result.
                                    SelectDeviceActivity.this.finish();
                                }
                            }).create();
        }
        // Guarding on isShowing stops repeated calls from stacking the dialog.
        if (!mPermissionDialog.isShowing()) {
            mPermissionDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // The analytics event is sent after the superclass has handled the back press.
        super.onBackPressed();

        //analytics
        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("back")
                .setLabel("SelectDevice").build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device);
        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(mItemClickListener);
        listView.setItemsCanFocus(false);
        // The empty_message view is shown in place of the list while the adapter has no devices.
        listView.setEmptyView(findViewById(R.id.empty_message));
        listView.setAdapter(mBluetoothDeviceListAdapter);

        mSelectButton = (Button)findViewById(R.id.select_button);
        mSelectButton.setOnClickListener(mSelectButtonClickListener);

        Button cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(mCancelButtonClickListener);

        // Registered so the adapter can report when the selected device goes away.
        mBluetoothDeviceListAdapter.setCallbacks(mListAdapterCallbacks);

        // A null bundle means a fresh start, so a new timer is made; otherwise the saved state is
        // rebuilt.
        if (savedInstanceState == null) {
            mExecutionTimer = new ExecutionTimer();
        } else {
            mExecutionTimer = (ExecutionTimer)savedInstanceState.getParcelable(EXECUTION_TIMER_KEY);
            Parcelable[] parcelablesFound = savedInstanceState.getParcelableArray(
                    DEVICES_FOUND);
            // Arrays.copyOf with a target class turns the Parcelable[] read from the bundle into a
            // BluetoothDevice[].
            BluetoothDevice[] devicesFound = parcelablesFound == null ? null : Arrays.copyOf(
                    parcelablesFound, parcelablesFound.length, BluetoothDevice[].class);
            String selectedAddress = savedInstanceState.getString(
                    SELECTED_ADDRESS);
            BluetoothDevice selectedDevice = null;
            // Devices are re-added in saved order, and the selection is found by address because
            // only the address string was saved. Example: three devices saved with the second
            // one's address selected gives three rows with the second selected; if no address
            // matches, nothing is selected.
            if (devicesFound != null) {
                for (int i=0; i < devicesFound.length; i++) {
                    mBluetoothDeviceListAdapter.addDevice(devicesFound[i]);
                    if (selectedAddress != null &&
                            devicesFound[i].getAddress() != null &&
                            devicesFound[i].getAddress().equals(selectedAddress)) {
                        selectedDevice = devicesFound[i];
                    }
                }
            }
            if (selectedDevice != null) {
                mBluetoothDeviceListAdapter.setSelectedDevice(selectedDevice);
            }
        }
        // Taken from the application object, so every event goes through the application's
        // tracker.
        mAnalyticsTracker = ((POSApplication)getApplication()).getTracker();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.search, menu);
        // Returning true lets the inflated search menu be displayed.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity.
        if (mPermissionDialog != null) {
            mPermissionDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Always returns false, whatever the superclass returns.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the timer, the scan and the progress spinner together means none of them runs
        // while the screen is hidden; onResume restarts all three.
        mExecutionTimer.stop();
        mBluetoothDeviceListAdapter.stopScanning();
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                    String[] permissions, int[] grantResults) {
        // PERMISSIONS_REQUEST_BLUETOOTH is the permission request BluetoothController makes
        // and 10289 the app settings screen. Any other code goes to the superclass.
        switch (requestCode) {
            // location permission request
            case BluetoothController.PERMISSIONS_REQUEST_BLUETOOTH: {
                // The dialog is hidden rather than dismissed, so the same instance can be shown
                // again.
                if (mPermissionDialog != null &&
                        mPermissionDialog.isShowing()) {
                    mPermissionDialog.hide();
                }
                // An empty grantResults array means the request was interrupted without an answer,
                // so the warning dialog asks the user to grant the permission in settings.
                if(grantResults.length > 0) {
                    // Only the first entry is checked. A grant reruns onResume to restart the
                    // timer and scanning; a denial closes the screen.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onResume();
                    } else {
                        finish();
                    }
                } else {
                    showPermissionWarningDialog();
                }
            } break;
            // returning from the app settings screen
            case 10289: {
                // Hides the dialog and restarts scanning without checking grantResults.
                if (mPermissionDialog != null &&
                        mPermissionDialog.isShowing()) {
                    mPermissionDialog.hide();
                }
                mBluetoothDeviceListAdapter.startScanning();
            } break;
            default: {
                // Codes not handled here go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mExecutionTimer.start();
        // The button starts enabled only when a selection already exists, as after a restore in
        // onCreate.
        mSelectButton.setEnabled(mBluetoothDeviceListAdapter.getSelectedDevice() != null);
        mBluetoothDeviceListAdapter.startScanning();
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int devicesFoundCount = mBluetoothDeviceListAdapter.getCount();
        BluetoothDevice selectedDevice = mBluetoothDeviceListAdapter.getSelectedDevice();
        // Only the address is stored for the selection; onCreate matches it against the restored
        // devices.
        if (selectedDevice != null) {
            outState.putString(SELECTED_ADDRESS, selectedDevice.getAddress());
        }
        // When the adapter is empty, no array is written, and onCreate then reads null and adds
        // nothing.
        if (devicesFoundCount > 0) {
            BluetoothDevice [] devicesFound =
                    new BluetoothDevice[devicesFoundCount];
            for (int i = 0; i < devicesFoundCount; i++) {
                devicesFound[i] = mBluetoothDeviceListAdapter.getItem(i);
            }
            outState.putParcelableArray(DEVICES_FOUND, devicesFound);
        }
        // The timer is always saved, so a recreated activity keeps counting from its accumulated
        // time.
        outState.putParcelable(EXECUTION_TIMER_KEY, mExecutionTimer);
    }
}
