// Stand-in (stubs/) for Google Pay (play-services-wallet), which is not served here. Only the
// members the project calls; Google Pay answers "not ready" and never pays. Written from the
// project's use.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** No Google Pay on this machine: never ready, and a payment request fails without paying. */
public class PaymentsClient {
    static final String NOT_READY = "Google Pay недоступен";

    PaymentsClient() {
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(false);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, NOT_READY)));
    }
}
