/*
 * Drives the payment-history screen with Robolectric against a backend server started fresh for
 * each test. open taps the main screen's history item, takes the intent the main activity started,
 * builds TransactionsActivity from it and returns once the first entries have arrived. showLast
 * builds the list's last row, which makes the screen fetch older entries. row then finds an index
 * in the filtered list that TransactionsVis holds. The tests check paging back, the two type
 * filters with a click on each kind of row, the history shown again after the server stops, and
 * where paging ends.
 */
package ru.telrolio.mod_transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.mod_charge.ChargeFragment;
import ru.telrolio.mod_charge.ChargesTest;
import stubserver.StubServer;

/** The payment history, opened by the main screen's "История" button: paging back, filters, a charge row and a payment's receipt. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    /**
     * Assigned in setUp and stopped in tearDown, so no test reaches another test's server.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts, so each test begins from a reset login.
        Backend.resetLogin();
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The main screen's "История" button, and the history it starts (for the current account). */
    private static TransactionsActivity open(AsbMainActivity main) throws Exception {
        Backend.tap(main.findViewById(R.id.swipe), "История");
        // The intent is read from the shadow's record of started activities rather than launched,
        // and is checked to name TransactionsActivity before it is built.
        Intent it = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TransactionsActivity.class.getName(), it.getComponent().getClassName());
        // setup() moves the activity through create, start and resume, as a real launch would.
        TransactionsActivity a = Robolectric.buildActivity(TransactionsActivity.class, it).setup().get();
        // Returns only once the first page is in Transactions, so a caller can take its size as
        // the baseline for paging.
        Backend.waitFor(() -> !a.Transactions.isEmpty());
        return a;
    }

    /** Shows the list's last row, as scrolling to the end does, and waits for the older entries it asks for. */
    private static void showLast(TransactionsActivity a) throws Exception {
        ListView list = a.findViewById(R.id.list);
        // Asking the adapter for the last position builds that row. Its load view stays visible
        // while an older page is requested, and the wait ends when it is hidden again.
        View load = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.load);
        Backend.waitFor(() -> load.getVisibility() != View.VISIBLE);
    }

    /**
     * Searches the filtered TransactionsVis, not the full Transactions, and returns the first
     * matching index or -1; callers pass the result straight to getView.
     */
    private static int row(TransactionsActivity a, String type) {
        for (int i = 0; i < a.TransactionsVis.size(); i++)
            if (a.TransactionsVis.get(i).type.equals(type)) return i;
        return -1;
    }

    @Test
    public void historyPagesBackFiltersAndOpensChargesAndReceipts() throws Exception {
        TransactionsActivity a = open(Backend.mainScreen());
        int first = a.Transactions.size();
        showLast(a);
        // A larger total than the first page proves that showLast appended an older page.
        assertTrue(a.Transactions.size() > first);

        // The rb_p filter narrows only TransactionsVis to type "1" entries; Transactions keeps
        // every loaded entry.
        a.findViewById(R.id.rb_p).performClick();
        assertTrue(a.TransactionsVis.size() > 0);
        for (TransactionItem t : a.TransactionsVis) assertEquals("1", t.type);
        ListView list = a.findViewById(R.id.list);
        int pay = row(a, "1");
        // Cleared so that getNextStartedActivity returns the receipt intent and not an activity
        // started earlier.
        shadowOf(a).clearNextStartedActivities();
        list.getAdapter().getView(pay, null, list).performClick();
        Intent receipt = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, receipt.getAction());
        // The receipt link is the apiv2url string resource followed by the receipt path and the
        // order of the payment row.
        assertEquals(a.getString(R.string.apiv2url) + "pay/receipt?order=7002", receipt.getDataString());

        a.findViewById(R.id.rb_c).performClick();
        int charge = row(a, "0");
        // The count of type "0" rows equals the list size only when every visible row is a charge.
        assertEquals(a.TransactionsVis.size(), a.TransactionsVis.stream().filter(t -> t.type.equals("0")).count());
        list.getAdapter().getView(charge, null, list).performClick();
        ChargeFragment f = ChargesTest.charges(a, 3);
        assertEquals("101", f.getArguments().getString("accountId"));
        // The charge row hands its account and period on as string arguments of the fragment it
        // opens.
        assertEquals("202611", f.getArguments().getString("period"));
    }

    /** The history keeps a local copy, shown while the backend is down. */
    @Test
    public void historyIsShownFromTheLocalCopyWhenTheBackendIsDown() throws Exception {
        AsbMainActivity main = Backend.mainScreen();
        int shown = open(main).Transactions.size();
        // Lets work posted to the main looper run for 50 ms before the server goes down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        server.stop();
        // The second open has no server to ask, so the same count can only come from what the
        // first open kept.
        assertEquals(shown, open(main).Transactions.size());
    }

    /** Paging ends at the oldest entry: each entry is listed once, and no further request goes out. */
    @Test
    public void pagingStopsAtTheOldestEntry() throws Exception {
        TransactionsActivity a = open(Backend.mainScreen());
        // The cast exposes doNtLoadUp, the flag that marks the end of paging.
        TransactionsData data = (TransactionsData) a.IODataLayer;
        // A wall-clock limit of 30 s ends the loop if the flag never sets, and the assertion after
        // it then fails.
        long end = System.currentTimeMillis() + 30000;
        while (!data.doNtLoadUp && System.currentTimeMillis() < end)
            showLast(a);
        assertTrue(data.doNtLoadUp);
        Set<String> seen = new HashSet<>();
        // Date millis, type and url together form each entry's key, so a repeated entry collapses
        // in the set and leaves it smaller than the list.
        for (TransactionItem t : a.Transactions) seen.add(t.date.getTime() + t.type + t.url);
        assertEquals(22, a.Transactions.size());
        assertEquals(22, seen.size());
        // One more scroll to the end after the flag is set must add nothing.
        showLast(a);
        assertEquals(22, a.Transactions.size());
    }
}
