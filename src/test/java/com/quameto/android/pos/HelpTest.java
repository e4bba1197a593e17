/*
 * Robolectric tests for the help paths reachable from the drawer: the Zendesk messaging chat and
 * the pager of help pages. The chat test opens the chat twice, first from the toolbar action and
 * then from the help fragment's chat button. Each time it checks that the chat's first text is the
 * signed-in user's name and that the Chat singleton carries the POS department and visitor tag.
 * The pager test compares each page's first text with the same layout inflated directly. It then
 * checks that the button mentioning PIN closes the pages and that HelpIphoneActivity shows some
 * text.
 */
package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quameto.android.pos.activity.DrawerActivity;
import com.quameto.android.pos.activity.HelpActivity;
import com.quameto.android.pos.activity.HelpIphoneActivity;
import com.quameto.android.pos.fragment.DrawerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import zendesk.chat.Chat;
import zendesk.messaging.MessagingActivity;

/** The chat with the signed-in user's name, and the help pages. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /** The first text of a view tree. */
    private static String firstText(View view) {
        // The search is depth-first with children in order, and the first TextView found wins.
        // That includes Button and EditText, which extend TextView; the result is null when the
        // tree holds none.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static void assertChatOf(DrawerActivity drawer, String name) {
        // The chat must be the next activity started from the drawer. The first text under its
        // content root is taken as the user name it shows.
        MessagingActivity chat = AppDriver.next(drawer, MessagingActivity.class);
        assertEquals(name, firstText(chat.getWindow().getDecorView().findViewById(android.R.id.content)));
        // Department and visitor tags are read back from the Chat singleton, so they reflect
        // whatever the app set there before the chat started.
        assertEquals("POS", Chat.INSTANCE.providers().chatProvider().getDepartment());
        assertEquals(Arrays.asList("POS"), Chat.INSTANCE.providers().profileProvider().getVisitorTags());
    }

    @Test
    public void theHelpActionOpensTheChatAsTheSignedInUser() throws Exception {
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        // The help action is clicked only after the drawer's getService() returns non-null.
        AppDriver.waitFor("the service bound", () -> drawer.getService() != null);
        assertTrue(shadowOf(drawer).clickMenuItem(R.id.action_help));
        assertChatOf(drawer, "ana");

        // The help row of the drawer: its chat button does the same.
        DrawerFragment menu = (DrawerFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        // Selecting the help entry through the fragment's own handler skips finding and scrolling
        // the drawer row.
        menu.onItemSelected(DrawerFragment.DRAWER_HELP);
        // The chat button is found by id only once the help fragment's view is in the activity;
        // until then findViewById returns null.
        AppDriver.waitFor("the help fragment", () -> drawer.findViewById(R.id.fragment_main_btn_chat) != null);
        // A second chat activity is started, and assertChatOf again takes the next one started
        // from the drawer.
        drawer.findViewById(R.id.fragment_main_btn_chat).performClick();
        assertChatOf(drawer, "ana");
    }

    @Test
    public void theHelpPagesAndTheIphoneSteps() throws Exception {
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        drawer.findViewById(R.id.how_works_textView).performClick();
        HelpActivity help = AppDriver.next(drawer, HelpActivity.class);
        ViewPager pager = help.findViewById(R.id.help_pager);
        View indicator = help.findViewById(R.id.help_pager_indicator);
        int[] pages = {R.layout.fragment_help_1, R.layout.fragment_help_2, R.layout.fragment_help_3};
        // The adapter must have exactly as many pages as layouts listed, which here is three.
        assertEquals(pages.length, pager.getAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            pager.setCurrentItem(i, false);
            // instantiateItem gives the page fragment for that position. Its view can still be
            // null right after, hence the wait.
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            AppDriver.waitFor("help page " + i, () -> page.getView() != null);
            // Inflating the layout with no parent gives the reference text that the page's first
            // text must equal.
            String expected = firstText(LayoutInflater.from(help).inflate(pages[i], null));
            assertEquals(expected, firstText(page.getView()));
            // The indicator's currentPage field is read by reflection and must follow each
            // setCurrentItem call.
            assertEquals(i, (int) ReflectionHelpers.getField(indicator, "currentPage"));
        }
        // "I have a code and PIN" closes the pages.
        View buttons = (View) help.findViewById(R.id.help_pager_indicator).getParent();
        // Every touchable view under the indicator's parent is scanned, and each TextView whose
        // text contains PIN is clicked. The click must finish HelpActivity.
        for (View button : buttons.getTouchables()) {
            if (button instanceof TextView && ((TextView) button).getText().toString().contains("PIN")) {
                button.performClick();
            }
        }
        assertTrue(help.isFinishing());

        drawer.findViewById(R.id.source_is_iphone).performClick();
        HelpIphoneActivity iphone = AppDriver.next(drawer, HelpIphoneActivity.class);
        // Only a non-empty first text is required. A screen with no TextView would make firstText
        // return null, and this line would throw.
        assertTrue(firstText(iphone.findViewById(android.R.id.content)).length() > 0);
    }
}
