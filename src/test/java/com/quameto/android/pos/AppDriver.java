package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.activity.DrawerActivity;
import com.quameto.android.pos.activity.LoginActivity;
import com.quameto.android.pos.service.WebsocketService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.PosServer;

/** Drives the app from its start against the stand-in servers of stubs/, as a user would. */
public final class AppDriver {

    public static PosServer pos;

    private AppDriver() {}

    /** Starts the stand-in servers once for the test run and points the app at them. */
    public static synchronized void startServers() throws Exception {
        if (pos == null) {
            pos = new PosServer();
            System.setProperty("pos.server.url", pos.start());
        }
    }

    /** Opens the launcher, signs in with the account's first store and returns the home screen. */
    public static DrawerActivity signIn(String user, String password) throws Exception {
        startServers();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.select_tienda).performClick();
        waitFor("the store picker", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView stores = picker.findViewById(R.id.recycler_view_store);
        waitFor("the stores listed", () -> stores.getChildCount() > 0);
        stores.getChildAt(0).findViewById(R.id.store_line).performClick();
        login.findViewById(R.id.sign_in_button).performClick();
        startService(WebsocketService.class);
        DrawerActivity drawer = next(login, DrawerActivity.class);
        View wait = drawer.findViewById(R.id.wait_account_info);
        waitFor("the account fetched", () -> wait.getVisibility() == View.GONE);
        return drawer;
    }

    /**
     * Creates and starts the service as Android would for startService, and hands its binder to
     * whoever binds it.
     */
    public static <S extends Service> S startService(Class<S> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        S service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), cls), service.onBind(intent));
        return service;
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds and shows the activity that {@code from} started last, once it has started one. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent[] started = new Intent[1];
        waitFor(cls.getSimpleName() + " started",
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }
}
