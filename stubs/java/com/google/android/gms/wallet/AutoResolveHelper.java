// Stand-in (stubs/) for Google Pay (play-services-wallet), which is not served here. Only the
// members the project calls; Google Pay answers "not ready" and never pays. Written from the
// project's use.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

/**
 * Hands a payment task's outcome to the activity's onActivityResult with the given request code. A
 * failed task comes back as RESULT_ERROR with its status code and message in the intent.
 */
public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    private static final String EXTRA_CODE = "com.google.android.gms.wallet.STATUS_CODE";
    private static final String EXTRA_MESSAGE = "com.google.android.gms.wallet.STATUS_MESSAGE";

    private AutoResolveHelper() {
    }

    public static Status getStatusFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_CODE))
            return null;
        return new Status(data.getIntExtra(EXTRA_CODE, 0), data.getStringExtra(EXTRA_MESSAGE));
    }

    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, t -> {
            Intent data = new Intent();
            int result = Activity.RESULT_OK;
            if (t.isSuccessful() && t.getResult() instanceof PaymentData) {
                data.putExtra(PaymentData.EXTRA, ((PaymentData) t.getResult()).toJson());
            } else {
                Status status = t.getException() instanceof ApiException
                        ? ((ApiException) t.getException()).getStatus() : new Status(8, String.valueOf(t.getException()));
                data.putExtra(EXTRA_CODE, status.getStatusCode()).putExtra(EXTRA_MESSAGE, status.getStatusMessage());
                result = RESULT_ERROR;
            }
            try {
                activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                        .send(activity, result, null);
            } catch (Exception e) {
                Log.w("AutoResolveHelper", "result not delivered", e);
            }
        });
    }
}
