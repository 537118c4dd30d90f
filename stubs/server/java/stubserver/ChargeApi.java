// Stand-in for the app's backend (stubs/), written for this project: charges of a period and its PDF bill.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * charge/rent, charge/pdfAddress and the bill itself (GET /api/v2/charge/epd/ACCOUNT/PERIOD.pdf, a PDF made
 * here from the period's charges). Charges live in "chargesByAccount": account id -> chargePeriods id ->
 * {"charges": [...]} (toPay in kopecks); the periods themselves are AccountApi's "chargePeriods" (a linked account's
 * own in its "chargePeriods").
 */
public final class ChargeApi implements Api {
    @Override
    public void register(Router r) {
        r.post("/api/v2/charge/rent", this::rent);
        r.post("/api/v2/charge/pdfAddress", this::pdfAddress);
        r.get("/api/v2/charge/epd/*", this::epd);
    }

    /** The period of account a whose id (or periodId) is periodId, else a 404 thrown as Reply.Abort. */
    private static ObjectNode period(Store s, ObjectNode a, String periodId) {
        List<JsonNode> all = new ArrayList<>();
        s.array("chargePeriods").forEach(all::add);
        a.path("chargePeriods").forEach(all::add); // a linked account's own (AccsApi)
        for (JsonNode p : all)
            if (p.path("accountId").asText().equals(a.path("id").asText())
                    && (p.path("id").asText().equals(periodId) || p.path("periodId").asText().equals(periodId)))
                return (ObjectNode) p;
        throw new Reply.Abort(Reply.error(404, "Период начислений не найден"));
    }

    private static List<JsonNode> charges(Store s, String accountId, String periodId) {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode c : s.object("chargesByAccount").path(accountId).path(periodId).path("charges")) out.add(c);
        return out;
    }

    private Reply rent(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode p = period(q.store, a, q.param("chargePeriodId"));
        String pid = p.path("id").asText();
        ArrayNode out = Store.MAPPER.createArrayNode();
        long sum = 0;
        for (JsonNode c : charges(q.store, a.path("id").asText(), pid)) {
            ObjectNode o = out.addObject();
            o.setAll((ObjectNode) c.deepCopy());
            // The row belongs to the account's month total, a record of its own.
            o.put("totalByMonthId", a.path("id").asText() + "-" + pid);
            sum += c.path("toPay").asLong();
        }
        ObjectNode res = Store.MAPPER.createObjectNode();
        res.set("charges", out);
        res.putObject("totalByMonth").put("id", a.path("id").asText() + "-" + pid).put("monthAmount", out.isEmpty() ? p.path("monthAmount").asLong() : sum);
        return Reply.json(res);
    }

    private Reply pdfAddress(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode p = period(q.store, a, q.param("chargePeriodId"));
        String host = q.header("Host") == null ? "127.0.0.1:18765" : q.header("Host");
        return Reply.json(Store.MAPPER.createObjectNode().put("chargePeriodId", p.path("id").asText())
                .put("pdfFile", "http://" + host + "/api/v2/charge/epd/" + a.path("id").asText() + "/" + p.path("id").asText() + ".pdf"));
    }

    /** GET …/charge/epd/ACCOUNT/PERIOD.pdf with the app's uuid and session in the query. */
    private Reply epd(Request q) {
        String[] parts = q.path.substring("/api/v2/charge/epd/".length()).split("/");
        if (parts.length != 2 || !parts[1].endsWith(".pdf")) return Reply.error(404, "ЕПД не найден");
        ObjectNode a = q.store.account(q.store.requireUser(q), parts[0]);
        if (a == null) return Reply.error(404, "ЕПД не найден");
        ObjectNode p = period(q.store, a, parts[1].substring(0, parts[1].length() - 4));
        List<String> lines = new ArrayList<>();
        lines.add("Payment document (EPD)");
        lines.add("Account: " + a.path("externalAccountNum").asText(a.path("id").asText()));
        lines.add("Period: " + p.path("periodId").asText());
        lines.add("");
        long sum = 0;
        for (JsonNode c : charges(q.store, parts[0], p.path("id").asText())) {
            lines.add(String.format(Locale.US, "Service %s (%s): %.2f RUB", c.path("serviceId").asText(),
                    c.path("unitName").asText(), c.path("toPay").asLong() / 100.0));
            sum += c.path("toPay").asLong();
        }
        lines.add("");
        lines.add(String.format(Locale.US, "Total: %.2f RUB", sum / 100.0));
        return Reply.file("epd_" + parts[0] + "_" + p.path("periodId").asText() + ".pdf", "application/pdf", pdf(lines));
    }

    /** A one-page PDF with the given lines (ASCII; Helvetica), offsets computed for a valid xref table. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL\n");
        for (String l : lines) {
            String safe = l.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            text.append('(').append(safe).append(") Tj T*\n");
        }
        text.append("ET\n");
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "endstream",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format(Locale.US, "%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(sb.toString().getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }
}
