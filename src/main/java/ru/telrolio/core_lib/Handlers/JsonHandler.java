/*
 * Reads numbers from JSON leniently: a missing or null key, or text that won't parse, returns the
 * caller's default.
 */
package ru.telrolio.core_lib.Handlers;

import org.json.JSONObject;

public class JsonHandler {

    public static double getDouble(JSONObject jsonObject, String tag, double defaultvalue){
        if(jsonObject.has(tag) && !jsonObject.isNull(tag)){
            String res = jsonObject.optString(tag, "0");
            try {
                // Comma decimals are accepted: "3,5" becomes "3.5" and returns 3.5.
                return Double.parseDouble(res.replace(",", "."));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultvalue;
    }

    public static int getInt(JSONObject jsonObject, String tag, int defaultvalue){
        if(jsonObject.has(tag) && !jsonObject.isNull(tag)){
            String res = jsonObject.optString(tag, "0");
            try {
                // No decimal handling here, so "7" gives 7, but 7.5 or "7,5" falls back to the
                // default.
                return Integer.parseInt(res);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultvalue;
    }


}
