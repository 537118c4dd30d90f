// Stand-in for the app's backend (stubs/), written for this project: the signed-in user's data and app config.
package stubserver;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** user/data (the session's user; 401 without a valid session) and user/app_config. */
public final class UserApi implements Api {
    @Override
    public void register(Router r) {
        r.post("/api/v2/user/data", this::data);
        r.post("/api/v2/user/app_config", this::appConfig);
    }

    private Reply data(Request q) {
        String min = q.store.object("appConfig").path("minAppVersion").asText("");
        if (!min.isEmpty() && older(appVersion(q.header("User-Agent")), min))
            return Reply.error(426, "Версия приложения устарела");
        ObjectNode u = q.store.requireUser(q);
        ObjectNode o = Store.MAPPER.createObjectNode();
        for (String k : new String[]{"id", "login", "firstName", "phone", "email", "secretQuestionsId", "secretAnswer", "phoneActivated"})
            o.put(k, u.path(k).asText(""));
        o.put("sendEpd", u.path("sendEpd").asBoolean(false));
        return Reply.json(o);
    }

    /** The app's version from its User-Agent, "pkg/1.1.13 (Android …) …". */
    static String appVersion(String userAgent) {
        if (userAgent == null || !userAgent.contains("/")) return "";
        String v = userAgent.substring(userAgent.indexOf('/') + 1);
        int sp = v.indexOf(' ');
        return sp < 0 ? v : v.substring(0, sp);
    }

    /** Whether dotted version a is below b, part by part. */
    static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, r = i < y.length ? num(y[i]) : 0;
            if (p != r) return p < r;
        }
        return false;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Reply appConfig(Request q) {
        return Reply.json(Store.MAPPER.createObjectNode().put("sup_mail", q.store.object("appConfig").path("sup_mail").asText("")));
    }
}
