/*
 * Drives the sign-in and password-recovery screens under Robolectric against servers that
 * AppDriver starts before each test. It checks the field errors, the Base64 credential kept in the
 * CREDENTIALS preferences, and the move to the drawer or back to sign-in. launcher resolves the
 * first activity from the package's launch intent and types into the two fields, and recover
 * chains it with the lost-password button into the recovery form. Outcomes that depend on a server
 * reply are polled with AppDriver.waitFor, and AppDriver.next builds the screen that an activity's
 * last started intent asks for.
 */
package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.quameto.android.pos.activity.DrawerActivity;
import com.quameto.android.pos.activity.LoginActivity;
import com.quameto.android.pos.activity.RecoverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign in, session and recover, from the launcher against the stand-in POS server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void servers() throws Exception {
        // Every test builds screens that call the servers, so they must be up before any activity
        // is created.
        AppDriver.startServers();
    }

    /** The launcher the manifest names, with its fields typed. */
    private static LoginActivity launcher(String user, String password) {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the manifest's launcher is not the sign-in screen, since every test here
        // starts from it.
        assertEquals(LoginActivity.class.getName(), main.getComponent().getClassName());
        // setup() runs create, start and resume, so the fields exist before the text is typed into
        // them.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    private static String error(android.app.Activity activity, int field) {
        // String.valueOf turns a missing error into the text "null", so an absent error fails the
        // equality check instead of throwing.
        return String.valueOf(((EditText) activity.findViewById(field)).getError());
    }

    @Test
    public void emptyUserNameIsRefused() {
        LoginActivity login = launcher("", "secret");
        login.findViewById(R.id.sign_in_button).performClick();
        // The assertion follows the click directly, so the required-field error must be set
        // synchronously, before any server reply.
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.username));
    }

    @Test
    public void goodCredentialsAreStoredAndOpenTheDrawer() throws Exception {
        // signIn returns the drawer only after a successful sign-in, and the stored header is then
        // the Base64 of user, colon and password.
        DrawerActivity drawer = AppDriver.signIn("ana", "ana-pass-1");
        String stored = drawer.getSharedPreferences("CREDENTIALS", Context.MODE_PRIVATE).getString("AUTH_HEADER", "");
        // Decoding checks the exact user and password pair, not just that something was stored.
        assertEquals("ana:ana-pass-1", new String(Base64.decode(stored, Base64.DEFAULT)));
        assertFalse(drawer.isFinishing());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.drawer_layout).getVisibility());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity login = launcher("ana", "not-her-password");
        login.findViewById(R.id.sign_in_button).performClick();
        String expected = login.getString(R.string.error_incorrect_password);
        // The refusal comes back from the server, so the error is polled for; after it, no header
        // may be stored.
        AppDriver.waitFor("the password error", () -> expected.equals(error(login, R.id.password)));
        assertEquals("", login.getSharedPreferences("CREDENTIALS", Context.MODE_PRIVATE).getString("AUTH_HEADER", ""));
    }

    @Test
    public void refusedStoredCredentialsGoBackToSignIn() {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds a header for a password the server refuses, and it is written before the services
        // start and before the launcher is built, so both see it.
        context.getSharedPreferences("CREDENTIALS", Context.MODE_PRIVATE).edit()
                .putString("AUTH_HEADER", Base64.encodeToString("ana:old-pass".getBytes(), Base64.NO_WRAP)).commit();
        AppDriver.startServices();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        // With a header stored, the launcher opens the drawer by itself, without a click.
        DrawerActivity drawer = AppDriver.next(login, DrawerActivity.class);
        // The server's 401 makes the drawer finish, which clears the stored header and returns to
        // the sign-in form.
        AppDriver.waitFor("the 401 sign-out", drawer::isFinishing);
        assertEquals("", context.getSharedPreferences("CREDENTIALS", Context.MODE_PRIVATE).getString("AUTH_HEADER", ""));
        assertTrue(AppDriver.next(drawer, LoginActivity.class).findViewById(R.id.username).isShown());
    }

    private static RecoverActivity recover(String email, String again) {
        // Recovery starts from an empty sign-in screen, and the form is submitted before
        // returning, so callers only check the outcome.
        LoginActivity login = launcher("", "");
        login.findViewById(R.id.lost_password_button).performClick();
        RecoverActivity recover = AppDriver.next(login, RecoverActivity.class);
        ((EditText) recover.findViewById(R.id.email)).setText(email);
        ((EditText) recover.findViewById(R.id.reemail)).setText(again);
        recover.findViewById(R.id.recover_button).performClick();
        return recover;
    }

    @Test
    public void recoverNeedsTheSameEmailTwice() {
        // The two addresses differ only by a trailing suffix, so the match must be exact rather
        // than a prefix test.
        RecoverActivity recover = recover("ana@shop.example", "ana@shop.example.org");
        assertEquals(recover.getString(R.string.error_fields_not_equal), error(recover, R.id.reemail));
        assertEquals(View.VISIBLE, recover.findViewById(R.id.recover_form).getVisibility());
    }

    @Test
    public void recoverOfAKnownEmailShowsTheResult() {
        // The mails already sent are counted first, so the check holds whatever earlier tests
        // mailed.
        int mails = AppDriver.pos.getMails().size();
        RecoverActivity recover = recover("ana@shop.example", "ana@shop.example");
        View result = recover.findViewById(R.id.recover_result);
        AppDriver.waitFor("the recover result", () -> result.getVisibility() == View.VISIBLE);
        // Once the result shows, the button stays disabled, and exactly one new mail goes to the
        // typed address.
        assertFalse(recover.findViewById(R.id.recover_button).isEnabled());
        assertEquals(mails + 1, AppDriver.pos.getMails().size());
        assertEquals("ana@shop.example", AppDriver.pos.getMails().get(mails).to);
    }
}
