/*
 * Push providers a token can come from, each with a lowercase key.
 */
package ru.telrolio.jkh_lib.System.push;

public enum PushService {
    FCM("fcm"),
    HMS("hms");

    private String name;

    public String getName() {
        return name;
    }

    PushService(String name) {
        this.name = name;
    }
}
