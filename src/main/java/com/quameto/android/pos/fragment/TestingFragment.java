/*
 * Drives a screen where the user picks a source device and then starts a test on it, switching
 * among connected, disconnected, error and "box too old for testing" panels. The host activity,
 * cast to KemykoBoxUiListener in onAttach, supplies the box service; that service's event bus
 * delivers WebSocketConnect, WebSocketDisconnect and WebSocketError objects to the
 * onEventMainThread handlers, which switch panels. The chosen source's MAC is kept in the
 * application-wide state object from POSApplication.getState().getTestingDevicesObj(). It is set
 * when SelectTestingDeviceActivity returns, and reset by clear, showNotConnected and the repeat
 * button. Two spinners show the application's selected work batch and final customer and write
 * changes back to it. onActivityCreated binds views and listeners and registers for events,
 * onResume re-syncs spinners and panels and re-registers if needed, and onPause and onStop
 * unregister.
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
import com.quameto.android.pos.activity.SelectTestingDeviceActivity;
import com.quameto.android.pos.activity.TestingDeviceActivity;
import com.quameto.android.pos.adapter.FinalCustomerListValueAdapter;
import com.quameto.android.pos.adapter.WorkBatchListValueAdapter;
import com.quameto.android.pos.model.testing.TestingDevice;
import com.quameto.android.pos.result.SelectTestingDeviceResult;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.model.AppContextState;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class TestingFragment extends Fragment {
    /**
     * Log tag used by most log calls here, though onActivityResult and onResume also log under
     * literal tags.
     */
    private static final String TAG = LogUtils.makeLogTag(TestingFragment.class);
    /**
     * Request code for TestingDeviceActivity; onActivityResult compares against it and against the
     * source-selection code to tell the two returning activities apart.
     */
    private static final int TESTING_REQUEST_ID = 1003;

    /**
     * Bundle key under which onSaveInstanceState stores mSelectMultimediaDeviceResult and
     * onActivityCreated reads it back.
     */
    private static final String TESTING_SELECT_DEVICE_RESULT_KEY = "TESTING_SELECT_DEVICE_RESULT";

    private static final int TESTING_SELECT_SOURCE_DEVICE_REQUEST_ID = 1001;

    /**
     * Host activity, assigned in onAttach; every listener and lifecycle method below goes through
     * it for the service, box presence, connection state and the settings screen.
     */
    KemykoBoxListFragment.KemykoBoxUiListener mListener;

    /**
     * Kept only across instance-state save and restore in the code shown; the device actually
     * selected is stored in the application state, not here.
     */
    private SelectTestingDeviceResult mSelectMultimediaDeviceResult;

    // ----------------------------- Layout controls -----------------------------
    private TextView mSourceSelect;
    private TextView mNoSource;
    private TextView mSourceName;
    private TextView mSourceModel;

    /**
     * "Go to connection" link on the disconnected panel; its click handler is attached near the
     * end of onActivityCreated and opens settings through mListener.
     */
    private TextView mButonSettings;
    private TextView mButonSettings2;

    /**
     * Work-batch spinner; its adapter wraps the application's work-batch list, so spinner
     * positions index straight into that list.
     */
    private  Spinner mSv;
    private  Spinner mSvCustomer;

    /**
     * Row holding the work-batch spinner; onResume hides it when the application has no work-batch
     * selection enabled.
     */
    private LinearLayout mWorkBatch_line;
    private LinearLayout mFinalCustomer_line;

    /**
     * Clear and Select stay disabled until a source device has been chosen in onActivityResult,
     * and are disabled again by clear and showNotConnected.
     */
    private Button mClear;
    private Button mSelect;
    private Button mRepeatButton;

    /**
     * Exactly one of the connected, disconnected, error and testing panels is meant to be visible
     * at a time; each show* method and listener sets all of them explicitly.
     */
    private RelativeLayout mConnectedLayout;
    private RelativeLayout mDisconnectedLayout;
    private RelativeLayout mProcessingLayout;
    private RelativeLayout mErrorLayout;

    private LinearLayout mSourceDetailsContainer;
    private RelativeLayout mSourceContainer;

    private TextView mProcessingTitle;
    private TextView mProcessingSubTitle;
    /**
     * Its hint carries the error text: displayErrorProcessing sets a generic message, and the
     * WebSocketError handler then replaces it with the raw server message.
     */
    private TextView mErrorTitle;

    // -------------------------- Analytics variables ------------------------------
    private Tracker mAnalyticsTracker;

    // General Message dialog
    private MaterialDialog mOffGridBox;
    /**
     * Off-grid warning for the Select button, kept separate from mOffGridBox because its positive
     * action starts testing instead of opening the device search.
     */
    private MaterialDialog mOffGridTestingBox;
    /**
     * The four error dialogs are built lazily on the first WebSocketError and reused afterwards;
     * each later error dismisses any that are open before one is shown.
     */
    private MaterialDialog mErrorWebSocket;
    private MaterialDialog mErrorWebBusy;
    private MaterialDialog mErrorWebForbidden;
    private MaterialDialog mErrorWebOccupied;

    /**
     * Panel shown instead of the connected panel when the connected box reports a version older
     * than the one showConnected checks for.
     */
    private RelativeLayout mTestingLayout;

    /**
     * Maps a WebSocketError message to a dialog. "conn" and "nobox" show the disconnected dialog,
     * "busy", "forbidden" and "not_available" each show their own dialog, and any other message
     * shows none. In every case the screen then switches to the error panel with the message as
     * its hint.
     */
    public void onEventMainThread(WebSocketError result) {
        if (result != null && result.getMsg() != null) {
            // Dismissing first means a dialog left open from an earlier error is closed before the
            // new one is chosen, so two error dialogs do not stack.
            if (mErrorWebSocket != null)
                mErrorWebSocket.dismiss();
            if (mErrorWebSocket == null)
                mErrorWebSocket = new MaterialDialog.Builder(getActivity())
                        .title(R.string.kkb_disconnected_title)
                        .content(R.string.kkb_disconnected_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Confirming the disconnected dialog also resets the selected
                                // source and shows the disconnected panel.
                                showNotConnected();
                            }
                        }).build();

            if (mErrorWebBusy != null)
                mErrorWebBusy.dismiss();
            if (mErrorWebBusy == null)
                mErrorWebBusy = new MaterialDialog.Builder(getActivity())
                        .title(R.string.busy_error)
                        .content(R.string.busy_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            // The busy, forbidden and occupied dialogs only inform; their OK
                            // button does nothing beyond the dialog closing itself.
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {

                            }
                        }).build();

            if (mErrorWebForbidden != null)
                mErrorWebForbidden.dismiss();
            if (mErrorWebForbidden == null)
                mErrorWebForbidden = new MaterialDialog.Builder(getActivity())
                        .title(R.string.forbidden_error)
                        .content(R.string.forbidden_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {


                            }
                        }).build();

            if (mErrorWebOccupied != null)
                mErrorWebOccupied.dismiss();
            if (mErrorWebOccupied == null)
                mErrorWebOccupied = new MaterialDialog.Builder(getActivity())
                        .title(R.string.occupied_error)
                        .content(R.string.occupied_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {


                            }
                        }).build();


            // Uses string equality on the message text, so a message with different casing or
            // extra whitespace falls through and shows no dialog.
            if(result.getMsg().equals("conn") || result.getMsg().equals("nobox"))
                mErrorWebSocket.show();
            else if(result.getMsg().equals("busy"))
                mErrorWebBusy.show();
            else if(result.getMsg().equals("forbidden"))
                mErrorWebForbidden.show();
            else if(result.getMsg().equals("not_available"))
                mErrorWebOccupied.show();
        }

        // Runs even when no dialog matched, so every handled error ends on the error panel.
        displayErrorProcessing();
        // Overwrites the generic hint that displayErrorProcessing just set, leaving the server's
        // message, for example "busy", as the visible hint.
        mErrorTitle.setHint(result.getMsg());
    }



    /**
     * Connect event: chooses between the connected and too-old-box panels using the box version.
     */
    public void onEventMainThread(WebSocketConnect result) {
        showConnected();
    }

    /**
     * Disconnect event: drops the selected source and shows the disconnected panel.
     */
    public void onEventMainThread(WebSocketDisconnect result) {
        showNotConnected();
    }

    // Clear Selected device for testing
    private void clear() {
        ((POSApplication) getActivity().getApplication()).getState().getTestingDevicesObj().reset();

        // Resets the screen to the "choose a source" state: connected panel with the source picker
        // visible and the details hidden.
        mConnectedLayout.setVisibility(View.VISIBLE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mSourceContainer.setVisibility(View.VISIBLE);
        mTestingLayout.setVisibility(View.GONE);
        mSourceDetailsContainer.setVisibility(View.GONE);

        // With the source reset, Clear and Select are disabled; Select's handler would also do
        // nothing without a source.
        mClear.setEnabled(false);

        mSelect.setEnabled(false);
    }

    /**
     * Shows only the error panel with a generic processing-error hint. It hides the processing
     * panel as well, so a following showConnected will re-evaluate the connected and testing
     * panels.
     */
    private void displayErrorProcessing(){
        mErrorTitle.setHint(getResources().getString(R.string.processing_error));
        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mTestingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    // Search for Source to testing
    private void searchSource() {
        // The extras bundle is empty; SelectTestingDeviceActivity returns its choice under the
        // "ACTIVITY_RESULT" extra, which onActivityResult reads.
        Intent intent = new Intent(getActivity(), SelectTestingDeviceActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        // Started for a result so the chosen device comes back through onActivityResult under
        // TESTING_SELECT_SOURCE_DEVICE_REQUEST_ID.
        startActivityForResult(intent, TESTING_SELECT_SOURCE_DEVICE_REQUEST_ID);

        // Records the source-search tap as a ui_interaction/choose event labelled Select_Source.
        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("choose")
                .setLabel("Select_Source")
                .build());
    }

    /**
     * Switches to the connected state. It sets the connected and testing panels only while the
     * processing panel is hidden, but always hides the disconnected and error panels.
     */
    private void showConnected(){
        if(mProcessingLayout.getVisibility() != View.VISIBLE) {
            // getBox() returns a string whose part after the last "/" is treated as the version;
            // if there is no "/", lastIndexOf gives -1 and the whole string is used.
            Log.i(TAG, "Box: " + mListener.getService().getBox());
            if (mListener.getService().getBox() != null) {
                // Boxes with a version below 1.0-R073 do not support testing
                String version = mListener.getService().getBox().substring(mListener.getService().getBox().lastIndexOf("/") + 1);
                // String comparison is lexicographic, character by character. For example,
                // "1.0-R072" compares below "1.0-R073" and shows the testing-unavailable panel,
                // while "1.0-R080" shows the connected panel.
                if ( version.compareTo("1.0-R073") < 0){
                    mTestingLayout.setVisibility(View.VISIBLE);
                    mConnectedLayout.setVisibility(View.GONE);
                } else{
                    mConnectedLayout.setVisibility(View.VISIBLE);
                    mTestingLayout.setVisibility(View.GONE);
                }
            } else {
                // With no box string, the version check is skipped and the normal connected panel
                // is shown.
                mConnectedLayout.setVisibility(View.VISIBLE);
                mTestingLayout.setVisibility(View.GONE);
            }
        }

        mDisconnectedLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);

    }

    /**
     * Disconnected state: the selected source is reset first so no stale device remains selected
     * after reconnecting.
     */
    private void showNotConnected(){
        ((POSApplication) getActivity().getApplication()).getState().getTestingDevicesObj().reset();

        // Source container is made visible and details hidden, so after reconnecting the user
        // starts again from the source picker.
        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mTestingLayout.setVisibility(View.GONE);
        mSourceContainer.setVisibility(View.VISIBLE);
        mSourceDetailsContainer.setVisibility(View.GONE);

        mClear.setEnabled(false);

        mSelect.setEnabled(false);
    }

    // Start testing of the selected device
    private void startTesting() {
        // Like searchSource, it passes an empty bundle; the testing activity gets the device from
        // the shared application state set in onActivityResult.
        Intent intent = new Intent(getActivity(), TestingDeviceActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        // Whatever result the testing activity returns, onActivityResult answers this request code
        // by clearing the selection.
        startActivityForResult(intent, TESTING_REQUEST_ID);

        // Sends the same Select_Source analytics event as searchSource.
        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("choose")
                .setLabel("Select_Source")
                .build());
    }

    /**
     * Binds views from the activity's hierarchy, which by this point includes this fragment's
     * inflated layout. It then wires the spinners, buttons and off-grid dialogs, sets the initial
     * panel state and registers for box events. Views are looked up through getActivity(), so each
     * id must be unique across the whole activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The "select source" text acts as the button that opens the device search.
        mSourceSelect = (TextView) getActivity().findViewById(R.id.testing_select_source_textView);
        mNoSource = (TextView) getActivity().findViewById(R.id.testing_source_textView);

        mSourceName = (TextView) getActivity().findViewById(R.id.testing_source_name_value);

        mSourceModel = (TextView) getActivity().findViewById(R.id.testing_source_model_value);

        mClear = (Button) getActivity().findViewById(R.id.testing_clear_button);
        mSelect = (Button) getActivity().findViewById(R.id.testing_select_button);
        mRepeatButton = (Button) getActivity().findViewById(R.id.testing_repeatButton);

        // This panel's visibility is decided in showConnected from the box version.
        mTestingLayout = (RelativeLayout) getActivity().findViewById(R.id.testing_disabled_disconnected);

        // Second settings link, on the testing-unavailable panel; it opens settings the same way
        // as mButonSettings.
        mButonSettings2 = (TextView) getActivity().findViewById(R.id.testing_goto_connection_2);
        mButonSettings2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showSettings();
            }
        });
        // The repeat button's listener reads mConnectedLayout and the other panel fields only when
        // clicked, after they are assigned below; it would fail if clicked before
        // onActivityCreated finished.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((POSApplication) getActivity().getApplication()).getState().getTestingDevicesObj().reset();

                // Returns to a fresh source selection like clear, but leaves the Clear and Select
                // enabled states as they were.
                mConnectedLayout.setVisibility(View.VISIBLE);
                mDisconnectedLayout.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mTestingLayout.setVisibility(View.GONE);

                mSourceDetailsContainer.setVisibility(View.GONE);
                mSourceContainer.setVisibility(View.VISIBLE);
            }
        });

        mButonSettings = (TextView) getActivity().findViewById(R.id.testing_goto_connection);

        // The four status panels are bound before the initial visibility block below and before
        // showConnected or showNotConnected run.
        mConnectedLayout = (RelativeLayout) getActivity().findViewById(R.id.testing_connected);
        mDisconnectedLayout = (RelativeLayout) getActivity().findViewById(R.id.testing_disconnected);
        mProcessingLayout = (RelativeLayout) getActivity().findViewById(R.id.testing_processing_div);
        mErrorLayout = (RelativeLayout) getActivity().findViewById(R.id.testing_error_div);
        mSourceDetailsContainer = (LinearLayout) getActivity().findViewById(R.id.testing_source_details_container);
        mSourceContainer = (RelativeLayout) getActivity().findViewById(R.id.testing_source_container);

        mProcessingTitle = (TextView) getActivity().findViewById(R.id.testing_processing_title);
        mProcessingSubTitle = (TextView) getActivity().findViewById(R.id.testing_processing_subtitle);
        mErrorTitle = (TextView) getActivity().findViewById(R.id.testing_error_title);

        mWorkBatch_line  = (LinearLayout)getActivity().findViewById(R.id.work_batch_line);
        mFinalCustomer_line  = (LinearLayout)getActivity().findViewById(R.id.final_customer_line);

        // The adapter is built over the same list that the listener indexes by position, so
        // spinner position n maps to getWork_batches().get(n).
        WorkBatchListValueAdapter dataAdapter = new WorkBatchListValueAdapter(getActivity(), R.layout.simple_dropdown_line, R.id.option_tag,
                ((POSApplication) getActivity().getApplication()).getWork_batches());
        // setSelected takes the application's selected work-batch id and returns its position in
        // the list, which the spinner is then set to.
        int position = dataAdapter.setSelected(((POSApplication) getActivity().getApplication()).getSelectedWork_Batch());
        mSv = (Spinner) getActivity().findViewById(R.id.work_batch_value);
        mSv.setAdapter(dataAdapter);

        // The position is applied before the listener is attached; any later selection change
        // writes the chosen id back to the application.
        mSv.setSelection(position);

        mSv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "Item clicked: " + position + " :: " + id);
                // Reads the id at the selected position from the application's list and stores it
                // as the selected work batch.
                String workBatchId = ((POSApplication) getActivity().getApplication()).getWork_batches().get(position).getId();
                ((POSApplication) getActivity().getApplication()).setSelectedWork_Batch(workBatchId, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.i(TAG, "onNothingSelected");
            }
        });

        // Same position-to-list mapping as the work-batch spinner, over the application's
        // final-customer list.
        FinalCustomerListValueAdapter dataAdapter1 = new FinalCustomerListValueAdapter(getActivity(), R.layout.simple_dropdown_line, R.id.option_tag,
                ((POSApplication) getActivity().getApplication()).getFinal_customers());
        // Reuses position for the final customer's index in its own list.
        position = dataAdapter1.setSelected(((POSApplication) getActivity().getApplication()).getSelectedFinal_Customer());
        mSvCustomer = (Spinner) getActivity().findViewById(R.id.final_customer_value);
        mSvCustomer.setAdapter(dataAdapter1);

        mSvCustomer.setSelection(position);

        mSvCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "Item clicked: " + position + " :: " + id);
                // Stores the chosen final customer's id in the application, as the work-batch
                // listener does for batches.
                String customerId = ((POSApplication) getActivity().getApplication()).getFinal_customers().get(position).getId();
                ((POSApplication) getActivity().getApplication()).setSelectedFinal_Customer(customerId, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.i(TAG, "onNothingSelected");
            }
        });

        // Tracker used by searchSource and startTesting; it must be set before either can be
        // triggered.
        mAnalyticsTracker = ((POSApplication) getActivity().getApplication()).getTracker();

        // Initial state before the connection check below: connected panel with the source picker,
        // and Clear and Select disabled until a device is chosen.
        mConnectedLayout.setVisibility(View.VISIBLE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mSourceContainer.setVisibility(View.VISIBLE);
        mSourceDetailsContainer.setVisibility(View.GONE);

        mClear.setEnabled(false);

        mSelect.setEnabled(false);

        /*
            Select Source
         */
        mSourceSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the service reports an off-grid box, the user must confirm in a warning
                // dialog before the search opens; otherwise the search starts at once.
                if(mListener.getService().isOff_grid()) {
                    // The dialog is built once and kept, and the isShowing check stops a second
                    // tap from showing it twice.
                    if(mOffGridBox == null)
                        mOffGridBox = new MaterialDialog.Builder(getActivity())
                                .title(R.string.offgrid_title)
                                .content(R.string.offgrid_message)
                                .positiveText(R.string.continueanyway)
                                .negativeText(R.string.action_cancel)
                                .positiveColorRes(R.color.CP_Blue)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {

                                        // "Continue anyway" opens the device search despite the
                                        // off-grid warning.
                                        searchSource();
                                    }
                                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                }).build();

                    if(!mOffGridBox.isShowing())
                        mOffGridBox.show();

                }else {
                    searchSource();
                }
            }
        });

        /*
            Clear button
         */
        mClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clear();
            }
        });

        /*
            SELECT
         */
        mSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Select does nothing until a source MAC has been stored in the application state
                // by onActivityResult.
                if (((POSApplication) getActivity().getApplication()).getState().getTestingDevicesObj().getSource() != null) {
                    // Same off-grid confirmation as the source picker, but continuing starts the
                    // test.
                    if(mListener.getService().isOff_grid()) {

                        if(mOffGridTestingBox == null)
                            mOffGridTestingBox = new MaterialDialog.Builder(getActivity())
                                    .title(R.string.offgrid_title)
                                    .content(R.string.offgrid_message)
                                    .positiveText(R.string.continueanyway)
                                    .negativeText(R.string.action_cancel)
                                    .positiveColorRes(R.color.CP_Blue)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {

                                            startTesting();
                                        }
                                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    }).build();

                        // Guard against showing the already-visible dialog again on repeated taps.
                        if(!mOffGridTestingBox.isShowing())
                            mOffGridTestingBox.show();

                    }else {
                        startTesting();
                    }
               }
            }
        });

        // Restores only the saved result object; the panels are rebuilt from the live connection
        // state just below.
        if (savedInstanceState != null) {
            mSelectMultimediaDeviceResult = savedInstanceState.getParcelable(TESTING_SELECT_DEVICE_RESULT_KEY);
        }


        // The connected panels are shown only when there is both a box and a live connection;
        // otherwise the disconnected state is shown and the source is reset.
        if(mListener.hasBox() && mListener.isConnected()) {
            showConnected();
        }
        else {
            showNotConnected();
        }

        mButonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mListener.showSettings();
            }
        });

        // Clearing sticky events before registerSticky stops an old connect, disconnect or error
        // event from being replayed into the handlers on registration.
        if (mListener.getService() != null) {
            mListener.getService().getEventBus().removeAllStickyEvents();
            mListener.getService().getEventBus().registerSticky(this);
        }
    }

    /**
     * Handles both launched activities. A return from testing, with any result code, clears the
     * selection. A successful source pick stores the device MAC in application state, shows its
     * name and model, and enables Clear and Select. A pick without a device shows the error panel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult code: " + requestCode + " result: " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TESTING_REQUEST_ID) {
            clear();
        }
        /*
            SELECT_SOURCE_DEVICE_REQUEST_ID
         */
        else if (requestCode == TESTING_SELECT_SOURCE_DEVICE_REQUEST_ID && resultCode == Activity.RESULT_OK && data != null) {
            Log.i("TestingFragment", "SELECT_SOURCE_DEVICE_REQUEST_ID");

            // Reads the result under "ACTIVITY_RESULT", the key used to return the selection.
            SelectTestingDeviceResult selectResult = data.getParcelableExtra("ACTIVITY_RESULT");
            // A result with no device selected is treated as a processing error, not as a cancel.
            if (selectResult.getSelectedDevice() != null) {
                // Only the MAC is stored in the shared state; name and model go only to the text
                // views.
                TestingDevice device = selectResult.getSelectedDevice();

                ((POSApplication) getActivity().getApplication()).getState().getTestingDevicesObj().setSource(device.getMac());

                // Fills the source details that replace the source picker below.
                mSourceName.setText(device.getName());
                mSourceModel.setText(device.getModel());

                mConnectedLayout.setVisibility(View.VISIBLE);
                mDisconnectedLayout.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);

                // The details container replaces the picker, showing the chosen device instead of
                // the "select source" prompt.
                mSourceDetailsContainer.setVisibility(View.VISIBLE);
                mSourceContainer.setVisibility(View.GONE);

                // Both buttons become usable now that a source is set; Select's handler relies on
                // that stored source.
                mClear.setEnabled(true);

                mSelect.setEnabled(true);
            }
            else{
                // Leaves the previously chosen source, if any, in the application state and only
                // switches to the error panel.
                displayErrorProcessing();
            }
        }

    }

    /**
     * Requires the host activity to implement KemykoBoxUiListener; any other host fails here with
     * a ClassCastException carrying a descriptive message.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            mListener = (KemykoBoxListFragment.KemykoBoxUiListener ) activity;
        } catch (ClassCastException e) {
            // The rethrown exception adds the host's description; the interface name in its
            // message differs from the one being cast to.
            throw new ClassCastException(activity.toString() + " must implement SONUiListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds it to the container, and
        // onActivityCreated finds its views through the activity.
        return inflater.inflate(R.layout.activity_testing, container, false);
    }

    /**
     * Stop receiving websocket events
     */
    @Override
    public void onPause() {
        // Unregisters while the fragment is paused, so no event handler touches the views until
        // onResume registers again.
        if (mListener.getService() != null) {
            mListener.getService().getEventBus().unregister(this);
        }
        super.onPause();
    }

    /**
     * Re-syncs every time the screen comes back. It shows or hides the work-batch and
     * final-customer rows from the application flags and re-selects their stored values. It marks
     * the app stage as selecting testing devices, re-registers for events and re-evaluates the
     * connection panels.
     */
    @Override
    public void onResume() {
        super.onResume();

        // When work-batch selection is on, the spinner is re-pointed at the stored batch, which
        // may have changed on another screen.
        if(((POSApplication) getActivity().getApplication()).hasSelect_workbatch_tt()){
            //Show work_batch field if work_batch is select
            mWorkBatch_line.setVisibility(View.VISIBLE);

            // Reuses the adapter set in onActivityCreated and asks it for the stored batch's
            // position.
            WorkBatchListValueAdapter dataAdapter = (WorkBatchListValueAdapter)mSv.getAdapter();
            int position = dataAdapter.setSelected(((POSApplication) getActivity().getApplication()).getSelectedWork_Batch());

            mSv.setSelection(position);
        }else {
            // With the row hidden, the stored work batch is set to "-1", so no batch from an
            // earlier choice stays selected.
            mWorkBatch_line.setVisibility(View.GONE);
            ((POSApplication) getActivity().getApplication()).setSelectedWork_Batch("-1", true);
        }

        // Same show-or-reset rule for the final-customer row.
        if(((POSApplication) getActivity().getApplication()).hasSelect_customer_fr()){
            //Show final customer field if final customer is select
            mFinalCustomer_line.setVisibility(View.VISIBLE);

            // Reuses the adapter set in onActivityCreated to find the stored customer's position.
            FinalCustomerListValueAdapter dataAdapter1 = (FinalCustomerListValueAdapter)mSvCustomer.getAdapter();
            int position1 = dataAdapter1.setSelected(((POSApplication) getActivity().getApplication()).getSelectedFinal_Customer());

            mSvCustomer.setSelection(position1);
        }else {
            // Hiding the row also sets the stored final customer to "-1".
            mFinalCustomer_line.setVisibility(View.GONE);
            ((POSApplication) getActivity().getApplication()).setSelectedFinal_Customer("-1", true);
        }

        ((POSApplication) getActivity().getApplication()).getState().setCurrentStage(AppContextState.SELECT_TESTING_DEVICES);

        // The isRegistered check avoids registering twice when onActivityCreated has just
        // registered before this first onResume.
        if (mListener.getService() != null && !mListener.getService().getEventBus().isRegistered(this)) {
            mListener.getService().getEventBus().removeAllStickyEvents();
            mListener.getService().getEventBus().registerSticky(this);
        }

        // Disconnected unless the listener reports both a box and a live connection, the same test
        // onActivityCreated uses.
        boolean disconected = true;
        if (mListener.hasBox() && mListener.isConnected())
            disconected = false;
        Log.i("MM.onResume", " " + disconected);
        // Because showNotConnected resets the stored source, coming back while disconnected always
        // starts from an empty selection.
        if (disconected) {
            showNotConnected();
        }
        else {
            showConnected();
        }

    }
    /**
     * save the selected testing device result
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the result object under the key that onActivityCreated reads on re-creation.
        super.onSaveInstanceState(outState);
        outState.putParcelable(TESTING_SELECT_DEVICE_RESULT_KEY, mSelectMultimediaDeviceResult);
    }

    /**
     * Unregisters again on stop; for a fragment already unregistered in onPause this relies on the
     * bus accepting a second unregister.
     */
    @Override
    public void onStop() {
        if (mListener.getService() != null) {
            mListener.getService().getEventBus().unregister(this);
        }
        super.onStop();
    }


}
