// Stand-in (stubs/) for the SberPay SDK, which is not served here. Only the members the project
// calls; the SDK reports that it is not ready and a payment is not made. Written from the
// project's use.
package spay.sdk.api;

public enum SPayStage {
    Prod
}
