package com.quameto.android.pos.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.activity.CopyMultimediaActivity;
import com.quameto.android.pos.activity.SelectMultimediaDeviceActivity;
import com.quameto.android.pos.model.multimedia.MultimediaDevice;
import com.quameto.android.pos.model.multimedia.MultimediaDeviceList;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.result.SelectMultimediaDeviceResult;
import com.quameto.android.pos.service.data.WebSocketAdbWarningEvent;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketStartCompletionEndEvent;
import com.quameto.android.pos.service.data.WebSocketStartCompletionResultEvent;
import com.quameto.android.pos.utils.DeviceUtils;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Every view field is filled in onActivityCreated by searching the activity's view tree, so the
 * event handlers and helpers below assume that lookup has already happened.
 */
public class MultimediaFragment extends Fragment {
    /**
     * Host activity cast in onAttach; supplies the service, box presence, connection state and the
     * settings screen, and is used by nearly every method without a null check.
     */
    KemykoBoxListFragment.KemykoBoxUiListener mListener;
    /**
     * Request codes used to tell the three launched activities apart in onActivityResult.
     */
    private static final int COPY_MULTIMEDIA_REQUEST_ID = 1003;
    private static final int SELECT_SOURCE_DEVICE_REQUEST_ID = 1001;
    private static final int SELECT_TARGET_DEVICE_REQUEST_ID = 1002;
    /**
     * Bundle key under which mSelectMultimediaDeviceResult is saved in onSaveInstanceState and
     * read back in onActivityCreated.
     */
    private static final String MULTIMEDIA_SELECT_DEVICE_RESULT_KEY = "MULTIMEDIA_SELECT_DEVICE_RESULT";
    private static final String TAG = LogUtils.makeLogTag(MultimediaFragment.class);
    private AlertDialog mExitDialog;
    /**
     * Built once in showCancelWarningDialog; while it is showing, the adb warning handler does not
     * show an instruction dialog on top of it.
     */
    private AlertDialog mCancelDialog;
    /**
     * Button of the instruction dialog that opened the cancel confirmation; it stays disabled
     * while the confirmation is open and is re-enabled by either of its answers.
     */
    private Button mCancelDialogButton;
    /**
     * Three instruction dialogs, each built on the first matching adb warning and then reused;
     * each warning branch dismisses the other two, so at most one is open at a time.
     */
    private AlertDialog grantSonAppInstructions;
    private AlertDialog installSonAppInstructions;
    private AlertDialog disableMIUIInstructions;
    /**
     * Error dialogs built on the first WebSocketError that carries a message; the message code
     * decides which one is shown.
     */
    private MaterialDialog mErrorWebSocket;
    private MaterialDialog mErrorWebBusy;
    private MaterialDialog mErrorWebForbidden;
    private MaterialDialog mErrorWebOccupied;
    /**
     * One off-grid warning shared by the source, target and Select buttons; each click rebuilds it
     * unless it is already showing, so its positive action is the one of the button last pressed.
     */
    private MaterialDialog mOffGridBox;
    private TextView mSourceSelect;
    private TextView mTargetSelect;
    private TextView mSourceName;
    private TextView mSourceModel;
    private TextView mSourceCapacity;
    private TextView mTargetName;
    private TextView mTargetTitle;
    private TextView mNoSource;
    private TextView mProcessingTitle;
    private TextView mButonSettings;
    private TextView mProcessingSubTitle;
    private TextView mErrorTitle;

    private TextView mEstimated;

    /**
     * Top-level layouts; each state change sets their visibility, usually leaving exactly one
     * visible.
     */
    private RelativeLayout mConnectedLayout;
    private RelativeLayout mDisconnectedLayout;
    private RelativeLayout mProcessingLayout;
    private RelativeLayout mErrorLayout;
    /**
     * Inner parts of the screen: the source picker, the selected source's details, and the target
     * picker with name and estimate.
     */
    private LinearLayout mTargetContainer;
    private LinearLayout mSourceDetailsContainer;
    private RelativeLayout mSourceContainer;

    /**
     * Restored from the saved instance state in onActivityCreated and written back in
     * onSaveInstanceState.
     */
    private SelectMultimediaDeviceResult mSelectMultimediaDeviceResult;

    private Button mRepeatButton;
    private Button mClear;
    private Button mSelect;
    /**
     * Application-wide analytics tracker, fetched in onActivityCreated and used for ui_interaction
     * events.
     */
    private Tracker mAnalyticsTracker;

    /**
     * One checkbox per data category; clear() checks them all, onActivityResult hides some by
     * device type and startCopy turns them into bundle flags.
     */
    private CheckBox mCheckVideo;
    private CheckBox mCheckImage;
    private CheckBox mCheckSound;
    private CheckBox mCheckDoc;
    private CheckBox mCheckWhatsApp;
    private CheckBox mCheckCalllog;
    private CheckBox mCheckSMS;
    private CheckBox mCheckContacts;
    private CheckBox mCheckCalendar;
    private CheckBox mCheckApps;



    /***** EVENTS *****/
    public void onEventMainThread(WebSocketError msg) {

        // Any error ends the step the instruction dialogs were guiding, so they are closed first.
        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) grantSonAppInstructions.dismiss();
        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) installSonAppInstructions.dismiss();
        if (disableMIUIInstructions != null && disableMIUIInstructions.isShowing()) disableMIUIInstructions.dismiss();

        // Dialogs are only built and shown when the event carries a message code; the error layout
        // below is shown in either case.
        if (msg != null && msg.getMsg() != null) {
            // An existing dialog is dismissed and then kept, because the null check below only
            // builds it the first time; the later show() opens it afresh.
            if (mErrorWebSocket != null) mErrorWebSocket.dismiss();
            if (mErrorWebSocket == null) {
                mErrorWebSocket = new MaterialDialog.Builder(getActivity())
                        .title(R.string.kkb_disconnected_title)
                        .content(R.string.kkb_disconnected_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Acknowledging the disconnect message resets the shared device
                                // selection and switches to the disconnected layout.
                                showNotConnected();
                            }
                        })
                        .build();
            }

            if (mErrorWebBusy != null) mErrorWebBusy.dismiss();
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

            if (mErrorWebForbidden != null) mErrorWebForbidden.dismiss();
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

            if (mErrorWebOccupied != null) mErrorWebOccupied.dismiss();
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


            // Maps message codes to dialogs: "conn" and "nobox" to the disconnected dialog,
            // "busy", "forbidden" and "not_available" to their own; any other text, such as the
            // cancel message posted by showCancelWarningDialog, opens no dialog but still reaches
            // the error layout.
            if (msg.getMsg().equals("conn") || msg.getMsg().equals("nobox")) mErrorWebSocket.show();
            else if (msg.getMsg().equals("busy")) mErrorWebBusy.show();
            else if (msg.getMsg().equals("forbidden")) mErrorWebForbidden.show();
            else if (msg.getMsg().equals("not_available")) mErrorWebOccupied.show();

        }
        // displayErrorProcessing sets the generic processing-error hint first; the next line then
        // replaces it with the raw message, so the order of these two calls decides the text
        // shown.
        displayErrorProcessing();
        mErrorTitle.setHint(msg.getMsg());

    }

    /**
     * Keeps the processing layout if it is visible; otherwise shows the connected layout and hides
     * the disconnected and error ones.
     */
    public void onEventMainThread(WebSocketConnect msg) {
        showConnected();

    }

    /**
     * Handles the reply to the readMedia command sent by sourceFast; the end event that follows
     * decides what the screen shows next.
     */
    public void onEventMainThread(WebSocketStartCompletionResultEvent msg) {


        // An answer from the box means the adb instruction steps are over, so any open instruction
        // dialog is closed.
        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) grantSonAppInstructions.dismiss();
        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) installSonAppInstructions.dismiss();
        if (disableMIUIInstructions != null && disableMIUIInstructions.isShowing()) disableMIUIInstructions.dismiss();

        String res = msg.getValue();
        Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent: " +res);
        try {

            if (res != null) {
                // The service parses the raw reply into a DOM Document; any parse or lookup
                // failure falls to the outer catch below.
                Document doc = mListener.getService().parseCompletionResponse(res);
                // Try each known tag name for the device list in turn
                NodeList nodeList = doc.getElementsByTagName("cm:devices");
                if (nodeList == null || nodeList.getLength() == 0) {
                    nodeList = doc.getElementsByTagName("devices");
                }
                if (nodeList == null || nodeList.getLength() == 0) {
                    nodeList = doc.getElementsByTagName("kko:devices");
                }

                // When none of the three tag names matched, the shared selection is reset and the
                // generic error layout shown.
                if (nodeList == null || nodeList.getLength() == 0)    {
                    Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent e2");
                    ((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().reset();
                    displayErrorProcessing();
                } else {
                    Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent 2");
                    // Only the first matching devices element is read, even if the reply holds
                    // several.
                    MultimediaDeviceList multimediaDeviceList =
                            MultimediaDeviceList.fromXML(nodeList.item(0));
                    try {
                        // Only the first device of the list is used; the service's current result
                        // id and pin are stored with it as the shared state's code and pin.
                        if (multimediaDeviceList.getDevices().size() > 0) {
                            MultimediaDevice dev = multimediaDeviceList.getDevices().iterator().next();
                            ((POSApplication) getActivity().getApplication()).getState().getUsbDevicesObj().setCode(mListener.getService().getResultid());
                            ((POSApplication) getActivity().getApplication()).getState().getUsbDevicesObj().setPin(mListener.getService().getResultpin());
                            ((POSApplication) getActivity().getApplication()).getState().getUsbDevicesObj().addDevice(dev);
                            Log.i("SET_SOURCE", ""+dev.getName());

                            // When the returned device has the same MAC as the selected source,
                            // setSource is called again with that MAC after addDevice; with no
                            // source selected or a different MAC the selection is left as it was.
                            if (((POSApplication) getActivity().getApplication()).getState().getUsbDevicesObj().getSource() != null &&
                                    dev.getMac().equals(((POSApplication) getActivity().getApplication()).getState().getUsbDevicesObj().getSource().getMac())) {
                                ((POSApplication) getActivity().getApplication()).getState().getUsbDevicesObj().setSource(dev.getMac());
                            }

                        }
                    } catch (Exception e) {
                        // A failure while storing the device resets the shared state and shows the
                        // error layout; the list is still logged below because that log sits
                        // outside this inner try.
                        Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent 9");
                        e.printStackTrace();
                        ((POSApplication) getActivity().getApplication()).getState().getUsbDevicesObj().reset();
                        displayErrorProcessing();
                    }

                    Log.i("MultimediaDeviceList", ""+multimediaDeviceList.getDevices());

                }
            } else {
                // A reply without a payload is handled like a failed read: shared state reset and
                // generic error layout.
                Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent e3");
                Log.i("onEventMainThread", "WebSocketError");
                ((POSApplication) getActivity().getApplication()).getState().getUsbDevicesObj().reset();
                displayErrorProcessing();
            }
        }catch (Exception e) {
            // Unlike the other failure paths, this switches layouts directly and leaves the error
            // hint as it was.
            Log.i("onEventMainThread", "WebSocketStartCompletionResultEvent e4");
            e.printStackTrace();
            ((POSApplication) getActivity().getApplication()).getState().getUsbDevicesObj().reset();
            mConnectedLayout.setVisibility(View.GONE);
            mDisconnectedLayout.setVisibility(View.GONE);
            mProcessingLayout.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches on arg0: "1" asks for the companion app to be installed, "2" for its permissions
     * and "4" for MIUI optimization to be turned off; any other value, or null, changes nothing.
     */
    public void onEventMainThread(WebSocketAdbWarningEvent msg) {
        if (msg.getArg0() != null && msg.getArg0().equals("1")) { // Missing SONApp
            String title, body;
            title = getString(R.string.copy_installSonApp);
            // Only this branch adds text from the event: arg1 is appended to the localized install
            // body.
            body = getString(R.string.copy_installSonAppBody_source)+msg.getArg1();

            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) grantSonAppInstructions.dismiss();
            if (disableMIUIInstructions != null && disableMIUIInstructions.isShowing()) disableMIUIInstructions.dismiss();

            // Built on the first "1" event; later events reuse it with their own body, including
            // that event's arg1.
            if (installSonAppInstructions == null) {
                installSonAppInstructions = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(body)
                        .setCancelable(false)
                        .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int arg1) {
                                // The instruction dialog's own positive button is passed along so
                                // it can stay disabled while the cancel confirmation is open.
                                showCancelWarningDialog(installSonAppInstructions.getButton(arg1));
                            }
                        })
                        .create();

            }
            // Refreshed on every event, so the dialog shows the latest event's arg1 even though
            // the first event built it.
            installSonAppInstructions.setMessage(body);

            // Not shown again while already visible, nor while the cancel confirmation is open, so
            // the two dialogs do not stack.
            if (!installSonAppInstructions.isShowing() && (mCancelDialog == null || !mCancelDialog.isShowing())) installSonAppInstructions.show();

        } else if (msg.getArg0() != null && msg.getArg0().equals("2")) { // SonApp not granted Permissions
            String title, body;
            title = getString(R.string.permissionsSonApp);
            // Fixed body with no event data, so building the dialog once is enough.
            body = getString(R.string.permissionsSonAppBody_source);

            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) installSonAppInstructions.dismiss();
            if (disableMIUIInstructions != null && disableMIUIInstructions.isShowing()) disableMIUIInstructions.dismiss();

            if (grantSonAppInstructions == null) {
                grantSonAppInstructions = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(body)
                        .setCancelable(false)
                        .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int arg1) {
                                showCancelWarningDialog(grantSonAppInstructions.getButton(arg1));
                            }
                        })
                        .create();
            }
            // Same rule as the install dialog: no second show and no show over an open cancel
            // confirmation.
            if (!grantSonAppInstructions.isShowing() && (mCancelDialog == null || !mCancelDialog.isShowing())) grantSonAppInstructions.show();

        } else if (msg.getArg0() != null && msg.getArg0().equals("4")) { // Disable MIUI Optimization
            String title, body;
            title = getString(R.string.miuioptimization_title);
            body = getString(R.string.miuioptimization_error_source);

            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) installSonAppInstructions.dismiss();
            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) grantSonAppInstructions.dismiss();

            if (disableMIUIInstructions == null) {
                disableMIUIInstructions = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(body)
                        .setCancelable(false)
                        .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int arg1) {
                                // Unlike the other two instruction dialogs, this button skips the
                                // cancel confirmation and calls the service directly with true.
                                mListener.getService().cancelMIUIOptimization(true);
                            }
                        })
                        .create();
            }
            // Same showing rule as the other two instruction dialogs.
            if (!disableMIUIInstructions.isShowing() && (mCancelDialog == null || !mCancelDialog.isShowing())) disableMIUIInstructions.show();
        }
    }

    public void onEventMainThread(WebSocketDisconnect disconnect) {
        // Resets the shared selection and returns every part of the screen to its initial,
        // disconnected state.
        showNotConnected();
    }

    /**
     * Arrives after the readMedia result; chooses the next screen from the shared source and
     * target.
     */
    public void onEventMainThread(WebSocketStartCompletionEndEvent msg) {

        // The read is over, so any open adb instruction dialog is closed.
        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) grantSonAppInstructions.dismiss();
        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) installSonAppInstructions.dismiss();
        if (disableMIUIInstructions != null && disableMIUIInstructions.isShowing()) disableMIUIInstructions.dismiss();

        Log.i(TAG, "WebSocketStartCompletionEndEvent FFFF");
        // Without a selected source the state was already reset, so nothing more is done.
        MultimediaDevice src = ((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().getSource();
        MultimediaDevice trg = ((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().getTarget();
        if (src == null) return;

        Log.i(TAG, "source: "+src);
        Log.i(TAG, "source.folder: "+src.getFolder());
        Log.i(TAG, "target: "+trg);

        // Three outcomes: a source with a folder and no target shows its details and the target
        // picker; a source without a folder shows the error layout; a source with a target only
        // re-enables Clear and Select and leaves the layouts as they are.
        if (src.getFolder() != null && trg == null) {
            mSourceName.setText(src.getName());
            mSourceModel.setText(src.getModel());
            // Capacity is formatted by Utils.getSizeDescription with its flag set to true.
            mSourceCapacity.setText(Utils.getSizeDescription(src.getCapacity(), true));

            mConnectedLayout.setVisibility(View.VISIBLE);
            mDisconnectedLayout.setVisibility(View.GONE);
            mProcessingLayout.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.GONE);
            mTargetContainer.setVisibility(View.VISIBLE);
            mTargetName.setVisibility(View.GONE);
            mTargetTitle.setVisibility(View.GONE);
            mTargetSelect.setVisibility(View.VISIBLE);
            mSourceDetailsContainer.setVisibility(View.VISIBLE);
            // Hides the source picker because a source is already chosen; Clear is the way back to
            // it.
            mSourceContainer.setVisibility(View.GONE);
        } else if (src.getFolder() == null) {
            displayErrorProcessing();
        } else if (trg != null) {
            mClear.setEnabled(true);
            mSelect.setEnabled(true);


        }
    }

    /***** METHODS *****/

    private void clear() {
        ((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().reset();
        // Every category is checked again; checkbox visibility set from the last target is kept
        // until the next target is chosen.
        mCheckVideo.setChecked(true);
        mCheckImage.setChecked(true);
        mCheckDoc.setChecked(true);
        mCheckSound.setChecked(true);
        mCheckWhatsApp.setChecked(true);
        mCheckContacts.setChecked(true);
        mCheckSMS.setChecked(true);
        mCheckApps.setChecked(true);
        mCheckCalllog.setChecked(true);
        mCheckCalendar.setChecked(true);
        // Returns to the connected layout with only the source picker visible, the same layout the
        // repeat button and onActivityCreated start from.
        mConnectedLayout.setVisibility(View.VISIBLE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mSourceContainer.setVisibility(View.VISIBLE);
        mTargetContainer.setVisibility(View.GONE);
        mTargetSelect.setVisibility(View.VISIBLE);
        mTargetName.setVisibility(View.GONE);
        mTargetTitle.setVisibility(View.GONE);
        mEstimated.setVisibility(View.GONE);
        mSourceDetailsContainer.setVisibility(View.GONE);
        // Clear and Select stay disabled until a target is chosen in onActivityResult.
        mClear.setEnabled(false);
        mSelect.setEnabled(false);
    }

    /**
     * Sets the generic processing-error hint and shows only the error layout; the WebSocketError
     * handler overwrites the hint right after calling this.
     */
    private void displayErrorProcessing() {
        mErrorTitle.setHint(getResources().getString(R.string.processing_error));
        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    private void searchSource() {
        Intent intent = new Intent(getActivity(), SelectMultimediaDeviceActivity.class);
        Bundle bundle = new Bundle();
        // false tells SelectMultimediaDeviceActivity to list sources; the choice comes back to
        // onActivityResult under SELECT_SOURCE_DEVICE_REQUEST_ID.
        bundle.putBoolean("MULTIMEDIA_TARGET_SEARCH", false);

        intent.putExtras(bundle);
        startActivityForResult(intent, SELECT_SOURCE_DEVICE_REQUEST_ID);

        // Records the source picker opening as a ui_interaction choose event.
        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("choose")
                .setLabel("Select_Source")
                .build());
    }
    private void searchTarget() {
        Intent intent = new Intent(getActivity(), SelectMultimediaDeviceActivity.class);
        Bundle bundle = new Bundle();
        // true asks for target devices; the choice returns under SELECT_TARGET_DEVICE_REQUEST_ID.
        bundle.putBoolean("MULTIMEDIA_TARGET_SEARCH", true);

        intent.putExtras(bundle);
        startActivityForResult(intent, SELECT_TARGET_DEVICE_REQUEST_ID);

        // Records the target picker opening as a ui_interaction choose event.
        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("choose")
                .setLabel("Select_Target")
                .build());
    }

    /**
     * Opens the confirmation for cancelling the running operation; b may be null.
     */
    private void showCancelWarningDialog(Button b) {

        // Disables the calling button so it cannot reopen the confirmation while it is up.
        if (b != null) b.setEnabled(false);
        mCancelDialogButton = b;

        // Built once; both callbacks read mCancelDialogButton when clicked, so they act on the
        // button stored by the latest call.
        if (mCancelDialog == null) {
            mCancelDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.cancel_back_title)
                    .setMessage(R.string.cancel_reset_back_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int arg1) {
                            // Confirming closes whichever instruction dialog is open before the
                            // box is reset.
                            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                                grantSonAppInstructions.dismiss();
                            }

                            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                                installSonAppInstructions.dismiss();
                            }

                            if (disableMIUIInstructions != null && disableMIUIInstructions.isShowing()) {
                                disableMIUIInstructions.dismiss();
                            }
                            // The reset request is only sent when the service is not already
                            // cancelling, so a second confirmation does not send another.
                            if (!mListener.getService().isCanceling()) {
                                mListener.getService().resetBox("cancelCopyMM");
                            }
                            // The cancel text goes through the WebSocketError handler; it matches
                            // no error code, so no dialog opens, but the error layout appears with
                            // this text as its hint.
                            String msg = getString(R.string.backup_canceled);
                            WebSocketError messageEvent = new WebSocketError(msg);
                            onEventMainThread(messageEvent);

                            if (mCancelDialogButton != null) mCancelDialogButton.setEnabled(true);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            // Backing out only re-enables the instruction dialog's button; the
                            // operation continues.
                            if (mCancelDialogButton != null) mCancelDialogButton.setEnabled(true);
                        }
                    })
                    .create();
        }

        // Guards against showing the same dialog twice.
        if (!mCancelDialog.isShowing()) mCancelDialog.show();
    }

    private void showConnected(){

        // A connect event during a read must not hide the progress view, so the connected layout
        // is only shown when the processing layout is not visible.
        if (mProcessingLayout.getVisibility() != View.VISIBLE) {
            mConnectedLayout.setVisibility(View.VISIBLE);
        }
        mDisconnectedLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
    }

    private void showNotConnected(){
        ((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().reset();

        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);

        // Returns the inner views to the source-picker state and disables Clear and Select, as
        // clear() does.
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

    private void sourceFast(){

        // Shows the processing layout while the box reads the source; the result and end events
        // replace it.
        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.VISIBLE);

        // Requires a selected source; onActivityResult calls this only right after setSource.
        MultimediaDevice source = ((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().getSource();
        // Flag values are appended with no separator: with language L and MAC M the string is
        // "-scriptUsbPdExploreDeviceContent -languageL -xslt/xslt/kkok.xslt -typeSourceFast
        // -deviceIDM".
        String val = "-scriptUsbPdExploreDeviceContent -language"+
                DeviceUtils.getDeviceLanguage()+
                " -xslt/xslt/kkok.xslt -typeSourceFast -deviceID"+
                source.getMac();


        // A COM message asking the UsbPdManagement class to run readMedia with the argument string
        // above; the reply comes back as WebSocketStartCompletionResultEvent.
        Message message = new Message();
        message.setType("COM");
        message.setName("readMedia");
        message.setCl("UsbPdManagement");
        message.setNamespace("urn:www.mat.com");
        message.setVal(val);
        message.setClient("CAJITAclient");

        mListener.getService().sendMessage(message);
    }

    /**
     * Turns the checkboxes into copy flags; requires both source and target in the shared state,
     * which the Select handler checks only for the target.
     */
    private void startCopy() {
        Intent intent = new Intent(getActivity(), CopyMultimediaActivity.class);
        Bundle bundle = new Bundle();

        // Video, and images and WhatsApp below, always follow the user's choice.
        bundle.putBoolean("MULTIMEDIA_COPY_VIDEO", mCheckVideo.isChecked());
        // An APPLE@ target forces audio and documents off, matching the checkboxes
        // onActivityResult hides for such targets.
        if (((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().getTarget().getMac().startsWith("APPLE@")) {
            bundle.putBoolean("MULTIMEDIA_COPY_AUDIO", false);
            bundle.putBoolean("MULTIMEDIA_COPY_DOC", false);
        } else {
            bundle.putBoolean("MULTIMEDIA_COPY_AUDIO", mCheckSound.isChecked());
            bundle.putBoolean("MULTIMEDIA_COPY_DOC", mCheckDoc.isChecked());
        }
        // Contacts, call log, SMS, calendar and apps are only sent as checked when both MACs start
        // with ADB@; any other pair sends false for all five.
        if (((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().getSource().getMac().startsWith("ADB@") &&
            ((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().getTarget().getMac().startsWith("ADB@")) {

            bundle.putBoolean("MULTIMEDIA_COPY_CONTACTS", mCheckContacts.isChecked());
            bundle.putBoolean("MULTIMEDIA_COPY_CALLLOG", mCheckCalllog.isChecked());
            bundle.putBoolean("MULTIMEDIA_COPY_SMS", mCheckSMS.isChecked());
            bundle.putBoolean("MULTIMEDIA_COPY_CALENDAR", mCheckCalendar.isChecked());
            bundle.putBoolean("MULTIMEDIA_COPY_APPS", mCheckApps.isChecked());

        } else {

            bundle.putBoolean("MULTIMEDIA_COPY_CONTACTS", false);
            bundle.putBoolean("MULTIMEDIA_COPY_CALLLOG", false);
            bundle.putBoolean("MULTIMEDIA_COPY_SMS", false);
            bundle.putBoolean("MULTIMEDIA_COPY_CALENDAR", false);
            bundle.putBoolean("MULTIMEDIA_COPY_APPS", false);
        }
        bundle.putBoolean("MULTIMEDIA_COPY_IMAGES", mCheckImage.isChecked());
        bundle.putBoolean("MULTIMEDIA_COPY_WHATSAPP", mCheckWhatsApp.isChecked());

        intent.putExtras(bundle);
        // Whatever the copy activity returns, onActivityResult calls clear() for this request
        // code.
        startActivityForResult(intent, COPY_MULTIMEDIA_REQUEST_ID);

        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("choose")
                .setLabel("Select_Source")
                .build());
    }

    /***** FRAGMENT METHODS *****/

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are looked up through the activity rather than this fragment's own view, so the
        // layout inflated in onCreateView must already be in the activity's tree.
        super.onActivityCreated(savedInstanceState);
        mSourceSelect = (TextView) getActivity().findViewById(R.id.select_source_textView);
        mTargetSelect = (TextView) getActivity().findViewById(R.id.select_target_textView);
        mTargetTitle = (TextView) getActivity().findViewById(R.id.tier_target_title);
        mTargetName = (TextView) getActivity().findViewById(R.id.tier_target_label_textView);
        mNoSource = (TextView) getActivity().findViewById(R.id.source_textView);
        mEstimated = (TextView) getActivity().findViewById(R.id.target_estimated);
        mSourceName = (TextView) getActivity().findViewById(R.id.source_name_value);
        mSourceModel = (TextView) getActivity().findViewById(R.id.source_model_value);
        mSourceCapacity = (TextView) getActivity().findViewById(R.id.source_capacity_value);
        mClear = (Button) getActivity().findViewById(R.id.clear_button);
        mSelect = (Button) getActivity().findViewById(R.id.select_button);

        mRepeatButton = (Button) getActivity().findViewById(R.id.repeatButton);
        // From the error layout, starts over: resets the shared selection and shows only the
        // source picker inside the connected layout.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().reset();

                mConnectedLayout.setVisibility(View.VISIBLE);
                mDisconnectedLayout.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mTargetContainer.setVisibility(View.GONE);
                mSourceDetailsContainer.setVisibility(View.GONE);
                mSourceContainer.setVisibility(View.VISIBLE);
            }
        });
        mButonSettings = (TextView) getActivity().findViewById(R.id.goto_connection);

        mConnectedLayout = (RelativeLayout) getActivity().findViewById(R.id.multimedia_connected);
        mDisconnectedLayout = (RelativeLayout) getActivity().findViewById(R.id.multimedia_disconnected);
        mProcessingLayout = (RelativeLayout) getActivity().findViewById(R.id.processing_div);
        mErrorLayout = (RelativeLayout) getActivity().findViewById(R.id.error_div);
        mTargetContainer = (LinearLayout) getActivity().findViewById(R.id.target_container);
        mSourceDetailsContainer = (LinearLayout) getActivity().findViewById(R.id.source_details_container);
        mSourceContainer = (RelativeLayout) getActivity().findViewById(R.id.source_container);

        mProcessingTitle = (TextView) getActivity().findViewById(R.id.processing_title);
        mProcessingSubTitle = (TextView) getActivity().findViewById(R.id.processing_subtitle);
        mErrorTitle = (TextView) getActivity().findViewById(R.id.error_title);

        mCheckVideo = (CheckBox) getActivity().findViewById(R.id.checkbox_video);
        mCheckImage = (CheckBox) getActivity().findViewById(R.id.checkbox_images);
        mCheckDoc = (CheckBox) getActivity().findViewById(R.id.checkbox_docs);

        mCheckContacts = (CheckBox) getActivity().findViewById(R.id.checkbox_contacts);
        mCheckCalllog = (CheckBox) getActivity().findViewById(R.id.checkbox_calllog);
        mCheckSMS  = (CheckBox) getActivity().findViewById(R.id.checkbox_sms);
        mCheckCalendar  = (CheckBox) getActivity().findViewById(R.id.checkbox_calendar);
        mCheckApps  = (CheckBox) getActivity().findViewById(R.id.checkbox_apps);

        mCheckSound = (CheckBox) getActivity().findViewById(R.id.checkbox_sound);
        mCheckWhatsApp = (CheckBox) getActivity().findViewById(R.id.checkbox_wa);

        mAnalyticsTracker = ((POSApplication)getActivity().getApplication()).getTracker();

        // Initial screen: connected layout with only the source picker; onResume and the check
        // below may switch to the disconnected layout.
        mConnectedLayout.setVisibility(View.VISIBLE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mSourceContainer.setVisibility(View.VISIBLE);
        mTargetContainer.setVisibility(View.GONE);
        mSourceDetailsContainer.setVisibility(View.GONE);
        // Clear and Select are enabled only once a target is chosen.
        mClear.setEnabled(false);
        mSelect.setEnabled(false);

        mSourceSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the box off grid, a warning with Continue and Cancel must be accepted
                // before the source picker opens.
                if (mListener.getService().isOff_grid()) {
                    // Rebuilt on every click unless visible, since the target and Select buttons
                    // reuse this field with their own positive actions.
                    if (mOffGridBox == null || !mOffGridBox.isShowing()) {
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
                                        // If the user pressed "Cancel", then close the dialog
                                        dialog.dismiss();
                                    }
                                })
                                .build();
                    }
                    if (!mOffGridBox.isShowing()) mOffGridBox.show();
                } else {
                    searchSource();
                }
            }
        });

        mTargetSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same off-grid guard as the source button, ending in the target picker.
                if (mListener.getService().isOff_grid()) {
                    if (mOffGridBox == null || !mOffGridBox.isShowing()) {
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
                                        // If the user pressed "Cancel", then close the dialog
                                        dialog.dismiss();
                                    }
                                })
                                .build();
                    }
                    if (!mOffGridBox.isShowing()) mOffGridBox.show();
                } else {
                    searchTarget();
                }
            }
        });
        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets shared state and checkboxes and returns to the source picker.
                clear();
            }
        });

        mSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a target has been stored by onActivityResult.
                if (((POSApplication) getActivity().getApplication()).getState().getUsbDevicesObj().getTarget() != null) {
                    // At least one category must be checked; otherwise the required-field error is
                    // shown.
                    if (!mCheckVideo.isChecked() && !mCheckWhatsApp.isChecked() && !mCheckSound.isChecked() 
                            && !mCheckDoc.isChecked() && !mCheckImage.isChecked()
                            && !mCheckContacts.isChecked() && !mCheckCalllog.isChecked() && !mCheckSMS.isChecked() && !mCheckCalendar.isChecked() && !mCheckApps.isChecked()) {
                        // The video checkbox carries the error for the whole group.
                        mCheckVideo.setError(getString(R.string.error_field_required));
                    } else {

                        // Same off-grid guard as the picker buttons, ending in startCopy.
                        if (mListener.getService().isOff_grid()) {
                            if (mOffGridBox == null || !mOffGridBox.isShowing()) {
                                mOffGridBox = new MaterialDialog.Builder(getActivity())
                                        .title(R.string.offgrid_title)
                                        .content(R.string.offgrid_message)
                                        .positiveText(R.string.continueanyway)
                                        .negativeText(R.string.action_cancel)
                                        .positiveColorRes(R.color.CP_Blue)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                startCopy();

                                            }
                                        })
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                // If the user pressed "Cancel", then close the dialog
                                                dialog.dismiss();
                                            }
                                        })
                                        .build();
                            }
                            if (!mOffGridBox.isShowing()) mOffGridBox.show();
                        } else {
                            startCopy();
                        }
                    }
                }

            }
        });


        // Only this field is restored; the chosen devices live in the application state and
        // survive on their own.
        if (savedInstanceState != null) {
            mSelectMultimediaDeviceResult = savedInstanceState.getParcelable(MULTIMEDIA_SELECT_DEVICE_RESULT_KEY);
        }

        // Chooses the first layout from the listener's box and connection state; onResume checks
        // again.
        if(mListener.hasBox() && mListener.isConnected()) {
            showConnected();
        } else {
            showNotConnected();
        }

        mButonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leads to the connection settings, reached from the disconnected layout.
                mListener.showSettings();
            }
        });
        // Pending sticky events are cleared before registering, so nothing posted earlier is
        // delivered on registration; the check skips this when the service is not yet available.
        if (mListener.getService() != null) {
            mListener.getService().getEventBus().removeAllStickyEvents();
            mListener.getService().getEventBus().registerSticky(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Each request code is handled once; source and target results are used only with
        // RESULT_OK and a non-null intent.
        Log.d(TAG, "onActivityResult code: "+requestCode+" result: "+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the copy activity, cancelled or not, clears the screen.
        if (requestCode == COPY_MULTIMEDIA_REQUEST_ID){
            clear();

        } else if((requestCode == SELECT_SOURCE_DEVICE_REQUEST_ID)&&(resultCode == Activity.RESULT_OK) && (data != null)) {
            // A source chosen in the picker is stored by MAC and read at once with sourceFast.
            Log.i("MultimediaFragment", "SELECT_SOURCE_DEVICE_REQUEST_ID");
            // The picker returns a SelectMultimediaDeviceResult under the ACTIVITY_RESULT extra.
            SelectMultimediaDeviceResult result = data.getParcelableExtra("ACTIVITY_RESULT");

            if (result.getSelectedDevice() != null) {
                ((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().setSource(result.getSelectedDevice().getMac());
                sourceFast();
            } else {
                // A result without a device is treated as a failed selection.
                displayErrorProcessing();
            }

        } else if((requestCode == SELECT_TARGET_DEVICE_REQUEST_ID)&&(resultCode == Activity.RESULT_OK) && (data != null)) {
            // A chosen target is stored by MAC, the estimate computed and the copy options
            // adjusted to the device pair.
            Log.i("MultimediaFragment", "SELECT_TARGET_DEVICE_REQUEST_ID");
            SelectMultimediaDeviceResult result = data.getParcelableExtra("ACTIVITY_RESULT");

            if (result.getSelectedDevice() != null) {
                ((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().setTarget(result.getSelectedDevice().getMac());
                // Both devices are read back from the shared state; the source must have been set
                // by an earlier selection.
                MultimediaDevice src = ((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().getSource();
                MultimediaDevice trg = ((POSApplication)getActivity().getApplication()).getState().getUsbDevicesObj().getTarget();
                // Assumed transfer rate in MB per second used for the estimate.
                int speed = 6; //MB/sg
                // Negative one GiB, so subtracting it below adds 1 GiB to the size.
                long freeJumpSource = -1024*1024*1024; //1GB
                // Any size above minus one GiB, which includes every non-negative size, gets the
                // extra GiB: a 5 GiB source becomes 6 GiB, or 6442450944 bytes.
                long estimatedSize = src.getSize()>freeJumpSource? src.getSize()-freeJumpSource:src.getSize();
                // A source with no reported capacity is estimated from its size alone, without the
                // extra GiB.
                if (src.getCapacity()<=0) estimatedSize = src.getSize();

                // Bytes divided by 6 MiB per second gives seconds, plus one, over 60: 6 GiB gives
                // floor(1024)+1 = 1025 seconds, about 17.1 minutes; a size of 0 with no capacity
                // gives 1/60 of a minute.
                double minutes = (Math.floor(estimatedSize/(double)(1024*1024*speed))+1)/60; //minimum 1 minute
                String minutesEst = "-";
                // Buckets the minutes into labels: 17.1 minutes falls below 20 and shows "~20";
                // anything under 3 minutes shows "~3".
                if (minutes < 3) {
                    minutesEst = "~3";
                } else if (minutes < 6) {
                    minutesEst = "<10";
                } else if (minutes < 10) {
                    minutesEst = "~10";
                } else if (minutes < 20) {
                    minutesEst = "~20";
                } else if (minutes < 30) {
                    minutesEst = "~30";
                } else {
                    minutesEst = ">30";
                }
                // The bucket label is inserted into the localized estimated_time string.
                String estimated = getActivity().getString(R.string.estimated_time, minutesEst);
                mTargetName.setText(trg.getName());
                mTargetName.setVisibility(View.VISIBLE);
                mTargetTitle.setVisibility(View.VISIBLE);

                mEstimated.setVisibility(View.VISIBLE);
                // The target picker gives way to the chosen name, the estimate and enabled Clear
                // and Select buttons.
                mTargetSelect.setVisibility(View.GONE);
                mEstimated.setHint(estimated);
                mClear.setEnabled(true);
                mSelect.setEnabled(true);

                // An APPLE@ target hides the document and sound choices; startCopy sends those two
                // as false for such targets.
                if (trg.getMac().startsWith("APPLE@")) {
                    mCheckDoc.setVisibility(View.GONE);
                    mCheckSound.setVisibility(View.GONE);
                } else {
                    mCheckDoc.setVisibility(View.VISIBLE);
                    mCheckSound.setVisibility(View.VISIBLE);
                }

                // Contacts, call log, SMS, calendar and apps are offered only when both source and
                // target MACs start with ADB@.
                if (src.getMac().startsWith("ADB@") &&
                        trg.getMac().startsWith("ADB@")) {
                    mCheckContacts.setVisibility(View.VISIBLE);
                    mCheckCalllog.setVisibility(View.VISIBLE);
                    mCheckSMS.setVisibility(View.VISIBLE);
                    mCheckCalendar.setVisibility(View.VISIBLE);
                    mCheckApps.setVisibility(View.VISIBLE);
                } else {
                    mCheckContacts.setVisibility(View.GONE);
                    mCheckCalllog.setVisibility(View.GONE);
                    mCheckSMS.setVisibility(View.GONE);
                    mCheckCalendar.setVisibility(View.GONE);
                    mCheckApps.setVisibility(View.GONE);
                }

            } else {
                // A result without a device shows the generic error layout.
                displayErrorProcessing();
            }

        }


    }

    /**
     * The host context must implement KemykoBoxUiListener; otherwise attaching fails with a
     * ClassCastException naming the context.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout holds every view that onActivityCreated later finds through the
        // activity.
        return inflater.inflate(R.layout.activity_multimedia, container, false);
    }

    @Override
    public void onPause() {
        // Stops event delivery while paused; skipped when the service is not available.
        if (mListener.getService() != null) mListener.getService().getEventBus().unregister(this);
        super.onPause();
    }

    /**
     * Sets the shared current stage to -1, registers on the event bus if needed, and refreshes the
     * connected or disconnected layout.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((POSApplication) getActivity().getApplication()).getState().setCurrentStage(-1);
        if (mListener.getService() != null) {
            // Registers only when not already registered, since onActivityCreated may already have
            // done so before the first resume.
            if (!mListener.getService().getEventBus().isRegistered(this)) {
                mListener.getService().getEventBus().removeAllStickyEvents();
                mListener.getService().getEventBus().registerSticky(this);
            }
        }
        // Shows the disconnected layout when the box is missing or not connected.
        boolean vis = !mListener.hasBox() || !mListener.isConnected();
        Log.i("MM.onResume", " "+vis);
        if(vis) {
            showNotConnected();
        } else {
            showConnected();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the latest device-selection result so onActivityCreated can restore it after
        // recreation.
        outState.putParcelable(MULTIMEDIA_SELECT_DEVICE_RESULT_KEY, mSelectMultimediaDeviceResult);
    }

    @Override
    public void onStop() {
        // Repeats the unregistration done in onPause, again only when the service is available.
        if (mListener.getService() != null) mListener.getService().getEventBus().unregister(this);
        super.onStop();
    }

}
