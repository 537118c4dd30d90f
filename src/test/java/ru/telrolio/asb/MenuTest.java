/*
 * Tests of the rows in the main screen's "Меню". Each test gets the main screen from
 * Backend.mainScreen, taps a row through Backend.tapMenu, then checks the activity it started or
 * the effect of logging out. Robolectric records started activities, so the profile and about
 * screens are built from the recorded intent to check what they show.
 */
package ru.telrolio.asb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_menu.AboutActivity;
import stubserver.StubServer;

/** The main screen's bottom bar "Меню" (AsbMenuFragment) and its rows. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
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

    /** The main screen that the launcher hands on to, with "Меню" and then the row tapped. */
    private static AsbMainActivity tapMenu(String row) throws InterruptedException {
        AsbMainActivity main = Backend.mainScreen();
        Backend.tapMenu(main, row);
        return main;
    }

    @Test
    public void menuOpensTheProfileOfTheSignedInUser() throws Exception {
        AsbMainActivity main = tapMenu("Данные пользователя");
        // The row only starts the profile screen; the test builds it from the recorded intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AsbUserActivity.class.getName(), next.getComponent().getClassName());
        AsbUserActivity user = Robolectric.buildActivity(AsbUserActivity.class, next).setup().get();
        // The profile shows the signed-in user's full name as the server returns it.
        assertEquals("Иван Петров", ((TextView) user.findViewById(R.id.edt_fio)).getText().toString());
    }

    @Test
    public void logoutEndsTheSessionAndGoesBackToTheStart() throws Exception {
        AsbMainActivity main = tapMenu("Выход из приложения");
        // Logout first asks for confirmation; the positive button confirms.
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's record for user 1 stops holding Backend.PASSWORD once logout has been
        // handled.
        Backend.waitFor(() -> !server.store().find("users", "id", "1").path("password").asText().equals(Backend.PASSWORD));
        assertEquals(AsbSplash.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The local user and password are cleared, and the splash is started again.
        assertNull(LocalDataManager.User);
        assertNull(LocalDataManager.Password);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        AsbMainActivity main = tapMenu("О приложении");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        // The text is built from BuildConfig.VERSION_NAME, so it follows the build.
        assertEquals("Версия " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.txt_versoin)).getText().toString());
    }
}
