// Stand-in for the app's backend (stubs/), written for this project: the accounts screens' calls.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.Iterator;

/**
 * user/asb/findAcc and user/asb/regAcc (the accounts that may be registered live in "asbRegistry"; a
 * registered one is added to "accounts" for the user), user/removeAccount, account/objectInfo (names in
 * "accObjects"), account/changeDelivType (one of the account's otherInfo.epdDelivAvTypes keys),
 * account/changeEmail + account/confirmEmail (a code written to the log, pending in "accountEmailCodes";
 * only it stores the address) and account/syncAccounts (the linked accounts of "syncAccounts", by parentId).
 */
public final class AccsApi implements Api {
    private static final SecureRandom RND = new SecureRandom();

    @Override
    public void register(Router r) {
        String v2 = "/api/v2/";
        r.post(v2 + "user/asb/findAcc", this::findAcc);
        r.post(v2 + "user/asb/regAcc", this::regAcc);
        r.post(v2 + "user/removeAccount", this::removeAccount);
        r.post(v2 + "account/objectInfo", this::objectInfo);
        r.post(v2 + "account/changeDelivType", this::changeDelivType);
        r.post(v2 + "account/changeEmail", this::changeEmail);
        r.post(v2 + "account/confirmEmail", this::confirmEmail);
        r.post(v2 + "account/syncAccounts", this::syncAccounts);
    }

    private static ObjectNode obj() {
        return Store.MAPPER.createObjectNode();
    }

    /**
     * The registry entry of this kind: type "1" by account number and owner's last name, the others
     * by contract number and INN. Null if none.
     */
    private static ObjectNode registryEntry(Request q) {
        String type = q.param("type").trim(), account = q.param("account").trim();
        if (account.isEmpty()) return null;
        for (JsonNode e : q.store.array("asbRegistry")) {
            if (!e.path("type").asText().equals(type) || !e.path("account").asText().equalsIgnoreCase(account)) continue;
            boolean match = type.equals("1")
                    ? e.path("lastName").asText().equalsIgnoreCase(q.param("lastName").trim())
                    : e.path("inn").asText().equals(q.param("inn").trim());
            if (match) return (ObjectNode) e;
        }
        return null;
    }

    private Reply findAcc(Request q) {
        q.store.requireUser(q);
        ObjectNode e = registryEntry(q);
        if (e == null) return Reply.error(404, "Лицевой счёт не найден, проверьте данные");
        ObjectNode o = obj();
        for (String k : new String[]{"address", "apartments", "legalEntity", "externalId", "email"})
            o.put(k, e.path(k).asText(""));
        return Reply.json(o);
    }

    private Reply regAcc(Request q) {
        ObjectNode u = q.store.requireUser(q);
        ObjectNode e = registryEntry(q);
        if (e == null) return Reply.error(404, "Лицевой счёт не найден, проверьте данные");
        if (!q.param("externalId").isEmpty() && !q.param("externalId").equals(e.path("externalId").asText()))
            return Reply.error(400, "Договор не совпадает с найденным");
        if (q.param("password").isEmpty()) return Reply.error(400, "Укажите пароль");
        if (!q.param("email").contains("@")) return Reply.error(400, "Укажите электронную почту");
        String num = e.path("externalAccountNum").asText();
        for (JsonNode a : q.store.array("accounts"))
            if (a.path("userId").asText().equals(u.path("id").asText()) && a.path("externalAccountNum").asText().equals(num))
                return Reply.error(409, "Лицевой счёт уже добавлен");
        ObjectNode a = q.store.array("accounts").addObject();
        a.put("id", q.store.newId()).put("userId", u.path("id").asText()).put("externalAccountNum", num)
                .put("ownerFio", e.path("ownerFio").asText()).put("isActive", "1")
                .put("address", e.path("address").asText() + (e.path("apartments").asText("").isEmpty() ? "" : ", " + e.path("apartments").asText()))
                .put("balance", e.path("balance").asLong(0)).put("companyId", e.path("companyId").asText())
                .put("inn", e.path("inn").asText(null)).put("openIfNotActiv", false).put("cabinetPassword", q.param("password"));
        ObjectNode oi = e.path("otherInfo").isObject() ? ((ObjectNode) e.get("otherInfo")).deepCopy() : obj();
        oi.put("email", q.param("email"));
        a.set("otherInfo", oi);
        a.putArray("disabledInterfaces");
        Store.log("account " + num + " registered for user " + u.path("id").asText() + " as " + a.path("id").asText());
        return Reply.json(obj().put("accountId", a.path("id").asText()).put("companyId", a.path("companyId").asText())
                .put("account", num));
    }

    private Reply removeAccount(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        Iterator<JsonNode> it = q.store.array("accounts").elements();
        while (it.hasNext())
            if (it.next() == a) it.remove();
        return Reply.json(obj().put("success", true));
    }

    private Reply objectInfo(Request q) {
        q.store.requireUser(q);
        ObjectNode o = q.store.find("accObjects", "uuid", q.param("objectUuid"));
        if (o == null) return Reply.error(404, "Объект не найден");
        return Reply.json(obj().put("name", o.path("name").asText()));
    }

    private static ObjectNode otherInfo(ObjectNode a) {
        return a.path("otherInfo").isObject() ? (ObjectNode) a.get("otherInfo") : a.putObject("otherInfo");
    }

    private Reply changeDelivType(Request q) {
        ObjectNode oi = otherInfo(q.store.requireAccount(q, q.store.requireUser(q)));
        String type = q.param("delivType");
        boolean known = false;
        for (JsonNode t : oi.path("epdDelivAvTypes"))
            known |= t.path("key").asText().equals(type);
        if (!known) return Reply.error(400, "Недопустимый способ доставки: " + type);
        oi.put("epdDelivType", type);
        return Reply.json(obj().put("success", true));
    }

    /** The same address is applied at once; another one needs the code that is logged. */
    private Reply changeEmail(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        String email = q.param("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.error(400, "Неверный адрес почты");
        if (email.equalsIgnoreCase(otherInfo(a).path("email").asText("")))
            return Reply.json(obj().put("change", true).put("sendCode", false));
        String code = String.format("%04d", RND.nextInt(10000));
        ObjectNode pending = q.store.object("accountEmailCodes").putObject(a.path("id").asText());
        pending.put("email", email).put("code", code);
        Store.log("e-mail code for account " + a.path("id").asText() + " (" + email + "): " + code);
        return Reply.json(obj().put("change", false).put("sendCode", true));
    }

    private Reply confirmEmail(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode codes = q.store.object("accountEmailCodes");
        JsonNode pending = codes.path(a.path("id").asText());
        if (!pending.isObject()) return Reply.error(400, "Сначала укажите новую почту");
        if (!pending.path("code").asText().equals(q.param("code").trim())) return Reply.error(400, "Неверный код");
        otherInfo(a).put("email", pending.path("email").asText());
        codes.remove(a.path("id").asText());
        return Reply.json(obj().put("success", true));
    }

    private Reply syncAccounts(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (JsonNode s : q.store.array("syncAccounts"))
            if (s.path("parentId").asText().equals(a.path("id").asText()))
                out.addObject().put("id", s.path("id").asText()).put("externalAccountNum", s.path("externalAccountNum").asText())
                        .put("ownerFio", s.path("ownerFio").asText()).put("description", s.path("description").asText(""))
                        .put("addressUUID", s.path("otherInfo").path("addressUUID").asText(""));
        if (out.isEmpty()) return Reply.error(404, "Связанных лицевых счетов нет");
        ObjectNode o = obj();
        o.set("sync_accounts", out);
        return Reply.json(o);
    }
}
