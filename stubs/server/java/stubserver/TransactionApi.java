// Stand-in for the app's backend (stubs/), written for this project: the account's history of charges and payments.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * transaction/list2: the account's rows of "transactions" (date "yyyy.MM.dd", amount in kopecks, type "0"
 * charge / "1" payment), newest first, by pages of whole months: the newest PAGE_MONTHS months that have
 * rows, on or before dateUntil ("yyyy-MM-dd") when given. A payment row with an order gets the URL of its
 * receipt on the pay page.
 */
public final class TransactionApi implements Api {
    static final int PAGE_MONTHS = 3;

    @Override
    public void register(Router r) {
        r.post("/api/v2/transaction/list2", this::list);
    }

    private Reply list(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        String until = q.param("dateUntil").trim();
        if (!until.isEmpty() && !until.matches("\\d{4}-\\d{2}-\\d{2}")) return Reply.error(400, "Неверная дата dateUntil");
        String limit = until.replace('-', '.');
        List<JsonNode> rows = new ArrayList<>();
        for (JsonNode t : q.store.array("transactions"))
            if (t.path("accountId").asText().equals(a.path("id").asText()) && (limit.isEmpty() || t.path("date").asText().compareTo(limit) <= 0))
                rows.add(t);
        rows.sort((x, y) -> y.path("date").asText().compareTo(x.path("date").asText()));
        List<String> months = new ArrayList<>();
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (JsonNode t : rows) {
            String month = t.path("date").asText().length() >= 7 ? t.path("date").asText().substring(0, 7) : "";
            if (!months.contains(month)) {
                if (months.size() == PAGE_MONTHS) break;
                months.add(month);
            }
            ObjectNode o = out.addObject();
            o.setAll((ObjectNode) t.deepCopy());
            if (!t.path("order").asText("").isEmpty())
                o.put("receipt", PayApi.base(q) + "/api/v2/pay/receipt?order=" + t.path("order").asText());
        }
        ObjectNode res = Store.MAPPER.createObjectNode();
        res.set("transactions", out);
        return Reply.json(res);
    }
}
