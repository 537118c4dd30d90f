package ru.telrolio.asb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ru.telrolio.jkh_lib.Main.Main.MainActivity;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_menu.AboutActivity;
import ru.telrolio.mod_menu.DocsActivity;
import ru.telrolio.mod_menu.MenuFragment;
import stubserver.StubServer;

/** J23 and J25: the bottom bar's "Меню" (AsbMenuFragment) and the library's menu, in the library's main screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
        Backend.signIn();
        LocalDataManager.accountId = "101";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The main screen with the menu named by className open in its bottom panel. */
    private MainActivity openMenu(String className) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setFragment(className);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Backend.idle();
        return main;
    }

    private static View row(MainActivity main, Class<? extends Fragment> menu, String text) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (menu.isInstance(f)) {
                View v = find(f.getView(), text);
                assertNotNull(text, v);
                return v;
            }
        throw new AssertionError(menu.getSimpleName() + " is not shown");
    }

    /** The menu row (the clickable parent) whose text is text. */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return (View) v.getParent();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    @Test
    public void menuOpensTheProfileOfTheSignedInUser() throws Exception {
        MainActivity main = openMenu(RuntimeEnvironment.getApplication().getString(R.string.mod_menu));
        row(main, AsbMenuFragment.class, "Данные пользователя").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AsbUserActivity.class.getName(), next.getComponent().getClassName());
        AsbUserActivity user = Robolectric.buildActivity(AsbUserActivity.class, next).setup().get();
        assertEquals("Иван Петров", ((TextView) user.findViewById(R.id.edt_fio)).getText().toString());
    }

    @Test
    public void logoutEndsTheSessionAndGoesBackToTheStart() throws Exception {
        MainActivity main = openMenu(RuntimeEnvironment.getApplication().getString(R.string.mod_menu));
        row(main, AsbMenuFragment.class, "Выход из приложения").performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> !server.store().find("users", "id", "1").path("password").asText().equals(Backend.PASSWORD));
        assertEquals(AsbSplash.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(LocalDataManager.User);
        assertNull(LocalDataManager.Password);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        MainActivity main = openMenu(RuntimeEnvironment.getApplication().getString(R.string.mod_menu));
        row(main, AsbMenuFragment.class, "О приложении").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("Версия " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.txt_versoin)).getText().toString());
    }

    @Test
    public void libraryMenuAlsoOffersDocumentsAndThemes() throws Exception {
        MainActivity main = openMenu(MenuFragment.class.getName());
        assertNotNull(row(main, MenuFragment.class, "Темы"));
        row(main, MenuFragment.class, "Документы").performClick();
        assertEquals(DocsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
