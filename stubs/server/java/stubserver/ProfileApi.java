// Stand-in for the app's backend (stubs/), written for this project: the user's profile and bill delivery settings.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.Iterator;

/**
 * user/setName, user/updatePhone (the phone must have been confirmed by auth/checkSmsCode just before),
 * user/updateMail + user/updateMailConfirm (a code written to the log; only it passes), user/updatePassword,
 * user/setSecretQuestion,
 * account/paperEpdStatus, account/setPaperEpdStatus, account/setMailEpd, account/addressinfo2,
 * account/delUserData. Changes the "users" and "accounts" objects (firstName, phone, email, sendEpd,
 * userPassword, secretQuestionsId, secretAnswer; paperEpd, hasDoorPhones); pending e-mail codes live in "emailCodes".
 */
public final class ProfileApi implements Api {
    private static final SecureRandom RND = new SecureRandom();

    @Override
    public void register(Router r) {
        r.post("/api/v2/user/setName", this::setName);
        r.post("/api/v2/user/updatePhone", this::updatePhone);
        r.post("/api/v2/user/updateMail", this::updateMail);
        r.post("/api/v2/user/updateMailConfirm", this::confirmMail);
        r.post("/api/v2/user/updatePassword", this::updatePassword);
        r.post("/api/v2/user/setSecretQuestion", this::setSecretQuestion);
        r.post("/api/v2/account/paperEpdStatus", this::paperStatus);
        r.post("/api/v2/account/setPaperEpdStatus", this::setPaper);
        r.post("/api/v2/account/setMailEpd", this::setMailEpd);
        r.post("/api/v2/account/addressinfo2", this::addressInfo);
        r.post("/api/v2/account/delUserData", this::delUserData);
    }

    private static ObjectNode ok(String flag) {
        return Store.MAPPER.createObjectNode().put(flag, true);
    }

    private Reply setName(Request q) {
        ObjectNode u = q.store.requireUser(q);
        String name = q.param("name").trim();
        if (name.isEmpty()) return Reply.error(400, "Введите имя");
        u.put("firstName", name);
        return Reply.json(ok("success"));
    }

    /** The phone must be confirmed by a code (AuthApi keeps confirmed phones in authState.verified). */
    private Reply updatePhone(Request q) {
        ObjectNode u = q.store.requireUser(q);
        String p = Store.phone10(q.param("phone"));
        if (p.length() != 10) return Reply.error(400, "Неверный номер телефона");
        JsonNode verified = q.store.object("authState").path("verified");
        long at = verified.path(p).asLong(0);
        if (System.currentTimeMillis() - at > AuthApi.CODE_TTL_MS) return Reply.error(403, "Телефон не подтверждён кодом");
        for (JsonNode o : q.store.array("users"))
            if (o != u && Store.phone10(o.path("phone").asText()).equals(p)) return Reply.error(409, "Этот номер уже используется");
        ((ObjectNode) verified).remove(p);
        u.put("phone", "+7" + p).put("phoneActivated", "1");
        return Reply.json(ok("successflag"));
    }

    private static boolean isMail(String mail) {
        return mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private Reply updateMail(Request q) {
        ObjectNode u = q.store.requireUser(q);
        String mail = q.param("mail").trim();
        if (!isMail(mail)) return Reply.error(400, "Неверный адрес электронной почты");
        String code = String.format("%04d", RND.nextInt(10000));
        q.store.object("emailCodes").putObject(u.path("id").asText()).put("mail", mail).put("code", code);
        Store.log("E-MAIL CODE for " + mail + " (user " + u.path("id").asText() + "): " + code);
        return Reply.json(ok("successflag"));
    }

    private Reply confirmMail(Request q) {
        ObjectNode u = q.store.requireUser(q);
        JsonNode pending = q.store.object("emailCodes").path(u.path("id").asText());
        if (pending.isMissingNode() || !pending.path("mail").asText().equalsIgnoreCase(q.param("mail").trim())
                || !pending.path("code").asText().equals(q.param("code").trim()))
            return Reply.error(400, "Неверный код подтверждения");
        q.store.object("emailCodes").remove(u.path("id").asText());
        u.put("email", pending.path("mail").asText());
        return Reply.json(ok("successflag"));
    }

    /** The profile's own password (kept apart from the session key); the first one needs no old password. */
    private Reply updatePassword(Request q) {
        ObjectNode u = q.store.requireUser(q);
        String old = u.path("userPassword").asText("");
        if (!old.isEmpty() && !old.equals(q.param("oldpassword"))) return Reply.error(400, "Неверный текущий пароль");
        String pwd = q.param("password");
        if (pwd.length() < 6) return Reply.error(400, "Пароль должен быть не короче 6 символов");
        if (!pwd.equals(q.param("confirmpassword"))) return Reply.error(400, "Пароли не совпадают");
        u.put("userPassword", pwd);
        return Reply.json(ok("successflag"));
    }

    /** The security question's id (its number in the app's list) and the answer; user/data returns them. */
    private Reply setSecretQuestion(Request q) {
        ObjectNode u = q.store.requireUser(q);
        String id = q.param("secretQuestionsId").trim();
        String answer = q.param("secretAnswer").trim();
        if (!id.matches("[1-9][0-9]*")) return Reply.error(400, "Выберите вопрос");
        if (answer.isEmpty()) return Reply.error(400, "Введите ответ");
        u.put("secretQuestionsId", id).put("secretAnswer", answer);
        return Reply.json(ok("successflag"));
    }

    private Reply paperStatus(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        return Reply.json(Store.MAPPER.createObjectNode().put("data", a.path("paperEpd").asBoolean(false)));
    }

    private Reply setPaper(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        String s = q.param("status");
        if (!s.equals("true") && !s.equals("false")) return Reply.error(400, "Нужен status true или false");
        a.put("paperEpd", s.equals("true"));
        return Reply.json(ok("success"));
    }

    private Reply setMailEpd(Request q) {
        ObjectNode u = q.store.requireUser(q);
        String s = q.param("sendEpd");
        if (!s.equals("true") && !s.equals("false")) return Reply.error(400, "Нужен sendEpd true или false");
        if (s.equals("true") && u.path("email").asText("").isEmpty())
            return Reply.json(Store.MAPPER.createObjectNode().put("success", false).put("message", "Сначала укажите e-mail"));
        u.put("sendEpd", s.equals("true"));
        return Reply.json(ok("success"));
    }

    private Reply addressInfo(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        return Reply.json(Store.MAPPER.createObjectNode().put("address", a.path("address").asText(""))
                .put("hasDoorPhones", a.path("hasDoorPhones").asBoolean(false)));
    }

    /** Deletes the user: the accounts are unlinked, the user and its pending codes removed; the session ends. */
    private Reply delUserData(Request q) {
        ObjectNode u = q.store.requireUser(q);
        q.store.requireAccount(q, u);
        String id = u.path("id").asText();
        for (JsonNode a : q.store.array("accounts"))
            if (a.path("userId").asText().equals(id)) ((ObjectNode) a).put("userId", "");
        for (Iterator<JsonNode> it = q.store.array("users").elements(); it.hasNext(); )
            if (it.next() == u) it.remove();
        q.store.object("emailCodes").remove(id);
        Store.log("user " + id + " deleted with its data");
        return Reply.json(ok("success"));
    }
}
