/*
 * Screen that takes a code and a PIN and has WebsocketService authenticate with them, closing with
 * RESULT_OK once the service reports a connection after a submission. It starts and binds the
 * service in onCreate, registers on the service's event bus once binding completes, and
 * unregisters and unbinds in onStop; onStart binds again after a stop. Service events arrive
 * through the onEventMainThread overloads, chosen by event type. A ViewFlipper shows the connect
 * form or the connecting panel, and the index shown is kept in CURRENT_STATE and saved across
 * recreation.
 */
package com.quameto.android.pos.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSActivity;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.utils.Utils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class AddKemykoBoxActivity extends POSActivity {
    Button buttonConnect, buttonDisconnect;
    EditText codeTextAddress, pinTextPort;
    TextView response,connected_code;
    ViewFlipper viewSwitcher;

    public static final String KEMYKOBOX_AUTH_CODE_KEY = "KEMYKOBOX_AUTH_CODE_KEY";
    public static final String KEMYKOBOX_AUTH_PIN_KEY = "KEMYKOBOX_AUTH_PIN_KEY";

    public static String CURRENT_STATE_KEY = "CURRENT_STATE";
    /**
     * Static, so every instance shares it; it holds the ViewFlipper child index last shown and is
     * written each time the flipper changes so onSaveInstanceState can store it.
     */
    public static int CURRENT_STATE = 0;
    public static int KEMYKOBOX_CONNECT_INDEX = 0;
    public static int KEMYKOBOX_CONNECTED_INDEX = 1;
    public static int KEMYKOBOX_CONNECTING_INDEX = 2;

    public static final String SHARED_KEMYKOBOX_KEY = "KEMYKOBOX_AUTH";
    public static final String KEMYKOBOX_DISCONNECTED = "KEMYKOBOX_DISCONNECTED";

    /**
     * mAdded turns true only when the user submits credentials, so events from a connection the
     * service starts by itself on binding neither show dialogs nor close the screen; mBound
     * records that bindService was called and not yet undone.
     */
    boolean mRegistered = false, mBound = false, mAdded = false;

    private WebsocketService mService;
    private Tracker mAnalyticsTracker;

    private MaterialDialog mErrorWebSocket;
    private MaterialDialog mErrorWebForbidden;
    private MaterialDialog mErrorWebOccupied;



    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.i("mConnection", "Service Connected");
            WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) service;
            // Registering this activity on the service's event bus is what delivers WebSocket
            // events to the onEventMainThread methods; a connection is started only if the service
            // is not already connected.
            mService = binder.getService();

            mService.getEventBus().register(AddKemykoBoxActivity.this);

            if (!mService.isConnected()) {
                mService.startConnection();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only mBound is cleared here; mService keeps its reference, so onStop still
            // unregisters from its event bus.
            mBound = false;
        }
    };


    public void onEventMainThread(WebSocketDisconnect event)
    {


    }

    public void onEventMainThread(WebSocketError event)
    {
        if (mAdded) {
            Log.i("WebSocketError", "1: " + event);
            Log.i("WebSocketError", "2: " + event.getMsg());

            // A null message produces no dialog at all.
            if (event.getMsg() != null) {

                // Each dialog is built once and reused; dismissing first hides one still showing
                // from an earlier error before the next is shown.
                if (mErrorWebSocket != null) {
                    mErrorWebSocket.dismiss();
                }
                if (mErrorWebSocket == null) {
                    mErrorWebSocket = new MaterialDialog.Builder(AddKemykoBoxActivity.this)
                            .title(R.string.connect_error)
                            .content(R.string.connect_error_message)
                            .positiveText(R.string.ok)
                            .positiveColorRes(R.color.CP_Blue)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Pressing OK drops the connecting panel and returns to the
                                    // connect form so the user can try again.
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
                    mErrorWebForbidden = new MaterialDialog.Builder(AddKemykoBoxActivity.this)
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
                    mErrorWebOccupied = new MaterialDialog.Builder(AddKemykoBoxActivity.this)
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
                // The message picks the dialog: "conn" and "nobox" share the general connection
                // error, "forbidden" and "not_available" have their own; any other text shows
                // nothing, though all three were dismissed above.
                if (event.getMsg().equals("conn") || event.getMsg().equals("nobox")) {
                    mErrorWebSocket.show();
                } else if (event.getMsg().equals("forbidden")) {
                    mErrorWebForbidden.show();
                } else if (event.getMsg().equals("not_available")) {
                    mErrorWebOccupied.show();
                }
            }
        }
    }

    /**
     * Only a connection that follows a submission (mAdded) ends the screen, returning RESULT_OK
     * with an empty Intent to the caller.
     */
    public void onEventMainThread(WebSocketConnect event)
    {
        Log.i("onEventMainThread", "WebSocketConnect!");
        if (mAdded) {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            AddKemykoBoxActivity.this.finish();
        }
    }



    /**
     * Builds the object directly with no Intent; onCreate and the rest of the lifecycle do not run
     * for it.
     */
    public static AddKemykoBoxActivity newInstance() {
        return new AddKemykoBoxActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_kemykobox);
        codeTextAddress = (EditText) findViewById(R.id.codeEditText);
        pinTextPort = (EditText) findViewById(R.id.pinEditText);
        buttonConnect = (Button) findViewById(R.id.connectButton);
        response = (TextView) findViewById(R.id.responseTextView);
        connected_code = (TextView) findViewById(R.id.connected_code);


        viewSwitcher = (ViewFlipper) findViewById(R.id.viewSwitcher1);

        Log.i("KemykoBoxFragment", "onViewCreated");

        // Defaults to the connect form; after recreation the saved index is restored, for example
        // the connecting panel (2) after a rotation during an attempt.
        int state = KEMYKOBOX_CONNECT_INDEX;

        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_STATE_KEY)) {
            state = savedInstanceState.getInt(CURRENT_STATE_KEY);
        }
        CURRENT_STATE = state;
        viewSwitcher.setDisplayedChild(state);

        buttonConnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              // The button is disabled for the handler and re-enabled at its end; as every step
              // here runs synchronously, it is enabled again before any server reply arrives.
              v.setEnabled(false);

              Utils.hideSoftKeyboard(AddKemykoBoxActivity.this);

              // Needs a bound service and both fields non-empty; otherwise the click only hides
              // the keyboard.
              if (mService != null && codeTextAddress.getText().length() > 0 && pinTextPort.getText().length() > 0) {

                  CURRENT_STATE = KEMYKOBOX_CONNECTING_INDEX;
                  viewSwitcher.setDisplayedChild(KEMYKOBOX_CONNECTING_INDEX);

                  // An existing connection is dropped first so authentication starts with the
                  // newly entered code and PIN.
                  if (mService.isConnected()) {
                      mService.disconnect(true);
                  }

                  // Set before authWCode so the connect or error events produced by this attempt
                  // are acted on.
                  mAdded = true;
                  mService.authWCode(codeTextAddress.getText().toString(), pinTextPort.getText().toString(), false);

              }
              v.setEnabled(true);
            }

        });

        // Starting the service as well as binding keeps it running after onStop unbinds; mBound is
        // set right away, before onServiceConnected has run.
        Intent intent = new Intent(AddKemykoBoxActivity.this, WebsocketService.class);
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;


        // Obtain the shared Tracker instance.
        POSApplication application = (POSApplication) getApplication();
        mAnalyticsTracker = application.getTracker();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start mBound is already true from onCreate, so this binds only after onStop
        // has unbound, and onServiceConnected then registers on the event bus again.
        if (!mBound) {
            bindService(new Intent(AddKemykoBoxActivity.this, WebsocketService.class), mConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
        }
    }

    public void onResume(){
        super.onResume();

        Log.i("KemykoBoxFragment", "onResume");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreate to reselect the same flipper child.
        outState.putInt(CURRENT_STATE_KEY, CURRENT_STATE);

    }

    @Override
    protected void onStop() {

        // Unregistering precedes unbinding; mService is null if the binding never completed, in
        // which case there is nothing to unregister.
        if (mService != null) {
            mService.getEventBus().unregister(this);
        }
        super.onStop();
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }


}
