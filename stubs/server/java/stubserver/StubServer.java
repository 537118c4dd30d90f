// Stand-in for the app's backend (stubs/), written for this project: the HTTP server and its start.
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the app's backend calls on 127.0.0.1: apiv2url = http://127.0.0.1:PORT/api/v2/, serverurl =
 * http://127.0.0.1:PORT/, the area screen under /api/v3/. Run: java stubserver.StubServer [port] [dataFile]
 * (defaults 18765 and stubs/server/data.json, relative to the working directory).
 */
public final class StubServer {

    /** Every area of the backend; each registers its routes. Add one line per area class. */
    static final Api[] APIS = {
            new UserApi(),
            new AuthApi(),
            new AccountApi(),
            new AreaApi(),
            new NotifApi(),
            new ChargeApi(),
            new PayApi(),
            new TransactionApi(),
            new RequestApi(),
            new NewsApi(),
            new ServiceApi(),
            new ProfileApi(),
            new DocsApi(),
            new AccsApi(),
    };

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Store store;
    private final Router router = new Router();

    private StubServer(ServerSocket socket, Store store) {
        this.socket = socket;
        this.store = store;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        for (Api api : APIS) api.register(router);
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the data of dataFile. */
    public static StubServer start(int port, Path dataFile) throws IOException {
        Store store = Store.load(dataFile);
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        StubServer s = new StubServer(ss, store);
        s.pool.execute(s::acceptLoop);
        Store.log("listening on http://127.0.0.1:" + s.port() + "/ (data " + dataFile + ")");
        return s;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (Socket c : open) try {
            c.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
        try {
            pool.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Store store() {
        return store;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json");
        start(port, data);
        Thread.currentThread().join(); // the server's threads are daemons; run until killed
    }

    // The HTTP/1.1 side is a plain socket loop rather than com.sun.net.httpserver: the app puts raw JSON
    // (spaces, quotes, braces, UTF-8) in GET query strings, and that server refuses such request lines.

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                open.add(c);
                pool.execute(() -> connection(c));
            } catch (IOException e) {
                if (!socket.isClosed()) Store.log("accept failed: " + e);
            }
        }
    }

    private void connection(Socket c) {
        try (Socket sock = c) {
            sock.setSoTimeout(120_000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (exchange(in, out)) {
                // next request on the same connection
            }
        } catch (SocketTimeoutException | SocketException ignored) {
        } catch (IOException e) {
            Store.log("connection error: " + e);
        } finally {
            open.remove(c);
        }
    }

    /** Reads one request, answers it; false when the connection is to be closed. */
    private boolean exchange(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) line = readLine(in); // stray CRLF between requests
        if (line == null) return false;
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0)
                headers.computeIfAbsent(h.substring(0, colon).trim(), k -> new ArrayList<>()).add(h.substring(colon + 1).trim());
        }
        // The request target is everything between the method and the version, spaces included.
        int sp1 = line.indexOf(' '), sp2 = line.lastIndexOf(' ');
        String method = sp1 < 0 ? line : line.substring(0, sp1);
        String version = sp2 > sp1 && line.substring(sp2 + 1).startsWith("HTTP/") ? line.substring(sp2 + 1) : "HTTP/1.0";
        String target = sp1 < 0 ? "/" : (sp2 > sp1 && version.equals(line.substring(sp2 + 1)) ? line.substring(sp1 + 1, sp2) : line.substring(sp1 + 1)).trim();
        if (target.matches("(?i)https?://.*")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        String conn = first(headers, "Connection").toLowerCase(Locale.ROOT);
        boolean keepAlive = version.equals("HTTP/1.1") ? !conn.contains("close") : conn.contains("keep-alive");
        if (first(headers, "Expect").equalsIgnoreCase("100-continue")) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        byte[] body = readBody(in, headers);
        int q = target.indexOf('?');
        String rawPath = q < 0 ? target : target.substring(0, q);
        String rawQuery = q < 0 ? null : target.substring(q + 1);

        Reply reply;
        String path = rawPath;
        try {
            Request req = Request.parse(method, rawPath, rawQuery, headers, body, store);
            path = req.path;
            synchronized (store) {
                try {
                    reply = router.dispatch(req);
                } catch (Reply.Abort a) {
                    reply = a.reply;
                }
            }
            if (reply == null) reply = Reply.error(500, "Пустой ответ обработчика " + req.path);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "Ошибка сервера: " + e);
        }
        Store.log(method + " " + path + " -> " + reply.status);

        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(reply.status).append(' ').append(reason(reply.status)).append("\r\n");
        head.append("Content-Type: ").append(reply.contentType).append("\r\n");
        for (Map.Entry<String, String> h : reply.headers.entrySet())
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        boolean noBody = method.equalsIgnoreCase("HEAD");
        head.append("Content-Length: ").append(reply.body.length).append("\r\n");
        head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!noBody) out.write(reply.body);
        out.flush();
        return keepAlive;
    }

    private static String first(Map<String, List<String>> headers, String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet())
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
        return "";
    }

    /** One line up to LF (CR dropped), as UTF-8; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) >= 0) {
            if (ch == '\n') break;
            if (b.size() > 1 << 20) throw new IOException("line too long");
            b.write(ch);
        }
        if (ch < 0 && b.size() == 0) return null;
        String s = b.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] readBody(InputStream in, Map<String, List<String>> headers) throws IOException {
        if (first(headers, "Transfer-Encoding").toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) break;
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                        // trailers are ignored
                    }
                    break;
                }
                b.write(in.readNBytes(n));
                readLine(in);
            }
            return b.toByteArray();
        }
        String len = first(headers, "Content-Length");
        if (len.isEmpty()) return new byte[0];
        int n = Integer.parseInt(len.trim());
        byte[] body = in.readNBytes(n);
        if (body.length < n) throw new IOException("body shorter than Content-Length");
        return body;
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 418: return "I'm a teapot";
            case 426: return "Upgrade Required";
            case 500: return "Internal Server Error";
            default: return "Status";
        }
    }
}
