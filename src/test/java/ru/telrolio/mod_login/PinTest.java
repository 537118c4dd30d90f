/*
 * Checks the start-up PIN and the PIN-setting dialog against a StubServer with a stored login.
 * storePin writes the PIN and the require flag straight into the AsbSplash shared preferences.
 * Each test builds the splash and inspects the activity it starts. Keys are pressed by searching
 * the key layout for TextViews whose text equals each digit. The last test sets a PIN through the
 * dialog, resets the login and builds a new splash to see that the saved PIN is asked for.
 */
package ru.telrolio.mod_login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.telrolio.asb.AsbSplash;
import ru.telrolio.asb.Backend;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import stubserver.StubServer;

/** The PIN asked at start, and setting one in the PIN dialog that the first login offers. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
        // Uses the same preferences name, AsbSplash, that storePin writes to.
        Backend.storeLogin("AsbSplash");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * commit writes synchronously, so the splash built next already reads PIN and REQUIRE_PIN
     * true.
     */
    private static void storePin(String pin) {
        RuntimeEnvironment.getApplication().getSharedPreferences("AsbSplash", Context.MODE_PRIVATE).edit()
                .putString("PIN", pin).putBoolean("REQUIRE_PIN", true).commit();
    }

    /**
     * Presses each character in turn; click's result is ignored, so a character with no matching
     * key is skipped without notice.
     */
    private static void tap(View v, String digits) {
        for (char d : digits.toCharArray())
            click(v, String.valueOf(d));
    }

    /**
     * Depth-first search for a TextView whose text equals text. It returns performClick's result,
     * so a match without a click listener gives false and the search goes on; a true result stops
     * it, one key per call.
     */
    private static boolean click(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void startAsksForThePinAndOnlyTheRightOneOpensTheApp() throws Exception {
        // With a five-character PIN the splash starts the activity whose class name is kept in the
        // mod_login_pin string.
        storePin("24680");
        AsbSplash splash = Robolectric.buildActivity(AsbSplash.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(splash.getString(R.string.mod_login_pin), started.intent.getComponent().getClassName());
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, started.intent).setup().get();
        View keys = pin.findViewById(R.id.lay_numbers);

        // Five digits with the last one wrong: the toast and the still-open activity show the
        // refusal.
        tap(keys, "24681");
        assertEquals("Неверно", ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());

        // The right PIN sets RESULT_OK, and the result is then given back to the splash as Android
        // would.
        tap(keys, "24680");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        shadowOf(splash).receiveResult(started.intent, Activity.RESULT_OK, null);
        Backend.waitFor(splash::isFinishing);
        assertNotNull(StoreBase.GetObjectNull(User.class, "userUuid=?", new String[]{Backend.UUID}));
    }

    @Test
    public void aPinOtherThanFiveCharactersIsNotAsked() throws Exception {
        // A four-character PIN is stored with REQUIRE_PIN true, yet the splash finishes without
        // starting the PIN activity.
        storePin("2468");
        AsbSplash splash = Robolectric.buildActivity(AsbSplash.class).setup().get();
        Backend.waitFor(splash::isFinishing);
        // Drains every activity the splash started and checks that none is the PIN one.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertNotEquals(splash.getString(R.string.mod_login_pin), i.getComponent().getClassName());
        }
    }

    @Test
    public void thePinDialogSavesOnlyFiveCharactersAndTheNextStartAsks() throws Exception {
        AsbSplash host = Robolectric.buildActivity(AsbSplash.class).setup().get();
        // The dialog class is loaded by the name in mod_user_pin and shown with showNow, so its
        // view exists at once.
        DialogFragment dlg = (DialogFragment) Class.forName(host.getString(R.string.mod_user_pin)).newInstance();
        dlg.showNow(host.getSupportFragmentManager(), "PinDlg");
        View v = dlg.requireView();

        // Both fields match but have four characters, so a toast refuses them and requirePIN stays
        // false.
        v.<TextView>findViewById(R.id.edt_new).setText("1357");
        v.<TextView>findViewById(R.id.edt_rep).setText("1357");
        v.findViewById(R.id.btn).performClick();
        assertEquals("PIN должен быть 5 символов", ShadowToast.getTextOfLatestToast());
        assertFalse(LocalDataManager.requirePIN);

        v.<TextView>findViewById(R.id.edt_new).setText("13579");
        v.<TextView>findViewById(R.id.edt_rep).setText("13579");
        v.findViewById(R.id.btn).performClick();
        assertEquals("PIN установлен", ShadowToast.getTextOfLatestToast());

        // After resetLogin a new splash still starts the PIN activity, so the PIN the dialog saved
        // is read at start.
        Backend.resetLogin();
        AsbSplash next = Robolectric.buildActivity(AsbSplash.class).setup().get();
        assertEquals(next.getString(R.string.mod_login_pin),
                shadowOf(next).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
