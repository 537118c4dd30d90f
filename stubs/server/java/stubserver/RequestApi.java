// Stand-in for the app's backend (stubs/), written for this project: requests (appeals) to the management company.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.util.Base64;

/**
 * appeal/getAppealsAbs, appeal/getAbsTopics, appeal/createAppealAbs (multipart: the fields, files[]),
 * appeal/appealFiles + appeal/appealFile (the company's answer files), appeal/getFileUrls + GET of each
 * path (the files the user attached), appeal/rate. Appeals live in "appeals" (numeric ids), the topic tree
 * in "appealTopics", files in "appealFiles" ({id, appealId, side "user"|"company", name, extention,
 * contentType, data base64}).
 */
public final class RequestApi implements Api {
    static final String FILE_PATH = "api/v2/appeal/file/";

    @Override
    public void register(Router r) {
        r.post("/api/v2/appeal/getAppealsAbs", this::list);
        r.post("/api/v2/appeal/getAbsTopics", this::topics);
        r.post("/api/v2/appeal/createAppealAbs", this::create);
        r.post("/api/v2/appeal/appealFiles", this::answerFiles);
        r.post("/api/v2/appeal/appealFile", this::answerFile);
        r.post("/api/v2/appeal/getFileUrls", this::fileUrls);
        r.get("/" + FILE_PATH + "*", this::fileByPath);
        r.post("/api/v2/appeal/rate", this::rate);
    }

    /** The user's account's appeal with this id, else a 404 thrown as Reply.Abort. */
    private static ObjectNode appeal(Request q, ObjectNode account, String id) {
        ObjectNode ap = q.store.find("appeals", "id", id);
        if (ap == null || !ap.path("accountId").asText().equals(account.path("id").asText()))
            throw new Reply.Abort(Reply.error(404, "Обращение не найдено"));
        return ap;
    }

    private Reply list(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (JsonNode ap : q.store.array("appeals")) {
            if (!ap.path("accountId").asText().equals(a.path("id").asText())) continue;
            ObjectNode o = out.addObject();
            for (String k : new String[]{"id", "createdDate", "text", "topic", "externalTopicId", "status", "answer"})
                o.put(k, ap.path(k).asText(""));
            ArrayNode files = o.putArray("filesData");
            for (JsonNode f : q.store.array("appealFiles"))
                if (f.path("appealId").asText().equals(ap.path("id").asText()) && f.path("side").asText().equals("user"))
                    files.addObject().put("identifier", f.path("id").asText()).put("name", f.path("name").asText())
                            .put("extention", f.path("extention").asText());
        }
        ObjectNode res = Store.MAPPER.createObjectNode();
        res.set("appeals", out);
        return Reply.json(res);
    }

    private Reply topics(Request q) {
        q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode res = Store.MAPPER.createObjectNode();
        res.set("topics", q.store.array("appealTopics").deepCopy());
        return Reply.json(res);
    }

    /** The topic (or child topic) with this id, with "path" = "parent/child" description; null if none. */
    private static ObjectNode topic(Store s, String id) {
        for (JsonNode t : s.array("appealTopics")) {
            if (t.path("id").asText().equals(id)) return ((ObjectNode) t.deepCopy()).put("path", t.path("description").asText());
            for (JsonNode c : t.path("children"))
                if (c.path("id").asText().equals(id))
                    return ((ObjectNode) c.deepCopy()).put("path", t.path("description").asText() + "/" + c.path("description").asText());
        }
        return null;
    }

    private Reply create(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        String text = q.param("text").trim();
        if (text.isEmpty()) return Reply.error(400, "Введите текст обращения");
        ObjectNode t = topic(q.store, q.param("topic_id"));
        if (t == null) return Reply.error(400, "Выберите тему обращения");
        String id = q.store.newId();
        ObjectNode ap = q.store.array("appeals").addObject();
        ap.put("id", id).put("accountId", a.path("id").asText()).put("createdDate", LocalDateTime.now().format(AccountApi.DT))
                .put("text", text).put("topic", t.path("path").asText()).put("externalTopicId", t.path("externalId").asText(""))
                .put("contactPhone", q.param("contactPhone")).put("status", "Новое").put("answer", "");
        for (Request.Part p : q.files) {
            String name = p.filename == null ? "file" : p.filename;
            int dot = name.lastIndexOf('.');
            q.store.array("appealFiles").addObject().put("id", q.store.newId()).put("appealId", id).put("side", "user")
                    .put("name", dot > 0 ? name.substring(0, dot) : name).put("extention", dot > 0 ? name.substring(dot + 1) : "")
                    .put("contentType", p.contentType == null ? "application/octet-stream" : p.contentType)
                    .put("data", Base64.getEncoder().encodeToString(p.data));
        }
        Store.log("appeal " + id + " created for account " + a.path("id").asText() + " with " + q.files.size() + " file(s)");
        return Reply.json(Store.MAPPER.createObjectNode().put("success", true).put("id", id));
    }

    private Reply answerFiles(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode ap = appeal(q, a, q.param("appealId"));
        ArrayNode files = Store.MAPPER.createArrayNode();
        for (JsonNode f : q.store.array("appealFiles"))
            if (f.path("appealId").asText().equals(ap.path("id").asText()) && f.path("side").asText().equals("company"))
                files.addObject().put("id", f.path("id").asText()).put("name", fileName(f));
        ObjectNode res = Store.MAPPER.createObjectNode();
        res.set("files", files);
        return Reply.json(res);
    }

    private static String fileName(JsonNode f) {
        return f.path("extention").asText("").isEmpty() ? f.path("name").asText() : f.path("name").asText() + "." + f.path("extention").asText();
    }

    /** The file with this id of one of the user's appeals, as its bytes. */
    private static Reply send(Request q, String id, String side) {
        ObjectNode f = q.store.find("appealFiles", "id", id);
        ObjectNode u = q.store.requireUser(q);
        ObjectNode ap = f == null ? null : q.store.find("appeals", "id", f.path("appealId").asText());
        if (f == null || !f.path("side").asText().equals(side) || ap == null || q.store.account(u, ap.path("accountId").asText()) == null)
            return Reply.error(404, "Файл не найден");
        return Reply.file(fileName(f), fileType(f), Base64.getDecoder().decode(f.path("data").asText("")));
    }

    private Reply answerFile(Request q) {
        return send(q, q.param("id"), "company");
    }

    private Reply fileUrls(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        JsonNode ids = q.json != null ? q.json.path("fileIdentifiers") : null;
        if (ids == null || !ids.isArray()) {
            try {
                ids = Store.MAPPER.readTree(q.param("fileIdentifiers"));
            } catch (Exception e) {
                ids = null;
            }
        }
        if (ids == null || !ids.isArray()) return Reply.error(400, "Нужен список fileIdentifiers");
        ArrayNode urls = Store.MAPPER.createArrayNode();
        for (JsonNode id : ids) {
            ObjectNode f = q.store.find("appealFiles", "id", id.asText());
            ObjectNode ap = f == null ? null : q.store.find("appeals", "id", f.path("appealId").asText());
            if (ap != null && f.path("side").asText().equals("user") && ap.path("accountId").asText().equals(a.path("id").asText()))
                urls.add(FILE_PATH + f.path("id").asText() + "/" + fileName(f));
        }
        ObjectNode res = Store.MAPPER.createObjectNode();
        res.set("urls", urls);
        return Reply.json(res);
    }

    /** GET serverurl + api/v2/appeal/file/ID/NAME: the app sends no session here, the path getFileUrls gave is the key. */
    private Reply fileByPath(Request q) {
        String rest = q.path.substring(FILE_PATH.length() + 1);
        String id = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        ObjectNode f = q.store.find("appealFiles", "id", id);
        if (f == null || !f.path("side").asText().equals("user")) return Reply.error(404, "Файл не найден");
        return Reply.file(fileName(f), fileType(f), Base64.getDecoder().decode(f.path("data").asText("")));
    }

    private Reply rate(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode ap = appeal(q, a, q.param("docUUID"));
        int rate;
        try {
            rate = Integer.parseInt(q.param("rate").trim());
        } catch (NumberFormatException e) {
            rate = 0;
        }
        if (rate < 1 || rate > 5) return Reply.error(400, "Оценка должна быть от 1 до 5");
        ap.put("rate", rate).put("rateComment", q.param("comment"));
        return Reply.json(Store.MAPPER.createObjectNode().put("success", true));
    }

    /** The stored type, unless the app would read it as text instead of saving a file. */
    static String fileType(JsonNode f) {
        String t = f.path("contentType").asText("");
        return t.isEmpty() || t.startsWith("text/") || t.contains("json") ? "application/octet-stream" : t;
    }
}
