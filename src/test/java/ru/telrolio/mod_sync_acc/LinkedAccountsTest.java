package ru.telrolio.mod_sync_acc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.mod_charge.ChargeFragment;
import ru.telrolio.mod_pay.PayFragment;
import ru.telrolio.mod_pay.PayTest;
import ru.telrolio.mod_service.Session;
import stubserver.StubServer;

/** The linked (capital repair) accounts panel of the main screen that the launcher hands on to. */
@RunWith(RobolectricTestRunner.class)
public class LinkedAccountsTest {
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

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The first row of the main screen's linked accounts panel, or null. */
    private static View row(AsbMainActivity main) {
        AccsFragment f = Session.find(main.getSupportFragmentManager(), AccsFragment.class);
        ViewGroup list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.lay_list);
        return list == null || list.getChildCount() == 0 ? null : list.getChildAt(0);
    }

    /** The row shows the linked account; its buttons open its charges and its payment (to its own balance), a second tap its history. */
    @Test
    public void panelShowsTheLinkedAccountAndOpensItsChargesPaymentAndHistory() throws Exception {
        AsbMainActivity main = Backend.mainScreen();
        // On a first start the panel is placed before the main account's info is stored, and its rows may then lack the
        // balance (see AccsData.getAccInfo); the screen pulled down places them again.
        main.LoadDataServ_OnSwipe();
        Backend.waitFor(() -> row(main) != null && text(row(main), R.id.txt_saldo).equals(TextHandler.MoneyToString(-320.0)));
        View row = row(main);
        assertEquals("Капремонт", text(row, R.id.txt_acc));
        assertEquals("Начислено за Ноябрь 2026", text(row, R.id.txt_period));
        assertEquals(TextHandler.MoneyToString(80.0), text(row, R.id.txt_charge));
        Account linked = (Account) StoreBase.GetObject(Account.class, " parent=? and accountId=? ", new String[]{"101", "201"});
        assertEquals("addr-98-0001", linked.addressUUID);
        Backend.waitFor(() -> StoreBase.GetObjectNull(AccountOtherInfo.class, " accountId = ? ", new String[]{"201"}) != null);
        assertEquals("54.3", ((AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ", new String[]{"201"})).square);

        row.performClick();
        row.findViewById(R.id.btn_charge).performClick();
        Backend.waitFor(() -> {
            ChargeFragment c = Session.find(main.getSupportFragmentManager(), ChargeFragment.class);
            ViewPager periods = c == null || c.getView() == null ? null : c.getView().findViewById(R.id.viewpager);
            return periods != null && periods.getAdapter() != null && periods.getAdapter().getCount() == 2;
        });
        assertEquals("201", Session.find(main.getSupportFragmentManager(), ChargeFragment.class).getArguments().getString("accountId"));

        row.findViewById(R.id.btn_pay).performClick();
        PayFragment pay = PayTest.ready(main.getSupportFragmentManager(), PayFragment.class);
        ((TextView) pay.getView().findViewById(R.id.edt_to_pay)).setText("100");
        PayTest.payByCard(main, pay);
        assertEquals(-32000 + 10000, server.store().find("syncAccounts", "id", "201").path("balance").asLong());

        row.performClick();
        ShadowActivity.IntentForResult history = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(main.getString(R.string.mod_transactions), history.intent.getComponent().getClassName());
        assertEquals("201", history.intent.getStringExtra("accountId"));
    }
}
