// Stand-in (stubs/) for the SberPay SDK, which is not served here. Only the members the project
// calls; the SDK reports that it is not ready and a payment is not made. Written from the
// project's use.
package spay.sdk;

import android.app.Application;
import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import spay.sdk.api.PaymentResult;
import spay.sdk.api.SPayHelperConfig;
import spay.sdk.api.SPayStage;

/** No SberPay on this machine: never ready, and a payment ends in an error without paying. */
public final class SPaySdkApp {
    public static final Companion Companion = new Companion();
    private static final SPaySdkApp INSTANCE = new SPaySdkApp();
    static final String NOT_READY = "SberPay недоступен: платёж не выполнен";

    private SPaySdkApp() {
    }

    /** Initialisation result: false, the SDK is not available. */
    public void initialize(Application application, boolean enableBnpl, SPayStage stage, SPayHelperConfig config,
                           Function1<? super Boolean, Unit> onResult) {
        onResult.invoke(false);
    }

    public boolean isReadyForSPaySdk(Context context) {
        return false;
    }

    public void payWithBankInvoiceId(Context context, String apiKey, String merchantLogin, String bankInvoiceId,
                                     String orderNumber, String appPackage, String language,
                                     Function1<? super PaymentResult, Unit> callback) {
        callback.invoke(new PaymentResult.Error(new PaymentResult.MerchantError(NOT_READY)));
    }

    public static final class Companion {
        private Companion() {
        }

        public SPaySdkApp getInstance() {
            return INSTANCE;
        }
    }
}
