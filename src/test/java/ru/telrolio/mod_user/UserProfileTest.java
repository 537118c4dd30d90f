/*
 * Drives the user profile screen with Robolectric against a backend server. Each test checks what
 * the screen shows, what the server's store holds and what the app keeps locally. The no-argument
 * open follows the main screen's menu to AsbUserActivity. The generic open builds any UserActivity
 * and remembers it in screen, so tearDown can cancel a running SMS countdown. Helpers read the
 * server's user and account 101 records, the locally stored User, the newest logged phone code and
 * dialog fragments by tag. The tests cover name, phone and mail changes, the paper-bill, intercom
 * and PIN switches, deleting the user, and the password and security-answer dialogs.
 */
package ru.telrolio.mod_user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import ru.telrolio.asb.AsbSplash;
import ru.telrolio.asb.AsbUserActivity;
import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Settings;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import stubserver.StubServer;

/** The user profile (AsbUserActivity on UserActivity) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    private StubServer server;
    /**
     * The activity most recently built by the generic open; tearDown reads its view layer.
     */
    private UserActivity screen;

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
    }

    @After
    public void tearDown() {
        // A countdown started by a phone test would otherwise keep running after the test ends, so
        // it is cancelled before the server stops.
        if (screen != null && ((UserView) screen.ViewLayer).waitSmsTime != null)
            ((UserView) screen.ViewLayer).waitSmsTime.cancel();
        server.stop();
    }

    /** The main screen that the launcher hands on to, "Меню" and its profile row: the profile that it opens. */
    private AsbUserActivity open() throws Exception {
        AsbMainActivity main = Backend.mainScreen();
        // The profile row is reached through the main screen's menu, as a user would reach it.
        Backend.tapMenu(main, "Данные пользователя");
        // The intent is taken from the shadow rather than launched, then checked to name
        // AsbUserActivity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AsbUserActivity.class.getName(), next.getComponent().getClassName());
        return open(AsbUserActivity.class, next);
    }

    private <T extends UserActivity> T open(Class<T> cls, Intent intent) throws Exception {
        // setup() runs create, start and resume. The idle after it lets queued loading finish
        // before the test reads any view.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        screen = a;
        Backend.idle();
        return a;
    }

    private ObjectNode user() {
        // The server's record of user "1", read after each action to see what the screen sent.
        return (ObjectNode) server.store().find("users", "id", "1");
    }

    private ObjectNode account101() {
        // Returned as an ObjectNode so tests can put flags into the server's account before the
        // profile loads it.
        return (ObjectNode) server.store().find("accounts", "id", "101");
    }

    private static User storedUser() {
        // The User row kept on the device for Backend.UUID, checked apart from the server to prove
        // the app also saved the change.
        return (User) StoreBase.GetObject(User.class, "userUuid=?", new String[]{Backend.UUID});
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void waitToast(String text) throws InterruptedException {
        // Compares only the newest toast, so an older toast with the same text cannot satisfy a
        // later wait.
        Backend.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The last code the stand-in logged for the phone (what the user hears in the call). */
    private String loggedCode() {
        // Codes are appended to this array as they are logged, so the last element is the newest
        // one.
        JsonNode codes = server.store().object("authState").withArray("codes");
        return codes.get(codes.size() - 1).path("code").asText();
    }

    private <F extends DialogFragment> F dialog(UserActivity a, String tag) throws InterruptedException {
        // Idles first so that a dialog shown through a fragment transaction is attached before the
        // lookup. The assertion message names the missing tag.
        Backend.idle();
        @SuppressWarnings("unchecked")
        F f = (F) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f;
    }

    @Test
    public void profileShowsUserAndChangedNameStaysAfterRestart() throws Exception {
        AsbUserActivity a = open();
        EditText fio = a.findViewById(R.id.edt_fio);
        assertEquals("Иван Петров", fio.getText().toString());
        assertEquals("ivan.petrov@stub.invalid", text(a.findViewById(R.id.edt_mail)));
        // AsbUserActivity hides the password and answer rows; the library's own screen shows them,
        // as the last test uses.
        assertEquals(View.GONE, a.findViewById(R.id.btn_chpwd).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_set_answer).getVisibility());

        fio.setText("Пётр Сидоров");
        View btn = a.findViewById(R.id.btn_fio);
        // The save button appears once the field differs from the loaded name.
        assertEquals(View.VISIBLE, btn.getVisibility());
        btn.findViewById(R.id.text).performClick();
        // The button turns invisible when the save completes, and only then is the server's record
        // read.
        Backend.waitFor(() -> btn.getVisibility() == View.INVISIBLE);
        assertEquals("Пётр Сидоров", user().path("firstName").asText());

        // A new start reads the user from the backend again.
        assertEquals("Пётр Сидоров", text(open().findViewById(R.id.edt_fio)));
    }

    @Test
    public void emptyNameIsRefusedAndNotStored() throws Exception {
        AsbUserActivity a = open();
        ((EditText) a.findViewById(R.id.edt_fio)).setText("");
        a.findViewById(R.id.btn_fio).findViewById(R.id.text).performClick();
        waitToast("Введите имя");
        // After the refusal the save button is still shown, and neither the local FIO nor the
        // server's name changed.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_fio).getVisibility());
        assertEquals("Иван Петров", storedUser().FIO);
        assertEquals("Иван Петров", user().path("firstName").asText());
    }

    @Test
    public void newPhoneIsConfirmedByTheCallCodeAndAWrongCodeIsRefused() throws Exception {
        AsbUserActivity a = open();
        ((EditText) a.findViewById(R.id.edt_phone)).setText("+79007654321");
        a.findViewById(R.id.btn_phone).findViewById(R.id.text).performClick();
        View code = a.findViewById(R.id.code_phone);
        // The code panel opens once the request for a code has gone out.
        Backend.waitFor(() -> code.getVisibility() == View.VISIBLE);

        String right = loggedCode();
        EditText edt = code.findViewById(R.id.edt);
        // The wrong code is chosen to differ from the right one: if the right code is "0000",
        // "1111" is typed, and "0000" otherwise.
        edt.setText(right.equals("0000") ? "1111" : "0000");
        code.findViewById(R.id.btn_done).performClick();
        waitToast("неверный код подтверждения телефона");
        // A wrong code must leave the server's phone number as it was.
        assertEquals("+79001234567", user().path("phone").asText());

        edt.setText(right);
        code.findViewById(R.id.btn_done).performClick();
        waitToast("телефон обновлен");
        assertEquals("+79007654321", user().path("phone").asText());
        // Only the digits are compared, so "+7 900 765-43-21" and "+79007654321" both give
        // 79007654321.
        assertEquals("79007654321", storedUser().Phone.replaceAll("\\D", ""));
        // The panel closes after a successful confirmation.
        assertEquals(View.GONE, code.getVisibility());
    }

    @Test
    public void resendIsOfferedWhenTheCountdownEndsAndAsksForACall() throws Exception {
        AsbUserActivity a = open();
        ((EditText) a.findViewById(R.id.edt_phone)).setText("+79007654321");
        // The phone row's text view doubles as the resend countdown label.
        TextView btn = a.findViewById(R.id.btn_phone).findViewById(R.id.text);
        btn.performClick();
        Backend.waitFor(() -> a.findViewById(R.id.code_phone).getVisibility() == View.VISIBLE);
        // The "Повторно " prefix marks a countdown still running.
        Backend.waitFor(() -> text(btn).startsWith("Повторно "));
        int codes = server.store().object("authState").withArray("codes").size();
        btn.performClick();
        Backend.idle();
        assertTrue(text(btn).startsWith("Повторно "));
        // A tap during the countdown must not log another code on the server.
        assertEquals(codes, server.store().object("authState").withArray("codes").size());

        // The 90 seconds are over.
        UserView view = (UserView) a.ViewLayer;
        view.startSmsTime = Calendar.getInstance().getTimeInMillis();
        // The label changes to "Повторить" once a resend is allowed.
        Backend.waitFor(() -> text(btn).equals("Повторить"));
        btn.performClick();
        // After the countdown, a tap logs exactly one more code.
        Backend.waitFor(() -> server.store().object("authState").withArray("codes").size() == codes + 1);
        TextView codeLabel = a.findViewById(R.id.code_phone).findViewById(R.id.text);
        Backend.waitFor(() -> text(codeLabel).equals("Последние 4 цифры"));
    }

    @Test
    public void mailIsChangedWithTheMailedCode() throws Exception {
        AsbUserActivity a = open();
        ((EditText) a.findViewById(R.id.edt_mail)).setText("petr@stub.invalid");
        a.findViewById(R.id.btn_mail).findViewById(R.id.text).performClick();
        View code = a.findViewById(R.id.code_mail);
        Backend.waitFor(() -> code.getVisibility() == View.VISIBLE);
        ((EditText) code.findViewById(R.id.edt)).setText(server.store().object("emailCodes").path("1").path("code").asText());
        code.findViewById(R.id.btn_done).performClick();
        waitToast("почта обновлена");
        assertEquals("petr@stub.invalid", user().path("email").asText());
        // The new address must reach both the server and the local User.
        assertEquals("petr@stub.invalid", storedUser().Email);
    }

    @Test
    public void paperBillSwitchShowsAndChangesTheAccountsSetting() throws Exception {
        // The flag is set on the server before open, so the switch can only show it by loading the
        // account.
        account101().put("paperEpd", true);
        AsbUserActivity a = open();
        SwitchCompat swt = a.findViewById(R.id.swt_pap_epd);
        Backend.waitFor(swt::isChecked);
        // The tap goes to the row, not the switch, and the row turns the setting off on the
        // server.
        a.findViewById(R.id.btn_pap_epd).performClick();
        Backend.waitFor(() -> !account101().path("paperEpd").asBoolean());
        // The switch follows the server's new value.
        assertFalse(swt.isChecked());
    }

    @Test
    public void intercomRowShowsForAHouseWithDoorPhonesAndKeepsTheChoice() throws Exception {
        account101().put("hasDoorPhones", true);
        AsbUserActivity a = open();
        // The intercom row appears only after the account with hasDoorPhones has loaded.
        Backend.waitFor(() -> a.findViewById(R.id.swt_domofon).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btn_domofon).performClick();
        // The choice is kept in the local Settings JSON and is checked right after the tap,
        // without waiting.
        assertTrue(Settings.LoadObject().JsonParams.contains("\"useIntercom\":true"));
    }

    @Test
    public void pinSwitchSetsAPinAndSwitchingOffDropsIt() throws Exception {
        AsbUserActivity a = open();
        // With no PIN set, tapping the row opens PinDlg. Two matching entries turn requirePIN on
        // and keep the PIN.
        a.findViewById(R.id.btn_pin).performClick();
        View d = dialog(a, "PinDlg").getView();
        ((EditText) d.findViewById(R.id.edt_new)).setText("12345");
        ((EditText) d.findViewById(R.id.edt_rep)).setText("12345");
        d.findViewById(R.id.btn).performClick();
        assertTrue(LocalDataManager.requirePIN);
        assertEquals("12345", LocalDataManager.Pin);

        // A second tap on the row turns the PIN off with no dialog.
        a.findViewById(R.id.btn_pin).performClick();
        assertFalse(LocalDataManager.requirePIN);
    }

    @Test
    public void deletingUserDataEndsTheSessionAndGoesBackToTheStart() throws Exception {
        AsbUserActivity a = open();
        a.findViewById(R.id.btn_del_usr).performClick();
        View d = dialog(a, "DelUsr").getView();
        // Confirming in the DelUsr dialog deletes the user. The activity then finishes, starts
        // AsbSplash and clears the local userUuid, and the server no longer holds user "1".
        d.findViewById(R.id.btn_del_usr).performClick();
        Backend.waitFor(a::isFinishing);
        assertEquals(AsbSplash.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, LocalDataManager.userUuid);
        assertEquals(null, server.store().find("users", "id", "1"));
    }

    @Test
    public void cancellingTheDialogWhileTheDeleteRunsStillEndsTheSession() throws Exception {
        AsbUserActivity a = open();
        a.findViewById(R.id.btn_del_usr).performClick();
        View d = dialog(a, "DelUsr").getView();
        d.findViewById(R.id.btn_del_usr).performClick();
        // Cancel is tapped right after the confirmation, while the delete is still in progress,
        // and the session must end anyway.
        d.findViewById(R.id.btn_cancel).performClick();
        Backend.waitFor(a::isFinishing);
        assertEquals(null, LocalDataManager.userUuid);
    }

    @Test
    public void libraryProfileChangesPasswordAndSecurityAnswer() throws Exception {
        // the library's own profile, started by its intent: the app's (AsbUserActivity) hides these two rows
        Backend.mainScreen();
        // Built straight from an intent for UserActivity instead of through the menu. The earlier
        // mainScreen call supplies the logged-in state.
        UserActivity a = open(UserActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserActivity.class));
        a.findViewById(R.id.btn_chpwd).performClick();
        View d = dialog(a, "PwdDlg").getView();
        ((EditText) d.findViewById(R.id.edt_new)).setText("newpass1");
        ((EditText) d.findViewById(R.id.edt_rep)).setText("newpass1");
        d.findViewById(R.id.btn).performClick();
        waitToast("Пароль изменен");
        // The new password must be what the server holds.
        assertEquals("newpass1", user().path("userPassword").asText());

        a.findViewById(R.id.btn_set_answer).performClick();
        View q = dialog(a, "SecQuestion").getView();
        // The dialog opens filled with the server's current question and answer.
        assertEquals(0, ((Spinner) q.findViewById(R.id.spn_question)).getSelectedItemPosition());
        assertEquals("Барсик", text(q.findViewById(R.id.edt_answer)));
        ((Spinner) q.findViewById(R.id.spn_question)).setSelection(2);
        ((EditText) q.findViewById(R.id.edt_answer)).setText("Примерск");
        q.findViewById(R.id.btn).performClick();
        waitToast("Ответ сохранен");
        // Spinner position 2 is saved as question id "3".
        assertEquals("3", user().path("secretQuestionsId").asText());
        // The new answer must also be kept in the local User.
        assertEquals("Примерск", storedUser().secretAnswer);
    }
}
