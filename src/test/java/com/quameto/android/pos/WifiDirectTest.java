/*
 * Checks the Wi-Fi Direct migration screens with PeerPhone objects, loaded from JSON files, acting
 * as phones in range. HostP2p replaces Robolectric's WifiP2pManager shadow for this class:
 * discovery calls succeed at once, discoverServices replays each phone in IN_RANGE through the
 * saved DNS-SD listeners, and connect makes the matching phone join the app's socket on the local
 * host at WifiController.SERVER_PORT. Tests fill IN_RANGE, sign in, announce Wi-Fi with wifiOn,
 * open the drawer's last row and pick phones. phonesOff closes every phone and empties the static
 * IN_RANGE after each test.
 */
package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.activity.CopyWifiDirectActivity;
import com.quameto.android.pos.activity.DrawerActivity;
import com.quameto.android.pos.activity.FindWifiDeviceActivity;
import com.quameto.android.pos.controller.WifiController;
import com.quameto.android.pos.service.WifiDirectService;
import com.quameto.android.pos.service.data.WifiDirectErrorEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import stubs.PeerPhone;

/** A phone's data moved to another phone over Wi-Fi Direct, with stand-in phones in range. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectTest.HostP2p.class)
public class WifiDirectTest {

    /**
     * The phones and the app run in the same process, so joins go to the local host.
     */
    private static final String HOST = "127.0.0.1";

    /**
     * The host's Wi-Fi P2P: Robolectric's shadow, plus the peer and DNS-SD discovery it leaves out,
     * answered by the stand-in phones in range; a connection makes the phone join the app's socket.
     */
    @Implements(WifiP2pManager.class)
    public static class HostP2p extends ShadowWifiP2pManager {
        /**
         * Static because Robolectric creates the shadow itself and tests reach it only through the
         * class; phones are reported in list order.
         */
        static final List<PeerPhone> IN_RANGE = new ArrayList<>();
        /**
         * Saved by setDnsSdResponseListeners and used by discoverServices, so the app must set
         * them before it discovers services.
         */
        private WifiP2pManager.DnsSdServiceResponseListener services;
        private WifiP2pManager.DnsSdTxtRecordListener records;

        @Implementation
        protected void discoverPeers(Channel c, ActionListener listener) {
            // Succeeds without reporting peers, because phones are reported only through service
            // discovery.
            listener.onSuccess();
        }

        @Implementation
        protected void addLocalService(Channel c, WifiP2pServiceInfo info, ActionListener listener) {
            listener.onSuccess();
        }

        @Implementation
        protected void removeLocalService(Channel c, WifiP2pServiceInfo info, ActionListener listener) {
            listener.onSuccess();
        }

        @Implementation
        protected void setDnsSdResponseListeners(Channel c, WifiP2pManager.DnsSdServiceResponseListener services,
                WifiP2pManager.DnsSdTxtRecordListener records) {
            this.services = services;
            this.records = records;
        }

        @Implementation
        protected void addServiceRequest(Channel c, WifiP2pServiceRequest request, ActionListener listener) {
            listener.onSuccess();
        }

        @Implementation
        protected void discoverServices(Channel c, ActionListener listener) {
            listener.onSuccess();
            // For each phone, its TXT record is reported before its service, under the same device
            // built from the phone's MAC and name.
            for (PeerPhone phone : IN_RANGE) {
                WifiP2pDevice device = new WifiP2pDevice();
                device.deviceAddress = phone.mac();
                device.deviceName = phone.name();
                records.onDnsSdTxtRecordAvailable(PeerPhone.INSTANCE + "." + PeerPhone.REGISTRATION_TYPE,
                        phone.txtRecord(), device);
                services.onDnsSdServiceAvailable(PeerPhone.INSTANCE, PeerPhone.REGISTRATION_TYPE, device);
            }
        }

        @Implementation
        @Override
        protected void connect(Channel c, WifiP2pConfig config, ActionListener listener) {
            // The shadow's own connect handling runs first, and only then does the phone whose MAC
            // matches open its socket to the app.
            super.connect(c, config, listener);
            for (PeerPhone phone : IN_RANGE) {
                if (phone.mac().equals(config.deviceAddress)) {
                    try {
                        phone.join(HOST, WifiController.SERVER_PORT);
                    } catch (IOException e) {
                        // Wrapped because the overridden method cannot declare IOException.
                        throw new UncheckedIOException(e);
                    }
                }
            }
        }
    }

    private final List<PeerPhone> phones = new ArrayList<>();

    @After
    public void phonesOff() {
        // Runs after each test, even a failed one, so no socket or listed phone carries over.
        for (PeerPhone phone : phones) {
            phone.close();
        }
        HostP2p.IN_RANGE.clear();
    }

    @Test
    public void twoPhonesFoundAsSourceAndTargetStartTheMigration() throws Exception {
        PeerPhone source = phone("peer-a.json");
        PeerPhone target = phone("peer-b.json");
        // The source is added first, so it is reported first during discovery.
        HostP2p.IN_RANGE.add(source);
        HostP2p.IN_RANGE.add(target);
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        // Announces network and Wi-Fi P2P as up before the screen is opened.
        wifiOn();
        openWifiRow(drawer);

        drawer.findViewById(R.id.select_source_textView).performClick();
        FindWifiDeviceActivity find = AppDriver.next(drawer, FindWifiDeviceActivity.class);
        // Both phones are in range, so the source list must show two before one is picked.
        pick(find, source, 2);
        AppDriver.returnTo(drawer, find);
        TextView sourceMac = drawer.findViewById(R.id.source_mac_value);
        // The MAC appears only once the source has joined the socket and reported itself.
        AppDriver.waitFor("the source connected", () -> source.mac().equals(sourceMac.getText().toString()));
        assertEquals("M-20", text(drawer, R.id.source_model_value));

        drawer.findViewById(R.id.select_target_textView).performClick();
        FindWifiDeviceActivity findTarget = AppDriver.next(drawer, FindWifiDeviceActivity.class);
        // The target list must show exactly one phone, and pick checks that it is the target.
        pick(findTarget, target, 1);
        AppDriver.returnTo(drawer, findTarget);
        View start = drawer.findViewById(R.id.select_button);
        // Start enables only once the target has connected too.
        AppDriver.waitFor("the target connected", start::isEnabled);
        assertEquals(target.name(), text(drawer, R.id.tier_target_label_textView));

        start.performClick();
        CopyWifiDirectActivity copy = AppDriver.next(drawer, CopyWifiDirectActivity.class);
        // Waits until the counts sent by the source reach the screen.
        AppDriver.waitFor("the source's counts", () -> text(copy, R.id.value_video).length() > 0);
        assertEquals(copy.getString(R.string.contacts_value, "3"), text(copy, R.id.value_contacts));
        assertEquals(copy.getString(R.string.sms_value, "2"), text(copy, R.id.value_sms));
        // The sizes are shown formatted with their unit.
        assertEquals("5 MB", text(copy, R.id.value_photo));
        assertEquals("1.5 GB", text(copy, R.id.value_video));

        // Only contacts and SMS are ticked, so exactly those two kinds should reach the target.
        copy.findViewById(R.id.checkbox_contacts).performClick();
        copy.findViewById(R.id.checkbox_sms).performClick();
        copy.findViewById(R.id.select_button).performClick();
        AppDriver.waitFor("the source's contacts and messages on the target",
                () -> target.received().containsKey("CONTACT") && target.received().containsKey("SMS"));
        assertEquals(3, (int) target.received().get("CONTACT"));
        assertEquals(2, (int) target.received().get("SMS"));
        // Two keys prove nothing else was sent to the target.
        assertEquals(2, target.received().size());
        assertEquals(copy.getString(R.string.starting_migration), text(copy, R.id.progressTitle));
    }

    @Test
    public void aPhoneWritingAnotherMessageFormatIsReportedAsBadFormat() throws Exception {
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        openWifiRow(drawer);
        // This phone joins directly, without discovery or connect, and writes a message format the
        // app rejects.
        phone("peer-c.json").join(HOST, WifiController.SERVER_PORT);
        AppDriver.waitFor("the error shown", () -> drawer.findViewById(R.id.error_div).getVisibility() == View.VISIBLE);
        // The processing error is shown as the title's hint, not its text.
        assertEquals(drawer.getString(R.string.processing_error),
                String.valueOf(((TextView) drawer.findViewById(R.id.error_title)).getHint()));
        // The error is posted sticky, so it can be read after the event was posted.
        assertEquals("BAD_FORMAT", WifiDirectService.getEventBus().getStickyEvent(WifiDirectErrorEvent.class).getMsg());
    }

    private PeerPhone phone(String file) throws IOException {
        PeerPhone phone = new PeerPhone(file);
        phones.add(phone);
        return phone;
    }

    /** The host's network and Wi-Fi P2P come up, as Android announces them. */
    private static void wifiOn() {
        // Both broadcasts are sticky and each is followed by idling the main looper, so the
        // connectivity change is handled before Wi-Fi P2P is announced enabled.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer's Wi-Fi Direct row, its last. */
    private static void openWifiRow(DrawerActivity drawer) {
        RecyclerView rows = drawer.findViewById(R.id.drawerListActions);
        // The Wi-Fi row is the last, so the list scrolls to it first; its view holder exists only
        // after layout.
        int last = rows.getAdapter().getItemCount() - 1;
        rows.scrollToPosition(last);
        RecyclerView.ViewHolder[] row = new RecyclerView.ViewHolder[1];
        AppDriver.waitFor("the Wi-Fi Direct row", () -> (row[0] = rows.findViewHolderForAdapterPosition(last)) != null);
        // Confirms by its label that the last row is the Wi-Fi row before clicking it.
        assertEquals(drawer.getString(R.string.drawer_wifi), text(row[0].itemView, R.id.item_name));
        row[0].itemView.performClick();
        AppDriver.waitFor("the Wi-Fi Direct screen", () -> drawer.findViewById(R.id.select_source_textView) != null);
    }

    /** Waits for the phones found (listed) and picks one. */
    private static void pick(FindWifiDeviceActivity find, PeerPhone phone, int listed) {
        ListView list = find.findViewById(R.id.listView);
        // Waits for the exact count, so a partly filled list is not searched.
        AppDriver.waitFor(listed + " phones listed", () -> list.getAdapter().getCount() == listed);
        int position = -1;
        for (int i = 0; i < listed; i++) {
            if (((WifiP2pDevice) list.getAdapter().getItem(i)).deviceAddress.equals(phone.mac())) {
                position = i;
            }
        }
        // Fails with the phone's name if its MAC is not in the list.
        assertTrue(phone.name() + " listed", position >= 0);
        // A null view is passed, so the list's click listener must not depend on it.
        list.performItemClick(null, position, position);
        find.findViewById(R.id.select_button).performClick();
    }

    private static String text(android.app.Activity activity, int id) {
        // Reads from the window's decor view, so any view in the activity can be found.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
