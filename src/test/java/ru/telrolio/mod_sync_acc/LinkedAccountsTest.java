package ru.telrolio.mod_sync_acc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.telrolio.asb.Accs.SignedIn;
import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Listeners.ChargeDlgListener;
import ru.telrolio.jkh_lib.Listeners.PayFragListener;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.mod_pay.PayFragment;
import ru.telrolio.mod_pay.PayTest;
import stubserver.StubServer;

/** J19: the linked (capital repair) accounts panel of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LinkedAccountsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = SignedIn.start();
        SignedIn.as("101");
        SignedIn.cacheAccounts(2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A main screen: it opens charges, payment and transactions. */
    public static class Main extends ActivitySubjectArea implements ChargeDlgListener, PayFragListener {
        String charges, pay, transactions;

        @Override
        public void openCharge(String period, String accountId) {
            charges = accountId;
        }

        @Override
        public void onPayChargeClick(String period, String accountId) {
            pay = accountId;
        }

        @Override
        public void openTransactions(Account acc) {
            transactions = acc.accountId;
        }
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The ASB main screen reached from the launcher, once its panel shows the linked account's period. */
    public static AsbMainActivity asbMain() throws Exception {
        Backend.resetLogin();
        AsbMainActivity main = Robolectric.buildActivity(AsbMainActivity.class, shadowOf(Backend.signIn()).getNextStartedActivity()).setup().get();
        Backend.waitFor(() -> row(main) != null && text(row(main), R.id.txt_period).startsWith("Начислено за"));
        return main;
    }

    /** The first row of the main screen's linked accounts panel, or null. */
    public static View row(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof AccsFragment && f.getView() != null) {
                ViewGroup list = f.getView().findViewById(R.id.lay_list);
                return list.getChildCount() > 0 ? list.getChildAt(0) : null;
            }
        return null;
    }

    /** On the ASB main screen: the linked account's other info is stored whole, and its payment goes to its own balance. */
    @Test
    public void linkedAccountIsPaidFromTheMainScreen() throws Exception {
        AsbMainActivity main = asbMain();
        Backend.waitFor(() -> StoreBase.GetObjectNull(AccountOtherInfo.class, " accountId = ? ", new String[]{"201"}) != null);
        AccountOtherInfo info = (AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ", new String[]{"201"});
        assertEquals("54.3", info.square);

        row(main).performClick();
        row(main).findViewById(R.id.btn_pay).performClick();
        PayFragment pay = PayTest.ready(main.getSupportFragmentManager(), PayFragment.class);
        ((TextView) pay.getView().findViewById(R.id.edt_to_pay)).setText("100");
        PayTest.payByCard(main, pay);
        assertEquals(-32000 + 10000, server.store().find("syncAccounts", "id", "201").path("balance").asLong());
    }

    @Test
    public void panelShowsTheLinkedAccountAndOpensItsChargesAndPayment() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, (AccsFragment) Class.forName(main.getString(R.string.mod_sync_acc)).newInstance())
                .commitNow();
        ViewGroup list = main.findViewById(R.id.lay_list);
        Backend.waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.txt_period).equals("Начислено за Ноябрь 2026"));
        View row = list.getChildAt(0);
        Backend.waitFor(() -> text(row, R.id.txt_saldo).equals(TextHandler.MoneyToString(-320.0)));
        assertEquals("Капремонт", text(row, R.id.txt_acc));
        assertEquals(TextHandler.MoneyToString(80.0), text(row, R.id.txt_charge));
        Account linked = (Account) StoreBase.GetObject(Account.class, " parent=? and accountId=? ", new String[]{"101", "201"});
        assertEquals("addr-98-0001", linked.addressUUID);

        row.performClick();
        row.findViewById(R.id.btn_charge).performClick();
        row.findViewById(R.id.btn_pay).performClick();
        row.performClick();
        assertEquals("201", main.charges);
        assertEquals("201", main.pay);
        assertEquals("201", main.transactions);
    }
}
