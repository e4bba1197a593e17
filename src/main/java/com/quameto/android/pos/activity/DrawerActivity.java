/*
 * Hosts the point-of-sale main screen: a navigation drawer whose selections swap cached content
 * fragments into one container. It also keeps the account data behind the drawer fresh. Before the
 * first use, and again once an hour, fetchTiers hides the drawer and calls the account web
 * service, stores the returned flags and lists on POSApplication and the tiers on PosClient, and
 * then shows the drawer again. The activity starts and binds a WebsocketService and binds a
 * WifiDirectService, and hands those instances to the hosted fragments through the listener
 * methods at the end. A 401 or non-200 account reply, or the logout menu item, clears credentials,
 * stops the websocket service and returns to LoginActivity.
 */
package com.quameto.android.pos.activity;

import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSActivity;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.fragment.BackupFragment;
import com.quameto.android.pos.fragment.DestinationDialogFragment;
import com.quameto.android.pos.fragment.DrawerFragment;
import com.quameto.android.pos.fragment.DrawerListener;
import com.quameto.android.pos.fragment.EmailDestinationDialogFragment;
import com.quameto.android.pos.fragment.IOSDemoFragment;
import com.quameto.android.pos.fragment.IdentificationFragment;
import com.quameto.android.pos.fragment.KemykoBoxListFragment;
import com.quameto.android.pos.fragment.MultimediaFragment;
import com.quameto.android.pos.fragment.ResetFragment;
import com.quameto.android.pos.fragment.RestoreFragment;
import com.quameto.android.pos.fragment.TestingFragment;
import com.quameto.android.pos.fragment.TransferFragment;
import com.quameto.android.pos.fragment.WifiDirectFragment;
import com.quameto.android.pos.fragment.ZendeskFragment;
import com.quameto.android.pos.model.identification.IdentificationDevice;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.WifiDirectService;
import com.quameto.android.pos.task.DeviceIdentificationTask;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.utils.POSCroutonStyle;
import com.quameto.android.pos.webservice.PosClient;
import com.quameto.android.pos.webservice.response.AccountResponse;

import java.util.Arrays;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import androidx.core.app.NavUtils;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.ChatProvider;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.chat.ProfileProvider;
import zendesk.chat.VisitorInfo;
import zendesk.messaging.MessagingActivity;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import androidx.core.content.ContextCompat;

/**
 * The implemented interfaces make this activity the single callback target for its fragments:
 * dialog results, report-email progress from the task fragment, drawer selections, and the service
 * access that the box-list, Wi-Fi Direct and help fragments ask for.
 */
public class DrawerActivity extends POSActivity implements
    DestinationDialogFragment.DestinationDialogCallbacks,
    DeviceIdentificationTask.TaskCallbacks,
    DrawerListener,
    KemykoBoxListFragment.KemykoBoxUiListener,
    WifiDirectFragment.WifiDirectUiListener,
    ZendeskFragment.ZendeskListener{

    private static final String TAG = LogUtils.makeLogTag(DrawerActivity.class);

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private DrawerFragment mDrawerFragment;

    /**
     * Drawer fragments already created, by tag.
     */
    private HashMap<String,Fragment> mFragments;
    /**
     * Platform (non-support) fragment manager. It holds the DeviceIdentificationTask under the tag
     * "DeviceIdTask" and shows the report-email dialog. The drawer content lives in the support
     * manager instead.
     */
    public final FragmentManager mFragmentManager = getFragmentManager();
    public final androidx.fragment.app.FragmentManager mSupportFragmentManager = getSupportFragmentManager();
    protected Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    protected ProgressBar mProgressBar;
    /**
     * Found by tag in onCreate when the platform manager already holds it, otherwise created and
     * added in onStart. The report-info menu action fills in its code and pin before an email is
     * requested.
     */
    private DeviceIdentificationTask mDeviceIdentificationTask;
    /**
     * Text shown in place of the drawer layout while fetchTiers waits for the account reply.
     */
    private TextView mWait;

    private Tracker mAnalyticsTracker;

    /**
     * Most recent menu passed to onCreateOptionsMenu. The help action uses it to change the icon
     * of item 0.
     */
    private Menu menu;

    /**
     * Set only in mConnection.onServiceConnected and never reset, so it stays null until the first
     * connection arrives. After a disconnect it keeps the old instance.
     */
    WebsocketService mService;
    WifiDirectService mWifiService;
    /**
     * Set to true as soon as bindService is called, not when the connection arrives. onStop and
     * onStart use it to decide whether to unbind or rebind.
     */
    boolean mBound = false;
    boolean mBoundWifi = false;



    /**
     * Receives the WebsocketService once the binding completes. It passes stored websocket
     * credentials to the service and then opens the service's connection, in that order.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to WebsocketService, cast the IBinder and get the service instance

            Log.i("mConnection","Service Connected");

            // The cast assumes the service returns its own WebsocketServiceBinder from onBind.
            WebsocketService.WebsocketServiceBinder binder = (WebsocketService.WebsocketServiceBinder) service;
            mService = binder.getService();

            SharedPreferences prefs = getSharedPreferences(
                "CREDENTIALS",
                Context.MODE_PRIVATE);
            // An empty default means no stored header. The block below is then skipped, and the
            // connection starts without a username or password being set.
            String wsauth = prefs.getString("AUTH_HEADER", "");

            if (!wsauth.equals("")) {

                // The stored value is Base64 text. After decoding it is expected to read as user,
                // colon, password, and only the first colon splits it.
                byte[] wsauthdata = Base64.decode(wsauth.getBytes(), Base64.DEFAULT);
                String wsauthstr = new String(wsauthdata);
                // Example: a decoded "abc:xyz" gives pos 3, user "abc" and pass "xyz". "abc:"
                // gives user "abc" and no password. A string without a colon sets neither.
                int pos = wsauthstr.indexOf(":");
                if (pos > -1) {
                    String user = wsauthstr.substring(0, pos);
                    Log.i("onServiceConnected", "user: " + user);
                    mService.setWsusername(user);
                    // This guard skips setWspass when the colon is the last character, so an empty
                    // password is never passed to the service.
                    if (pos < wsauthstr.length() - 1) {
                        String pass = wsauthstr.substring(pos + 1);
                        mService.setWspass(pass);
                    }
                }
            }

            // Runs after the credentials have been applied, so the connection can use them. It
            // also runs when no credentials were stored.
            mService.startConnection();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here. mService keeps the old instance.
            mBound = false;
        }
    };

    /**
     * Keeps the bound WifiDirectService for the Wi-Fi Direct fragment (getWifiService).
     */
    private ServiceConnection mWifiConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is the only assignment of mWifiService. onServiceDisconnected leaves it as it
            // was.
            mWifiService = ((WifiDirectService.WifiDirectServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBoundWifi = false;
        }
    };



    /**
     * Fetches account data when PosClient has no tiers yet, or when the last successful fetch is
     * more than an hour old. Otherwise it returns without touching the UI. onResume calls it, so
     * each return to the screen re-checks the age.
     */
    private void fetchTiers() {

        final PosClient client = PosClient.getInstance(getApplicationContext());
        long now = System.currentTimeMillis();

        // 3600000 ms is one hour. Example: after logout the timestamp is 0, so now minus 0 exceeds
        // the limit and a fetch runs. A resume 30 minutes after a successful fetch, with tiers
        // present, skips it.
        if ((client.getTiers() == null) || (now-((POSApplication)this.getApplication()).getInfotimestamp()>3600000L))
        {

            // Disable interaction with drawer while retrieving data

            mWait.setVisibility(View.VISIBLE);
            // Hiding the whole drawer layout blocks navigation until the reply restores it. Only
            // the success-with-200 path in handleAccount makes it visible again.
            mDrawerLayout.setVisibility(View.GONE);


            // The raw Callback's success passes an untyped Object, which success below casts to
            // AccountResponse before handing it to handleAccount.
            client.account(new Callback() {


                // Copies every account flag and list from the reply onto POSApplication, then
                // stores the tiers on PosClient. The timestamp written first is the time captured
                // before the request started, not the time of the reply.
                public void handleAccount(AccountResponse accountResponse, Response response) {

                    // Only an exact 200 counts as success. Any other status that reaches success()
                    // logs the user out.
                    if (response.getStatus() == 200) {

                        ((POSApplication)DrawerActivity.this.getApplication()).setInfotimestamp(now);

                        ((POSApplication)DrawerActivity.this.getApplication()).setHasReset(accountResponse.isResetAvailable());
                        ((POSApplication)DrawerActivity.this.getApplication()).setHasIOSDemo(accountResponse.isIOSDemoAvailable());
                        ((POSApplication)DrawerActivity.this.getApplication()).setHasIdentification(accountResponse.isIdentificationAvailable());
                        ((POSApplication)DrawerActivity.this.getApplication()).setHasBackup(accountResponse.isBackupAvailable());
                        ((POSApplication)DrawerActivity.this.getApplication()).setHasTesting(accountResponse.isTestingAvailable());

                        Log.i(TAG,"accountResponse: "+accountResponse.getLocations());

                        ((POSApplication)DrawerActivity.this.getApplication()).setSelect_customer_fr(accountResponse.isSelect_customer_fr());
                        ((POSApplication)DrawerActivity.this.getApplication()).setSelect_workbatch_tt(accountResponse.isSelect_workbatch_tt());
                        ((POSApplication)DrawerActivity.this.getApplication()).setSend_location_tt(accountResponse.isSend_location_tt());

                        ((POSApplication)DrawerActivity.this.getApplication()).setFinal_customers(accountResponse.getFinalCustomers());
                        ((POSApplication)DrawerActivity.this.getApplication()).setWork_batches(accountResponse.getWorkBatches());
                        ((POSApplication)DrawerActivity.this.getApplication()).setLocation1s(accountResponse.getLocation1s());
                        ((POSApplication)DrawerActivity.this.getApplication()).setLocation2s(accountResponse.getLocation2s());
                        ((POSApplication)DrawerActivity.this.getApplication()).setLocations(accountResponse.getLocations());

                        // Once tiers are non-null, fetchTiers relies on the timestamp alone to
                        // decide when to fetch again.
                        client.setTiers(accountResponse.getTiers());

                        // Enable interaction with drawer

                        mWait.setVisibility(View.GONE);
                        mDrawerLayout.setVisibility(View.VISIBLE);

                    } else {

                        // Any non-200 success reply takes the same path as the logout menu action.
                        logout();

                    }
                }


                // Only a 401 with a response leads to logout. Network errors without a response,
                // and other statuses, return here without changing the UI, so the wait text stays
                // visible.
                @Override
                public void failure(RetrofitError retrofitError) {
                    // If 401 returned, finish current activity and restart login
                    final Response response = retrofitError.getResponse();
                    if (response != null) {
                        if (response.getStatus() == 401) {
                            logout();
                        }
                    }
                }

                @Override
                public void success(Object retVal, Response response) {
                    // The cast assumes the account endpoint deserialises into AccountResponse.
                    handleAccount((AccountResponse) retVal, response);
                }
            });

        }
    }

    /**
     * onCreate checks this before setting up any views or services.
     */
    private boolean hasCredentials() {
        PosClient client = PosClient.getInstance(getApplicationContext());
        return client.hasCredentials();
    }

    /**
     * Ends the session in a fixed order. It resets the fetch timestamp so that the next session
     * fetches at once, clears stored credentials, opens login, disconnects and stops the websocket
     * service, and finishes this activity.
     */
    private void logout() {

        ((POSApplication)this.getApplication()).setInfotimestamp(0L);
        // After this, hasCredentials returns false, so a fresh DrawerActivity would go straight
        // back to login in onCreate.
        PosClient.getInstance(this).clearCredentials();

        // Started before finish() so that login appears on top as this activity closes.
        startLoginActivity();


        // Called with false, unlike the disconnect() listener method, which passes true.
        mService.disconnect(false);

        //Shut service down...

        Intent intent = new Intent(this, WebsocketService.class);
        // The service was started with startService in onCreate, so unbinding alone would leave it
        // running. stopService ends it.
        stopService(intent);


        finish();
    }



    /**
     * Runs after the user picks a destination in the dialog, reached via onDestination. The task
     * fragment must already exist, and it does once onStart has run.
     */
    private void sendReportEmail(final String email) {
        Log.i("sendReportEmail","sendReportEmail: "+email);
        mDeviceIdentificationTask.sendReportEmail(email);
    }



    /**
     * Shows a destination dialog for the report email.
     */
    private void showSendReportEmailDialog() {
        FragmentManager fm = getFragmentManager();
        // R.id.action_send_report_email is used as the dialog's request code. onDestination
        // compares against the same id to recognise this dialog's result.
        EmailDestinationDialogFragment.newInstance(
                R.string.action_send_report_email,
                R.string.message_dialog_send_email,
                R.string.message_dialog_send_email_confirm,
                R.id.action_send_report_email,
                generateDialogOnShow,
                generateDialogOnDismiss,
                generateDialogOnCancel
        ).show(fm, "TAG_REPORT_EMAIL_DESTINATION_DIALOG");
        // Records one analytics event each time the dialog is opened, whether or not an email is
        // then sent.
        mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_interaction")
                .setAction("send_report_email")
                .setLabel("Generate")
                .build());
    }


    /**
     * This and the dismiss and cancel listeners passed to the dialog only write a log line.
     */
    private final DialogInterface.OnShowListener generateDialogOnShow = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            Log.i(TAG, "mExitWithoutAsking = true;");
        }
    };


    private final DialogInterface.OnDismissListener generateDialogOnDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.i(TAG, "mExitWithoutAsking = false;");
        }
    };

    private final DialogInterface.OnCancelListener generateDialogOnCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            Log.i(TAG, "mExitWithoutAsking = false;");
        }
    };

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NO_HISTORY keeps the login screen out of the back stack once the user leaves it.
        // REORDER_TO_FRONT reuses an existing login instance rather than stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Target of the generated-codes menu item.
     */
    private void startShowGeneratedCodesActivity() {
        Intent intent = new Intent(this, ShowCodesActivity.class);
        startActivity(intent);
    }



    /**
     * Sets up the drawer, toolbar and services. If no credentials are stored, it redirects to
     * login and returns before any service is started or bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, so this call must stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_main);

        // When the platform manager already holds the task fragment under this tag, it is reused
        // here. onStart adds a new one under the same tag only when this lookup returns null.
        mDeviceIdentificationTask = (DeviceIdentificationTask) mFragmentManager.findFragmentByTag("DeviceIdTask");

        // If no credentials present, don't even continue on with this activity
        if (!hasCredentials()) {
            // Display login activity to procure credentials
            startLoginActivity();
            // Finish this activity so that user can not navigate "Up" to key content.
            finish();
            // Returning here leaves the fields below unset, including mDrawerFragment and
            // mDrawerLayout. The activity is already finishing.
            return;
        }

        // The drawer fragment is declared in the layout, so it is looked up by id rather than
        // created.
        mDrawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        setTitle(R.string.drawer_contacts);

        // On first launch the contacts screen is added as the initial content, matching the title
        // set above. On recreation the support manager restores whatever fragment was in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new TransferFragment()).commit();
        }

        // Starts with room for 2 entries and grows as more drawer screens are visited. Each tag
        // keeps at most one fragment because put replaces.
        mFragments = new HashMap<String,Fragment>(2);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mProgressBar = (ProgressBar) mToolbar.findViewById(R.id.progress_spinner);

        setSupportActionBar(mToolbar);

        // The home button shows the drawer icon. The block below only adds home-button enabling
        // when a parent activity is declared.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);

        if (NavUtils.getParentActivityName(this) != null) {
            androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }

        mWait = (TextView) findViewById(R.id.wait_account_info);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Unlocked, so the drawer can be opened by swipe as well as by the toggle.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Refresh the options menu whenever the drawer settles
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                mToolbar,
                0, 0) {

            // Both overrides call invalidateOptionsMenu, so onCreateOptionsMenu runs again and
            // reads the drawer's current selection.
            @Override
            public void onDrawerClosed(View v) {
                super.onDrawerClosed(v);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View v) {
                super.onDrawerOpened(v);
                invalidateOptionsMenu();
            }
        };

        // The toggle is the drawer's listener, which keeps the toolbar icon in step with the
        // drawer and triggers the menu refresh above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mAnalyticsTracker = ((POSApplication)getApplication()).getTracker();

        //*************** Websocket Service ****************//


        Intent intent = new Intent(this, WebsocketService.class);
        // Starting the service as well as binding it keeps it alive across the unbind in onStop.
        // Only logout stops it.
        startService(intent);
        // The connection arrives asynchronously. Until then mService stays null, while mBound is
        // already true.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
        // No startService for Wi-Fi Direct, so that service's lifetime depends on this binding
        // alone.
        bindService(new Intent(this, WifiDirectService.class), mWifiConnection, Context.BIND_AUTO_CREATE);
        mBoundWifi = true;


    }


    /**
     * Rebuilt whenever the drawer opens or closes. The report-info item starts hidden and is shown
     * only on the identification screen, and only when the source device has at least one phparams
     * entry. The generated-codes item is hidden on that screen and shown on every other.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        super.onCreateOptionsMenu(m);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transfer, m);
        // Saved so that onOptionsItemSelected can reach item 0 for the help icon.
        menu = m;

        MenuItem identificationReportEmailAction = m.findItem(R.id.action_send_report_info);
        identificationReportEmailAction.setVisible(false);

        if (mDrawerFragment.getSelectedPosition()==DrawerFragment.DRAWER_IDENTIFICATION) {
            MenuItem showGeneratedCodesAction = m.findItem(R.id.action_generated_codes);
            showGeneratedCodesAction.setVisible(false);

            IdentificationDevice source = ((POSApplication)this.getApplication()).getState().getIdentificationDevicesObj().getSource();

            // Each check guards the next one: the source may be absent, its phparams may be null
            // or empty. Example: a source with phparams of size 0 keeps the item hidden.
            if ((source!=null) && (source.getPhparams()!=null) && (source.getPhparams().size()>0)) {
                identificationReportEmailAction.setVisible(true);
            }

        } else {
            MenuItem showGeneratedCodesAction = m.findItem(R.id.action_generated_codes);
            showGeneratedCodesAction.setVisible(true);
        }
        return true;
    }


    /**
     * Every resume goes through fetchTiers. Its age check keeps this from calling the server on
     * each return.
     */
    @Override
    protected void onResume() {
        super.onResume();

        LogUtils.LOGD(TAG, "onResume()");

        // Initiate loading of account data from server
        fetchTiers();


    }

    @Override
    protected void onPause() {
        super.onPause();



    }


    /**
     * Creates the identification task on the first start, then rebinds any service that onStop
     * unbound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Management of DeviceIdentificationTask lifecycle
        if (mDeviceIdentificationTask == null) {
            Log.d(TAG, "Generating new task");
            mDeviceIdentificationTask = DeviceIdentificationTask.newInstance();
            // Added with no container, under the tag that onCreate searches for on recreation.
            mFragmentManager.beginTransaction().add(mDeviceIdentificationTask, "DeviceIdTask").commit();
        }
        // Since mService is never reset, this rebinding happens only while no WebsocketService
        // instance has been received yet.
        if (!mBound && mService == null) {
            bindService(new Intent(this, WebsocketService.class), mConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
        }
        // The Wi-Fi Direct binding is renewed on every start after onStop has cleared the flag.
        if (!mBoundWifi) {
            bindService(new Intent(this, WifiDirectService.class), mWifiConnection, Context.BIND_AUTO_CREATE);
            mBoundWifi = true;
        }
    }



    @Override
    protected void onStop() {
        super.onStop();

        // Unbinds whenever the flag is still set, even before a connection has arrived. Calling
        // unbindService on an unbound connection throws.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        if (mBoundWifi) {
            unbindService(mWifiConnection);
            mBoundWifi = false;
        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returned) {
        super.onActivityResult(requestCode, resultCode, returned);
        // Forwards every activity result to each support fragment, so a fragment that started an
        // activity from here receives its result.
        for (Fragment fragment : getSupportFragmentManager()
                .getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, returned);
        }
    }

    /**
     * Only logs. Services are unbound in onStop, and only logout stops the websocket service.
     */
    @Override
    protected void onDestroy() {
        LogUtils.LOGD(TAG, "onDestroy()");
        super.onDestroy();
    }


    /**
     * Handles the selection of a navigation item
     *
     * @param position position in the drawer
     */
    @Override
    public void onItemSelected(int position) {
        // update the main content by replacing fragments
        Fragment fragment = null;
        // Stays empty, and fragment stays null, for a position no case handles. None of the
        // branches below matches such a position, so the only effect is closing the drawer.
        String tag = "";
        Log.i(TAG,"position: "+position);
        switch (position) {
            case DrawerFragment.DRAWER_CONTACTS:

                tag = "CONTACTS";
                // Looks up the cached instance first. Example: choosing RESET, then CONTACTS, then
                // RESET again reuses the first ResetFragment rather than creating a new one.
                fragment = mFragments.get(tag);
                if (fragment == null) {
                    LogUtils.LOGD(TAG, "new CONTACTS fragment");
                    fragment = new TransferFragment();
                }
                break;

            case DrawerFragment.DRAWER_MULTIMEDIA:

                tag = "MULTIMEDIA";
                fragment = mFragments.get(tag);
                if (fragment == null) {
                    LogUtils.LOGD(TAG, "new MULTIMEDIA fragment");
                    fragment = new MultimediaFragment();
                }
                break;

            case DrawerFragment.DRAWER_RESET:

                tag = "RESET";
                fragment = mFragments.get(tag);
                if (fragment == null) {
                    LogUtils.LOGD(TAG, "new RESET fragment");
                    fragment = new ResetFragment();
                }
                break;


            case DrawerFragment.DRAWER_IOSDEMO:


                tag = "IOSDEMO";
                fragment = mFragments.get(tag);
                if (fragment == null) {
                    LogUtils.LOGD(TAG, "new IOSDEMO fragment");
                    fragment = new IOSDemoFragment();
                }
                break;

            case DrawerFragment.DRAWER_IDENTIFICATION:

                tag = "IDENTIFICATION";
                fragment = mFragments.get(tag);
                if (fragment == null) {
                    LogUtils.LOGD(TAG, "new IDENTIFICATION fragment");
                    fragment = new IdentificationFragment();
                }
                break;

            case DrawerFragment.DRAWER_BACKUP:

                tag = "BACKUP";
                fragment = mFragments.get(tag);
                if (fragment == null) {
                    LogUtils.LOGD(TAG, "new BACKUP fragment");
                    fragment = new BackupFragment();
                }
                break;

            case DrawerFragment.DRAWER_RESTORE:

                tag = "RESTORE";
                fragment = mFragments.get(tag);
                if (fragment == null) {
                    LogUtils.LOGD(TAG, "new RESTORE fragment");
                    fragment = new RestoreFragment();
                }
                break;

            case DrawerFragment.DRAWER_TESTING:

                tag = "TESTING";
                fragment = mFragments.get(tag);
                if (fragment == null) {
                    LogUtils.LOGD(TAG, "new TESTING fragment");
                    fragment = new TestingFragment();
                }
                break;

            case DrawerFragment.DRAWER_WIFI:

                tag = "WIFI";
                fragment = mFragments.get(tag);
                if (fragment == null) {
                    LogUtils.LOGD(TAG, "new WIFI fragment");
                    fragment = new WifiDirectFragment();
                }

                break;

            case DrawerFragment.DRAWER_CONFIG:

                tag = "CONFIG";
                fragment = mFragments.get(tag);
                if (fragment == null) {
                    LogUtils.LOGD(TAG, "new CONFIG fragment");
                    fragment = new KemykoBoxListFragment();
                }
                break;

            case DrawerFragment.DRAWER_HELP:
                tag = "HELP";
                fragment = mFragments.get(tag);
                if (fragment == null) {
                    LogUtils.LOGD(TAG, "new CONFIG fragment");
                    fragment = new ZendeskFragment();
                }
                break;
        }

        Log.i(TAG,"fragment: "+fragment);
        if (fragment != null) {
            // Stores a fragment the first time its screen is chosen. Storing an instance that was
            // already cached simply replaces it with itself.
            mFragments.put(tag,fragment);
        }

        // Currently displayed fragment, replaced below
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);

        // Each branch sets the toolbar title for its screen and runs the same transaction, which
        // detaches the container's current fragment, replaces it with the chosen one and attaches
        // that one.
        if (position==DrawerFragment.DRAWER_CONTACTS) {
            LogUtils.LOGD(TAG, "currentFragment: " + currentFragment);
            mToolbar.setTitle(R.string.drawer_contacts);
            // The commit is asynchronous, so the lookup logged on the next line may still return
            // the previous fragment.
            getSupportFragmentManager().beginTransaction().detach(currentFragment).replace(R.id.container, fragment).attach(fragment).commit();
            LogUtils.LOGD(TAG, "getSupportFragmentManager().findFragmentById(R.id.container): " + getSupportFragmentManager().findFragmentById(R.id.container));
        } else
        if (position==DrawerFragment.DRAWER_MULTIMEDIA) {
            LogUtils.LOGD(TAG, "currentFragment: " + currentFragment);
            mToolbar.setTitle(R.string.drawer_multimedia);
            getSupportFragmentManager().beginTransaction().detach(currentFragment).replace(R.id.container, fragment).attach(fragment).commit();
            LogUtils.LOGD(TAG, "getSupportFragmentManager().findFragmentById(R.id.container): " + getSupportFragmentManager().findFragmentById(R.id.container));

        } else
        if (position==DrawerFragment.DRAWER_RESET) {
            LogUtils.LOGD(TAG, "currentFragment: " + currentFragment);
            mToolbar.setTitle(R.string.drawer_reset);
            getSupportFragmentManager().beginTransaction().detach(currentFragment).replace(R.id.container, fragment).attach(fragment).commit();
            LogUtils.LOGD(TAG, "getSupportFragmentManager().findFragmentById(R.id.container): " + getSupportFragmentManager().findFragmentById(R.id.container));

        }
        else
        if (position==DrawerFragment.DRAWER_IOSDEMO) {
            LogUtils.LOGD(TAG, "currentFragment: " + currentFragment);
            mToolbar.setTitle(R.string.drawer_iosdemo);
            getSupportFragmentManager().beginTransaction().detach(currentFragment).replace(R.id.container, fragment).attach(fragment).commit();
            LogUtils.LOGD(TAG, "getSupportFragmentManager().findFragmentById(R.id.container): " + getSupportFragmentManager().findFragmentById(R.id.container));

        }
        else
        if (position==DrawerFragment.DRAWER_IDENTIFICATION) {
            LogUtils.LOGD(TAG, "currentFragment: " + currentFragment);
            mToolbar.setTitle(R.string.drawer_identification);
            getSupportFragmentManager().beginTransaction().detach(currentFragment).replace(R.id.container, fragment).attach(fragment).commit();
            LogUtils.LOGD(TAG, "getSupportFragmentManager().findFragmentById(R.id.container): " + getSupportFragmentManager().findFragmentById(R.id.container));

        }
        else
        if (position==DrawerFragment.DRAWER_TESTING) {
            LogUtils.LOGD(TAG, "currentFragment: " + currentFragment);
            mToolbar.setTitle(R.string.drawer_testing);
            getSupportFragmentManager().beginTransaction().detach(currentFragment).replace(R.id.container, fragment).attach(fragment).commit();
            LogUtils.LOGD(TAG, "getSupportFragmentManager().findFragmentById(R.id.container): " + getSupportFragmentManager().findFragmentById(R.id.container));

        }
        else
        if (position==DrawerFragment.DRAWER_BACKUP) {
            LogUtils.LOGD(TAG, "currentFragment: " + currentFragment);
            mToolbar.setTitle(R.string.drawer_backup);
            getSupportFragmentManager().beginTransaction().detach(currentFragment).replace(R.id.container, fragment).attach(fragment).commit();
            LogUtils.LOGD(TAG, "getSupportFragmentManager().findFragmentById(R.id.container): " + getSupportFragmentManager().findFragmentById(R.id.container));

        }
        else
        if (position==DrawerFragment.DRAWER_RESTORE) {
            LogUtils.LOGD(TAG, "currentFragment: " + currentFragment);
            mToolbar.setTitle(R.string.drawer_restore);
            getSupportFragmentManager().beginTransaction().detach(currentFragment).replace(R.id.container, fragment).attach(fragment).commit();
            LogUtils.LOGD(TAG, "getSupportFragmentManager().findFragmentById(R.id.container): " + getSupportFragmentManager().findFragmentById(R.id.container));

        }
        else
        if (position==DrawerFragment.DRAWER_WIFI) {
            LogUtils.LOGD(TAG, "currentFragment: " + currentFragment);
            mToolbar.setTitle(R.string.drawer_wifi);
            getSupportFragmentManager().beginTransaction().detach(currentFragment).replace(R.id.container, fragment).attach(fragment).commit();
            LogUtils.LOGD(TAG, "getSupportFragmentManager().findFragmentById(R.id.container): " + getSupportFragmentManager().findFragmentById(R.id.container));

        }
        else
        if (position==DrawerFragment.DRAWER_CONFIG) {
            LogUtils.LOGD(TAG, "currentFragment: " + currentFragment);
            mToolbar.setTitle(R.string.drawer_settings);
            getSupportFragmentManager().beginTransaction().detach(currentFragment).replace(R.id.container, fragment).attach(fragment).commit();
            LogUtils.LOGD(TAG, "getSupportFragmentManager().findFragmentById(R.id.container): " + getSupportFragmentManager().findFragmentById(R.id.container));

        } else
        if (position==DrawerFragment.DRAWER_HELP) {
            LogUtils.LOGD(TAG, "currentFragment: " + currentFragment);
            mToolbar.setTitle(R.string.drawer_help);
            getSupportFragmentManager().beginTransaction().detach(currentFragment).replace(R.id.container, fragment).attach(fragment).commit();
            LogUtils.LOGD(TAG, "getSupportFragmentManager().findFragmentById(R.id.container): " + getSupportFragmentManager().findFragmentById(R.id.container));

        }
        // Closes the drawer for every position, including ones that change nothing.
        mDrawerLayout.closeDrawers();
    }



    @Override
    public void onDestination(int requestCode, String destination)
    {
        // Destinations for any other request code are ignored.
        if(requestCode==R.id.action_send_report_email) {
            sendReportEmail(destination);
        }
    }

    /**
     * This method and the two below show status banners for the task fragment's report email: info
     * while sending, confirm when sent, alert on error. The exception is not shown to the user.
     */
    @Override
    public void onReportEmailSending() {
        Crouton.showText(this,
                R.string.label_email_sending,
                POSCroutonStyle.INFO);
    }

    @Override
    public void onReportEmailSent() {
        Crouton
                .showText(this,
                        R.string.label_email_sent,
                        POSCroutonStyle.CONFIRM);
    }

    @Override
    public void onReportEmailError(Exception e) {
        Crouton.showText(this,
                R.string.label_email_error,
                POSCroutonStyle.ALERT);
    }

    /**
     * Handles logout, generated codes, report info and help here. Any other item, including the
     * home/drawer toggle, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.action_logout) {
            logout();
            return true;
        }

        if (itemId == R.id.action_generated_codes) {
            startShowGeneratedCodesActivity();
            return true;
        }

        if (itemId == R.id.action_send_report_info) {

            // Copies the current code and pin from the application's identification state into the
            // task before the dialog opens. The email the user confirms is then sent with them.
            mDeviceIdentificationTask.setCode(((POSApplication)this.getApplication()).getState().getIdentificationDevicesObj().getCode());
            mDeviceIdentificationTask.setPin(((POSApplication)this.getApplication()).getState().getIdentificationDevicesObj().getPin());

            showSendReportEmailDialog();
            return true;
        }

        if (itemId == R.id.action_help) {


            // Depends on item order in R.menu.transfer: index 0 is the item whose icon changes
            // here.
            this.menu.getItem(0).setIcon(ContextCompat.getDrawable(DrawerActivity.this, R.drawable.ic_help));


            // Taken from the websocket service, which got it from the stored auth header when it
            // connected. It falls back to "N/A" when none was set.
            String username = mService.getWsusername();
            if (username==null) {
                username = "N/A";
            }

            // The providers come from the Chat singleton. Both the visitor tag and the department
            // are "POS", so chats from this screen are labelled the same way.
            ProfileProvider profileProvider = Chat.INSTANCE.providers().profileProvider();
            ChatProvider chatProvider = Chat.INSTANCE.providers().chatProvider();
            Chat.INSTANCE.providers().pushNotificationsProvider();

            VisitorInfo visitorInfo =
                    VisitorInfo.builder()
                            .withName(username)
                            .build();

            // The null arguments pass no completion callback, so errors from these calls are not
            // reported back here.
            profileProvider.setVisitorInfo(visitorInfo, null);

            profileProvider.addVisitorTags(Arrays.asList("POS"),null);
            chatProvider.setDepartment("POS",null);

            // Now start the chat UI
            ChatConfiguration chatConfiguration = ChatConfiguration.builder()
                    .withPreChatFormEnabled(false)
                    .withNameFieldStatus(PreChatFormFieldStatus.REQUIRED)
                    .withEmailFieldStatus(PreChatFormFieldStatus.OPTIONAL)
                    .withPhoneFieldStatus(PreChatFormFieldStatus.OPTIONAL).build();

            // Opens the messaging screen with the chat engine. The pre-chat form is disabled, so
            // the name comes from the visitor info set above.
            MessagingActivity.builder().withEngines(ChatEngine.engine())
                    .show(this, chatConfiguration);


            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the box code, pin and partner flag straight to the websocket service, which performs
     * the authentication.
     */
    @Override
    public void connect(String code, String pin, boolean FromPartner) {
        mService.authWCode(code,pin,FromPartner);
    }

    /**
     * Called with true, unlike logout, which passes false.
     */
    @Override
    public void disconnect() {
        mService.disconnect(true);
    }

    /**
     * May return null before the websocket binding has connected.
     */
    @Override
    public WebsocketService getService() {
        return mService;
    }

    @Override
    public WifiDirectService getWifiService() {
        // Null until the WifiDirectService bound in onCreate has connected.
        return mWifiService;
    }

    /**
     * Reports the websocket service's own connection state.
     */
    @Override
    public boolean isConnected() {

        if (mService.isConnected()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * True only when the service is bound and holds both a current code and a current pin. A null
     * service returns false.
     */
    @Override
    public boolean hasBox() {

        if (mService!=null) {
            if ((mService.getCurrent_code()!=null) && (mService.getCurrent_pin()!=null)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens the iPhone help screen. The View argument is not read.
     */
    public void showHelpIphone(View view) {
        Intent intent = new Intent(this, HelpIphoneActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the general help screen. The View argument is not read.
     */
    public void showHelpTemplate(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    /**
     * Gives fragments the same full logout as the menu action.
     */
    @Override
    public void logoutInvalid() {
        logout();
    }

    /**
     * Selection goes through the drawer fragment, using the config position, rather than swapping
     * fragments here directly.
     */
    @Override
    public void showSettings() {
        mDrawerFragment.onItemSelected(DrawerFragment.DRAWER_CONFIG);
    }

    /**
     * Null until the websocket service has received a username from the stored auth header.
     */
    @Override
    public String getUserName() {
        return mService.getWsusername();
    }
}
