// Stand-in (stubs/) for Google Pay (play-services-wallet), which is not served here. Only the
// members the project calls; Google Pay answers "not ready" and never pays. Written from the
// project's use.
package com.google.android.gms.wallet;

public final class PaymentDataRequest {
    final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return json == null ? null : new PaymentDataRequest(json);
    }
}
