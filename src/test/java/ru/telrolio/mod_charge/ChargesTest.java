package ru.telrolio.mod_charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.node.ArrayNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.core_lib.Adapters.CustomPagerAdapter;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.mod_notifications.Notification;
import ru.telrolio.mod_service.Session;
import stubserver.StubServer;

/** Charges as the ASB main screen opens them (its bell's notification of new charges): periods, the period's details and its PDF bill. */
@RunWith(RobolectricTestRunner.class)
public class ChargesTest {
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

    /** The main screen that the launcher hands on to, its bell, and the notification "Начислено за ноябрь" tapped. */
    private static ChargeFragment openCharges() throws Exception {
        AsbMainActivity main = Backend.mainScreen();
        Backend.waitFor(() -> StoreBase.GetObjectNull(Notification.class, " id = ? ", new String[]{"9001"}) != null);
        ((ViewGroup) main.findViewById(R.id.lay_right)).getChildAt(0).performClick();
        Backend.idle();
        Backend.tap(((Fragment) main.getNotifFragment()).getView(), "Начислено за ноябрь");
        return charges(main, 3);
    }

    /** The charges fragment of the host (on its own or in a dialog), once the periods and the shown period's rows came. */
    public static ChargeFragment charges(FragmentActivity host, int periods) throws Exception {
        ChargeFragment[] f = new ChargeFragment[1];
        Backend.waitFor(() -> (f[0] = Session.find(host.getSupportFragmentManager(), ChargeFragment.class)) != null
                && f[0].Periods.size() == periods && !f[0].Charges.isEmpty() && f[0].epd != null);
        return f[0];
    }

    @Test
    public void chargesShowPeriodsDetailsAndOpenThePdf() throws Exception {
        ChargeFragment f = openCharges();
        CustomPagerAdapter adapter = (CustomPagerAdapter) f.mViewPager.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(2, f.mViewPager.getCurrentItem());
        assertEquals("Ноябрь 2026", ((TextView) adapter.getItemView(2).findViewById(R.id.txt_month)).getText().toString());
        assertEquals("Октябрь 2026", ((TextView) adapter.getItemView(2).findViewById(R.id.txt_prev)).getText().toString());
        ListView list = adapter.getItemView(2).findViewById(R.id.list);
        assertEquals(6, list.getAdapter().getCount());

        FragmentActivity main = f.getActivity();
        shadowOf(main).clearNextStartedActivities();
        f.getView().findViewById(R.id.img_upload).performClick();
        Backend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertNotNull(open.getData());
    }

    /** With a penalty row each group ends with its total; a service's tariff rows are not counted again. */
    @Test
    public void groupTotalCountsAServiceWithTariffsOnce() throws Exception {
        ((ArrayNode) server.store().object("chargesByAccount").path("101").path("5011").path("charges")).addObject()
                .put("id", 925).put("serviceName", "Пени").put("typeName", "Пени").put("unitPrice", "0")
                .put("toPay", 500).put("isPeny", true);
        ChargeFragment f = openCharges();
        ListView list = ((CustomPagerAdapter) f.mViewPager.getAdapter()).getItemView(2).findViewById(R.id.list);
        TextView total = list.getAdapter().getView(5, null, list).findViewById(R.id.txt_mid_itog);
        assertEquals("Итого за ЖКУ " + f.getString(R.string.price_rub, TextHandler.MoneyToString(514.40)), total.getText().toString());
    }

    /** Tariff rows come in kopecks like their service; the rows are kept under the period they belong to. */
    @Test
    public void tariffRowsInRublesAndCachedUnderTheirPeriod() throws Exception {
        ChargeFragment f = openCharges();
        String period = f.Periods.get(2).id;
        // The rows are stored 10 ms after they came (SetListAsync), so the clock has to move.
        Backend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return StoreBase.GetObjectList(Charge.class, " accountId = ? and ChPeriodId = ? ",
                    new String[]{"101", period}).size() == 6;
        });
        ArrayList<IdentityObject> cached = StoreBase.GetObjectList(Charge.class,
                " accountId = ? and ChPeriodId = ? and tarifName = ? ", new String[]{"101", period, "День"});
        assertEquals(111.60, ((Charge) cached.get(0)).accruedTotal, 0.001);
    }
}
