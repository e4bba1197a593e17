/*
 * Drives a three-screen connection panel for a box reached through the websocket service. A
 * ViewFlipper shows the connect form, the connected screen or a connecting screen, and the static
 * CURRENT_STATE tracks which one is showing. The host context must implement KemykoBoxUiListener,
 * which supplies the service and performs connect and disconnect, while this fragment only
 * switches screens and persists the code and pin. Service events arrive through the
 * onEventMainThread overloads once the fragment is registered on the service's event bus in
 * onViewCreated, onResume or the connect click, and it is unregistered in onStop. The code, the
 * pin and a disconnected flag live in private SharedPreferences, written by storeKemykoBox and
 * read by loadKemykoBox.
 */
package com.quameto.android.pos.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.quameto.android.pos.R;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.utils.Utils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class KemykoBoxFragment extends Fragment {

    /**
     * True while this fragment is registered on the event bus; onResume and the connect click
     * check it so they do not register a second time.
     */
    boolean mRegistered = false;
    /**
     * Name of the private preferences file; the three keys below hold the last code, the last pin
     * and a flag that is set when the user disconnected.
     */
    public static final String SHARED_KEMYKOBOX_KEY = "KEMYKOBOX_AUTH";
    public static final String KEMYKOBOX_AUTH_CODE_KEY = "KEMYKOBOX_AUTH_CODE_KEY";
    public static final String KEMYKOBOX_AUTH_PIN_KEY = "KEMYKOBOX_AUTH_PIN_KEY";
    public static final String KEMYKOBOX_DISCONNECTED = "KEMYKOBOX_DISCONNECTED";
    private MaterialDialog mErrorWebSocket, mErrorWebForbidden, mErrorWebOccupied;

    EditText codeTextAddress, pinTextPort;
    Button buttonConnect, buttonDisconnect;
    ViewFlipper viewSwitcher;
    TextView response, connected_code;
    /**
     * Static, so it is shared by every instance of this fragment and outlives view recreation; it
     * holds one of the three index constants and is written to the saved-state bundle.
     */
    public static int CURRENT_STATE = 0;
    public static String CURRENT_STATE_KEY = "CURRENT_STATE";
    /**
     * Indices passed to setDisplayedChild, so they must match the child order of the flipper in
     * fragment_kemykobox: connect form, connected screen, connecting screen.
     */
    public static int KEMYKOBOX_CONNECT_INDEX = 0;
    public static int KEMYKOBOX_CONNECTED_INDEX = 1;
    public static int KEMYKOBOX_CONNECTING_INDEX = 2;

    /**
     * onAttach casts the host context to this interface; of its methods, only getService, connect
     * and disconnect are called here.
     */
    public interface KemykoBoxUiListener {
        WebsocketService getService();
        void connect(String code, String pin);
        void disconnect();
        void showSettings();
        boolean isConnected();
        boolean hasBox();
    }

    KemykoBoxUiListener mListener;

    //
    // EventBus connection status listeners
    //
    @SuppressWarnings("unused")
    public void onEventMainThread(WebSocketError event) {
        // A null message is ignored entirely, and a non-null message that matches none of the four
        // strings below shows no dialog.
        Log.i("WebSocketError", "1: " + event);
        Log.i("WebSocketError", "2: " + event.getMsg());
        if (event.getMsg() != null) {
            // Each dialog is built lazily on the first error and then reused; a copy still on
            // screen is dismissed first, so a repeated error does not stack a second dialog.
            if (mErrorWebSocket != null) {
                mErrorWebSocket.dismiss();
            }
            if (mErrorWebSocket == null) {
                mErrorWebSocket = new MaterialDialog.Builder(getActivity())
                        .title(R.string.connect_error)
                        .content(R.string.connect_error_message)
                        .positiveText(R.string.ok)
                        .positiveColorRes(R.color.CP_Blue)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            // Pressing OK leaves the connecting screen that the connect click
                            // showed and returns both the shared state and the flipper to the
                            // connect form.
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                CURRENT_STATE = KEMYKOBOX_CONNECT_INDEX;
                                viewSwitcher.setDisplayedChild(KEMYKOBOX_CONNECT_INDEX);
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
                                CURRENT_STATE = KEMYKOBOX_CONNECT_INDEX;
                                viewSwitcher.setDisplayedChild(KEMYKOBOX_CONNECT_INDEX);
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
                                CURRENT_STATE = KEMYKOBOX_CONNECT_INDEX;
                                viewSwitcher.setDisplayedChild(KEMYKOBOX_CONNECT_INDEX);
                            }
                        })
                        .build();
            }
            // "conn" and "nobox" share the generic connect error, "forbidden" gets its own dialog,
            // and "not_available" gets the occupied dialog.
            if (event.getMsg().equals("conn") || event.getMsg().equals("nobox")) {
                mErrorWebSocket.show();
            } else if (event.getMsg().equals("forbidden")) {
                mErrorWebForbidden.show();
            } else if (event.getMsg().equals("not_available")) {
                mErrorWebOccupied.show();
            }
        }
    }

    /**
     * Because registration is sticky, this can also run right after registering, for the last
     * connect event the bus kept. Storing the service's code and pin clears the disconnected flag
     * unless both are empty.
     */
    public void onEventMainThread(WebSocketConnect event) {
        Log.i("onEventMainThread", "WebSocketConnect!");
        connected_code.setText(mListener.getService().getCurrent_code());
        storeKemykoBox(mListener.getService().getCurrent_code(), mListener.getService().getCurrent_pin());
        CURRENT_STATE = KEMYKOBOX_CONNECTED_INDEX;
        viewSwitcher.setDisplayedChild(CURRENT_STATE);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(WebSocketDisconnect event) {
        // A disconnect from the service side only returns to the connect form; unlike the
        // disconnect button, it leaves the stored preferences untouched.
        CURRENT_STATE = KEMYKOBOX_CONNECT_INDEX;
        viewSwitcher.setDisplayedChild(KEMYKOBOX_CONNECT_INDEX);
    }

    public static KemykoBoxFragment newInstance() {
        return new KemykoBoxFragment();
    }

    /**
     * Needs the views found in onViewCreated, so it runs after the findViewById calls there and
     * again in onResume. The service only gets the stored credentials when the user has not
     * disconnected; the form fields are always filled. Example: after the disconnect button,
     * storeKemykoBox("","") sets only the flag, so the old code and pin still appear in the form
     * but are not given to the service.
     */
    public void loadKemykoBox() {
        SharedPreferences prefs = getActivity().getSharedPreferences(SHARED_KEMYKOBOX_KEY, Context.MODE_PRIVATE);
        boolean disconnected = prefs.getBoolean(KEMYKOBOX_DISCONNECTED, false);
        if (!disconnected && mListener.getService() != null) {
            mListener.getService().setCurrent_code(prefs.getString(KEMYKOBOX_AUTH_CODE_KEY, ""));
            mListener.getService().setCurrent_pin(prefs.getString(KEMYKOBOX_AUTH_PIN_KEY, ""));
            connected_code.setText(mListener.getService().getCurrent_code());
        }
        codeTextAddress.setText(prefs.getString(KEMYKOBOX_AUTH_CODE_KEY, ""));
        pinTextPort.setText(prefs.getString(KEMYKOBOX_AUTH_PIN_KEY, ""));
    }

    /**
     * The framework recreates fragments through this no-argument constructor; newInstance simply
     * calls it.
     */
    public KemykoBoxFragment() {
        // Required empty public constructor
    }

    @SuppressWarnings("unused")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast when the host does not implement the listener, because every later
            // callback depends on mListener.
            mListener = (KemykoBoxUiListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SONUiListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_kemykobox, container, false);
    }

    @SuppressWarnings("unused")
    @Override
    public void onResume() {
        super.onResume();
        Log.i("KemykoBoxFragment", "onResume");
        loadKemykoBox();
        // Registers again after onStop unregistered the fragment, but only once the service
        // exists.
        if (!mRegistered && mListener.getService() != null) {
            WebsocketService.getEventBus().registerSticky(KemykoBoxFragment.this);
            mRegistered = true;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onViewCreated put the flipper back on the same screen after recreation.
        outState.putInt(CURRENT_STATE_KEY, CURRENT_STATE);
    }

    @Override
    public void onStop() {
        // Unregisters only when the service exists, matching the condition under which
        // registration happens.
        if (mListener.getService() != null) {
            // mRegistered goes false here so the registerSticky() call is repeated when the
            // fragment comes back.
            WebsocketService.getEventBus().unregister(this);
            mRegistered = false;
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        codeTextAddress = (EditText) view.findViewById(R.id.codeEditText);
        pinTextPort = (EditText) view.findViewById(R.id.pinEditText);
        buttonConnect = (Button) view.findViewById(R.id.connectButton);
        buttonDisconnect = (Button) view.findViewById(R.id.disconnectButton);
        response = (TextView) view.findViewById(R.id.responseTextView);
        connected_code = (TextView) view.findViewById(R.id.connected_code);
        viewSwitcher = (ViewFlipper) view.findViewById(R.id.viewSwitcher1);
        loadKemykoBox();
        Log.i("KemykoBoxFragment", "onViewCreated");
        // The service's current values overwrite the fields that loadKemykoBox just filled from
        // preferences.
        if (mListener.getService() != null) {
            codeTextAddress.setText(mListener.getService().getCurrent_code());
            pinTextPort.setText(mListener.getService().getCurrent_pin());
        }
        boolean existingState = false;

        int currentIndex = KEMYKOBOX_CONNECT_INDEX;
        // A saved index takes precedence. Example: if the fragment is recreated while connecting,
        // index 2 is restored and the connecting screen is shown again, even though the fallback
        // below would never choose it.
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_STATE_KEY)) {
            existingState = true;
            currentIndex = savedInstanceState.getInt(CURRENT_STATE_KEY);
        }
        // Without a saved state, show the connected screen if the service
        // is connected, otherwise the connect screen
        if (!existingState) {
            if (mListener.getService() != null && mListener.getService().isConnected()) {
                currentIndex = KEMYKOBOX_CONNECTED_INDEX;
            } else {
                currentIndex = KEMYKOBOX_CONNECT_INDEX;
            }
        }

        viewSwitcher.setDisplayedChild(currentIndex);

        // Unlike onResume, this registers without checking mRegistered.
        if(mListener.getService() != null) {
            WebsocketService.getEventBus().registerSticky(KemykoBoxFragment.this);
            Log.i("registerSticky", "ATTACHED!");
            mRegistered = true;
        } else {
            Log.i("registerSticky", "null!");
        }

        buttonConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both fields must be non-empty; otherwise the click only hides the keyboard and
                // re-enables the button.
                v.setEnabled(false);
                Utils.hideSoftKeyboard(getActivity());
                if (codeTextAddress.getText().length() > 0 && pinTextPort.getText().length() > 0) {
                    // Registers here if onStop or a missing service left the fragment
                    // unregistered, so that the connect or error event that follows is received.
                    if(!mRegistered) {
                        if (mListener.getService() != null) {
                            WebsocketService.getEventBus().registerSticky(KemykoBoxFragment.this);
                            Log.i("registerSticky", "ATTACHED!");
                            mRegistered = true;
                        } else {
                            Log.i("registerSticky", "null!");
                        }
                    }
                    // The connecting screen stays until a connect, error or disconnect event
                    // switches it.
                    CURRENT_STATE = KEMYKOBOX_CONNECTING_INDEX;
                    viewSwitcher.setDisplayedChild(KEMYKOBOX_CONNECTING_INDEX);
                    mListener.connect(codeTextAddress.getText().toString(), pinTextPort.getText().toString());

                }
                v.setEnabled(true);
            }
        });

        buttonDisconnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setEnabled(false);
                // Empty strings make storeKemykoBox set the disconnected flag, so the next
                // loadKemykoBox does not push the old credentials into the service.
                storeKemykoBox("","");
                CURRENT_STATE = KEMYKOBOX_CONNECT_INDEX;
                viewSwitcher.setDisplayedChild(KEMYKOBOX_CONNECT_INDEX);
                mListener.disconnect();
                v.setEnabled(true);
            }
        });
    }

    /**
     * A null argument, or both arguments empty, only sets the disconnected flag and keeps the old
     * code and pin; anything else clears the flag and saves both. Example: ("AB","") is not both
     * empty, so it saves code AB with an empty pin.
     */
    public void storeKemykoBox(String code, String pin){
        SharedPreferences prefs = getActivity().getSharedPreferences(SHARED_KEMYKOBOX_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if(code != null && pin != null) {
            if (code.equals("") && pin.equals("")) {
                editor.putBoolean(KEMYKOBOX_DISCONNECTED, true);
            } else {
                editor.putBoolean(KEMYKOBOX_DISCONNECTED, false);
                editor.putString(KEMYKOBOX_AUTH_CODE_KEY, code);
                editor.putString(KEMYKOBOX_AUTH_PIN_KEY, pin);
            }
        } else {
            editor.putBoolean(KEMYKOBOX_DISCONNECTED, true);
        }
        // commit writes synchronously on the calling thread, which for these callers is the main
        // thread.
        editor.commit();
    }
}
