// Stand-in (stubs/) for Google Pay (play-services-wallet), which is not served here. Only the
// members the project calls; Google Pay answers "not ready" and never pays. Written from the
// project's use.
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    private IsReadyToPayRequest() {
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest();
    }
}
