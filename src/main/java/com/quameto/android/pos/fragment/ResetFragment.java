/*
 * Drives the screen where a device is picked and then reset through a box that the host activity's
 * websocket service reaches. Picking opens a device-selection activity. Its result sets the source
 * in the application's shared reset state, a device-info request is sent, and the reply event
 * fills the details and enables Clear and Select. Select runs a chain of warning dialogs that ends
 * by launching the reset activity, and its return clears everything. Connect, disconnect and error
 * events from the service's event bus switch between the connected, disconnected, processing and
 * error layouts, and most steps read or reset the same shared state.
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

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.activity.ResetDeviceActivity;
import com.quameto.android.pos.activity.SelectResetDeviceActivity;
import com.quameto.android.pos.adapter.FinalCustomerListValueAdapter;
import com.quameto.android.pos.adapter.WorkBatchListValueAdapter;
import com.quameto.android.pos.model.reset.ResetDevice;
import com.quameto.android.pos.model.reset.ResetProgressData;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.result.SelectResetDeviceResult;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketResetInfoDeviceEvent;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.model.AppContextState;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Needs a host activity that implements KemykoBoxUiListener. Every service, box and connection
 * check goes through that listener, so the fragment works only while attached to such a host. The
 * state methods below decide which of the screen layouts is visible.
 */
public class ResetFragment extends Fragment {

    private static final String TAG = LogUtils.makeLogTag(ResetFragment.class);

    /**
     * Taken from the application in onActivityCreated. searchSource and the reset confirmation
     * send events through it, so both need onActivityCreated to have run first.
     */
    private Tracker mAnalyticsTracker;

    /**
     * Request code given to startActivityForResult by searchSource; onActivityResult matches on it
     * to read the chosen device.
     */
    private static final int SELECT_SOURCE_DEVICE_REQUEST_ID = 1011;
    /**
     * Bundle key under which mSelectResetDeviceResult is saved in onSaveInstanceState and read
     * back in onActivityCreated.
     */
    private static final String MULTIMEDIA_SELECT_DEVICE_RESULT_KEY = "RESET_SELECT_DEVICE_RESULT";

    /**
     * Request code for the reset activity launched from the confirmation dialog; any result for
     * it, OK or not, ends in clear().
     */
    private static final int RESET_REQUEST_ID = 1012;

    private SelectResetDeviceResult mSelectResetDeviceResult;
    /**
     * Set in onAttach from the host context; gives access to the service, the box and connection
     * status, and the settings screen.
     */
    KemykoBoxListFragment.KemykoBoxUiListener mListener;

    private TextView mButonSettings, mButonSettings2, mNoSource, mSourceName, mSourceBrand, mSourceModel, mSourceOs,mSourceSelect,
            mSourceSerial, mProcessingTitle, mProcessingSubTitle,mErrorTitle;

    private LinearLayout mSourceDetailsContainer, mWorkBatch_line, mFinalCustomer_line;
    /**
     * Clear empties the selection and Select starts the reset chain; both stay disabled until
     * device info for a chosen source has arrived.
     */
    private Button mSelect,mClear,mRepeatButton;

    /**
     * Each dialog is built the first time it is needed and reused after that; startReset refreshes
     * the text of the reset-chain dialogs on every call.
     */
    private MaterialDialog mResetEncryption,mOffGridBox,mOffGridSelectBox,mResetConfirmation,mResetClearAppData,mErrorWebSocket,mErrorWebForbidden,mErrorWebBusy,mErrorWebOccupied;
    /**
     * Screens toggled by the state methods: connected, reset disabled for an older box version,
     * disconnected, waiting for device info, and error.
     */
    private RelativeLayout mConnectedLayout,mResetLayout,mDisconnectedLayout,mProcessingLayout,mErrorLayout;

    private RelativeLayout mSourceContainer;

    /**
     * Work batch and final customer pickers; their adapters wrap the application's lists, so a
     * spinner position maps directly to an entry in that list.
     */
    private Spinner mSv,mSvCustomer;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult code: " + requestCode+" result: "+resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Only this fragment's two request codes are handled; any other code gets just the super
        // call.
        switch (requestCode) {

            case SELECT_SOURCE_DEVICE_REQUEST_ID:
                // A cancelled pick or a missing intent leaves the screen as it was.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Log.i("MultimediaFragment","SELECT_SOURCE_DEVICE_REQUEST_ID");

                    // The picker returns its result under the ACTIVITY_RESULT extra.
                    SelectResetDeviceResult result = data.getParcelableExtra("ACTIVITY_RESULT");

                    // The source is stored by MAC in the shared reset state before sourceFast
                    // runs, because sourceFast reads it back from there to build its request.
                    if(result.getSelectedDevice()!=null){
                        ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().setSource(result.getSelectedDevice().getMac());
                        sourceFast();
                    }else{
                        displayErrorProcessing();
                    }

                }
                break;
            // Whatever the reset activity returns, the shared state and the screen go back to the
            // empty source picker.
            case RESET_REQUEST_ID:
                clear();
                break;

        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception...
        try {
            mListener = (KemykoBoxListFragment.KemykoBoxUiListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SONUiListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Inflates without attaching to the container; the views are looked up later, through the
        // activity, once this layout is in its hierarchy.
        return inflater.inflate(R.layout.activity_reset, container, false);
    }

    @Override
    public void onActivityCreated(Bundle onSavedInstanceState) {
        super.onActivityCreated(onSavedInstanceState);
        // Lookups go through the activity, which works because by onActivityCreated the inflated
        // layout is part of the activity's view tree.
        mSourceSelect = (TextView) getActivity().findViewById(R.id.select_source_textView);
        mNoSource = (TextView) getActivity().findViewById(R.id.source_textView);
        mSourceName = (TextView) getActivity().findViewById(R.id.source_name_value);
        mSourceBrand = (TextView) getActivity().findViewById(R.id.source_brand_value);
        mSourceModel = (TextView) getActivity().findViewById(R.id.source_model_value);
        mSourceOs = (TextView) getActivity().findViewById(R.id.source_os_value);
        mSourceSerial = (TextView) getActivity().findViewById(R.id.source_serial_value);
        mClear = (Button) getActivity().findViewById(R.id.clear_button);
        mSelect = (Button) getActivity().findViewById(R.id.select_button);

        mRepeatButton = (Button) getActivity().findViewById(R.id.repeatButton);
        // Drops the shared reset state and goes back from the error screen to the source picker;
        // Clear and Select keep whatever enabled state they had.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().reset();

                mConnectedLayout.setVisibility(View.VISIBLE);
                mDisconnectedLayout.setVisibility(View.GONE);
                mResetLayout.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);

                mSourceDetailsContainer.setVisibility(View.GONE);
                mSourceContainer.setVisibility(View.VISIBLE);

            }
        });

        mButonSettings = (TextView) getActivity().findViewById(R.id.goto_connection);
        mButonSettings2 = (TextView) getActivity().findViewById(R.id.goto_connection_2);
        mConnectedLayout = (RelativeLayout) getActivity().findViewById(R.id.reset_connected);
        mResetLayout = (RelativeLayout) getActivity().findViewById(R.id.resetdisabled_disconnected);
        mDisconnectedLayout = (RelativeLayout) getActivity().findViewById(R.id.reset_disconnected);
        mProcessingLayout = (RelativeLayout) getActivity().findViewById(R.id.processing_div);
        mErrorLayout = (RelativeLayout) getActivity().findViewById(R.id.error_div);

        mSourceDetailsContainer = (LinearLayout) getActivity().findViewById(R.id.source_details_container);
        mSourceContainer = (RelativeLayout) getActivity().findViewById(R.id.source_container);

        mProcessingTitle = (TextView) getActivity().findViewById(R.id.processing_title);
        mProcessingSubTitle = (TextView) getActivity().findViewById(R.id.processing_subtitle);

        mErrorTitle = (TextView) getActivity().findViewById(R.id.error_title);


        mWorkBatch_line = (LinearLayout) getActivity().
                findViewById(R.id.work_batch_line);
        mFinalCustomer_line = (LinearLayout) getActivity().
                findViewById(R.id.final_customer_line);


        // The adapter gets the application's work batch list, the same list that the selection
        // listener below indexes by position.
        WorkBatchListValueAdapter adapter = new WorkBatchListValueAdapter(getActivity(),
                R.layout.simple_dropdown_line, R.id.option_tag, ((POSApplication) getActivity().getApplication()).getWork_batches());


        // setSelected turns the stored work batch selection into the position that setSelection
        // receives.
        int selected_work_batch = adapter.setSelected(
                ((POSApplication) getActivity().getApplication()).getSelectedWork_Batch());

        mSv = (Spinner) getActivity().findViewById(R.id.work_batch_value);
        mSv.setAdapter(adapter);
        mSv.setSelection(selected_work_batch);
        mSv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Position i indexes the application's list, and that entry's id becomes the stored
            // selection; the true flag goes straight to the application setter.
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.i(TAG, "Item clicked: " + i + " :: " + l);
                ((POSApplication) getActivity().getApplication()).setSelectedWork_Batch(
                        ((POSApplication) getActivity().getApplication()).getWork_batches().get(i).getId()

                        , true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.i(TAG, "onNothingSelected");
            }
        });


        // Same pattern as the work batch picker, applied to the final customer list.
        FinalCustomerListValueAdapter adapter_final_customer = new FinalCustomerListValueAdapter(getActivity(),
                R.layout.simple_dropdown_line, R.id.option_tag, ((POSApplication) getActivity().getApplication()).getFinal_customers());


        int selected_f_customer = adapter_final_customer.setSelected(
                ((POSApplication) getActivity().getApplication()).getSelectedFinal_Customer());

        mSvCustomer = (Spinner) getActivity().findViewById(R.id.final_customer_value);
        mSvCustomer.setAdapter(adapter_final_customer);
        mSvCustomer.setSelection(selected_f_customer);
        mSvCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.i(TAG, "Item clicked: " + i + " :: " + l);
                ((POSApplication) getActivity().getApplication()).setSelectedFinal_Customer(
                        ((POSApplication) getActivity().getApplication()).getFinal_customers().get(i).getId()

                        , true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.i(TAG, "onNothingSelected");
            }
        });


        mAnalyticsTracker = ((POSApplication) getActivity().getApplication()).getTracker();

        // Starting state: source picker shown, details hidden, and both action buttons off until
        // device info arrives.
        mConnectedLayout.setVisibility(View.VISIBLE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mResetLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);

        mSourceContainer.setVisibility(View.VISIBLE);
        mSourceDetailsContainer.setVisibility(View.GONE);

        mClear.setEnabled(false);
        mSelect.setEnabled(false);

        mSourceSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In off-grid mode the user must confirm before the device picker opens; otherwise
                // it opens at once.
                if (mListener.getService().isOff_grid()) {
                    // Built once and reused. The Select button keeps its own dialog with its own
                    // positive action.
                    if (mOffGridBox == null) {
                        mOffGridBox = new MaterialDialog.Builder(getActivity())
                                .title(R.string.offgrid_title)
                                .content(R.string.offgrid_message)
                                .positiveText(R.string.continueanyway)
                                .negativeText(R.string.action_cancel)
                                .positiveColorRes(R.color.CP_Blue)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        searchSource();
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .build();
                    }

                    // Keeps a dialog that is already up from being shown a second time.
                    if(!mOffGridBox.isShowing()){
                        mOffGridBox.show();
                    }
                }else{
                    searchSource();
                }
            }
        });

        mClear.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                clear();
            }
        });

        mSelect.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Same off-grid confirmation as for picking the source, but here the positive
                // action starts the reset chain.
                if (mListener.getService().isOff_grid()) {
                    if (mOffGridSelectBox == null) {
                        mOffGridSelectBox = new MaterialDialog.Builder(getActivity())
                                .title(R.string.offgrid_title)
                                .content(R.string.offgrid_message)
                                .positiveText(R.string.continueanyway)
                                .negativeText(R.string.action_cancel)
                                .positiveColorRes(R.color.CP_Blue)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        startReset();
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .build();
                    }

                    if(!mOffGridSelectBox.isShowing()){
                        mOffGridSelectBox.show();
                    }
                }else{
                    startReset();
                }

            }
        });

        // After a recreation, restores the pick result that onSaveInstanceState saved.
        if(onSavedInstanceState != null) {
            mSelectResetDeviceResult = onSavedInstanceState.getParcelable(MULTIMEDIA_SELECT_DEVICE_RESULT_KEY);
        }


        // The connected screens need both a box and a live connection; if either is missing,
        // showNotConnected also resets the shared state.
        if (mListener.hasBox()&&mListener.isConnected()){
            showConnected();
        }else{
            showNotConnected();
        }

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

        // Removing all sticky events before registerSticky means no stale event replays into the
        // handlers at registration; later events reach the onEventMainThread methods.
        if(mListener.getService() != null) {
            mListener.getService().getEventBus().removeAllStickyEvents();
            mListener.getService().getEventBus().registerSticky(this);
        }
    }

    /**
     * Returns to an empty selection: shared reset state emptied, source picker shown, details
     * hidden and both buttons disabled. The Clear button uses it, and so does the return from the
     * reset activity.
     */
    private void clear() {

        ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().reset();

        mConnectedLayout.setVisibility(View.VISIBLE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mResetLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);

        mSourceContainer.setVisibility(View.VISIBLE);
        mSourceDetailsContainer.setVisibility(View.GONE);

        mClear.setEnabled(false);
        mSelect.setEnabled(false);

    }

    /**
     * Saves the pick result so onActivityCreated can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(MULTIMEDIA_SELECT_DEVICE_RESULT_KEY, mSelectResetDeviceResult);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With the work batch option off, the row is hidden and the selection is forced to "-1".
        // With it on, the spinner is synced again with the stored selection, which may have
        // changed while paused.
        if (((POSApplication) getActivity().getApplication()).hasSelect_workbatch_tt()) {

            mWorkBatch_line.setVisibility(View.VISIBLE);

            mSv.setSelection(((WorkBatchListValueAdapter) mSv.getAdapter()).setSelected(
                    ((POSApplication) getActivity().getApplication()).getSelectedWork_Batch()));
        } else {
            mWorkBatch_line.setVisibility(View.GONE);
            ((POSApplication) getActivity().getApplication()).setSelectedWork_Batch("-1", true);
        }

        // Same handling for the final customer row and its stored selection.
        if (((POSApplication) getActivity().getApplication()).hasSelect_customer_fr()) {
            mFinalCustomer_line.setVisibility(View.VISIBLE);

            mSvCustomer.setSelection(((FinalCustomerListValueAdapter) mSvCustomer.getAdapter()).setSelected(
                    ((POSApplication) getActivity().getApplication()).getSelectedFinal_Customer()));
        } else {
            mFinalCustomer_line.setVisibility(View.GONE);
            ((POSApplication) getActivity().getApplication()).setSelectedFinal_Customer("-1", true);
        }

        ((POSApplication) getActivity().getApplication()).getState().setCurrentStage(AppContextState.SELECT_RESET_DEVICES);

        // onStop unregisters, so registration is repeated here; the isRegistered check skips it
        // when onActivityCreated has just registered.
        if(mListener.getService() != null ) {
            if(!mListener.getService().getEventBus().isRegistered(this)) {
                mListener.getService().getEventBus().removeAllStickyEvents();
                mListener.getService().getEventBus().registerSticky(this);
            }
        }

        Log.i("MM.onResume"," "+(!mListener.hasBox()||!mListener.isConnected()));
        // The connection may have changed while stopped, so the screen is worked out again on
        // every resume.
        if (!mListener.hasBox()||!mListener.isConnected()){
            showNotConnected();
        }else{
            showConnected();
        }
    }

    @Override
    public void onStop() {
        // Unregisters so no event reaches this fragment while it is stopped; onResume registers it
        // again.
        if(mListener.getService() != null ) {
            mListener.getService().getEventBus().unregister(this);
        }

        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("MM.onPause"," onPause");
    }

    /**
     * Shows only the error layout, which holds the Repeat button back to the picker. It sets the
     * hint, not the text, of the error title, and the WebSocketError handler later overwrites that
     * hint with the raw message.
     */
    private void displayErrorProcessing(){
        mErrorTitle.setHint(getResources().getString(R.string.processing_error));

        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mResetLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);

    }

    /**
     * While the processing screen shows, the connected and reset-disabled layouts are left alone,
     * so a reconnect does not hide a pending info request. The disconnected and error layouts are
     * hidden in either case.
     */
    private void showConnected(){

        if(mProcessingLayout.getVisibility() != View.VISIBLE) {
                Log.i(TAG, "Box: " + mListener.getService().getBox());
                if (mListener.getService().getBox()!=null) {
                    Log.i(TAG, "Box 2: " + mListener.getService().getBox().
                            substring(mListener.getService().getBox().lastIndexOf("/") + 1).compareTo("1.0-R041"));
                    Log.i(TAG, "Box 3: " + mListener.getService().getBox().
                            substring(mListener.getService().getBox().lastIndexOf("/") + 1));
                    // The part of the box string after the last slash is compared as text with
                    // 1.0-R040. For 'a/1.0-R039' the result is negative and the reset-disabled
                    // layout shows. For 'a/1.0-R041' it is positive and the connected layout
                    // shows. With no slash, lastIndexOf gives -1 and the whole string is compared.
                    if (mListener.getService().getBox().substring(mListener.getService().getBox().lastIndexOf("/") + 1).compareTo("1.0-R040") < 0) {
                        mResetLayout.setVisibility(View.VISIBLE);
                        mConnectedLayout.setVisibility(View.GONE);
                    } else {
                        mConnectedLayout.setVisibility(View.VISIBLE);
                        mResetLayout.setVisibility(View.GONE);
                    }
                }else{
                    // A box with no version string gets the connected layout.
                    mConnectedLayout.setVisibility(View.VISIBLE);
                    mResetLayout.setVisibility(View.GONE);
                }
        }
        mDisconnectedLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);

    }

    /**
     * Clears the shared reset state along with the screen, so a selection never lasts past a
     * disconnect.
     */
    private void showNotConnected(){

        ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().reset();

        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.VISIBLE);
        mResetLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);

        mSourceContainer.setVisibility(View.VISIBLE);
        mSourceDetailsContainer.setVisibility(View.GONE);

        mClear.setEnabled(false);
        mSelect.setEnabled(false);
    }

    /**
     * Opens the device picker with an empty extras bundle; its answer returns to onActivityResult
     * under SELECT_SOURCE_DEVICE_REQUEST_ID.
     */
    public void searchSource(){
        Intent intent = new Intent(getActivity(), SelectResetDeviceActivity.class);

        Bundle extras = new Bundle();
        intent.putExtras(extras);

        startActivityForResult(intent, SELECT_SOURCE_DEVICE_REQUEST_ID);

        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("choose")
                .setLabel("Select_Reset_Source")
                .build());
    }

    /**
     * Runs the dialog chain before a reset. It needs a source in the shared state, since each
     * dialog's text reads its model. The full-clean flag starts false, and only the full clean
     * button of the encryption dialog sets it true. If encrypted is "false", a full-or-fast choice
     * comes first. Then, if hasclear is "false", the app data warning follows. The confirmation
     * comes last, and accepting it launches the reset.
     */
    public void startReset(){
        ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().setFull_clean(
                false);
        // Built once; later calls only refresh the text, because the source model may differ from
        // the one used when the dialog was built.
        if(mResetConfirmation == null) {
            mResetConfirmation = new MaterialDialog.Builder(getActivity())
                    .title(R.string.warning)
                    .content(getResources().getString(R.string.reset_confirmation_message,
                            ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource().getModel()))
                    .positiveText(R.string.accept)
                    .negativeText(R.string.action_cancel)
                    .positiveColorRes(R.color.CP_Blue)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Launches the reset with empty extras; when that activity returns
                            // under RESET_REQUEST_ID, this screen is cleared.
                            Intent intent = new Intent(getActivity(), ResetDeviceActivity.class);
                            Bundle extras = new Bundle();
                            intent.putExtras(extras);
                            startActivityForResult(intent, RESET_REQUEST_ID);

                            mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_interaction")
                                    .setAction("start")
                                    .setLabel("Reset_Device")
                                    .build());
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build();
        }else{
            mResetConfirmation.setContent(getResources().getString(R.string.reset_confirmation_message,
                    ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource().getModel()));
        }

        // The callbacks here use mResetClearAppData, which is built just below; they run only on a
        // click, after this method has built all three dialogs.
        if(mResetEncryption == null) {
            mResetEncryption = new MaterialDialog.Builder(getActivity())
                    .title(R.string.warning)
                    .content(getResources().getString(R.string.reset_encryption_message,
                            ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource().getModel()))
                    .positiveText(R.string.full_clean)
                    .negativeText(R.string.fast_clean)
                    .neutralText(R.string.action_cancel)
                    .positiveColorRes(R.color.CP_Blue)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Dismissed first so the next dialog does not open on top of this one.
                            dialog.dismiss();
                            ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().setFull_clean(
                                    true);
                            // Only an explicit "false" for hasclear adds the app data step; null
                            // or any other value goes straight to the confirmation.
                            if (((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource().getHasclear() != null &&
                                    ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource().getHasclear().equals("false")
                                    ){
                                if(!mResetClearAppData.isShowing()){
                                    mResetClearAppData.show();
                                }
                            }else {
                                if (!mResetConfirmation.isShowing()) {
                                    mResetConfirmation.show();
                                }
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Fast clean keeps full_clean false, then takes the same branch as
                            // full clean.
                            dialog.dismiss();
                            ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().setFull_clean(
                                    false);
                            if (((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource().getHasclear() != null &&
                                    ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource().getHasclear().equals("false")
                                    ){
                                if(!mResetClearAppData.isShowing()){
                                    mResetClearAppData.show();
                                }
                            }else {
                                if (!mResetConfirmation.isShowing()) {
                                    mResetConfirmation.show();
                                }
                            }

                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                            dialog.dismiss();
                        }
                    })
                    .build();
        }else{
            mResetEncryption.setContent(getResources().getString(R.string.reset_encryption_message,
                    ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource().getModel()));
        }

        // Warns about app data before the final confirmation; cancelling ends the chain without a
        // reset.
        if(mResetClearAppData == null) {
            mResetClearAppData = new MaterialDialog.Builder(getActivity())
                    .title(R.string.warning)
                    .content(getResources().getString(R.string.reset_clear_app_message,
                            ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource().getModel()))
                    .positiveText(R.string.accept)
                    .negativeText(R.string.action_cancel)
                    .positiveColorRes(R.color.CP_Blue)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            // Accepting the app data warning moves on to the final confirmation.
                            if(!mResetConfirmation.isShowing()){
                                mResetConfirmation.show();
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build();
        }else{
            mResetClearAppData.setContent(getResources().getString(R.string.reset_clear_app_message,
                    ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource().getModel()));
        }

        // Start of the chain: an explicit "false" for encrypted shows the full-or-fast choice
        // first; null or any other value goes straight to the confirmation.
        if (((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource().getEncrypted() != null &&
                ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource().getEncrypted().equals("false")
                ){
            if(!mResetEncryption.isShowing()){
                mResetEncryption.show();
            }
        }else {
            if (!mResetConfirmation.isShowing()) {
                mResetConfirmation.show();
            }
        }
    }

    /**
     * Shows the processing screen and asks the box for the selected source's details. The reply
     * arrives as a WebSocketResetInfoDeviceEvent, and its handler leaves the processing state.
     */
    private void sourceFast(){
        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mResetLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.VISIBLE);

        ResetDevice d = ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource();
        Log.i(TAG,"RESET sourceFast: "+d.getId());
        Message request = new Message();
        request.setType("COM");
        // Ids with the APPLE@ prefix use the iDevice request and send the id without those 6
        // characters, so 'APPLE@abc' sends 'abc'; any other id is sent whole with the ADB request.
        if(d.getId().startsWith("APPLE@")){
            request.setName("RESET_IDEVICE_INFO");
            request.setValue(d.getId().substring(6));
        }else{
            request.setName("RESET_ADB_INFO");
            request.setValue(d.getId());
        }
        // Both request kinds carry the same class and client fields.
        request.setCl("ResetManagement");
        request.setClient("CAJITAclient");
        mListener.getService().sendMessage(request);
    }

    /**
     * Delivered on the main thread when the service connects; showConnected keeps a processing
     * screen that is already up.
     */
    public void onEventMainThread(WebSocketConnect m) {
        showConnected();
    }

    /**
     * A disconnect wipes the selection through showNotConnected.
     */
    public void onEventMainThread(WebSocketDisconnect m) {
        showNotConnected();
    }

    /**
     * Fills the selected source with the details the box returned and stores it in the device
     * list. It then shows the details panel and enables Clear and Select, the only place in this
     * class that turns those buttons on. A missing payload or no selected source resets the shared
     * state and shows the error screen.
     */
    public void onEventMainThread(WebSocketResetInfoDeviceEvent sie) {
        if(sie.getDev() != null) {
            ResetProgressData d = sie.getDev();
            // The details are copied into the existing source object instead of replacing it.
            ResetDevice source = ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource();
            if (source != null) {
                source.setBrand(d.getBrand());
                source.setManufacturer(d.getManufacturer());
                source.setImei(d.getImei());
                source.setName(d.getName());
                source.setOs(d.getOs());
                source.setSdk(d.getSdk());
                source.setModel(d.getModel());
                source.setSerial(d.getSerial());
                source.setEncrypted(d.getEncrypted());
                source.setHasclear(d.getHasclear());

                ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().
                        addDevice(source);
                Log.i("SET_SOURCE", "" + source.getName());
                if (((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource() != null &&
                        source.getMac().equals(((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().getSource().getMac())) {
                    //this was selected
                    ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().setSource(source.getMac());
                }
                // The panel shows name, brand, model, OS and serial; startReset reads the copied
                // model, encrypted and hasclear values to build its dialogs.
                mSourceName.setText(source.getName());
                mSourceBrand.setText(source.getBrand());
                mSourceModel.setText(source.getModel());
                mSourceOs.setText(source.getOs());
                mSourceSerial.setText(source.getSerial());
                
                mConnectedLayout.setVisibility(View.VISIBLE);
                mDisconnectedLayout.setVisibility(View.GONE);
                mResetLayout.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);

                mSourceDetailsContainer.setVisibility(View.VISIBLE);
                mSourceContainer.setVisibility(View.GONE);

                mClear.setEnabled(true);
                mSelect.setEnabled(true);

            } else {
                Log.i("onEventMainThread", "WebSocketResetInfoDeviceEvent e1");
                mClear.setEnabled(false);
                mSelect.setEnabled(false);

                ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().reset();

                displayErrorProcessing();
            }
        }else {
            Log.i("onEventMainThread", "WebSocketResetInfoDeviceEvent e2");
            mClear.setEnabled(false);
            mSelect.setEnabled(false);

            ((POSApplication) getActivity().getApplication()).getState().getResetDevicesObj().reset();

            displayErrorProcessing();
        }
    }

    /**
     * Each error dialog is dismissed if it exists and built if it is missing, then one is picked
     * by the message. "conn" or "nobox" shows the disconnected dialog, whose OK resets through
     * showNotConnected. "busy", "forbidden" and "not_available" each show their own dialog, and
     * any other message shows none.
     */
    public void onEventMainThread(WebSocketError wse) {
        if(wse !=null && wse.getMsg()!=null) {

            if (mErrorWebSocket != null) {
                // Closes an earlier copy still on screen before a new one may be shown.
                mErrorWebSocket.dismiss();
            }
            if (mErrorWebSocket == null) {
                mErrorWebSocket = new MaterialDialog.Builder(getActivity())
                        .title(R.string.kkb_disconnected_title)
                        .content(R.string.kkb_disconnected_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {

                                showNotConnected();

                            }
                        })

                        .build();
            }

            if (mErrorWebBusy != null) {
                mErrorWebBusy.dismiss();
            }
            if (mErrorWebBusy == null) {
                mErrorWebBusy = new MaterialDialog.Builder(getActivity())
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
            if (mErrorWebForbidden != null) {
                mErrorWebForbidden.dismiss();
            }
            if (mErrorWebForbidden == null) {
                mErrorWebForbidden = new MaterialDialog.Builder(getActivity())
                        .title(R.string.forbidden_error)
                        .content(R.string.forbidden_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {

                            }
                        })

                        .build();
            }
            if (mErrorWebOccupied != null) {
                mErrorWebOccupied.dismiss();
            }
            if (mErrorWebOccupied == null) {
                mErrorWebOccupied = new MaterialDialog.Builder(getActivity())
                        .title(R.string.occupied_error)
                        .content(R.string.occupied_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {

                            }
                        })

                        .build();
            }

            if (wse.getMsg().equals("conn") || wse.getMsg().equals("nobox")) {
                mErrorWebSocket.show();
            } else if (wse.getMsg().equals("busy")) {
                mErrorWebBusy.show();
            } else if (wse.getMsg().equals("forbidden")) {
                mErrorWebForbidden.show();
            } else if (wse.getMsg().equals("not_available")) {
                mErrorWebOccupied.show();
            }
        }

        // Runs after the dialog choice so the raw error message replaces the generic processing
        // hint that displayErrorProcessing sets.
        displayErrorProcessing();
        mErrorTitle.setHint(wse.getMsg());
    }
}
