// Stand-in for the app's backend (stubs/), written for this project: the house's documents.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * account/getHouseDocs lists the documents of "houseDocs" for the account (its "accountIds"); GET /docs/…
 * answers the document whose "url" is that path with a PDF made here from its "documentName" and "lines".
 * A page of "publicDocs" (the policy, normative documents and tariffs) is answered to anyone as HTML.
 * The documents host setting (docs_host) is the server root.
 */
public final class DocsApi implements Api {
    @Override
    public void register(Router r) {
        r.post("/api/v2/account/getHouseDocs", this::list);
        r.get("/docs/*", this::download);
    }

    private static boolean forAccount(JsonNode doc, String accountId) {
        for (JsonNode id : doc.path("accountIds")) if (id.asText().equals(accountId)) return true;
        return false;
    }

    private Reply list(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (JsonNode d : q.store.array("houseDocs"))
            if (forAccount(d, a.path("id").asText()))
                out.addObject().put("id", d.path("id").asText()).put("documentName", d.path("documentName").asText())
                        .put("url", d.path("url").asText());
        ObjectNode res = Store.MAPPER.createObjectNode();
        res.set("houseDocs", out);
        return Reply.json(res);
    }

    /** GET /docs/…: a public page without a session; else with the app's uuid and session in the query, a document of one of the user's accounts. */
    private Reply download(Request q) {
        for (JsonNode d : q.store.array("publicDocs")) {
            if (!d.path("url").asText().equals(q.path)) continue;
            StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h3>")
                    .append(PayApi.esc(d.path("title").asText())).append("</h3>");
            for (JsonNode l : d.path("lines")) b.append("<p>").append(PayApi.esc(l.asText())).append("</p>");
            return Reply.html(b.append("</body></html>").toString());
        }
        ObjectNode u = q.store.requireUser(q);
        for (JsonNode d : q.store.array("houseDocs")) {
            if (!d.path("url").asText().equals(q.path)) continue;
            boolean mine = false;
            for (JsonNode id : d.path("accountIds")) mine |= q.store.account(u, id.asText()) != null;
            if (!mine) break;
            List<String> lines = new ArrayList<>();
            lines.add(d.path("title").asText(d.path("id").asText()));
            lines.add("");
            for (JsonNode l : d.path("lines")) lines.add(l.asText());
            String name = q.path.substring(q.path.lastIndexOf('/') + 1);
            return Reply.file(name, "application/pdf", ChargeApi.pdf(lines));
        }
        return Reply.error(404, "Файл не найден");
    }
}
