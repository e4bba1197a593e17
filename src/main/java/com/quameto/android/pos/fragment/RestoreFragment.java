/*
 * Drives a restore screen where the user picks a source backup device, then a target device, then
 * starts the restore. The screen state is the visibility of several layouts (connected,
 * disconnected, outdated box, processing, error); clear, showConnected, showNotConnected and
 * displayErrorProcessing switch between them. The chosen devices are kept in the application's
 * shared backup-device object, not in this fragment. Clicks open a device-picker activity, and
 * onActivityResult stores the chosen device's MAC and moves the layout to the next step; a
 * confirmed selection opens the restore activity, and its return resets the screen. Connection
 * state comes from the host activity's listener and from WebSocket events on the service event
 * bus, which the fragment subscribes to while it is visible.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.activity.RestoreDeviceActivity;
import com.quameto.android.pos.activity.SelectBackupDeviceActivity;
import com.quameto.android.pos.model.backup.BackupDevice;
import com.quameto.android.pos.result.SelectBackupDeviceResult;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.model.AppContextState;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Must be attached to an activity that implements the box UI listener, since onAttach casts the
 * context to it and every connection check goes through that listener.
 */
public class RestoreFragment extends Fragment {
    private static final String TAG = LogUtils.makeLogTag(RestoreFragment.class);

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a source
     * pick, a target pick and a finished restore apart, so they must stay distinct.
     */
    private static final int RESTORE_SELECT_SOURCE_DEVICE_REQUEST_ID = 1001;
    private static final int RESTORE_SELECT_TARGET_DEVICE_REQUEST_ID = 1002;
    private static final int RESTORE_REQUEST_ID = 1003;

    /**
     * Bundle key under which onSaveInstanceState stores the selection result and onActivityCreated
     * reads it back.
     */
    private static final String RESTORE_SELECT_DEVICE_RESULT_KEY = "RESTORE_SELECT_DEVICE_RESULT";

    /**
     * Host activity cast in onAttach; supplies the service, the connection and box checks, and the
     * settings screen.
     */
    KemykoBoxListFragment.KemykoBoxUiListener mListener;
    /**
     * Error dialogs built on the first WebSocketError and reused by later ones; only one of them
     * is shown per event, chosen by the message text.
     */
    private MaterialDialog mErrorWebSocket;
    private MaterialDialog mErrorWebBusy;
    private MaterialDialog mErrorWebForbidden;
    private MaterialDialog mErrorWebOccupied;
    /**
     * Off-grid confirmation dialog, rebuilt on every guarded click so its confirm button runs the
     * step for the button that was tapped.
     */
    private MaterialDialog mOffGridBox;

    /**
     * Parcelable selection result that survives fragment recreation through onSaveInstanceState
     * and onActivityCreated.
     */
    private SelectBackupDeviceResult mSelectMultimediaDeviceResult;
    private Tracker mAnalyticsTracker;

    private TextView mButonSettings;
    private TextView mButonSettings2;
    private TextView mSourceSelect;
    private TextView mTargetSelect;
    private TextView mTargetName;
    private TextView mTargetTitle;
    private TextView mNoSource;

    private RelativeLayout mConnectedLayout;
    private RelativeLayout mDisconnectedLayout;
    private RelativeLayout mProcessingLayout;
    private RelativeLayout mErrorLayout;
    private RelativeLayout mBackupLayout;
    private RelativeLayout mSourceContainer;
    private LinearLayout mTargetContainer;
    private LinearLayout mSourceDetailsContainer;

    private TextView mEstimated;

    private TextView mSourceName;

    private Button mClear;
    private Button mSelect;
    private Button mRepeatButton;

    private TextView mErrorTitle;
    private TextView mProcessingTitle;
    private TextView mProcessingSubTitle;

    /**
     * Receives WebSocketError events from the service event bus this fragment subscribes to in
     * onActivityCreated and onResume. Messages "conn" and "nobox" show the disconnected dialog,
     * "busy", "forbidden" and "not_available" each show their own dialog, and any other text shows
     * none. Every event still switches to the error layout.
     */
    public void onEventMainThread(WebSocketError wsError ) {
        if (wsError != null && wsError.getMsg() != null) {
            // Dismisses a dialog left over from an earlier event, so a repeated error does not
            // stack a second copy on top of it.
            if (mErrorWebSocket != null) {
                mErrorWebSocket.dismiss();
            }

            // Built once on first need and then kept in the field, so later events reuse the same
            // instance.
            if (mErrorWebSocket == null) {
                mErrorWebSocket = new MaterialDialog.Builder(getActivity())
                        .title(R.string.kkb_disconnected_title)
                        .content(R.string.kkb_disconnected_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Confirming the lost-connection dialog resets the device pair and
                                // switches to the disconnected layout.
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
                               //do nothing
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
                                //do nothing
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
                            //do nothing
                            }
                        })
                        .build();
            }

            // Both the no-connection and the no-box messages lead to the same disconnected dialog;
            // for example "nobox" matches here and never reaches the busy check.
            if (wsError.getMsg().equals("conn")
                    ||wsError.getMsg().compareTo("nobox")==0) {
                mErrorWebSocket.show();
            }else if (wsError.getMsg().equals("busy")) {
                mErrorWebBusy.show();
            } else if (wsError.getMsg().equals("forbidden")) {
                mErrorWebForbidden.show();
            } else if (wsError.getMsg().equals("not_available")) {
                mErrorWebOccupied.show();
            }

        }

        // Switches to the error layout whatever the message was; this sets a generic
        // processing-error hint that the next line then replaces.
        displayErrorProcessing();

        // Runs after displayErrorProcessing so the raw message text, for example "busy", replaces
        // the generic hint.
        mErrorTitle.setHint(wsError.getMsg());
    }

    /**
     * A connect event picks the connected or outdated-box layout through showConnected, unless a
     * restore is shown as processing.
     */
    public void onEventMainThread(WebSocketConnect wsConnect ) {
        showConnected();
    }

    /**
     * A disconnect event drops any chosen source and target and shows the disconnected layout.
     */
    public void onEventMainThread(WebSocketDisconnect event ) {
        showNotConnected();
    }

    /**
     * Reset backups.
     */
    private void clear()
    {
        ((POSApplication) getActivity().getApplication()).getState().getBackupDevicesObj().reset();

        // Returns to the first step: the connected layout with only the source picker visible, no
        // target or details, and Clear and Select disabled until a target is chosen again.
        mConnectedLayout.setVisibility(View.VISIBLE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mSourceContainer.setVisibility(View.VISIBLE);
        mBackupLayout.setVisibility(View.GONE);
        mTargetContainer.setVisibility(View.GONE);
        mTargetSelect.setVisibility(View.VISIBLE);
        mTargetName.setVisibility(View.GONE);
        mTargetTitle.setVisibility(View.GONE);
        mEstimated.setVisibility(View.GONE);
        mSourceDetailsContainer.setVisibility(View.GONE);
        mClear.setEnabled(false);
        mSelect.setEnabled(false);
    }



    /**
     * Shows only the error layout among the five main layouts; the source and target containers
     * inside the connected layout keep their state, so the retry button has to restore them.
     */
    private void displayErrorProcessing() {
        mErrorTitle.setHint(getResources().getString(R.string.processing_error));

        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mBackupLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Select the source device.
     */
    private void searchSource()
    {
        // Opens the device picker in source mode, with both search flags false; the result comes
        // back to onActivityResult under the source request code.
        Intent intent = new Intent(getActivity(), SelectBackupDeviceActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("BACKUP_BACKUP_SEARCH", false);
        extras.putBoolean("BACKUP_TARGET_SEARCH", false);
        intent.putExtras(extras);
        startActivityForResult(intent, RESTORE_SELECT_SOURCE_DEVICE_REQUEST_ID);

        // Records the source-selection tap as an analytics event.
        mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("choose").setLabel("Select_Source").build());
    }

    /**
     * Select the target device.
     */
    private void searchTarget()
    {
        // Same picker as searchSource, but with the target flag set, so it lists targets; the
        // result comes back under the target request code.
        Intent intent = new Intent(getActivity(), SelectBackupDeviceActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("BACKUP_BACKUP_SEARCH", false);
        extras.putBoolean("BACKUP_TARGET_SEARCH", true);
        intent.putExtras(extras);
        startActivityForResult(intent, RESTORE_SELECT_TARGET_DEVICE_REQUEST_ID);

        mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("choose").setLabel("Select_Target").build());
    }

    /**
     * Leaves the connected and outdated-box layouts alone while the processing layout is visible,
     * so a reconnect during a restore does not cover its progress view; the disconnected and error
     * layouts are hidden in every case.
     */
    private void showConnected() {
        if (mProcessingLayout.getVisibility() != View.VISIBLE) {
            Log.i(TAG, "Box: " + mListener.getService().getBox());

            // boxes older than the minimum version get the disabled layout
            if (mListener.getService().getBox() != null) {
                // Takes the text after the last "/" of the box string, or the whole string when
                // there is no "/" (lastIndexOf gives -1, plus 1 is 0), and compares it
                // lexicographically. For example "box/1.0-R060" gives "1.0-R060", which compares
                // above "1.0-R054", so the connected layout is used; "1.0-R050" compares below it
                // and gets the outdated-box layout.
                int ret = mListener.getService().getBox().substring(mListener.getService().getBox().lastIndexOf("/") + 1).compareTo("1.0-R054");
                if (ret < 0) {
                    mBackupLayout.setVisibility(View.VISIBLE);
                    mConnectedLayout.setVisibility(View.GONE);
                } else {
                    mConnectedLayout.setVisibility(View.VISIBLE);
                    mBackupLayout.setVisibility(View.GONE);
                }
            } else {
                // With no box string there is nothing to compare, so the normal connected layout
                // is shown.
                mConnectedLayout.setVisibility(View.VISIBLE);
                mBackupLayout.setVisibility(View.GONE);
            }
        }

        mDisconnectedLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
    }

    /**
     * Same reset as clear(), including dropping the chosen devices from shared state, but it shows
     * the disconnected layout in place of the connected one.
     */
    private void showNotConnected() {
        ((POSApplication) getActivity().getApplication()).getState().getBackupDevicesObj().reset();
        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mBackupLayout.setVisibility(View.GONE);
        mSourceContainer.setVisibility(View.VISIBLE);
        mTargetContainer.setVisibility(View.GONE);
        mTargetSelect.setVisibility(View.VISIBLE);
        mTargetName.setVisibility(View.GONE);
        mTargetTitle.setVisibility(View.GONE);
        mEstimated.setVisibility(View.GONE);
        mSourceDetailsContainer.setVisibility(View.GONE);
        mClear.setEnabled(false);
        mSelect.setEnabled(false);
    }

    private void startRestore() {
        // Starts the restore activity with no extras; whatever result code it returns,
        // onActivityResult clears the selection under the restore request code.
        Intent intent = new Intent(getActivity(), RestoreDeviceActivity.class);
        Bundle extras = new Bundle();
        intent.putExtras(extras);
        startActivityForResult(intent, RESTORE_REQUEST_ID);

        // Sends the same analytics label as the source-selection tap.
        mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction").setAction("choose").setLabel("Select_Source").build());
    }

    /**
     * Looks up views through the activity rather than the fragment's own view; this works because
     * onActivityCreated runs after onCreateView has inflated the layout and the fragment's views
     * are part of the activity's hierarchy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSourceSelect = (TextView) getActivity().findViewById(R.id.restore_select_source_textView);
        mTargetSelect = (TextView) getActivity().findViewById(R.id.restore_select_target_textView);
        mTargetTitle = (TextView) getActivity().findViewById(R.id.restore_tier_target_title);
        mTargetName = (TextView) getActivity().findViewById(R.id.restore_tier_target_label_textView);
        mNoSource = (TextView) getActivity().findViewById(R.id.restore_source_textView);

        mEstimated = (TextView) getActivity().findViewById(R.id.restore_target_estimated);

        mSourceName = (TextView) getActivity().findViewById(R.id.restore_source_name_value);

        mClear = (Button) getActivity().findViewById(R.id.restore_clear_button);
        mSelect = (Button) getActivity().findViewById(R.id.restore_select_button);
        mRepeatButton = (Button) getActivity().findViewById(R.id.restore_repeatButton);

        // The layout shown for boxes whose version compares below the minimum in showConnected.
        mBackupLayout = (RelativeLayout) getActivity().findViewById(R.id.restore_disabled_disconnected);
        mButonSettings2 = (TextView) getActivity().findViewById(R.id.restore_goto_connection_2);
        mButonSettings2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showSettings();
            }
        });

        // Retry from the error layout: drops the chosen devices and returns to the source step.
        // Clear and Select keep whatever enabled state they had.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((POSApplication) getActivity().getApplication()).getState().getBackupDevicesObj().reset();

                // These layout fields are assigned further down in this method; the listener only
                // reads them when tapped, after the lookups have run.
                mConnectedLayout.setVisibility(View.VISIBLE);
                mDisconnectedLayout.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mBackupLayout.setVisibility(View.GONE);
                mTargetContainer.setVisibility(View.GONE);
                mSourceDetailsContainer.setVisibility(View.GONE);
                mSourceContainer.setVisibility(View.VISIBLE);
            }
        });

        mButonSettings = (TextView) getActivity().findViewById(R.id.restore_goto_connection);

        mConnectedLayout = (RelativeLayout) getActivity().findViewById(R.id.restore_connected);
        mDisconnectedLayout = (RelativeLayout) getActivity().findViewById(R.id.restore_disconnected);
        mProcessingLayout = (RelativeLayout) getActivity().findViewById(R.id.restore_processing_div);
        mErrorLayout = (RelativeLayout) getActivity().findViewById(R.id.restore_error_div);
        mTargetContainer = (LinearLayout) getActivity().findViewById(R.id.restore_target_container);
        mSourceDetailsContainer = (LinearLayout) getActivity().findViewById(R.id.restore_source_details_container);
        mSourceContainer = (RelativeLayout) getActivity().findViewById(R.id.restore_source_container);

        mProcessingTitle =(TextView) getActivity().findViewById(R.id.restore_processing_title);
        mProcessingSubTitle = (TextView) getActivity().findViewById(R.id.restore_processing_subtitle);
        mErrorTitle = (TextView) getActivity().findViewById(R.id.restore_error_title);

        // Shared analytics tracker that the search and restore methods send to.
        mAnalyticsTracker = ((POSApplication) getActivity().getApplication()).getTracker();

        // Starting state: connected layout at the source step; the connection check below can
        // replace it.
        mConnectedLayout.setVisibility(View.VISIBLE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mSourceContainer.setVisibility(View.VISIBLE);
        mTargetContainer.setVisibility(View.GONE);
        mSourceDetailsContainer.setVisibility(View.GONE);
        mClear.setEnabled(false);
        mSelect.setEnabled(false);

        // Source picker tap; in off-grid mode the picker opens only after the user confirms.
        mSourceSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // warn before starting a transfer in off-grid mode
                if (mListener.getService().isOff_grid()) {
                    // the dialog is built for this action so that its confirm button runs the right step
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

                    // The dialog was just built, so this check only guards against showing the new
                    // instance twice.
                    if (!mOffGridBox.isShowing()) {
                        mOffGridBox.show();
                    }
                } else {
                    searchSource();
                }
            }
        });

        // Target picker tap, guarded by the same off-grid confirmation as the source picker.
        mTargetSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // warn before starting a transfer in off-grid mode
                if (mListener.getService().isOff_grid()) {
                    // the dialog is built for this action so that its confirm button runs the right step
                    mOffGridBox = new MaterialDialog.Builder(getActivity())
                            .title(R.string.offgrid_title)
                            .content(R.string.offgrid_message)
                            .positiveText(R.string.continueanyway)
                            .negativeText(R.string.action_cancel)
                            .positiveColorRes(R.color.CP_Blue)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    searchTarget();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .build();
                    if (!mOffGridBox.isShowing()) {
                        mOffGridBox.show();
                    }
                } else {
                    searchTarget();
                }
            }
        });

        // Clear drops the chosen pair and returns to the source step.
        mClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clear();
            }
        });

        // Starting a restore needs a target in shared state; with no target, the tap does nothing.
        mSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (
                        ((POSApplication) getActivity().getApplication()).getState().getBackupDevicesObj().getTarget() != null
                        ) {

                    // warn before starting a transfer in off-grid mode
                    if (mListener.getService().isOff_grid()) {
                        // the dialog is built for this action so that its confirm button runs the right step
                        mOffGridBox = new MaterialDialog.Builder(getActivity())
                                .title(R.string.offgrid_title)
                                .content(R.string.offgrid_message)
                                .positiveText(R.string.continueanyway)
                                .negativeText(R.string.action_cancel)
                                .positiveColorRes(R.color.CP_Blue)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        startRestore();
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .build();

                        if (!mOffGridBox.isShowing()) {
                            mOffGridBox.show();
                        }
                    } else {
                        startRestore();
                    }
                }
            }
        });

        // Restores the selection result saved by onSaveInstanceState when the fragment is
        // recreated.
        if (savedInstanceState != null) {
            mSelectMultimediaDeviceResult = savedInstanceState.getParcelable(RESTORE_SELECT_DEVICE_RESULT_KEY);
        }

        // Both a known box and a live connection are needed for the connected path; otherwise the
        // chosen devices are reset and the disconnected layout is shown.
        if (mListener.hasBox() && mListener.isConnected()) {
            showConnected();
        }else {
            showNotConnected();
        }

        mButonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showSettings();
            }
        });

        // Clears every sticky event on the bus before subscribing, so a connect, disconnect or
        // error posted earlier is not delivered to this fragment as soon as it registers.
        if (mListener.getService() != null) {
            mListener.getService().getEventBus().removeAllStickyEvents();
            mListener.getService().getEventBus().registerSticky(this);
        }
    }



	/**
	 * Handles activity calls
	 */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Routes each returning activity by request code; a picker result counts only when it is
		// RESULT_OK and carries an intent, while a restore return is handled whatever its result
		// code.
		Log.d(TAG, "onActivityResult code: " + requestCode + " result: " + resultCode);

		super.onActivityResult(requestCode, resultCode, data);

        // Returning from a restore, successful or not, resets the device pair and the screen to
        // the source step.
        if (requestCode == RESTORE_REQUEST_ID) {
            clear();
        }else if ( requestCode == RESTORE_SELECT_SOURCE_DEVICE_REQUEST_ID && resultCode == Activity.RESULT_OK && data != null) {
			Log.i("MultimediaFragment", "SELECT_SOURCE_DEVICE_REQUEST_ID");
			// The picker returns its choice under the "ACTIVITY_RESULT" extra; no selected device
			// is treated as a processing error.
			SelectBackupDeviceResult selectedDeviceResult = data.getParcelableExtra("ACTIVITY_RESULT");
			if (selectedDeviceResult.getSelectedDevice() != null) {
                // Only the device's MAC goes into shared state; the name is shown locally.
                BackupDevice sourceSelectedDevice = selectedDeviceResult.getSelectedDevice();
                ((POSApplication) getActivity().getApplication()).getState().getBackupDevicesObj().setSource(sourceSelectedDevice.getMac());

                mSourceName.setText(sourceSelectedDevice.getName());

                // Advances to the target step: source details are shown, the source picker is
                // hidden, and the target container opens with only its picker visible.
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

            } else {
                displayErrorProcessing();
			}
		} else if ( requestCode == RESTORE_SELECT_TARGET_DEVICE_REQUEST_ID && resultCode == Activity.RESULT_OK && data != null) {
			Log.i("MultimediaFragment", "SELECT_TARGET_DEVICE_REQUEST_ID");
			// Target result, read in the same way as the source result above.
			SelectBackupDeviceResult selectedDeviceResult = data.getParcelableExtra("ACTIVITY_RESULT");
			if (selectedDeviceResult.getSelectedDevice() != null) {
                ((POSApplication) getActivity().getApplication()).getState().getBackupDevicesObj().setTarget(selectedDeviceResult.getSelectedDevice().getMac());

                ((POSApplication) getActivity().getApplication()).getState().getBackupDevicesObj().getSource();
                // Reads the target back from shared state after storing it by MAC, and takes the
                // displayed name from that object.
                BackupDevice targetSelectedDevice = ((POSApplication) getActivity().getApplication()).getState().getBackupDevicesObj().getTarget();

                mTargetName.setText(targetSelectedDevice.getName());

                // Swaps the target picker for the chosen target's title and name.
                mTargetName.setVisibility(View.VISIBLE);
                mTargetTitle.setVisibility(View.VISIBLE);
                mTargetSelect.setVisibility(View.GONE);

                // INVISIBLE keeps the estimate's space in the layout while hiding it.
                mEstimated.setVisibility(View.INVISIBLE);

				// Clear and Select become usable only once a target has been chosen.
				mClear.setEnabled(true);
				mSelect.setEnabled(true);
            } else {
                displayErrorProcessing();
            }
		}
	}

	/**
	 * Fails fast with a ClassCastException when the host activity does not implement the listener,
	 * since most of this fragment depends on it.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
        try {
        	mListener = (KemykoBoxListFragment.KemykoBoxUiListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SONUiListener");
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.activity_restore, container, false);
	}

	/**
	 * Stops event delivery while the fragment is not in the foreground; onResume subscribes again.
	 */
	@Override
	public void onPause() {
        if (mListener.getService() != null) {
            mListener.getService().getEventBus().unregister(this);
        }

        super.onPause();
	}

	/**
	 * Marks the app stage as restore-device selection and re-checks the connection, since events
	 * missed while paused are not replayed.
	 */
	@Override
	public void onResume() {
		super.onResume();

        ((POSApplication) getActivity().getApplication()).getState().setCurrentStage(AppContextState.SELECT_RESTORE_DEVICES);

        if (mListener.getService() != null) {
            // Subscribes only when not already registered, so a resume right after
            // onActivityCreated's registration does not register the fragment twice; the sticky
            // events are cleared first here as well.
            if (!mListener.getService().getEventBus().isRegistered(this)) {
                mListener.getService().getEventBus().removeAllStickyEvents();
                mListener.getService().getEventBus().registerSticky(this);
            }
        }

        // Treated as disconnected unless there is both a box and a connection.
        boolean isDisconnected = true;
        if ( mListener.hasBox() && mListener.isConnected() ){
            isDisconnected=false;
        }

        Log.i("MM.onResume", " " + isDisconnected);

        // Going through showNotConnected also drops any chosen source and target, so a resume
        // while disconnected starts again from the source step.
        if ( isDisconnected ) {
            showNotConnected();
        } else{
            showConnected();
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(RESTORE_SELECT_DEVICE_RESULT_KEY, mSelectMultimediaDeviceResult);
	}

	/**
	 * Unregisters from the event bus here too.
	 */
	@Override
	public void onStop() {
        if (mListener.getService() != null) {
            mListener.getService().getEventBus().unregister(this);
        }

		super.onStop();
	}
}
