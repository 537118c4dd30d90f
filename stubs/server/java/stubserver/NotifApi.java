// Stand-in for the app's backend (stubs/), written for this project: the notifications list and read marks.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * notifications/getNotifications (dt "yyyy-MM-dd'T'HH:mm:ss", message, type, read 0/1),
 * notifications/getNotificationsAbs (dt "yyyy-MM-dd HH:mm:ss", body, activity, colorSet) and
 * notifications/markRead. Kept in "notifications": id, accountId, dt ("yyyy-MM-dd HH:mm:ss"), title,
 * message, type, data (JSON text), read, optional colorSet. Newest first.
 * Events add to them: a news item shown to everyone that was not there before, and an order whose
 * status changed, each become a notification for the account (what was there at the first call is
 * the starting point, kept in "notifSeen").
 */
public final class NotifApi implements Api {
    @Override
    public void register(Router r) {
        r.post("/api/v2/notifications/getNotifications", q -> list(q, false));
        r.post("/api/v2/notifications/getNotificationsAbs", q -> list(q, true));
        r.post("/api/v2/notifications/markRead", this::markRead);
    }

    private static List<ObjectNode> ofAccount(Request q, ObjectNode account) {
        List<ObjectNode> list = new ArrayList<>();
        for (JsonNode n : q.store.array("notifications"))
            if (n.path("accountId").asText().equals(account.path("id").asText())) list.add((ObjectNode) n);
        list.sort((x, y) -> y.path("dt").asText().compareTo(x.path("dt").asText()));
        return list;
    }

    /** Turns the events since the last call into notifications of the account. */
    private static void recordEvents(Store store, ObjectNode account) {
        synchronized (store) {
            boolean first = !store.root().has("notifSeen");
            ObjectNode seen = store.object("notifSeen");
            String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
            for (JsonNode n : store.array("news")) {
                String key = "news:" + n.path("id").asText();
                if (seen.has(key) || n.path("show").asInt(1) != 1 || !n.path("houseId").asText().isEmpty()) continue;
                seen.put(key, true);
                if (!first) add(store, account.path("id").asText(), now, n.path("title").asText(), n.path("notice").asText(),
                        "news", Store.MAPPER.createObjectNode().put("news_id", n.path("id").asText()));
            }
            for (JsonNode d : store.array("orders")) {
                String key = "order:" + d.path("id").asText();
                String status = d.path("statusName").asText();
                if (status.equals(seen.path(key).asText(null))) continue;
                seen.put(key, status);
                if (!first) add(store, d.path("accountId").asText(), now, "Заявка №" + d.path("id").asText(),
                        "Новый статус: " + status, "pushStatusOrders", Store.MAPPER.createObjectNode().put("service_uuid", d.path("id").asText()));
            }
        }
    }

    private static void add(Store store, String accountId, String dt, String title, String message, String type, ObjectNode data) {
        store.array("notifications").addObject().put("id", store.newId()).put("accountId", accountId).put("dt", dt)
                .put("title", title).put("message", message).put("type", type).put("data", data.toString()).put("read", 0);
    }

    private Reply list(Request q, boolean abs) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        recordEvents(q.store, a);
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (ObjectNode n : ofAccount(q, a)) {
            ObjectNode o = out.addObject();
            o.put("id", n.path("id").asText()).put("title", n.path("title").asText()).put("data", n.path("data").asText("{}"));
            if (abs) {
                o.put("dt", n.path("dt").asText()).put("body", n.path("message").asText()).put("activity", n.path("type").asText());
                if (n.path("colorSet").isObject()) o.set("colorSet", n.get("colorSet").deepCopy());
            } else {
                o.put("dt", n.path("dt").asText().replace(' ', 'T')).put("message", n.path("message").asText())
                        .put("type", n.path("type").asText("default")).put("read", n.path("read").asInt(0));
            }
        }
        ObjectNode o = Store.MAPPER.createObjectNode();
        o.set("notifications", out);
        return Reply.json(o);
    }

    private Reply markRead(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        for (ObjectNode n : ofAccount(q, a))
            if (n.path("id").asText().equals(q.param("notifId"))) {
                n.put("read", 1);
                return Reply.json(Store.MAPPER.createObjectNode().put("success", true));
            }
        return Reply.error(404, "Уведомление не найдено");
    }
}
