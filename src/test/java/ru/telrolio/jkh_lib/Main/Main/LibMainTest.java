/*
 * Tests the jkh_lib MainActivity started directly by an intent after Backend.signIn. start()
 * builds it through a controller kept in a field and waits until both the balance and the
 * action-bar account line are filled. Before start, the tests edit the stub server's JSON store to
 * shape what the screen receives: autopay on, no charge periods, a closed account chosen by the
 * account_id extra, or otherInfo flags. They then check the views, the dialogs, and what was saved
 * through StoreBase.
 */
package ru.telrolio.jkh_lib.Main.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.telrolio.asb.Backend;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.R;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_news.News.NewsFragment;
import ru.telrolio.mod_transactions.TransactionsActivity;
import stubserver.StubServer;

/** The library's own main screen, started by its intent with a stored login. */
@RunWith(RobolectricTestRunner.class)
public class LibMainTest {
    private StubServer server;
    /**
     * Kept so the last test can pause, stop and restart the same activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in through the splash (which binds the stored login), then starts the screen by its intent. */
    private MainActivity start(Intent intent) throws Exception {
        Backend.signIn();
        // setClass sets the component on the caller's intent, so callers pass a bare Intent that
        // carries only extras.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        // Waiting for both texts means the account's balance and header have been drawn before any
        // assertion.
        Backend.waitFor(() -> text(main, R.id.txt_saldo).length() > 0 && topText(main, R.id.txt_acc).length() > 0);
        return main;
    }

    static String text(MainActivity main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    /**
     * Returns an empty string for a null root or a missing view, so polling conditions can call it
     * before the layouts exist.
     */
    static String text(View root, int id) {
        TextView v = root == null ? null : root.findViewById(id);
        return v == null ? "" : v.getText().toString();
    }

    /** The account line sits in the action bar; the linked-accounts rows below reuse its id. */
    static String topText(MainActivity main, int id) {
        // Searching only under lay_left finds the header's txt_acc rather than a linked-account
        // row that reuses the id.
        return text(main.findViewById(R.id.lay_left), id);
    }

    /**
     * Returns the live node from the server store, so put and remove on it change what the server
     * answers; an unknown id fails the test with that id.
     */
    private ObjectNode account(String id) {
        for (JsonNode a : server.store().array("accounts"))
            if (a.path("id").asText().equals(id)) return (ObjectNode) a;
        throw new AssertionError(id);
    }

    @Test
    public void showsAccountBalanceAndOpensHistoryAndNews() throws Exception {
        MainActivity main = start(new Intent());
        // CurPeriod being set shows the period data arrived, which the charge title checked below
        // depends on.
        Backend.waitFor(() -> main.CurPeriod != null);

        assertEquals("ЛС №9800123456", topText(main, R.id.txt_acc));
        assertTrue(text(main, R.id.txt_saldo), text(main, R.id.txt_saldo).contains("543"));
        assertEquals("Всего задолженность", text(main, R.id.txt_saldo_title));
        assertEquals(main.getString(R.string.pay), text(main, R.id.btn_pay));
        assertEquals("Всего начислено за Ноябрь 2026", text(main, R.id.txt_charge_title));
        assertTrue(main.findViewById(R.id.btn_charge).isEnabled());

        // Called directly with a null view; the started intent is read from the shadow and not
        // launched.
        main.onTransactionsClick(null);
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(TransactionsActivity.class.getName(), history.getComponent().getClassName());

        // What the bottom bar's news button does: the news feed slides into the bottom section.
        main.setFragment(main.getString(R.string.mod_news));
        Backend.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_bottom_frag) != null);
        Fragment bottom = main.getSupportFragmentManager().findFragmentById(R.id.frame_bottom_frag);
        assertTrue(bottom instanceof NewsFragment);
    }

    @Test
    public void chargeButtonGoesOffWhenThePeriodsAreGoneAndAutoPayNoteShows() throws Exception {
        // Set on the server before start so the first load already carries autopay.
        account("101").put("AutopaymentOn", true);
        MainActivity main = start(new Intent());
        Backend.waitFor(() -> main.findViewById(R.id.btn_charge).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.auto_pay).getVisibility());
        assertEquals(main.getString(R.string.pay_auto_2), text(main, R.id.auto_pay));

        // Emptying chargePeriods and calling the swipe reload makes the screen reload with no
        // periods; the button must then be disabled and drawn in the charge_diabled colour.
        server.store().array("chargePeriods").removeAll();
        main.LoadDataServ_OnSwipe();
        Backend.waitFor(() -> !main.findViewById(R.id.btn_charge).isEnabled());
        assertEquals(Color.parseColor(main.getString(R.string.charge_diabled)),
                ((TextView) main.findViewById(R.id.btn_charge)).getCurrentTextColor());
    }

    @Test
    public void closedAccountIsMarkedAndAsksForAnother() throws Exception {
        Intent it = new Intent();
        // Asks for account 102; the screen must mark the header as closed and show an alert.
        it.putExtra("account_id", "102");
        MainActivity main = start(it);
        // Waits for both the alert and the header suffix, since the test needs both before it
        // asserts.
        Backend.waitFor(() -> lastAlert() != null && topText(main, R.id.txt_acc).endsWith("Закрыт"));

        assertEquals("ЛС №99-000777 - Закрыт", topText(main, R.id.txt_acc));
        AlertDialog dialog = lastAlert();
        assertTrue(dialog.isShowing());
        assertEquals("Лицевой счет закрыт. Выберите другой",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(main.CurAcc.active);
    }

    /** The newest alert shown (the requests' progress dialogs come and go in between). */
    public static AlertDialog lastAlert() {
        // Walks the shown dialogs from newest to oldest and returns the first AlertDialog, or null
        // when none was shown.
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        return null;
    }

    /** otherInfo without shouldConfirmContacts still keeps notShowRating and companyParams. */
    @Test
    public void otherInfoWithoutContactsKeepsTheOtherFlags() throws Exception {
        ObjectNode info = (ObjectNode) account("101").get("otherInfo");
        // The account's otherInfo loses shouldConfirmContacts but gains notShowRating and a
        // companyParams object, all before start.
        info.remove("shouldConfirmContacts");
        info.put("notShowRating", true);
        info.putObject("companyParams").put("PACS_enable", "1");
        start(new Intent());
        // A stored AccountOtherInfo row for 101 means the otherInfo answer was saved locally.
        Backend.waitFor(() -> StoreBase.GetObjectNull(AccountOtherInfo.class, " accountId = ? ", new String[]{"101"}) != null);

        String params = ((AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ", new String[]{"101"})).jsonParams;
        org.json.JSONObject json = new org.json.JSONObject(params);
        assertTrue(json.getBoolean("notShowRating"));
        assertEquals("1", json.getJSONObject("companyParams").getString("PACS_enable"));
        // So the rate counter running out shows no dialog.
        ShadowDialog.reset();
        // With the counter at 0, the restart goes through the screen's start path again; lastAlert
        // must stay null because notShowRating was kept.
        LocalDataManager.Rate_Us = 0;
        controller.pause().stop().restart();
        assertEquals(null, lastAlert());
    }
}
