/*
 * Drives the basket and the order card through the app's own screens under Robolectric, against a
 * stub server that is started before each test and stopped after it. Each test enters through a
 * push-like launch from Session, then waits with Session.waitFor while the main looper's clock
 * runs so that asynchronous loads can finish. It checks both the views, found by id, and the
 * records the server keeps in its "orders" array. The first test follows one whole flow: catalogue
 * picks, basket quantities, date and slot, sending, the orders list, the read-only card and card
 * payment. The other tests cover a refused send without a phone, the next-day morning-slot rule
 * that depends on the device's hour, and turning a payable card into an editable one.
 */
package ru.telrolio.mod_service.Basket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.mod_pay.PayOrderFragment;
import ru.telrolio.mod_pay.PayTest;
import ru.telrolio.mod_service.Catalog.ServiceFragment;
import ru.telrolio.mod_service.Ordered.OrderedActivity;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.Session;
import stubserver.StubServer;

/** The basket (quantities, date and slot, send), the read-only card of a payable order and its payment. */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {
    /**
     * Set in setUp and stopped in tearDown, so each test gets its own running server and never
     * shares one with another test.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the server is always stopped before the
        // next test starts its own.
        server.stop();
    }

    /** The basket opened by a service push for s2. */
    private static BasketFragment pushedBasket() throws Exception {
        // The push data asks for the "orders" activity with service_uuid s2, and the main screen
        // shows a basket for it. The basket is looked up again after the wait because waitFor only
        // reports that the condition held.
        AsbMainActivity m = Session.push("activity", "orders", "service_uuid", "s2");
        Session.waitFor(() -> Session.find(m.getSupportFragmentManager(), BasketFragment.class) != null);
        return Session.find(m.getSupportFragmentManager(), BasketFragment.class);
    }

    /**
     * Opens the catalogue group whose grid cell carries the text group, waits until the service
     * list shows row, then clicks every list child that contains that text. If several children
     * match, all of them are clicked.
     */
    private static void check(View catalogue, String group, String row) throws Exception {
        // The button that opens the group sits in the parent of the label found by text, not in
        // the label itself.
        View g = Backend.withText(catalogue.findViewById(R.id.lay_grid), group);
        ((View) g.getParent()).findViewById(R.id.btn).performClick();
        LinearLayout list = catalogue.findViewById(R.id.list_serv);
        Session.waitFor(() -> Backend.withText(list, row) != null);
        for (int i = 0; i < list.getChildCount(); i++)
            if (Backend.withText(list.getChildAt(i), row) != null) list.getChildAt(i).performClick();
    }

    /**
     * Counts only orders with an id above 2003, so the records the store already holds at those
     * ids are not taken as sent. Each test therefore sees just the orders its own send created.
     */
    private List<JsonNode> newOrders() {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode d : server.store().array("orders"))
            if (d.path("id").asInt() > 2003) out.add(d);
        return out;
    }

    @Test
    public void twoServicesWithDateAndSlotAreSentAsOneOrderListedGroupedAndPaidByTheFirstLine() throws Exception {
        // A push for the "service" activity opens the catalogue. The test waits for all 5 service
        // items so that the groups below are filled before they are opened.
        AsbMainActivity m = Session.push("activity", "service");
        Session.waitFor(() -> {
            ServiceFragment f = Session.find(m.getSupportFragmentManager(), ServiceFragment.class);
            return f != null && f.ServiceItems.size() == 5;
        });
        ServiceFragment cat = Session.find(m.getSupportFragmentManager(), ServiceFragment.class);
        check(cat.getView(), "Сантехника", "Замена смесителя, шт.");
        // The back key leaves the opened group and returns to the grid, so the second group can
        // then be opened from it.
        m.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        check(cat.getView(), "Электрика", "Установка розетки, шт.");
        cat.getView().findViewById(R.id.btn_basket).performClick();
        Session.waitFor(() -> Session.find(m.getSupportFragmentManager(), BasketFragment.class) != null);
        BasketFragment b = Session.find(m.getSupportFragmentManager(), BasketFragment.class);
        View v = b.getView();

        LinearLayout lines = v.findViewById(R.id.basketList);
        // There is one basket line per picked service.
        assertEquals(2, lines.getChildCount());
        // The plus raises the second line to qty 2, giving 3 units in total. The total still reads
        // "2 услуги" because it counts lines, not units.
        lines.getChildAt(1).findViewById(R.id.img_plus).performClick();
        assertEquals("Итого 2 услуги на 2500 руб.", ((TextView) v.findViewById(R.id.txt_sum2)).getText().toString());
        // A date three days ahead is outside the next-day morning rule, so all slots are offered
        // whatever the device's hour.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        // The date is set by calling the callback directly, with no picker shown; the second
        // argument is passed as null.
        b.OnDateInput(day.getTime(), null);
        v.findViewById(R.id.dt_time).performClick();
        ListView slots = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking position 2 in the slot dialog shows "13:00 - 17:00". The same slot is stored on
        // the server as "с 13 до 17".
        slots.performItemClick(null, 2, 2);
        assertEquals("13:00 - 17:00", ((TextView) v.findViewById(R.id.dt_time)).getText().toString());
        // Sending the basket is seen to succeed when the main screen starts OrderedActivity.
        v.findViewById(R.id.fld_itog).performClick();

        Intent next = Session.started(m, OrderedActivity.class);
        List<JsonNode> sent = newOrders();
        // Each basket line becomes its own order record, and both records share one "order"
        // number. The first record is the qty 1 line with contractorDemandId s1; the second is the
        // qty 2 line.
        assertEquals(2, sent.size());
        assertEquals(sent.get(0).path("order").asText(), sent.get(1).path("order").asText());
        assertEquals("s1", sent.get(0).path("contractorDemandId").asText());
        assertEquals(1, sent.get(0).path("qty").asInt());
        assertEquals(2, sent.get(1).path("qty").asInt());
        // The expected date is formatted from the same Calendar in the default zone with the US
        // locale, so it matches the day that was picked.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()), sent.get(1).path("desireDate").asText());
        assertEquals("с 13 до 17", sent.get(1).path("desireTimeInterval").asText());
        assertEquals("+79001234567", sent.get(1).path("phone").asText());

        // Robolectric does not start the next activity by itself, so it is built from the intent
        // that was caught.
        OrderedActivity orders = Robolectric.buildActivity(OrderedActivity.class, next).setup().get();
        ListView list = orders.findViewById(R.id.orderList);
        // The stored orders show as 2 rows when nothing has been sent (see the last test). The two
        // new lines add only one grouped row, which gives 3.
        Session.waitFor(() -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2 услуги", ((TextView) row.findViewById(R.id.groupText)).getText().toString());
        assertEquals("Заявка № " + sent.get(0).path("order").asText(), ((TextView) row.findViewById(R.id.numberText)).getText().toString());

        // "Оплатить" pays the card's first line (its price × qty) on the pay page; back on the list the status is checked.
        row.performClick();
        // Tapping the grouped row opens a basket card as a fragment inside the orders activity.
        Session.waitFor(() -> Session.find(orders.getSupportFragmentManager(), BasketFragment.class) != null);
        View card = Session.find(orders.getSupportFragmentManager(), BasketFragment.class).getView();
        // The pay field becomes visible only once the card has loaded, so the test waits for it
        // rather than asserting it at once.
        Session.waitFor(() -> card.findViewById(R.id.fld_pay).getVisibility() == View.VISIBLE);
        card.findViewById(R.id.fld_pay).performClick();
        PayOrderFragment pay = PayTest.ready(orders.getSupportFragmentManager(), PayOrderFragment.class);
        pay.getView().findViewById(R.id.chk_order_lis).performClick();
        PayTest.payByCard(orders, pay);
        Session.waitFor(() -> Session.find(orders.getSupportFragmentManager(), PayOrderFragment.class) == null);
        // The pay page's orderId argument names the record that was paid. Only that record turns
        // "Оплачено", and the other sent lines stay "К оплате".
        JsonNode first = server.store().find("orders", "id", pay.getArguments().getString("orderId"));
        assertEquals("Оплачено", first.path("demandPayStatusName").asText());
        for (JsonNode d : sent) if (d != first) assertEquals("К оплате", d.path("demandPayStatusName").asText());
    }

    @Test
    public void basketWithoutPhoneIsRefused() throws Exception {
        // The pushed basket holds one line, for s2.
        BasketFragment b = pushedBasket();
        ((EditText) b.getView().findViewById(R.id.edt_phone)).setText("");
        b.getView().findViewById(R.id.fld_itog).performClick();
        // The refusal shows only as a toast. After it no order reached the server, the fragment is
        // still added and its single line is kept.
        Session.waitFor(() -> "Укажите телефон для связи".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(newOrders().isEmpty());
        assertTrue(b.isAdded());
        assertEquals(1, b.Items.size());
    }

    @Test
    public void morningSlotForTomorrowIsDroppedFrom15OnlyForTheDayAfterToday() throws Exception {
        // The rule drops the next day's morning slot once the device's hour is 15 or later. The
        // default zone is swapped so that "now" has the chosen hour.
        BasketFragment b = pushedBasket();
        TimeZone saved = TimeZone.getDefault();
        try {
            // At 10 o'clock all 3 entries are offered, the dialog's heading included.
            TimeZone.setDefault(Session.zoneAt(10));
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            b.OnDateInput(tomorrow.getTime(), null);
            assertEquals(3, Session.slotCount(b.getView()));

            TimeZone.setDefault(Session.zoneAt(16));
            // Calendar.getInstance reads the default zone, so tomorrow is computed again after the
            // zone changes.
            tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            b.OnDateInput(tomorrow.getTime(), null);
            // At 16 o'clock the morning slot is gone, which leaves 2 entries.
            assertEquals(2, Session.slotCount(b.getView()));

            // the same day of the month, a month or more later, is not tomorrow
            Calendar later = (Calendar) tomorrow.clone();
            do later.add(Calendar.MONTH, 1); while (later.get(Calendar.DAY_OF_MONTH) != tomorrow.get(Calendar.DAY_OF_MONTH));
            // This date shares only its day of the month with tomorrow. The count going back to 3
            // shows that the rule compares the whole date.
            b.OnDateInput(later.getTime(), null);
            assertEquals(3, Session.slotCount(b.getView()));
        } finally {
            // Restores the zone so that later tests do not run with a shifted clock.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void payableOrderOpensAsReadOnlyCardWithStatusAndPayThenRepeatMakesItEditable() throws Exception {
        // The push for "orders" makes the main screen start OrderedActivity, which pushOpens then
        // builds from the intent it caught.
        OrderedActivity orders = Session.pushOpens(OrderedActivity.class, "activity", "orders");
        ListView list = orders.findViewById(R.id.orderList);
        // The stored orders give 2 rows, and order 2002 comes first.
        Session.waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Заявка № 2002", ((TextView) row.findViewById(R.id.numberText)).getText().toString());
        // the catalogue was not opened, so the order keeps its own text
        assertEquals("Установка розетки", ((TextView) row.findViewById(R.id.nameText)).getText().toString());
        row.performClick();
        Session.waitFor(() -> Session.find(orders.getSupportFragmentManager(), BasketFragment.class) != null);
        BasketFragment b = Session.find(orders.getSupportFragmentManager(), BasketFragment.class);
        View v = b.getView();
        // The status text is filled in after the card opens, so the test waits for "Новая" before
        // checking the card's state.
        Session.waitFor(() -> "Новая".equals(((TextView) v.findViewById(R.id.statusText)).getText().toString()));

        // A payable order opens read-only: the main button reads "Повторить", pay is offered, the
        // reason shows "К оплате" and the phone cannot be edited.
        assertTrue(b.Readonly);
        assertEquals("Повторить", ((TextView) v.findViewById(R.id.fld_itog)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.fld_pay).getVisibility());
        assertEquals("К оплате", ((TextView) v.findViewById(R.id.reasonText)).getText().toString());
        assertFalse(v.findViewById(R.id.edt_phone).isEnabled());

        // "Повторить" switches the same fragment to editable without opening a new screen. The
        // button then reads "Оформить заявку" and the phone field is enabled again.
        v.findViewById(R.id.fld_itog).performClick();
        assertFalse(b.Readonly);
        assertEquals("Оформить заявку", ((TextView) v.findViewById(R.id.fld_itog)).getText().toString());
        assertTrue(v.findViewById(R.id.edt_phone).isEnabled());
    }
}
