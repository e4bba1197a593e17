/*
 * Drives the flow for adding a box from Settings through the app's screens under Robolectric, then
 * checks what the app and the relay hold afterwards. Both tests sign in through AppDriver and use
 * addScreen to open Settings, tap the add button and type a code and PIN; each test then presses
 * connect itself. The first follows a good PIN to the end: the activity result, the stored
 * code:pin entry, the relay's holder, the service's box string and the list row with its status.
 * The second shows that an empty PIN sends nothing and a wrong one is refused, with nothing
 * stored.
 */
package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quameto.android.pos.activity.AddKemykoBoxActivity;
import com.quameto.android.pos.activity.DrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

/** Manage boxes (drawer Settings) against the stand-in box relay. */
@RunWith(RobolectricTestRunner.class)
public class BoxesTest {

    /** Settings, add a box: the add screen with code and PIN typed. */
    private static AddKemykoBoxActivity addScreen(DrawerActivity drawer, String code, String pin) {
        // The add button exists only once the settings view is in place, so its presence is the
        // wait condition; clicking earlier would call performClick on a null view.
        drawer.showSettings();
        AppDriver.waitFor("the box list", () -> drawer.findViewById(R.id.addNewKemykoBoxButton) != null);
        drawer.findViewById(R.id.addNewKemykoBoxButton).performClick();
        // The add screen that the click started, fetched through AppDriver.next so the test can
        // work on that activity directly.
        AddKemykoBoxActivity add = AppDriver.next(drawer, AddKemykoBoxActivity.class);
        AppDriver.waitFor("the service bound", () -> true);
        ((EditText) add.findViewById(R.id.codeEditText)).setText(code);
        ((EditText) add.findViewById(R.id.pinEditText)).setText(pin);
        // Returns before pressing connect, so each test decides when the code and PIN go out.
        return add;
    }

    @Test
    public void addingABoxStoresItAndListsItConnected() throws Exception {
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        AddKemykoBoxActivity add = addScreen(drawer, "100200", "4321");
        add.findViewById(R.id.connectButton).performClick();
        // Waiting on isFinishing means the add screen closed itself after the connect attempt,
        // which the result code below confirms as a success.
        AppDriver.waitFor("the add screen closed", add::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The stored set must hold exactly one entry, built from the code and PIN joined by a
        // colon: 100200 and 4321 give "100200:4321".
        Set<String> stored = drawer.getSharedPreferences("KEMYKOBOX_AUTH", Context.MODE_PRIVATE)
                .getStringSet("KEMYKOBOX_LIST", null);
        assertEquals(Set.of("100200:4321"), stored);
        // The relay now records the signed-in user as the holder of box 100200.
        assertEquals("ana", AppDriver.relay.holder("100200"));
        assertEquals("BOX/1.1-R090", drawer.getService().getBox());

        // Back on the list, the next status round shows the box with its state.
        shadowOf(drawer).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        RecyclerView list = drawer.findViewById(R.id.kemykoboxlist);
        // The list fills on a later status round, so the test polls until exactly one row is laid
        // out before reading it.
        AppDriver.waitFor("the box listed", () -> list.getChildCount() == 1);
        assertEquals("100200", ((TextView) list.getChildAt(0).findViewById(R.id.code_text)).getText().toString());
        assertEquals(drawer.getString(R.string.connected_status),
                ((TextView) list.getChildAt(0).findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void aWrongPinIsRefusedAndAnEmptyOneSendsNothing() throws Exception {
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        AddKemykoBoxActivity add = addScreen(drawer, "100300", "");
        add.findViewById(R.id.connectButton).performClick();
        // With an empty PIN, connect sends nothing: the service has no current code and the
        // flipper stays on its first child.
        assertNull(drawer.getService().getCurrent_code());
        assertEquals(0, ((ViewFlipper) add.findViewById(R.id.viewSwitcher1)).getDisplayedChild());

        ((EditText) add.findViewById(R.id.pinEditText)).setText("0000");
        // A PIN the relay rejects comes back as a dialog; the wait holds until the latest dialog
        // is a MaterialDialog that is showing.
        add.findViewById(R.id.connectButton).performClick();
        AppDriver.waitFor("the refusal shown", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(drawer.getString(R.string.forbidden_error),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        // After the refusal the add screen stays open and the service stays disconnected.
        assertFalse(add.isFinishing());
        assertFalse(drawer.getService().isConnected());
        assertNull(AppDriver.relay.holder("100300"));
        // Set.of() as the default means a missing key counts as an empty list, so the check holds
        // whether or not the key was ever written.
        assertTrue(drawer.getSharedPreferences("KEMYKOBOX_AUTH", Context.MODE_PRIVATE)
                .getStringSet("KEMYKOBOX_LIST", Set.of()).isEmpty());
    }
}
