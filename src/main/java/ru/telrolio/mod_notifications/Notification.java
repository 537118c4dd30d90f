/*
 * Stored model of one notification for one account, turned by getPushExtras into the Bundle used
 * to open it like a push. Base fields go in first, then every key from the data JSON, and notifId
 * and activity are only filled when data did not supply them.
 */
package ru.telrolio.mod_notifications;

import android.os.Bundle;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Model.IdentityObject;

public class Notification extends IdentityObject {
    public String id;
    public Date dt;
    public String type;
    public String title;
    public String message;
    /**
     * JSON object text whose keys become extras.
     */
    public String data;
    public boolean read = false;
    public String darkTheme;
    public String lightTheme;
    public String colorSetName;
    public String explanation;
    public String accountId;

    public Bundle getPushExtras() {
        Bundle extras = new Bundle();

        extras.putString("title", title);
        extras.putString("body", message);
        // isNew is the inverse of read.
        extras.putBoolean("isNew", !read);

        // Добавить поля из data
        if (data != null && !data.equals("")) {
            // Обработка/разбор JSON и добавляем в extras
            try {
                // On malformed JSON the constructor throws before any key is added, so only title,
                // body and isNew remain from this step.
                JSONObject json = new JSONObject(data);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values are stored as strings through optString and overwrite title, body or
                    // isNew if data uses those names.
                    extras.putString(key, json.optString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // notifId
        if (!extras.containsKey("notifId")) {
            // A notifId given in data wins over the row's own id.
            extras.putString("notifId", id);
        }

        // activity
        if (!extras.containsKey("activity")) {
            // For example, type "claims" with data "{}" yields activity "orders";
            // "pushStatusOrders" also maps to "orders", and any unlisted type puts a null
            // activity.
            switch (type) {
                case "news":
                    extras.putString("activity", "news");
                    break;
                case "url":
                    extras.putString("activity", "url");
                    break;
                case "charges":
                    extras.putString("activity", "charges");
                    break;
                case "orders":
                    extras.putString("activity", "orders");
                    break;
                case "claims":
                    extras.putString("activity", "orders");
                    break;
                case "registers":
                    extras.putString("activity", "registers");
                    break;
                case "pushStatusOrders":
                    extras.putString("activity", "orders");
                    break;
                default: extras.putString("activity", null); break;
            }
        }

        return extras;
    }
}
