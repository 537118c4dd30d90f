/*
 * Tests for adding an account through the accounts list, the add-account screen and registration,
 * and for the rules that enable the registration button. Robolectric records each activity started
 * for a result instead of launching it. The first test therefore builds each next activity from
 * the recorded intent and hands results back by hand with receiveResult, from registration to the
 * add screen and then to the list. Each test gets a fresh StubServer and a cleared login from
 * setUp, and tearDown stops the server.
 */
package ru.telrolio.asb.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.telrolio.asb.Accs.AccountsTest;
import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.Companies;
import stubserver.StubServer;

/** Adding an account from the accounts list through registration, and the registration form's rules. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {
    /**
     * One server per test, created in setUp and stopped in tearDown.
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

    /**
     * Sets the text directly, with no typing events; the id must belong to an EditText in the
     * activity, or the cast fails.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Works for buttons too, since Button is a TextView; btn_company and btn_uk are read this way.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void registeredAccountAppearsInTheListAndThePicker() throws Exception {
        AsbMainActivity main = Backend.mainScreen();
        Activity list = AccountsTest.openList(main);
        ((ViewGroup) list.findViewById(R.id.lay_right)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult toAdd = shadowOf(list).getNextStartedActivityForResult();
        // Request code 10 is the code the list later gets back through receiveResult with toAdd's
        // intent.
        assertEquals(10, toAdd.requestCode);
        assertEquals(AsbAddAccActivity.class.getName(), toAdd.intent.getComponent().getClassName());
        // The add screen is told which user it adds for through the "AddAccUser" extra.
        assertEquals("1", toAdd.intent.getStringExtra("AddAccUser"));

        // The company, from auth/companies, sets what the login field asks for.
        AsbAddAccActivity add = Robolectric.buildActivity(AsbAddAccActivity.class, toAdd.intent).setup().get();
        // The picker is opened only after both companies from the server are in the local store.
        Backend.waitFor(() -> StoreBase.GetObjectList(Companies.class, " 1=1 ", null).size() == 2);
        add.findViewById(R.id.btn_company).performClick();
        // Lets the dialog's fragment transaction run, so findFragmentByTag finds "InnerDialog".
        Backend.idle();
        DialogFragment dlg = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag("InnerDialog");
        ListView companies = dlg.getView().findViewById(R.id.list);
        // Position 1 is the second of the two companies; the chosen company then labels the button
        // and sets the login field's hint.
        companies.performItemClick(null, 1, 1);
        assertEquals("ООО «Примерсервис» — ЮЛ", text(add, R.id.btn_company));
        assertEquals("Номер договора / ИНН", ((TextView) add.findViewById(R.id.edt_login)).getHint().toString());

        add.findViewById(R.id.btn_reg).performClick();
        ShadowActivity.IntentForResult toReg = shadowOf(add).getNextStartedActivityForResult();
        // Registration is started from the add screen with request code 110, which is fed back at
        // the receiveResult below.
        assertEquals(110, toReg.requestCode);
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, toReg.intent).setup().get();
        type(reg, R.id.edt_acc, "9800654321");
        type(reg, R.id.edt_fio, "Сидорова");
        // Looks the account up by number and surname; the address and e-mail are filled in from
        // the server's answer, so the test waits for a non-empty address before reading them.
        reg.onFindClick(null);
        Backend.waitFor(() -> text(reg, R.id.edt_addr).length() > 0);
        assertEquals("г. Примерск, ул. Садовая, д. 5, кв. 12", text(reg, R.id.edt_addr));
        assertEquals("anna.sidorova@stub.invalid", text(reg, R.id.edt_email));
        type(reg, R.id.edt_pass, "secret-1");
        type(reg, R.id.edt_rep_pass, "secret-1");
        // Ticks the agreement; the second test shows the button stays disabled without it.
        reg.findViewById(R.id.chk_lis).performClick();
        reg.findViewById(R.id.btn_reg).performClick();
        // Registration finishes itself once the server has accepted the form, which happens
        // asynchronously.
        Backend.waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

        // Hands registration's OK back to the add screen, which then finishes with OK as well.
        shadowOf(add).receiveResult(toReg.intent, Activity.RESULT_OK, null);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Hands the add screen's OK back to the list, which reloads and shows the new account as
        // its third row, index 2.
        shadowOf(list).receiveResult(toAdd.intent, Activity.RESULT_OK, null);
        Backend.waitFor(() -> AccountsTest.rows(list).getChildCount() == 3);
        assertEquals("ЛС №9800654321", AccountsTest.text(AccountsTest.rows(list).getChildAt(2), R.id.txt_acc));

        // The picker on the main screen reads the accounts that the list stored.
        Backend.waitFor(() -> StoreBase.GetObjectNull(Account.class, " Address=? ", new String[]{"г. Примерск, ул. Садовая, д. 5, кв. 12"}) != null);
        ((ViewGroup) main.findViewById(R.id.lay_left)).getChildAt(0).performClick();
        Backend.idle();
        View picker = main.getSupportFragmentManager().findFragmentByTag("AccDlg").getView();
        // Three rows: the new account besides the two that the list showed before.
        assertEquals(3, ((ViewGroup) picker.findViewById(R.id.lay_list)).getChildCount());
    }

    @Test
    public void registrationNeedsTheFieldsOfItsKindAndTheAgreement() throws Exception {
        // Stores a login so registration can be built directly, without an intent from the add
        // screen.
        Backend.signIn();
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // An empty form keeps the button disabled.
        assertFalse(reg.findViewById(R.id.btn_reg).isEnabled());

        type(reg, R.id.edt_acc, "9800654321");
        type(reg, R.id.edt_fio, "Иванова");
        // A surname that does not match the account gives a toast and leaves the address empty.
        reg.onFindClick(null);
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Лицевой счёт не найден, проверьте данные", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(reg, R.id.edt_addr));

        type(reg, R.id.edt_fio, "Сидорова");
        reg.onFindClick(null);
        Backend.waitFor(() -> text(reg, R.id.edt_addr).length() > 0);
        type(reg, R.id.edt_pass, "secret-1");
        type(reg, R.id.edt_rep_pass, "secret-2");
        // Two typed passwords with different text still leave the button disabled while the
        // agreement is unticked.
        assertFalse(reg.findViewById(R.id.btn_reg).isEnabled());
        reg.findViewById(R.id.chk_lis).performClick();
        // Ticking it enables the button even though the passwords differ; they are compared only
        // on tap.
        assertTrue(reg.findViewById(R.id.btn_reg).isEnabled());

        // Different passwords are not sent.
        reg.findViewById(R.id.btn_reg).performClick();
        assertEquals("Пароли не совпадают!", ShadowToast.getTextOfLatestToast());
        // The form stays open after the toast, so nothing was sent.
        assertFalse(reg.isFinishing());

        // A legal entity needs the contractor, not the address.
        reg.FindListSelect(1);
        assertEquals("Примерсервис - Северная зона ЮЛ", text(reg, R.id.btn_uk));
        type(reg, R.id.edt_rep_pass, "secret-1");
        assertFalse(reg.findViewById(R.id.btn_reg).isEnabled());
        type(reg, R.id.edt_contr, "ООО «Ромашка»");
        assertTrue(reg.findViewById(R.id.btn_reg).isEnabled());

        // A second tap unticks the agreement, and the button is disabled again.
        reg.findViewById(R.id.chk_lis).performClick();
        assertFalse(reg.findViewById(R.id.btn_reg).isEnabled());
    }
}
