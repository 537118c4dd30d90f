package ru.telrolio.mod_service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import ru.telrolio.asb.AsbSplash;
import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;

/** Test glue for the services screens: opened as a push opens them on the signed-in user's account 101, and waiting with the clock running. */
public final class Session {
    private Session() {
    }

    /** A tapped push with these data pairs: the launcher with them, then the main screen (account 101) that it hands on to. */
    public static AsbMainActivity push(String... data) throws InterruptedException {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), AsbSplash.class);
        for (int i = 0; i < data.length; i += 2) tap.putExtra(data[i], data[i + 1]);
        return Backend.mainScreen(tap);
    }

    /** push(data), then the activity of class c that the main screen starts for it. */
    public static <T extends Activity> T pushOpens(Class<T> c, String... data) throws InterruptedException {
        return Robolectric.buildActivity(c, started(push(data), c)).setup().get();
    }

    /** Like Backend.waitFor, but lets the main looper's clock run, for delayed posts and animations. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start one of class c, and returns its intent (others are passed over). */
    public static Intent started(Activity a, Class<?> c) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity())
                if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The first fragment of class c among fm's fragments and their children, or null. */
    public static <T extends Fragment> T find(FragmentManager fm, Class<T> c) {
        for (Fragment f : fm.getFragments()) {
            if (c.isInstance(f)) return c.cast(f);
            T in = f.isAdded() ? find(f.getChildFragmentManager(), c) : null;
            if (in != null) return in;
        }
        return null;
    }

    /** A zone in which the local time now has this hour (the slot rules read the device's clock). */
    public static TimeZone zoneAt(int hour) {
        int k = hour - LocalTime.now(ZoneOffset.UTC).getHour();
        if (k < -12) k += 24;
        if (k > 14) k -= 24;
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", k));
    }

    /** The number of entries the time-slot dialog of dt_time offers (its heading included). */
    public static int slotCount(View screen) {
        screen.findViewById(R.id.dt_time).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        int n = d.getListView().getAdapter().getCount();
        d.dismiss();
        return n;
    }
}
