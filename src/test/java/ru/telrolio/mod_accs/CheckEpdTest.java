package ru.telrolio.mod_accs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.telrolio.asb.Accs.SignedIn;
import ru.telrolio.asb.Backend;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import stubserver.StubServer;

/** J21: the e-bill prompt moves a paper-bill account to e-mailed bills, once. */
@RunWith(RobolectricTestRunner.class)
public class CheckEpdTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = SignedIn.start();
        SignedIn.as("101");
        SignedIn.cacheAccounts(2);
        SignedIn.cacheOtherInfo(server, "101", "{\"needChangeEPD\":true}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void promptSwitchesToEmailBillsWithTheAccountsAddress() throws Exception {
        ActivitySubjectArea main = Robolectric.buildActivity(ActivitySubjectArea.class).setup().get();
        String name = main.getString(R.string.frag_check_epd);
        main.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, (CheckEpdFragment) Class.forName(name).newInstance()).commitNow();

        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.idle();
        assertEquals("ivan.petrov@stub.invalid", ((TextView) latest().findViewById(R.id.edt)).getText().toString());
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.idle();
        Backend.waitFor(() -> server.store().find("accounts", "id", "101").path("otherInfo").path("epdDelivType").asText().equals("email"));
        Backend.waitFor(() -> ((AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ",
                new String[]{"101"})).epdDelivType.equals("email"));
        Dialog done = latest();

        // The stored key is no longer "print": the prompt does not come again.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CheckEpdFragment()).commitNow();
        assertSame(done, ShadowDialog.getLatestDialog());
    }
}
