// Stand-in for the app's backend (stubs/), written for this project: card payments and the stand-in's pay page.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;

/**
 * pay/purposesAbs, pay/commissionAbs (makes an order in "payments"), pay/payUrlAbs (the URL of the pay page
 * below), pay/payInfoAbs, pay/payGpAbs, and the pay page itself: GET /api/v2/pay/page?order=… shows a card
 * form; its POST records the payment (the account's "balance" in "accounts" or "syncAccounts" grows by the amount and a
 * payment row goes to "transactions"; an order payment marks the line of "orders" it names paid) and redirects to
 * the form's successExitUrl (query parameter of the page), else to /api/v2/pay/done. Amounts in kopecks.
 */
public final class PayApi implements Api {
    static final String PAID_ORDER = "Оплачено";

    @Override
    public void register(Router r) {
        r.post("/api/v2/pay/purposesAbs", this::purposes);
        r.post("/api/v2/pay/commissionAbs", this::commission);
        r.post("/api/v2/pay/payUrlAbs", this::payUrl);
        r.post("/api/v2/pay/payInfoAbs", this::payInfo);
        r.post("/api/v2/pay/payGpAbs", this::payGp);
        r.get("/api/v2/pay/page", this::page);
        r.post("/api/v2/pay/page", this::submit);
        r.get("/api/v2/pay/done", this::done);
        r.get("/api/v2/pay/receipt", this::receipt);
    }

    static String base(Request q) {
        return "http://" + (q.header("Host") == null ? "127.0.0.1:18765" : q.header("Host"));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String rub(long kopecks) {
        return String.format(Locale.US, "%.2f", kopecks / 100.0);
    }

    private static boolean forOrder(Request q) {
        return q.param("forPayOrder").equals("true") || !q.param("demandId").isEmpty();
    }

    /** The purpose for the account's company and kind (account or order payment), by id when given. */
    private static ObjectNode purpose(Store s, ObjectNode account, boolean forOrder, String id) {
        for (JsonNode p : s.array("payPurposes")) {
            if (!p.path("companyId").asText().equals(account.path("companyId").asText())) continue;
            if (p.path("forOrder").asBoolean(false) != forOrder) continue;
            if (id.isEmpty() || p.path("id").asText().equals(id)) return (ObjectNode) p;
        }
        return null;
    }

    private static ObjectNode payment(Store s, String order) {
        ObjectNode p = s.find("payments", "order", order);
        if (p == null) throw new Reply.Abort(Reply.error(404, "Платёж не найден"));
        return p;
    }

    private Reply purposes(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode res = Store.MAPPER.createObjectNode();
        ObjectNode p = purpose(q.store, a, q.param("forPayOrder").equals("true"), "");
        if (p == null) return Reply.error(404, "Оплата для этого лицевого счёта недоступна");
        res.putArray("payPurposes").addObject().put("id", p.path("id").asText()).put("code", p.path("code").asText())
                .put("PayGateName", p.path("PayGateName").asText("")).put("LinkAgreement", p.path("LinkAgreement").asText(""))
                .put("LinkOrderAgreement", p.path("LinkOrderAgreement").asText(""));
        return Reply.json(res);
    }

    private Reply commission(Request q) {
        ObjectNode u = q.store.requireUser(q);
        ObjectNode a = q.store.requireAccount(q, u);
        boolean order = forOrder(q);
        ObjectNode p = purpose(q.store, a, order, q.param("payPurposeId"));
        if (p == null || !p.path("code").asText().equals(q.param("code")))
            return Reply.error(400, "Неизвестное назначение платежа");
        long amount;
        try {
            amount = Long.parseLong(q.param("amount").trim());
        } catch (NumberFormatException e) {
            return Reply.error(400, "Неверная сумма");
        }
        if (amount <= 0) return Reply.error(400, "Сумма должна быть больше нуля");
        if (order) {
            ObjectNode d = q.store.find("orders", "id", q.param("demandId"));
            if (d == null || !d.path("accountId").asText().equals(a.path("id").asText()))
                return Reply.error(404, "Заказ не найден");
            if (!d.path("demandPayStatusName").asText().equals("К оплате")) return Reply.error(409, "Заказ не ожидает оплаты");
            if (amount != d.path("price").asLong() * d.path("qty").asLong(1)) return Reply.error(400, "Сумма не совпадает с суммой заказа");
        }
        if (p.path("requireEmail").asBoolean(false) && u.path("email").asText("").isEmpty())
            return Reply.error(418, "Для получения чека укажите адрес электронной почты");
        long fix = p.path("commissionMin").asLong(0);
        long commission = Math.max(fix, Math.round(amount * p.path("commissionPercent").asDouble(0) / 100.0));
        String id = q.store.newId();
        ObjectNode pay = q.store.array("payments").addObject();
        pay.put("order", id).put("accountId", a.path("id").asText()).put("userId", u.path("id").asText())
                .put("purposeId", p.path("id").asText()).put("demandId", order ? q.param("demandId") : "")
                .put("amount", amount).put("commission", commission).put("status", "new")
                .put("created", LocalDateTime.now().format(AccountApi.DT));
        return Reply.json(Store.MAPPER.createObjectNode().put("order", id).put("commission", commission)
                .put("commission_fix", fix).put("gp_gateway", p.path("gp_gateway").asText(""))
                .put("gp_MerchantId", p.path("gp_MerchantId").asText("")));
    }

    private Reply payUrl(Request q) {
        q.store.requireUser(q);
        ObjectNode pay = payment(q.store, q.param("order"));
        if (!pay.path("status").asText().equals("new")) return Reply.error(409, "Платёж уже проведён");
        if (!q.param("amount").equals(pay.path("amount").asText()) || !q.param("commission").equals(pay.path("commission").asText()))
            return Reply.error(400, "Сумма не совпадает с заказом");
        ObjectNode res = Store.MAPPER.createObjectNode().put("url", base(q) + "/api/v2/pay/page?order=" + pay.path("order").asText());
        ObjectNode p = q.store.find("payPurposes", "id", pay.path("purposeId").asText());
        if (p != null && p.path("PayGateName").asText().equals("SBERBANK"))
            res.put("apiKey", p.path("apiKey").asText("")).put("merchantLogin", p.path("merchantLogin").asText(""))
                    .put("bankInvoiceId", pay.path("order").asText());
        return Reply.json(res);
    }

    private Reply payInfo(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode pay = payment(q.store, q.param("order"));
        if (!pay.path("accountId").asText().equals(a.path("id").asText())) return Reply.error(404, "Платёж не найден");
        boolean paid = pay.path("status").asText().equals("paid");
        ObjectNode res = Store.MAPPER.createObjectNode().put("order", pay.path("order").asText()).put("statusSuccess", paid ? 1 : 0);
        if (paid) res.put("amount", pay.path("amount").asLong());
        return Reply.json(res);
    }

    /** Google Pay: the token goes with the order to the pay page, which asks for a confirmation (3-DS step). */
    private Reply payGp(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode pay = payment(q.store, q.param("order"));
        if (!pay.path("accountId").asText().equals(a.path("id").asText())) return Reply.error(404, "Платёж не найден");
        if (!pay.path("status").asText().equals("new")) return Reply.error(409, "Платёж уже проведён");
        byte[] token;
        try {
            token = Base64.getDecoder().decode(q.param("token"));
        } catch (IllegalArgumentException e) {
            token = new byte[0];
        }
        if (token.length == 0) return Reply.error(400, "Неверный платёжный токен");
        pay.put("method", "gp");
        ObjectNode res = Store.MAPPER.createObjectNode().put("Result", 0);
        res.putObject("URL_Pay").put("acsUrl", base(q) + "/api/v2/pay/page").put("orderId", pay.path("order").asText())
                .put("paReq", q.param("token")).put("termUrl", base(q) + "/api/v2/pay/done?order=" + pay.path("order").asText());
        return Reply.json(res);
    }

    private static String form(ObjectNode pay, String successExitUrl, boolean gp, String error) {
        long amount = pay.path("amount").asLong(), commission = pay.path("commission").asLong();
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Оплата</title></head><body>");
        h.append("<h2>Оплата заказа ").append(esc(pay.path("order").asText())).append("</h2>");
        h.append("<p>Сумма: ").append(rub(amount)).append(" ₽<br>Комиссия: ").append(rub(commission))
                .append(" ₽<br><b>Итого: ").append(rub(amount + commission)).append(" ₽</b></p>");
        if (!error.isEmpty()) h.append("<p style=\"color:red\">").append(esc(error)).append("</p>");
        h.append("<form method=\"post\" action=\"/api/v2/pay/page\">");
        h.append("<input type=\"hidden\" name=\"order\" value=\"").append(esc(pay.path("order").asText())).append("\">");
        h.append("<input type=\"hidden\" name=\"successExitUrl\" value=\"").append(esc(successExitUrl)).append("\">");
        if (gp) h.append("<input type=\"hidden\" name=\"method\" value=\"gp\"><p>Подтвердите платёж Google Pay.</p>");
        else h.append("<p><label>Номер карты <input name=\"card\" inputmode=\"numeric\" autocomplete=\"cc-number\"></label></p>");
        h.append("<button type=\"submit\">Оплатить</button></form></body></html>");
        return h.toString();
    }

    /** GET: the card form of a new order. */
    private Reply page(Request q) {
        ObjectNode pay = payment(q.store, q.param("order"));
        if (!pay.path("status").asText().equals("new")) return Reply.html("<html><body><p>Платёж уже проведён.</p></body></html>");
        return Reply.html(form(pay, q.param("successExitUrl"), false, ""));
    }

    /** POST: the form's submit (card or Google Pay confirm), or the 3-DS entry of payGpAbs (MD = order). */
    private Reply submit(Request q) {
        if (!q.param("MD").isEmpty()) {
            ObjectNode pay = payment(q.store, q.param("MD"));
            return Reply.html(form(pay, q.param("successExitUrl"), true, ""));
        }
        ObjectNode pay = payment(q.store, q.param("order"));
        String exit = q.param("successExitUrl");
        if (exit.isEmpty()) exit = base(q) + "/api/v2/pay/done?order=" + pay.path("order").asText();
        if (!pay.path("status").asText().equals("new")) return Reply.redirect(exit);
        boolean gp = q.param("method").equals("gp") && pay.path("method").asText().equals("gp");
        String card = q.param("card").replaceAll("[\\s-]", "");
        if (!gp && !luhn(card)) return Reply.html(form(pay, q.param("successExitUrl"), false, "Неверный номер карты"));
        record(q.store, pay, gp ? "gp" : "card *" + card.substring(card.length() - 4));
        return Reply.redirect(exit);
    }

    private static boolean luhn(String card) {
        if (!card.matches("\\d{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < card.length(); i++) {
            int d = card.charAt(card.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** Marks the order paid: the order line it names becomes paid, else the account's balance grows and a payment row is listed. */
    static void record(Store s, ObjectNode pay, String method) {
        pay.put("status", "paid").put("method", method).put("paidAt", LocalDateTime.now().format(AccountApi.DT));
        long amount = pay.path("amount").asLong();
        String demandId = pay.path("demandId").asText("");
        if (!demandId.isEmpty()) {
            ObjectNode d = s.find("orders", "id", demandId);
            if (d != null) d.put("demandPayStatusName", PAID_ORDER);
            Store.log("order line " + demandId + " paid (payment " + pay.path("order").asText() + ", " + rub(amount) + " RUB)");
            return;
        }
        ObjectNode a = s.find("accounts", "id", pay.path("accountId").asText());
        if (a == null) a = s.find("syncAccounts", "id", pay.path("accountId").asText()); // a linked account (AccsApi)
        if (a != null) a.put("balance", a.path("balance").asLong(0) + amount);
        s.array("transactions").addObject().put("id", s.newId()).put("accountId", pay.path("accountId").asText())
                .put("date", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))).put("amount", amount)
                .put("type", "1").put("order", pay.path("order").asText()).put("pending", 0).put("fail", false).put("failMessage", "");
        Store.log("account " + pay.path("accountId").asText() + " paid " + rub(amount) + " RUB (payment " + pay.path("order").asText() + ")");
    }

    private Reply done(Request q) {
        ObjectNode pay = payment(q.store, q.param("order"));
        boolean paid = pay.path("status").asText().equals("paid");
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p>"
                + (paid ? "Оплата прошла успешно: " + rub(pay.path("amount").asLong()) + " ₽" : "Платёж не проведён") + "</p></body></html>");
    }

    private Reply receipt(Request q) {
        ObjectNode pay = payment(q.store, q.param("order"));
        if (!pay.path("status").asText().equals("paid")) return Reply.error(404, "Чек не найден");
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Чек</title></head><body><h3>Кассовый чек</h3><p>"
                + "Заказ: " + esc(pay.path("order").asText()) + "<br>Лицевой счёт: " + esc(pay.path("accountId").asText())
                + "<br>Дата: " + esc(pay.path("paidAt").asText()) + "<br>Сумма: " + rub(pay.path("amount").asLong())
                + " ₽<br>Комиссия: " + rub(pay.path("commission").asLong()) + " ₽<br>Способ: " + esc(pay.path("method").asText())
                + "</p></body></html>");
    }
}
