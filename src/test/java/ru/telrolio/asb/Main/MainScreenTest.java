/*
 * Tests of the main screen as opened from the splash's started intent, after a login stored
 * through Backend.signIn. Most tests change the StubServer's store first, such as accounts,
 * phones, holidays or disabled interfaces, then open the screen and wait for the current account
 * and the actions fragment to load. They drive the UI by finding views by their text, tapping them
 * and advancing the main looper, then check the screen, toasts, shown dialogs or what the server
 * received. The controller is kept so one test can run the activity through a full stop and
 * restart.
 */
package ru.telrolio.asb.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telrolio.mod_asb_area.area.AreaFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import ru.telrolio.asb.AsbMenuFragment;
import ru.telrolio.asb.AsbSplash;
import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Contacts.ContactsActivity;
import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Handlers.DisableIntfsHandler;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Model.DisabledInterface;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.CompanyPhones;
import ru.telrolio.jkh_lib.Models.WeekendsHoliday;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_pay.PayFragment;
import stubserver.StubServer;

/** The main screen reached from the launcher with the stand-in's signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private StubServer server;
    /**
     * Kept so the rating test can run the lifecycle again on the same activity.
     */
    private ActivityController<AsbMainActivity> controller;
    private AsbMainActivity main;

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The splash with a stored login, then the main screen with the intent the splash started. */
    private void openMain(String accountId) throws Exception {
        AsbSplash splash = Backend.signIn();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // With "account_id" the screen opens that account, as a push would; without it the test
        // expects account 101.
        if (accountId != null) next.putExtra("account_id", accountId);
        controller = Robolectric.buildActivity(AsbMainActivity.class, next).setup();
        main = controller.get();
    }

    private void openMainLoaded(String accountId) throws Exception {
        openMain(accountId);
        // Both the current account's address and the actions fragment's view must be ready before
        // the tests read the top bar or tap actions.
        Backend.waitFor(() -> main.CurAcc != null && main.CurAcc.Address != null && !main.CurAcc.Address.isEmpty()
                && main.frag_main_actions != null && main.frag_main_actions.getView() != null);
    }

    private String topText(int id) {
        // Searching only inside lay_left keeps ids from other parts of the screen from matching.
        return ((TextView) main.findViewById(R.id.lay_left).findViewById(id)).getText().toString();
    }

    private ObjectNode account(String id) {
        // Returns the node held in the server's store; the tests change it in place before opening
        // the screen, so the app loads the changed data.
        return server.store().find("accounts", "id", id);
    }

    /** The last dialog still showing that has a view with the text (progress dialogs come and go). */
    private static AlertDialog shownDialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walking from the end returns the newest matching dialog; dialogs that are no longer
        // showing are skipped.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
                    && Backend.withText(shown.get(i).getWindow().getDecorView(), text) != null)
                return (AlertDialog) shown.get(i);
        return null;
    }

    private void clickAction(String text) throws Exception {
        // Finds the action by its label inside the actions fragment only.
        Backend.withText(main.frag_main_actions.getView(), text).performClick();
        Backend.idle();
    }

    /** Taps a bottom-bar button and lets its slide animation and fragment swap run. */
    private void clickBottom(String text) throws Exception {
        ((View) Backend.withText(main.frag_main_bottom.getView(), text).getParent()).performClick();
        // Advancing the looper clock by one second lets the slide animation end before the
        // fragment swap is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Backend.idle();
    }

    @Test
    public void mainScreenShowsCurrentAccountFromBackend() throws Exception {
        openMainLoaded(null);
        // With no "account_id" extra the first account, 101, becomes current.
        assertEquals("101", LocalDataManager.accountId);
        assertEquals("ЛС №9800123456", topText(R.id.txt_acc));
        String address = "г. Примерск, ул. Ленина, д. 10, кв. 25";
        assertEquals(address, main.CurAcc.Address);
        // The bar shows the address, its start cut off ("…") while it does not fit.
        assertTrue(address.endsWith(topText(R.id.txt_addr).replace("…", "")));
        assertEquals("Всего задолженность", ((TextView) main.findViewById(R.id.txt_saldo_title)).getText().toString());
        // The balance is formatted by TextHandler.MoneyToString with " р." appended; the value
        // here is negative.
        assertEquals(TextHandler.MoneyToString(-1543.20) + " р.", ((TextView) main.findViewById(R.id.txt_saldo)).getText().toString());
    }

    /** The banner strip on the main screen; the seeded banners link into the app and to a web page. */
    @Test
    public void bannerStripOpensTheAppScreenOrThePageItLinks() throws Exception {
        openMainLoaded(null);
        ViewGroup list = main.mod_news.getView().findViewById(R.id.lay_list);
        // Four children: a spacer at 0, banners at 1 and 2, a spacer at 3.
        Backend.waitFor(() -> list.getChildCount() == 4); // two banners between two spacers
        // The second banner starts an activity whose data is a page URL on the local server.
        list.getChildAt(2).performClick();
        assertEquals("http://127.0.0.1:18765/api/v2/demand/contractorPage?contractorServiceId=s5", shadowOf(main).getNextStartedActivity().getDataString());

        list.getChildAt(1).performClick();
        // The first banner links into the app; after one second of looper time the bottom fragment
        // is the payment screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((AsbMainView) main.ViewLayer).getBottomFrag() instanceof PayFragment);
    }

    @Test
    public void accountPickerSwitchesToSecondAccount() throws Exception {
        openMainLoaded(null);
        ((AsbMainView) main.ViewLayer).actionbar_accs.performClick();
        Backend.idle();
        View picker = main.AccDlg.getView();
        View second = (View) Backend.withText(picker, "ЛС №99-000777").getParent();
        while (!second.hasOnClickListeners()) second = (View) second.getParent();
        second.performClick();
        Backend.waitFor(() -> "г. Примерск, пр. Мира, д. 3, пом. 2".equals(main.CurAcc.Address));
        assertEquals("102", LocalDataManager.accountId);
        // The closed account's label gets " - Закрыт" appended.
        assertEquals("ЛС №99-000777 - Закрыт", topText(R.id.txt_acc));
        // Switching accounts leaves the list at its two accounts.
        assertEquals(2, main.Accounts.size());
    }

    /** Opened by a push for the closed account 102, the screen's "Выбрать" picks another account, and that one stays. */
    @Test
    public void accountPickedAfterAPushForAnotherStaysCurrent() throws Exception {
        openMainLoaded("102");
        // Opening with 102 shows the closed-account dialog, and its positive button opens the
        // picker.
        shownDialog("Лицевой счет закрыт. Выберите другой").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.idle();
        View first = (View) Backend.withText(main.AccDlg.getView(), "ЛС №9800123456").getParent();
        while (!first.hasOnClickListeners()) first = (View) first.getParent();
        first.performClick();
        Backend.waitFor(() -> "г. Примерск, ул. Ленина, д. 10, кв. 25".equals(main.CurAcc.Address));
        assertEquals("101", LocalDataManager.accountId);
    }

    @Test
    public void closedAccountShowsItsDialogAndBlocksOrdersAndServiceOnce() throws Exception {
        // putArray replaces the server's list with an empty one, so any disabled interfaces stored
        // for 102 come from the app's handling of the closed account.
        account("102").putArray("disabledInterfaces");
        openMainLoaded("102");
        assertNotNull(shownDialog("Лицевой счет закрыт. Выберите другой"));
        // Waits on "service" and then checks "orders", both with the closed-account message.
        Backend.waitFor(() -> DisableIntfsHandler.isDisabledName("102", "service") != null);
        assertEquals("Закрыто для данного ЛС", DisableIntfsHandler.isDisabledName("102", "orders"));
        // Exactly two rows for 102, one for each interface, with no duplicates.
        assertEquals(2, StoreBase.GetObjectList(DisabledInterface.class, " accountId=? ", new String[]{"102"}).size());
    }

    @Test
    public void bottomBarOpensAreaAndMenuAndReturnsHome() throws Exception {
        openMainLoaded(null);
        clickBottom("Площадка");
        assertTrue(((AsbMainView) main.ViewLayer).getBottomFrag() instanceof AreaFragment);
        clickBottom("Меню");
        assertTrue(((AsbMainView) main.ViewLayer).getBottomFrag() instanceof AsbMenuFragment);
        clickBottom("Начало");
        // Returning to "Начало" leaves no bottom fragment, which is the home state.
        assertNull(((AsbMainView) main.ViewLayer).getBottomFrag());
    }

    @Test
    public void disabledInterfaceKeepsItsModuleClosedWithTheServersMessage() throws Exception {
        // The server lists "area" as disabled for 101, with its own message.
        account("101").putArray("disabledInterfaces").addObject().put("name", "area").put("message", "Площадка недоступна");
        openMainLoaded(null);
        Backend.waitFor(() -> DisableIntfsHandler.isDisabledName("101", "area") != null);
        clickBottom("Площадка");
        assertEquals("Площадка недоступна", ShadowToast.getTextOfLatestToast());
        // The tap only shows the server's message as a toast; no fragment is opened.
        assertNull(((AsbMainView) main.ViewLayer).getBottomFrag());
    }

    @Test
    public void callBackDialogSendsThePhoneToTheBackend() throws Exception {
        openMainLoaded(null);
        clickAction("Заказать обратный звонок");
        // The callback action shows a dialog fragment tagged "OrderFeedback".
        OrderFeedbackDialog dlg = (OrderFeedbackDialog) main.getSupportFragmentManager().findFragmentByTag("OrderFeedback");
        ((EditText) dlg.getView().findViewById(R.id.edt_phone)).setText("+7 900 111-22-33");
        dlg.getView().findViewById(R.id.btn_send).performClick();
        Backend.waitFor(() -> "Заявка отправлена".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog is removed once the order is sent.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("OrderFeedback"));
        ArrayNode orders = server.store().array("feedbackOrders");
        // The newest element of feedbackOrders is the one just sent; it carries the typed phone
        // and the current account.
        JsonNode last = orders.get(orders.size() - 1);
        assertEquals("+7 900 111-22-33", last.path("contactData").asText());
        assertEquals("101", last.path("accountId").asText());
    }

    @Test
    public void contactsShowTheCompanysContactText() throws Exception {
        openMainLoaded(null);
        clickAction("Контакты");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), next.getComponent().getClassName());
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, next).setup().get();
        TextView text = contacts.findViewById(R.id.contacts_text);
        // The contact text loads asynchronously, so it is awaited before the phone is checked.
        Backend.waitFor(() -> text.getText().toString().contains("Примерсервис"));
        assertTrue(text.getText().toString().contains("+74950000098"));
    }

    /** Phones of the company open now: a window around now, one later, one crossing midnight, and round-the-clock ones on a holiday. */
    @Test
    public void callTheCompanyOffersThePhonesOpenNow() throws Exception {
        // Windows are built relative to now; at 10:00, for example, phone 1 is 09:00–11:00 and is
        // open, phone 2 is 11:00–12:00 and not yet open, and phone 3 is 12:00–11:00, which wraps
        // through midnight and so covers 10:00.
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        LocalTime now = LocalTime.now();
        ArrayNode phones = server.store().array("companyPhones");
        phones.removeAll();
        phones.addObject().put("id", "1").put("companyId", "98").put("allTime", "0").put("availableWeekendsHoliday", "0")
                .put("phone", "+74950000001").put("phoneName", "Открыт сейчас")
                .put("availableTimeFrom", now.minusHours(1).format(hm)).put("availableTimeTo", now.plusHours(1).format(hm));
        phones.addObject().put("id", "2").put("companyId", "98").put("allTime", "0").put("availableWeekendsHoliday", "1")
                .put("phone", "+74950000002").put("phoneName", "Откроется позже")
                .put("availableTimeFrom", now.plusHours(1).format(hm)).put("availableTimeTo", now.plusHours(2).format(hm));
        phones.addObject().put("id", "3").put("companyId", "98").put("allTime", "0").put("availableWeekendsHoliday", "0")
                .put("phone", "+74950000003").put("phoneName", "Через полночь")
                .put("availableTimeFrom", now.plusHours(2).format(hm)).put("availableTimeTo", now.plusHours(1).format(hm));
        // Phone 4 is round the clock but marked not available on weekends and holidays, which
        // today is made to be below, so it is left out.
        phones.addObject().put("id", "4").put("companyId", "98").put("allTime", "1").put("availableWeekendsHoliday", "0")
                .put("phone", "+74950000004").put("phoneName", "Кроме праздников")
                .put("availableTimeFrom", "00:00").put("availableTimeTo", "23:59");
        phones.addObject().put("id", "5").put("companyId", "98").put("allTime", "1").put("availableWeekendsHoliday", "1")
                .put("phone", "+74950000005").put("phoneName", "Круглосуточно")
                .put("availableTimeFrom", "00:00").put("availableTimeTo", "23:59");
        // Phone 6 belongs to company 99; the wait below expects only five phones stored for
        // account 101.
        phones.addObject().put("id", "6").put("companyId", "99").put("allTime", "1").put("availableWeekendsHoliday", "1")
                .put("phone", "+74950000006").put("phoneName", "Другая компания")
                .put("availableTimeFrom", "00:00").put("availableTimeTo", "23:59");
        // Marks today as a weekend holiday.
        server.store().array("holidays").addObject().put("id", "99").put("stuffId", "1").put("weekend", "1")
                .put("dt", LocalDate.now().toString()).put("dtCreate", "").put("nameHoliday", "Сегодня");

        openMainLoaded(null);
        // The chooser reads the local store, so both the five phones and today's holiday must be
        // stored before it opens.
        Backend.waitFor(() -> StoreBase.GetObjectList(CompanyPhones.class, " accountId = ? ", new String[]{"101"}).size() == 5
                && StoreBase.GetObjectNull(WeekendsHoliday.class, " dt = ? ", new String[]{LocalDate.now().toString()}) != null);
        clickAction(main.getString(R.string.call_uk));

        // The chooser is found by its "Отмена" button text.
        AlertDialog chooser = shownDialog("Отмена");
        ListView list = chooser.getListView();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            offered.add(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("phoneCompPhones").toString());
        List<String> expected = new ArrayList<>();
        expected.add("+74950000001");
        expected.add("+74950000003");
        expected.add("+74950000005");
        assertEquals(expected, offered);
    }

    @Test
    public void userWithoutAccountsIsAskedToAddOne() throws Exception {
        // Gives every account another owner, so the signed-in user has none.
        for (JsonNode a : server.store().array("accounts")) ((ObjectNode) a).put("userId", "nobody");
        openMain(null);
        // Once mbAsk is set, the load is run again by hand, and the no-accounts dialog is expected
        // from that call.
        Backend.waitFor(() -> main.mbAsk);
        main.LoadDataServ();
        Backend.waitFor(() -> shownDialog("У Вас нет лицевых счетов") != null);
        // The same dialog offers adding an account.
        assertNotNull(shownDialog("Добавить ЛС"));
    }

    /** After enough returns to the screen the app asks for a rating; "Нет" sends the user's text to support. */
    @Test
    public void rateDialogSendsNegativeReviewToSupport() throws Exception {
        openMainLoaded(null);
        // Setting Rate_Us to 0 and then running a full pause-to-resume cycle brings up the rating
        // question.
        LocalDataManager.Rate_Us = 0;
        controller.pause().stop().restart().start().resume();
        AlertDialog rate = shownDialog("Вам нравится наше приложение?");
        // "Нет" opens the dialog for a written review.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Backend.idle();
        AlertDialog review = shownDialog(main.getString(R.string.mail_rate_to_dev));
        // The body field is found through the rate_body string.
        EditText body = (EditText) Backend.withText(review.getWindow().getDecorView(), main.getString(R.string.rate_body));
        body.setText("Медленно грузится");
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> "Отзыв отправлен разработчикам".equals(ShadowToast.getTextOfLatestToast()));
        ArrayNode mails = server.store().array("supportMails");
        // The newest support mail carries the typed text and the current account, and its subject
        // includes the account number.
        assertEquals("Медленно грузится", mails.get(mails.size() - 1).path("body").asText());
        assertEquals("101", mails.get(mails.size() - 1).path("accountId").asText());
        assertTrue(mails.get(mails.size() - 1).path("subject").asText().contains("9800123456"));
    }
}
