/*
 * Tests AccountItemActivity for account 101, opened after Backend.mainScreen has loaded the
 * accounts. open() waits for the build name to show. askCode types an address, clicks send and,
 * once the code panel appears, reads the code the stub server saved under accountEmailCodes.
 * sendCode types a code into that panel and presses done. Each test checks both the server's
 * otherInfo for the account and the locally stored AccountOtherInfo.
 */
package ru.telrolio.mod_accs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.telrolio.asb.Backend;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import stubserver.StubServer;

/** The account details with delivery type and e-mail (mod_accs, by its intent), after the main screen has loaded the accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountDetailsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
        // Called only for what it loads; the returned screen is not kept.
        Backend.mainScreen();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private JsonNode serverInfo() {
        return server.store().find("accounts", "id", "101").path("otherInfo");
    }

    private AccountItemActivity open() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AccountItemActivity.class).putExtra("accountId", "101");
        AccountItemActivity item = Robolectric.buildActivity(AccountItemActivity.class, i).setup().get();
        // The build name arriving shows the account data has loaded.
        Backend.waitFor(() -> text(item, R.id.t_build_compl).length() > 0);
        return item;
    }

    /** Types a new address and asks for the code; returns the code the stand-in logged. */
    private String askCode(AccountItemActivity item, String mail) throws Exception {
        ((EditText) item.findViewById(R.id.t_mail)).setText(mail);
        // Clicks the inner view with id text inside btn_mail, not the btn_mail layout itself.
        item.findViewById(R.id.btn_mail).findViewById(R.id.text).performClick();
        Backend.waitFor(() -> item.findViewById(R.id.code_mail).getVisibility() == View.VISIBLE);
        // The code is read straight from the server store, keyed by the account id.
        return server.store().object("accountEmailCodes").path("101").path("code").asText();
    }

    private void sendCode(AccountItemActivity item, String code) {
        View panel = item.findViewById(R.id.code_mail);
        ((EditText) panel.findViewById(R.id.edt)).setText(code);
        panel.findViewById(R.id.btn_done).performClick();
    }

    @Test
    public void detailsChangeDeliveryTypeAndConfirmANewEmail() throws Exception {
        AccountItemActivity item = open();
        assertEquals("ЖК «Северный», корпус 2", text(item, R.id.t_build_compl));
        assertEquals("Бумажный ПД", text(item, R.id.t_deliv));

        item.findViewById(R.id.lay_deliv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Waits first for the server's value, then for the label, so both the request and the
        // screen update are confirmed.
        Backend.waitFor(() -> serverInfo().path("epdDelivType").asText().equals("email"));
        Backend.waitFor(() -> text(item, R.id.t_deliv).equals("ПД на электронную почту"));

        sendCode(item, askCode(item, "ivan.new@stub.invalid"));
        // The code panel going back to GONE shows the code was accepted; the server and the local
        // store must then both hold the new address.
        Backend.waitFor(() -> item.findViewById(R.id.code_mail).getVisibility() == View.GONE);
        assertEquals("ivan.new@stub.invalid", serverInfo().path("email").asText());
        AccountOtherInfo stored = (AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ", new String[]{"101"});
        assertEquals("ivan.new@stub.invalid", stored.email);
        assertEquals("email", stored.epdDelivType);
    }

    @Test
    public void wrongEmailCodeChangesNothing() throws Exception {
        AccountItemActivity item = open();
        String code = askCode(item, "ivan.new@stub.invalid");
        // Adds one to the real code modulo 10000 and pads it to four digits, so the wrong code
        // keeps the same shape: 0420 becomes 0421, and 9999 wraps to 0000.
        sendCode(item, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        Backend.waitFor(() -> "Неверный код".equals(ShadowToast.getTextOfLatestToast()));

        // The old address stays on the server and locally, and the code panel stays open for
        // another try.
        assertEquals("ivan.petrov@stub.invalid", serverInfo().path("email").asText());
        assertEquals(View.VISIBLE, item.findViewById(R.id.code_mail).getVisibility());
        AccountOtherInfo stored = (AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ", new String[]{"101"});
        assertEquals("ivan.petrov@stub.invalid", stored.email);
    }
}
