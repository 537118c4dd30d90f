/*
 * Follows a repair request from the main screen's action through its screen: a topic picked from 3
 * loaded types, a text and a photo, then sending and returning RESULT_OK. The stub server's
 * records are checked, then the orders list that the main screen opens on that result. Reopening
 * the request shows its downloaded file in read-only view. Two tests first store an account switch
 * in the server's "disabledInterfaces" for account 101 and wait for the main screen to hold it;
 * this shows the floor field or the time field. The time field follows the same next-day
 * morning-slot rule as the basket.
 */
package ru.telrolio.mod_service.Ppr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.core_lib.Handlers.DisableIntfsHandler;
import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.mod_service.Ordered.OrderedActivity;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.ServOrder;
import ru.telrolio.mod_service.Session;
import stubserver.StubServer;

/** A repair request from the main screen's action, with a topic and a photo, sent, listed, and opened with its file. */
@RunWith(RobolectricTestRunner.class)
public class PprTest {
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

    /** The main screen's action for a repair request; its screen with a topic and a text. */
    private static PprActivity newRequest(AsbMainActivity main) throws Exception {
        // The action is found by its text on the main screen's view tree. The request screen is
        // then built from the intent that the tap started.
        Backend.tap(main.getWindow().getDecorView(), "Создать заявку на устранение неисправностей");
        PprActivity p = Robolectric.buildActivity(PprActivity.class, Session.started(main, PprActivity.class)).setup().get();
        // The topic picker is used only once all 3 types have loaded; the first entry is
        // "Протечка".
        Session.waitFor(() -> p.Types.size() == 3);
        p.findViewById(R.id.btn_type).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((EditText) p.findViewById(R.id.edt_text)).setText("Капает с потолка на кухне");
        return p;
    }

    /** The main screen once it has stored the account's switch (a "disabled interface" that shows a field) served by account/getDisabledInterfaces. */
    private AsbMainActivity switchOn(String name) throws Exception {
        // The switch must be in the account's record before the main screen loads it, so it is
        // added before the screen is created.
        server.store().find("accounts", "id", "101").putArray("disabledInterfaces").addObject().put("name", name).put("message", "");
        AsbMainActivity main = Backend.mainScreen();
        // Returning only once the handler reports the switch for account 101 means the request
        // screen opened next reads it.
        Backend.waitFor(() -> DisableIntfsHandler.isDisabledName("101", name) != null);
        return main;
    }

    @Test
    public void requestWithPhotoIsSentListedAndOpensWithItsFile() throws Exception {
        AsbMainActivity main = Backend.mainScreen();
        PprActivity p = newRequest(main);
        assertEquals("Протечка", ((TextView) p.findViewById(R.id.btn_type)).getText().toString());
        // The photo is added straight to Files, and updateFiles then refreshes the screen from
        // that list.
        p.Files.add(new FileItem(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "Фото 1"));
        p.updateFiles();
        p.findViewById(R.id.btn_send).performClick();
        // Sending finishes the screen with RESULT_OK, which the main screen reacts to further
        // down.
        Session.waitFor(p::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

        JsonNode d = server.store().find("orders", "initialText", "Капает с потолка на кухне");
        // The request is stored under group d1, with the phone compared through its 10-digit form,
        // and its photo is stored as an image/jpg file.
        assertEquals("d1", d.path("demandGroupId").asText());
        assertEquals("9001234567", stubserver.Store.phone10(d.path("phone").asText()));
        JsonNode f = server.store().find("demandFiles", "demandId", d.path("id").asText());
        assertEquals("image/jpg", f.path("contentType").asText());

        // the main screen opens the orders on the request's RESULT_OK
        shadowOf(main).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        OrderedActivity orders = Robolectric.buildActivity(OrderedActivity.class, Session.started(main, OrderedActivity.class)).setup().get();
        ListView list = orders.findViewById(R.id.orderList);
        // The new request makes 3 rows, and it comes first.
        Session.waitFor(() -> list.getAdapter().getCount() == 3);
        // the list is saved 10 ms after it shows, and the request screen reads its order from there
        Session.waitFor(() -> StoreBase.GetObjectNull(ServOrder.class, "id=?", new String[]{d.path("id").asText()}) != null);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Заявка № " + d.path("id").asText(), ((TextView) row.findViewById(R.id.numberText)).getText().toString());
        assertEquals("Капает с потолка на кухне", ((TextView) row.findViewById(R.id.nameText)).getText().toString());
        // Tapping the row starts PprActivity with the order's id in ppr_id.
        row.performClick();

        Intent open = Session.started(orders, PprActivity.class);
        assertEquals(d.path("id").asText(), open.getStringExtra("ppr_id"));
        PprActivity view = Robolectric.buildActivity(PprActivity.class, open).setup().get();
        // The file counts as ready only when it has a uri, and the test then checks that the file
        // it points to exists on disk.
        Session.waitFor(() -> view.Files.size() == 1 && view.Files.get(0).uri != null);
        assertEquals(f.path("name").asText(), view.Files.get(0).name);
        assertTrue(new java.io.File(view.Files.get(0).uri.getPath()).exists());
        assertEquals(1, ((LinearLayout) view.findViewById(R.id.lay_files)).getChildCount());
        // The reopened request is read-only: the button reads "Повторить" and the text cannot be
        // edited.
        assertEquals("Повторить", ((TextView) view.findViewById(R.id.btn_send)).getText().toString());
        assertTrue(!view.findViewById(R.id.edt_text).isEnabled());
    }

    @Test
    public void floorShownByTheAccountsSwitchMustBeFilled() throws Exception {
        PprActivity p = newRequest(switchOn("show_demand_floor"));
        // With the floor switch on, the floor field is shown and the date field stays hidden.
        assertEquals(View.VISIBLE, p.findViewById(R.id.edt_floor).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.dt_date).getVisibility());

        p.findViewById(R.id.btn_send).performClick();
        // An empty floor stops the send with a toast, and the send button stays visible for
        // another try.
        assertEquals("Нужно заполнить этаж", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, p.findViewById(R.id.btn_send).getVisibility());

        ((EditText) p.findViewById(R.id.edt_floor)).setText("3");
        p.findViewById(R.id.btn_send).performClick();
        Session.waitFor(p::isFinishing);
        // Once the floor is filled in, the send goes through and the server stores the floor "3".
        assertEquals("3", server.store().find("orders", "initialText", "Капает с потолка на кухне").path("floor").asText());
    }

    @Test
    public void morningSlotIsDroppedFrom15ForTomorrowOnlyNotForTheSameDayOfALaterMonth() throws Exception {
        PprActivity p = newRequest(switchOn("show_ppr_time"));
        // With the time switch on, the slot field is shown.
        assertEquals(View.VISIBLE, p.findViewById(R.id.dt_time).getVisibility());
        TimeZone saved = TimeZone.getDefault();
        try {
            // At 16 o'clock the next day's morning slot is dropped, leaving 2 entries with the
            // heading.
            TimeZone.setDefault(Session.zoneAt(16));
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            p.OnDateInput(tomorrow.getTime(), null);
            // The screen is an activity, so the slot field is looked up from its content view.
            assertEquals(2, Session.slotCount(p.findViewById(android.R.id.content)));

            Calendar later = (Calendar) tomorrow.clone();
            do later.add(Calendar.MONTH, 1); while (later.get(Calendar.DAY_OF_MONTH) != tomorrow.get(Calendar.DAY_OF_MONTH));
            p.OnDateInput(later.getTime(), null);
            // A later month's date with the same day of the month keeps all 3 entries, so the rule
            // compares the whole date.
            assertEquals(3, Session.slotCount(p.findViewById(android.R.id.content)));
        } finally {
            // Restores the default zone so that later tests keep the real clock.
            TimeZone.setDefault(saved);
        }
    }
}
