package ru.telrolio.mod_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.ChPeriod;
import ru.telrolio.mod_news.Lent.NewsLentFragment;
import ru.telrolio.mod_service.Session;
import stubserver.StubServer;

/** Payment from the ASB main screen (its pay banner): commission, the stand-in's pay page, the status check. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private StubServer server;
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

    /** The main screen that the launcher hands on to, once it has the account's period, then its banner "Оплата без комиссии" (a link to the pay sheet). */
    private PayFragment openPay() throws Exception {
        main = Backend.mainScreen();
        ViewGroup[] banners = new ViewGroup[1];
        Backend.waitFor(() -> {
            NewsLentFragment lent = Session.find(main.getSupportFragmentManager(), NewsLentFragment.class);
            banners[0] = lent == null || lent.getView() == null ? null : lent.getView().findViewById(R.id.lay_list);
            return banners[0] != null && banners[0].getChildCount() == 4
                    && StoreBase.GetObjectNull(ChPeriod.class, " accountId = ? ", new String[]{"101"}) != null;
        });
        banners[0].getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PayFragment f = ready(main.getSupportFragmentManager(), PayFragment.class);
        shadowOf(main).clearNextStartedActivities();
        return f;
    }

    /** The pay fragment of class c under fm (in a dialog or not), once its payment purpose came. */
    public static <T extends PayFragment> T ready(FragmentManager fm, Class<T> c) throws Exception {
        Backend.waitFor(() -> Session.find(fm, c) != null && !((PayData) Session.find(fm, c).IODataLayer).payPurposeId.isEmpty());
        return Session.find(fm, c);
    }

    private static void type(PayFragment f, String amount) {
        ((TextView) f.getView().findViewById(R.id.edt_to_pay)).setText(amount);
    }

    /** Types an amount, accepts the terms and asks for the commission; returns the dialog shown. */
    private AlertDialog askCommission(PayFragment f, String amount, int button) throws Exception {
        type(f, amount);
        if (!((CheckedTextView) f.getView().findViewById(R.id.chk_lis)).isChecked())
            f.getView().findViewById(R.id.chk_lis).performClick();
        f.getView().findViewById(button).performClick();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The dialog shown last, once its message starts with this text. */
    public static AlertDialog shown(String start) throws Exception {
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) instanceof TextView
                && message((AlertDialog) ShadowDialog.getLatestDialog()).startsWith(start));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The person on the stand-in's pay page: a Luhn-valid card, then the page sends the browser on. */
    public static HttpURLConnection payOnThePage(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("order=" + URLEncoder.encode(Uri.parse(url).getQueryParameter("order"), "UTF-8")
                    + "&card=4111+1111+1111+1111").getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /**
     * Pays what the sheet shows by card: the terms, the commission accepted, the card given on the pay page, the host's
     * result (request 2), then OK on the company's after-pay text.
     */
    public static void payByCard(Activity host, PayFragment f) throws Exception {
        shadowOf(host).clearNextStartedActivities();
        if (!((CheckedTextView) f.getView().findViewById(R.id.chk_lis)).isChecked())
            f.getView().findViewById(R.id.chk_lis).performClick();
        f.getView().findViewById(R.id.btn_card).performClick();
        shown("Комиссия").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(2, page.requestCode);
        assertEquals(302, payOnThePage(page.intent.getStringExtra("url")).getResponseCode());
        shadowOf(host).receiveResult(page.intent, Activity.RESULT_OK, null);
        shown("Спасибо").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private ObjectNode payment(String order) {
        return server.store().find("payments", "order", order);
    }

    @Test
    public void cardPaymentGoesThroughThePayPageAndGrowsTheBalance() throws Exception {
        PayFragment f = openPay();
        // The sheet shows the account's last period, which the main screen caches as the accounts come.
        assertEquals("Начислено за Ноябрь 2026", ((TextView) f.getView().findViewById(R.id.txt_charge)).getText().toString());
        assertEquals(TextHandler.MoneyToString(514.40), ((TextView) f.getView().findViewById(R.id.txt_charge_sum)).getText().toString());
        AlertDialog dialog = askCommission(f, "500", R.id.btn_card);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity shadow = shadowOf(main);
        Backend.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadow.getNextStartedActivityForResult();
        assertEquals(2, page.requestCode);
        String exit = page.intent.getStringExtra("successExitUrl");
        assertEquals(main.getString(R.string.pay_success_url), exit);

        String url = page.intent.getStringExtra("url");
        assertTrue(url.startsWith(main.getString(R.string.apiv2url)));
        HttpURLConnection c = payOnThePage(url);
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location").startsWith(exit));
        shadow.receiveResult(page.intent, 222, null);

        // The company's after-pay text, then the account's balance has grown by the amount.
        AlertDialog done = shown("Спасибо");
        assertEquals("Спасибо! Платёж принят и будет учтён в течение суток.", message(done));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("paid", payment(f.order).path("status").asText());
        assertEquals(-154320 + 50000, server.store().find("accounts", "id", "101").path("balance").asLong());
    }

    /** The minimum commission is named only when the whole commission is that minimum. */
    @Test
    public void commissionDialogNamesTheMinimumOnlyWhenItApplies() throws Exception {
        PayFragment f = openPay();
        AlertDialog small = askCommission(f, "500", R.id.btn_card);
        assertTrue(message(small).contains("Комиссия: 10.00 руб.\nИтого к оплате: 510.00 руб.\n(минимальная комиссия 10.00 руб.)"));
        small.dismiss();
        AlertDialog large = askCommission(f, "2000", R.id.btn_card);
        assertTrue(message(large).contains("Комиссия: 20.00 руб.\nИтого к оплате: 2020.00 руб."));
        assertFalse(message(large).contains("минимальная"));
    }

    /** Pay buttons appear only for an amount above zero; an empty or unreadable amount counts as zero. */
    @Test
    public void payButtonsNeedAPositiveAmount() throws Exception {
        PayFragment f = openPay();
        View buttons = f.getView().findViewById(R.id.lay_btns);
        for (String amount : new String[]{"", "0", "-5", "abc"}) {
            type(f, amount);
            assertEquals(amount, View.INVISIBLE, buttons.getVisibility());
        }
        type(f, "0.01");
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(0.01, f.paySum, 1e-9);
    }

    /** A fixed amount arrives as text (the link's query, as push extras carry it) and locks the field. */
    @Test
    public void fixedAmountFromALinkIsReadAsText() throws Exception {
        ((ObjectNode) server.store().array("banners").get(0)).put("url", "https://asb.app.link/pay?fix_amount=150.5");
        PayFragment f = openPay();
        TextView amount = f.getView().findViewById(R.id.edt_to_pay);
        assertEquals("150.50", amount.getText().toString());
        assertFalse(amount.isEnabled());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.lay_btns).getVisibility());
    }

    /** HTTP 418 (no e-mail for the receipt) offers to enter one. */
    @Test
    public void missingEmailOpensTheEmailDialog() throws Exception {
        PayFragment f = openPay();
        ((ObjectNode) server.store().array("users").get(0)).put("email", "");
        AlertDialog dialog = askCommission(f, "500", R.id.btn_card);
        assertEquals("Для получения чека укажите адрес электронной почты", message(dialog));
        assertEquals("Ввести почту", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    /** Google Pay answers not ready and never pays; SberPay reports not ready, so its button stays hidden. */
    @Test
    public void googlePayAndSberPayAreNotReady() throws Exception {
        ObjectNode purpose = (ObjectNode) server.store().array("payPurposes").get(0);
        purpose.put("gp_gateway", "stubgateway").put("gp_MerchantId", "m1").put("PayGateName", "SBERBANK");
        PayFragment f = openPay();
        assertEquals(View.GONE, f.getView().findViewById(R.id.sber).getVisibility());

        AlertDialog dialog = askCommission(f, "500", R.id.btn_gp);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.idle();
        Backend.idle();
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.btn_gp).getVisibility());
        assertNotNull(payment(f.order));
        assertEquals("new", payment(f.order).path("status").asText());
    }
}
