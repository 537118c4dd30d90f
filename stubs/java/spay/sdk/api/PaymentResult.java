// Stand-in (stubs/) for the SberPay SDK, which is not served here. Only the members the project
// calls; the SDK reports that it is not ready and a payment is not made. Written from the
// project's use.
package spay.sdk.api;

/** Outcome of a payment: Success, Error (with the merchant error) or Processing. */
public abstract class PaymentResult {
    private PaymentResult() {
    }

    public static final class Success extends PaymentResult {
    }

    public static final class Processing extends PaymentResult {
    }

    public static final class Error extends PaymentResult {
        private final MerchantError merchantError;

        public Error(MerchantError merchantError) {
            this.merchantError = merchantError;
        }

        public MerchantError getMerchantError() {
            return merchantError;
        }
    }

    public static final class MerchantError {
        private final String description;

        public MerchantError(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
