// Stand-in for the app's backend (stubs/), written for this project: maps method + path to a handler.
package stubserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes by method and path (relative to the host root, e.g. "/api/v2/user/data"). A path ending in "*"
 * matches that prefix; the method "*" matches any method. Exact routes win over prefixes, longer prefixes
 * over shorter ones.
 */
public final class Router {
    private static final class Route {
        final String method, path;
        final Handler h;

        Route(String method, String path, Handler h) {
            this.method = method;
            this.path = path;
            this.h = h;
        }

        boolean pathMatches(String p) {
            return path.endsWith("*") ? p.startsWith(path.substring(0, path.length() - 1)) : p.equals(path);
        }
    }

    private final List<Route> routes = new ArrayList<>();

    public void handle(String method, String path, Handler h) {
        routes.add(new Route(method.toUpperCase(), path, h));
    }

    public void post(String path, Handler h) {
        handle("POST", path, h);
    }

    public void get(String path, Handler h) {
        handle("GET", path, h);
    }

    /** Any method. */
    public void any(String path, Handler h) {
        handle("*", path, h);
    }

    /** The reply for req: the best route's answer, 405 if only the method differs, else 404. */
    Reply dispatch(Request req) throws Exception {
        Route best = null;
        boolean pathSeen = false;
        for (Route r : routes) {
            if (!r.pathMatches(req.path)) continue;
            pathSeen = true;
            if (!r.method.equals("*") && !r.method.equals(req.method)) continue;
            if (best == null || rank(r) > rank(best)) best = r;
        }
        if (best != null) return best.h.handle(req);
        return pathSeen ? Reply.error(405, "Метод " + req.method + " не поддерживается для " + req.path)
                : Reply.error(404, "Не найдено: " + req.path);
    }

    private static int rank(Route r) {
        return r.path.endsWith("*") ? r.path.length() : Integer.MAX_VALUE;
    }
}
