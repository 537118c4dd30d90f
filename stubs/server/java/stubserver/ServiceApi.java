// Stand-in for the app's backend (stubs/), written for this project: paid services, orders and repair requests.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * demand/contractorDemands (catalogue: "serviceGroups", "services"; price in kopecks), demand/setPaidDemand
 * (a paid order: one line per service in "orders", sharing an order number, "К оплате" until paid through
 * PayApi), demand/getDemands (honours demandId), demand/demandFiles + demand/demandFile ("demandFiles"),
 * demand/demandGroups ("demandGroups"), demand/setFreeDemand (a repair request, form or multipart with
 * pictures[]), demand/setDemandRating, demand/setDemandConfirm (the client says a request was done or not),
 * demand/setDemandAnswer (yes/no to the rating question), demand/setDemandFiles (files added to a request,
 * multipart), order/getQuestion (the group's "ratingQuestion"), and the contractor's page of a service with a
 * viewPath (GET /api/v2/demand/contractorPage).
 */
public final class ServiceApi implements Api {
    @Override
    public void register(Router r) {
        r.post("/api/v2/demand/contractorDemands", this::catalogue);
        r.post("/api/v2/demand/setPaidDemand", this::paidDemand);
        r.post("/api/v2/demand/getDemands", this::demands);
        r.post("/api/v2/demand/demandFiles", this::files);
        r.post("/api/v2/demand/demandFile", this::file);
        r.post("/api/v2/demand/demandGroups", this::groups);
        r.post("/api/v2/demand/setFreeDemand", this::freeDemand);
        r.post("/api/v2/demand/setDemandRating", this::rating);
        r.post("/api/v2/demand/setDemandConfirm", this::confirm);
        r.post("/api/v2/demand/setDemandAnswer", this::answer);
        r.post("/api/v2/demand/setDemandFiles", this::addFiles);
        r.post("/api/v2/order/getQuestion", this::question);
        r.get("/api/v2/demand/contractorPage", this::contractorPage);
    }

    private static String now() {
        return LocalDateTime.now().format(AccountApi.DT);
    }

    /**
     * The order line with this id (or, failing that, this external number: the app keys its confirm sheet by
     * it) on one of the user's accounts, else a 404 thrown as Reply.Abort.
     */
    private static ObjectNode demand(Request q, ObjectNode user, String id) {
        ObjectNode d = q.store.find("orders", "id", id);
        if (d == null && !id.isEmpty()) d = q.store.find("orders", "externalId", id);
        if (d == null || q.store.account(user, d.path("accountId").asText()) == null)
            throw new Reply.Abort(Reply.error(404, "Заявка не найдена"));
        return d;
    }

    private Reply catalogue(Request q) {
        q.store.requireUser(q);
        String company = q.param("companyId");
        ArrayNode groups = Store.MAPPER.createArrayNode(), services = Store.MAPPER.createArrayNode();
        for (JsonNode g : q.store.array("serviceGroups"))
            if (company.isEmpty() || g.path("companyId").asText().equals(company))
                groups.addObject().put("id", g.path("id").asText()).put("name", g.path("name").asText())
                        .put("icon", g.path("icon").asText("")).put("isCounterService", g.path("isCounterService").asBoolean(false));
        for (JsonNode s : q.store.array("services")) {
            if (!company.isEmpty() && !s.path("companyId").asText().equals(company)) continue;
            ObjectNode o = services.addObject();
            o.setAll((ObjectNode) s.deepCopy());
            o.remove("companyId");
            if (s.path("viewPath").asText("").startsWith("/")) o.put("viewPath", PayApi.base(q) + s.path("viewPath").asText());
            int count = 0, rated = 0, sum = 0;
            for (JsonNode d : q.store.array("orders"))
                if (d.path("contractorDemandId").asText().equals(s.path("id").asText())) {
                    count++;
                    if (d.path("rating").asInt(0) > 0) {
                        rated++;
                        sum += d.path("rating").asInt();
                    }
                }
            o.put("dem_count", String.valueOf(count)).put("rating", rated == 0 ? "" : String.format(java.util.Locale.US, "%.1f", (double) sum / rated));
        }
        ObjectNode res = Store.MAPPER.createObjectNode();
        res.set("orderGroups", groups);
        res.set("contractorServices", services);
        return Reply.json(res);
    }

    private static JsonNode jsonArray(Request q, String key) {
        JsonNode n = q.json != null ? q.json.get(key) : null;
        if (n != null && n.isArray()) return n;
        try {
            n = Store.MAPPER.readTree(q.param(key));
            return n != null && n.isArray() ? n : null;
        } catch (Exception e) {
            return null;
        }
    }

    private Reply paidDemand(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        JsonNode lines = jsonArray(q, "demands");
        if (lines == null || lines.isEmpty()) return Reply.error(400, "Корзина пуста");
        if (Store.phone10(q.param("phone")).length() < 10) return Reply.error(400, "Укажите телефон для связи");
        List<ObjectNode> services = new ArrayList<>();
        for (JsonNode l : lines) {
            ObjectNode s = q.store.find("services", "id", l.path("contractorDemandId").asText());
            if (s == null) return Reply.error(400, "Услуга не найдена: " + l.path("contractorDemandId").asText());
            if (l.path("qty").asInt(0) <= 0) return Reply.error(400, "Неверное количество: " + s.path("name").asText());
            services.add(s);
        }
        String number = q.store.newId();
        for (int i = 0; i < services.size(); i++) {
            JsonNode l = lines.get(i);
            ObjectNode s = services.get(i);
            ObjectNode g = q.store.find("serviceGroups", "id", s.path("demandGroupId").asText());
            int qty = l.path("qty").asInt();
            long price = s.path("price").asLong(0);
            ObjectNode d = newDemand(q, a, s.path("name").asText());
            d.put("contractorDemandId", s.path("id").asText()).put("demandGroupId", s.path("demandGroupId").asText())
                    .put("groupName", g == null ? "" : g.path("name").asText()).put("qty", qty).put("price", price)
                    .put("comments", l.path("comments").asText("")).put("desireDate", l.path("desireDate").asText(""))
                    .put("desireTimeInterval", l.path("desireTimeInterval").asText(""))
                    // the lines of one order share its number; a contract price (< 0) is not paid in the app
                    .put("order", number).put("externalId", number).put("isPayable", price > 0 ? 1 : 0)
                    .put("demandPayStatusName", price > 0 ? "К оплате" : "");
        }
        Store.log("order " + number + " (" + services.size() + " line(s)) for account " + a.path("id").asText());
        return Reply.json(Store.MAPPER.createObjectNode().put("success", true).put("order", number));
    }

    private ObjectNode newDemand(Request q, ObjectNode a, String text) {
        ObjectNode d = q.store.array("orders").addObject();
        d.put("id", q.store.newId()).put("accountId", a.path("id").asText()).put("createDate", now())
                .put("initialText", text).put("fio", q.param("fio")).put("phone", q.param("phone")).put("floor", "")
                .put("comments", "").put("rating", 0).put("showRating", false).put("ratingComment", "")
                .put("statusName", "Новая").put("absStatusName", "").put("providerStatusName", "")
                .put("demandPayStatusName", "").put("isArchive", false).put("answer", "").put("order", "")
                .put("externalId", "").put("isPayable", 0).put("contractorDemandId", "").put("qty", 1);
        return d;
    }

    private Reply demands(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        String only = q.param("demandId");
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode d : q.store.array("orders"))
            if (d.path("accountId").asText().equals(a.path("id").asText()) && (only.isEmpty() || d.path("id").asText().equals(only)))
                list.add(d);
        list.sort((x, y) -> y.path("createDate").asText().compareTo(x.path("createDate").asText()));
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (JsonNode d : list) out.add(d.deepCopy());
        ObjectNode res = Store.MAPPER.createObjectNode();
        res.set("demands", out);
        return Reply.json(res);
    }

    private Reply files(Request q) {
        ObjectNode d = demand(q, q.store.requireUser(q), q.param("demandId"));
        ArrayNode files = Store.MAPPER.createArrayNode();
        for (JsonNode f : q.store.array("demandFiles"))
            if (f.path("demandId").asText().equals(d.path("id").asText()))
                files.addObject().put("id", f.path("id").asText()).put("name", f.path("name").asText());
        ObjectNode res = Store.MAPPER.createObjectNode();
        res.set("files", files);
        return Reply.json(res);
    }

    private Reply file(Request q) {
        ObjectNode u = q.store.requireUser(q);
        ObjectNode f = q.store.find("demandFiles", "id", q.param("demandFileId"));
        if (f == null) return Reply.error(404, "Файл не найден");
        demand(q, u, f.path("demandId").asText());
        return Reply.file(f.path("name").asText(), RequestApi.fileType(f), Base64.getDecoder().decode(f.path("data").asText("")));
    }

    private Reply groups(Request q) {
        q.store.requireAccount(q, q.store.requireUser(q));
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (JsonNode g : q.store.array("demandGroups")) out.addObject().put("id", g.path("id").asText()).put("name", g.path("name").asText());
        ObjectNode res = Store.MAPPER.createObjectNode();
        res.set("orderGroups", out);
        return Reply.json(res);
    }

    private Reply freeDemand(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        String text = q.param("initialText").trim();
        if (text.isEmpty()) return Reply.error(400, "Введите текст заявки");
        ObjectNode g = q.store.find("demandGroups", "id", q.param("demandGroupId"));
        if (g == null) return Reply.error(400, "Выберите тему заявки");
        ObjectNode d = newDemand(q, a, text);
        d.put("demandGroupId", g.path("id").asText()).put("groupName", g.path("name").asText())
                .put("desireDate", q.param("desireDate")).put("desireTimeInterval", q.param("desireTimeInterval"))
                .put("floor", q.param("floor"));
        storeFiles(q, d);
        Store.log("repair request " + d.path("id").asText() + " for account " + a.path("id").asText() + " with " + q.files.size() + " file(s)");
        return Reply.json(Store.MAPPER.createObjectNode().put("success", true).put("id", d.path("id").asText()));
    }

    private Reply rating(Request q) {
        ObjectNode u = q.store.requireUser(q);
        ObjectNode a = q.store.requireAccount(q, u);
        ObjectNode d = demand(q, u, q.param("demandId"));
        if (!d.path("accountId").asText().equals(a.path("id").asText())) return Reply.error(404, "Заявка не найдена");
        int rating;
        try {
            rating = Integer.parseInt(q.param("rating").trim());
        } catch (NumberFormatException e) {
            rating = 0;
        }
        if (rating < 1 || rating > 5) return Reply.error(400, "Оценка должна быть от 1 до 5");
        d.put("rating", rating).put("ratingComment", q.param("ratingComment")).put("showRating", true);
        return Reply.json(Store.MAPPER.createObjectNode().put("success", true));
    }

    private Reply confirm(Request q) {
        ObjectNode u = q.store.requireUser(q);
        q.store.requireAccount(q, u);
        ObjectNode d = demand(q, u, q.param("demandId"));
        boolean done = Boolean.parseBoolean(q.param("confirm"));
        // "done" closes the request and offers its rating; "not done" sends it back to work
        d.put("statusName", done ? "Выполнена" : "В работе").put("absStatusName", "").put("isArchive", done)
                .put("showRating", done).put("confirmComment", q.param("comment"));
        Store.log("request " + d.path("id").asText() + (done ? " confirmed done" : " not done: " + q.param("comment")));
        return Reply.json(Store.MAPPER.createObjectNode().put("success", true));
    }

    private Reply answer(Request q) {
        ObjectNode u = q.store.requireUser(q);
        q.store.requireAccount(q, u);
        ObjectNode d = demand(q, u, q.param("demandId"));
        d.put("questionAnswer", Boolean.parseBoolean(q.param("answer")));
        return Reply.json(Store.MAPPER.createObjectNode().put("success", true));
    }

    private Reply addFiles(Request q) {
        ObjectNode u = q.store.requireUser(q);
        q.store.requireAccount(q, u);
        ObjectNode d = demand(q, u, q.param("demandId"));
        if (q.files.isEmpty()) return Reply.error(400, "Нет файлов");
        storeFiles(q, d);
        return Reply.json(Store.MAPPER.createObjectNode().put("success", true));
    }

    private static void storeFiles(Request q, ObjectNode d) {
        for (Request.Part p : q.files)
            q.store.array("demandFiles").addObject().put("id", q.store.newId()).put("demandId", d.path("id").asText())
                    .put("name", p.filename == null ? "file" : p.filename)
                    .put("contentType", p.contentType == null || !p.contentType.contains("/") ? "application/octet-stream" : p.contentType)
                    .put("data", Base64.getEncoder().encodeToString(p.data));
    }

    private Reply question(Request q) {
        ObjectNode u = q.store.requireUser(q);
        ObjectNode a = q.store.requireAccount(q, u);
        ObjectNode d = demand(q, u, q.param("orderUuid"));
        if (!d.path("accountId").asText().equals(a.path("id").asText())) return Reply.error(404, "Заявка не найдена");
        ObjectNode g = q.store.find("serviceGroups", "id", d.path("demandGroupId").asText());
        if (g == null) g = q.store.find("demandGroups", "id", d.path("demandGroupId").asText());
        ObjectNode res = Store.MAPPER.createObjectNode();
        if (g != null && !g.path("ratingQuestion").asText("").isEmpty()) res.put("question", g.path("ratingQuestion").asText());
        return Reply.json(res);
    }

    /** The contractor's page of a catalogue service, opened in the app's web view. */
    private Reply contractorPage(Request q) {
        ObjectNode s = q.store.find("services", "id", q.param("contractorServiceId"));
        if (s == null) return Reply.error(404, "Услуга не найдена");
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + PayApi.esc(s.path("name").asText())
                + "</title></head><body><h2>" + PayApi.esc(s.path("contractors_name").asText("")) + "</h2><h3>"
                + PayApi.esc(s.path("name").asText()) + "</h3><p>" + PayApi.esc(s.path("aboutService").asText("")) + "</p><p>Лицевой счёт: "
                + PayApi.esc(q.param("accountId")) + "</p><p>Телефон для заказа: " + PayApi.esc(s.path("contractorPhone").asText(""))
                + "</p></body></html>");
    }
}
