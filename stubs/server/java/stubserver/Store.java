// Stand-in for the app's backend (stubs/), written for this project: the server's data, held in memory.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The data file's tree (one JSON object, top-level keys per area), loaded at start and changed as the app
 * calls; never written back. The dispatcher runs each handler while holding this object's lock.
 */
public final class Store {
    public static final ObjectMapper MAPPER = new ObjectMapper();

    private final ObjectNode root;
    private final AtomicLong ids;

    Store(ObjectNode root) {
        this.root = root;
        this.ids = new AtomicLong(Math.max(1000, maxNumericId(root)) + 1);
    }

    static Store load(Path file) throws IOException {
        JsonNode n = MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8));
        if (!(n instanceof ObjectNode)) throw new IOException(file + ": the top level must be a JSON object");
        return new Store((ObjectNode) n);
    }

    public synchronized ObjectNode root() {
        return root;
    }

    public synchronized ArrayNode array(String key) {
        JsonNode n = root.get(key);
        return n instanceof ArrayNode ? (ArrayNode) n : root.putArray(key);
    }

    public synchronized ObjectNode object(String key) {
        JsonNode n = root.get(key);
        return n instanceof ObjectNode ? (ObjectNode) n : root.putObject(key);
    }

    /** A unique numeric id (as a string) above every numeric "id" in the data file. */
    public String newId() {
        return Long.toString(ids.getAndIncrement());
    }

    public static void log(String line) {
        System.out.println("[stub] " + line);
        System.out.flush();
    }

    /**
     * The user whose uuid is r.param("uuid") and whose session checks out, or null. The app sends
     * session = md5(User + Password), where User is the login it sent to auth/login (or the phone
     * auth/checkTgCode answered) and Password is the "key" the server answered; so every login form the
     * user signed in with is accepted. The area screen sends the same values, also under the names
     * userUUID/mKey.
     */
    public synchronized ObjectNode user(Request r) {
        String uuid = r.param("uuid").isEmpty() ? r.param("userUUID") : r.param("uuid");
        String session = r.param("session").isEmpty() ? r.param("mKey") : r.param("session");
        if (uuid.isEmpty() || session.isEmpty()) return null;
        ObjectNode u = find("users", "uuid", uuid);
        if (u == null) return null;
        String pwd = u.path("password").asText("");
        if (pwd.isEmpty()) return null;
        for (String login : loginForms(u))
            if (md5(login + pwd).equalsIgnoreCase(session)) return u;
        return null;
    }

    /** user(r), or a 401 {"error": …} reply thrown as Reply.Abort. */
    public synchronized ObjectNode requireUser(Request r) {
        ObjectNode u = user(r);
        if (u == null) throw new Reply.Abort(Reply.error(401, "Сессия недействительна, войдите заново"));
        return u;
    }

    /** The account (or linked account) with this id that belongs to the user, or null. */
    public synchronized ObjectNode account(ObjectNode user, String accountId) {
        if (user == null || accountId == null || accountId.isEmpty()) return null;
        ObjectNode a = find("accounts", "id", accountId);
        if (a == null) a = find("syncAccounts", "id", accountId); // a linked account (AccsApi)
        return a != null && a.path("userId").asText().equals(user.path("id").asText()) ? a : null;
    }

    /** The user's account named by the param accountId (or account_id), else a 404 thrown as Reply.Abort. */
    public synchronized ObjectNode requireAccount(Request r, ObjectNode user) {
        String id = r.param("accountId").isEmpty() ? r.param("account_id") : r.param("accountId");
        ObjectNode a = account(user, id);
        if (a == null) throw new Reply.Abort(Reply.error(404, "Лицевой счёт не найден"));
        return a;
    }

    /** The first object in array key whose field equals value (compared as text), or null. */
    public synchronized ObjectNode find(String key, String field, String value) {
        for (JsonNode n : array(key))
            if (n instanceof ObjectNode && n.path(field).asText().equals(value)) return (ObjectNode) n;
        return null;
    }

    /** The last ten digits of a phone number ("+7 (900) 123-45-67" and "89001234567" give "9001234567"). */
    public static String phone10(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    /** Lower-case hex md5 of the UTF-8 text, as the app's LocalDataManager.md5 computes it. */
    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<String> loginForms(ObjectNode u) {
        Set<String> s = new LinkedHashSet<>();
        s.add(u.path("login").asText(""));
        s.add(u.path("phone").asText(""));
        for (JsonNode n : u.path("logins")) s.add(n.asText(""));
        s.remove("");
        return s;
    }

    private static long maxNumericId(JsonNode n) {
        long max = 0;
        if (n.isObject()) {
            JsonNode id = n.get("id");
            if (id != null && id.asText().matches("\\d{1,15}")) max = Long.parseLong(id.asText());
        }
        for (JsonNode c : n) max = Math.max(max, maxNumericId(c));
        return max;
    }
}
