/*
 * Lets the user pick a source and then a target Wi-Fi Direct peer, asks the host's
 * WifiDirectService to connect to each, and switches the screen among connected, processing, error
 * and not-supported panels as the service reports back. A pick starts FindWifiDeviceActivity for a
 * result. onActivityResult stores the chosen address as source or target in the application state
 * and calls connectFast. The service later posts a connected or error event, which the
 * onEventMainThread handlers turn into view changes. The host activity must implement
 * WifiDirectUiListener (checked in onAttach), and views and listeners are only wired in
 * onActivityCreated, so handlers rely on that having run.
 */
package com.quameto.android.pos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.activity.CopyWifiDirectActivity;
import com.quameto.android.pos.activity.FindWifiDeviceActivity;
import com.quameto.android.pos.model.wifidirect.WifiDirectDevice;
import com.quameto.android.pos.result.SelectWifiDeviceResult;
import com.quameto.android.pos.service.WifiDirectService;
import com.quameto.android.pos.service.data.WifiDirectConnectedEvent;
import com.quameto.android.pos.service.data.WifiDirectErrorEvent;
import com.quameto.android.pos.service.data.WifiDirectScanBeginEvent;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.model.AppContextState;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class WifiDirectFragment extends Fragment {

    private static final String TAG = LogUtils.makeLogTag(WifiDirectFragment.class);

    /**
     * Bundle key under which mSelectDeviceResult is written in onSaveInstanceState and read back
     * in onActivityCreated.
     */
    private static final String SELECT_DEVICE_RESULT_KEY = "SELECT_DEVICE_RESULT";

    /**
     * Request codes for startActivityForResult. onActivityResult branches on the first two to
     * decide whether a pick becomes the source or the target; the third launches
     * CopyWifiDirectActivity and has no branch there.
     */
    private static final int SELECT_DEVICE_REQUEST_ID = 1;
    private static final int SELECT_TARGET_DEVICE_REQUEST_ID = 2;
    private static final int COPY_WIFIDIRECT_REQUEST_ID = 3;

    public static final String TRANSFER_CONTACTS_RESULT_KEY = "TRANSFER_CONTACTS_RESULT";

    /**
     * Error kinds passed to displayErrorProcessing. The first three below CONNECTING each raise
     * their own modal dialog, PROCESSING only changes the error title hint, and any other value
     * (CONNECTING from connectFast) uses the caller's errorCode string as the hint.
     */
    private static final int NOT_SUPPORTED_TERMINAL = 0;
    private static final int PROCESSING = 1;
    private static final int TIMEOUT_CONNECTION = 2;
    private static final int DISCONNECTED = 3;
    private static final int CONNECTING = 4;

    /**
     * Fetched from POSApplication in onActivityCreated; the click listeners send their
     * ui_interaction events to it.
     */
    private Tracker mAnalyticsTracker;

    /**
     * Found in the activity's view hierarchy in onActivityCreated. Handlers move between states by
     * toggling these four panels and the source/target containers, not by reloading the layout.
     */
    private RelativeLayout mSourceContainer;
    private RelativeLayout mConnectedLayout;
    private RelativeLayout mDisconnectedLayout;
    private RelativeLayout mProcessingLayout;
    private RelativeLayout mErrorLayout;
    private LinearLayout mTargetContainer;
    private LinearLayout mSourceDetailsContainer;
    private TextView mErrorTitle;
    private TextView mSelectButton;
    private TextView mSourceTextView;
    private TextView mTargetSelect;
    private TextView mTargetTitle;
    private TextView mTargetName;
    private TextView mTargetMac;
    private TextView mSourceName;
    private TextView mSourceModel;
    private TextView mSourceManufacturer;
    private TextView mSourceMac;
    private Button mClearButton;
    private Button mRepeatButton;
    private Button mClear;
    private Button mSelect;

    /**
     * Each dialog is built on the first error of its kind, reused afterwards, and dismissed in
     * onDestroy.
     */
    private MaterialDialog mErrorTimeout;
    private MaterialDialog mErrorDisconnected;
    private MaterialDialog mErrorNotSupported;

    /**
     * Host activity cast in onAttach; the only way this fragment reaches the WifiDirectService and
     * its event bus.
     */
    WifiDirectUiListener mListener;
    boolean mBound = false;

    /**
     * Last pick returned by FindWifiDeviceActivity, overwritten by both source and target picks,
     * saved across recreation and dropped by clearTask.
     */
    private SelectWifiDeviceResult mSelectDeviceResult;
    /**
     * updateUi treats any non-null value as a running task and hides the source picker; clearTask
     * sets it back to null.
     */
    private Object mPullPhoneBookTask;


    /**
     * Releases the service's resources, then clearTask before updateUi so that updateUi sees no
     * task and shows and re-enables the source picker.
     */
    private final View.OnClickListener mClearButtonClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mListener.getWifiService().cleanResources();
                    clearTask();
                    updateUi();
                    updateTierLabel();

                    mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ui_interaction")
                            .setAction("clear")
                            .setLabel("WiFiTransfer")
                            .build());

                }
            };

    /**
     * Opens the device finder with no extras; its result returns under SELECT_DEVICE_REQUEST_ID
     * and is stored as the source.
     */
    private final View.OnClickListener mSelectButtonClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FindWifiDeviceActivity.class);
                    startActivityForResult(intent, SELECT_DEVICE_REQUEST_ID);
                    mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ui_interaction")
                            .setAction("choose")
                            .setLabel("WiFiTransfer")
                            .build());

                }
            };

    private final View.OnClickListener mTargetSelectButtonClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG,"TARGET SELECT");

                    Intent intent = new Intent(getActivity(), FindWifiDeviceActivity.class);
                    Bundle b = new Bundle();

                    Log.i(TAG,"PUT_BOOLEAN: WIFI_TARGET_SEARCH");
                    // The extra goes to FindWifiDeviceActivity; back here it is the request code,
                    // not this flag, that makes onActivityResult store the pick as the target.
                    b.putBoolean("WIFI_TARGET_SEARCH", true);
                    intent.putExtras(b);

                    startActivityForResult(intent, SELECT_TARGET_DEVICE_REQUEST_ID);
                    mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ui_interaction")
                            .setAction("choose")
                            .setLabel("Select_Target")
                            .build());

                }
            };

    private final View.OnClickListener mGenerateButtonClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            };


    public void onEventMainThread(WifiDirectScanBeginEvent event) {
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");
    }

    /**
     * Maps a service error to feedback. Type CONNECT with NOT_SUPPORTED or TIMEOUT, and type COM
     * with DISCONNECTED, each open their dialog; COM with BAD_FORMAT only sets the processing
     * hint. Any other type or message leaves the views as they are. Both getType and getMsg are
     * dereferenced, so each must be non-null.
     */
    public void onEventMainThread(WifiDirectErrorEvent event) {
        Log.i("onEventMainThread", "WifiDirectErrorEvent");
        if(event.getType().equals("CONNECT")) {
            if(event.getMsg().equals("NOT_SUPPORTED")) {
                displayErrorProcessing(NOT_SUPPORTED_TERMINAL, "");
            } else if(event.getMsg().equals("TIMEOUT")) {
                displayErrorProcessing(TIMEOUT_CONNECTION, "");
            }
        } else if(event.getType().equals("COM")) {
            if(event.getMsg().equals("DISCONNECTED")) {
                displayErrorProcessing(DISCONNECTED, "");
            } else if(event.getMsg().equals("BAD_FORMAT")) {
                displayErrorProcessing(PROCESSING, "");
            }
        }
    }


    /**
     * Confirms which stored device just connected. A null MAC counts as an unsupported terminal.
     * The source is checked first, so if source and target share a MAC the source branch wins.
     * Example: source aa, target bb, event bb fails the source match and then matches the target.
     * With no stored source, or a MAC matching neither stored device, the processing error is
     * shown.
     */
    public void onEventMainThread(WifiDirectConnectedEvent event) {
        Log.i("onEventMainThread", "WebSocketEndProgressEvent");

        if(event.getMac()==null) {
            Log.i(TAG, "Event MAC NULL!");
            displayErrorProcessing(NOT_SUPPORTED_TERMINAL, "");

        } else if(((POSApplication)getActivity().getApplication()).getState().getWifiDirectDevicesObj().getSource()!=null) {
            WifiDirectDevice d = ((POSApplication)getActivity().getApplication()).getState().getWifiDirectDevicesObj().getSource();

            if(d.getMac().equals(event.getMac())) {

                Log.i(TAG, "Source Selected!");
                mSourceName.setText(d.getName());
                mSourceModel.setText(d.getModel());
                mSourceManufacturer.setText(d.getManufacturer());
                mSourceMac.setText(d.getMac());

                // Source confirmed: show its details, hide the source picker and reveal the target
                // picker so the user can go on to choose a target.
                mConnectedLayout.setVisibility(View.VISIBLE);
                mDisconnectedLayout.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mTargetContainer.setVisibility(View.VISIBLE);
                mTargetName.setVisibility(View.GONE);
                mTargetTitle.setVisibility(View.GONE);
                mTargetSelect.setVisibility(View.VISIBLE);
                mSourceDetailsContainer.setVisibility(View.VISIBLE);
                mSourceContainer.setVisibility(View.GONE);

                // Clear only becomes usable once a source has connected; onActivityCreated and
                // Repeat leave it disabled.
                mClear.setEnabled(true);

            } else if(((POSApplication)getActivity().getApplication()).getState().getWifiDirectDevicesObj().getTarget()!=null) {
                WifiDirectDevice t = ((POSApplication) getActivity().getApplication()).getState().getWifiDirectDevicesObj().getTarget();

                if (t.getMac().equals(event.getMac())) {
                    Log.i(TAG, "Target Selected!");

                    mTargetName.setText(t.getName());
                    mTargetMac.setText(t.getMac());

                    mConnectedLayout.setVisibility(View.VISIBLE);
                    mDisconnectedLayout.setVisibility(View.GONE);
                    mProcessingLayout.setVisibility(View.GONE);
                    mErrorLayout.setVisibility(View.GONE);
                    mTargetContainer.setVisibility(View.VISIBLE);
                    mTargetName.setVisibility(View.VISIBLE);
                    mTargetTitle.setVisibility(View.VISIBLE);
                    mTargetSelect.setVisibility(View.GONE);
                    mSourceDetailsContainer.setVisibility(View.VISIBLE);
                    mSourceContainer.setVisibility(View.GONE);

                    // Enabling this button is what lets the user open CopyWifiDirectActivity, so
                    // the copy step is gated on a confirmed target connection.
                    mSelect.setEnabled(true);

                } else {
                    Log.i(TAG, "Target Not Mathing!");
                    displayErrorProcessing(PROCESSING, "");

                }
            } else {
                Log.i(TAG, "Target NULL!");
                displayErrorProcessing(PROCESSING, "");

            }
        } else {
            Log.i(TAG, "Source NULL!");
            displayErrorProcessing(PROCESSING, "");

        }


    }

    /**
     * Returns to source selection and disables both action buttons. Unlike the Repeat button, it
     * does not call reset on the stored devices, so the application state keeps the earlier source
     * and target.
     */
    private void clear() {
        mListener.getWifiService().cleanResources();
        mConnectedLayout.setVisibility(View.VISIBLE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mSourceContainer.setVisibility(View.VISIBLE);
        mTargetContainer.setVisibility(View.GONE);
        mTargetSelect.setVisibility(View.VISIBLE);
        mTargetName.setVisibility(View.GONE);
        mTargetTitle.setVisibility(View.GONE);
        mSourceDetailsContainer.setVisibility(View.GONE);

        mClear.setEnabled(false);
        mSelect.setEnabled(false);
    }

    /**
     * Drops the pending task and last pick so that a later updateUi shows the source picker again.
     */
    private void clearTask() {
        mPullPhoneBookTask = null;
        mSelectDeviceResult = null;

        updateTierLabel();
        updateStateLabel();
    }

    /**
     * Shows the processing panel and hands the stored device's raw form to the service. The
     * outcome arrives later as a WifiDirectConnectedEvent or WifiDirectErrorEvent, not as a return
     * value. The error panel is not hidden here; it is the event handlers that hide it.
     */
    private void connectFast(boolean isSource) {
        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.VISIBLE);

        WifiDirectDevice toConnect;
        if(isSource) {
            toConnect = ((POSApplication)getActivity().getApplication()).getState().getWifiDirectDevicesObj().getSource();
        } else {
            toConnect = ((POSApplication)getActivity().getApplication()).getState().getWifiDirectDevicesObj().getTarget();
        }

        if(toConnect!=null) {
            mListener.getWifiService().connect(toConnect.getRaw());
        } else {
            // With no stored device, the boolean is turned into text and becomes the error hint.
            // For example, a missing target gives CONNECTING with errorCode "false".
            displayErrorProcessing(CONNECTING, isSource+"");
        }

    }

    /**
     * Sets the error title hint for the given kind and, for the three dialog kinds, shows the
     * matching dialog. It then always ends on the error panel with the other three panels hidden,
     * whatever the type.
     */
    private void displayErrorProcessing(int type, String errorCode) {

        Log.i(TAG, "displayErrorProcessing: "+type+" : "+ errorCode);

        if (type == NOT_SUPPORTED_TERMINAL) {
            mErrorTitle.setHint(getResources().getString(R.string.not_supported_device));

            // Dismissing any open instance first, then showing it again, means a repeated error
            // brings back the one dialog rather than stacking a second.
            if (mErrorNotSupported != null) {
                mErrorNotSupported.dismiss();
            }

            if (mErrorNotSupported == null) {
                // Not cancelable and with autoDismiss off, so it closes only through the OK
                // callback, which dismisses it explicitly.
                mErrorNotSupported = new MaterialDialog.Builder(getActivity()).title(R.string.not_supported_device_title)
                        .content(R.string.not_supported_device_content)
                        .positiveText(R.string.ok)
                        .cancelable(false)
                        .autoDismiss(false)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).build();
            }

            if (!mErrorNotSupported.isShowing()) {
                mErrorNotSupported.show();
            }


        } else if (type == TIMEOUT_CONNECTION) {
            mErrorTitle.setHint(getResources().getString(R.string.timeout_connection));

            if (mErrorTimeout != null) {
                mErrorTimeout.dismiss();
            }

            if (mErrorTimeout == null) {
                mErrorTimeout = new MaterialDialog.Builder(getActivity()).title(R.string.timeout_connection_title)
                        .content(R.string.timeout_connection_content)
                        .positiveText(R.string.ok)
                        .cancelable(false)
                        .autoDismiss(false)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).build();
            }

            if (!mErrorTimeout.isShowing()) {
                mErrorTimeout.show();
            }


        } else if (type == DISCONNECTED) {
            mErrorTitle.setHint(getResources().getString(R.string.disconnected_connection));

            if (mErrorDisconnected != null) {
                mErrorDisconnected.dismiss();
            }

            if (mErrorDisconnected == null) {
                mErrorDisconnected = new MaterialDialog.Builder(getActivity()).title(R.string.disconnected_connection_title)
                        .content(R.string.disconnected_connection_content)
                        .positiveText(R.string.ok)
                        .cancelable(false)
                        .autoDismiss(false)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).build();
            }

            if (!mErrorDisconnected.isShowing()) {
                mErrorDisconnected.show();
            }

        } else if (type == PROCESSING) {
            // Processing errors get no dialog; the user sees only the error panel with this hint.
            mErrorTitle.setHint(getResources().getString(R.string.processing_error));

        } else {
            // Fallback for CONNECTING or any unknown type: the raw errorCode text becomes the
            // visible hint.
            mErrorTitle.setHint(errorCode);

        }


        // Runs for every type, so even an unrecognised kind still switches the screen to the error
        // panel.
        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);

    }

    private void fetchTiers() {
    }

    private boolean hasCredentials() {
        return true;
    }

    private void startLoginActivity() {
    }

    private void updateStateLabel() {
    }

    private void updateTierLabel() {
    }

    /**
     * The source picker is hidden and disabled while mPullPhoneBookTask is set, and shown and
     * enabled otherwise.
     */
    private void updateUi() {
        boolean hasTask = mPullPhoneBookTask != null;
        Log.d(TAG, "updateUi(): " + hasTask);
        mSelectButton.setVisibility(hasTask ? View.GONE : View.VISIBLE);
        mSelectButton.setEnabled(!hasTask);
    }

    /**
     * Views are looked up through the activity rather than the fragment's own view, so these ids
     * must resolve in the host activity's hierarchy once the fragment's layout is in it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mClearButton = (Button) getActivity().findViewById(R.id.clear_button);
        mSelectButton = (TextView) getActivity().findViewById(R.id.select_source_textView);
        mSourceTextView = (TextView) getActivity().findViewById(R.id.source_textView);
        mTargetSelect = (TextView) getActivity().findViewById(R.id.select_target_textView);
        mTargetTitle = (TextView) getActivity().findViewById(R.id.tier_target_title);
        mTargetName = (TextView) getActivity().findViewById(R.id.tier_target_label_textView);
        mTargetMac = (TextView) getActivity().findViewById(R.id.tier_target_mac_textView);
        mTargetContainer = (LinearLayout) getActivity().findViewById(R.id.target_container);
        mSourceDetailsContainer = (LinearLayout) getActivity().findViewById(R.id.source_details_container);
        mSourceContainer = (RelativeLayout)getActivity().findViewById(R.id.source_container);

        mSourceName = (TextView) getActivity().findViewById(R.id.source_name_value);
        mSourceModel = (TextView) getActivity().findViewById(R.id.source_model_value);
        mSourceManufacturer = (TextView) getActivity().findViewById(R.id.source_manufacturer_value);
        mSourceMac = (TextView) getActivity().findViewById(R.id.source_mac_value);

        mClearButton.setOnClickListener(mClearButtonClickListener);
        mSelectButton.setOnClickListener(mSelectButtonClickListener);
        mTargetSelect.setOnClickListener(mTargetSelectButtonClickListener);

        mConnectedLayout = (RelativeLayout)getActivity().findViewById(R.id.wifimigration_connected);
        mDisconnectedLayout = (RelativeLayout)getActivity().findViewById(R.id.no3g_wifimigration);
        mProcessingLayout = (RelativeLayout) getActivity().findViewById(R.id.processing_div);
        mErrorLayout = (RelativeLayout) getActivity().findViewById(R.id.error_div);
        mErrorTitle = (TextView) getActivity().findViewById(R.id.error_title);

        mRepeatButton = (Button) getActivity().findViewById(R.id.repeatButton);

        // Repeat releases the service's resources, resets the stored source and target, and
        // returns to source selection with both action buttons disabled. This is the only path
        // here that clears the stored devices.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"Repeat_button");

                mListener.getWifiService().cleanResources();
                ((POSApplication)getActivity().getApplication()).getState().getWifiDirectDevicesObj().reset();

                mConnectedLayout.setVisibility(View.VISIBLE);
                mDisconnectedLayout.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mTargetContainer.setVisibility(View.GONE);
                mSourceDetailsContainer.setVisibility(View.GONE);
                mSourceContainer.setVisibility(View.VISIBLE);

                mClear.setEnabled(false);
                mSelect.setEnabled(false);

            }
        });



        // Uses the same id as mClearButton, so both fields point at one view and the listener set
        // below replaces mClearButtonClickListener; pressing it runs clear().
        mClear = (Button)getActivity().findViewById(R.id.clear_button);
        mSelect = (Button)getActivity().findViewById(R.id.select_button);

        // Both start disabled; the connected-event handler enables Clear after the source connects
        // and Select after the target connects.
        mClear.setEnabled(false);
        mSelect.setEnabled(false);

        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });

        // Opens the copy screen once both devices are confirmed; its result code is not handled in
        // onActivityResult.
        mSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((POSApplication) getActivity().getApplication()).getState().getUsbDevicesObj().getTarget();

                Intent intent = new Intent(getActivity(), CopyWifiDirectActivity.class);
                Bundle b = new Bundle();

                startActivityForResult(intent, COPY_WIFIDIRECT_REQUEST_ID);

                mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_interaction")
                        .setAction("choose")
                        .setLabel("Select_Source")
                        .build());

            }
        });

        // Restores the last pick after recreation; the stored devices themselves live in the
        // application state, not in this bundle.
        if (savedInstanceState != null) {
            mSelectDeviceResult = savedInstanceState.getParcelable(SELECT_DEVICE_RESULT_KEY);
        }

        mAnalyticsTracker = ((POSApplication) getActivity().getApplication()).getTracker();

        // Bus registration is skipped while the host has no service, and onResume tries again.
        // Clearing sticky events before registerSticky stops events posted in an earlier session
        // from being replayed into this fragment.
        if(mListener.getWifiService()!=null) {
            mListener.getWifiService().getEventBus().removeAllStickyEvents();
            mListener.getWifiService().getEventBus().registerSticky(this);
        }

        // On devices without Wi-Fi Direct support, the disconnected panel replaces the others,
        // whatever the saved state.
        if(!((POSApplication) getActivity().getApplication()).getWifiController().isWifiDirectSupported()) {
            mDisconnectedLayout.setVisibility(View.VISIBLE);
            mConnectedLayout.setVisibility(View.GONE);
            mProcessingLayout.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Only RESULT_OK with non-null data is acted on; a cancelled or empty result leaves the stored
     * devices and the panels unchanged. Each pick stores the device's address in the application
     * state before connectFast reads it back, so the order of these two steps matters.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult code: " + requestCode + " result: " + resultCode);

        if ((requestCode == SELECT_DEVICE_REQUEST_ID) &&
                (resultCode == Activity.RESULT_OK)) {
            if (data != null) {

                mSelectDeviceResult = data.getParcelableExtra("ACTIVITY_RESULT");

                Log.d(TAG, "onActivityResult mSelectDeviceResult: " + mSelectDeviceResult);

                WifiP2pDevice device = mSelectDeviceResult.getSelectedDevice();

                ((POSApplication)getActivity().getApplication()).getState().getWifiDirectDevicesObj().setSource(device.deviceAddress);

                // Connects to the source just stored; connectFast looks it up again by role rather
                // than taking the device directly.
                this.connectFast(true);
            }
        } else if ((requestCode == SELECT_TARGET_DEVICE_REQUEST_ID) &&
                (resultCode == Activity.RESULT_OK)) {
            if (data != null) {

                mSelectDeviceResult = data.getParcelableExtra("ACTIVITY_RESULT");

                Log.d(TAG, "onActivityResult mSelectTargetDeviceResult: " + mSelectDeviceResult);

                WifiP2pDevice device = mSelectDeviceResult.getSelectedDevice();

                ((POSApplication)getActivity().getApplication()).getState().getWifiDirectDevicesObj().setTarget(device.deviceAddress);

                this.connectFast(false);
            }

        }

    }


    /**
     * Fails attachment early if the host cannot supply the WifiDirectService, since most handlers
     * call mListener without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mListener = (WifiDirectFragment.WifiDirectUiListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement WifiDirectUiListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.activity_wifimigration,
                container,
                false);
    }

    /**
     * Dismisses every dialog that was built so none outlives the fragment.
     */
    @Override
    public void onDestroy() {
        if (mErrorTimeout != null) {
            mErrorTimeout.dismiss();
        }
        if (mErrorDisconnected != null) {
            mErrorDisconnected.dismiss();
        }
        if (mErrorNotSupported != null) {
            mErrorNotSupported.dismiss();
        }
        super.onDestroy();
    }

    /**
     * onPause and onStop both unregister from the bus, and onResume registers again only if not
     * already registered, so a pause/resume cycle restores event delivery.
     */
    @Override
    public void onPause() {
        if(mListener.getWifiService()!=null) {
            mListener.getWifiService().getEventBus().unregister(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Refreshes the picker state and records this screen as the current stage in the
        // application state each time it resumes.
        super.onResume();

        updateUi();
        updateTierLabel();

        ((POSApplication) getActivity().getApplication()).getState().setCurrentStage(AppContextState.SELECT_WIFIDIRECT_DEVICES);

        // Same stale-sticky guard as in onActivityCreated; the isRegistered check avoids
        // registering twice when onActivityCreated has already done so.
        if(mListener.getWifiService()!=null && !mListener.getWifiService().getEventBus().isRegistered(this)) {
            mListener.getWifiService().getEventBus().removeAllStickyEvents();
            mListener.getWifiService().getEventBus().registerSticky(this);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable(SELECT_DEVICE_RESULT_KEY,
                mSelectDeviceResult);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

        fetchTiers();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        if(mListener.getWifiService()!=null) {
            mListener.getWifiService().getEventBus().unregister(this);
        }
        super.onStop();
    }

    public void showHelpIphone(View v) {

    }

    public void showHelpTemplate(View v) {

    }



    /**
     * Contract for the host activity. The fragment checks getWifiService for null only around
     * event-bus calls; the click listeners and connectFast call the service directly.
     */
    public interface WifiDirectUiListener {
        WifiDirectService getWifiService();
    }

}
