// Stand-in for the app's backend (stubs/), written for this project: sign-in by phone code or Telegram code.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.UUID;

/**
 * auth/* calls, plus errors_from_mp.php and mail_support.php at the server root. A sign-in code is made per
 * request and written to the log (where a person reads it, as from an SMS or a call); only that code, for
 * that phone and userSmsId, passes. A passed code lets auth/login for that phone answer the user's key and
 * uuid (a phone not known yet gets a new user with no accounts). Auth errors are
 * {"error":{"message":…},"localCode":…}, the two-level form the login screen reads.
 */
public final class AuthApi implements Api {
    static final long CODE_TTL_MS = 10 * 60_000L;
    static final SecureRandom RND = new SecureRandom();

    @Override
    public void register(Router r) {
        String v2 = "/api/v2/";
        r.post(v2 + "auth/checkAuthByPhone", this::checkAuthByPhone);
        r.post(v2 + "auth/preSendCode", this::preSendCode);
        r.post(v2 + "auth/sendCodeV2/call", q -> sendCode(q, "call"));
        r.post(v2 + "auth/sendCodeV2/sms", q -> sendCode(q, "sms"));
        r.post(v2 + "auth/checkSmsCode", this::checkSmsCode);
        r.post(v2 + "auth/login", this::login);
        r.get(v2 + "auth/getAuthTgBot", this::getAuthTgBot);
        r.handle("*", "/tgbot/*", this::tgBotPage);
        r.post(v2 + "auth/checkTgCode", this::checkTgCode);
        r.post(v2 + "auth/setToken", this::setToken);
        r.get(v2 + "auth/companies", this::companies);
        r.post(v2 + "auth/companyPhones", this::companyPhones);
        r.post(v2 + "auth/logout", this::logout);
        r.post("/errors_from_mp.php", this::errorReport);
        r.post("/mail_support.php", this::mailSupport);
    }

    static Reply authError(int code, String message, String localCode) {
        ObjectNode o = Store.MAPPER.createObjectNode();
        o.putObject("error").put("message", message);
        if (localCode != null) o.put("localCode", localCode);
        return Reply.status(code, o);
    }

    private static ObjectNode state(Store s) {
        return s.object("authState");
    }

    /** The object under key in the sign-in state (pretokens, verified phones), made if absent. */
    private static ObjectNode state(Store s, String key) {
        JsonNode n = state(s).get(key);
        return n instanceof ObjectNode ? (ObjectNode) n : state(s).putObject(key);
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RND.nextInt(10));
        return sb.toString();
    }

    private static ObjectNode userByPhone(Store s, String phone10) {
        if (phone10.isEmpty()) return null;
        for (JsonNode u : s.array("users"))
            if (Store.phone10(u.path("phone").asText()).equals(phone10)
                    || Store.phone10(u.path("login").asText()).equals(phone10)) return (ObjectNode) u;
        return null;
    }

    private Reply checkAuthByPhone(Request q) {
        String p = Store.phone10(q.param("phone"));
        if (p.length() != 10) return authError(400, "Неверный номер телефона", null);
        ObjectNode u = userByPhone(q.store, p);
        return Reply.json(Store.MAPPER.createObjectNode().put("firebase", u != null && u.path("firebase").asBoolean(false)));
    }

    private Reply preSendCode(Request q) {
        String p = Store.phone10(q.param("phone"));
        if (p.length() != 10) return authError(400, "Неверный номер телефона", null);
        String apiKey = q.store.object("authConfig").path("apiKey").asText();
        if (!q.param("key").equals(apiKey)) return authError(403, "Неверный ключ приложения", "0003");
        String pretoken = UUID.randomUUID().toString().replace("-", "");
        state(q.store, "pretokens").put(p, pretoken);
        return Reply.json(Store.MAPPER.createObjectNode().put("pretoken", pretoken));
    }

    private Reply sendCode(Request q, String via) {
        String p = Store.phone10(q.param("phone"));
        ObjectNode pretokens = state(q.store, "pretokens");
        String pretoken = pretokens.path(p).asText("");
        if (p.length() != 10 || pretoken.isEmpty()) return authError(400, "Сначала запросите отправку кода", "0001");
        String salt = q.store.object("authConfig").path("authSalt").asText();
        if (!q.param("key").equalsIgnoreCase(Store.md5(salt + pretoken))) return authError(403, "Неверный ключ", "0003");
        pretokens.remove(p); // a pretoken serves one code
        ObjectNode c = state(q.store).withArray("codes").addObject();
        String userSmsId = q.store.newId();
        String code = digits(4);
        c.put("phone10", p).put("userSmsId", userSmsId).put("code", code).put("via", via)
                .put("created", System.currentTimeMillis());
        Store.log("SIGN-IN CODE for +7" + p + " (" + via + ", userSmsId " + userSmsId + "): " + code);
        return Reply.json(Store.MAPPER.createObjectNode().put("user_sms_id", userSmsId));
    }

    private Reply checkSmsCode(Request q) {
        String p = Store.phone10(q.param("phone"));
        String apiKey = q.store.object("authConfig").path("apiKey").asText();
        if (!q.param("key").equals(apiKey)) return authError(403, "Неверный ключ приложения", "0003");
        ArrayNode codes = state(q.store).withArray("codes");
        long now = System.currentTimeMillis();
        for (Iterator<JsonNode> it = codes.elements(); it.hasNext(); ) {
            JsonNode c = it.next();
            if (now - c.path("created").asLong() > CODE_TTL_MS) { it.remove(); continue; }
            if (c.path("phone10").asText().equals(p) && c.path("userSmsId").asText().equals(q.param("userSmsId"))
                    && c.path("code").asText().equals(q.param("code"))) {
                it.remove();
                state(q.store, "verified").put(p, now);
                Store.log("phone +7" + p + " confirmed");
                return Reply.json(Store.MAPPER.createObjectNode().put("result", "Done"));
            }
        }
        return authError(400, "Неверный код подтверждения", "0004");
    }

    /** Signs in the phone confirmed by checkSmsCode within the code's lifetime. */
    private Reply login(Request q) {
        String login = q.param("login").trim();
        String p = Store.phone10(login);
        ObjectNode verified = state(q.store, "verified");
        long at = verified.path(p).asLong(0);
        if (p.isEmpty() || System.currentTimeMillis() - at > CODE_TTL_MS)
            return authError(401, "Телефон не подтверждён кодом", "0005");
        verified.remove(p);
        ObjectNode u = signIn(q.store, p, login);
        return Reply.json(Store.MAPPER.createObjectNode().put("key", u.path("password").asText()).put("uuid", u.path("uuid").asText()));
    }

    /** The user of this phone (made if absent), with `login` recorded as one of the logins its session may use. */
    static ObjectNode signIn(Store s, String phone10, String login) {
        ObjectNode u = userByPhone(s, phone10);
        if (u == null) {
            u = s.array("users").addObject();
            u.put("id", s.newId()).put("login", login).put("password", newKey()).put("uuid", UUID.randomUUID().toString())
                    .put("firstName", "").put("phone", "+7" + phone10).put("email", "").put("secretQuestionsId", "")
                    .put("secretAnswer", "").put("phoneActivated", "1").put("sendEpd", false).put("firebase", false);
            Store.log("new user " + u.path("id").asText() + " for +7" + phone10);
        }
        if (u.path("password").asText("").isEmpty()) u.put("password", newKey());
        ArrayNode logins = u.withArray("logins");
        boolean has = false;
        for (JsonNode l : logins) has |= l.asText().equals(login);
        if (!has && !login.isEmpty()) logins.add(login);
        Store.log("signed in user " + u.path("id").asText() + " as '" + login + "', uuid " + u.path("uuid").asText()
                + ", session " + Store.md5(login + u.path("password").asText()));
        return u;
    }

    static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Telegram sign-in: a link to the stand-in's "bot" page, where a person gives the phone and gets the code. */
    private Reply getAuthTgBot(Request q) {
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        state(q.store).withArray("tg").addObject().put("token", token).put("created", System.currentTimeMillis());
        String host = q.header("Host");
        String url = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:18765" : host) + "/tgbot/" + token;
        Store.log("Telegram bot link: " + url);
        return Reply.json(Store.MAPPER.createObjectNode().put("botUrl", url));
    }

    private Reply tgBotPage(Request q) {
        String token = q.path.substring("/tgbot/".length());
        ObjectNode t = null;
        for (JsonNode n : state(q.store).withArray("tg"))
            if (n.path("token").asText().equals(token)) t = (ObjectNode) n;
        if (t == null) return Reply.error(404, "Ссылка недействительна");
        String p = Store.phone10(q.param("phone"));
        if (p.length() != 10)
            return Reply.html("<html><body><form method='post'>Телефон: <input name='phone'/> <button>Получить код</button></form></body></html>");
        String code = digits(4);
        t.put("phone10", p).put("code", code).put("created", System.currentTimeMillis());
        Store.log("TELEGRAM CODE for +7" + p + ": " + code);
        return Reply.html("<html><body>Код для входа: <b>" + code + "</b></body></html>");
    }

    private Reply checkTgCode(Request q) {
        String code = q.param("code");
        long now = System.currentTimeMillis();
        for (Iterator<JsonNode> it = state(q.store).withArray("tg").elements(); it.hasNext(); ) {
            JsonNode t = it.next();
            if (now - t.path("created").asLong() > CODE_TTL_MS) { it.remove(); continue; }
            if (!code.isEmpty() && t.path("code").asText().equals(code) && t.has("phone10")) {
                it.remove();
                String p = t.path("phone10").asText();
                ObjectNode u = signIn(q.store, p, "+7" + p);
                return Reply.json(Store.MAPPER.createObjectNode().put("phone", "+7" + p)
                        .put("key", u.path("password").asText()).put("uuid", u.path("uuid").asText()));
            }
        }
        return authError(400, "Неверный код", "0004");
    }

    private Reply setToken(Request q) {
        ObjectNode u = q.store.requireUser(q);
        String token = q.param("token");
        if (token.isEmpty()) return Reply.error(400, "Нет токена");
        ArrayNode tokens = u.withArray("pushTokens");
        for (Iterator<JsonNode> it = tokens.elements(); it.hasNext(); )
            if (it.next().path("token").asText().equals(token)) it.remove();
        tokens.addObject().put("token", token).put("tokenType", q.param("tokenType")).put("account_id", q.param("account_id"));
        return Reply.json(Store.MAPPER.createObjectNode().put("success", true));
    }

    private Reply companies(Request q) {
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (JsonNode c : q.store.array("companies"))
            out.addObject().put("id", c.path("id").asText()).put("name", c.path("name").asText())
                    .put("companyUuid", c.path("companyUuid").asText()).put("phone", c.path("phone").asText());
        ObjectNode o = Store.MAPPER.createObjectNode();
        o.set("companies", out);
        return Reply.json(o);
    }

    /** Phones of the account's company, with their time windows. */
    private Reply companyPhones(Request q) {
        ObjectNode u = q.store.requireUser(q);
        ObjectNode a = q.store.requireAccount(q, u);
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (JsonNode p : q.store.array("companyPhones"))
            if (p.path("companyId").asText().equals(a.path("companyId").asText())) out.add(p.deepCopy());
        ObjectNode o = Store.MAPPER.createObjectNode();
        o.set("phones", out);
        return Reply.json(o);
    }

    /** Ends every session of the user: a new key is made, so the old session no longer checks out. */
    private Reply logout(Request q) {
        ObjectNode u = q.store.requireUser(q);
        u.put("password", newKey());
        u.withArray("pushTokens").removeAll();
        Store.log("user " + u.path("id").asText() + " logged out");
        return Reply.json(Store.MAPPER.createObjectNode().put("success", true));
    }

    private Reply errorReport(Request q) {
        ObjectNode e = q.store.array("errorReports").addObject();
        for (String k : new String[]{"version", "phone", "model", "error"}) e.put(k, q.param(k));
        e.put("received", System.currentTimeMillis());
        Store.log("app error report from " + q.param("phone") + ": " + q.param("error"));
        return Reply.json(Store.MAPPER.createObjectNode().put("success", true));
    }

    private Reply mailSupport(Request q) {
        if (q.param("body").trim().isEmpty()) return Reply.error(400, "Пустое письмо");
        ObjectNode u = q.store.user(q);
        ObjectNode m = q.store.array("supportMails").addObject();
        m.put("userId", u == null ? "" : u.path("id").asText()).put("accountId", q.param("accountId"))
                .put("subject", q.param("subject")).put("body", q.param("body")).put("received", System.currentTimeMillis());
        Store.log("support mail '" + q.param("subject") + "' from account " + q.param("accountId"));
        return Reply.json(Store.MAPPER.createObjectNode().put("success", true));
    }
}
