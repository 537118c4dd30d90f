/*
 * Checks "Мои заказы" as opened by tapped pushes, against a stub server started before each test
 * and stopped after it. A rating push opens the rating sheet for its order, and a confirm push
 * opens the "done" sheet. Each test fills its sheet and sends it, then checks what the server
 * stored and what the list now shows. The last test adds order lines to the store before opening,
 * to check that lines sharing one order number are grouped and that an order without a date is
 * still listed.
 */
package ru.telrolio.mod_service.Ordered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.telrolio.asb.Backend;
import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.Session;
import stubserver.StubServer;

/** "Мои заказы", opened by tapped pushes: tabs, grouping, the rating sheet and the "done" confirm sheet. */
@RunWith(RobolectricTestRunner.class)
public class OrderedTest {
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

    /**
     * Reads the text of the TextView with this id inside row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rateOrderPushOpensTheSheetWithItsQuestionAndTheRatingIsStoredAndShown() throws Exception {
        // The push names order 2003 and sets rate_order, so the orders list opens together with
        // the rating sheet for that order.
        OrderedActivity a = Session.pushOpens(OrderedActivity.class, "activity", "orders", "order_id", "2003", "rate_order", "1");
        Session.waitFor(() -> {
            RateDialogCustom d = Session.find(a.getSupportFragmentManager(), RateDialogCustom.class);
            // The question arrives after the sheet is shown, so the test waits for its text rather
            // than just for the sheet's view.
            return d != null && d.getView() != null && text(d.getView(), R.id.txt_question).equals("Протечка устранена?");
        });
        View sheet = Session.find(a.getSupportFragmentManager(), RateDialogCustom.class).getView();
        // Only the start of the title is checked, because it ends with the order's date.
        assertTrue(text(sheet, R.id.txt_title).startsWith("Оцените заявку №2003 от "));
        ((RatingBar) sheet.findViewById(R.id.rating)).setRating(4);
        ((EditText) sheet.findViewById(R.id.edt_comment)).setText("Спасибо");
        ((RadioButton) sheet.findViewById(R.id.rb_y)).setChecked(true);
        sheet.findViewById(R.id.btn_enter).performClick();

        JsonNode d = server.store().find("orders", "id", "2003");
        // The server gets the rating and the answer asynchronously, so the test waits for both
        // before reading the comment.
        Session.waitFor(() -> d.path("rating").asInt() == 4 && d.has("questionAnswer"));
        assertEquals("Спасибо", d.path("ratingComment").asText());
        assertTrue(d.path("questionAnswer").asBoolean());
        ListView list = a.findViewById(R.id.orderList);
        // Order 2003 is the list's second row, and its stars show the stored rating of 4 once the
        // list reloads.
        Session.waitFor(() -> ((RatingBar) list.getAdapter().getView(1, null, list).findViewById(R.id.rating)).getRating() == 4);

        // The archive tab holds only order 2001.
        a.findViewById(R.id.rb_arch).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Заявка № 2001", text(list.getAdapter().getView(0, null, list), R.id.numberText));
    }

    @Test
    public void notDoneAnswerOnTheConfirmSheetSendsCommentAndPhoto() throws Exception {
        // A "claims" push with claim_id 2003 and confirm_order opens the confirm sheet instead of
        // the rating sheet.
        OrderedActivity a = Session.pushOpens(OrderedActivity.class, "activity", "claims", "claim_id", "2003", "confirm_order", "1");
        Session.waitFor(() -> {
            ConfirmDialog d = Session.find(a.getSupportFragmentManager(), ConfirmDialog.class);
            return d != null && d.getView() != null;
        });
        ConfirmDialog dlg = Session.find(a.getSupportFragmentManager(), ConfirmDialog.class);
        View sheet = dlg.getView();
        assertEquals("Заявка №2003 выполнена", text(sheet, R.id.txt_title));
        ((RadioButton) sheet.findViewById(R.id.rb_n)).setChecked(true);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.lay_att).getVisibility());
        // The photo is added through addFile with an 8×8 bitmap, without going through a camera or
        // picker.
        dlg.addFile(new FileItem(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "Фото 1"));
        ((EditText) sheet.findViewById(R.id.edt_comment)).setText("Кран всё ещё течёт");
        sheet.findViewById(R.id.btn_enter).performClick();

        JsonNode d = server.store().find("orders", "id", "2003");
        // The store then holds 2 demand files, the one it started with and the photo just sent, so
        // the new file is at index 1.
        Session.waitFor(() -> d.has("confirmComment") && server.store().array("demandFiles").size() == 2);
        assertEquals("Кран всё ещё течёт", d.path("confirmComment").asText());
        // A "not done" answer puts the order back to "В работе".
        assertEquals("В работе", d.path("statusName").asText());
        JsonNode f = server.store().array("demandFiles").get(1);
        assertEquals("2003", f.path("demandId").asText());
        assertEquals("image/jpg", f.path("contentType").asText());
    }

    @Test
    public void linesOfOnePaidOrderAreGroupedByItsNumberAndAnUndatedOrderIsListed() throws Exception {
        // Two copies of order 2002 get new ids but share order number 3000 and a blank externalId,
        // and they are added to the store before the list opens.
        for (String id : new String[]{"3001", "3002"}) {
            ObjectNode d = ((ObjectNode) server.store().find("orders", "id", "2002").deepCopy()).put("id", id)
                    .put("order", "3000").put("externalId", "").put("createDate", "2026-11-20 10:00:00");
            server.store().array("orders").add(d);
        }
        // Order 2003 loses its creation date, so the list must still show an order that has none.
        server.store().find("orders", "id", "2003").remove("createDate");
        OrderedActivity a = Session.pushOpens(OrderedActivity.class, "activity", "pushStatusOrders");
        ListView list = a.findViewById(R.id.orderList);
        // The two added lines form one grouped row, which with the 2 rows already shown gives 3.
        Session.waitFor(() -> list.getAdapter().getCount() == 3);

        View grouped = list.getAdapter().getView(0, null, list);
        assertEquals("Заявка № 3000", text(grouped, R.id.numberText));
        assertEquals("2 услуги", text(grouped, R.id.groupText));
        // The undated order is the last row, and its date text is empty.
        View undated = list.getAdapter().getView(2, null, list);
        assertEquals("Заявка № 2003", text(undated, R.id.numberText));
        assertEquals("", text(undated, R.id.dateText));
    }
}
