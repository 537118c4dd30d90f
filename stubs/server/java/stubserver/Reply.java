// Stand-in for the app's backend (stubs/), written for this project: an HTTP reply.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Status, Content-Type (always set), extra headers and body of one reply. */
public final class Reply {
    public final int status;
    public final String contentType;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body == null ? new byte[0] : body;
    }

    /** 200 with a JSON body; o is a JsonNode, a Map/List (or any bean), or a String holding raw JSON. */
    public static Reply json(Object o) {
        return status(200, o);
    }

    /** Any status with a JSON body. */
    public static Reply status(int code, Object o) {
        String text;
        try {
            text = o instanceof String ? (String) o : Store.MAPPER.writeValueAsString(o);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return new Reply(code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** code >= 400 with the body {"error": msg}, the key the app reads. */
    public static Reply error(int code, String msg) {
        return status(code, Store.MAPPER.createObjectNode().put("error", msg));
    }

    /** A file download: a non-JSON type and Content-Disposition: attachment; filename="name". */
    public static Reply file(String name, String contentType, byte[] body) {
        Reply r = new Reply(200, contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType, body);
        r.headers.put("Content-Disposition", "attachment; filename=\"" + name + "\"");
        return r;
    }

    /** A text/html page. */
    public static Reply html(String html) {
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** 302 to url. */
    public static Reply redirect(String url) {
        Reply r = new Reply(302, "text/html; charset=utf-8",
                ("<a href=\"" + url + "\">" + url + "</a>").getBytes(StandardCharsets.UTF_8));
        r.headers.put("Location", url);
        return r;
    }

    /** Thrown by a handler (or a helper such as Store.requireUser) to answer at once with its reply. */
    public static final class Abort extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final Reply reply;

        public Abort(Reply reply) {
            super("HTTP " + reply.status, null, false, false);
            this.reply = reply;
        }
    }
}
