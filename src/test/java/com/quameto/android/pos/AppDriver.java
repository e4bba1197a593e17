package com.quameto.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.activity.AddKemykoBoxActivity;
import com.quameto.android.pos.activity.DrawerActivity;
import com.quameto.android.pos.activity.LoginActivity;
import com.quameto.android.pos.controller.POSSocketHandler;
import com.quameto.android.pos.service.WebsocketService;
import com.quameto.android.pos.service.WifiDirectService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubs.BoxRelay;
import stubs.PosServer;

/** Drives the app from its start against the stand-in servers of stubs/, as a user would. */
public final class AppDriver {

    public static PosServer pos;
    public static BoxRelay relay;
    /** The service of the last sign-in. */
    private static WebsocketService service;

    /** The controllers of the activities next() built, to move them through their lifecycle. */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    private AppDriver() {}

    /** Starts the stand-in servers once for the test run and points the app at them. */
    public static synchronized void startServers() throws Exception {
        if (pos == null) {
            pos = new PosServer();
            System.setProperty("pos.server.url", pos.start());
        }
        if (relay == null) {
            relay = new BoxRelay();
            System.setProperty("pos.relay.url", relay.start());
            System.setProperty("pos.completion.url", relay.completionUrl());
            // The operation codes the boxes issue are the POS server's to settle (copyfinished, releaseCodeMM, cancel*).
            relay.codes = pos::addBoxCode;
        }
    }

    /** Opens the launcher, signs in with the account's first store and returns the home screen. */
    public static DrawerActivity signIn(String user, String password) throws Exception {
        startServers();
        // Crouton queues its banners in one static manager: a new app process starts with none.
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.select_tienda).performClick();
        // An earlier test's screen may still show a dialog of its own: wait for the picker.
        waitFor("the store picker", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_store) != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView stores = picker.findViewById(R.id.recycler_view_store);
        waitFor("the stores listed", () -> stores.getChildCount() > 0);
        stores.getChildAt(0).findViewById(R.id.store_line).performClick();
        login.findViewById(R.id.sign_in_button).performClick();
        startServices();
        DrawerActivity drawer = next(login, DrawerActivity.class);
        View wait = drawer.findViewById(R.id.wait_account_info);
        waitFor("the account fetched", () -> wait.getVisibility() == View.GONE);
        return drawer;
    }

    /**
     * The services DrawerActivity starts and binds, created as Android would (the last test's let go
     * first): call before DrawerActivity opens.
     */
    public static void startServices() {
        if (service != null && service.getWsusername() != null) {
            // The last test's service lets go of its box and relay connection, as a log-out does.
            service.disconnect(false);
            waitFor("the relay to let go of the last test's box", () -> relay.idle());
        }
        service = startService(WebsocketService.class);
        // DrawerActivity binds WifiDirectService too; an earlier test's one still holds its port.
        // Its socket is let go only once its thread has left accept(), so wait for that.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals(POSSocketHandler.class.getName())) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        startService(WifiDirectService.class);
        // The phone's feature list, which Robolectric leaves null: it has Wi-Fi Direct.
        FeatureInfo wifiDirect = new FeatureInfo();
        wifiDirect.name = PackageManager.FEATURE_WIFI_DIRECT;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(wifiDirect);
    }

    /**
     * Attaches a box of the stand-in relay as the user does (Settings, add a box, code and PIN,
     * connect) and waits until the service reports it connected; the result goes back to the list.
     */
    public static void attachBox(DrawerActivity drawer, String code, String pin) {
        drawer.showSettings();
        waitFor("the box list", () -> drawer.findViewById(R.id.addNewKemykoBoxButton) != null);
        drawer.findViewById(R.id.addNewKemykoBoxButton).performClick();
        AddKemykoBoxActivity add = next(drawer, AddKemykoBoxActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.codeEditText)).setText(code);
        ((EditText) add.findViewById(R.id.pinEditText)).setText(pin);
        add.findViewById(R.id.connectButton).performClick();
        waitFor("box " + code + " connected", () -> drawer.getService().isConnected()
                && code.equals(drawer.getService().getCurrent_code()) && add.isFinishing());
        shadowOf(drawer).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    /**
     * Cuts the app's relay connection as a network drop does, and waits until the service sees it;
     * the service itself tries again 5 s later.
     */
    public static void dropRelay() throws ReflectiveOperationException {
        java.lang.reflect.Field ws = WebsocketService.class.getDeclaredField("ws");
        ws.setAccessible(true);
        ((com.neovisionaries.ws.client.WebSocket) ws.get(service)).disconnect();
        waitFor("the relay connection dropped", () -> !service.isConnected());
    }

    /**
     * Creates and starts the service as Android would for startService, and hands its binder to
     * whoever binds it.
     */
    public static <S extends Service> S startService(Class<S> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        S service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), cls), service.onBind(intent));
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
        ActivityController<T> controller = Robolectric.buildActivity(cls, started[0]).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** Pauses an activity next() built, as Android does when it starts another over it (returnTo resumes it). */
    public static void pause(Activity activity) {
        CONTROLLERS.get(activity).pause();
    }

    /** Recreates an activity next() built, as a rotation does, and returns the new instance. */
    public static <T extends Activity> T recreate(T activity) {
        @SuppressWarnings("unchecked")
        ActivityController<T> controller = (ActivityController<T>) CONTROLLERS.remove(activity);
        controller.recreate();
        CONTROLLERS.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Back from {@code started} (finished with its result) to {@code from}, which started it: as on
     * a device, {@code from} is paused, gets the result in onActivityResult and resumes, and
     * {@code started} (when next() built it) is paused, stopped and destroyed.
     */
    public static void returnTo(Activity from, Activity started) {
        ActivityController<?> controller = CONTROLLERS.get(from);
        ActivityController<?> done = CONTROLLERS.remove(started);
        controller.pause();
        if (done != null) {
            done.pause();
        }
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        controller.resume();
        if (done != null) {
            done.stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
