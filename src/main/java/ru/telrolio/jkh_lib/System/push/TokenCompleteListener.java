/*
 * Callback for `PushTokenUtils` results; implementers need only `onTokenComplete`, since errors
 * are logged by default.
 */
package ru.telrolio.jkh_lib.System.push;

import android.util.Log;

public interface TokenCompleteListener {

    void onTokenComplete(String token, PushService service);

    default void onTokenError(String error, Exception e) {
        Log.e("PushTokenUtils", error);
    }
}
