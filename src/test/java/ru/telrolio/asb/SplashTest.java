/*
 * Tests of the splash screen. With a stored login it loads the user from the server into the local
 * store, greets them and starts the main screen. Without one it starts the login screen for a
 * result. When the server's minimum app version is above the app's own, it shows the update dialog
 * and stores no user.
 */
package ru.telrolio.asb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.User;
import stubserver.StubServer;

/** The launcher with a stored login loads the user from the backend and goes on. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * One server per test, created in setUp and stopped in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void storedLoginLoadsUserGreetsAndGoesToMain() throws Exception {
        Backend.storeLogin("AsbSplash");
        ActivityController<AsbSplash> c = Robolectric.buildActivity(AsbSplash.class).setup();
        AsbSplash splash = c.get();
        // The splash finishes itself after loading, so this wait marks the end of its work.
        Backend.waitFor(splash::isFinishing);

        // The user is stored locally under Backend.UUID.
        User user = (User) StoreBase.GetObjectNull(User.class, "userUuid=?", new String[]{Backend.UUID});
        assertNotNull(user);
        assertEquals("Иван Петров", user.FIO);
        assertTrue(((TextView) splash.findViewById(R.id.txt_greet)).getText().toString().endsWith(", Иван Петров!"));
        // The support address is also read from the server into LocalDataManager.
        assertEquals("support@stub.invalid", ru.telrolio.jkh_lib.System.LocalDataManager.sup_mail);
        // The main screen's class name comes from the activ_main string resource.
        assertEquals(splash.getString(R.string.activ_main), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noStoredLoginStartsTheLoginScreenForResult() throws Exception {
        AsbSplash splash = Robolectric.buildActivity(AsbSplash.class).setup().get();
        // With no stored login the login screen, named by the mod_login string, is started for a
        // result with request code 7.
        ShadowActivity.IntentForResult started = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(splash.getString(R.string.mod_login), started.intent.getComponent().getClassName());
        assertEquals(7, started.requestCode);
    }

    @Test
    public void outdatedAppGetsTheForcedUpdateDialog() throws Exception {
        // A minimum version set high enough that the app counts as outdated.
        server.store().object("appConfig").put("minAppVersion", "9.0.0");
        Backend.storeLogin("AsbSplash");
        AsbSplash splash = Robolectric.buildActivity(AsbSplash.class).setup().get();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The update dialog stops the flow before the user is stored.
        assertEquals(null, StoreBase.GetObjectNull(User.class, "userUuid=?", new String[]{Backend.UUID}));
    }
}
