/*
 * Drives the app end to end under Robolectric. It starts the stub backend and launches AsbSplash.
 * It then repeatedly waits for the shown activity to start another, prints the visible text of
 * each screen, and builds the started activity from its intent. When the shown screen's class name
 * matches the mod_login string and a parent opened it, signIn fills it from the console, its
 * result is handed back to the parent, and the parent's next start is awaited. The walk stops
 * after eight screens, when nothing is started in time, or when the started intent names no
 * component.
 */
package ru.telrolio.asb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Plays the host's part: starts the stand-in backend, then the app from its launcher, follows each
 * activity it starts and prints what each screen shows. Run by the README's start command; with
 * -Dstart.login=stored it starts as the stand-in's signed-in user, else the login screen reads the
 * phone and the code from the console.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Backend.resetLogin();
        StubServer server = Backend.start();
        // The finally stops the server even when a screen fails to build or a wait throws.
        try {
            // Only the exact value stored selects the signed-in start; any other value or no
            // property leaves the login to the console.
            if ("stored".equals(System.getProperty("start.login"))) {
                Backend.storeLogin("AsbSplash");
            }
            // setup() drives create, start and resume, so the splash may already be sending its
            // requests when the loop first waits on it.
            Activity screen = Robolectric.buildActivity(AsbSplash.class).setup().get();
            // parent and opened remember the screen that started the current one and the intent it
            // used, which are needed to hand a login result back.
            Activity parent = null;
            Intent opened = null;
            // Caps the walk at eight screens so screens that keep starting each other cannot loop
            // forever.
            for (int i = 0; i < 8 && screen != null; i++) {
                Activity shown = screen;
                // Waiting before printing lets the screen's requests answer, so the printed text
                // shows their results.
                Intent next = waitForNext(shown);
                System.out.println("=== " + shown.getClass().getName());
                print(shown.getWindow().getDecorView());
                // A login screen opened for a result does not move on by itself: after signing in,
                // its result code and intent go to the parent as a returned result, and the
                // parent's next start replaces next.
                if (shown.getClass().getName().equals(shown.getString(R.string.mod_login)) && parent != null) {
                    signIn(shown);
                    shadowOf(parent).receiveResult(opened, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
                    next = waitForNext(parent);
                }
                if (next == null || next.getComponent() == null) {
                    break;
                }
                // Pops the start that peek only looked at, so it is not found again if this screen
                // is waited on later.
                shadowOf(shown).getNextStartedActivity();
                parent = shown;
                opened = next;
                // The class is loaded by the name in the intent and built with that same intent,
                // so its extras reach the new screen.
                screen = (Activity) Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Polls for up to 8 seconds, idling the backend each round so queued work runs; returns the
     * first started intent without removing it, or null at timeout.
     */
    private static Intent waitForNext(Activity shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            Backend.idle();
            Intent next = shadowOf(shown).peekNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** The person's part on the login screen: types the phone, then the code from the stand-in's log. */
    private static void signIn(Activity login) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("phone> ");
        String phone = in.readLine();
        // End of input gives null and leaves the screen untouched.
        if (phone == null) {
            return;
        }
        login.<TextView>findViewById(R.id.edt_login).setText(phone.trim());
        login.findViewById(R.id.btn_enter).performClick();
        // Forty idle rounds give the request sent by the click time to answer before the screen is
        // printed with its prompt for the code.
        for (int i = 0; i < 40; i++) {
            Backend.idle();
        }
        print(login.getWindow().getDecorView());
        System.out.print("code (see the [stub] log)> ");
        String code = in.readLine();
        if (code == null) {
            return;
        }
        login.<TextView>findViewById(R.id.edt_pwd).setText(code.trim());
        // The code is only typed, not submitted by a click; the loop then idles for up to 8
        // seconds until the screen finishes.
        long end = System.currentTimeMillis() + 8000;
        while (!login.isFinishing() && System.currentTimeMillis() < end) {
            Backend.idle();
        }
        print(login.getWindow().getDecorView());
    }

    /**
     * Prints the non-empty text of each visible TextView depth first; a hidden view hides its
     * whole subtree, since the recursion stops there.
     */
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
