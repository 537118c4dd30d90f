// Stand-in for the app's backend (stubs/), written for this project: the main screen's account calls.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * user/accounts, account/info, account/otherInfo, account/background, account/getDisabledInterfaces,
 * charge/periods, account/orderFeedback, account/contactData, statistics/createAction and the holidays call
 * (any path under /holidays/). Accounts live in "accounts" (userId ties them to a user; balance in kopecks,
 * other areas may change it), periods in "chargePeriods", holidays in "holidays".
 */
public final class AccountApi implements Api {
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void register(Router r) {
        String v2 = "/api/v2/";
        r.post(v2 + "user/accounts", this::accounts);
        r.post(v2 + "account/info", this::info);
        r.post(v2 + "account/otherInfo", this::otherInfo);
        r.post(v2 + "account/background", this::background);
        r.post(v2 + "account/getDisabledInterfaces", this::disabledInterfaces);
        r.post(v2 + "charge/periods", this::periods);
        r.post(v2 + "account/orderFeedback", this::orderFeedback);
        r.get(v2 + "account/contactData", this::contactData);
        r.post(v2 + "statistics/createAction", this::createAction);
        r.any("/holidays/*", this::holidays);
    }

    private static ObjectNode obj() {
        return Store.MAPPER.createObjectNode();
    }

    private Reply accounts(Request q) {
        ObjectNode u = q.store.requireUser(q);
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (JsonNode a : q.store.array("accounts")) {
            if (!a.path("userId").asText().equals(u.path("id").asText())) continue;
            out.addObject().put("id", a.path("id").asText()).put("externalAccountNum", a.path("externalAccountNum").asText())
                    .put("ownerFio", a.path("ownerFio").asText()).put("accountActive", !a.path("isActive").asText("1").equals("0"));
        }
        // The app takes this text (with its quotes) as "no accounts" and opens adding an account.
        if (out.isEmpty()) return Reply.error(404, "Не найдены аккаунты");
        ObjectNode o = obj();
        o.set("accounts", out);
        return Reply.json(o);
    }

    private Reply info(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode o = obj();
        o.put("address", a.path("address").asText(""));
        if (a.hasNonNull("balance")) o.put("balance", a.path("balance").asLong());
        o.put("companyId", a.path("companyId").asText(""));
        o.set("inn", a.path("inn").isMissingNode() ? null : a.get("inn"));
        for (String k : new String[]{"AutopaymentOn", "RebillOn", "KapremontAutopaymentOn", "KapremontRebillOn", "openIfNotActiv"})
            o.put(k, a.path(k).asBoolean(false));
        o.put("isActive", a.path("isActive").asText("1"));
        return Reply.json(o);
    }

    private Reply otherInfo(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode o = a.path("otherInfo").isObject() ? ((ObjectNode) a.get("otherInfo")).deepCopy() : obj();
        o.put("companyId", a.path("companyId").asText(""));
        if (!o.has("ownerFio")) o.put("ownerFio", a.path("ownerFio").asText(""));
        if (!o.path("shouldConfirmContacts").isObject())
            o.putObject("shouldConfirmContacts").putNull("phoneConfirmationId").putNull("emailConfirmationId");
        if (!o.path("companyParams").isObject()) {
            ObjectNode c = q.store.find("companies", "id", a.path("companyId").asText());
            o.set("companyParams", c != null && c.path("params").isObject() ? c.get("params").deepCopy() : obj());
        }
        return Reply.json(o);
    }

    private Reply background(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode o = obj();
        if (a.path("background").isTextual()) o.put("fileuri", a.path("background").asText());
        else o.putNull("fileuri");
        return Reply.json(o);
    }

    private Reply disabledInterfaces(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (JsonNode i : a.path("disabledInterfaces"))
            out.addObject().put("name", i.path("name").asText()).put("message", i.path("message").asText(""));
        ObjectNode o = obj();
        o.set("interfaces", out);
        return Reply.json(o);
    }

    /** The account's periods, newest first (the main screen reads the first one). */
    private Reply periods(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode p : q.store.array("chargePeriods"))
            if (p.path("accountId").asText().equals(a.path("id").asText())) list.add(p);
        for (JsonNode p : a.path("chargePeriods")) list.add(p); // a linked account's own (AccsApi)
        list.sort((x, y) -> y.path("periodId").asText().compareTo(x.path("periodId").asText()));
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (JsonNode p : list)
            out.addObject().put("accountId", p.path("accountId").asText()).put("id", p.path("id").asText())
                    .put("periodId", p.path("periodId").asText()).put("periodName", p.path("periodName").asText())
                    .put("monthAmount", p.path("monthAmount").asLong());
        ObjectNode o = obj();
        o.set("chargePeriods", out);
        return Reply.json(o);
    }

    /** A call-back order: kept in "feedbackOrders" with the phone given. */
    private Reply orderFeedback(Request q) {
        ObjectNode u = q.store.requireUser(q);
        ObjectNode a = q.store.requireAccount(q, u);
        String phone = q.param("contactData").trim();
        if (Store.phone10(phone).length() < 10)
            return Reply.json(obj().put("success", false).put("message", "Укажите номер телефона"));
        ObjectNode f = q.store.array("feedbackOrders").addObject();
        f.put("id", q.store.newId()).put("accountId", a.path("id").asText()).put("userId", u.path("id").asText())
                .put("contactData", phone).put("status", "new").put("created", LocalDateTime.now().format(DT));
        Store.log("call-back ordered for account " + a.path("id").asText() + " to " + phone);
        return Reply.json(obj().put("success", true).put("id", f.path("id").asText()));
    }

    /** The company's contacts as an HTML fragment with links. */
    private Reply contactData(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode c = q.store.find("companies", "id", a.path("companyId").asText());
        if (c == null) return Reply.error(404, "Нет данных о компании");
        StringBuilder h = new StringBuilder();
        h.append("<p><b>").append(esc(c.path("name").asText())).append("</b></p>");
        if (!c.path("address").asText("").isEmpty()) h.append("<p>Адрес: ").append(esc(c.path("address").asText())).append("</p>");
        if (!c.path("phone").asText("").isEmpty())
            h.append("<p>Телефон: <a href=\"tel:").append(esc(c.path("phone").asText())).append("\">")
                    .append(esc(c.path("phone").asText())).append("</a></p>");
        for (JsonNode p : q.store.array("companyPhones")) {
            if (!p.path("companyId").asText().equals(c.path("id").asText())) continue;
            String when = p.path("allTime").asText().equals("1") ? "круглосуточно"
                    : p.path("availableTimeFrom").asText() + "–" + p.path("availableTimeTo").asText();
            h.append("<p>").append(esc(p.path("phoneName").asText())).append(": <a href=\"tel:").append(esc(p.path("phone").asText()))
                    .append("\">").append(esc(p.path("phone").asText())).append("</a> (").append(when).append(")</p>");
        }
        if (!c.path("email").asText("").isEmpty())
            h.append("<p>E-mail: <a href=\"mailto:").append(esc(c.path("email").asText())).append("\">")
                    .append(esc(c.path("email").asText())).append("</a></p>");
        if (!c.path("site").asText("").isEmpty())
            h.append("<p>Сайт: <a href=\"").append(esc(c.path("site").asText())).append("\">")
                    .append(esc(c.path("site").asText())).append("</a></p>");
        return Reply.json(obj().put("contactData", h.toString()));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Reply createAction(Request q) {
        ObjectNode u = q.store.user(q);
        ObjectNode s = q.store.array("statActions").addObject();
        s.put("userId", u == null ? "" : u.path("id").asText()).put("account_id", q.param("account_id"))
                .put("signature", q.param("signature")).put("other_info", q.param("other_info"))
                .put("created", LocalDateTime.now().format(DT));
        return Reply.json(obj().put("success", true));
    }

    /** Days off of the year asked (param year; the current year if absent). */
    private Reply holidays(Request q) {
        String year = q.param("year").isEmpty() ? String.valueOf(LocalDateTime.now().getYear()) : q.param("year").trim();
        if (!year.matches("\\d{4}")) return Reply.error(400, "Неверный год");
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (JsonNode h : q.store.array("holidays"))
            if (h.path("dt").asText().startsWith(year + "-")) out.add(h.deepCopy());
        ObjectNode o = obj();
        o.set("weekends", out);
        return Reply.json(o);
    }
}
