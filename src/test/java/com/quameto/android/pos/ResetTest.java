/*
 * Robolectric tests of the reset and store-demo screens against the stub ResetJob on the relay and
 * the stub PosServer. open signs in, attaches a box, clicks a drawer row by position and waits for
 * a given layout to show. position, pick, positive and showing then drive the device picker and
 * the MaterialDialog prompts. The tests check what the box records per operation and per phone,
 * and the report mail subject. They also check that a cancel reaches both box and server, that one
 * box shows only the disabled reset layout, and that only demo units can be picked for the demo
 * reset.
 */
package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quameto.android.pos.activity.DrawerActivity;
import com.quameto.android.pos.activity.IOSDemoDeviceActivity;
import com.quameto.android.pos.activity.ResetDeviceActivity;
import com.quameto.android.pos.activity.SelectIOSDemoDeviceActivity;
import com.quameto.android.pos.activity.SelectResetDeviceActivity;
import com.quameto.android.pos.model.iosdemo.IOSDemoDevice;
import com.quameto.android.pos.model.reset.ResetDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.PosServer;
import stubs.ResetJob;

/** Factory reset of a phone on the box; reset of an Apple store-demo unit. */
@RunWith(RobolectricTestRunner.class)
public class ResetTest {

    /**
     * These are device ids as the pickers list them and as ResetJob keys them. GALAXY and PIXEL
     * take the two reset paths, and the other two are the non-demo and demo units.
     */
    private static final String GALAXY = "ADB@R58N2041KQX";
    private static final String PIXEL = "ADB@0B171JEC205";
    private static final String IPHONE_RETAIL = "APPLE@00008101-001A2B3C4D5E601E";
    private static final String IPHONE_DEMO = "APPLE@00008110-0009A1B2C3D4E02E";

    @Test
    public void resetsAnAndroidPhoneAndShowsItsOperationId() throws Exception {
        // Row 2 is the reset entry, and reset_connected is the layout that must show.
        DrawerActivity drawer = open("100200", "4321", 2, R.id.reset_connected);
        drawer.findViewById(R.id.select_source_textView).performClick();
        SelectResetDeviceActivity select = AppDriver.next(drawer, SelectResetDeviceActivity.class);
        // The id getter is passed in so that the same position helper serves both ResetDevice and
        // IOSDemoDevice lists.
        pick(drawer, select, position(select, GALAXY, d -> ((ResetDevice) d).getId()));
        TextView model = drawer.findViewById(R.id.source_model_value);
        AppDriver.waitFor("the phone's details", () -> "SM-A525F".equals(model.getText().toString()));

        // Not encrypted: full or fast clean is offered; full, then the confirmation.
        drawer.findViewById(R.id.select_button).performClick();
        // Both prompts are matched by their text formatted with the model, not by the order the
        // dialogs come in.
        positive(drawer.getString(R.string.reset_encryption_message, "SM-A525F"));
        positive(drawer.getString(R.string.reset_confirmation_message, "SM-A525F"));
        // Accepting the confirmation starts ResetDeviceActivity, which is taken as the next
        // activity from the drawer.
        ResetDeviceActivity reset = AppDriver.next(drawer, ResetDeviceActivity.class);

        // The box asks for the phone's account to be removed; the person at the phone does it.
        String accounts = drawer.getString(R.string.text_screenDeleteAccountsInstructions);
        // showing looks only at the latest dialog, so the prompt must be the most recent one.
        AppDriver.waitFor("the delete-accounts prompt", () -> showing(accounts));
        ResetJob job = AppDriver.relay.job(ResetJob.class);
        // The phone record comes from the job by box number and device id, and its account list is
        // set empty here.
        ResetJob.Phone phone = job.phone("100200", GALAXY);
        phone.accounts = new ArrayList<>();
        // The enabled cancel button is the signal the test waits for before reading the operation.
        AppDriver.waitFor("Cancel on once the wipe runs", () -> reset.findViewById(R.id.reset_cancel_button).isEnabled());

        TextView id = reset.findViewById(R.id.reset_operation_id_value);
        // The operation id shown on screen is the key into job.operations.
        AppDriver.waitFor("the operation id", () -> id.getText().length() > 0);
        ResetJob.Operation operation = job.operations.get(id.getText().toString());
        assertEquals(GALAXY, operation.phone);
        // After the wipe, the operation is done and the phone is wiped with the full erase, no
        // apps and 0 MB of data.
        assertEquals("done", operation.state);
        assertEquals("wiped", phone.state);
        assertEquals("full", phone.erase);
        assertTrue(phone.apps.isEmpty());
        assertEquals(0, phone.data_mb);
        // The work batch selected in the app must reach the operation on the box. It is polled
        // because it can arrive after the wipe state.
        String app = ((POSApplication) reset.getApplication()).getSelectedWork_Batch();
        AppDriver.waitFor("the work batch on the box", () -> app.equals(operation.workBatch));
        // The SIM and SD notices must both be in the text of the latest dialog, which is then
        // dismissed.
        assertTrue(showing(reset.getString(R.string.frElConnectedSIM)));
        assertTrue(showing(reset.getString(R.string.frElConnectedSD)));
        ShadowDialog.getLatestDialog().dismiss();

        // A note and the report email.
        shadowOf(reset).clickMenuItem(R.id.action_add_notes);
        MaterialDialog notes = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) notes.getCustomView().findViewById(R.id.edit_text)).setText("Screen cracked");
        notes.getActionButton(DialogAction.POSITIVE).performClick();
        // The note must appear in the operation's notes on the box.
        AppDriver.waitFor("the note on the box", () -> operation.notes.contains("Screen cracked"));
        shadowOf(reset).clickMenuItem(R.id.action_send_report_email);
        AppDriver.waitFor("the email dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog email = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every EditText in the mail dialog gets the same address.
        for (EditText field : editTexts(email.getWindow().getDecorView(), new ArrayList<>())) {
            field.setText("boss@shop.example");
        }
        email.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the report mailed", () -> {
            for (PosServer.Mail mail : AppDriver.pos.getMails()) {
                // Only the subject is matched here, as "Report: reset " followed by the operation
                // code.
                if (mail.subject.equals("Report: reset " + operation.code)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void cancellingAtTheHelperAppPromptStopsTheBox() throws Exception {
        DrawerActivity drawer = open("100200", "4321", 2, R.id.reset_connected);
        drawer.findViewById(R.id.select_source_textView).performClick();
        SelectResetDeviceActivity select = AppDriver.next(drawer, SelectResetDeviceActivity.class);
        pick(drawer, select, position(select, PIXEL, d -> ((ResetDevice) d).getId()));
        // Here readiness is judged by the enabled select button instead of by a model string.
        AppDriver.waitFor("the phone's details", () -> drawer.findViewById(R.id.select_button).isEnabled());
        // Encrypted: no clean choice, straight to the confirmation.
        drawer.findViewById(R.id.select_button).performClick();
        positive(drawer.getString(R.string.reset_confirmation_message, "Pixel 6"));
        ResetDeviceActivity reset = AppDriver.next(drawer, ResetDeviceActivity.class);

        // The helper app prompt is found by its body text.
        String install = drawer.getString(R.string.fr_installSonAppBody);
        AppDriver.waitFor("the helper app prompt", () -> showing(install));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmation dialog show before it is read as the latest.
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation's message must equal cancel_reset_back_message exactly.
        assertEquals(drawer.getString(R.string.cancel_reset_back_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ResetJob job = AppDriver.relay.job(ResetJob.class);
        // Any operation on PIXEL in the cancelled state ends the wait.
        AppDriver.waitFor("the reset stopped on the box", () -> job.operations.values().stream()
                .anyMatch(o -> o.phone.equals(PIXEL) && o.state.equals("cancelled")));
        assertTrue(reset.isFinishing());
        // After the cancel the phone stays in use and keeps its single app.
        assertEquals("in use", job.phone("100200", PIXEL).state);
        assertEquals(1, job.phone("100200", PIXEL).apps.size());
        // The cancel reached the server too: the operation's code is given back.
        String code = job.operations.values().stream().filter(o -> o.phone.equals(PIXEL) && o.state.equals("cancelled"))
                .findFirst().get().code;
        // The server must list cancelResetDevice among the operations for that code, and refunded
        // must report true for it.
        AppDriver.waitFor("the cancel on the server", () -> AppDriver.pos.operations(code).contains("cancelResetDevice"));
        assertTrue(AppDriver.pos.refunded(code));
    }

    @Test
    public void aBoxBelow1_0_R040ShowsResetDisabled() throws Exception {
        // On this box, row 2 shows resetdisabled_disconnected and reset_connected is GONE.
        DrawerActivity drawer = open("100600", "9753", 2, R.id.resetdisabled_disconnected);
        assertEquals(View.GONE, drawer.findViewById(R.id.reset_connected).getVisibility());
    }

    @Test
    public void onlyDemoModelNumbersCanBePickedForTheDemoReset() throws Exception {
        // Row 7 with iosdemo_connected opens the demo reset screen.
        DrawerActivity drawer = open("100200", "4321", 7, R.id.iosdemo_connected);
        drawer.findViewById(R.id.select_source_textView).performClick();
        SelectIOSDemoDeviceActivity select = AppDriver.next(drawer, SelectIOSDemoDeviceActivity.class);
        ListView list = select.findViewById(R.id.listView);
        int retail = position(select, IPHONE_RETAIL, d -> ((IOSDemoDevice) d).getId());
        // The row view built for the non-demo unit must be disabled and show notdemo_device.
        View row = list.getAdapter().getView(retail, null, list);
        assertFalse(row.isEnabled());
        assertEquals(View.VISIBLE, row.findViewById(R.id.notdemo_device).getVisibility());
        // Clicking that row anyway must leave the select button disabled.
        list.performItemClick(row, retail, retail);
        assertFalse(select.findViewById(R.id.select_button).isEnabled());

        // The demo unit ("3…") can be picked and reset.
        pick(drawer, select, position(select, IPHONE_DEMO, d -> ((IOSDemoDevice) d).getId()));
        AppDriver.waitFor("the demo unit's details", () -> drawer.findViewById(R.id.select_button).isEnabled());
        drawer.findViewById(R.id.select_button).performClick();
        // The confirmation is matched with the unit's model formatted into its message.
        positive(drawer.getString(R.string.iosdemo_confirmation_message, "iPhone 13"));
        IOSDemoDeviceActivity demo = AppDriver.next(drawer, IOSDemoDeviceActivity.class);
        AppDriver.waitFor("Cancel on once the demo runs", () -> demo.findViewById(R.id.iosdemo_cancel_button).isEnabled());
        TextView id = demo.findViewById(R.id.iosdemo_operation_id_value);
        AppDriver.waitFor("the operation id", () -> id.getText().length() > 0);
        ResetJob job = AppDriver.relay.job(ResetJob.class);
        // The operation shown belongs to the demo unit, and that phone's state on the box is demo.
        assertEquals(IPHONE_DEMO, job.operations.get(id.getText().toString()).phone);
        assertEquals("demo", job.phone("100200", IPHONE_DEMO).state);
    }

    /** Signs in as ana, attaches the box and opens the drawer row until its layout shows. */
    private static DrawerActivity open(String box, String pin, int row, int layout) throws Exception {
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        AppDriver.attachBox(drawer, box, pin);
        RecyclerView rows = drawer.findViewById(R.id.drawerListActions);
        rows.scrollToPosition(row);
        // The caller chooses the row and the layout: 2 with reset_connected or
        // resetdisabled_disconnected, and 7 with iosdemo_connected.
        AppDriver.waitFor("drawer row " + row, () -> rows.findViewHolderForAdapterPosition(row) != null);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The layout must exist and be VISIBLE. A GONE view found by id does not end the wait.
        AppDriver.waitFor("the screen of row " + row, () -> drawer.findViewById(layout) != null
                && drawer.findViewById(layout).getVisibility() == View.VISIBLE);
        return drawer;
    }

    /** The list position of the device with that id, once the box has listed it. */
    private static int position(Activity select, String id, java.util.function.Function<Object, String> idOf) {
        ListView list = select.findViewById(R.id.listView);
        // The index stays -1 until the id is listed. If the id appears more than once, the last
        // index wins.
        int[] position = {-1};
        AppDriver.waitFor(id + " listed", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (id.equals(idOf.apply(list.getAdapter().getItem(i)))) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        return position[0];
    }

    /** Picks the row in the device list and returns to the drawer with it. */
    private static void pick(DrawerActivity drawer, Activity select, int position) {
        ListView list = select.findViewById(R.id.listView);
        // Selects the row through an adapter-built view. The select button must then finish the
        // picker.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        select.findViewById(R.id.select_button).performClick();
        assertTrue(select.isFinishing());
        // The drawer gets the finished picker back through AppDriver.returnTo.
        AppDriver.returnTo(drawer, select);
    }

    /** Accepts the showing dialog with that text. */
    private static void positive(String content) {
        // Waiting for the text first makes sure the click below goes to the intended dialog, which
        // must be a MaterialDialog.
        AppDriver.waitFor("the dialog " + content, () -> showing(content));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Whether the latest dialog is showing and says that text. */
    private static boolean showing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog opened yet the latest is null, and that counts as not showing.
        return dialog != null && dialog.isShowing() && says(dialog.getWindow().getDecorView(), text);
    }

    private static boolean says(View view, String text) {
        // Matching is by contains, so a longer formatted message holding the text still counts,
        // unlike the exact match used in IdentificationTest.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (says(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<EditText> editTexts(View view, List<EditText> found) {
        // Collects EditTexts depth-first into the given list; an EditText's own children are not
        // searched.
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static void idle() {
        // Moves the paused main looper 200 ms ahead and runs whatever falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
