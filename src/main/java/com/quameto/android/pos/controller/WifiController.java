/*
 * Keeps Wi-Fi switched on, opens a Wi-Fi Direct channel, creates a P2P group, advertises a DNS-SD
 * service under SERVICE_POS_INSTANCE and looks for peers that advertise SERVICE_CLIENT_INSTANCE. A
 * connectivity receiver registered in the constructor and a P2P receiver registered in init()
 * route broadcast intents through an action-to-handler map. Those handlers update shared flags
 * (mWifi, mWifiDirect, mDiscovering) and call back into init(), createGroup() and the peer
 * request. Each framework call is chained through the previous call's success callback, so a step
 * starts only after the one before it succeeds. Results go out through a Listener that falls back
 * to a logging dummy, so it is never null. Callers construct the controller, call init(), wait for
 * P2P to report enabled, call start(), and call destroy() when done.
 */
package com.quameto.android.pos.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.util.Log;

import com.quameto.android.pos.utils.DnsSdTxtRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *
 * @brief Controls Wifi Direct transactions issued by the application
 *
 */
@SuppressWarnings({"unchecked", "ConstantConditions"})
public class WifiController {
    // Registration type of the advertised DNS-SD service; with ".local." appended it is also the
    // name used in the logged PTR and TXT queries.
    public static final String SERVICE_REG_TYPE = "_presence._tcp";
    // Instance name this device advertises through mService; the constructor's logged queries use
    // the same literal.
    public static final String SERVICE_POS_INSTANCE = "_wifimatpos";
    // Only peers whose DNS-SD response carries this instance name, compared ignoring case, are
    // passed to onDeviceFound.
    public static final String SERVICE_CLIENT_INSTANCE = "_wifimatclient";

    String mServiceName;
    private int mScanCycleCount;
    /**
     * @brief TXT record property for broadcasting availability
     */
    public static final String TXTRECORD_PROP_AVAILABLE = "available";

    /**
     * @brief The protocol as used in the request
     */
    public static final int MESSAGE_READ = 0x400 + 1;
    // These three codes are 0x409, 0x40A and 0x40B. Together with the other codes derived from
    // MESSAGE_READ (0x401), the read-side codes run from 0x401 to 0x40C without overlap.
    public static final int MESSAGE_READ_PAYLOAD = 0x400 + 10;
    public static final int MESSAGE_READ_PAYLOAD_START = 0x400 + 9;
    public static final int MESSAGE_READ_PAYLOAD_END = 0x400 + 11;
    public static final int VERSION_1 = 0x1;
    // Standard DNS record type codes. createRequest writes them as four hex digits, so PTR becomes
    // "000c" and TXT becomes "0010".
    public static final int DNS_TYPE_PTR = 12;
    public static final int DNS_TYPE_TXT = 16;
    // Worked values: BAD_HANDSHAKE is 0x401 + 2 = 0x403, BAD_FORMAT is 0x401 + 7 = 0x408 and
    // IO_EXCEPTION is 0x401 + 11 = 0x40C.
    public static final int BAD_HANDSHAKE = (MESSAGE_READ + 2);
    public static final int BAD_FORMAT = (MESSAGE_READ + 7);

    /**
     * @brief The protocol as used in the request
     */
    public static final int MY_HANDLE = (MESSAGE_READ + 1);
    // Write-side codes sit in the 0x300 range (0x301 and 0x302), apart from the 0x401 to 0x40C
    // read-side codes.
    public static final int SEND_MESSAGE = (0x300 + 1);
    public static final int MY_HANDLE_WRITER = (0x300 + 2);
    public static final int SOCKET_CLOSED = (MESSAGE_READ + 3);
    public static final int MESSAGE_SET_TARGET = (MESSAGE_READ + 4);
    public static final int MESSAGE_SET_SOURCE = (MESSAGE_READ + 5);
    public static final int TARGET_ACCEPT_TIMEOUT = (MESSAGE_READ + 6);
    public static final int IO_EXCEPTION = (MESSAGE_READ + 11);
    public static final int SERVER_PORT = 2745;

    /**
     * Map for DNS-SD compression
     */
    private static final Map<String, String> sVmPacket = new HashMap<>();
    static {
        // compressDnsName appends the stored hex string once the remaining name equals a key
        // exactly, trailing dot included. For example, "_presence._tcp.local." ends with the
        // "_tcp.local." entry.
        sVmPacket.put("_tcp.local.","c00c");
        sVmPacket.put("local.","c011");
        sVmPacket.put("_udp.local.","c01c");
    }

    /**
     * Listener to allow other components to subscribe for WifiController messages
     */
    public interface Listener {
        /**
         * onDeviceFound comes from DNS-SD responses, onPeerList from peer refreshes, and
         * onGroupPeerList from connection broadcasts that carry a group.
         */
        void onDeviceFound(WifiP2pDevice device);

        void onPeerList(Collection<WifiP2pDevice> peers);
        void onGroupPeerList(Collection<WifiP2pDevice> peers);

        void onError(Exception e);

        void onDiscoverStarted();
        void onDiscoverStoped();
        /**
         * Receives the network name and passphrase of the group this device has just created.
         */
        void onGroupInfo(String ssid, String key);
    }

    /**
     * Always available dummy listener, see setListener() to set the listener
     */
    private static Listener mDummyListener = new Listener() {
        @Override
        public void onDeviceFound(WifiP2pDevice device) {
            // Each dummy callback only logs, so any event raised before setListener() is dropped
            // after logging.
            Log.d("DummyListener", String.format("onDeviceFound(%s)", device.toString()));
        }


        public void onPeerList(Collection<WifiP2pDevice> peers) {
            Log.d("DummyListener", String.format("onPeerList(%s)", peers.toString()));
        }
            public void onGroupPeerList(Collection<WifiP2pDevice> peers) {
                Log.d("DummyListener", String.format("onGroupPeerList(%s)", peers.toString()));
            }

        @Override
        public void onError(Exception e) {
            Log.d("DummyListener", String.format("onError(%s)", e.toString()));
        }

        @Override
        public void onDiscoverStarted() {
            Log.d("DummyListener", String.format("onDiscoverStarted()"));
        }

        @Override
        public void onDiscoverStoped() {
            Log.d("DummyListener", String.format("onDiscoverStoped()"));
        }

        @Override
        public void onGroupInfo(String ssid, String key) {
            Log.d("DummyListener", String.format("onGroupInfo(%s)", ssid + ":" + key));

        }
    };

    private static final String TAG = "WifiController";

    private Context mContext;
    private WifiManager mWifiManager;
    // Maps a broadcast action to its handler. addInternalHandler keeps this map in step with
    // mAdapterIntentFilter, so every filtered action has a handler.
    private final HashMap<String, IntentHandler> mHandlerMap;
    private Listener mListener;
    private final IntentFilter mAdapterIntentFilter;
    private final HashMap<String, WifiP2pDevice> mDevicesFound;
    private final HashMap<String, WifiP2pDevice> mDevicesScanning;
    // Guards registerReceiver and unregisterReceiver so the P2P receiver is registered at most
    // once and is unregistered only while registered.
    private boolean mIsRegistered;
    // Set and cleared only by the discovery-state broadcast, not by start() or stop(); callers
    // read it through isDiscovering().
    private boolean mDiscovering = false;
    private WifiP2pManager mManager;
    // Created once by init() while Wi-Fi is enabled; every manager call in this class passes it.
    private WifiP2pManager.Channel mChannel;
    private WifiP2pDnsSdServiceRequest mServiceRequest;
    // Records whether init() last saw Wi-Fi enabled. mConnReceiver uses it so init() runs only on
    // an off-to-on change.
    private boolean mWifi = false;
    // True between the P2P enabled and disabled broadcasts; start() does nothing and returns false
    // while it is false.
    private boolean mWifiDirect = false;
    // Local DNS-SD service built in the constructor; start() registers it and stop() removes it.
    private WifiP2pDnsSdServiceInfo mService;
    private Map<String,String> mRecord;

    /**
     * Broadcast receiver allowing the controller or at least WifiP2pManager to track environment changes
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           // Dispatch is by exact action string; an intent whose action has no entry in
           // mHandlerMap is ignored.
           Log.d(TAG, "mBroadcastReceiver::Receive: " + intent);
            String action = intent.getAction();
            IntentHandler handler = mHandlerMap.get(action);
            if (null != handler) {
                handler.handle(context, intent);
            }
        }
    };

    // Cached copy of the last peer list, used to suppress onPeerList when a refresh brings the
    // same devices.
    private List<WifiP2pDevice> peers = new ArrayList<>();
    private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {

        @Override
        public void onPeersAvailable(WifiP2pDeviceList peerList) {

            Collection<WifiP2pDevice> refreshedPeers = peerList.getDeviceList();
            // Only a list that differs from the cache replaces it and reaches the listener. A
            // newly empty list is still reported before the empty-list log below.
            if (!refreshedPeers.equals(peers)) {
                peers.clear();
                peers.addAll(refreshedPeers);

                Log.i(TAG, "PEERS: " + peers);
               mListener.onPeerList(refreshedPeers);
            }

            if (peers.size() == 0) {
                Log.d(TAG, "No devices found");
            }
        }

    };

             // Both listeners are assigned in discoverService() and handed together to
             // setDnsSdResponseListeners.
             private WifiP2pManager.DnsSdServiceResponseListener mDnsSdServiceResponseListener;

              private WifiP2pManager.DnsSdTxtRecordListener mDnsSdTxtRecordListener;

    /**
     * @brief Register broadcast receiver against context
     * @param context Context the broadcast receiver will be associated with
     */
    private void registerReceiver(Context context) {
        // Repeated calls return here, for example when the P2P-enabled handler calls init() again.
        if (mIsRegistered) {
            return;
        }
        Log.i(TAG, "Register Receiver");
        context.registerReceiver(mBroadcastReceiver, mAdapterIntentFilter);
        mIsRegistered = true;
    }

    // Handlers are added before registerReceiver() runs, because the filter is handed to the
    // context at registration; the constructor adds all five.
    private void addInternalHandler(String action, IntentHandler handler) {
        mHandlerMap.put(action, handler);
        mAdapterIntentFilter.addAction(action);
    }


    /**
     * @brief Deregister broadcast receiver from context
     * @param context Context the broadcast receiver was previously associated with
     */
    private void unregisterReceiver(Context context) {
        if (!mIsRegistered) {
            return;
        }
        Log.i(TAG, "UnRegister Receiver");
        context.unregisterReceiver(mBroadcastReceiver);
        mIsRegistered = false;
    }

    /**
     *
     * @param context The context this controller instance belongs to
     * Constructor for WifiController
     */
    public WifiController(Context context) {

        mContext = context;
        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        mHandlerMap = new HashMap<>();
        mAdapterIntentFilter = new IntentFilter();
        mDevicesFound = new HashMap<>();
        mDevicesScanning = new HashMap<>();
        mIsRegistered = false;

        // The five P2P actions go through small IntentHandler subclasses. Each subclass forwards
        // to a handler field declared further down, and that field is read when the intent
        // arrives.
        addInternalHandler(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION, new AdapterStateHandler());
        addInternalHandler(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, new ConnectionStateHandler());
        addInternalHandler(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION, new PeersChangedHandler());
        addInternalHandler(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION, new DeviceChangedHandler());
        addInternalHandler(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION, new DiscoveryStateHandler());

        mManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);

        // The TXT record holds one property, available=visible. It feeds both the advertised
        // service and the logged TXT query.
        mRecord = new HashMap<String,String>();
        mRecord.put(TXTRECORD_PROP_AVAILABLE, "visible");
        mService =
                WifiP2pDnsSdServiceInfo.newInstance(SERVICE_POS_INSTANCE, SERVICE_REG_TYPE, mRecord);


        // Copies the record's pairs into a DnsSdTxtRecord so createTxtServiceQuery can hex-encode
        // its raw bytes; the two queries built here are only logged.
        DnsSdTxtRecord record = new DnsSdTxtRecord();
        Map<String, String> data = mRecord;
        if (null != data) {
            for (String key : data.keySet()) {
                record.set(key, data.get(key));
            }
        }

        List<DnsSdTxtRecord> txtRecord = new ArrayList<>();
        Log.i(TAG, "query: " + createPtrServiceQuery("_wifimatpos", SERVICE_REG_TYPE));
        Log.i(TAG, "query: " + createTxtServiceQuery("_wifimatpos", SERVICE_REG_TYPE, record));

        // Starting with the dummy keeps mListener non-null even before setListener() is called.
        mListener = mDummyListener;
        // The connectivity receiver is registered here, before the P2P receiver, so Wi-Fi changes
        // are handled from construction onward; destroy() removes it.
        this.mContext.registerReceiver(mConnReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }



    public void destroy() {
        Log.d(TAG, "Destroy");
        // The group removal is requested while the channel is still in use, and only then are both
        // receivers unregistered. mConnReceiver has no registration guard, so destroy() is meant
        // to run once per instance; Android throws IllegalArgumentException when unregistering a
        // receiver that is not registered.
        removeGroup();
        unregisterReceiver(this.mContext);
        this.mContext.unregisterReceiver(mConnReceiver);
    }

    /**
     *
     * @brief Register the receiver, enable WiFi if needed, and open the P2P channel once WiFi is on
     *
     */
    public void init() {



      // Registering first lets the P2P state broadcast reach the enabled handler, which calls
      // init() again; the guards on mIsRegistered and mChannel make that second call do no
      // repeated work.
      registerReceiver(this.mContext);

        // Check if the adapter is enabled

        if (!mWifiManager.isWifiEnabled()) {
            Log.i(TAG, "WiFi Not Enabled");
            // Turning Wi-Fi on does not finish within this call, so init() returns without a
            // channel. The next connectivity broadcast with Wi-Fi enabled makes mConnReceiver call
            // init() again.
            mWifiManager.setWifiEnabled(true);
            mWifi = false;
            return;
        } else {
            Log.i(TAG, "WiFi Enabled");
            mWifi = true;
            // The null check keeps one channel per controller across repeated init() calls.
            if (mChannel == null) {
            mChannel = mManager.initialize(mContext, mContext.getMainLooper(), new WifiP2pManager.ChannelListener() {
                @Override
                public void onChannelDisconnected() {


                }
            });
            }
        }
    }

   private  IntentHandler mAdapterStateChangedHandler = new IntentHandler() {
        @Override
        public void handle(Context context, Intent intent) {
            Log.i(TAG, "AdapterStateChangedHandler");

            // -1 is the default for a missing extra, so an intent without a state is logged and
            // ignored.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == -1) {
                Log.i(TAG, "AdapterStateChangedHandler: key not found");
                return;
            }

            else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                Log.i(TAG, "AdapterStateChangedHandler: WIFI_P2P_STATE_DISABLED");
                mWifiDirect = false;
            }

            else if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                Log.i(TAG, "AdapterStateChangedHandler: WIFI_P2P_STATE_ENABLED");
                // On enable, the code marks P2P usable, makes sure the receiver and channel exist,
                // and then rebuilds the group.
                mWifiDirect = true;
                init();
                createGroup();
            }
        }
    };

    String bin2HexStr(byte [] p) {

        // Each byte becomes exactly two lowercase hex digits. Masking with 0xFF turns (byte)-1
        // into 255, which gives "ff" rather than a sign-extended value. A single digit gets a
        // leading zero, so 0x0A gives "0a" and the string "ab" gives "6162".
        StringBuffer result = new StringBuffer();

        for (int i=0; i<p.length; i++)
        {
            String hex;

            // On error
            try {
                hex = Integer.toHexString(p[i] & 0xFF);
            } catch (Exception t) {
                t.printStackTrace();
                // Returns null instead of a partial string if conversion throws.
                return null;
            }

            if (hex.length()==1)
                result.append('0');

            result.append(hex);
        }
        return result.toString();
    }
    /**
     * Encodes a DNS name as hex labels, using compression pointers for known suffixes
     * @param dnsName
     */
    String compressDnsName(String dnsName) {
        // Walks the name one label at a time, writing each label as a two-digit hex length
        // followed by its bytes in hex. This continues until the remainder matches a key in
        // sVmPacket, whose value then stands in for the rest. For example, "_presence._tcp.local."
        // gives "09", the hex of "_presence", and then the "_tcp.local." entry.
        StringBuffer name = new StringBuffer();


        for (;;) {
            String ptr16;
            if ((ptr16 = sVmPacket.get(dnsName)) != null) {
                name.append(ptr16);
                break;
            }

            // With no matching suffix, the loop ends after the last label with the "00"
            // terminator. For "a.b" the result is "0161", then "0162", then "00".
            int dot = dnsName.indexOf('.');
            if (dot != -1) {
                String sub = dnsName.substring(0, dot);
                dnsName = dnsName.substring(dot + 1);
                // The length uses two hex digits, so a 9-character label is written as "09".
                name.append(String.format(Locale.US, "%02x", sub.length()));
                name.append(bin2HexStr(sub.getBytes()));
            } else {
                if (dnsName.length() > 0) {
                    name.append(String.format(Locale.US, "%02x", dnsName.length()));
                    name.append(bin2HexStr(dnsName.getBytes()));
                }
                name.append("00");
                break;
            }
        }

        return name.toString();
    }

    /**
     * Builds the hex query: compressed name, type and class
     * @param request
     */
    String createRequest(String request, int atype, int aclass) {
        StringBuffer req = new StringBuffer();

        // TXT names are lowercased before encoding; PTR names are encoded as given.
        if (atype == DNS_TYPE_TXT) {
            request = request.toLowerCase(Locale.ROOT);
        }

        req.append(compressDnsName(request));

        // The type takes four hex digits and the class two, so type 16 with class 1 ends the
        // string with "0010" followed by "01".
        req.append(String.format(Locale.US, "%04x", atype));
        req.append(String.format(Locale.US, "%02x", aclass));

        return req.toString();
    }
    /**
     * @param serviceName
     * @param regType
     * @param data
     */
    private String createTxtServiceQuery(String serviceName, String regType, DnsSdTxtRecord data) {
        StringBuffer req = new StringBuffer();
        // The result has three space-separated parts in this order: the literal prefix, the
        // encoded "<service>.<regType>.local." name with TXT type and class 1, and the TXT
        // payload.
        req.append("bonjour ");
        req.append(createRequest(serviceName + '.' + regType + ".local.", DNS_TYPE_TXT, 1));
        req.append(" ");

        byte[] r = data.getRawData();
        // An empty TXT payload is written as "00", so the third part is never empty.
        if (r.length == 0) {
            req.append("00");
        } else {
            req.append((bin2HexStr(r)));
        }
        return req.toString();
    }

    /**
     * @param serviceName
     * @param regType
     */
   private String createPtrServiceQuery(String serviceName, String regType) {
        StringBuffer req = new StringBuffer();
        req.append("bonjour ");
        // The PTR question names only the registration type plus ".local."; the instance name goes
        // into the answer part below.
        req.append(createRequest(regType + ".local.", DNS_TYPE_PTR, 1));
        req.append(" ");

       byte[] nameBytes = serviceName.getBytes();
       // The instance name is written as a one-byte length followed by its bytes. "_wifimatpos"
       // has 11 bytes, so "0b" comes before its hex.
       req.append(String.format(Locale.US, "%02x", nameBytes.length));
       req.append(bin2HexStr(nameBytes));

        // Start of name in compressed format
        req.append("c027");

        return req.toString();
    }

    public boolean start() {
        Log.d(TAG,"Start");
           // Runs only after the P2P-enabled broadcast has set mWifiDirect; otherwise it returns
           // false and starts nothing. mScanCycleCount is reset on each start that goes ahead.
           if(mWifiDirect) {

               mScanCycleCount = 0;
               startRegistrationAndDiscovery();
               return true;

       }
        return false;
    }

    public void stop() {
        // The local service is removed only while Wi-Fi is on, and the outcome is only logged.
        // mDiscovering is left for the discovery broadcast to change.
        if(mWifiManager.isWifiEnabled())
        mManager.removeLocalService(mChannel, mService, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "Removed Local Service");

            }
            @Override
            public void onFailure(int reason) {
                Log.i(TAG, "Failed to remove service");

            }
        });
    }

    public boolean isDiscovering() {
        return mDiscovering;
    }
    public void setListener(Listener l) {
        // A null listener restores the dummy, so no mListener call needs a null check.
        if (l!=null) {
            mListener=l;
        } else {
            mListener=mDummyListener;
        }
    }


    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "WiFi prev state: " + mWifi);
            // Any connectivity change while Wi-Fi is off switches it back on and clears mWifi.
            // Once Wi-Fi is on, init() runs only if mWifi was false, so repeated broadcasts while
            // Wi-Fi stays on cause no reinitialisation.
            if (!mWifiManager.isWifiEnabled()) {
                Log.i(TAG, "WiFi Change -> Not Enabled");
                mWifiManager.setWifiEnabled(true);
                mWifi = false;
            } else {
                Log.i(TAG, "WiFi Change -> Enabled");
                if(!mWifi)
                    init();
            }
        }
    };



    public void removeGroup() {

        // Asks the framework to tear down the current group on mChannel; the result is only
        // logged.
        mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onFailure(int reason) {
                Log.i(TAG, "Error removing group!" );
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "Group Removed!" );
            }

        });

    }

    public void cancelConnect() {
        // Cancels a pending connect on the same channel; the result is only logged.
        mManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                Log.i(TAG, "Cancellation Succefull" );
            }

            @Override
            public void onFailure(int reasonCode) {

                Log.i(TAG, "Failed canceling connections" );
            }
        });
    }

    public void connect(WifiP2pDevice d) {
        WifiP2pConfig config = new WifiP2pConfig();
        Log.i(TAG, "dev: " + d.deviceAddress);

        // Only the peer's device address is copied, and push-button WPS setup is requested.
        // Success means the request was accepted; group changes arrive later through the
        // connection-changed broadcast.
        config.deviceAddress = d.deviceAddress;

        config.wps.setup = WpsInfo.PBC;

        mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                Log.i(TAG, "Connecting to service" );
            }

            @Override
            public void onFailure(int errorCode) {
                Log.i(TAG, "Failed connecting to service" );
            }
        });
    }

    public void createGroup(){
        // An existing group is removed before a new one is created, and creation waits for the
        // removal's success callback. If removal fails, no new group is made.
        mManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                if(group != null) {
                    Log.d(TAG, "group != null");
                    mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "group Removed!");
                            createGroupBody();

                        }

                        @Override
                        public void onFailure(int reason) {

                            Log.e(TAG, "error removing group!");
                        }
                    });

                } else {
                    createGroupBody();
                }
            }
        });
    }


    private void createGroupBody() {
        // Once the framework accepts the group, its info is requested again so the network name
        // and passphrase can be passed to onGroupInfo. A null group skips the callback.
        mManager.createGroup(mChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {

                mManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {
                    @Override
                    public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
                        Log.i(TAG, "wifiP2pGroup: " + wifiP2pGroup);
                                if(wifiP2pGroup != null) {
                                    Log.i(TAG, "wifiP2pGroup.getNetworkName: " + wifiP2pGroup.getNetworkName());
                                    mListener.onGroupInfo(wifiP2pGroup.getNetworkName(), wifiP2pGroup.getPassphrase());
                                }
                    }
                });
            }

            @Override
            public void onFailure(int reason) {

                Log.e(TAG, "wifiP2pGroup reason: " + reason);
            }

        });
    }

    private  IntentHandler mDiscoveryStateChangedHandler = new IntentHandler() {
        @Override
        public void handle(Context context, Intent intent) {
            Log.i(TAG, "DiscoveryChangedHandler");

           // A missing extra yields 10000, which matches no discovery state and is handled like a
           // stop.
           if(intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, 10000)
                    == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED)

           {
               Log.i(TAG, "Wifi P2P discovery started");
               mDiscovering = true;
               mListener.onDiscoverStarted();
            }
            else
                {

                    Log.i(TAG, "Wifi P2P discovery stopped");
                    mDiscovering = false;
                    mListener.onDiscoverStoped();
                }
            }

    };

    private  IntentHandler mThisDeviceChangedHandler = new IntentHandler() {
        @Override
        public void handle(Context context, Intent intent) {
            Log.i(TAG, "DeviceChangedHandler");

        }

    };

    private  IntentHandler mPeersChangedHandler = new IntentHandler() {
        @Override
        public void handle(Context context, Intent intent) {
            Log.i(TAG, "PeersChangedHandler");

            // This broadcast is handled without reading a list from it. The current peers are
            // requested and delivered to peerListListener, which decides whether the listener
            // hears about them.
            if (null != mManager)
                mManager.requestPeers(mChannel, peerListListener);

            Log.d(TAG, "P2P peers changed");

        }

    };

    private  IntentHandler mConnectionStateChangedHandler = new IntentHandler() {
        @Override
        public void handle(Context context, Intent intent) {
            Log.i(TAG, "ConnectionStateChangedHandler");

            // Only the group extra is acted on; when it is present, its client list, possibly
            // empty, goes to onGroupPeerList.
            WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pGroup p2pGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);

            if (p2pGroup != null) {
                Collection<WifiP2pDevice> clients = p2pGroup.getClientList();
                mListener.onGroupPeerList(clients);
            }
        }

    };

    public boolean isWifiDirectSupported() {
        // Searches the system feature list case-insensitively for the Wi-Fi Direct feature name,
        // skipping null entries and null names; false means the feature is absent.
        PackageManager packageManager = mContext.getPackageManager();
        FeatureInfo[] fis = packageManager.getSystemAvailableFeatures();
        for (FeatureInfo fi : fis) {
            if (fi != null && fi.name != null && fi.name.equalsIgnoreCase(PackageManager.FEATURE_WIFI_DIRECT)) {
                return true;
            }
        }
        return false;
    }

    private void discoverService() {
        /*
         * Register listeners for DNS-SD services. These are callbacks invoked
         * by the system when a service is actually discovered.
         */

        mDnsSdServiceResponseListener = new WifiP2pManager.DnsSdServiceResponseListener() {

            @Override
            public void onDnsSdServiceAvailable(String instanceName, String registrationType,
                                                WifiP2pDevice srcDevice) {

                if (instanceName.equalsIgnoreCase(SERVICE_CLIENT_INSTANCE)) {

                    Log.i(TAG, "DnsSdResponseListener: " + instanceName + " : " + registrationType);
                    mListener.onDeviceFound(srcDevice);
                }

            }
        };

        mDnsSdTxtRecordListener = new WifiP2pManager.DnsSdTxtRecordListener() {
            /**
             * A new TXT record is available. Log the advertised
             * availability.
             */
            @Override
            public void onDnsSdTxtRecordAvailable(
                    String fullDomainName, Map record, WifiP2pDevice device) {
                Log.d(TAG,
                        device.deviceName + " is "
                                + record.get(TXTRECORD_PROP_AVAILABLE));
            }
        };

        mManager.setDnsSdResponseListeners(mChannel, mDnsSdServiceResponseListener, mDnsSdTxtRecordListener);

         // A request created without type or instance matches every DNS-SD service; filtering
         // happens in the response listener above.
         mServiceRequest = WifiP2pDnsSdServiceRequest.newInstance();

        mManager.addServiceRequest(mChannel, mServiceRequest,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "Added service discovery request");
                        // Request added, start service discovery
                        mManager.discoverServices(mChannel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                Log.d(TAG, "Service discovery initiated");
                            }

                            @Override
                            public void onFailure(int reason) {
                                Log.d(TAG, "Service discovery failed " + reason);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code) {
                        // Command failed.  Check for P2P_UNSUPPORTED, ERROR, or BUSY
                        Log.d(TAG, "Failed adding service discovery request: " + code);
                    }
                });
    }

    private void startRegistrationAndDiscovery() {

        // The chain runs peer discovery, then adds the local service, then sets up service
        // discovery, each step starting from the previous success callback. A failure at any stage
        // stops the later steps, and a peer discovery failure is not logged.
        mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                mManager.addLocalService(mChannel, mService, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "Added Local Service");
                        discoverService();
                    }
                    @Override
                    public void onFailure(int reason) {
                        Log.i(TAG, "Failed to add a service: " + reason);
                    }
                });
            }
            @Override
            public void onFailure(int reason) {

            }
        });

    }

    // Base type for the entries in mHandlerMap; its handle does nothing, and each subclass below
    // forwards to the matching handler field.
    private  class IntentHandler {
        public void handle(Context context, Intent intent) {}
    }

    private  class AdapterStateHandler extends IntentHandler {
        @Override
        public void handle(Context context, Intent intent) {
            mAdapterStateChangedHandler.handle(context, intent);
        }
    }
    private  class ConnectionStateHandler extends IntentHandler {
        @Override
        public void handle(Context context, Intent intent) {
            mConnectionStateChangedHandler.handle(context, intent);
        }
    }
    private  class DiscoveryStateHandler extends IntentHandler {
        @Override
        public void handle(Context context, Intent intent) {
            mDiscoveryStateChangedHandler.handle(context, intent);
        }
    }
    private  class DeviceChangedHandler extends IntentHandler {
        @Override
        public void handle(Context context, Intent intent) {
            // The this-device handler only logs, so device-change broadcasts have no other effect.
            mThisDeviceChangedHandler.handle(context, intent);
        }
    }
    private  class PeersChangedHandler extends IntentHandler {
        @Override
        public void handle(Context context, Intent intent) {
            mPeersChangedHandler.handle(context, intent);
        }
    }

}
