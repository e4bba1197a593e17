/*
 * Robolectric tests of the identification screen against stubs. IdentificationJob on the relay
 * records what the box saved or cancelled per device id, and PosServer lists the mails sent.
 * openIdentification signs in, attaches a box with its PIN and clicks drawer row 3. pick chooses a
 * device in SelectIdentificationDeviceActivity and passes the finished picker's result to the
 * drawer itself through receiveResult. The first test checks the shown details, the apps dialog, a
 * saved note and attribute, and the mailed report. The second cancels at the helper app prompt and
 * checks that the cancel reached the box.
 */
package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quameto.android.pos.activity.DrawerActivity;
import com.quameto.android.pos.activity.SelectIdentificationDeviceActivity;
import com.quameto.android.pos.model.identification.IdentificationDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.IdentificationJob;
import stubs.PosServer;

/** Identify a phone on the box, save its note and attributes, mail the report. */
@RunWith(RobolectricTestRunner.class)
public class IdentificationTest {

    /**
     * The same id string finds the row in the picker list and keys the entry the job saves.
     */
    private static final String GALAXY = "ADB@R58M40ABCDE";

    @Test
    public void identifiesAPhoneSavesItsNoteAndMailsTheReport() throws Exception {
        DrawerActivity drawer = openIdentification("100200", "4321");
        pick(drawer, GALAXY);
        TextView model = drawer.findViewById(R.id.source_model_value);
        // The model field is filled after the box answers, so it is polled. The other fields are
        // read only once it holds the expected model.
        AppDriver.waitFor("the phone's details", () -> "SM-G973F".equals(model.getText().toString()));
        // The two IMEIs are shown joined by a comma with no space.
        assertEquals("356938035643809,356938035643817", text(drawer, R.id.source_imei_value));
        assertEquals("3", text(drawer, R.id.source_appcount_value));
        // isShown requires the view and all its ancestors to be visible, so these fields must be
        // on screen, not just filled.
        for (int id : new int[] {R.id.source_model_value, R.id.source_imei_value, R.id.source_appcount_value}) {
            assertTrue(drawer.findViewById(id).isShown());
        }
        assertEquals("128 GB", text(drawer, R.id.source_capacity_value));
        assertEquals("1", text(drawer, R.id.source_accounts_value));

        drawer.findViewById(R.id.source_appcount_list).performClick();
        // The apps list opens as a MaterialDialog, taken as the latest dialog Robolectric tracked.
        MaterialDialog apps = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView appRows = apps.getCustomView().findViewById(R.id.recycler_view_app);
        // The dialog's RecyclerView rows appear only after layout runs on the main looper, so each
        // check idles first.
        AppDriver.waitFor("the apps listed", () -> { idle(); return appRows.findViewHolderForAdapterPosition(0) != null; });
        assertEquals("WhatsApp", ((TextView) appRows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.app_name)).getText().toString());
        apps.dismiss();

        // Add notes: a note and the second grade.
        drawer.findViewById(R.id.add_notes).performClick();
        MaterialDialog notes = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView attrs = notes.getCustomView().findViewById(R.id.recycler_view_attr);
        AppDriver.waitFor("the attributes listed", () -> { idle(); return attrs.findViewHolderForAdapterPosition(0) != null; });
        ((Spinner) attrs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.attr_value)).setSelection(1);
        ((EditText) notes.getCustomView().findViewById(R.id.edit_text)).setText("Scratched back");
        // Runs pending main-looper work from the spinner selection and the text edit before the
        // positive button is pressed.
        idle();
        notes.getActionButton(DialogAction.POSITIVE).performClick();
        // The job keeps saved entries by device id, and the wait below looks for this device's
        // entry.
        IdentificationJob job = AppDriver.relay.job(IdentificationJob.class);
        AppDriver.waitFor("the note saved on the box", () -> job.saved.containsKey(GALAXY));
        assertEquals("Scratched back", job.saved.get(GALAXY).note);
        // Spinner position 1 of the Grade attribute is stored on the box as B.
        assertEquals("B", job.saved.get(GALAXY).attributes.get("Grade"));
        String saved = drawer.getString(R.string.label_data_saved);
        // shows needs a visible TextView whose whole text equals the label, so a message with
        // extra words around it does not count.
        AppDriver.waitFor("data saved shown", () -> { idle(); return shows(drawer.getWindow().getDecorView(), saved); });

        // The report from the toolbar.
        Toolbar toolbar = drawer.findViewById(R.id.toolbar);
        // The report action must be visible at this point, after a device was identified and its
        // note saved.
        assertTrue(toolbar.getMenu().findItem(R.id.action_send_report_info).isVisible());
        shadowOf(drawer).clickMenuItem(R.id.action_send_report_info);
        // The mail dialog is a framework AlertDialog, unlike the earlier MaterialDialogs. The
        // instanceof check keeps an older dialog that is still the latest from ending the wait.
        AppDriver.waitFor("the email dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog email = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every EditText in the dialog gets the same address, whatever fields the dialog has.
        for (EditText field : editTexts(email.getWindow().getDecorView(), new ArrayList<>())) {
            field.setText("boss@shop.example");
        }
        email.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The code the box stored with the saved entry must appear in the mail subject, as
        // "Report: info " followed by the code.
        String code = job.saved.get(GALAXY).code;
        AppDriver.waitFor("the report mailed", () -> {
            for (PosServer.Mail mail : AppDriver.pos.getMails()) {
                // A mail counts only when both the recipient and the exact subject match.
                if (mail.to.equals("boss@shop.example") && mail.subject.equals("Report: info " + code)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void cancellingTheHelperAppPromptReachesTheBox() throws Exception {
        // This test uses a different box and PIN from the first test.
        DrawerActivity drawer = openIdentification("100300", "8765");
        // The picker opened while the relay connection is down searches once it is back.
        AppDriver.dropRelay();
        pick(drawer, "ADB@9A271FFAZ00X");
        AppDriver.waitFor("the helper app prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button on the helper prompt leads to a second AlertDialog. Idling lets it
        // show before it is read as the latest dialog.
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation's message must equal the cancel_info_back_message string exactly.
        assertEquals(drawer.getString(R.string.cancel_info_back_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        IdentificationJob job = AppDriver.relay.job(IdentificationJob.class);
        // The job records the cancel under the device id.
        AppDriver.waitFor("the cancel on the box", () -> job.cancelled.contains("ADB@9A271FFAZ00X"));
        // After the cancel, the identification screen's source container is still visible.
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.source_container).getVisibility());
    }

    /** Signs in as ana, attaches the box and opens the drawer's identification row. */
    private static DrawerActivity openIdentification(String box, String pin) throws Exception {
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        AppDriver.attachBox(drawer, box, pin);
        RecyclerView rows = drawer.findViewById(R.id.drawerListActions);
        // Row 3 is reached by position, not by title. Scrolling first gives it a holder, and then
        // its itemView is clicked directly.
        rows.scrollToPosition(3);
        AppDriver.waitFor("drawer row 3", () -> { idle(); return rows.findViewHolderForAdapterPosition(3) != null; });
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The screen counts as open only when the picker text exists and identification_connected
        // is VISIBLE.
        AppDriver.waitFor("the identification screen", () -> drawer.findViewById(R.id.select_source_textView) != null
                && drawer.findViewById(R.id.identification_connected).getVisibility() == View.VISIBLE);
        return drawer;
    }

    /** Picks the phone in the device list and returns to the identification screen with it. */
    private static void pick(DrawerActivity drawer, String id) {
        drawer.findViewById(R.id.select_source_textView).performClick();
        SelectIdentificationDeviceActivity select = AppDriver.next(drawer, SelectIdentificationDeviceActivity.class);
        ListView list = select.findViewById(R.id.listView);
        // The index stays -1 until the id is listed. If the id appears more than once, the last
        // index wins.
        int[] position = {-1};
        AppDriver.waitFor(id + " listed", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (id.equals(((IdentificationDevice) list.getAdapter().getItem(i)).getId())) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], position[0]);
        select.findViewById(R.id.select_button).performClick();
        assertTrue(select.isFinishing());
        // The finished picker's result code and intent are delivered to the drawer against the
        // picker's own intent as the request.
        shadowOf(drawer).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle();
    }

    private static void idle() {
        // Moves the paused main looper 200 ms ahead and runs whatever falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares against the CharSequence, so styled text matches by its
        // characters alone.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects EditTexts depth-first into the given list and returns that list. An EditText's own
     * children are not searched.
     */
    private static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
