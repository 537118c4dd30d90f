package ru.telrolio.asb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import stubserver.StubServer;

/** Test glue: the stand-in backend on the port that the app's settings name, and a fresh login state. */
public final class Backend {
    /** The seeded user of stubs/server/data.json. */
    public static final String LOGIN = "79001234567";
    public static final String PASSWORD = "stubkey-3f9c2a71";
    public static final String UUID = "5b0e7f3c-2a41-4c8e-9d17-6a2f0c1e9b01";

    private Backend() {
    }

    /** The stand-in on the settings' port, waiting while another run on this machine still holds that port. */
    public static StubServer start() throws Exception {
        // FileProvider keeps the roots it read for the whole process, but each test has its own data
        // folder: drop the roots an earlier test left, so this test's files can be shared.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Context ctx = RuntimeEnvironment.getApplication();
        int port = Uri.parse(ctx.getString(R.string.apiv2url)).getPort();
        long end = System.currentTimeMillis() + 300000;
        while (true) {
            try {
                return StubServer.start(port, Paths.get("stubs/server/data.json"));
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** Clears the process-wide login state that LocalDataManager keeps between activities. */
    public static void resetLogin() throws Exception {
        Field pref = LocalDataManager.class.getDeclaredField("savPref");
        pref.setAccessible(true);
        pref.set(null, null);
        LocalDataManager.userUuid = null;
        LocalDataManager.Password = null;
        LocalDataManager.User = null;
        LocalDataManager.accountId = null;
        LocalDataManager.Pin = null;
        LocalDataManager.requirePIN = false;
    }

    /** Stores a signed-in user the way the splash reads it (the first activity's preferences). */
    public static void storeLogin(String activityName) {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences(activityName, Context.MODE_PRIVATE).edit()
                .putString("USER", LOGIN).putString("PASSWORD", PASSWORD).putString("ACC_UUID", UUID).commit();
    }

    /** Signs the seeded user in as the app does: a stored login, then the launcher until it hands on. */
    public static AsbSplash signIn() throws InterruptedException {
        return signIn(null);
    }

    /** signIn() with the launcher started by this intent (a tapped push, a link); null: the plain launch. */
    public static AsbSplash signIn(Intent launch) throws InterruptedException {
        storeLogin("AsbSplash");
        AsbSplash splash = Robolectric.buildActivity(AsbSplash.class, launch).setup().get();
        waitFor(splash::isFinishing);
        return splash;
    }

    /** signIn(), then the main screen that the splash hands on to, once it has stored each account's info and other info. */
    public static AsbMainActivity mainScreen() throws InterruptedException {
        return mainScreen(null);
    }

    /** mainScreen() with the launcher started by this intent (see signIn(Intent)). */
    public static AsbMainActivity mainScreen(Intent launch) throws InterruptedException {
        Intent next = shadowOf(signIn(launch)).getNextStartedActivity();
        AsbMainActivity main = Robolectric.buildActivity(AsbMainActivity.class, next).setup().get();
        BooleanSupplier loaded = () -> {
            List<IdentityObject> accs = StoreBase.GetObjectList(Account.class, " user=? ", new String[]{LOGIN});
            return !accs.isEmpty() && accs.stream().map(a -> (Account) a).allMatch(a -> a.Address != null && !a.Address.isEmpty()
                    && StoreBase.GetObjectNull(AccountOtherInfo.class, " accountId = ? ", new String[]{a.accountId}) != null);
        };
        waitFor(loaded);
        // The accounts list is stored with a delay (StoreBase.SetListAsync), then each account's info.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        waitFor(loaded);
        return main;
    }

    /** Taps the view that shows text (or its nearest parent that takes clicks), then lets slides and fragment swaps run. */
    public static void tap(View root, String text) throws InterruptedException {
        View v = withText(root, text);
        if (v == null) throw new AssertionError("no view shows " + text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
    }

    /** The main screen's bottom bar "Меню", then its row that shows this text. */
    public static void tapMenu(Activity main, String row) throws InterruptedException {
        tap(main.getWindow().getDecorView(), "Меню");
        tap(main.getWindow().getDecorView(), row);
    }

    /** The first view under root that shows exactly this text, or null. */
    public static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = withText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Starts the signed-in app with the intent (a push's tap, a link; null: the launcher icon) and returns the main
     *  screen that the splash hands on to, once it has placed its actions (it opens the push right after). */
    public static AsbMainActivity launch(Intent it) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what an earlier start started is not this launch's
        }
        AsbMainActivity main = Robolectric.buildActivity(AsbMainActivity.class, shadowOf(signIn(it)).getNextStartedActivity()).setup().get();
        String actions = app.getString(R.string.frag_main_actions);
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.getClass().getName().equals(actions)));
        return main;
    }

    /** Lets the main looper run what background requests posted, for a moment. */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (requests run on background threads). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
