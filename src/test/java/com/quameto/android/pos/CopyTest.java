/*
 * Checks the phone-to-phone copy through a box under Robolectric, from the drawer's copy row to
 * the result screen, and reads back the relay's CopyJob and the POS server's records. openCopy
 * signs in, attaches box 100200 and opens drawer row 1; pickPhones chooses source and target,
 * tickOnly sets the category checkboxes, and startCopy presses start and hands back the copy
 * screen. The phone constants are matched against each listed device's getMac value. The tests
 * cover a successful copy with its code consumed and a report mailed, a refusal when the target
 * lacks room, and how the categories on offer depend on the two phones.
 */
package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.activity.CopyMultimediaActivity;
import com.quameto.android.pos.activity.DrawerActivity;
import com.quameto.android.pos.activity.SelectMultimediaDeviceActivity;
import com.quameto.android.pos.model.multimedia.MultimediaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.CopyJob;
import stubs.PosServer;

/** Copy media and phone data between two phones through the box. */
@RunWith(RobolectricTestRunner.class)
public class CopyTest {

    private static final String BOX = "100200";
    private static final String GALAXY = "ADB@R58N10SRC1";
    private static final String MOTO = "ADB@ZY22TGT02";
    private static final String FULL = "ADB@R58N30FULL";
    private static final String IPHONE = "APPLE@00008030-001A2B3C0E6B802E";
    /**
     * Every category checkbox on the copy screen, ten ids, which tickOnly walks in full so no
     * earlier tick is left set.
     */
    private static final int[] BOXES = {R.id.checkbox_video, R.id.checkbox_images, R.id.checkbox_docs,
            R.id.checkbox_sound, R.id.checkbox_wa, R.id.checkbox_contacts, R.id.checkbox_calllog,
            R.id.checkbox_sms, R.id.checkbox_calendar, R.id.checkbox_apps};

    @Test
    public void copiesTwoCategoriesConsumesTheCodeAndMailsTheReport() throws Exception {
        DrawerActivity drawer = openCopy();
        pickPhones(drawer, GALAXY, MOTO);
        tickOnly(drawer, R.id.checkbox_images, R.id.checkbox_video);
        CopyMultimediaActivity copy = startCopy(drawer);
        AppDriver.waitFor("the copy result", () -> copy.findViewById(R.id.copy_result).getVisibility() == View.VISIBLE);

        CopyJob job = AppDriver.relay.job(CopyJob.class);
        CopyJob.Phone target = job.phone(BOX, MOTO);
        // Docs and contacts were not ticked, and their counts below show that only the ticked
        // categories changed.
        assertEquals(5 + 24, target.count("images"));
        assertEquals(4, target.count("videos"));
        assertEquals(0, target.count("docs"));
        assertEquals(20, target.count("contacts"));
        // The target's free space is its starting figure less two amounts, 72000000 and 400000000.
        assertEquals(40000000000L - 72000000 - 400000000, target.free);
        // The 28 files shown equal the 24 images plus 4 videos asserted above.
        assertEquals("28", text(copy, R.id.number_files_value));
        assertEquals("Moto G9", text(copy, R.id.target_name_value));
        String code = text(copy, R.id.operation_id_value);
        // The relay keeps a copy record under the operation code, with 28 copied and none failed,
        // matching the screen.
        assertEquals(28, job.copies.get(code).copied);
        assertEquals(0, job.copies.get(code).failed);
        // Consumption reaches the server asynchronously, so the test polls until it has been
        // recorded exactly once.
        AppDriver.waitFor("the code consumed on the server", () -> AppDriver.pos.consumptions(code) == 1);

        // The report of operation "mm" from the toolbar.
        shadowOf(copy).clickMenuItem(R.id.action_send_report_email);
        // The report destination is a plain AlertDialog; the wait holds until it is the latest
        // dialog and is showing.
        AppDriver.waitFor("the email dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog email = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every EditText in the dialog receives the address.
        fill(email.getWindow().getDecorView(), "boss@shop.example");
        email.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Scans the recorded mails for one sent to the address whose subject is "Report: mm "
        // followed by the code.
        AppDriver.waitFor("the report mailed", () -> {
            for (PosServer.Mail mail : AppDriver.pos.getMails()) {
                if (mail.to.equals("boss@shop.example") && mail.subject.equals("Report: mm " + code)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aTargetWithoutRoomShowsNoSpaceAndCopiesNothing() throws Exception {
        DrawerActivity drawer = openCopy();
        pickPhones(drawer, GALAXY, FULL);
        tickOnly(drawer, R.id.checkbox_images);
        CopyMultimediaActivity copy = startCopy(drawer);
        // The error text is carried in the hint of error_title, not its text, so the hint is what
        // the test compares.
        TextView error = copy.findViewById(R.id.error_title);
        AppDriver.waitFor("the no space error", () -> copy.findViewById(R.id.error_result).getVisibility() == View.VISIBLE
                && copy.getString(R.string.no_space_available).equals(String.valueOf(error.getHint())));
        // The relay still reports 300 images and 60000000 free on the full phone.
        assertEquals(300, AppDriver.relay.job(CopyJob.class).phone(BOX, FULL).count("images"));
        assertEquals(60000000L, AppDriver.relay.job(CopyJob.class).phone(BOX, FULL).free);
    }

    /** Phone data only between two Androids, no docs or sounds onto an iPhone, and some category ticked. */
    @Test
    public void theCategoriesFollowThePhonesAndOneMustBeTicked() throws Exception {
        DrawerActivity drawer = openCopy();
        pickPhones(drawer, GALAXY, MOTO);
        // With two Android phones, all ten categories are visible.
        for (int box : BOXES) {
            assertEquals(View.VISIBLE, drawer.findViewById(box).getVisibility());
        }
        // With no ids, tickOnly clears every box, so start must refuse.
        tickOnly(drawer);
        drawer.findViewById(R.id.select_button).performClick();
        CheckBox video = drawer.findViewById(R.id.checkbox_video);
        // The required-field error lands on the video box.
        assertEquals(drawer.getString(R.string.error_field_required), String.valueOf(video.getError()));
        // Runs the queued main-thread work so that a start, if one were queued, would already show
        // up; none does.
        idle();
        assertNull(shadowOf(drawer).getNextStartedActivity());

        // Clear resets the choice, and picking an iPhone as the target hides the seven categories
        // listed.
        drawer.findViewById(R.id.clear_button).performClick();
        pickPhones(drawer, GALAXY, IPHONE);
        for (int box : new int[] {R.id.checkbox_docs, R.id.checkbox_sound, R.id.checkbox_contacts,
                R.id.checkbox_calllog, R.id.checkbox_sms, R.id.checkbox_calendar, R.id.checkbox_apps}) {
            assertEquals(View.GONE, drawer.findViewById(box).getVisibility());
        }
        // After the clear and the new pick, start launches the copy screen with video and WhatsApp
        // set.
        drawer.findViewById(R.id.select_button).performClick();
        Intent started = shadowOf(drawer).getNextStartedActivity();
        assertEquals(CopyMultimediaActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(CopyMultimediaActivity.MULTIMEDIA_COPY_VIDEO, false));
        assertTrue(started.getBooleanExtra(CopyMultimediaActivity.MULTIMEDIA_COPY_WHATSAPP, false));
        for (String extra : new String[] {CopyMultimediaActivity.MULTIMEDIA_COPY_DOC, CopyMultimediaActivity.MULTIMEDIA_COPY_AUDIO,
                CopyMultimediaActivity.MULTIMEDIA_COPY_CONTACTS, CopyMultimediaActivity.MULTIMEDIA_COPY_SMS,
                CopyMultimediaActivity.MULTIMEDIA_COPY_APPS}) {
            // The default passed is true, so each of these extras must be present and set to false
            // for the check to pass.
            assertFalse(extra, started.getBooleanExtra(extra, true));
        }
    }

    /** Signs in as ana, attaches box 100200 and opens the drawer's copy row. */
    private static DrawerActivity openCopy() throws Exception {
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        // The box is attached with its code and PIN before the copy row is opened.
        AppDriver.attachBox(drawer, BOX, "4321");
        RecyclerView rows = drawer.findViewById(R.id.drawerListActions);
        // RecyclerView binds rows during layout, so after scrolling the test lets the main looper
        // run for 20 ms on each poll until row 1 has a view holder.
        rows.scrollToPosition(1);
        AppDriver.waitFor("drawer row 1", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return rows.findViewHolderForAdapterPosition(1) != null;
        });
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The copy screen is ready once the source picker exists and the connected indicator is
        // visible.
        AppDriver.waitFor("the copy screen", () -> drawer.findViewById(R.id.select_source_textView) != null
                && drawer.findViewById(R.id.multimedia_connected).getVisibility() == View.VISIBLE);
        return drawer;
    }

    /** Picks the source, waits for its reading and the copy code, then picks the target. */
    private static void pickPhones(DrawerActivity drawer, String source, String target) {
        pick(drawer, R.id.select_source_textView, source);
        // The target picker is shown only after the source has been read, and start is enabled
        // only once a target is chosen.
        AppDriver.waitFor("the source read", () -> drawer.findViewById(R.id.select_target_textView).isShown());
        pick(drawer, R.id.select_target_textView, target);
        AppDriver.waitFor("the target chosen", () -> drawer.findViewById(R.id.select_button).isEnabled());
    }

    private static void pick(DrawerActivity drawer, int picker, String mac) {
        drawer.findViewById(picker).performClick();
        AppDriver.pause(drawer);
        SelectMultimediaDeviceActivity select = AppDriver.next(drawer, SelectMultimediaDeviceActivity.class);
        ListView list = select.findViewById(R.id.listView);
        // A one-element array because the lambda cannot assign a local variable; -1 means no match
        // yet.
        int[] position = {-1};
        AppDriver.waitFor(mac + " listed", () -> {
            // The list is scanned only while it is enabled; every row is checked and the last
            // match wins.
            for (int i = 0; list.isEnabled() && i < list.getAdapter().getCount(); i++) {
                if (mac.equals(((MultimediaDevice) list.getAdapter().getItem(i)).getMac())) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        // getView builds a row view for the position, since that row may not be laid out; the
        // position is passed as the id too.
        list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], position[0]);
        select.findViewById(R.id.select_button).performClick();
        // The picker finishes on select, and returnTo brings the drawer back to the front.
        assertTrue(select.isFinishing());
        AppDriver.returnTo(drawer, select);
    }

    private static void tickOnly(DrawerActivity drawer, int... ticked) {
        for (int box : BOXES) {
            boolean tick = false;
            for (int id : ticked) {
                // A box ends up ticked only if its id is among the arguments; a repeated id
                // changes nothing.
                tick |= id == box;
            }
            ((CheckBox) drawer.findViewById(box)).setChecked(tick);
        }
    }

    private static CopyMultimediaActivity startCopy(DrawerActivity drawer) {
        drawer.findViewById(R.id.select_button).performClick();
        AppDriver.pause(drawer);
        return AppDriver.next(drawer, CopyMultimediaActivity.class);
    }

    /**
     * Sets the same text on every EditText under the view, depth first.
     */
    private static void fill(View view, String text) {
        if (view instanceof EditText) {
            ((EditText) view).setText(text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fill(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static void idle() {
        // Runs the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
