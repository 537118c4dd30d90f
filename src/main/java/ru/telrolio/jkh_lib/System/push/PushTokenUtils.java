/*
 * Obtains a push registration token from Google's FCM or, failing that, Huawei's HMS, and reports
 * it to a `TokenCompleteListener` together with the provider it came from. Access goes through a
 * lazily created singleton that keeps the context it was first given. When neither service is
 * available, `sendToken` does nothing and the listener is never called.
 */
package ru.telrolio.jkh_lib.System.push;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import ru.telrolio.jkh_lib.R;

public class PushTokenUtils {

    private static PushTokenUtils instance;

    public Context ctx;

    private PushTokenUtils() {
    }

    private PushTokenUtils(Context context) {
        this.ctx = context;
    }

    /**
     * The context passed on the first call is kept for good; contexts passed later are ignored.
     */
    public static PushTokenUtils getInstance(Context context) {
        if (instance == null) {
            instance = new PushTokenUtils(context);
        }
        return instance;
    }

    /**
     * FCM is checked first, so a device with both services reports an FCM token.
     */
    public void sendToken(TokenCompleteListener listener) {
        if (isGmsAvailable()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Exception exception = task.getException();
                    if (exception != null) {
                        // A failed task with no exception attached produces no callback at all.
                        listener.onTokenError(exception.getMessage(), exception);
                    }
                    return;
                }

                // Get new FCM registration token
                String result = task.getResult();
                if (result != null) {
                    listener.onTokenComplete(result, PushService.FCM);
                    Log.i("PushTokenFCM", result);
                } else {
                    listener.onTokenError("Token is null", new NullPointerException());
                }
            });
        } else if (isHmsAvailable()) {
            // The HMS `getToken` call blocks, so it runs on a new thread, and the listener is
            // called on that thread rather than the main thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        String appId = ctx.getString(R.string.huaweiAppId);
                        String token = HmsInstanceId.getInstance(ctx).getToken(appId, "HCM");
                        if (token != null) {
                            listener.onTokenComplete(token, PushService.HMS);
                            Log.i("PushTokenHMS", token);
                        } else {
                            listener.onTokenError("Token is null", new NullPointerException());
                        }
                    } catch (ApiException e) {
                        listener.onTokenError(e.getMessage(), e);
                    }
                }

            }.start();
        }
    }

    boolean isHmsAvailable() {
        return (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(ctx) == com.huawei.hms.api.ConnectionResult.SUCCESS);
    }

    boolean isGmsAvailable() {
        return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS);
    }
}
