/*
 * Checks the services catalogue opened by pushes, with a stub server started before each test and
 * stopped after it. A push naming a service shows the grid of groups and puts that service in the
 * basket. Search filters the list without regard to case, shows a contract price as text, and a
 * tapped described service opens the contractor's web page with the account and user in its URL.
 */
package ru.telrolio.mod_service.Catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.jkh_lib.System.WebActivity;
import ru.telrolio.mod_service.Basket.BasketFragment;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.Session;
import stubserver.StubServer;

/** The services catalogue, opened on the main screen by a tapped push. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Started in setUp and stopped in tearDown, so each test runs against its own server.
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

    @Test
    public void servicePushOpensCatalogueWithGroupsAndPutsTheServiceInTheBasket() throws Exception {
        // The push with service_uuid s2 leads to a basket. The catalogue is then read without a
        // wait of its own.
        AsbMainActivity m = Session.push("activity", "orders", "service_uuid", "s2");
        Session.waitFor(() -> Session.find(m.getSupportFragmentManager(), BasketFragment.class) != null);

        ServiceFragment cat = Session.find(m.getSupportFragmentManager(), ServiceFragment.class);
        GridLayout grid = cat.getView().findViewById(R.id.lay_grid);
        // The grid holds 3 group cells, among them the two checked by text.
        assertEquals(3, grid.getChildCount());
        assertNotNull(Backend.withText(grid, "Сантехника"));
        assertNotNull(Backend.withText(grid, "Поверка счётчиков"));
        BasketFragment basket = Session.find(m.getSupportFragmentManager(), BasketFragment.class);
        // The basket holds only the pushed service, and its name and price are kept as strings,
        // for example "900".
        assertEquals(1, basket.Items.size());
        assertEquals("Прочистка канализации", basket.Items.get(0).servname);
        assertEquals("900", basket.Items.get(0).servprice);
    }

    @Test
    public void searchShowsMatchingServicesAContractPriceAndTheContractorPage() throws Exception {
        AsbMainActivity m = Session.push("activity", "service");
        Session.waitFor(() -> {
            ServiceFragment f = Session.find(m.getSupportFragmentManager(), ServiceFragment.class);
            return f != null && f.ServiceItems.size() == 5;
        });
        View v = Session.find(m.getSupportFragmentManager(), ServiceFragment.class).getView();

        ((EditText) v.findViewById(R.id.findText)).setText("электро");
        LinearLayout list = v.findViewById(R.id.list_serv);
        Session.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Электромонтаж по договору, работа", ((TextView) list.getChildAt(0).findViewById(R.id.nameText)).getText().toString());
        // A service priced by contract shows "дог." instead of a number.
        assertEquals("дог.", ((TextView) list.getChildAt(0).findViewById(R.id.priceText)).getText().toString());

        ((EditText) v.findViewById(R.id.findText)).setText("поверка");
        // Requiring a descrText view tells the new result row apart from the previous one, since
        // both searches leave a single row.
        Session.waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.descrText) != null);
        list.getChildAt(0).performClick();
        // The contractor page opens in WebActivity. Its URL points at the local stub server and
        // carries account 101, service s5 and the user's phone digits without "+".
        Intent web = Session.started(m, WebActivity.class);
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").matches(
                "http://127\\.0\\.0\\.1:\\d+/api/v2/demand/contractorPage\\?accountId=101&contractorServiceId=s5&user=79001234567.*"));
    }
}
