/*
 * Opens DocsActivity for a signed-in user with account 101 and checks its list against a
 * StubServer. setUp signs in through Backend and discards the main screen's start. Each test
 * builds the activity, reads the button texts in lay_list and follows where a row's tap leads. The
 * first three rows' addresses are fetched with a plain HttpURLConnection from outside the app,
 * expecting status 200.
 */
package ru.telrolio.mod_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ru.telrolio.asb.AsbSplash;
import ru.telrolio.asb.Backend;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import stubserver.StubServer;

/** The documents screen lists the links and the house's documents and opens one. */
@RunWith(RobolectricTestRunner.class)
public class DocsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
        AsbSplash splash = Backend.signIn();
        // the splash hands on to the main screen; take that start off the queue
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        // Set directly, so the documents screen works with account 101.
        LocalDataManager.accountId = "101";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Collects each row's btn text in order, so the whole list is compared at once.
     */
    private static List<String> rows(LinearLayout list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.btn)).getText().toString());
        return out;
    }

    @Test
    public void listsTheHouseDocumentsAndOpensOne() throws Exception {
        DocsActivity docs = Robolectric.buildActivity(DocsActivity.class).setup().get();
        LinearLayout list = docs.findViewById(R.id.lay_list);
        // Five rows: the fixed links plus the house's documents, which arrive later, so the test
        // polls the count.
        Backend.waitFor(() -> list.getChildCount() == 5);
        // The contracts row stays hidden: no contracts module is named.
        assertEquals(List.of("Нормативные документы", "Политика конфиденциальности", "Тарифы",
                "Договор управления домом", "Отчёт управляющей компании за 2025 год"), rows(list));

        // Index 4 is the yearly report, the last row in the expected list.
        View report = list.getChildAt(4);
        report.performClick();
        Intent[] open = new Intent[1];
        // The start may come after a delay, so the test polls; the one-element array lets the
        // lambda hand the intent out.
        Backend.waitFor(() -> (open[0] = shadowOf(docs).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, open[0].getAction());
        assertEquals("application/pdf", open[0].getType());
        assertNotNull(open[0].getData());
    }

    /** The policy, normative documents and tariffs open in a browser, which has no session. */
    @Test
    public void publicPagesOpenWithoutASession() throws Exception {
        DocsActivity docs = Robolectric.buildActivity(DocsActivity.class).setup().get();
        LinearLayout list = docs.findViewById(R.id.lay_list);
        // Rows 0 to 2 are the normative documents, the policy and the tariffs. Each tap queues one
        // browser intent, which is read and fetched right away.
        for (int i = 0; i < 3; i++) {
            list.getChildAt(i).performClick();
            HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(docs).getNextStartedActivity().getDataString()).openConnection();
            assertEquals(200, c.getResponseCode());
        }
    }
}
