package ru.telrolio.jkh_lib.System;

import org.json.JSONObject;

/**
 * Turns the error body of a failed request (JsonStore's message text) into a text for the user.
 * Never returns null.
 */
public class ServerErrorHandler {

    static final String IO_ERROR = "@@@IO_ERROR";

    /**
     * The value under key in a JSON error body, e.g. {"error":"Неверный код"} gives "Неверный код";
     * a body that is not JSON or lacks the key gives a readable fallback.
     */
    public static String GetErrMessage(String body, String key) {
        JSONObject obj = parse(body);
        if (obj != null && obj.has(key) && !obj.isNull(key)) {
            return obj.optString(key);
        }
        return fallback(body);
    }

    /**
     * The value under k2 of the object under k1, e.g. {"error":{"message":"…"}}; where k1 holds a
     * plain value, that value.
     */
    public static String GetErrMessage2layer(String body, String k1, String k2) {
        JSONObject obj = parse(body);
        if (obj != null && obj.has(k1) && !obj.isNull(k1)) {
            JSONObject inner = obj.optJSONObject(k1);
            if (inner == null) {
                return obj.optString(k1);
            }
            if (inner.has(k2) && !inner.isNull(k2)) {
                return inner.optString(k2);
            }
        }
        return fallback(body);
    }

    private static JSONObject parse(String body) {
        if (body == null) {
            return null;
        }
        try {
            return new JSONObject(body.replace(IO_ERROR, ""));
        } catch (Exception e) {
            return null;
        }
    }

    private static String fallback(String body) {
        if (body == null || body.trim().isEmpty() || body.contains(IO_ERROR)) {
            return "Нет связи с сервером";
        }
        return "Ошибка при получении данных с сервера";
    }
}
