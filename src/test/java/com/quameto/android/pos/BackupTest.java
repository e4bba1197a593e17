package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quameto.android.pos.activity.BackupDeviceActivity;
import com.quameto.android.pos.activity.DrawerActivity;
import com.quameto.android.pos.activity.RestoreDeviceActivity;
import com.quameto.android.pos.activity.SelectBackupDeviceActivity;
import com.quameto.android.pos.model.backup.BackupDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import stubs.BackupJob;
import stubs.PosServer;

/** Back a phone up to storage on the box, restore the backup onto a phone. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Ids are matched exactly against BackupDevice.getId() in position(); per the assertions
     * below, KINGSTON already holds a backup and SMALL holds none and lacks room.
     */
    private static final String BOX = "100200";
    private static final String GALAXY = "ADB@R58M40ABCDE";
    private static final String MOTO = "ADB@ZY22C3XYZ";
    private static final String SANDISK = "MASS@sda1";
    private static final String KINGSTON = "MASS@sdb1";
    private static final String SMALL = "MASS@sdc1";

    @Test
    public void backsAPhoneUpAndRestoresItsCountsOntoAnother() throws Exception {
        // Row 4 of the drawer is the backup screen, known to be shown once backup_connected is
        // visible.
        DrawerActivity drawer = open(4, R.id.backup_connected);
        // The job is read from the relay after the box is attached, and it is polled for the rest
        // of the test.
        BackupJob job = AppDriver.relay.job(BackupJob.class);
        drawer.findViewById(R.id.backup_select_source_textView).performClick();
        pick(drawer, AppDriver.next(drawer, SelectBackupDeviceActivity.class), GALAXY);
        drawer.findViewById(R.id.backup_select_target_textView).performClick();
        SelectBackupDeviceActivity target = AppDriver.next(drawer, SelectBackupDeviceActivity.class);
        // Storage that already holds a backup is listed but cannot be picked as a backup target.
        assertDisabled(target, KINGSTON, R.string.hasBackup);
        pick(drawer, target, SANDISK);
        drawer.findViewById(R.id.backup_select_button).performClick();
        BackupDeviceActivity backup = AppDriver.next(drawer, BackupDeviceActivity.class);
        // The returned operation is reused by notesAndReport to match the note and the mail
        // subject.
        BackupJob.Operation made = finished(job, backup, R.id.backup_result, R.id.backup_operation_id_value);
        // A rotation redraws the result without starting the backup again.
        int operations = job.operations.size();
        backup = AppDriver.recreate(backup);
        assertEquals(View.VISIBLE, backup.findViewById(R.id.backup_result).getVisibility());
        // An unchanged count shows that recreate() sent nothing new to the box.
        assertEquals(operations, job.operations.size());
        // The source phone's counts are the reference for both the backup copy and, later, the
        // restored phone.
        Map<String, Long> counts = job.phone(BOX, GALAXY).contents;
        assertEquals(counts, job.storage(BOX, SANDISK).backup.contents);
        assertEquals(job.phone(BOX, GALAXY).bytes, job.storage(BOX, SANDISK).backup.bytes);
        assertCounts(backup, counts, R.id.backup_device_contacts_value, R.id.backup_device_sms_value,
                R.id.backup_device_calendar_value, R.id.backup_device_calllog_value, R.id.backup_device_apps_value);
        assertEquals("2.0 GB", text(backup, R.id.backup_device_multimedia_value));
        assertEquals("samsung", text(backup, R.id.backup_device_manufacturer_value));
        notesAndReport(backup, made, "backup");
        // Finishing the backup screen and resuming the drawer is needed before the next drawer row
        // can be clicked.
        AppDriver.returnTo(drawer, backup);

        // Restore: only storage holding a backup can be the source.
        row(drawer, 5, R.id.restore_connected);
        drawer.findViewById(R.id.restore_select_source_textView).performClick();
        SelectBackupDeviceActivity source = AppDriver.next(drawer, SelectBackupDeviceActivity.class);
        // SMALL holds no backup, so it is disabled as a restore source with the doesnthasBackup
        // label.
        assertDisabled(source, SMALL, R.string.doesnthasBackup);
        pick(drawer, source, SANDISK);
        drawer.findViewById(R.id.restore_select_target_textView).performClick();
        pick(drawer, AppDriver.next(drawer, SelectBackupDeviceActivity.class), MOTO);
        drawer.findViewById(R.id.restore_select_button).performClick();
        RestoreDeviceActivity restore = AppDriver.next(drawer, RestoreDeviceActivity.class);
        BackupJob.Operation restored = finished(job, restore, R.id.restore_result, R.id.restore_operation_id_value);
        // The restored phone must end up with the Galaxy's counts and byte size, not with values
        // of its own.
        assertEquals(counts, job.phone(BOX, MOTO).contents);
        assertEquals(job.phone(BOX, GALAXY).bytes, job.phone(BOX, MOTO).bytes);
        assertCounts(restore, counts, R.id.restore_device_contacts_value, R.id.restore_device_sms_value,
                R.id.restore_device_calendar_value, R.id.restore_device_calllog_value, R.id.restore_device_apps_value);
        assertEquals("Moto G9 Plus", text(restore, R.id.restore_device_name_value));
        assertEquals("motorola", text(restore, R.id.restore_device_manufacturer_value));
        notesAndReport(restore, restored, "restore");
        AppDriver.returnTo(drawer, restore);
    }

    @Test
    public void storageWithoutRoomShowsNoSpace() throws Exception {
        // The same sign-in and row as the first test, so the only change here is the small target.
        DrawerActivity drawer = open(4, R.id.backup_connected);
        BackupJob job = AppDriver.relay.job(BackupJob.class);
        // A screen opened while the relay connection is down searches, or backs up, once it is back.
        AppDriver.dropRelay();
        drawer.findViewById(R.id.backup_select_source_textView).performClick();
        pick(drawer, AppDriver.next(drawer, SelectBackupDeviceActivity.class), GALAXY);
        drawer.findViewById(R.id.backup_select_target_textView).performClick();
        pick(drawer, AppDriver.next(drawer, SelectBackupDeviceActivity.class), SMALL);
        // The second drop makes the backup screen itself open while offline; the service retries
        // after 5 s, well inside waitFor's 20 s limit.
        AppDriver.dropRelay();
        drawer.findViewById(R.id.backup_select_button).performClick();
        BackupDeviceActivity backup = AppDriver.next(drawer, BackupDeviceActivity.class);
        View error = backup.findViewById(R.id.backup_error_result);
        AppDriver.waitFor("the error panel", () -> error.getVisibility() == View.VISIBLE);
        // The no-space message is read from the title's hint, not from its text.
        assertEquals(backup.getString(R.string.no_space_available),
                ((TextView) backup.findViewById(R.id.backup_error_title)).getHint().toString());
        assertEquals(View.GONE, backup.findViewById(R.id.backup_result).getVisibility());
        // Null shows that nothing was written to the storage.
        assertNull(job.storage(BOX, SMALL).backup);
        AppDriver.returnTo(drawer, backup);
    }

    /** Signs in as ana, attaches the box and opens the drawer row. */
    private static DrawerActivity open(int row, int layout) throws Exception {
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        // Fails early if the signed-in account does not report backup.
        assertTrue(((POSApplication) drawer.getApplication()).hasBackup());
        AppDriver.attachBox(drawer, BOX, "4321");
        row(drawer, row, layout);
        return drawer;
    }

    private static void row(DrawerActivity drawer, int row, int layout) {
        // findViewHolderForAdapterPosition gives null until the row has been laid out, so the
        // scroll is followed by polling.
        RecyclerView rows = drawer.findViewById(R.id.drawerListActions);
        rows.scrollToPosition(row);
        AppDriver.waitFor("drawer row " + row, () -> {
            // Advancing the looper clock 20 ms per poll lets delayed layout and scroll tasks run,
            // which a plain idle() would leave queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return rows.findViewHolderForAdapterPosition(row) != null;
        });
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The row click may swap the screen later, so this waits until the requested layout is
        // both present and visible.
        AppDriver.waitFor("the screen of row " + row, () -> drawer.findViewById(layout) != null
                && drawer.findViewById(layout).getVisibility() == View.VISIBLE);
    }

    /** The list position of the device once the box has listed it. */
    private static int position(Activity select, String id) {
        ListView list = select.findViewById(R.id.listView);
        // An array because the lambda can only capture effectively final locals; -1 means not
        // listed yet, and with duplicate ids the last match wins.
        int[] position = {-1};
        AppDriver.waitFor(id + " listed", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (id.equals(((BackupDevice) list.getAdapter().getItem(i)).getId())) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        return position[0];
    }

    /** Picks the device and returns to the drawer with it. */
    private static void pick(DrawerActivity drawer, Activity select, String id) {
        ListView list = select.findViewById(R.id.listView);
        int at = position(select, id);
        // The row view passed in is freshly built by the adapter, as a real tap would supply one.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        select.findViewById(R.id.select_button).performClick();
        // The select button must finish the picker; returnTo then hands its result to the drawer.
        assertTrue(select.isFinishing());
        AppDriver.returnTo(drawer, select);
    }

    /** The device's row is disabled with that label, and a click on it selects nothing. */
    private static void assertDisabled(Activity select, String id, int label) {
        ListView list = select.findViewById(R.id.listView);
        int at = position(select, id);
        // The enabled state is read from a row view the adapter builds, not from one on screen.
        View row = list.getAdapter().getView(at, null, list);
        assertFalse(row.isEnabled());
        assertEquals(select.getString(label), ((TextView) row.findViewById(R.id.device_disabled)).getText().toString());
        list.performItemClick(row, at, at);
        // The button stays disabled because the click on a disabled row selected nothing.
        assertFalse(select.findViewById(R.id.select_button).isEnabled());
    }

    /** Waits for the result panel; the operation id shown is the box's, done. */
    private static BackupJob.Operation finished(BackupJob job, Activity screen, int result, int id) {
        View panel = screen.findViewById(result);
        AppDriver.waitFor("the result", () -> panel.getVisibility() == View.VISIBLE);
        // Operations are keyed by the id shown on screen; an id the box never issued gives null,
        // and the next line then fails with a NullPointerException.
        BackupJob.Operation operation = job.operations.get(text(screen, id));
        assertEquals("done", operation.state);
        return operation;
    }

    /** Contacts, messages, calendar events, calls and apps as the result panel shows them. */
    private static void assertCounts(Activity screen, Map<String, Long> counts, int contacts, int sms, int calendar,
            int calllog, int apps) {
        // A missing key makes "" + null give "null", so the comparison still runs; with 152
        // contacts, numcontactsbackup is filled with "152".
        assertEquals(screen.getString(R.string.numcontactsbackup, "" + counts.get("contacts")), text(screen, contacts));
        assertEquals(screen.getString(R.string.numsmsbackup, "" + counts.get("sms")), text(screen, sms));
        assertEquals(screen.getString(R.string.numcalendarbackup, "" + counts.get("calendar")), text(screen, calendar));
        assertEquals(screen.getString(R.string.numcalllogbackup, "" + counts.get("calllog")), text(screen, calllog));
        assertEquals(screen.getString(R.string.numappsbackup, "" + counts.get("apps")), text(screen, apps));
    }

    /** A note kept on the box for the operation, and the report mailed for it. */
    private static void notesAndReport(Activity screen, BackupJob.Operation operation, String kind) {
        shadowOf(screen).clickMenuItem(R.id.action_add_notes);
        // The notes dialog is taken as the latest dialog, so nothing else may open between the
        // menu click and here.
        MaterialDialog notes = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) notes.getCustomView().findViewById(R.id.edit_text)).setText("Customer keeps the SD card");
        notes.getActionButton(DialogAction.POSITIVE).performClick();
        AppDriver.waitFor("the note on the box", () -> operation.notes.contains("Customer keeps the SD card"));
        shadowOf(screen).clickMenuItem(R.id.action_send_report_email);
        AppDriver.waitFor("the email dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog email = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every EditText in the dialog receives the address, so the test depends on no view id in
        // the email dialog.
        fill(email.getWindow().getDecorView(), "boss@shop.example");
        email.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the " + kind + " report mailed", () -> {
            for (PosServer.Mail mail : AppDriver.pos.getMails()) {
                // The report mail is matched by its subject, for example "Report: backup "
                // followed by the operation's code.
                if (mail.subject.equals("Report: " + kind + " " + operation.code)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static void fill(View view, String text) {
        // Depth-first walk; views that are neither an EditText nor a ViewGroup are skipped.
        if (view instanceof EditText) {
            ((EditText) view).setText(text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fill(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static String text(Activity screen, int id) {
        // The view must be a TextView, or the cast throws and the test fails.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
