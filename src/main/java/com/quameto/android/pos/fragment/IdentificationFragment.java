/*
 * Drives the device-identification screen: the user picks a source device, the fragment asks the
 * box over the websocket service for that device's information, and it renders the reply as detail
 * rows, counts, alerts and searchable list dialogs. Control runs from the source picker
 * (searchSource, then onActivityResult) into sourceFast, which shows the processing layout and
 * sends the request. Replies come back as event-bus callbacks named onEventMainThread, which fill
 * the views, show install or permission instructions, or switch to the error layout. All handlers
 * share the identification state held by POSApplication: its source device is set from the picker,
 * refilled with fresh lists on each info reply, and reset by clear, showNotConnected, the repeat
 * button and failed replies. Event registration happens in onActivityCreated and onResume and is
 * removed in onStop, so the handlers only run while the fragment is started.
 */
package com.quameto.android.pos.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.activity.SelectIdentificationDeviceActivity;
import com.quameto.android.pos.adapter.AccountListAdapter;
import com.quameto.android.pos.adapter.AppListAdapter;
import com.quameto.android.pos.adapter.AttrListAdapter;
import com.quameto.android.pos.adapter.FeatureListAdapter;
import com.quameto.android.pos.adapter.MoreDataListAdapter;
import com.quameto.android.pos.model.identification.IdentificationDevice;
import com.quameto.android.pos.model.identification.IdentificationProgressData;
import com.quameto.android.pos.model.identification.PHAccount;
import com.quameto.android.pos.model.identification.PHAgentResponse;
import com.quameto.android.pos.model.identification.PHAttr;
import com.quameto.android.pos.model.identification.PHAttrValue;
import com.quameto.android.pos.model.identification.PHParam;
import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.result.SelectIdentificationDeviceResult;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketIdentificationInfoDeviceEvent;
import com.quameto.android.pos.service.data.WebSocketIdentificationInstallSonEvent;
import com.quameto.android.pos.service.data.WebSocketIdentificationPermissionsSonEvent;
import com.quameto.android.pos.service.data.WebSocketIdentificationSaveInfoDone;
import com.quameto.android.pos.service.data.WebSocketRemoveWarningEvent;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.utils.POSCroutonStyle;
import com.quameto.android.pos.model.AppContextState;

import java.util.ArrayList;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

public class IdentificationFragment extends Fragment
{
    private static final String TAG = LogUtils.makeLogTag(IdentificationFragment.class);
    /**
     * Bundle key under which mSelectIdentificationDeviceResult is written in onSaveInstanceState
     * and read back in onActivityCreated.
     */
    private static final String IDENTIFICATION_SELECT_DEVICE_RESULT_KEY = "IDENTIFICATION_SELECT_DEVICE_RESULT";
    /**
     * Request code passed to startActivityForResult in searchSource; onActivityResult acts only on
     * results that carry this same code.
     */
    private static final int SELECT_IDENTIFICATION_SOURCE_DEVICE_REQUEST_ID = 1071;
    /**
     * Host activity, cast in onAttach. It supplies the websocket service, the box and connection
     * status, and the settings screen. Most handlers dereference it, so they rely on onAttach
     * having run first.
     */
    KemykoBoxListFragment.KemykoBoxUiListener mListener;
    /**
     * Analytics tracker taken from POSApplication in onActivityCreated; it records the
     * select-source and cancel actions.
     */
    private Tracker mAnalyticsTracker;

    /**
     * Tapping this starts source selection, going through the off-grid warning when the box
     * reports being off grid.
     */
    private TextView mSourceSelect;
    private TextView mNoSource;

    /**
     * Detail values for the source device; each is reset to "N/A" on every info reply and then
     * overwritten by its matching parameter tag.
     */
    private TextView mSourceName;
    private TextView mSourceModel;
    private TextView mSourceOs;
    private TextView mSourceOsversion;
    private TextView mSimPresent;
    private TextView mSourceBrand;
    private TextView mSourceCapacity;
    private TextView mSourceSerial;
    private TextView mSourceImei;

    /**
     * Google account count; its row is made visible only when the Accounts parameter decodes to a
     * non-null account list.
     */
    private TextView mNumAccounts;
    /**
     * Count of manufacturer sign-in lines from the AccountsInternal parameter; its row is shown
     * only for the three brands checked in the info handler.
     */
    private TextView mNumAccountsInternal;
    private TextView mAccountList;
    private LinearLayout mNumAccountsDiv;
    private LinearLayout mNumAccountsInternalDiv;
    /**
     * Alert row that shows either the rooted text or the find-my-phone text; each branch that
     * shows one hides the other.
     */
    private LinearLayout mAlertDiv;
    private LinearLayout mAppCountDiv;
    private TextView mAppCount;
    /**
     * mAppList and mAppCountButton are bound to the same view id, so hiding mAppCountButton when a
     * device has no apps also hides the control that opens the apps dialog.
     */
    private TextView mAppList;
    private TextView mAppCountButton;
    private TextView mMoreData;
    private TextView mAddNotes;
    private LinearLayout mSimPresentDiv;
    private LinearLayout mOsVersionDiv;
    private LinearLayout mSourceOsDiv;
    private LinearLayout mSourceIMEIDiv;

    private TextView mAlertRootedDiv;
    private TextView mAlertFindMyPhoneDiv;

    private TextView mNumFeatures;
    private TextView mFeatureList;
    private LinearLayout mNumFeaturesDiv;

    /**
     * Enabled only while device details are on screen; every reset and failure path disables it
     * again.
     */
    private Button mClear;
    /**
     * Retry control on the error screen; its handler is set in onActivityCreated.
     */
    private Button mRepeatButton;
    private TextView mButonSettings;
    private TextView mButonSettings2;
    private TextView mProcessingTitle;
    private TextView mProcessingSubTitle;
    /**
     * Error screen title whose hint holds either the generic processing error or the raw code from
     * a websocket error.
     */
    private TextView mErrorTitle;

    /**
     * List dialogs are built lazily on first open and reused; later openings re-point their
     * adapter at the current source's list. sourceFast drops the attrs, apps and more-data dialogs
     * so they are rebuilt for the new source.
     */
    private MaterialDialog mShowAttrsDialog;
    private MaterialDialog mShowAppsDialog;
    private MaterialDialog mShowFeatureDialog;
    private MaterialDialog mShowAccountsDialog;
    private MaterialDialog mShowMoreDialog;
    private AttrListAdapter mAttrAdapter;
    private FeatureListAdapter mFeatureAdapter;
    private AccountListAdapter mAccountsAdapter;
    private AppListAdapter mAppAdapter;
    private MoreDataListAdapter mParamAdapter;

    /**
     * Within the connected screen either the select-source prompt or the device details are shown;
     * each place here that sets one of these two sets the other to the opposite visibility.
     */
    private LinearLayout mSourceDetailsContainer;
    private RelativeLayout mSourceContainer;

    /**
     * Top-level screens that the show and display methods switch between.
     */
    private RelativeLayout mConnectedLayout;
    private RelativeLayout mIdentificationLayout;
    private RelativeLayout mDisconnectedLayout;
    private RelativeLayout mProcessingLayout;
    private RelativeLayout mErrorLayout;

    private AlertDialog mExitDialog;
    /**
     * Off-grid warning, built on the first select-source tap while the box is off grid and reused
     * afterwards.
     */
    private MaterialDialog mOffGridBox;
    /**
     * Error dialogs, one per error kind, created on the first websocket error that is not a save
     * failure and reused for later errors.
     */
    private MaterialDialog mErrorWebSocket;
    private MaterialDialog mErrorWebBusy;
    private MaterialDialog mErrorWebOccupied;
    private MaterialDialog mErrorWebForbidden;
    /**
     * Instruction dialogs for installing the helper app and granting it permissions; showing one
     * dismisses the other, so they do not stack.
     */
    private AlertDialog  installSonAppInstructions;
    private AlertDialog  grantSonAppInstructions;
    /**
     * Warning shown when an info reply arrives for a source that is neither APPLE@ nor IO@.
     */
    private AlertDialog  adbOn;
    /**
     * Cancel confirmation; mCancelButton remembers which instruction button opened it so either
     * answer can re-enable that button.
     */
    private AlertDialog mCancelDialog;
    private Button mCancelButton;
    /**
     * Set once the user confirms cancelling; install and permission events are ignored while it is
     * true. Only sourceFast clears it, at the start of the next request.
     */
    private boolean mCanceled = false;
    /**
     * Written to and read from the saved-instance bundle; the code here assigns it only from that
     * bundle.
     */
    private SelectIdentificationDeviceResult mSelectIdentificationDeviceResult;

    /**
     * Handles websocket failures. A failed save of notes only shows a crouton and leaves the
     * current screen as it is; any other error may show a dialog chosen by its code and then
     * switches to the error layout.
     */
    public void onEventMainThread(WebSocketError error) {
        // Save failures from addNotes are reported in place, returning early so the displayed
        // device details stay on screen.
        if( error.getMsg().equals("PHINFO_SAVE_INFO")) {
            Crouton.showText(getActivity(), R.string.label_data_error, POSCroutonStyle.ALERT);
            return;
        } else if (error.getMsg() != null)
        {
            // Each dialog below follows the same pattern: dismiss the existing instance if there
            // is one, and build it only when it does not exist yet, so one instance per kind is
            // kept and re-shown.
            if(mErrorWebSocket != null) {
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
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Acknowledging the lost-connection dialog resets the
                                    // identification state and shows the disconnected screen.
                                    showNotConnected();
                            }
                        }).build();
            }
            if(mErrorWebBusy != null) {
                mErrorWebBusy.dismiss();
            }
            if(mErrorWebBusy == null) {
                // Busy, forbidden and occupied dialogs have an OK button with no action beyond
                // closing.
                mErrorWebBusy = new MaterialDialog.Builder(getActivity())
                        .title(R.string.busy_error)
                        .content(R.string.busy_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                            }
                        }).build();
            }
            if(mErrorWebForbidden != null) {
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
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                            }
                        }).build();
            }
            if(mErrorWebOccupied != null) {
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
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                            }
                        }).build();
            }

            // The code chooses the dialog: "conn" and "nobox" share the disconnected dialog, while
            // an unrecognized code shows no dialog but still reaches the error layout below.
            if(error.getMsg().equals("conn") || error.getMsg().equals("nobox")) {
                mErrorWebSocket.show();
            } else if (error.getMsg().equals("busy")) {
                mErrorWebBusy.show();
            } else if (error.getMsg().equals("forbidden")) {
                mErrorWebForbidden.show();
            } else if (error.getMsg().equals("not_available")) {
                mErrorWebOccupied.show();
            }
        }

        // displayErrorProcessing sets the generic hint; the next line must stay after it so the
        // raw error code replaces that hint.
        displayErrorProcessing();
        mErrorTitle.setHint(error.getMsg());
    }

    public void onEventMainThread(WebSocketConnect msg)
    {
        // On connect, shows the connected or identification-disabled screen unless a request is
        // still processing.
        showConnected();
    }

    /**
     * Applies a device-info reply to the selected source. It replaces the source's lists with the
     * reply's, decodes the parameters into detail rows, counts, alerts and the extra-parameter
     * list, stores the device back in the shared state and shows the details. A missing payload or
     * a missing selected source resets the state and shows the error layout instead.
     */
    public void onEventMainThread(WebSocketIdentificationInfoDeviceEvent event) {

        if(event.getDev() != null) {
            IdentificationProgressData dev =  event.getDev();
            // The reply is applied to whichever device is currently selected in the shared state;
            // no device identity from the event is checked here.
            IdentificationDevice source = ((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource();
            // Lines of the AccountsInternal parameter; they stay empty when that tag is absent,
            // which gives an internal count of 0.
            String[] lines = {};

            if(source != null) {

                // Every optional row is hidden first, so only rows whose parameters appear in this
                // reply become visible and rows from an earlier device do not linger.
                mNumAccountsDiv.setVisibility(View.GONE);
                mNumAccountsInternalDiv.setVisibility(View.GONE);
                mAlertDiv.setVisibility(View.GONE);
                mAppCountDiv.setVisibility(View.GONE);
                mSimPresentDiv.setVisibility(View.GONE);
                mOsVersionDiv.setVisibility(View.GONE);
                mSourceOsDiv.setVisibility(View.GONE);
                mSourceIMEIDiv.setVisibility(View.GONE);
                mNumFeaturesDiv.setVisibility((View.GONE));

                // IO@ sources always show the features row; other sources show it only when the
                // reply has features, further down.
                if(source.getId().startsWith("IO@")) {
                    mNumFeaturesDiv.setVisibility(View.VISIBLE);
                }

                // otherparams is rebuilt from scratch on each reply and collects the parameters
                // that have no dedicated row, for the more-data dialog.
                source.setOtherparams(new ArrayList<PHParam>());

                // Accounts are refilled from the Accounts parameter below, so the old list is
                // emptied in place, or created if missing.
                if(source.getPhaccounts() != null) {
                    source.getPhaccounts().clear();
                } else {
                    source.setPhaccounts(new ArrayList<PHAccount>());
                }

                // For apps, features, attributes and params, the reply's list is taken when
                // present; otherwise the existing list is emptied or a new one created, so the
                // later size() calls and the list dialogs never meet a null list.
                if(dev.getPhapps() != null) {
                    source.setPhapps(dev.getPhapps());
                } else {
                    if(source.getPhapps() != null) {
                        source.getPhapps().clear();
                    } else {
                        source.setPhapps(new ArrayList<>());
                    }
                }

                if(dev.getPhfeatures() != null) {
                    source.setPhfeatures(dev.getPhfeatures());
                } else {
                    if(source.getPhfeatures() != null) {
                        source.getPhfeatures().clear();
                    } else {
                        source.setPhfeatures(new ArrayList<>());
                    }
                }

                if(source.getPhaccounts() != null) {
                    source.getPhaccounts().clear();
                } else {
                    source.setPhaccounts(new ArrayList<PHAccount>());
                }

                if(dev.getPhattr() != null) {
                    source.setPhattr(dev.getPhattr());
                } else {
                    if(source.getPhattr() != null) {
                        source.getPhattr().clear();
                    } else {
                        source.setPhattr(new ArrayList<PHAttr>());
                    }
                }

                if(dev.getPhparams() != null) {
                    source.setPhparams(dev.getPhparams());
                } else {
                    if(source.getPhparams() != null) {
                        source.getPhparams().clear();
                    } else {
                        source.setPhparams(new ArrayList<PHParam>());
                    }
                }

                // Manufacturer value, kept for use after the loop to decide which internal sign-in
                // lines count.
                String brand = "";

                if(source.getPhparams() != null) {
                    ArrayList<PHParam> params = source.getPhparams();
                    // Defaults shown for any tag missing from the reply.
                    mSourceImei.setText("N/A");
                    mSourceSerial.setText("N/A");
                    mSourceName.setText("N/A");
                    mSourceModel.setText("N/A");
                    mSourceOs.setText("N/A");
                    mSourceOsversion.setText("N/A");
                    mSourceBrand.setText("N/A");
                    mSimPresent.setText("N/A");
                    mSourceBrand.setText("N/A");
                    mSourceCapacity.setText("N/A");
                    // IMEI and IMEI2 are collected here and combined after the loop.
                    String imei = "", imei2 = "";

                    for(int i=0; i < params.size(); i++) {

                        PHParam prm = params.get(i);

                        Log.i(TAG, "Tag Info Param: "+ prm.getTag());

                        // Tags are matched exactly and case-sensitively. Tags handled before
                        // FindIPhone only fill their rows and are not added to otherparams;
                        // FindIPhone, Rooted and any unmatched tag are added.
                        if(prm.getTag().equals("IMEI")) {
                            imei = prm.getValue();
                        } else if (prm.getTag().equals("IMEI2")) {
                            imei2 = prm.getValue();
                        } else if (prm.getTag().equals("SerialNumber")) {
                            mSourceSerial.setText(prm.getValue());
                        } else if (prm.getTag().equals("DeviceName")) {
                            mSourceName.setText(prm.getValue());
                        } else if (prm.getTag().equals("Model")) {
                            mSourceModel.setText(prm.getValue());
                        } else if (prm.getTag().equals("ProductName")) {
                            // ProductName and ProductVersion fill the OS rows and are the only
                            // detail tags that also unhide their rows.
                            mSourceOs.setText(prm.getValue());
                            mSourceOsDiv.setVisibility(View.VISIBLE);
                        } else if (prm.getTag().equals("ProductVersion")) {
                            mSourceOsversion.setText(prm.getValue());
                            mOsVersionDiv.setVisibility(View.VISIBLE);
                        } else if (prm.getTag().equals("Manufacturer")) {
                            brand = "" + prm.getValue();
                            mSourceBrand.setText(prm.getValue());
                        } else if (prm.getTag().equals("Capacity")) {
                            // Strips the label text, so "device size with M = 1000*1000: 64 GB"
                            // becomes "64 GB".
                            String cap = prm.getValue().replace("device size with M = 1000*1000:","").trim();
                            mSourceCapacity.setText(cap);
                        } else if (prm.getTag().equals("SIMPresent")) {
                            mSimPresentDiv.setVisibility(View.VISIBLE);
                            // Only the exact string "true" counts as a SIM being present; any
                            // other value shows no.
                            if(prm.getValue().equals("true")) {
                                mSimPresent.setText(getResources().getString(R.string.yes));
                            } else {
                                mSimPresent.setText(getResources().getString(R.string.no));
                            }
                        } else if (prm.getTag().equals("Accounts")) {
                            Log.i(TAG, "Accounts Info Param: "+ prm.getValue());
                            if(prm.getValue() != null) {
                                try {

                                    PHAgentResponse accounts = null;
                                    // The value is JSON decoded with the service's shared Gson
                                    // into PHAgentResponse; a decode failure is caught below,
                                    // printed, and leaves the accounts row hidden.
                                    accounts = WebsocketService.gson.fromJson(prm.getValue(), PHAgentResponse.class);

                                    Log.i(TAG, "Accounts accounts: "+ accounts);
                                    if(accounts != null) {
                                        Log.i(TAG, "Accounts accounts.getAccounts: "+ accounts.getAccounts());
                                        if(accounts.getAccounts() != null) {
                                            int accountCount = 0;
                                            for(int iacc=0; iacc < accounts.getAccounts().size(); iacc++) {
                                                Log.i(TAG, "Accounts accounts.getAccounts().get(iacc): "+ accounts.getAccounts().get(iacc));
                                                if(accounts.getAccounts().get(iacc) != null) {
                                                    Log.i(TAG, "Accounts accounts.getAccounts().get(iacc).getType(): "+ accounts.getAccounts().get(iacc).getType());
                                                    // Only entries of type "com.google" are kept and
                                                    // counted. For example, entries typed com.google,
                                                    // com.google and another type give a count of 2 and
                                                    // two list entries; null entries and null types are
                                                    // skipped.
                                                    if(accounts.getAccounts().get(iacc).getType() != null &&
                                                            accounts.getAccounts().get(iacc).getType().equals("com.google")) {
                                                        source.getPhaccounts().add(accounts.getAccounts().get(iacc));
                                                        accountCount++;
                                                        Log.i(TAG, "Accounts account added!");
                                                    }
                                                }

                                            }
                                            // The row is shown even when the count is 0, as long
                                            // as an account list was decoded.
                                            mNumAccounts.setText(""+accountCount);
                                            mNumAccountsDiv.setVisibility(View.VISIBLE);
                                            Log.i(TAG, "Accounts account VISIBLE!");
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (prm.getTag().equals("AccountsInternal")) {
                            Log.i(TAG, "Accounts Info Param: "+ prm.getValue());
                            if(prm.getValue() != null) {
                                // Splits on CRLF, LF or CR. The lines are counted after the loop
                                // because the Manufacturer tag, which decides what counts, may
                                // come later in the list.
                                lines = prm.getValue().split("\\r?\\n|\\r");
                            }
                        } else if (prm.getTag().equals("FindIPhone")) {
                                if(prm.getValue() != null) {
                                    // Only the exact value "true" raises the find-my-phone alert.
                                    // It hides the rooted text, so when both alerts apply, the tag
                                    // processed last decides which text shows.
                                    if(prm.getValue().equals("true")) {
                                        mAlertDiv.setVisibility(View.VISIBLE);
                                        mAlertFindMyPhoneDiv.setVisibility(View.VISIBLE);
                                        mAlertRootedDiv.setVisibility(View.GONE);
                                    }
                                }

                            // Kept in otherparams so its raw value is also listed in the more-data
                            // dialog.
                            source.getOtherparams().add(prm);
                        } else if (prm.getTag().equals("Rooted")) {
                                if(prm.getValue() != null) {
                                    try {
                                        PHAgentResponse pha = null;
                                        pha = WebsocketService.gson.fromJson(prm.getValue(), PHAgentResponse.class);
                                        // The value is rewritten before it is stored in
                                        // otherparams: "OK" only when the decoded result equals
                                        // "ok"; a null value, a decode failure, a null result or
                                        // any other result give "KO".
                                        prm.setValue("KO");
                                        if(pha != null) {
                                            if(pha.getResult() != null) {
                                                if(pha.getResult().equals("ok")) {
                                                    prm.setValue("OK");
                                                    // A rooted result shows the alert row with the
                                                    // rooted text and hides the find-my-phone text.
                                                    mAlertDiv.setVisibility(View.VISIBLE);
                                                    mAlertFindMyPhoneDiv.setVisibility(View.GONE);
                                                    mAlertRootedDiv.setVisibility(View.VISIBLE);
                                                } else {
                                                    prm.setValue("KO");
                                                }
                                            }
                                        }

                                    } catch (Exception e) {
                                        prm.setValue("KO");
                                    }
                                } else {
                                    prm.setValue("KO");
                                }

                            source.getOtherparams().add(prm);
                        } else {
                            // Unrecognized tags go only to the more-data list.
                            source.getOtherparams().add(prm);
                        }
                    }

                    // IMEI2 alone is not shown. With both present, for example "111" and "222",
                    // the row reads "111,222".
                    if(imei.length() > 0) {
                        if(imei2.length() > 0) {
                            imei = imei + "," + imei2;
                        }
                        mSourceImei.setText(imei);
                        mSourceIMEIDiv.setVisibility(View.VISIBLE);
                    }

                }

                // Counts lines naming the sign-in account type of the device's own brand, matched
                // by case-insensitive substring. With brand "Samsung" a line containing
                // "type=com.osp.app.signin}" counts; the same line under brand "Xiaomi" does not.
                int accountInternalCount = 0;
                for(int iline=0;iline < lines.length; iline++) {
                    String line = lines[iline];
                    Log.i(TAG, "line:"+line +" : "+ brand);
                    if((line.indexOf("type=com.xiaomi}") > -1 && ((brand.toLowerCase().indexOf("xiaomi")) > -1)) ||
                       (line.indexOf("type=com.osp.app.signin}") > -1 && ((brand.toLowerCase().indexOf("samsung")) > -1)) ||
                       (line.indexOf("type=com.huawei.hwid}")> -1 && ((brand.toLowerCase().indexOf("huawei")) > -1))) {
                        accountInternalCount++;
                    }

                }

                // The internal-accounts row appears only for these three brands; its count text is
                // set below in every case.
                if(((brand.toLowerCase().indexOf("xiaomi")) > -1) || ((brand.toLowerCase().indexOf("samsung")) > -1) || ((brand.toLowerCase().indexOf("huawei")) > -1)) {
                    mNumAccountsInternalDiv.setVisibility(View.VISIBLE);
                }

                mNumAccountsInternal.setText(""+accountInternalCount);

                // These counts read lists that the steps above have made non-null.
                mNumFeatures.setText(""+source.getPhfeatures().size());
                mAppCount.setText(""+source.getPhapps().size());
                mAppCountDiv.setVisibility(View.VISIBLE);

                // With no apps the control that opens the apps dialog is hidden, while the count
                // row still shows 0.
                if(source.getPhapps().size() == 0 ){
                    mAppCountButton.setVisibility(View.GONE);
                } else {
                    mAppCountButton.setVisibility(View.VISIBLE);
                }

                // A non-empty feature list shows the features row and its list control for any
                // source type.
                if(source.getPhfeatures().size() == 0 ){
                    mFeatureList.setVisibility(View.GONE);
                } else {
                    mFeatureList.setVisibility(View.VISIBLE);
                    mNumFeaturesDiv.setVisibility(View.VISIBLE);
                }

                ((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().addDevice(source);

                // After the device is stored, the source is selected again by MAC when the stored
                // source's MAC equals this object's, so the selection is resolved against the
                // updated device list.
                if( ((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource() != null &&
                        source.getMac().equals(((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource().getMac())) {
                    ((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().setSource(source.getMac());
                }

                // Sources that are neither APPLE@ nor IO@ are the ones queried with
                // PHINFO_ADB_INFO in sourceFast; for them a non-cancelable warning is built once
                // and shown unless it is already visible.
                if (!(source.getId().startsWith("APPLE@") || source.getId().startsWith("IO@")) ) {
                    if(adbOn == null) {
                        adbOn = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.warning)
                                .setMessage(R.string.adbOn)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id1) {
                                        dialog.dismiss();
                                    }
                                }).create();
                    }
                    if(!adbOn.isShowing()) {
                        adbOn.show();
                    }
                }

                // Shows the connected screen with the details panel in place of the select-source
                // prompt, and enables clearing.
                mConnectedLayout.setVisibility(View.VISIBLE);
                mDisconnectedLayout.setVisibility(View.GONE);
                mIdentificationLayout.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);

                mSourceDetailsContainer.setVisibility(View.VISIBLE);
                mSourceContainer.setVisibility(View.GONE);
                mClear.setEnabled(true);
                // Asks the host activity to rebuild its options menu after the state change.
                getActivity().invalidateOptionsMenu();
            } else {

                Log.i("onEventMainThread", "WebSocketIdentificationInfoDeviceEvent e1");
                // Failure path when no source is selected to apply the reply to.
                mClear.setEnabled(false);
                ((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().reset();
                displayErrorProcessing();
            }

        } else {
            // Failure path when the reply carries no device data.
            Log.i("onEventMainThread", "WebSocketIdentificationInfoDeviceEvent e2");
            mClear.setEnabled(false);
            ((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().reset();
            displayErrorProcessing();
        }
    }

    /**
     * Shows install instructions for the helper app, with the event's path appended to the
     * message. Nothing happens after a confirmed cancel until the next request.
     */
    public void onEventMainThread(WebSocketIdentificationInstallSonEvent event) {

        Log.i(TAG, "WebSocketResetInstallSonEvent: "+ event.getPath());

        if(!mCanceled) {
            String title = getString(R.string.fr_installSonInfoApp);
            String msg = getString(R.string.fr_installSonInfoAppBody) + event.getPath();

            // Only one instruction dialog is shown at a time.
            if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
                grantSonAppInstructions.dismiss();
            }

            // Built once, with its title and first message taken from the first event.
            if (installSonAppInstructions == null) {
                installSonAppInstructions = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                // Passes the dialog's clicked button to the cancel confirmation,
                                // which disables it until the user answers.
                                showCancelWarningDialog(installSonAppInstructions.getButton(button));
                            }
                        }).create();
            }

            // The message is refreshed on every event so the latest path is shown even when the
            // dialog already exists.
            installSonAppInstructions.setMessage(msg);
            if (!installSonAppInstructions.isShowing()) {
                // Not shown while the cancel confirmation is open, so the two dialogs do not
                // stack.
                if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                    installSonAppInstructions.show();
                }
            }
        }
    }

    public void onEventMainThread(WebSocketRemoveWarningEvent event) {

        // Dismisses whichever instruction dialog is open, leaving the processing screen as it is.
        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
            installSonAppInstructions.dismiss();
        }

        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
            grantSonAppInstructions.dismiss();
        }

    }


    /**
     * Shows the grant-permissions instructions for the helper app, following the same rules as the
     * install handler but with a fixed message.
     */
    public void onEventMainThread(WebSocketIdentificationPermissionsSonEvent event) {

        Log.i(TAG, "WebSocketResetPermissionsSonEvent: "+ event);

        if(!mCanceled) {
            String title = getString(R.string.permissionsSonApp);
            String msg = getString(R.string.permissionsSonAppBody);

            if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
                installSonAppInstructions.dismiss();
            }

            // Built once; unlike the install dialog, its message is not updated afterwards.
            if (grantSonAppInstructions == null) {
                grantSonAppInstructions = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                // Same cancel hand-off as the install dialog.
                                showCancelWarningDialog(grantSonAppInstructions.getButton(button));
                            }
                        }).create();
            }
            if (!grantSonAppInstructions.isShowing()) {
                if (mCancelDialog == null || !mCancelDialog.isShowing()) {
                    grantSonAppInstructions.show();
                }
            }
        }
    }

    public void onEventMainThread(WebSocketIdentificationSaveInfoDone msg)
    {
        // Confirms that the notes sent by addNotes were saved; the screen is not changed.
        Crouton.showText(getActivity(), R.string.label_data_saved, POSCroutonStyle.CONFIRM);
    }

    public void onEventMainThread(WebSocketDisconnect msg)
    {
        // Connection lost: resets the state and shows the disconnected screen.
        showNotConnected();
    }

    /**
     * Drops the current device: dismisses any instruction dialog, resets the shared identification
     * state and returns the connected screen to the select-source prompt. mCanceled is left as it
     * is.
     */
    private void clear()
    {
        if (grantSonAppInstructions != null && grantSonAppInstructions.isShowing()) {
            grantSonAppInstructions.dismiss();
        }

        if (installSonAppInstructions != null && installSonAppInstructions.isShowing()) {
            installSonAppInstructions.dismiss();
        }

        ((POSApplication)getActivity().getApplication()).getState().getIdentificationDevicesObj().reset();

        mConnectedLayout.setVisibility(View.VISIBLE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mIdentificationLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);

        mSourceContainer.setVisibility(View.VISIBLE);
        mSourceDetailsContainer.setVisibility(View.GONE);
        // Nothing is left to clear, so the button is disabled until the next successful info
        // reply.
        mClear.setEnabled(false);

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Shows only the error layout with the generic processing hint; callers may replace the hint
     * afterwards, as the error handler does.
     */
    private void displayErrorProcessing() {

        mErrorTitle.setHint(getResources().getString(R.string.processing_error));

        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mIdentificationLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the user to confirm cancelling the running identification. The button may be null; when
     * present it is disabled until either answer re-enables it.
     */
    private void showCancelWarningDialog(final Button button)
    {
        if (button != null)
            button.setEnabled(false);
        mCancelButton = button;

        // Built once. Its click handlers read mCancelButton when clicked, so they act on the
        // button passed in most recently.
        if (mCancelDialog == null)
        {
            mCancelDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.cancel_back_title)
                    .setMessage(R.string.cancel_info_back_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Logs the app stage at the moment cancelling is confirmed.
                            Log.i("OnDestroy", "Destroy State: " + ((POSApplication) getActivity().getApplication()).getState().getCurrentStage());


                                // Asks the box to reset only when the service is not already
                                // cancelling, so one cancel does not send a second reset.
                                if(!mListener.getService().isCanceling()) {
                                    mListener.getService().resetBox("cancelInfoDevice");
                                }
                                // Set before clear so install or permission events still in flight
                                // are ignored.
                                mCanceled = true;

                                IdentificationFragment.this.clear();

                                // Records the cancel as a back action on the info-device screen.
                                mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction")
                                        .setAction("back")
                                        .setLabel("InfoDevice")
                                        .build()
                                );

                                if (mCancelButton != null) mCancelButton.setEnabled(true);
                                mCancelDialog.dismiss();

                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Declining leaves the identification running and re-enables the
                            // instruction button.
                            if (mCancelButton != null)
                                mCancelButton.setEnabled(true);
                            mCancelDialog.dismiss();
                        }
                    }).create();
        }

        // Not shown again while already visible.
        if (!mCancelDialog.isShowing())
            mCancelDialog.show();
    }

    /**
     * Picks the connected or identification-disabled screen from the box firmware, but only when
     * no request is processing, so an in-flight request keeps its processing screen. The
     * disconnected and error screens are hidden in every case.
     */
    private void showConnected() {
        if(mProcessingLayout.getVisibility() != View.VISIBLE) {
            Log.i(TAG, "Box: "+ mListener.getService().getBox());
            // A null box description falls back to the connected screen.
            if(mListener.getService().getBox() != null ) {
                // The box value is cut after its last "/" and compared as a string; only the
                // comparison against "1.0-R040" below decides the layout, and these log lines do
                // not.
                Log.i(TAG, "Box 2: "+ String.valueOf(mListener.getService().getBox().substring(mListener.getService().getBox().lastIndexOf("/") + 1).compareTo("1.0-R041")));
                Log.i(TAG, "Box 3: "+ mListener.getService().getBox().substring(mListener.getService().getBox().lastIndexOf("/") + 1));
                // Box firmware below 1.0-R040 gets the identification-disabled layout
                if(mListener.getService().getBox().substring(mListener.getService().getBox().lastIndexOf("/") + 1).compareTo("1.0-R040") < 0) {
                    // Example: "box/1.0-R039" gives "1.0-R039", which sorts before "1.0-R040" and
                    // gets the disabled screen, while "1.0-R040" or "1.0-R041" get the connected
                    // screen. The comparison is by character, so "1.0-R100" also sorts after
                    // "1.0-R040".
                    mIdentificationLayout.setVisibility(View.VISIBLE);
                    mConnectedLayout.setVisibility(View.GONE);
                } else {
                    mConnectedLayout.setVisibility(View.VISIBLE);
                    mIdentificationLayout.setVisibility(View.GONE);
                }
            } else {
                mConnectedLayout.setVisibility(View.VISIBLE);
                mIdentificationLayout.setVisibility(View.GONE);
            }
        }
        mDisconnectedLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);

    }

    /**
     * Resets the shared identification state and shows the disconnected screen, with the
     * select-source prompt set behind it and clearing disabled.
     */
    private void showNotConnected() {
        ((POSApplication)getActivity().getApplication()).getState().getIdentificationDevicesObj().reset();

        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.VISIBLE);
        mIdentificationLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);

        mSourceContainer.setVisibility(View.VISIBLE);
        mSourceDetailsContainer.setVisibility(View.GONE);
        mClear.setEnabled(false);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Starts the identification request for the currently selected source. A source must already
     * be set, as onActivityResult does just before calling this.
     */
    private void sourceFast() {
        // A new request lifts any earlier cancellation so instruction events are shown again.
        mCanceled = false;

        // These dialogs are rebuilt on their next opening so they bind to the new source's lists.
        mShowAttrsDialog = null;
        mShowAppsDialog = null;
        mShowMoreDialog = null;

        mConnectedLayout.setVisibility(View.GONE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mIdentificationLayout.setVisibility(View.GONE);
        // The processing screen stays until an info, error or disconnect event replaces it;
        // showConnected leaves it alone.
        mProcessingLayout.setVisibility(View.VISIBLE);

        IdentificationDevice source = ((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource();
        Log.i(TAG, "PHINFO sourceFast: " + source.getId());
        Message msg = new Message();
        // The command name and value depend on the id prefix, which is removed from the value.
        // "APPLE@abc" sends PHINFO_IDEVICE_INFO with "abc", "IO@abc" sends PHINFO_IO_INFO with
        // "abc", and any other id is sent whole as PHINFO_ADB_INFO.
        msg.setType("COM");
        if(source.getId().startsWith("APPLE@")) {
            msg.setName("PHINFO_IDEVICE_INFO");
            msg.setValue(source.getId().substring(6));
        } else if(source.getId().startsWith("IO@")) {
            msg.setName("PHINFO_IO_INFO");
            msg.setValue(source.getId().substring(3));
        }else {
            msg.setName("PHINFO_ADB_INFO");
            msg.setValue(source.getId());
        }
        // The same routing fields are used by the save-notes message in addNotes.
        msg.setCl("PHInfoManagement");
        msg.setClient("CAJITAclient");
        // The reply arrives on the event bus as a WebSocketIdentificationInfoDeviceEvent, or as a
        // WebSocketError.
        mListener.getService().sendMessage(msg);
    }

    /**
     * Opens the notes dialog for the current source: the user picks attribute values and types a
     * note, and OK sends both to the box to be saved. The dialog is built once, and later openings
     * re-point the adapter at the current source's attributes.
     */
    public void addNotes(View view) {

        Log.i(TAG, "addNotes");

        if(mShowAttrsDialog == null) {

            mAttrAdapter = new AttrListAdapter(getActivity());
            // Expects a selected source; its attribute list is the one the info handler always
            // fills with a list.
            mAttrAdapter.setStores(((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource().getPhattr());

            mShowAttrsDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.device_addnote)
                    .customView(R.layout.attr_list, true)
                    .showListener(new DialogInterface.OnShowListener() {
                           @Override
                           public void onShow(DialogInterface dialog) {
                               // Runs on each show: it empties the note field and rebinds the
                               // list, so an earlier note is not sent again.
                               Log.i("onShow", "YES!");
                               View customView = mShowAttrsDialog.getCustomView();
                               EditText edit = ((EditText) customView.findViewById(R.id.edit_text));
                               edit.setText("");
                               RecyclerView mRecyclerView = (RecyclerView) customView.findViewById(R.id.recycler_view_attr);
                               RecyclerView.LayoutManager mLayoutManager;
                               mLayoutManager = new LinearLayoutManager(getActivity());
                               mRecyclerView.setLayoutManager(mLayoutManager);
                               mRecyclerView.setAdapter(mAttrAdapter);
                               mRecyclerView.invalidate();
                               mAttrAdapter.notifyDataSetChanged();
                               mRecyclerView.requestLayout();
                           }
                       }
                    )
                    .positiveText(R.string.ok)
                    .negativeText(R.string.action_cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            View customView = mShowAttrsDialog.getCustomView();
                            EditText edit = ((EditText) customView.findViewById(R.id.edit_text));
                            ArrayList<PHAttr> attrs = ((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource().getPhattr();
                            ArrayList<PHParam> params = new ArrayList<>();
                            // Each attribute with a selection becomes one Custom parameter tagged
                            // with the attribute key and valued with the selected value's id. For
                            // example, two attributes with only one selected, id 5, yield one
                            // parameter with value "5"; unselected attributes are skipped.
                            for(int i = 0; i < attrs.size(); i++) {
                                PHAttr attr = attrs.get(i);
                                if(attr.getSelected() != null) {
                                    PHAttrValue sel = attr.getSelected();
                                    PHParam prm = new PHParam();
                                    prm.setId(attr.getId());
                                    prm.setTag(attr.getKey());
                                    prm.setMethod("Custom");
                                    prm.setValue(""+sel.getId());
                                    params.add(prm);
                                }
                            }

                            IdentificationDevice source = ((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource();
                            Log.i(TAG, "PHINFO sourceFast: " + source.getId());
                            Message msg = new Message();
                            msg.setType("SERVICE");
                            msg.setName("PHINFO_SAVE_INFO");
                            msg.setInfoparams(params);
                            msg.setNote(edit.getText().toString());
                            // The message value carries the identification state's code.
                            msg.setValue(((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getCode());
                            msg.setCl("PHInfoManagement");
                            msg.setClient("CAJITAclient");
                            mListener.getService().sendMessage(msg);
                            // The result comes later as WebSocketIdentificationSaveInfoDone or as
                            // a WebSocketError with message PHINFO_SAVE_INFO.
                            Crouton.showText(getActivity(), R.string.label_data_sending, POSCroutonStyle.INFO);
                            dialog.dismiss();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).build();
        } else {

            // Reopening reuses the dialog but refreshes its data from the current source.
            mAttrAdapter.setStores(((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource().getPhattr());
            mAttrAdapter.notifyDataSetChanged();

        }

        if (!mShowAttrsDialog.isShowing()) {
            mShowAttrsDialog.show();
        }
    }

    /**
     * Binds the views through the activity, where the inflated layout sits by now, wires the click
     * handlers, sets the starting screen from the connection status and registers for websocket
     * events.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mSourceSelect = (TextView) getActivity().findViewById(R.id.select_source_textView);
        mNoSource = (TextView) getActivity().findViewById(R.id.source_textView);

        mSourceName = (TextView) getActivity().findViewById(R.id.source_name_value);
        mSourceBrand = (TextView) getActivity().findViewById(R.id.source_brand_value);
        mSourceCapacity = (TextView) getActivity().findViewById(R.id.source_capacity_value);
        mSourceModel = (TextView) getActivity().findViewById(R.id.source_model_value);
        mSourceOs = (TextView) getActivity().findViewById(R.id.source_os_value);
        mSourceOsversion = (TextView) getActivity().findViewById(R.id.source_osversion_value);
        mSourceSerial = (TextView) getActivity().findViewById(R.id.source_serial_value);
        mSourceImei = (TextView) getActivity().findViewById(R.id.source_imei_value);
        mAppCountDiv = (LinearLayout) getActivity().findViewById(R.id.source_appcount_div);
        mSimPresentDiv = (LinearLayout) getActivity().findViewById(R.id.source_simpresent_div);
        mOsVersionDiv = (LinearLayout) getActivity().findViewById(R.id.source_osversion_div);
        mSourceOsDiv = (LinearLayout) getActivity().findViewById(R.id.source_os_div);
        mSourceIMEIDiv = (LinearLayout) getActivity().findViewById(R.id.source_imei_div);
        mNumFeaturesDiv = (LinearLayout) getActivity().findViewById(R.id.source_features_div);
        mSimPresentDiv = (LinearLayout) getActivity().findViewById(R.id.source_simpresent_div);
        mSimPresent = (TextView) getActivity().findViewById(R.id.source_simpresent_value);
        mAlertDiv = (LinearLayout) getActivity().findViewById(R.id.source_alert_div);
        mAlertRootedDiv = (TextView) getActivity().findViewById(R.id.source_alert_value_rooted);
        mAlertFindMyPhoneDiv = (TextView) getActivity().findViewById(R.id.source_alert_value_findmyphone);
        mNumAccountsDiv = (LinearLayout) getActivity().findViewById(R.id.source_accounts_div);
        mNumAccounts = (TextView) getActivity().findViewById(R.id.source_accounts_value);
        mNumAccountsInternalDiv = (LinearLayout) getActivity().findViewById(R.id.source_accounts_internal_div);
        mNumAccountsInternal = (TextView) getActivity().findViewById(R.id.source_accounts_internal_value);
        mAccountList = (TextView) getActivity().findViewById(R.id.source_accountscount_list);
        mNumFeaturesDiv = (LinearLayout) getActivity().findViewById(R.id.source_features_div);
        mNumFeatures = (TextView) getActivity().findViewById(R.id.source_features_value);
        mFeatureList = (TextView) getActivity().findViewById(R.id.source_features_list);
        mAppCount = (TextView) getActivity().findViewById(R.id.source_appcount_value);
        mAppCountButton = (TextView) getActivity().findViewById(R.id.source_appcount_list);
        mAppList = (TextView) getActivity().findViewById(R.id.source_appcount_list);
        mMoreData = (TextView) getActivity().findViewById(R.id.show_more_data);
        mAddNotes = (TextView) getActivity().findViewById(R.id.add_notes);

        // Each list control is disabled while its dialog method runs and re-enabled as soon as
        // that call returns.
        mAccountList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                showAccounts(view);
                view.setEnabled(true);

            }
        });

        mFeatureList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                showFeatures(view);
                view.setEnabled(true);
            }
        });

        mAppList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                showApps(view);
                view.setEnabled(true);

            }
        });

        mMoreData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                showMoreData(view);
                view.setEnabled(true);

            }
        });

        mAddNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                addNotes(view);
                view.setEnabled(true);
            }
        });


        mClear = (Button)getActivity().findViewById(R.id.clear_button);
        mRepeatButton = (Button)getActivity().findViewById(R.id.repeatButton);
        // Retry from the error screen: resets the state and returns to the select-source prompt
        // without dismissing dialogs or rebuilding the menu.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().reset();
                mConnectedLayout.setVisibility(View.VISIBLE);
                mDisconnectedLayout.setVisibility(View.GONE);
                mIdentificationLayout.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mSourceDetailsContainer.setVisibility(View.GONE);
                mSourceContainer.setVisibility(View.VISIBLE);
            }
        });

        mButonSettings = (TextView) getActivity().findViewById(R.id.goto_connection);
        mButonSettings2 = (TextView) getActivity().findViewById(R.id.goto_connection_2);
        mConnectedLayout = (RelativeLayout) getActivity().findViewById(R.id.identification_connected);;
        mIdentificationLayout = (RelativeLayout) getActivity().findViewById(R.id.identificationdisabled_disconnected);;
        mDisconnectedLayout = (RelativeLayout) getActivity().findViewById(R.id.identification_disconnected);
        mProcessingLayout = (RelativeLayout) getActivity().findViewById(R.id.processing_div);
        mErrorLayout = (RelativeLayout) getActivity().findViewById(R.id.error_div);

        mSourceDetailsContainer = (LinearLayout) getActivity().findViewById(R.id.source_details_container);
        mSourceContainer = (RelativeLayout) getActivity().findViewById(R.id.source_container);

        mProcessingTitle = (TextView) getActivity().findViewById(R.id.processing_title);
        mProcessingSubTitle = (TextView) getActivity().findViewById(R.id.processing_subtitle);
        mErrorTitle = (TextView) getActivity().findViewById(R.id.error_title);

        // Needed by searchSource and the cancel confirmation, which both send events through it.
        mAnalyticsTracker = ((POSApplication) getActivity().getApplication()).getTracker();

        // Starting screen; the connection check further down then switches to connected or
        // disconnected.
        mConnectedLayout.setVisibility(View.VISIBLE);
        mDisconnectedLayout.setVisibility(View.GONE);
        mIdentificationLayout.setVisibility(View.GONE);
        mProcessingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mSourceContainer.setVisibility(View.VISIBLE);
        mSourceDetailsContainer.setVisibility(View.GONE);

        // Nothing is loaded yet, so clearing starts disabled.
        mClear.setEnabled(false);

        mSourceSelect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An off-grid box gets a warning first: Continue anyway still opens the picker,
                // and Cancel just closes the warning.
                if(mListener.getService().isOff_grid()) {
                    if(mOffGridBox == null) {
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
                                   }
                                )
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    }
                                ).build();
                    }
                    if (!mOffGridBox.isShowing()) {
                        mOffGridBox.show();
                    }
                } else {
                    searchSource();
                }
            }
        });

        // Clear returns to the select-source prompt, as described at clear.
        mClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clear();
            }
        });

        if (savedInstanceState != null) {
            // Restores the saved selection result when the fragment is recreated.
            mSelectIdentificationDeviceResult = savedInstanceState.getParcelable(IDENTIFICATION_SELECT_DEVICE_RESULT_KEY);
        }

        // Being connected requires both a known box and a live connection.
        if (mListener.hasBox() && mListener.isConnected()) {
            showConnected();
        } else {
            showNotConnected();
        }

        // Both settings links open the host's settings screen.
        mButonSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.showSettings();
            }
        });

        mButonSettings2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.showSettings();
            }
        });

        // Registration needs the service. Stale sticky events are cleared first so registering
        // does not replay an old event into this instance.
        if (mListener.getService() != null) {
            WebsocketService.getEventBus().removeAllStickyEvents();
            WebsocketService.getEventBus().registerSticky(this);
        }
    }

    /**
     * Handles the source picker result. A chosen device becomes the source by its MAC and is
     * queried through sourceFast, and an OK result with no device shows the error screen;
     * cancelled results and other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult code: " + requestCode + " result: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == SELECT_IDENTIFICATION_SOURCE_DEVICE_REQUEST_ID && resultCode == Activity.RESULT_OK && data != null)
        {
            Log.i("MultimediaFragment", "SELECT_SOURCE_DEVICE_REQUEST_ID");

            // The picker returns its result as a parcelable extra under "ACTIVITY_RESULT".
            SelectIdentificationDeviceResult selectIdentificationSourceDeviceResult = data.getParcelableExtra("ACTIVITY_RESULT");
            if(null != selectIdentificationSourceDeviceResult.getSelectedDevice())
            {
                ((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().setSource(selectIdentificationSourceDeviceResult.getSelectedDevice().getMac());;
                sourceFast();
            } else {
                displayErrorProcessing();
            }
        }
    }

    /**
     * The host must implement the box UI listener; otherwise attaching fails with a
     * ClassCastException that names the host.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            mListener = (KemykoBoxListFragment.KemykoBoxUiListener)context;
        }
        catch (ClassCastException castException)
        {
            throw new ClassCastException(context.toString() + " must implement SONUiListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching to the container; the fragment manager adds the view itself.
        return inflater.inflate(R.layout.activity_identification, container, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.i("MM.onPause", " onPause");
    }

    /**
     * Marks the app stage, registers for events again if onStop unregistered, and refreshes the
     * screen from the current connection status.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        ((POSApplication) getActivity().getApplication()).getState().setCurrentStage(AppContextState.SELECT_IDD_DEVICES);

        if (mListener.getService() != null) {
            // Checked first because onActivityCreated may already have registered during this
            // start; stale sticky events are dropped before registering.
            if (!WebsocketService.getEventBus().isRegistered(this)) {
                WebsocketService.getEventBus().removeAllStickyEvents();
                WebsocketService.getEventBus().registerSticky(this);
            }
        }

        // Uses the same connection test as onActivityCreated.
        boolean disconnected = !(mListener.hasBox() && mListener.isConnected());
        Log.i("MM.onResume", " "+disconnected);
        if (disconnected) {
            showNotConnected();
        } else {
            showConnected();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the selection result under the key read back in onActivityCreated.
        outState.putParcelable(IDENTIFICATION_SELECT_DEVICE_RESULT_KEY, mSelectIdentificationDeviceResult);
    }

    /**
     * Unregisters under the same service condition used for registering.
     */
    @Override
    public void onStop()
    {
        if (mListener.getService() != null) {
            WebsocketService.getEventBus().unregister(this);
        }
        super.onStop();
    }

    /**
     * Opens the device picker for a result handled in onActivityResult, and records a choose
     * event.
     */
    public void searchSource() {
            Bundle extras = new Bundle();

            Intent intent = new Intent(getActivity(), SelectIdentificationDeviceActivity.class);
            intent.putExtras(extras);
            startActivityForResult(intent, SELECT_IDENTIFICATION_SOURCE_DEVICE_REQUEST_ID);

            mAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory("ui_interaction")
                    .setAction("choose")
                    .setLabel("Select_Identification_Source")
                    .build()
            );
    }

    /**
     * Opens the searchable list of Google accounts taken from the Accounts parameter. It is built
     * once; later openings refresh the adapter's list from the current source.
     */
    public void showAccounts(View view) {

        Log.i(TAG, "showAccountss");

        if(mShowAccountsDialog == null) {

            mAccountsAdapter = new AccountListAdapter();
            mAccountsAdapter.setStores(((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource().getPhaccounts());

            mShowAccountsDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.device_accounts)
                    .customView(R.layout.account_list, true)
                    .showListener(new DialogInterface.OnShowListener() {
                           @Override
                           public void onShow(DialogInterface dialog) {
                               Log.i("onShow", "YES!");
                               View customView = mShowAccountsDialog.getCustomView();
                               SearchView edit = ((SearchView) customView.findViewById(R.id.search_account));
                               // Filtering happens as the user types; submitting is consumed with
                               // no further action.
                               edit.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                                   @Override
                                   public boolean onQueryTextSubmit(String query) {
                                       return true;
                                   }

                                   @Override
                                   public boolean onQueryTextChange(String newText) {
                                       mAccountsAdapter.filterChanged(newText);
                                       return true;
                                   }

                               });
                               // The list is rebound and refreshed on every show.
                               RecyclerView mRecyclerView = (RecyclerView) customView.findViewById(R.id.recycler_view_account);
                               RecyclerView.LayoutManager mLayoutManager;
                               mLayoutManager = new LinearLayoutManager(getActivity());
                               mRecyclerView.setLayoutManager(mLayoutManager);
                               mRecyclerView.setAdapter(mAccountsAdapter);
                               mRecyclerView.invalidate();
                               mAccountsAdapter.notifyDataSetChanged();
                               mRecyclerView.requestLayout();
                           }
                       }
                    )
                    .neutralText(R.string.ok)

                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).build();
        } else {
            mAccountsAdapter.setStores(((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource().getPhaccounts());
            mAccountsAdapter.notifyDataSetChanged();
        }

        if (!mShowAccountsDialog.isShowing()) {
            mShowAccountsDialog.show();
        }

    }

    /**
     * Opens the searchable list of the source's apps, built once and refreshed from the current
     * source on later openings.
     */
    public void showApps(View view) {

        Log.i(TAG, "showApps");

        if(mShowAppsDialog == null) {

            mAppAdapter = new AppListAdapter();
            mAppAdapter.setStores(((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource().getPhapps());

            mShowAppsDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.device_apps)
                    .customView(R.layout.app_list, true)
                    .showListener(new DialogInterface.OnShowListener() {
                           @Override
                           public void onShow(DialogInterface dialog) {
                               Log.i("onShow", "YES!");
                               View customView = mShowAppsDialog.getCustomView();
                               SearchView edit = ((SearchView) customView.findViewById(R.id.search_app));
                               edit.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                                   @Override
                                   public boolean onQueryTextSubmit(String query) {
                                       return true;
                                   }

                                   @Override
                                   public boolean onQueryTextChange(String newText) {
                                       mAppAdapter.filterChanged(newText);
                                       return true;
                                   }

                               });
                               RecyclerView mRecyclerView = (RecyclerView) customView.findViewById(R.id.recycler_view_app);
                               RecyclerView.LayoutManager mLayoutManager;
                               mLayoutManager = new LinearLayoutManager(getActivity());
                               mRecyclerView.setLayoutManager(mLayoutManager);
                               mRecyclerView.setAdapter(mAppAdapter);
                               mRecyclerView.invalidate();
                               mAppAdapter.notifyDataSetChanged();
                               mRecyclerView.requestLayout();
                           }
                       }
                    )
                    .neutralText(R.string.ok)
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).build();
        } else {
            mAppAdapter.setStores(((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource().getPhapps());
            mAppAdapter.notifyDataSetChanged();
        }

        if (!mShowAppsDialog.isShowing()) {
            mShowAppsDialog.show();
        }

    }

    /**
     * Opens the searchable feature list. sourceFast does not drop this dialog, so a new source's
     * features reach it through setStores on later openings.
     */
    public void showFeatures(View view) {

        Log.i(TAG, "showFeatures");

        if(mShowFeatureDialog == null) {

            mFeatureAdapter = new FeatureListAdapter();
            mFeatureAdapter.setStores(((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource().getPhfeatures());

            mShowFeatureDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.device_feature)
                    .customView(R.layout.feature_list, true)
                    .showListener(new DialogInterface.OnShowListener() {
                           @Override
                           public void onShow(DialogInterface dialog) {
                               Log.i("onShow", "YES!");
                               View customView = mShowFeatureDialog.getCustomView();
                               SearchView edit = ((SearchView) customView.findViewById(R.id.search_feature));
                               edit.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                                   @Override
                                   public boolean onQueryTextSubmit(String query) {
                                       return true;
                                   }

                                   @Override
                                   public boolean onQueryTextChange(String newText) {
                                       mFeatureAdapter.filterChanged(newText);
                                       return true;
                                   }

                               });
                               RecyclerView mRecyclerView = (RecyclerView) customView.findViewById(R.id.recycler_view_feature);
                               RecyclerView.LayoutManager mLayoutManager;
                               mLayoutManager = new LinearLayoutManager(getActivity());
                               mRecyclerView.setLayoutManager(mLayoutManager);
                               mRecyclerView.setAdapter(mFeatureAdapter);
                               mRecyclerView.invalidate();
                               mFeatureAdapter.notifyDataSetChanged();
                               mRecyclerView.requestLayout();
                           }
                       }
                    )
                    .neutralText(R.string.ok)
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).build();
        } else {
            mFeatureAdapter.setStores(((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource().getPhfeatures());
            mFeatureAdapter.notifyDataSetChanged();
        }

        if (!mShowFeatureDialog.isShowing()) {
            mShowFeatureDialog.show();
        }

    }

    /**
     * Opens the searchable list of the remaining parameters: the unmatched tags plus FindIPhone
     * and Rooted, the latter already rewritten to OK or KO.
     */
    public void showMoreData(View view) {

        Log.i(TAG, "showMoreData");

        if(mShowMoreDialog == null) {

            mParamAdapter = new MoreDataListAdapter();
            mParamAdapter.setStores(((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource().getOtherparams());

            mShowMoreDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.device_moredata)
                    .customView(R.layout.param_list, true)
                    .showListener(new DialogInterface.OnShowListener() {
                           @Override
                           public void onShow(DialogInterface dialog) {
                               Log.i("onShow", "YES!");
                               View customView = mShowMoreDialog.getCustomView();
                               SearchView edit = ((SearchView) customView.findViewById(R.id.search_param));
                               edit.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                                   @Override
                                   public boolean onQueryTextSubmit(String query) {
                                       return true;
                                   }

                                   @Override
                                   public boolean onQueryTextChange(String newText) {
                                       mParamAdapter.filterChanged(newText);
                                       return true;
                                   }

                               });
                               RecyclerView mRecyclerView = (RecyclerView) customView.findViewById(R.id.recycler_view_param);
                               RecyclerView.LayoutManager mLayoutManager;
                               mLayoutManager = new LinearLayoutManager(getActivity());
                               mRecyclerView.setLayoutManager(mLayoutManager);
                               mRecyclerView.setAdapter(mParamAdapter);
                               mRecyclerView.invalidate();
                               mParamAdapter.notifyDataSetChanged();
                               mRecyclerView.requestLayout();
                           }
                       }
                    )
                    .neutralText(R.string.ok)
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).build();
        } else {
            // Reopening refreshes the list from the current source's otherparams, which each info
            // reply rebuilds.
            mParamAdapter.setStores(((POSApplication) getActivity().getApplication()).getState().getIdentificationDevicesObj().getSource().getOtherparams());
            mParamAdapter.notifyDataSetChanged();
        }


        if (!mShowMoreDialog.isShowing()) {
            mShowMoreDialog.show();
        }

    }
}
