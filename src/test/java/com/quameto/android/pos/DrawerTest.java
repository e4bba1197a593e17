/*
 * Robolectric tests that sign in through AppDriver and then drive the home screen's drawer list
 * and its toolbar menu. The first test visits every row of the drawer's RecyclerView, clicks it
 * and waits for the toolbar title to equal the row text. It then checks the fragment in the
 * container against the title-to-class table FRAGMENTS. The second test collects all row titles of
 * another account and checks which feature titles are absent and which common ones remain. The
 * third test clicks the two toolbar actions, checks the activity each one starts, and checks that
 * sign-out ends the drawer and empties the stored auth header.
 */
package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.activity.DrawerActivity;
import com.quameto.android.pos.activity.LoginActivity;
import com.quameto.android.pos.activity.ShowCodesActivity;
import com.quameto.android.pos.fragment.BackupFragment;
import com.quameto.android.pos.fragment.DrawerFragment;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The home screen's drawer rows follow the account and open their fragments; the toolbar menu. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** Each drawer title and the fragment its row opens. */
    private static final Map<Integer, Class<? extends Fragment>> FRAGMENTS = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps insertion order, but the first test scans every entry and compares
        // resolved strings. Order here matters only if two titles resolve to the same text, and
        // then the later entry wins.
        FRAGMENTS.put(R.string.drawer_contacts, TransferFragment.class);
        FRAGMENTS.put(R.string.drawer_multimedia, MultimediaFragment.class);
        FRAGMENTS.put(R.string.drawer_reset, ResetFragment.class);
        FRAGMENTS.put(R.string.drawer_identification, IdentificationFragment.class);
        FRAGMENTS.put(R.string.drawer_backup, BackupFragment.class);
        FRAGMENTS.put(R.string.drawer_restore, RestoreFragment.class);
        FRAGMENTS.put(R.string.drawer_testing, TestingFragment.class);
        FRAGMENTS.put(R.string.drawer_iosdemo, IOSDemoFragment.class);
        FRAGMENTS.put(R.string.drawer_settings, KemykoBoxListFragment.class);
        FRAGMENTS.put(R.string.drawer_help, ZendeskFragment.class);
        FRAGMENTS.put(R.string.drawer_wifi, WifiDirectFragment.class);
    }

    /** The drawer's row at this adapter position, scrolled into view. */
    private static TextView row(RecyclerView rows, int position) {
        // Scrolling asks the RecyclerView to lay out the target position.
        // findViewHolderForAdapterPosition stays null until that layout pass has run.
        rows.scrollToPosition(position);
        // A one-element array lets the lambda store the holder it found, because a lambda may only
        // capture effectively final locals.
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        AppDriver.waitFor("drawer row " + position, () -> {
            // Robolectric's paused main looper runs posted layout work only when it is advanced,
            // so each check moves it 20 ms forward before looking again.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return (holder[0] = rows.findViewHolderForAdapterPosition(position)) != null;
        });
        // The TextView is looked up inside the row's itemView, and callers click its parent rather
        // than the TextView itself.
        return holder[0].itemView.findViewById(R.id.item_name);
    }

    /**
     * Reads each row's title in adapter order. Every row() call scrolls to its position first, so
     * a list taller than the screen is still read in full.
     */
    private static List<String> rowTitles(DrawerActivity drawer) {
        RecyclerView rows = drawer.findViewById(R.id.drawerListActions);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            titles.add(row(rows, i).getText().toString());
        }
        return titles;
    }

    @Test
    public void everyRowOfAFullAccountOpensItsFragment() throws Exception {
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        RecyclerView rows = drawer.findViewById(R.id.drawerListActions);
        Toolbar toolbar = drawer.findViewById(R.id.toolbar);
        int count = rows.getAdapter().getItemCount();
        DrawerFragment menu = (DrawerFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        // The drawer adapter and the DrawerFragment's menu must hold the same number of entries;
        // otherwise some row has no menu item, or a menu item has no row.
        assertEquals(menu.getMenu().size(), count);
        // The first row is the one shown at the start: open it last.
        for (int i = 1; i <= count; i++) {
            // i % count turns the last pass into position 0. For a count of 4, i runs 1, 2, 3, 4
            // and the positions visited are 1, 2, 3, 0.
            TextView title = row(rows, i % count);
            String text = title.getText().toString();
            ((android.view.View) title.getParent()).performClick();
            // The toolbar title matching the row text is what marks the row as opened. The
            // container fragment is read only after that.
            AppDriver.waitFor(text + " opened", () -> text.equals(String.valueOf(toolbar.getTitle())));
            Fragment shown = drawer.getSupportFragmentManager().findFragmentById(R.id.container);
            Class<? extends Fragment> expected = null;
            // The expected class is found by resolving each string resource and comparing it with
            // the row text. With no break, the last matching entry wins; with no match, expected
            // stays null and the assertion below fails with the row text.
            for (Map.Entry<Integer, Class<? extends Fragment>> entry : FRAGMENTS.entrySet()) {
                if (drawer.getString(entry.getKey()).equals(text)) {
                    expected = entry.getValue();
                }
            }
            assertNotNull("a known row: " + text, expected);
            // The row text is the failure message, so a mismatch names the row that opened the
            // wrong fragment.
            assertEquals(text, expected, shown.getClass());
        }
    }

    @Test
    public void anAccountWithoutFeaturesDoesNotGetTheirRows() throws Exception {
        DrawerActivity drawer = AppDriver.signIn("luis", "luis-pass-2");
        List<String> titles = rowTitles(drawer);
        // Six feature titles must be missing and the four common ones below must be present. Both
        // sides resolve through the same activity's resources, so they compare in the same locale.
        for (int feature : new int[] {R.string.drawer_reset, R.string.drawer_identification, R.string.drawer_backup,
                R.string.drawer_restore, R.string.drawer_testing, R.string.drawer_iosdemo}) {
            assertFalse(titles.contains(drawer.getString(feature)));
        }
        for (int common : new int[] {R.string.drawer_contacts, R.string.drawer_multimedia, R.string.drawer_settings,
                R.string.drawer_help}) {
            assertTrue(titles.contains(drawer.getString(common)));
        }
    }

    @Test
    public void theToolbarMenuShowsTheCodesAndSignsOut() throws Exception {
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        // clickMenuItem must report the item as handled, and AppDriver.next must then give a
        // ShowCodesActivity started from the drawer.
        assertTrue(shadowOf(drawer).clickMenuItem(R.id.action_generated_codes));
        assertNotNull(AppDriver.next(drawer, ShowCodesActivity.class));

        // Sign-out is checked three ways: the drawer is finishing, AUTH_HEADER in the CREDENTIALS
        // preferences reads empty, and the next activity is the login screen with its username
        // field.
        assertTrue(shadowOf(drawer).clickMenuItem(R.id.action_logout));
        assertTrue(drawer.isFinishing());
        // The empty default means that both a removed key and a key stored as an empty string pass
        // this check.
        assertEquals("", drawer.getSharedPreferences("CREDENTIALS", Context.MODE_PRIVATE).getString("AUTH_HEADER", ""));
        assertNotNull(AppDriver.next(drawer, LoginActivity.class).findViewById(R.id.username));
    }
}
