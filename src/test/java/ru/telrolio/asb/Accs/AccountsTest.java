package ru.telrolio.asb.Accs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.R;
import ru.telrolio.jkh_lib.Listeners.AccsDlgListener;
import ru.telrolio.jkh_lib.Models.Account;
import stubserver.StubServer;

/** J20: the accounts list (the app's mod_accs screen), deleting an account; J5's picker rule. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = SignedIn.start();
        SignedIn.as("101");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    public static ViewGroup rows(android.app.Activity a) {
        return a.findViewById(R.id.lay_list);
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private AccountsActivity openList() throws Exception {
        Intent menu = new Intent(RuntimeEnvironment.getApplication(),
                Class.forName(RuntimeEnvironment.getApplication().getString(R.string.mod_accs)));
        return (AccountsActivity) Robolectric.buildActivity(AccountsActivity.class, menu).setup().get();
    }

    @Test
    public void listShowsTheBackendsAccounts() throws Exception {
        SignedIn.cacheAccounts(2);
        AccountsActivity list = openList();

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
        SignedIn.cacheAccounts(2);
        AccountsActivity list = openList();

        rows(list).getChildAt(1).findViewById(R.id.img_del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> rows(list).getChildCount() == 1);
        SignedIn.settle();
        assertEquals(1, SignedIn.accounts().size());

        assertEquals("ЛС №9800123456", text(rows(list).getChildAt(0), R.id.txt_acc));
        assertNull(server.store().find("accounts", "id", "102"));
    }

    /** A host of the picker, as the main screen is. */
    public static class Host extends FragmentActivity implements AccsDlgListener {
        Account selected;

        @Override
        public void AccsDlgSelect(Account object) {
            selected = object;
        }
    }

    @Test
    public void pickerSelectsActiveAccountsOnly() throws Exception {
        server.store().find("accounts", "id", "102").put("openIfNotActiv", false);
        SignedIn.cacheAccounts(2);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, (AccountsList) Class.forName(host.getString(R.string.mod_accs_list)).newInstance())
                .commitNow();

        rows(host).getChildAt(1).performClick();
        assertNull(host.selected);
        rows(host).getChildAt(0).performClick();
        assertEquals("101", host.selected.accountId);
    }

    @Test
    public void closedAccountThatMayOpenIsSelectable() throws Exception {
        ObjectNode closed = server.store().find("accounts", "id", "102");
        assertTrue(closed.path("openIfNotActiv").asBoolean());
        SignedIn.cacheAccounts(2);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AccountsList()).commitNow();

        rows(host).getChildAt(1).performClick();
        assertEquals("102", host.selected.accountId);
        assertFalse(host.selected.active);
    }

    @Test
    public void detailsShowCachedInfoAndTheNicknameReachesTheList() throws Exception {
        SignedIn.cacheAccounts(2);
        SignedIn.cacheOtherInfo(server, "101", "{}");
        AccountsActivity list = openList();
        rows(list).getChildAt(0).performClick();
        Intent toItem = shadowOf(list).getNextStartedActivity();
        AccountItemActivity item = Robolectric.buildActivity(AccountItemActivity.class, toItem).setup().get();

        assertEquals("г. Примерск, ул. Ленина, д. 10, кв. 25", text(item.findViewById(android.R.id.content), R.id.t_addr));
        assertEquals("ТКО по нормативу", text(item.findViewById(android.R.id.content), R.id.t_tariff));
        assertEquals("Количество проживающих", text(item.findViewById(android.R.id.content), R.id.txt_count));
        assertEquals("2", text(item.findViewById(android.R.id.content), R.id.t_count));
        assertEquals(View.GONE, item.findViewById(R.id.t_inn).getVisibility());
        Backend.waitFor(() -> item.Obj != null && "ЖК «Северный», корпус 2".equals(item.Obj.Value));

        ((TextView) item.findViewById(R.id.edt_acc_add_name)).setText("Дом");
        item.OnBtnSaveAccNameClick(null);
        shadowOf(list).receiveResult(toItem, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("ЛС №9800123456 - Дом", text(rows(list).getChildAt(0), R.id.txt_acc));
    }

    @Test
    public void passwordChangeShowsTheServersReason() throws Exception {
        SignedIn.cacheAccounts(2);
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
