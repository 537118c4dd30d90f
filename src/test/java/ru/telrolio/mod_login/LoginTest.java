/*
 * Exercises phone sign-in end to end. setUp starts a StubServer and builds the splash, then builds
 * LoginActivity from the intent the splash started for a result, so each test works with the login
 * screen the splash opened. Codes the server issues are read from its authState codes array, and
 * requestCode returns the newest one once the view has finished sending the phone. Successful
 * tests check the result code and LocalDataManager's stored credentials, and, where the splash
 * gets the result back, the User row it saves. tearDown first resets the screen's phone state,
 * then stops the server.
 */
package ru.telrolio.mod_login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.telrolio.asb.AsbSplash;
import ru.telrolio.asb.Backend;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import stubserver.Store;
import stubserver.StubServer;

/** Sign-in by phone from the splash, with a code by call, SMS, Telegram, or after Firebase refuses. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;
    private AsbSplash splash;
    /**
     * The splash's start-for-result request; its intent builds the login activity and is later
     * handed back to the splash with receiveResult.
     */
    private ShadowActivity.IntentForResult started;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
        splash = Robolectric.buildActivity(AsbSplash.class).setup().get();
        started = shadowOf(splash).getNextStartedActivityForResult();
        login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
    }

    @After
    public void tearDown() {
        login.setNewPhone(); // stops the resend countdown
        server.stop();
    }

    /**
     * Jackson's withArray returns the existing codes array, creating it if absent, so sizes taken
     * before and after a request can be compared.
     */
    private ArrayNode codes() {
        return server.store().object("authState").withArray("codes");
    }

    /** Types the phone, taps Enter and waits for the code that the stand-in wrote to its log. */
    private JsonNode requestCode(String phone) throws Exception {
        // Counting before the tap lets the wait tell a new code from ones left by earlier requests
        // in the same test.
        int before = codes().size();
        login.<TextView>findViewById(R.id.edt_login).setText(phone);
        login.findViewById(R.id.btn_enter).performClick();
        // Both conditions matter: a new entry in the log, and sendPhone cleared, so the screen has
        // handled the reply before the test reads its prompt.
        Backend.waitFor(() -> codes().size() > before && !((LoginView) login.ViewLayer).sendPhone);
        // The last entry is the newest code; its via field tells how it was sent, for example call
        // or sms.
        return codes().get(codes().size() - 1);
    }

    private String prompt() {
        return login.<TextView>findViewById(R.id.txt_login).getText().toString();
    }

    /** Lets the 60 s resend wait end at the next tick. */
    private void endCountdown() throws Exception {
        ((LoginView) login.ViewLayer).startSmsTime = 0;
        // The button is enabled only after the view has handled that tick, so waiting on it keeps
        // the test from checking state too early.
        Backend.waitFor(() -> login.findViewById(R.id.btn_simple_sms).isEnabled());
    }

    @Test
    public void callCodeSignsInAndTheSplashGoesOn() throws Exception {
        // The phone is typed with formatting as a user would; the first code of a request goes by
        // call.
        JsonNode code = requestCode("8 (900) 123-45-67");
        assertEquals("call", code.path("via").asText());
        assertEquals("Введите последние 4 цифры номера входящего звонка", prompt());

        // Entering the code is enough, with no button tap, for the login to go on and finish.
        login.<TextView>findViewById(R.id.edt_pwd).setText(code.path("code").asText());
        Backend.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(Backend.UUID, LocalDataManager.userUuid);
        assertEquals(Backend.PASSWORD, LocalDataManager.Password);

        // Hands the result back to the splash with the same intent it started, letting it go on
        // and store the User row checked below.
        shadowOf(splash).receiveResult(started.intent, Activity.RESULT_OK, null);
        Backend.waitFor(splash::isFinishing);
        assertNotNull(StoreBase.GetObjectNull(User.class, "userUuid=?", new String[]{Backend.UUID}));
    }

    @Test
    public void policyLinkOpensThePolicy() {
        login.findViewById(R.id.btn_polit).performClick();
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The policy button opens the politics string as a web address with ACTION_VIEW.
        assertEquals(login.getString(R.string.politics), page.getDataString());
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        JsonNode code = requestCode("+7 900 123-45-67");
        // Picks a code sure to differ from the real one: 2222 when the real one is 1111, otherwise
        // 1111.
        String wrong = code.path("code").asText().equals("1111") ? "2222" : "1111";
        login.<TextView>findViewById(R.id.edt_pwd).setText(wrong);
        Backend.waitFor(() -> "неверный код подтверждения телефона".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A refused code leaves the activity open and no password stored.
        assertNull(LocalDataManager.Password);
    }

    @Test
    public void smsCodeIsOfferedAfterTheCallWaitAndSupportAfterTheSecondAttempt() throws Exception {
        requestCode("9001234567");
        endCountdown();
        TextView sms = login.findViewById(R.id.btn_simple_sms);
        assertEquals("Новый смс-код", sms.getText().toString());
        // Before a second attempt the bottom layout stays hidden.
        assertEquals(View.GONE, login.findViewById(R.id.bottom_lay).getVisibility());

        int before = codes().size();
        sms.performClick();
        Backend.waitFor(() -> codes().size() > before);
        // The entry at index before is the first one added after the tap, the SMS request.
        assertEquals("sms", codes().get(before).path("via").asText());
        Backend.waitFor(() -> "Введите код из СМС".equals(prompt()));
        endCountdown();
        // After the second countdown ends, the bottom layout is shown.
        assertEquals(View.VISIBLE, login.findViewById(R.id.bottom_lay).getVisibility());
    }

    @Test
    public void refusedFirebaseSignInIsReportedAndFallsBackToACall() throws Exception {
        ((ObjectNode) server.store().array("users").get(0)).put("firebase", true);
        // With firebase set on the first user, the request still ends in a call code, and exactly
        // one error report is expected.
        JsonNode code = requestCode("+7 900 123-45-67");
        assertEquals("call", code.path("via").asText());
        Backend.waitFor(() -> server.store().array("errorReports").size() == 1);
        // Store.phone10 brings the reported phone to ten digits, so the form it was reported in
        // does not matter.
        assertEquals("9001234567", Store.phone10(server.store().array("errorReports").get(0).path("phone").asText()));
    }

    @Test
    public void telegramBotCodeSignsIn() throws Exception {
        // The Telegram button starts a browser intent to the bot's page and changes the prompt.
        login.findViewById(R.id.btn_tg).performClick();
        Backend.waitFor(() -> "Введите код из Telegram".equals(prompt()));
        Intent bot = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bot.getAction());

        // The person gives the phone on the bot's page and reads the code there.
        HttpURLConnection c = (HttpURLConnection) new URL(bot.getDataString()).openConnection();
        // Sends the phone as a form body to the address the app opened, the way the bot's page
        // would.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("phone=9001234567".getBytes(StandardCharsets.UTF_8));
        }
        String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The greedy leading .* makes this keep the last four-digit number in bold tags. If the
        // page has none, replaceAll returns the whole page unchanged, and that text is typed as
        // the code.
        String code = page.replaceAll("(?s).*<b>(\\d{4})</b>.*", "$1");

        login.<TextView>findViewById(R.id.edt_pwd).setText(code);
        Backend.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The stored user is the phone in +7 form, though it was given as ten bare digits.
        assertEquals("+79001234567", LocalDataManager.User);
        assertEquals(Backend.UUID, LocalDataManager.userUuid);
        assertTrue(LocalDataManager.Password.length() > 0);
    }
}
