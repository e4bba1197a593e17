/*
 * Drives the used-phone testing flow end to end. The flow signs in, attaches a box through
 * AppDriver, opens drawer row 6, picks a phone in SelectTestingDeviceActivity, and lets
 * TestingDeviceActivity run until the gradings show. open, start and run must go in that order,
 * and answer replies to each dialog the run raises, as a person at the phone would. The box side
 * is the TestingJob on AppDriver.relay; its operations map, keyed by run code, records state,
 * results, params, notes and commands, which the tests compare with the screen. Spinner selection
 * is switched to real behaviour before each test and back after it.
 */
package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quameto.android.pos.activity.DrawerActivity;
import com.quameto.android.pos.activity.SelectTestingDeviceActivity;
import com.quameto.android.pos.activity.TestingDeviceActivity;
import com.quameto.android.pos.model.testing.TestingDevice;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.data.WebSocketError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import stubs.PosServer;
import stubs.TestingJob;

/** Test and grade a used phone on the box. */
@RunWith(RobolectricTestRunner.class)
public class TestingTest {

    /**
     * Ids of two phones the box lists; the assertions expect the first to read OK on proximity and
     * the second KO.
     */
    private static final String SOUND = "ADB@RF8M33XKLPJ";
    private static final String BROKEN_PROXIMITY = "ADB@ZY2243KQ7B";

    /** Spinners report a selection after layout, as on a device (the location rules rebind on each). */
    @Before
    public void realSpinnerSelection() {
        // Robolectric reads this when a spinner is laid out, so it must be set before any activity
        // is built.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinnerSelection() {
        // The property is JVM-wide, so it is cleared after each test to keep it out of other test
        // classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aPhoneWithAFailingUnitShowsItAndGradesBelowASoundOne() throws Exception {
        DrawerActivity drawer = open();
        // The relay hands out the job that answers testing requests, and its operations are what
        // the box recorded for each run.
        TestingJob job = AppDriver.relay.job(TestingJob.class);

        TestingDeviceActivity sound = run(drawer, SOUND);
        assertEquals("OK", text(sound, R.id.proximity_test_tag));
        // The box's record is looked up by the code the app holds in its state, since no view
        // shows it.
        TestingJob.Operation soundRun = job.operations.get(code(sound));
        assertEquals("graded", soundRun.state);
        assertEquals("USADO", soundRun.results.get("TEST_UNIT_ESTETICS"));
        // The charger count is 1 because answer ticks every accessory yes.
        assertEquals(Integer.valueOf(1), soundRun.accessories.get("charger"));
        assertTrue(soundRun.params.containsKey("workbatch.id") && soundRun.params.containsKey("finalclient.id"));
        // answer accepts the location dialog as offered, so this is the location it preselects.
        assertEquals("r1=L1A;r2=L2A1", soundRun.params.get("devicelocation"));
        // A rotation keeps the graded result and runs no second test.
        int operations = job.operations.size();
        // The operation count is taken before recreate rebuilds the activity as a configuration
        // change does, so a second test started on rebuild would raise it.
        TestingDeviceActivity rotated = AppDriver.recreate(sound);
        AppDriver.waitFor("the gradings again", () -> rotated.findViewById(R.id.testing_result).getVisibility() == View.VISIBLE);
        sound = rotated;
        assertEquals(operations, job.operations.size());

        // A note and the report email.
        shadowOf(sound).clickMenuItem(R.id.action_add_notes);
        // The notes dialog is the latest one shown, and its custom view holds the text field.
        MaterialDialog notes = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) notes.getCustomView().findViewById(R.id.edit_text)).setText("Back cover scratched");
        notes.getActionButton(DialogAction.POSITIVE).performClick();
        // The note reaches the box after a round trip, so the box's record is polled.
        AppDriver.waitFor("the note on the box", () -> soundRun.notes.contains("Back cover scratched"));
        shadowOf(sound).clickMenuItem(R.id.action_send_report_email);
        // The email dialog can appear after a server reply, so the test waits until an AlertDialog
        // is both the latest and showing.
        AppDriver.waitFor("the email dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog email = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every EditText found in the dialog gets the same address, whatever its layout ids.
        for (EditText field : views(email.getWindow().getDecorView(), EditText.class, new ArrayList<>())) {
            field.setText("boss@shop.example");
        }
        email.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the report mailed", () -> {
            for (PosServer.Mail mail : AppDriver.pos.getMails()) {
                // The subject carries the run's code, so a match ties the mail to this run rather
                // than to an earlier one.
                if (mail.subject.equals("Report: reset " + soundRun.code)) {
                    return true;
                }
            }
            return false;
        });
        sound.findViewById(R.id.testing_back_button).performClick();
        // Back on the drawer, the next run starts from the same testing row.
        AppDriver.returnTo(drawer, sound);

        // The same answers on a phone whose proximity sensor is broken.
        TestingDeviceActivity broken = run(drawer, BROKEN_PROXIMITY);
        // The same answers as before, so only the broken sensor can change the results.
        assertEquals("KO", text(broken, R.id.proximity_test_tag));
        TestingJob.Operation brokenRun = job.operations.get(code(broken));
        assertEquals("KO", brokenRun.results.get("TEST_UNIT_PROXIMITY"));
        // Both gradings must fall below the sound phone's, read from its screen kept from the
        // first run.
        assertTrue(Integer.parseInt(text(broken, R.id.grading_1_value)) < Integer.parseInt(text(sound, R.id.grading_1_value)));
        assertTrue(Integer.parseInt(text(broken, R.id.grading_2_value)) < Integer.parseInt(text(sound, R.id.grading_2_value)));
        // The second grading shown is the box's reware value for the run.
        assertEquals(brokenRun.reware, text(broken, R.id.grading_2_value));
    }

    @Test
    public void aTestingCodeThatIsNotNumericIsRefused() throws Exception {
        DrawerActivity drawer = open();
        TestingJob job = AppDriver.relay.job(TestingJob.class);
        // The job is shared through the relay, so its code generator is kept and restored in
        // finally.
        Supplier<String> codes = job.codes;
        Errors errors = new Errors();
        WebsocketService.getEventBus().register(errors);
        try {
            // Codes such as T-4821 are not numeric; the remainder keeps them under 100000 and
            // varies them between runs.
            job.codes = () -> "T-" + System.nanoTime() % 100000;
            TestingDeviceActivity testing = start(drawer, SOUND);
            // The service parses the box's code as a number (startTestingCallback) and reports the failure.
            AppDriver.waitFor("the code refused", () -> errors.messages.contains("errorexecution"));
            TestingJob.Operation operation = null;
            // The run under the non-numeric code is found by its T- prefix, and the last match
            // wins.
            for (TestingJob.Operation o : job.operations.values()) {
                if (o.code.startsWith("T-")) {
                    operation = o;
                }
            }
            // The app asked the box for nothing more under that code: no update, no device info.
            assertTrue(operation.commands.isEmpty());
            assertTrue(operation.params.isEmpty());
            // No phases show, yet cancel stays enabled, so the user can still leave the screen.
            assertEquals(View.GONE, testing.findViewById(R.id.testing_phases_inner).getVisibility());
            assertTrue(testing.findViewById(R.id.testing_cancel_button).isEnabled());

            // Leaving the screen cancels the run on the box.
            testing.onBackPressed();
            // Going back asks for confirmation, and accepting it sends the cancel to the box.
            AlertDialog cancel = (AlertDialog) ShadowDialog.getLatestDialog();
            cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestingJob.Operation refused = operation;
            AppDriver.waitFor("the run cancelled", () -> "cancelled".equals(refused.state));
        } finally {
            // Restored even when an assertion fails, so later tests get numeric codes and the bus
            // drops this receiver.
            job.codes = codes;
            WebsocketService.getEventBus().unregister(errors);
        }
    }

    /** Receives the service's errors. */
    public static class Errors {
        /**
         * A copy-on-write list, since the bus may add messages while the test is reading contains.
         */
        final List<String> messages = new CopyOnWriteArrayList<>();

        /**
         * Found by its method name by the event bus, which delivers each WebSocketError on the
         * main thread.
         */
        public void onEventMainThread(WebSocketError error) {
            messages.add(error.getMsg());
        }
    }

    /** Signs in as ana, attaches box 100200 (1.1-R090) and opens the testing row. */
    private static DrawerActivity open() throws Exception {
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        AppDriver.attachBox(drawer, "100200", "4321");
        RecyclerView rows = drawer.findViewById(R.id.drawerListActions);
        // Row 6 is the testing row, and its view holder exists only once the list has laid it out,
        // hence the wait.
        AppDriver.waitFor("drawer row 6", () -> rows.findViewHolderForAdapterPosition(6) != null);
        rows.findViewHolderForAdapterPosition(6).itemView.performClick();
        AppDriver.waitFor("the testing screen", () -> drawer.findViewById(R.id.testing_connected) != null
                && drawer.findViewById(R.id.testing_connected).getVisibility() == View.VISIBLE);
        return drawer;
    }

    /** Picks the phone and starts its test. */
    private static TestingDeviceActivity start(DrawerActivity drawer, String id) {
        drawer.findViewById(R.id.testing_select_source_textView).performClick();
        SelectTestingDeviceActivity select = AppDriver.next(drawer, SelectTestingDeviceActivity.class);
        ListView list = select.findViewById(R.id.listView);
        // A one-slot array lets the lambda record the position; -1 means not yet listed, and the
        // last matching row wins.
        int[] position = {-1};
        AppDriver.waitFor(id + " listed", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (id.equals(((TestingDevice) list.getAdapter().getItem(i)).getId())) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        // The row's view is built for performItemClick, so the click reaches the list as a touch
        // would.
        list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], position[0]);
        select.findViewById(R.id.select_button).performClick();
        AppDriver.returnTo(drawer, select);
        // The select button is enabled only once the drawer has applied the chosen phone.
        AppDriver.waitFor("the phone picked", () -> drawer.findViewById(R.id.testing_select_button).isEnabled());
        drawer.findViewById(R.id.testing_select_button).performClick();
        return AppDriver.next(drawer, TestingDeviceActivity.class);
    }

    /** Tests the phone, answering as the person at it (used, everything seen working), until graded. */
    private static TestingDeviceActivity run(DrawerActivity drawer, String id) {
        TestingDeviceActivity testing = start(drawer, id);
        View result = testing.findViewById(R.id.testing_result);
        // Holds the dialog the wait saw, because a lambda cannot assign a local variable.
        Dialog[] asked = new Dialog[1];
        // Each pass waits for either the gradings or a showing dialog; the visibility is checked
        // again so a graded run is not answered.
        while (result.getVisibility() != View.VISIBLE) {
            AppDriver.waitFor("a question or the gradings of " + id, () -> result.getVisibility() == View.VISIBLE
                    || (asked[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog && asked[0].isShowing());
            if (result.getVisibility() != View.VISIBLE) {
                answer((AlertDialog) asked[0]);
            }
        }
        return testing;
    }

    /**
     * Dialogs are told apart by their contents, in this order: accessories get every yes, location
     * is accepted, the visuals question gets the negative button, a dialog with a visible neutral
     * button gets that, and any other gets positive.
     */
    private static void answer(AlertDialog dialog) {
        View view = dialog.getWindow().getDecorView();
        CharSequence title = shadowOf(dialog).getTitle();
        if (view.findViewById(R.id.charger_radio_group) != null) {
            for (int yes : new int[] {R.id.charger_yes, R.id.cable_yes, R.id.needle_yes, R.id.bag_yes, R.id.headphones_yes}) {
                ((RadioButton) view.findViewById(yes)).setChecked(true);
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else if (view.findViewById(R.id.recycler_view_localization) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else if (title != null && title.toString().equals(dialog.getContext().getString(R.string.title_visuals))) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        } else if (dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /** The code of the run the screen shows (the app keeps it in its state, the screen doesn't show it). */
    private static String code(TestingDeviceActivity testing) {
        // The code comes from the application's shared state, so it is read from there.
        return ((POSApplication) testing.getApplication()).getState().getTestingDevicesObj().getCode();
    }

    private static String text(TestingDeviceActivity testing, int id) {
        return ((TextView) testing.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth-first: a matching view is collected and not searched further, otherwise a
     * group's children are searched in order, filling and returning found.
     */
    private static <V extends View> List<V> views(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
