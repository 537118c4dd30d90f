/*
 * Checks the e-mailed-bills prompt on the main screen against a StubServer. setUp starts a fresh
 * server, and the test edits the server's store before opening the main screen. It answers two
 * alert dialogs, then waits for the change to reach both the server's account record and the app's
 * local AccountOtherInfo row. tearDown stops the server so the next test can start its own. The
 * helper latest picks the alert now on screen out of every dialog Robolectric has recorded.
 */
package ru.telrolio.mod_accs;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.telrolio.asb.Backend;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import stubserver.StubServer;

/** otherInfo's epdNotification makes the main screen prompt a paper-bill account to e-mailed bills. */
@RunWith(RobolectricTestRunner.class)
public class CheckEpdTest {
    /**
     * Created anew for each test in setUp; the test reads and edits its in-memory store directly.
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

    /** The last alert still showing (the loading dialogs of later requests come and go). */
    private static AlertDialog latest() {
        // Walks every dialog shown so far from the newest back. The loop has no end test, so it
        // depends on a showing alert being present; with none, get(-1) throws
        // IndexOutOfBoundsException.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--)
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
    }

    @Test
    public void promptSwitchesToEmailBillsWithTheAccountsAddress() throws Exception {
        ((ObjectNode) server.store().find("accounts", "id", "101").get("otherInfo")).put("epdNotification", true);
        // The user's one account: the prompt, placed on the first other info that arrives, reads this one's.
        server.store().find("accounts", "id", "102").put("userId", "nobody");
        // Opened only after both store edits, so the first otherInfo the app receives already
        // carries epdNotification for account 101.
        Backend.mainScreen();

        assertEquals("Вы хотите перейти на получение квитанций по электронной почте?",
                ((TextView) latest().findViewById(android.R.id.message)).getText().toString());
        // Accepting the prompt opens a second alert with an edit field; idle lets it appear before
        // latest() is read again.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.idle();
        // The field is prefilled with the address the server's data holds for the account.
        assertEquals("ivan.petrov@stub.invalid", ((TextView) latest().findViewById(R.id.edt)).getText().toString());
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two waits: first the server's record for account 101 must show epdDelivType email, then
        // the app's local store must hold the same value, so the change is seen on both sides.
        Backend.waitFor(() -> server.store().find("accounts", "id", "101").path("otherInfo").path("epdDelivType").asText().equals("email"));
        Backend.waitFor(() -> ((AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ",
                new String[]{"101"})).epdDelivType.equals("email"));
    }
}
