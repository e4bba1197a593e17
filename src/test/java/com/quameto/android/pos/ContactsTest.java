/*
 * Walks the Bluetooth contacts flow under Robolectric: sign in, pick the customer's phone from a
 * simulated discovery, pull its phone book, turn it into a code, send that code by SMS and mail,
 * then list the codes sold. pullPhoneBook and generate form the shared path, and the tests call
 * them in that order; destination, type, collectEditTexts, dialog and send work the send dialogs,
 * which live as DialogFragments found by tag. The server side is read through AppDriver.pos, whose
 * recorded SMS, mails and code values the assertions compare with what the screens show. The
 * system property pos.pbap.vcf selects the phone book file for one test and is cleared after every
 * test.
 */
package com.quameto.android.pos;

import static com.quameto.android.pos.AppDriver.pos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quameto.android.pos.activity.DrawerActivity;
import com.quameto.android.pos.activity.GenerateCodeActivity;
import com.quameto.android.pos.activity.SelectDeviceActivity;
import com.quameto.android.pos.activity.ShowCodesActivity;
import com.quameto.android.pos.webservice.model.Code;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** A customer's contacts pulled over Bluetooth become a download code; the codes sold. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @After
    public void defaultPhoneBook() {
        // Runs after each test so a phone book file chosen by one test does not carry over to the
        // next; clearing a property that was never set has no effect.
        System.clearProperty("pos.pbap.vcf");
    }

    private static String text(View view) {
        // Casts the view, so it throws ClassCastException when handed a view that is not a
        // TextView.
        return ((TextView) view).getText().toString();
    }

    /**
     * From the start: signed in, Transfer (drawer row 0) picks the customer's phone, which Bluetooth
     * discovery finds nearby, and pulls its phone book.
     */
    private static DrawerActivity pullPhoneBook() throws Exception {
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        // The permissions are granted on the application before the picker opens, so the flow's
        // permission checks for Bluetooth and location pass without a prompt.
        shadowOf(drawer.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location is switched on as well, since the GPS provider is set enabled on the shadow
        // LocationManager.
        shadowOf((LocationManager) drawer.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        drawer.findViewById(R.id.select_button).performClick();
        SelectDeviceActivity select = AppDriver.next(drawer, SelectDeviceActivity.class);
        // A device with a fixed address and a name is built and announced with an ACTION_FOUND
        // broadcast, the same intent the picker receives during discovery.
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(phone).setName("Customer phone");
        select.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        ListView devices = select.findViewById(R.id.listView);
        AppDriver.waitFor("the phone found", () -> devices.getChildCount() > 0);
        // Clicks the first row at position 0 with id 0; the select button is enabled only once a
        // device is chosen, which the next line checks.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        assertTrue(select.findViewById(R.id.select_button).isEnabled());
        select.findViewById(R.id.select_button).performClick();
        // The picker finishes on select, and returnTo brings the drawer back, after which the
        // source label shows the chosen device's name.
        assertTrue(select.isFinishing());
        AppDriver.returnTo(drawer, select);
        assertEquals("Customer phone", text(drawer.findViewById(R.id.source_textView)));
        // Starts the pull and returns at once; generate is the step that waits for the pull to
        // finish.
        drawer.findViewById(R.id.transfer_button).performClick();
        return drawer;
    }

    /** The pulled phone book made into a code, as Generate does; returns once it is activated. */
    private static GenerateCodeActivity generate(DrawerActivity drawer) {
        View generate = drawer.findViewById(R.id.generate_button);
        // The generate button only becomes visible once the pull has completed, so its visibility
        // is what the test waits on.
        AppDriver.waitFor("the phone book pulled", () -> generate.getVisibility() == View.VISIBLE);
        generate.performClick();
        GenerateCodeActivity code = AppDriver.next(drawer, GenerateCodeActivity.class);
        View shown = code.findViewById(R.id.code_pin_linearLayout);
        // The code and PIN layout is shown once the code is activated, which is the point at which
        // this helper returns.
        AppDriver.waitFor("the code activated", () -> shown.getVisibility() == View.VISIBLE);
        return code;
    }

    /**
     * Fragment tag under which the SMS destination dialog is added.
     */
    private static final String SMS_DIALOG = "TAG_CODE_SMS_DESTINATION_DIALOG";

    /** Picks a send action of the code and types the destination and its confirmation. */
    private static EditText[] destination(GenerateCodeActivity code, int action, String tag, String value, String confirmation) {
        // clickMenuItem fires the action on the activity; the dialog arrives as a fragment, so the
        // wait polls the fragment manager for its tag.
        shadowOf(code).clickMenuItem(action);
        AppDriver.waitFor("the destination dialog", () -> code.getFragmentManager().findFragmentByTag(tag) != null);
        List<EditText> fields = new ArrayList<>();
        // Fields are collected depth first in child order, so the first is the destination and the
        // second its confirmation; the dialog must hold at least two.
        collectEditTexts(dialog(code, tag).getWindow().getDecorView(), fields);
        type(fields.get(0), value);
        type(fields.get(1), confirmation);
        // All fields are returned so a caller can act on them later, as the mismatch test does
        // with the confirmation field.
        return fields.toArray(new EditText[0]);
    }

    /** Types the text key by key, so the field's formatter runs as it does for a person. */
    private static void type(EditText field, String text) {
        // Cleared first so the typed text replaces anything left in the field rather than being
        // added to it.
        field.setText("");
        for (char key : text.toCharArray()) {
            // One append per character triggers the field's text watcher once per key:
            // "+16502530000" goes in as twelve appends.
            field.append(String.valueOf(key));
        }
    }

    /**
     * Walks the view tree depth first, adding each EditText in child order and skipping every
     * other kind of view.
     */
    private static void collectEditTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEditTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static AlertDialog dialog(GenerateCodeActivity code, String tag) {
        // Assumes the fragment for the tag exists and builds an AlertDialog; with no such fragment
        // the cast target is null and the call throws.
        return (AlertDialog) ((DialogFragment) code.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void send(GenerateCodeActivity code, String tag) {
        // Presses the positive button, then waits until the fragment is removed, which is how an
        // accepted destination shows up.
        dialog(code, tag).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the dialog closed", () -> code.getFragmentManager().findFragmentByTag(tag) == null);
    }

    @Test
    public void phoneBookBecomesAnActivatedCodeSentBySmsAndListedWithTheCodesSold() throws Exception {
        DrawerActivity drawer = pullPhoneBook();
        GenerateCodeActivity code = generate(drawer);
        // 7 contacts in stubs/data/phonebook.vcf; ana's smallest tier holds up to 100
        assertEquals(drawer.getString(R.string.label_transfer_done, 7), text(drawer.findViewById(R.id.transfer_state_textView)));
        // The tier label reads "S" for this phone book.
        assertEquals("S", text(drawer.findViewById(R.id.tier_label_textView)));
        String value = text(code.findViewById(R.id.code_textView));
        String pin = text(code.findViewById(R.id.pin_textView));
        // The code shown on screen must be one of the values the server holds for ana.
        assertTrue(pos.getCodeValues("ana").contains(value));
        // Only non-emptiness is checked for the PIN and expiry, since their exact values are not
        // fixed in advance.
        assertFalse(pin.isEmpty());
        assertFalse(text(code.findViewById(R.id.expires_textView)).isEmpty());

        destination(code, R.id.action_send_code_sms, SMS_DIALOG, "+34600111222", "+34600111222");
        send(code, SMS_DIALOG);
        // The SMS to this number must carry both the code value and its PIN.
        AppDriver.waitFor("the SMS recorded", () -> pos.getSms().stream().anyMatch(sms ->
                sms.to.equals("+34600111222") && sms.text.contains(value) && sms.text.contains(pin)));
        // The phone formatter writes a US number with hyphens; it goes out as digits.
        destination(code, R.id.action_send_code_sms, SMS_DIALOG, "+16502530000", "+16502530000");
        send(code, SMS_DIALOG);
        // Only the recipient is checked here: the number typed with hyphens must arrive as the
        // plain digits.
        AppDriver.waitFor("the US SMS recorded", () -> pos.getSms().stream().anyMatch(sms -> sms.to.equals("+16502530000")));
        destination(code, R.id.action_send_contacts_email, "TAG_CONTACTS_EMAIL_DESTINATION_DIALOG", "lucia@example.com", "lucia@example.com");
        send(code, "TAG_CONTACTS_EMAIL_DESTINATION_DIALOG");
        // The contacts mail must carry the code value and a vCard FN line from the pulled phone
        // book.
        AppDriver.waitFor("the contacts mailed", () -> pos.getMails().stream().anyMatch(mail ->
                mail.to.equals("lucia@example.com") && mail.body.contains(value) && mail.body.contains("FN:Elena Diaz")));

        // The codes sold are opened from the drawer's menu.
        shadowOf(drawer).clickMenuItem(R.id.action_generated_codes);
        ShowCodesActivity codes = AppDriver.next(drawer, ShowCodesActivity.class);
        ListView list = codes.findViewById(R.id.list_codes);
        // Waits for both adapter items and laid-out rows, because the PIN check below works on row
        // views.
        AppDriver.waitFor("the codes listed", () -> list.getCount() > 0 && list.getChildCount() > 0);
        HashSet<String> listed = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            listed.add(((Code) list.getItemAtPosition(i)).getValue());
        }
        // Compared as sets, so the order of the list and any repeated values do not matter.
        assertEquals(new HashSet<>(pos.getCodeValues("ana")), listed);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row.findViewById(R.id.code_value)).equals(value)) {
                // A row's PIN is INVISIBLE, keeping its space, until send_code_pin is tapped; it
                // then shows the same PIN as the generate screen.
                assertEquals(View.INVISIBLE, row.findViewById(R.id.code_pin).getVisibility());
                row.findViewById(R.id.send_code_pin).performClick();
                assertEquals(View.VISIBLE, row.findViewById(R.id.code_pin).getVisibility());
                assertEquals(pin, text(row.findViewById(R.id.code_pin)));
            }
        }
    }

    @Test
    public void smsNumberNotMatchingItsConfirmationIsRefused() throws Exception {
        GenerateCodeActivity code = generate(pullPhoneBook());
        // The count of SMS already recorded, so the end of the test can show that nothing new went
        // out.
        int sent = pos.getSms().size();
        EditText[] fields = destination(code, R.id.action_send_code_sms, SMS_DIALOG, "+34600111222", "+34600111333");
        AlertDialog dialog = dialog(code, SMS_DIALOG);
        // The two numbers differ in their last digits, and the positive button stays disabled
        // while they differ.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The send action from the keyboard on the confirmation field still runs the check, and
        // the mismatch error lands on the first field.
        fields[1].onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(code.getString(R.string.error_dont_match), String.valueOf(fields[0].getError()));
        AppDriver.waitFor("the dialog still open", dialog::isShowing);
        // The dialog stays open and the number of recorded SMS is unchanged.
        assertEquals(sent, pos.getSms().size());
    }

    @Test
    public void phoneWithNoContactsShowsNoContacts() throws Exception {
        // An empty temporary file becomes the phone book through the property; deleteOnExit
        // removes it when the JVM exits.
        File empty = File.createTempFile("phonebook", ".vcf");
        empty.deleteOnExit();
        System.setProperty("pos.pbap.vcf", empty.getPath());
        DrawerActivity drawer = pullPhoneBook();
        String noContacts = drawer.getString(R.string.no_contacts);
        // With no contacts the transfer state shows no_contacts instead of a count.
        AppDriver.waitFor("no contacts shown", () -> noContacts.equals(text(drawer.findViewById(R.id.transfer_state_textView))));
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.source_is_iphone).getVisibility());
        // The iPhone hint becomes visible and the generate button is GONE, so no code can be made
        // from an empty book.
        assertEquals(View.GONE, drawer.findViewById(R.id.generate_button).getVisibility());
    }
}
