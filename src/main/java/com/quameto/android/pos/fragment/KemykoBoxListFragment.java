/*
 * Shows the host's saved boxes in a list and switches between three views: an "empty" message, the
 * list itself, or a wait message. The choice rests on the box count and loaded flag in the
 * application state. After registering with the websocket service's event bus, it reacts to list,
 * connect, disconnect and error events by updating those views, notifying the adapter or showing
 * dialogs. The host activity must implement KemykoBoxUiListener, which supplies the service and
 * does the real connect and disconnect. The adapter calls back into connect_box, disconnect_box
 * and removeKkoBox, and removal edits shared preferences before asking the service for a fresh
 * status.
 */
package com.quameto.android.pos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.activity.AddKemykoBoxActivity;
import com.quameto.android.pos.adapter.KemykoBoxAdapter;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.service.data.WebSocketKemykoBoxListEvent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class KemykoBoxListFragment extends Fragment implements KemykoBoxAdapter.Listener {
    /**
     * Passed to startActivityForResult and matched in onActivityResult so only results from the
     * add-box screen change the views.
     */
    private static final int ADD_KEMYKOBOX_REQUEST_ID = 2001;
    public static final String TAG = "KemykoBoxListFragment";
    public static int KEMYKOBOX_CONNECT_INDEX = 0;
    public static int KEMYKOBOX_CONNECTED_INDEX = 1;
    public static int KEMYKOBOX_CONNECTING_INDEX = 2;
    /**
     * Static, so the value written to the saved bundle is shared by every instance of this
     * fragment.
     */
    public static String CURRENT_STATE_KEY = "CURRENT_STATE";
    public static int CURRENT_STATE = 0;
    /**
     * Preference keys inside the SHARED_KEMYKOBOX_KEY file: the auth code and pin of the current
     * box, the string set of stored boxes, and a flag set when the current box's credentials are
     * removed.
     */
    public static final String KEMYKOBOX_AUTH_CODE_KEY = "KEMYKOBOX_AUTH_CODE_KEY";
    public static final String KEMYKOBOX_AUTH_PIN_KEY = "KEMYKOBOX_AUTH_PIN_KEY";
    public static final String SHARED_KEMYKOBOX_KEY = "KEMYKOBOX_AUTH";
    public static final String KEMYKOBOX_LIST = "KEMYKOBOX_LIST";
    public static final String KEMYKOBOX_DISCONNECTED = "KEMYKOBOX_DISCONNECTED";
    KemykoBoxUiListener mListener;
    private TextView mNoKemykoBox;
    private TextView mWait;
    private RecyclerView mRecyclerView;
    KemykoBoxAdapter mListadapter;
    /**
     * Each dialog is built on the first error event that carries a message and is reused by later
     * events.
     */
    private MaterialDialog mErrorWebSocket;
    private MaterialDialog mErrorWebForbidden;
    private MaterialDialog mErrorWebOccupied;
    private MaterialDialog mErrorInvalid;

    /**
     * Ignored while a connect started by connect_box is pending, so the list is not redrawn
     * mid-reconnect. The empty message needs both a zero count and the loaded flag; with a zero
     * count before loading, the list is shown instead.
     */
    public void onEventMainThread(WebSocketKemykoBoxListEvent event) {
        if(!isConnecting) {
            Log.i(TAG, "getKkoBoxSize: " + ((POSApplication) getActivity().getApplication()).getState().getKkoBoxSize());
            if(((POSApplication) getActivity().getApplication()).getState().getKkoBoxSize() == 0 && ((POSApplication) getActivity().getApplication()).getState().isKemykoboxes_loaded()) {
                mNoKemykoBox.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                mWait.setVisibility(View.GONE);
            } else {
                mNoKemykoBox.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mWait.setVisibility(View.GONE);
            }
            if(mListadapter != null) {
                mListadapter.notifyDataSetChanged();
            }
        } else {
            Log.i(TAG, "isConnecting!");
        }
    }
    /**
     * Ends the pending-connect state and applies the same visibility rule as the list handler,
     * without notifying the adapter.
     */
    public void onEventMainThread(WebSocketConnect ev) {
        isConnecting = false;
        if(((POSApplication) getActivity().getApplication()).getState().getKkoBoxSize () == 0 && ((POSApplication) getActivity().getApplication()).getState().isKemykoboxes_loaded()) {
            mNoKemykoBox.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mWait.setVisibility(View.GONE);
        } else {
            mNoKemykoBox.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mWait.setVisibility(View.GONE);
        }
    }

    /**
     * Events whose message is null are only logged; no dialog is built or shown.
     */
    public void onEventMainThread(WebSocketError ev) {
        Log.i("WebSocketError", "1: " + ev);
        Log.i("WebSocketError", "2: " + ev.getMsg());
        if(ev.getMsg() != null) {
            // A dialog that already exists is dismissed first, so a second error does not stack on
            // one still showing.
            if(mErrorWebSocket != null) {
                mErrorWebSocket.dismiss();
            }

            if (mErrorWebSocket == null) {
                mErrorWebSocket= new MaterialDialog.Builder(getActivity())
                        .title(R.string.connect_error)
                        .content(R.string.connect_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            }
                        })
                        .build();
            }

            if(mErrorWebForbidden != null) {
                mErrorWebForbidden.dismiss();
            }

            if (mErrorWebForbidden == null) {
                mErrorWebForbidden= new MaterialDialog.Builder(getActivity())
                        .title(R.string.forbidden_error)
                        .content(R.string.forbidden_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            }
                        })
                        .build();
            }

            if(mErrorWebOccupied != null) {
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
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            }
                        })
                        .build();
            }

            // Unlike the others, this dialog is not dismissed first. With autoDismiss and
            // cancelable off, it stays up until logoutInvalid on the host acts, since its button
            // only calls that method.
            if (mErrorInvalid == null) {
                mErrorInvalid = new MaterialDialog.Builder(getActivity())
                        .title(R.string.invalid_error)
                        .content(R.string.invalid_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                mListener.logoutInvalid();
                            }
                        })
                        .build();
            }

            // "conn" and "nobox" share the generic connection dialog. Any other message shows
            // nothing and leaves isConnecting unchanged, so list events stay ignored.
            if( ev.getMsg().equals("conn") || ev.getMsg().equals("nobox")) {
                isConnecting = false;
                mErrorWebSocket.show();
            } else if(ev.getMsg().equals("forbidden")) {
                isConnecting = false;
                mErrorWebForbidden.show();
            } else if(ev.getMsg().equals("not_available")) {
                isConnecting = false;
                mErrorWebOccupied.show();
            } else if(ev.getMsg().equals("session_invalid")) {
                isConnecting = false;
                mErrorInvalid.show();
            }
        }
    }

    /**
     * Same rule as the connect handler: a disconnect also clears the pending-connect state so list
     * events are handled again.
     */
    public void onEventMainThread(WebSocketDisconnect ev) {
        isConnecting = false;
        if(((POSApplication) getActivity().getApplication()).getState().getKkoBoxSize() == 0 && ((POSApplication) getActivity().getApplication()).getState().isKemykoboxes_loaded()) {
            mNoKemykoBox.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mWait.setVisibility(View.GONE);
        } else {
            mWait.setVisibility(View.GONE);
            mNoKemykoBox.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    Button mAddNewKemykoBoxButton;
    /**
     * Tracks event bus registration so onResume does not register a second time after
     * onViewCreated's sticky registration; reset in onStop.
     */
    boolean registered = false;
    public static KemykoBoxListFragment newInstance() {

         return new KemykoBoxListFragment();

    }

    /**
     * Callbacks the host activity provides; the fragment holds it from onAttach, and every handler
     * here assumes it is set.
     */
    public interface KemykoBoxUiListener {

        WebsocketService getService();

        boolean hasBox();

        void showSettings();

        boolean isConnected();

        void connect(String authCode, String authPin, boolean fullscreen);

        void disconnect();

        void logoutInvalid();
    }

    /**
     * Set by connect_box and cleared by connect, disconnect and the four recognised error
     * messages; while true, list events only log.
     */
    private boolean isConnecting = false;

    @Override
    public void connect_box(String authCode, String authPin) {
        isConnecting = true;
        if(mListener.isConnected()) {
            mListener.disconnect();
        }
        mListener.connect(authCode, authPin, true);
    }

    @Override
    public void disconnect_box() {
        mListener.disconnect();
    }

    @Override
    public void  onActivityResult( int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode: " + requestCode);
        if (requestCode == ADD_KEMYKOBOX_REQUEST_ID) {
            Log.i(TAG, "onActivityResult: ADD_KEMYKOBOX_REQUEST_ID");
            if (resultCode == Activity.RESULT_OK){
                Log.i(TAG, "onActivityResult: Activity.RESULT_OK");
                mNoKemykoBox.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                mWait.setVisibility(View.VISIBLE);
                if(mListadapter != null) {
                    mListadapter.notifyDataSetChanged();
                }

            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mListener = (KemykoBoxUiListener) context;
        } catch (ClassCastException castException) {
            // The activity does not implement the listener.
            throw new ClassCastException(context.toString() + " must implement SONUiListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_select_kemykobox, container, false);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("KemykoBoxFragment", "onResume");
        // Registration needs the service. A fragment that stopped and resumed registers again here
        // because onStop cleared the flag.
        if (mListener.getService() != null) {
            if (!registered) {
                WebsocketService.getEventBus().register(this);
                registered = true;
            }
        }

        if(mListadapter != null) {
            mListadapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_STATE_KEY, CURRENT_STATE);
    }

    @Override
    public void onStop() {
        // Unregisters only when the service exists, then clears the flag so the next onResume
        // registers again.
        if (mListener.getService() != null) {
            WebsocketService.getEventBus().unregister(this);
            registered = false;
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.kemykoboxlist);
        mAddNewKemykoBoxButton = (Button) view.findViewById(R.id.addNewKemykoBoxButton);
        mNoKemykoBox = (TextView) view.findViewById(R.id.no_kemykobox_message);
        mWait = (TextView) view.findViewById(R.id.wait_kemykobox_message);

        // The results are read but not stored.
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_STATE_KEY)) {
            savedInstanceState.getInt(CURRENT_STATE_KEY);
        } else if (mListener.getService() != null) {
            mListener.getService().isConnected();
        }

        if (mListener.getService() != null) {
            // Sticky registration lets the handlers also receive sticky events already posted, so
            // the view can catch up with state from before it existed.
            WebsocketService.getEventBus().registerSticky(this);
            Log.i("registerSticky", "ATTACHED!");
            registered = true;

        } else {
            Log.i("registerSticky", "null!");
        }

        mAddNewKemykoBoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AddKemykoBoxActivity.class);
                startActivityForResult(intent, ADD_KEMYKOBOX_REQUEST_ID);
            }
        });

        Log.i(TAG, "getKkoBoxSize: " + ((POSApplication) getActivity().getApplication()).getState().getKkoBoxSize());
        // Unlike the event handlers, the non-empty case here shows the wait message, not the list.
        // For example, a count of 0 with the loaded flag unset shows "wait" until a list event
        // arrives.
        if(((POSApplication) getActivity().getApplication()).getState().getKkoBoxSize() == 0 && ((POSApplication) getActivity().getApplication()).getState().isKemykoboxes_loaded()) {
            mNoKemykoBox.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mWait.setVisibility(View.GONE);
        } else {
            mNoKemykoBox.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            mWait.setVisibility(View.VISIBLE);
        }
        // The fragment is the adapter's Listener, so row actions come back to connect_box,
        // disconnect_box and removeKkoBox.
        mListadapter = new KemykoBoxAdapter(this, getActivity());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mListadapter);
        // When already connected, a status request is sent so a fresh list event arrives and
        // replaces the wait message.
        if(mListener.getService() != null && mListener.getService().isConnected()) {
            mListener.getService().sendGetStatus();
        }
    }

    /**
     * Removes every stored entry whose text starts with the given code. If that code is also the
     * current auth code, it clears the saved credentials and marks the box disconnected.
     */
    public void  removeKemykoBox( String code) {
        SharedPreferences prefs = getActivity().getSharedPreferences(SHARED_KEMYKOBOX_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();


        // An empty code skips all edits, but the commit below still runs with nothing changed.
        if(!code.equals("")) {
            Set<String> defaultSet = prefs.getStringSet(KEMYKOBOX_LIST,null);
            Set<String> mySelectionsSet;
            if(defaultSet == null) {
                mySelectionsSet = new HashSet<String>();
            } else {
                // The set returned by getStringSet must not be modified in place, so edits are
                // made on a copy that is then stored again.
                mySelectionsSet = new HashSet(defaultSet);
            }

            Iterator<String> iter = mySelectionsSet.iterator();
            while (iter.hasNext()) {
                String s = iter.next();
                // Prefix match: any entry starting with the code is dropped, including entries for
                // a longer code that begins with it.
                if (s.startsWith(code)) {
                    iter.remove();
                }
            }

            Log.i(TAG, "storeKemykoBox: "+mySelectionsSet);
            // When the last entry is removed, the key is deleted rather than stored as an empty
            // set, so later reads get null.
            if(mySelectionsSet.size() ==0) {
                editor.remove(KEMYKOBOX_LIST);
            } else {
                editor.putStringSet(KEMYKOBOX_LIST, mySelectionsSet);
            }

            // The "-" default means a missing key matches only when the code itself is "-".
            String authCode = prefs.getString(KEMYKOBOX_AUTH_CODE_KEY, "-");

            if (authCode.equals(code)) {

                editor.remove(KEMYKOBOX_AUTH_CODE_KEY);
                editor.remove(KEMYKOBOX_AUTH_PIN_KEY);
                editor.putBoolean(KEMYKOBOX_DISCONNECTED, true);
            }
        }

        // commit writes synchronously, so removeKkoBox's status request runs after the preferences
        // are already updated.
        editor.commit();
    }

    @Override
    public void updateKkoBox( String code, String name) {
    }

    @Override
    public void restartKkoBox( String code, String name) {
    }

    @Override
    public void removeKkoBox( String code) {
        removeKemykoBox(code);
        mListener.getService().sendGetStatus();
    }
}
