// Stand-in for the app's backend (stubs/), written for this project: one parsed HTTP request.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A request as the app sends it (wire rules of the app's JsonStore/JsonParser):
 * GET with "?{json}" (raw or percent-encoded) or "?k=v&..", possibly after an existing "k=v&" query;
 * POST/PUT/PATCH bodies as JSON (with or without a JSON Content-Type), form pairs, or multipart with
 * text parts (a part named "" holds a JSON object) and file parts. All values are merged into params.
 */
public final class Request {
    public String method, path;
    public Map<String, String> params = new LinkedHashMap<>();
    public JsonNode json;
    public List<Part> files = new ArrayList<>();
    public Store store;
    Map<String, List<String>> headers = new LinkedHashMap<>();

    public static final class Part {
        public String name, filename, contentType;
        public byte[] data;
    }

    public String param(String k) {
        String v = params.get(k);
        return v == null ? "" : v;
    }

    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet())
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty())
                return e.getValue().get(0);
        return null;
    }

    /** Builds the request from its parts; rawQuery is the undecoded text after '?', or null. */
    static Request parse(String method, String rawPath, String rawQuery, Map<String, List<String>> headers,
                         byte[] body, Store store) {
        Request r = new Request();
        r.method = method.toUpperCase(Locale.ROOT);
        r.path = percentDecode(rawPath).replaceAll("/{2,}", "/");
        r.headers = headers;
        r.store = store;
        if (rawQuery != null && !rawQuery.isEmpty()) r.parseQuery(rawQuery);
        if (body != null && body.length > 0) r.parseBody(body, r.header("Content-Type"));
        return r;
    }

    private void parseQuery(String raw) {
        // The JSON object starts at the beginning or right after a '&' (JsonStore turns '?' into '&'
        // when the URL already had a query).
        int at = -1;
        for (String open : new String[]{"{", "%7B", "%7b"}) {
            if (raw.startsWith(open)) { at = 0; break; }
            int i = raw.indexOf("&" + open);
            if (i >= 0 && (at < 0 || i + 1 < at)) at = i + 1;
        }
        if (at >= 0) {
            String jsonText = percentDecode(raw.substring(at));
            ObjectNode o = parseObject(jsonText);
            if (o != null) {
                if (at > 0) parsePairs(raw.substring(0, at - 1));
                mergeJson(o);
                return;
            }
        }
        parsePairs(raw);
    }

    private void parseBody(byte[] body, String contentType) {
        String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/")) {
            parseMultipart(body, contentType);
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        String t = text.trim();
        // A JSON body may come without a JSON type (the app's replay of queued requests sends none).
        if (t.startsWith("{") || ct.contains("json")) {
            ObjectNode o = parseObject(t);
            if (o != null) {
                mergeJson(o);
                return;
            }
        }
        parsePairs(text);
    }

    private void parsePairs(String raw) {
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(formDecode(k), formDecode(v));
        }
    }

    private void mergeJson(ObjectNode o) {
        if (json == null) json = o;
        else ((ObjectNode) json).setAll(o);
        Iterator<Map.Entry<String, JsonNode>> it = o.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            JsonNode v = e.getValue();
            if (v == null || v.isNull()) continue;
            params.put(e.getKey(), v.isValueNode() ? v.asText() : v.toString());
        }
    }

    private void parseMultipart(byte[] body, String contentType) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = piece.substring(9).trim();
                if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\""))
                    boundary = boundary.substring(1, boundary.length() - 1);
            }
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start = skipLineEnd(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) next = body.length;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            if (end >= start) readPart(body, start, end);
            pos = next < body.length ? next : -1;
        }
    }

    private void readPart(byte[] b, int start, int end) {
        int hdrEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int dataStart;
        if (hdrEnd >= 0 && hdrEnd < end) dataStart = hdrEnd + 4;
        else {
            hdrEnd = indexOf(b, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hdrEnd < 0 || hdrEnd >= end) return;
            dataStart = hdrEnd + 2;
        }
        String head = new String(b, start, hdrEnd - start, StandardCharsets.UTF_8);
        Part p = new Part();
        for (String line : head.split("\r?\n")) {
            int c = line.indexOf(':');
            if (c < 0) continue;
            String hn = line.substring(0, c).trim().toLowerCase(Locale.ROOT);
            String hv = line.substring(c + 1).trim();
            if (hn.equals("content-type")) p.contentType = hv;
            if (hn.equals("content-disposition")) {
                p.name = attr(hv, "name");
                p.filename = attr(hv, "filename");
            }
        }
        p.data = java.util.Arrays.copyOfRange(b, dataStart, Math.max(dataStart, end));
        p.name = p.name == null ? "" : formDecode(p.name);
        if (p.filename != null) {
            files.add(p);
            return;
        }
        String value = new String(p.data, StandardCharsets.UTF_8);
        if (p.name.isEmpty() || value.trim().startsWith("{")) {
            ObjectNode o = parseObject(value.trim());
            if (o != null && (p.name.isEmpty() || p.name.equals("api"))) {
                mergeJson(o);
                return;
            }
        }
        params.put(p.name, value);
    }

    /** Value of attribute k (name="..") in a Content-Disposition header; null if absent. */
    private static String attr(String header, String k) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            int eq = piece.indexOf('=');
            if (eq < 0 || !piece.substring(0, eq).trim().equalsIgnoreCase(k)) continue;
            String v = piece.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            return v;
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static ObjectNode parseObject(String text) {
        try {
            JsonNode n = Store.MAPPER.readTree(text);
            return n instanceof ObjectNode ? (ObjectNode) n : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** application/x-www-form-urlencoded decoding: '+' is a space. */
    static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** %XX decoding only; '+' stays '+' (raw JSON in a query keeps its plus signs). */
    static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length) {
                int hi = Character.digit(in[i + 1], 16), lo = Character.digit(in[i + 2], 16);
                if (hi >= 0 && lo >= 0) {
                    out.write(hi * 16 + lo);
                    i += 2;
                    continue;
                }
            }
            out.write(in[i]);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
