package ru.telrolio.mod_charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.core_lib.Adapters.CustomPagerAdapter;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Main.Main.MainActivity;
import ru.telrolio.mod_service.Session;
import ru.telrolio.mod_sync_acc.LinkedAccountsTest;
import stubserver.StubServer;

/** J16: charges from the library's main screen: periods, the period's details and its PDF bill. */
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

    /** Signs in through the splash, as the stand-in's seeded user. */
    public static void signIn() throws Exception {
        Backend.signIn();
    }

    /** Signs in, then opens the library's main screen with the account loaded. */
    public static MainActivity openMain() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.CurAcc != null);
        return main;
    }

    /** The charges fragment inside its bottom dialog, once the periods and the shown period's rows came. */
    public static ChargeFragment charges(androidx.fragment.app.FragmentActivity host, int periods) throws Exception {
        ChargeFragment[] found = new ChargeFragment[1];
        Backend.waitFor(() -> {
            for (Fragment f : host.getSupportFragmentManager().getFragments())
                for (Fragment c : f.getChildFragmentManager().getFragments())
                    if (c instanceof ChargeFragment) found[0] = (ChargeFragment) c;
            return found[0] != null && found[0].Periods.size() == periods && !found[0].Charges.isEmpty() && found[0].epd != null;
        });
        return found[0];
    }

    @Test
    public void chargesShowPeriodsDetailsAndOpenThePdf() throws Exception {
        MainActivity main = openMain();
        main.onChargesClick(null);
        ChargeFragment f = charges(main, 3);
        CustomPagerAdapter adapter = (CustomPagerAdapter) f.mViewPager.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(2, f.mViewPager.getCurrentItem());
        assertEquals("Ноябрь 2026", ((TextView) adapter.getItemView(2).findViewById(R.id.txt_month)).getText().toString());
        assertEquals("Октябрь 2026", ((TextView) adapter.getItemView(2).findViewById(R.id.txt_prev)).getText().toString());
        ListView list = adapter.getItemView(2).findViewById(R.id.list);
        assertEquals(6, list.getAdapter().getCount());

        shadowOf(main).clearNextStartedActivities();
        f.getView().findViewById(R.id.img_upload).performClick();
        Backend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertNotNull(open.getData());
    }

    /** A linked account's charges open from the ASB main screen's panel: its own periods and bill. */
    @Test
    public void linkedAccountsChargesOpenFromTheMainScreen() throws Exception {
        AsbMainActivity main = LinkedAccountsTest.asbMain();
        LinkedAccountsTest.row(main).performClick();
        LinkedAccountsTest.row(main).findViewById(R.id.btn_charge).performClick();
        ChargeFragment[] f = new ChargeFragment[1];
        Backend.waitFor(() -> (f[0] = Session.find(main.getSupportFragmentManager(), ChargeFragment.class)) != null
                && f[0].Periods.size() == 2 && f[0].epd != null && String.valueOf(f[0].epd.path).endsWith(".pdf"));
        assertEquals("201", f[0].getArguments().getString("accountId"));
    }

    /** Tariff rows come in kopecks like their service; the rows are kept under the period they belong to. */
    @Test
    public void tariffRowsInRublesAndCachedUnderTheirPeriod() throws Exception {
        MainActivity main = openMain();
        main.onChargesClick(null);
        ChargeFragment f = charges(main, 3);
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
