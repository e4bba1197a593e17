/*
 * Drives a screen that picks a source device through the box's web-socket service, fetches the
 * device's details and starts a demo on it. A click on the source row opens a chooser activity.
 * Its result stores the device as the source in the application state and sends an info request,
 * and the reply event fills the detail panel and enables Clear and Select. Select, after an
 * optional off-grid warning and a confirmation, opens the demo activity, and its return clears the
 * selection. Connection, error and info events arrive through the service's event bus, registered
 * in onActivityCreated or onResume and dropped in onStop, and each handler swaps the visible
 * panels.
 */
package com.quameto.android.pos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.activity.IOSDemoDeviceActivity;
import com.quameto.android.pos.activity.SelectIOSDemoDeviceActivity;
import com.quameto.android.pos.adapter.FinalCustomerListValueAdapter;
import com.quameto.android.pos.adapter.WorkBatchListValueAdapter;
import com.quameto.android.pos.model.iosdemo.IOSDemoDevice;
import com.quameto.android.pos.model.iosdemo.IOSDemoProgressData;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.result.SelectIOSDemoDeviceResult;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketIOSDemoInfoDeviceEvent;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.model.AppContextState;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Keeps only view references, dialogs and the listener. The source device itself lives in the
 * application state reached through POSApplication.getState().getIOSDemoDevicesObj(), so Clear,
 * Repeat, disconnection and failures reset that shared object rather than a field here.
 */
public class IOSDemoFragment extends Fragment {
    private final static String TAG = LogUtils.makeLogTag(IOSDemoFragment.class);
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell the chooser's
     * result from the return of the demo activity.
     */
    private static final int SELECT_SOURCE_DEVICE_REQUEST_ID = 1011;
    private static final int IOSDEMO_REQUEST_ID = 1012;
    /**
     * Bundle key under which mSelectIOSDemoDeviceResult is written in onSaveInstanceState and read
     * back in onActivityCreated.
     */
    private static final String MULTIMEDIA_SELECT_DEVICE_RESULT_KEY = "IOSDEMO_SELECT_DEVICE_RESULT";

    /**
     * Host activity cast in onAttach. It supplies the service (event bus, off-grid flag, box
     * string, sendMessage), the box and connection checks, and showSettings. Most methods use it
     * without a null check, so it must be set before onActivityCreated runs.
     */
    KemykoBoxListFragment.KemykoBoxUiListener mListener;
    /**
     * Only restored and saved across instance state; onActivityResult reads the chooser's result
     * into a local variable instead.
     */
    private SelectIOSDemoDeviceResult mSelectIOSDemoDeviceResult;

    private TextView mNoSource, mSourceName, mSourceBrand, mSourceModel, mSourceOs, mSourceSerial;
    private TextView mSourceSelect, mButonSettings, mButonSettings2;
    /**
     * Top-level panels toggled by showConnected, showNotConnected, clear, displayErrorProcessing
     * and the event handlers. mSourceContainer (the select row) and mSourceDetailsContainer are
     * switched as an opposite pair: when one is visible, the other is gone.
     */
    private RelativeLayout mDisconnectedLayout, mConnectedLayout, mProcessingLayout, mSourceContainer;
    private LinearLayout mSourceDetailsContainer;
    private LinearLayout mWorkBatch_line;
    private LinearLayout mFinalCustomer_line;
    private Spinner mSv;
    private Spinner mSvCustomer;
    private RelativeLayout mErrorLayout, mIOSDemoLayout;
    private TextView mProcessingTitle, mProcessingSubTitle, mErrorTitle;
    private Button mClear, mSelect, mRepeatButton;

    /**
     * Built on the first startIOSDemo call and reused; later calls only refresh its text with the
     * current source model.
     */
    private MaterialDialog mIOSDemoConfirmation;
    /**
     * Shared by the select-source row and the Select button. Each click rebuilds it unless it is
     * already showing, which binds its positive action to that button's next step.
     */
    private MaterialDialog mOffGridBox;

    /**
     * Created lazily by the WebSocketError handler on the first error that carries a message, and
     * kept for later errors. Their OK buttons only close them, except mErrorWebSocket, whose OK
     * switches to the disconnected panel.
     */
    private MaterialDialog mErrorWebBusy;
    private MaterialDialog mErrorWebForbidden;
    private MaterialDialog mErrorWebOccupied;
    private MaterialDialog mErrorWebSocket;

    /**
     * Analytics tracker taken from the application; searchSource and the confirmation's accept
     * action use it to log UI events.
     */
    private Tracker mAnalyticsTracker;


    /**
     * The framework recreates fragments through a public no-argument constructor, so all setup
     * happens in the lifecycle methods below.
     */
    public IOSDemoFragment() {
        // Required empty public constructor
    }

    /**
     * Runs after the layout from onCreateView is attached to the activity, which is why views are
     * found through getActivity().findViewById. It binds views and listeners, restores saved
     * state, picks the connected or disconnected panel and registers for events. The later
     * onResume repeats the panel choice and registers again only if not already registered.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSourceSelect = (TextView)getActivity().findViewById(R.id.select_source_textView);
        mNoSource = (TextView)getActivity().findViewById(R.id.source_textView);
        mSourceName = (TextView)getActivity().findViewById(R.id.source_name_value);
        mSourceBrand = (TextView)getActivity().findViewById(R.id.source_brand_value);
        mSourceModel = (TextView)getActivity().findViewById(R.id.source_model_value);
        mSourceOs = (TextView)getActivity().findViewById(R.id.source_os_value);
        mSourceSerial = (TextView)getActivity().findViewById(R.id.source_serial_value);
        mClear = (Button)getActivity().findViewById(R.id.clear_button);
        mSelect = (Button)getActivity().findViewById(R.id.select_button);
        mRepeatButton = (Button)getActivity().findViewById(R.id.repeatButton);
        // Repeat resets the shared device state and shows the connected panel with the empty
        // source row. Unlike clear(), it leaves the enabled state of Clear and Select unchanged.
        mRepeatButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                ((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().reset();

                mConnectedLayout.setVisibility(View.VISIBLE);
                mDisconnectedLayout.setVisibility(View.GONE);
                mIOSDemoLayout.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mSourceDetailsContainer.setVisibility(View.GONE);
                mSourceContainer.setVisibility(View.VISIBLE);

            }
        });
        mButonSettings = (TextView)getActivity().findViewById(R.id.goto_connection);
        mButonSettings2 = (TextView)getActivity().findViewById(R.id.goto_connection_2);
        mConnectedLayout = (RelativeLayout)getActivity().findViewById(R.id.iosdemo_connected);
        mIOSDemoLayout = (RelativeLayout)getActivity().findViewById(R.id.iosdemodisabled_disconnected);
        mDisconnectedLayout = (RelativeLayout)getActivity().findViewById(R.id.iosdemo_disconnected);
        mProcessingLayout = (RelativeLayout)getActivity().findViewById(R.id.processing_div);
        mErrorLayout = (RelativeLayout)getActivity().findViewById(R.id.error_div);
        mSourceDetailsContainer = (LinearLayout)getActivity().findViewById(R.id.source_details_container);
        mSourceContainer = (RelativeLayout)getActivity().findViewById(R.id.source_container);
        mProcessingTitle = (TextView)getActivity().findViewById(R.id.processing_title);
        mProcessingSubTitle = (TextView)getActivity().findViewById(R.id.processing_subtitle);
        mErrorTitle = (TextView)getActivity().findViewById(R.id.error_title);
        mWorkBatch_line = (LinearLayout)getActivity().findViewById(R.id.work_batch_line);
        mFinalCustomer_line = (LinearLayout)getActivity().findViewById(R.id.final_customer_line);

        // Both spinners use lists held by POSApplication. onItemSelected maps positions back
        // through the same list, so the adapter order must match getWork_batches().
        WorkBatchListValueAdapter adapter =
                new WorkBatchListValueAdapter(getActivity(),
                        R.layout.simple_dropdown_line, R.id.option_tag, ((POSApplication) getActivity().getApplication()).getWork_batches());
        // setSelected takes the stored selection and returns its position in the list, which is
        // then applied to the spinner.
        int selected = adapter.setSelected(((POSApplication) getActivity().getApplication()).getSelectedWork_Batch());
        mSv = (Spinner) getActivity().findViewById(R.id.work_batch_value);
        mSv.setAdapter(adapter);
        mSv.setSelection(selected);
        mSv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                // A pick stores the id of the list item at that position as the selected work
                // batch, passing true as the second argument.
                Log.i(TAG, "Item clicked: " + position + " :: " + id);
                ((POSApplication) getActivity().getApplication()).setSelectedWork_Batch(((POSApplication) getActivity().getApplication()).getWork_batches().get(position).getId(), true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.i(TAG, "onNothingSelected");
            }
        });

        // Same pattern as the work-batch spinner, over getFinal_customers() and the selected final
        // customer.
        FinalCustomerListValueAdapter adapter1 =
                new FinalCustomerListValueAdapter(getActivity(),
                        R.layout.simple_dropdown_line, R.id.option_tag, ((POSApplication) getActivity().getApplication()).getFinal_customers());
        int selectedCustomer = adapter1.setSelected(((POSApplication) getActivity().getApplication()).getSelectedFinal_Customer());
        mSvCustomer = (Spinner) getActivity().findViewById(R.id.final_customer_value);
        mSvCustomer.setAdapter(adapter1);
        mSvCustomer.setSelection(selectedCustomer);
        mSvCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                Log.i(TAG, "Item clicked: " + position + " :: " + id);
                ((POSApplication) getActivity().getApplication()).setSelectedFinal_Customer(((POSApplication) getActivity().getApplication()).getFinal_customers().get(position).getId(), true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.i(TAG, "onNothingSelected");
            }
        });

        mAnalyticsTracker = ((POSApplication) getActivity().getApplication()).getTracker();

        // Starting state is the connected panel with the empty source row. Clear and Select stay
        // disabled until an info event for a chosen source arrives. The connected/disconnected
        // check further down may replace this panel.
        mConnectedLayout.setVisibility(View.VISIBLE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mIOSDemoLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mSourceContainer.setVisibility(View.VISIBLE);
        mSourceDetailsContainer.setVisibility(View.GONE);
        mClear.setEnabled(false);
        mSelect.setEnabled(false);
        mSourceSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In off-grid mode a confirmation dialog appears first, and searchSource runs only
                // if the user continues. The dialog is rebuilt whenever it is not showing.
                if(mListener.getService().isOff_grid()){
                    if(mOffGridBox == null || !mOffGridBox.isShowing()) {
                        mOffGridBox = new MaterialDialog.Builder(getActivity())
                            .title(R.string.offgrid_title)
                            .content(R.string.offgrid_message)
                            .positiveText(R.string.continueanyway)
                            .negativeText(R.string.action_cancel)
                            .positiveColorRes(R.color.CP_Blue)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    searchSource();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .build();
                    }
                    // Skips show when the dialog is already on screen, which is also the case
                    // where the builder above was not run.
                    if(!mOffGridBox.isShowing()){
                        mOffGridBox.show();
                    }
                }else {
                    searchSource();
                }
            }
        });
        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });

        mSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same off-grid gate as the source row, but Continue calls startIOSDemo. Because
                // mOffGridBox is rebuilt here, the click that last built it decides which action
                // Continue runs.
                if(mListener.getService().isOff_grid()){
                    if(mOffGridBox == null || !mOffGridBox.isShowing()) {
                        mOffGridBox = new MaterialDialog.Builder(getActivity())
                                .title(R.string.offgrid_title)
                                .content(R.string.offgrid_message)
                                .positiveText(R.string.continueanyway)
                                .negativeText(R.string.action_cancel)
                                .positiveColorRes(R.color.CP_Blue)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        startIOSDemo();
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .build();
                    }
                    if(!mOffGridBox.isShowing()){
                        mOffGridBox.show();
                    }
                }else {
                    startIOSDemo();
                }
            }
        });

        // Restored only when the fragment is recreated with saved state; on a first creation the
        // field stays null.
        if (savedInstanceState != null) {
            mSelectIOSDemoDeviceResult = savedInstanceState.getParcelable(MULTIMEDIA_SELECT_DEVICE_RESULT_KEY);
        }

        // Without a box, or without a live connection, the disconnected panel wins and the shared
        // device state is reset. Otherwise showConnected chooses between the connected and
        // unsupported-version panels.
        if (!mListener.hasBox() || !mListener.isConnected()) {
            showNotConnected();
        }else {
            showConnected();
        }


        // Both settings links hand off to the host's showSettings.
        mButonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showSettings();
            }
        });

        mButonSettings2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showSettings();
            }
        });

        // Sticky events left on the bus are cleared before registering, so this fragment is not
        // handed old connection or device events when it registers. The registration is skipped
        // while the host has no service.
        if (mListener.getService() != null) {
            mListener.getService().getEventBus().removeAllStickyEvents();
            mListener.getService().getEventBus().registerSticky(this);
        }
    }

    /**
     * Handles a connection error by its message text. A non-null message refreshes the four
     * dialogs and shows at most one of them; a message outside the handled codes shows no dialog.
     * In both cases the error panel is displayed afterwards.
     */
    public void onEventMainThread(WebSocketError evt) {
        if (evt != null && evt.getMsg() != null) {
            // Each dialog is created once and then reused. Dismissing it first closes a copy left
            // showing by an earlier error before a new one is shown.
            if (mErrorWebSocket != null) {
                mErrorWebSocket.dismiss();
            }
            if(mErrorWebSocket == null) {
                mErrorWebSocket = new MaterialDialog.Builder(getActivity())
                        .title(R.string.kkb_disconnected_title)
                        .content(R.string.kkb_disconnected_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                showNotConnected();
                            }
                        })
                        .build();
            }


            if (mErrorWebBusy != null) {
                mErrorWebBusy.dismiss();
            }
            if(mErrorWebBusy == null) {
                mErrorWebBusy = new MaterialDialog.Builder(getActivity())
                        .title(R.string.busy_error)
                        .content(R.string.busy_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                return;
                            }
                        })
                        .build();
            }

            if (mErrorWebForbidden != null) {
                mErrorWebForbidden.dismiss();
            }
            if(mErrorWebForbidden == null) {
                mErrorWebForbidden = new MaterialDialog.Builder(getActivity())
                        .title(R.string.forbidden_error)
                        .content(R.string.forbidden_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                return;
                            }
                        })
                        .build();
            }

            if (mErrorWebOccupied != null) {
                mErrorWebOccupied.dismiss();
            }
            if(mErrorWebOccupied == null) {
                mErrorWebOccupied = new MaterialDialog.Builder(getActivity())
                        .title(R.string.occupied_error)
                        .content(R.string.occupied_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                return;
                            }
                        })
                        .build();
            }

            // "conn" or "nobox" opens the disconnected dialog, whose OK switches to the
            // disconnected panel. "busy", "forbidden" and "not_available" open their own dialogs,
            // which just close. For example, "busy" shows only mErrorWebBusy.
            if (evt.getMsg().equals("conn") ||
                    evt.getMsg().equals("nobox")
                    ) {
                mErrorWebSocket.show();
            } else if (evt.getMsg().equals("busy")) {
                mErrorWebBusy.show();
            } else if (evt.getMsg().equals("forbidden")) {
                mErrorWebForbidden.show();
            } else if (evt.getMsg().equals("not_available")) {
                mErrorWebOccupied.show();
            }
        }
        // displayErrorProcessing sets the generic processing-error hint, so the raw message must
        // be written after it to stay visible. For example, a "busy" error ends with "busy" as the
        // error title hint.
        displayErrorProcessing();
        mErrorTitle.setHint(evt.getMsg());
    }

    /**
     * A connection restores the connected or unsupported panel through showConnected; the stored
     * source and the detail panel are left as they are.
     */
    public void onEventMainThread(WebSocketConnect evt) {
        showConnected();
    }

    /**
     * Reply to the info request sent by sourceFast. With device data and a stored source, it
     * copies the reported fields onto that source, stores it in the device list, shows the details
     * and enables Clear and Select. With no data or no source, it disables both buttons, resets
     * the shared state and shows the error panel.
     */
    public void onEventMainThread(WebSocketIOSDemoInfoDeviceEvent evt) {
        if(evt.getDev()!= null) {
            IOSDemoProgressData dev = evt.getDev();
            // The event does not name a device, so its data is applied to whatever source is
            // currently stored. The source's MAC and id are not overwritten by the copy below.
            IOSDemoDevice source = ((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().getSource();
            if(source != null) {
                source.setBrand(dev.getBrand());
                source.setManufacturer(dev.getManufacturer());
                source.setImei(dev.getImei());
                source.setName(dev.getName());
                source.setOs(dev.getOs());
                source.setSdk(dev.getSdk());
                source.setModel(dev.getModel());
                source.setSerial(dev.getSerial());

                ((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().addDevice(source);

                Log.i("SET_SOURCE", source.getName() + "");
                // Calls setSource with the updated source's MAC only while a stored source exists
                // and has that same MAC. This happens after addDevice has stored the new details.
                if (((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().getSource()!= null && source.getMac().equals(((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().getSource().getMac())) {
                    ((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().setSource(source.getMac());
                }
                // Add device info to view
                mSourceName.setText(source.getName());
                mSourceBrand.setText(source.getBrand());
                mSourceModel.setText(source.getModel());
                mSourceOs.setText(source.getOs());
                mSourceSerial.setText(source.getSerial());

                // Switches from the source row to the detail panel. This is the only place that
                // enables Clear and Select, so a demo can be started only after device info has
                // arrived.
                mConnectedLayout.setVisibility(View.VISIBLE);
                mDisconnectedLayout.setVisibility(View.GONE);
                mIOSDemoLayout.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mSourceDetailsContainer.setVisibility(View.VISIBLE);
                mSourceContainer.setVisibility(View.GONE);
                mClear.setEnabled(true);
                mSelect.setEnabled(true);
            }else{
                // With no stored source to apply the data to, the reply is treated as a failure
                // and the selection is reset.
                Log.i("onEventMainThread", "WebSocketIOSDemoInfoDeviceEvent e1");
                mClear.setEnabled(false);
                mSelect.setEnabled(false);
                ((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().reset();

                displayErrorProcessing();
            }

        }else {
            // An event without device data is handled the same way as a missing source.
            Log.i("onEventMainThread", "WebSocketIOSDemoInfoDeviceEvent e2");
            mClear.setEnabled(false);
            mSelect.setEnabled(false);
            ((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().reset();
            displayErrorProcessing();
        }
    }

    /**
     * Every disconnect resets the shared device state through showNotConnected, so a source must
     * be chosen again after reconnecting.
     */
    public void onEventMainThread(WebSocketDisconnect evt) {
        showNotConnected();
    }

    /**
     * Returns to an empty selection: it resets the shared device state, shows the connected panel
     * with the source row and disables Clear and Select until a new source is looked up. Also runs
     * when the demo activity returns.
     */
    private void clear(){
        ((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().reset();

        mConnectedLayout.setVisibility(View.VISIBLE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mIOSDemoLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mSourceContainer.setVisibility(View.VISIBLE);
        mSourceDetailsContainer.setVisibility(View.GONE);
        mClear.setEnabled(false);
        mSelect.setEnabled(false);
    }

    /**
     * Shows only the error panel, with the generic processing-error hint. Callers with a more
     * specific message, like the WebSocketError handler, overwrite the hint afterwards. Source
     * containers and button states are left untouched.
     */
    private void displayErrorProcessing(){
        mErrorTitle.setHint(getResources().getString(R.string .processing_error));
        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mIOSDemoLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Chooses between the connected panel and the unsupported-version panel from the box string,
     * but only when no lookup is in progress. While the processing panel is visible the current
     * panels stay, so a reconnect does not hide a pending lookup. The disconnected and error
     * panels are hidden in either case.
     */
    private void showConnected() {
        if (mProcessingLayout.getVisibility() != View.VISIBLE) {
            Log.i(TAG, "Box: " + mListener.getService().getBox());
            if (mListener.getService().getBox() != null) {
                // The version is the text after the last '/'. With no '/', lastIndexOf gives -1,
                // so the whole string is used; for example, "box/1.1-R090" yields "1.1-R090".
                String version = mListener.getService().getBox().substring(mListener.getService().getBox().lastIndexOf("/") + 1);
                // String.compareTo compares character by character, not numerically. "1.1-R090" is
                // not below "1.1-R086", so the connected panel is shown; "1.1-R085" is below it,
                // so the unsupported panel is shown.
                if(version.compareTo("1.1-R086") < 0) {
                    mIOSDemoLayout.setVisibility(View.VISIBLE);
                    mConnectedLayout.setVisibility(View.GONE);
                }else{
                    mConnectedLayout.setVisibility(View.VISIBLE);
                    mIOSDemoLayout.setVisibility(View.GONE);
                }
            }else{
                // Without a box string the version check is skipped and the connected panel is
                // shown.
                mConnectedLayout.setVisibility(View.VISIBLE);
                mIOSDemoLayout.setVisibility(View.GONE);
            }
        }
        mDisconnectedLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
    }

    /**
     * Disconnected state: resets the shared device state, shows only the disconnected panel with
     * the empty source row and disables Clear and Select. It is also the OK action of the
     * disconnection dialog.
     */
    private void showNotConnected() {
        ((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().reset();

        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.VISIBLE);
        mIOSDemoLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mSourceContainer.setVisibility(View.VISIBLE);
        mSourceDetailsContainer.setVisibility(View.GONE);
        mClear.setEnabled(false);
        mSelect.setEnabled(false);
    }

    /**
     * Asks the service for details of the stored source and shows the processing panel while
     * waiting; the reply arrives as a WebSocketIOSDemoInfoDeviceEvent. Expects a stored source
     * with a non-null id, as set by onActivityResult just before the call.
     */
    private void sourceFast() {
        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mIOSDemoLayout.setVisibility(View.GONE);
        // While visible, the processing panel also keeps showConnected from changing panels, until
        // the reply or an error replaces it.
        mProcessingLayout.setVisibility(View.VISIBLE);

        IOSDemoDevice source = ((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().getSource();
        Log.i(TAG, "IOSDemo sourceFast: " + source.getId());

        Message msg = new Message();
        msg.setType("COM");
        // Only ids with the six-character "APPLE@" prefix can be queried. The prefix is cut off
        // and the rest is sent as the value, so "APPLE@abc" sends "abc". Any other id shows the
        // error panel and sends nothing.
        if(source.getId().startsWith("APPLE@")) {
            msg.setName("IOSDEMO_IDEVICE_INFO");
            msg.setValue(source.getId().substring(6));
        } else {
            displayErrorProcessing();
            return;
        }
        // Every outgoing message carries type "COM", this class name and this client name.
        msg.setCl("IOSDemoManagement");
        msg.setClient("CAJITAclient");

        mListener.getService().sendMessage(msg);
    }

    /**
     * Handles the two launched activities. The demo activity's return clears the selection
     * whatever its result code. The chooser's result is used only when it is RESULT_OK with data,
     * so a cancelled chooser leaves the panels unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult code: " + requestCode + " result: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IOSDEMO_REQUEST_ID) {
            clear();
        } else if (requestCode == SELECT_SOURCE_DEVICE_REQUEST_ID) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Log.i("MultimediaFragment", "SELECT_SOURCE_DEVICE_REQUEST_ID");
                    // The chooser returns its result as a parcelable under "ACTIVITY_RESULT"; a
                    // result without a selected device shows the error panel.
                    SelectIOSDemoDeviceResult selectResult = data.getParcelableExtra("ACTIVITY_RESULT");
                    // The chosen device becomes the source by its MAC, then sourceFast requests
                    // its details using the source's id.
                    if (selectResult.getSelectedDevice() != null) {
                        ((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().setSource(selectResult.getSelectedDevice().getMac());
                        sourceFast();
                    } else {
                        displayErrorProcessing();
                    }
                }
            }
        }
    }

    /**
     * Captures the host as the listener. A host that does not implement
     * KemykoBoxListFragment.KemykoBoxUiListener fails here with a ClassCastException naming the
     * context, rather than later on first use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (KemykoBoxListFragment.KemykoBoxUiListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SONUiListener");
        }
    }

    /**
     * Passing false leaves attaching the view to the framework; once it is attached,
     * onActivityCreated can find its views through the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_iosdemo, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("MM.onPause", " onPause");
    }

    /**
     * Refreshes what can change while the screen is away. It shows or hides the work-batch and
     * final-customer rows by the application's flags, marks the current stage, registers on the
     * event bus again after onStop and picks the connected or disconnected panel again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(((POSApplication) getActivity().getApplication()).hasSelect_workbatch_tt()){
            mWorkBatch_line.setVisibility(View.VISIBLE);
            // Re-reads the stored work batch, so the spinner shows it even if it changed after the
            // adapter was built.
            mSv.setSelection(((WorkBatchListValueAdapter)mSv.getAdapter()).setSelected(((POSApplication) getActivity().getApplication()).getSelectedWork_Batch()));
        }else{
            // With the row hidden, the stored work batch is set to "-1"; the final-customer branch
            // below does the same with its own setter.
            mWorkBatch_line.setVisibility(View.GONE);
            ((POSApplication) getActivity().getApplication()).setSelectedWork_Batch("-1", true);
        }
        if(((POSApplication) getActivity().getApplication()).hasSelect_customer_fr()){
            mFinalCustomer_line.setVisibility(View.VISIBLE);
            mSvCustomer.setSelection(((FinalCustomerListValueAdapter)mSvCustomer.getAdapter()).setSelected(((POSApplication) getActivity().getApplication()).getSelectedFinal_Customer()));
        }else{
            mFinalCustomer_line.setVisibility(View.GONE);
            ((POSApplication) getActivity().getApplication()).setSelectedFinal_Customer("-1", true);
        }

        ((POSApplication) getActivity().getApplication()).getState().setCurrentStage(AppContextState.SELECT_IOSDEMO_DEVICES);

        // onStop unregisters, so after a restart this registers again. The isRegistered check
        // avoids a second registration when onResume directly follows onActivityCreated. Clearing
        // sticky events first again keeps old events from being delivered.
        if (mListener.getService() != null && !mListener.getService().getEventBus().isRegistered(this)) {
            mListener.getService().getEventBus().removeAllStickyEvents();
            mListener.getService().getEventBus().registerSticky(this);
        }
        // Same rule as in onActivityCreated; a disconnection found here also resets the device
        // state.
        boolean needsBox = !mListener.hasBox()
                || !mListener.isConnected();
        Log.i("MM.onResume", " " + needsBox);
        if (needsBox) {
            showNotConnected();
        } else {
            showConnected();
        }
    }

    /**
     * Writes the chosen-device result, which may be null, so onActivityCreated can restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(MULTIMEDIA_SELECT_DEVICE_RESULT_KEY, mSelectIOSDemoDeviceResult);
    }

    /**
     * Unregisters before super.onStop, so no bus event reaches this fragment while it is stopped;
     * onResume registers it again.
     */
    @Override
    public void onStop() {
        if (mListener.getService() != null) {
            mListener.getService().getEventBus().unregister(this);
        }
        super.onStop();
    }

    /**
     * Opens the device chooser with an empty extras bundle; its answer comes back in
     * onActivityResult under SELECT_SOURCE_DEVICE_REQUEST_ID. The choice is also logged as an
     * analytics event.
     */
    public void searchSource() {
        Intent I = new Intent(getActivity(), SelectIOSDemoDeviceActivity.class);
        Bundle arg = new Bundle();
        I.putExtras(arg);
        startActivityForResult(I, SELECT_SOURCE_DEVICE_REQUEST_ID);
        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("choose")
                .setLabel("Select_IOSDemo_Source")
                .build());
    }

    /**
     * Confirms and starts the demo on the stored source. It first clears the full_clean flag,
     * builds the confirmation once and afterwards only updates its text, then shows it unless it
     * is already showing. Needs a stored source, because the text reads that source's model.
     */
    public void startIOSDemo() {
        ((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().setFull_clean(false);
        if(mIOSDemoConfirmation == null) {
            mIOSDemoConfirmation = new MaterialDialog.Builder(getActivity())
                    .title(R.string.warning)
                    .content(getResources().getString(R.string.iosdemo_confirmation_message, ((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().getSource().getModel()))
                    .positiveText(R.string.accept)
                    .negativeText(R.string.action_cancel)
                    .positiveColorRes(R.color.CP_Blue)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Accept opens the demo activity. Its return is handled under
                            // IOSDEMO_REQUEST_ID, which clears the selection, and the start is
                            // recorded for analytics.
                            Intent I = new Intent(getActivity(), IOSDemoDeviceActivity.class);
                            Bundle arg = new Bundle();
                            I.putExtras(arg);
                            startActivityForResult(I, IOSDEMO_REQUEST_ID);
                            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_interaction")
                                    .setAction("start")
                                    .setLabel("IOSDemo_Device")
                                    .build());
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build();
        }else{
            // The dialog is reused, so its content is refreshed here; without this step the text
            // would keep the model of the source from the first call.
            mIOSDemoConfirmation.setContent(getResources().getString(R.string.iosdemo_confirmation_message, ((POSApplication) getActivity().getApplication()).getState().getIOSDemoDevicesObj().getSource().getModel()));
        }
        if(!mIOSDemoConfirmation.isShowing()){
            mIOSDemoConfirmation.show();
        }
    }

}
