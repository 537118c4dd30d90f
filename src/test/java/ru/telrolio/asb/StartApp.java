package ru.telrolio.asb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * Plays the host's part: starts the stand-in backend, then the app from its launcher, follows each
 * activity it starts and prints what each screen shows. Run by the README's start command; with
 * -Dstart.login=stored it starts as the stand-in's signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Backend.resetLogin();
        StubServer server = Backend.start();
        try {
            if ("stored".equals(System.getProperty("start.login"))) {
                Backend.storeLogin("AsbSplash");
            }
            Activity screen = Robolectric.buildActivity(AsbSplash.class).setup().get();
            for (int i = 0; i < 8 && screen != null; i++) {
                Activity shown = screen;
                ShadowActivity shadow = shadowOf(shown);
                Intent next = null;
                long end = System.currentTimeMillis() + 8000;
                while (next == null && System.currentTimeMillis() < end) {
                    Backend.idle();
                    next = shadow.getNextStartedActivity();
                }
                System.out.println("=== " + shown.getClass().getName());
                print(shown.getWindow().getDecorView());
                if (next == null || next.getComponent() == null) {
                    break;
                }
                screen = (Activity) Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        } finally {
            server.stop();
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
