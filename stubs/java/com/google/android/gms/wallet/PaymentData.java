// Stand-in (stubs/) for Google Pay (play-services-wallet), which is not served here. Only the
// members the project calls; Google Pay answers "not ready" and never pays. Written from the
// project's use.
package com.google.android.gms.wallet;

import android.content.Intent;

/** The payment data a result intent carries as JSON text (this stand-in's sheet never makes any). */
public final class PaymentData {
    static final String EXTRA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData getFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA) == null)
            return null;
        return new PaymentData(data.getStringExtra(EXTRA));
    }

    public String toJson() {
        return json;
    }
}
