// Stand-in for the app's backend (stubs/), written for this project: the waste-collection "area" calls.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * /api/v3/routemov/asb/{platform,movement,timetable}. A platform ("platforms": id, name, accountIds, type,
 * routeId, days = ISO weekday → containers) lies on a route ("routes": start "HH:mm", stepMinutes, days,
 * points in order). The truck leaves at start on each of the route's days and reaches point i after
 * i*stepMinutes; where it is now, the nearest collection date and the predicted arrival follow from the
 * current time; a route marked "online": false answers 502. Bodies are JSON with accountId, platformId, session,
 * uuid (also id/period_uid/mKey/userUUID).
 */
public final class AreaApi implements Api {
    static final String[] DAY_NAMES = {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"};

    @Override
    public void register(Router r) {
        String base = "/api/v3/routemov/asb/";
        r.post(base + "platform", this::platforms);
        r.post(base + "movement", this::movement);
        r.post(base + "timetable", this::timetable);
    }

    private static String accountId(Request q) {
        return q.param("accountId").isEmpty() ? q.param("id") : q.param("accountId");
    }

    private static ObjectNode account(Request q) {
        ObjectNode a = q.store.account(q.store.requireUser(q), accountId(q));
        if (a == null) throw new Reply.Abort(Reply.error(404, "Данные не найдены"));
        return a;
    }

    private static ObjectNode platform(Request q, ObjectNode account) {
        String pid = q.param("platformId").isEmpty() ? q.param("period_uid") : q.param("platformId");
        ObjectNode p = q.store.find("platforms", "id", pid);
        if (p == null || !servesAccount(p, account)) throw new Reply.Abort(Reply.error(404, "Данные не найдены"));
        return p;
    }

    private static boolean servesAccount(JsonNode p, JsonNode account) {
        for (JsonNode id : p.path("accountIds")) if (id.asText().equals(account.path("id").asText())) return true;
        return false;
    }

    private Reply platforms(Request q) {
        ObjectNode a = account(q);
        ArrayNode out = Store.MAPPER.createArrayNode();
        for (JsonNode p : q.store.array("platforms"))
            if (servesAccount(p, a)) out.addObject().put("id", p.path("id").asInt()).put("name", p.path("name").asText());
        return Reply.json(out);
    }

    private static ObjectNode route(Request q, JsonNode platform) {
        ObjectNode r = q.store.find("routes", "id", platform.path("routeId").asText());
        if (r == null) throw new Reply.Abort(Reply.error(404, "Данные не найдены"));
        // A route whose tracking is offline ("online": false) cannot be read through this gateway.
        if (!r.path("online").asBoolean(true)) throw new Reply.Abort(Reply.error(502, "Нет связи с системой мониторинга"));
        return r;
    }

    private static boolean runsOn(JsonNode route, LocalDate d) {
        for (JsonNode n : route.path("days")) if (n.asInt() == d.getDayOfWeek().getValue()) return true;
        return false;
    }

    private static LocalDateTime departure(JsonNode route, LocalDate d) {
        return d.atTime(LocalTime.parse(route.path("start").asText("07:00")));
    }

    /** Index of the point the truck is at now, or -1 when it is not on the route. */
    private static int truckAt(JsonNode route, LocalDateTime now) {
        if (!runsOn(route, now.toLocalDate())) return -1;
        long min = ChronoUnit.MINUTES.between(departure(route, now.toLocalDate()), now);
        int step = Math.max(1, route.path("stepMinutes").asInt(15));
        int n = route.path("points").size();
        if (min < 0 || min >= (long) n * step) return -1;
        return (int) (min / step);
    }

    private Reply movement(Request q) {
        ObjectNode a = account(q);
        JsonNode route = route(q, platform(q, a));
        int at = truckAt(route, LocalDateTime.now());
        ArrayNode out = Store.MAPPER.createArrayNode();
        int i = 0;
        for (JsonNode pt : route.path("points"))
            out.addObject().put("id", pt.path("id").asInt()).put("name", pt.path("name").asText()).put("carLocate", i++ == at);
        return Reply.json(out);
    }

    private Reply timetable(Request q) {
        ObjectNode a = account(q);
        ObjectNode p = platform(q, a);
        JsonNode route = route(q, p);
        LocalDateTime now = LocalDateTime.now();
        int idx = -1, i = 0;
        for (JsonNode pt : route.path("points")) {
            if (pt.path("id").asText().equals(p.path("id").asText())) idx = i;
            i++;
        }
        int step = Math.max(1, route.path("stepMinutes").asInt(15));
        ObjectNode o = Store.MAPPER.createObjectNode();
        ArrayNode tt = o.putArray("timetable");
        for (int d = 1; d <= 7; d++)
            if (p.path("days").path(String.valueOf(d)).asInt(0) > 0)
                tt.addObject().put("day", DAY_NAMES[d - 1]).put("number", p.path("days").path(String.valueOf(d)).asInt());
        o.put("type", p.path("type").asText(""));
        // The nearest collection: the first day (from today) on which the route runs, the platform is served
        // and the truck has not passed it yet.
        LocalDateTime arrival = null;
        for (int d = 0; d <= 14 && idx >= 0 && arrival == null; d++) {
            LocalDate day = now.toLocalDate().plusDays(d);
            if (!runsOn(route, day) || p.path("days").path(String.valueOf(day.getDayOfWeek().getValue())).asInt(0) <= 0) continue;
            LocalDateTime at = departure(route, day).plusMinutes((long) idx * step);
            if (at.isAfter(now)) arrival = at;
        }
        if (arrival != null) {
            o.put("date", arrival.toLocalDate().toString());
            o.put("platformArrivalTime", ChronoUnit.MINUTES.between(now, arrival));
        } else {
            o.putNull("date");
            o.putNull("platformArrivalTime");
        }
        int at = truckAt(route, now);
        String status;
        if (at >= 0) status = at >= idx ? "площадка пройдена" : "в пути";
        else if (runsOn(route, now.toLocalDate()) && now.isAfter(departure(route, now.toLocalDate()))) status = "маршрут завершён";
        else status = "ожидает выезда";
        o.put("status", status);
        o.put("updatedAt", now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")));
        return Reply.json(o);
    }
}
