/*
 * Checks the accounts list, the per-account details screen and the main screen's account picker
 * against the stub backend. Backend.mainScreen signs in and waits until every account's info is
 * stored. openList then opens the list through the bottom menu and builds the activity that the
 * menu started. The tests compare rows with the stub's seeded accounts. They delete through the
 * confirmation dialog and follow a nickname from the details screen back to the list row. They
 * also mark an account inactive to test which picker rows close the picker.
 */
package ru.telrolio.asb.Accs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import stubserver.StubServer;

/** The accounts list (the app's mod_accs screen, from the main screen's menu), deleting an account; the account picker's rule. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Login state is process-wide, so it is cleared before each test's sign-in.
        Backend.resetLogin();
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The container with one child row per account; the tests below share it with the picker
     * dialog's layout.
     */
    public static ViewGroup rows(Activity a) {
        return a.findViewById(R.id.lay_list);
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The list as the app opens it: the main screen's bottom bar "Меню", then "Лицевые счета". */
    public static AccountsActivity openList(Activity main) throws Exception {
        // The menu only starts the activity; Robolectric builds it from the started intent so the
        // test holds the instance.
        Backend.tapMenu(main, "Лицевые счета");
        return Robolectric.buildActivity(AccountsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private AccountsActivity openList() throws Exception {
        return openList(Backend.mainScreen());
    }

    @Test
    public void listShowsTheBackendsAccounts() throws Exception {
        AccountsActivity list = openList();

        // The stub seeds two accounts: the first open, the second closed, which shows its close
        // label.
        assertEquals(2, rows(list).getChildCount());
        View first = rows(list).getChildAt(0), second = rows(list).getChildAt(1);
        assertEquals("ЛС №9800123456", text(first, R.id.txt_acc));
        assertEquals("г. Примерск, ул. Ленина, д. 10, кв. 25", text(first, R.id.txt_addr));
        assertEquals(View.GONE, first.findViewById(R.id.txt_close).getVisibility());
        assertEquals("ЛС №99-000777", text(second, R.id.txt_acc));
        assertEquals(View.VISIBLE, second.findViewById(R.id.txt_close).getVisibility());
    }

    @Test
    public void deletedAccountLeavesTheListAndTheServer() throws Exception {
        AccountsActivity list = openList();

        // The second row is account 102; its delete button asks first, and the positive button
        // confirms.
        rows(list).getChildAt(1).findViewById(R.id.img_del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> rows(list).getChildCount() == 1);
        // Local storage of the list is delayed, so the looper runs a little more before the stored
        // accounts are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1, StoreBase.GetObjectList(Account.class, " user=? ", new String[]{Backend.LOGIN}).size());

        assertEquals("ЛС №9800123456", text(rows(list).getChildAt(0), R.id.txt_acc));
        // The account is also gone from the stub's store, so the delete reached the server.
        assertNull(server.store().find("accounts", "id", "102"));
    }

    /** A closed account without openIfNotActiv stays unpicked; an active one is picked. */
    @Test
    public void pickerSelectsActiveAccountsOnly() throws Exception {
        // Account 102 is closed and now lacks openIfNotActiv, so the picker must not accept it.
        server.store().find("accounts", "id", "102").put("openIfNotActiv", false);
        AsbMainActivity main = Backend.mainScreen();
        ((ViewGroup) main.findViewById(R.id.lay_left)).getChildAt(0).performClick();
        Backend.idle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AccDlg");
        ViewGroup rows = picker.getView().findViewById(R.id.lay_list);

        // Tapping the closed account leaves the picker shown; tapping the open one at row 0 closes
        // it.
        rows.getChildAt(1).performClick();
        Backend.idle();
        assertTrue(picker.isAdded());
        rows.getChildAt(0).performClick();
        Backend.idle();
        assertFalse(picker.isAdded());
    }

    @Test
    public void detailsShowCachedInfoAndTheNicknameReachesTheList() throws Exception {
        AccountsActivity list = openList();
        rows(list).getChildAt(0).performClick();
        Intent toItem = shadowOf(list).getNextStartedActivity();
        AccountItemActivity item = Robolectric.buildActivity(AccountItemActivity.class, toItem).setup().get();

        // Address, tariff and resident count are read at once, because they come from the stored
        // account info.
        assertEquals("г. Примерск, ул. Ленина, д. 10, кв. 25", text(item.findViewById(android.R.id.content), R.id.t_addr));
        assertEquals("ТКО по нормативу", text(item.findViewById(android.R.id.content), R.id.t_tariff));
        assertEquals("Количество проживающих", text(item.findViewById(android.R.id.content), R.id.txt_count));
        assertEquals("2", text(item.findViewById(android.R.id.content), R.id.t_count));
        assertEquals(View.GONE, item.findViewById(R.id.t_inn).getVisibility());
        // Obj.Value is only waited for, as it arrives later than the cached fields.
        Backend.waitFor(() -> item.Obj != null && "ЖК «Северный», корпус 2".equals(item.Obj.Value));

        ((TextView) item.findViewById(R.id.edt_acc_add_name)).setText("Дом");
        item.OnBtnSaveAccNameClick(null);
        // A result is delivered to the list even with RESULT_CANCELED, and the list row then shows
        // the nickname after the number.
        shadowOf(list).receiveResult(toItem, Activity.RESULT_CANCELED, null);
        assertEquals("ЛС №9800123456 - Дом", text(rows(list).getChildAt(0), R.id.txt_acc));

        ((TextView) item.findViewById(R.id.edt_acc_add_name)).setText("");
        // An empty nickname leaves the title as the bare account number.
        item.OnBtnSaveAccNameClick(null);
        assertEquals("ЛС №9800123456", ((TextView) item.findViewById(R.id.title_txt)).getText().toString());
    }

    @Test
    public void passwordChangeShowsTheServersReason() throws Exception {
        AccountsActivity list = openList();
        rows(list).getChildAt(0).performClick();
        AccountItemActivity item = Robolectric.buildActivity(AccountItemActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        item.findViewById(R.id.btn_chpwd).performClick();
        Backend.idle();
        View d = ((DialogFragment) item.getSupportFragmentManager().findFragmentByTag("PwdDlg")).getView();
        ((TextView) d.findViewById(R.id.edt_new)).setText("newpass1");
        ((TextView) d.findViewById(R.id.edt_rep)).setText("newpass2");
        d.findViewById(R.id.btn).performClick();
        Backend.waitFor(() -> "Пароли не совпадают".equals(ShadowToast.getTextOfLatestToast()));
    }
}
