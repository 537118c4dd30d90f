/*
 * Runs the server side of a payment for the current account: it loads the payment purpose, asks
 * the server for the commission and the order, starts the chosen payment route, and checks the
 * order's status at the end. getPayPurpose fills payPurposeId and PurposeCode, which prepare
 * sends, so a prepare sent before that reply arrives carries empty strings. prepare stores the
 * order on the fragment and keeps commission, gateway and merchant id in fields that run and
 * gpFinal read later. Each request is a POST through JsonStore, and its callback reports back
 * through PayFragment methods such as showComiss, payWeb, Check3DS and PaySuccess.
 */
package ru.telrolio.mod_pay;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.wallet.PaymentData;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

import spay.sdk.SPaySdkApp;
import spay.sdk.api.PaymentResult;

public class PayData extends BaseIODataLayerFragment {
    /**
     * Commission in whole units, taken by prepare from the server's hundredths. run and gpFinal
     * send it back multiplied by 100, and the gp route adds it to the sum, so it must come from
     * the same prepare reply as the fragment's order.
     */
    Double commission = 0.00;
    /**
     * Both stay empty until prepare reads gp_gateway and gp_MerchantId; run passes them to payGP
     * on the gp route.
     */
    String GooglePay_gateway = "";
    String GooglePay_MerchantId = "";

    /**
     * Filled from the first entry that the purposes request returns and empty until then; prepare
     * sends them as they stand.
     */
    String payPurposeId = "";
    String PurposeCode = "";

    public PayData(ActivitySubjectArea ctx, Fragment frag, View MainView) {
        super(ctx, frag, MainView);
    }

    //region  данные

    /*
    Получение комиссии и ордера при оплате новой картой
     */

    protected void prepare(String payType, View loadView, View disabledView) {

        JsonStore reqStore = new JsonStore(ctx);
        // The amount goes in hundredths as a whole number: paySum 123.45 gives 12345.0, and %.0f
        // under Locale.US turns that into the text 12345 with no decimal comma.
        reqStore.SetParams("accountId", ((PayFragment)frag).CurAccount.accountId, "amount", String.format(Locale.US,"%.0f",  ((PayFragment)frag).paySum * 100), "code", PurposeCode, "payPurposeId", payPurposeId);

        ((PayFragment)frag).getComissParams(reqStore);

        // Runs when the request ends. A non-null response means success; otherwise code and ErrMsg
        // describe the failure.
        ArgumentProc arg = (response1, context1, code, ErrMsg, type) -> {
            if (response1 != null) {
                ((PayFragment)frag).order = response1.optString("order", "");
                // The server sends commission and commission_fix in hundredths, so 150 becomes
                // 1.5; a missing key gives 0.
                commission = response1.optDouble("commission", 0) / 100;
                Double commission_fix = response1.optDouble("commission_fix", 0) / 100;

                String min_commission = "";
                // The minimum-commission text is built only when a fixed part exists and exactly
                // equals the whole commission, e.g. both 0.5. In every other case showComiss gets
                // an empty string for it.
                if (commission_fix > 0 && commission_fix.equals(commission)) {
                    min_commission = ctx.getString(R.string.min_commission, String.format(Locale.US, "%.2f", commission_fix));
                }

                GooglePay_gateway = response1.optString("gp_gateway", "");
                GooglePay_MerchantId = response1.optString("gp_MerchantId", "");

                // A gp payment stops here with a message when the gateway is empty or the text
                // null. No confirm dialog appears then, so run is never reached for it.
                if (payType.equals("gp") && (GooglePay_gateway.isEmpty() || GooglePay_gateway.equals("null"))) {
                    Toast.makeText(context1, "Для данного ЛС платеж через GooglePay невозможен", Toast.LENGTH_LONG).show();
                }
                else {
                    ((PayFragment)frag).showComiss(payType, ((PayFragment)frag).paySum, commission, min_commission);
                }
            }
            else {
                // Code 418 leads to getMail, which offers to open the user screen to enter an
                // e-mail; any other failure only shows the server's message.
                if (code == 418) {
                    ((PayFragment)frag).getMail(ServerErrorHandler.GetErrMessage(ErrMsg, "error"));
                }
                else {
                    Toast.makeText(context1, ServerErrorHandler.GetErrMessage(ErrMsg, "error"), Toast.LENGTH_LONG).show();
                }

            }
        };

        reqStore.ParamType = JsonStore.WO_API_JSON_PARAM;
        // The load view and the locked view come from the caller here, whereas run, check and
        // gpFinal use R.id.load from MainView.
        reqStore.ViewDialog = loadView;
        reqStore.ViewDisabled = disabledView;
        reqStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "pay/commissionAbs", arg, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }


    /*
    Покупка услуги на основании данных, полученных из prepare
     */
    protected void run(String payType) {
        // The gp route makes no server call at this point: it pays paySum plus commission from
        // prepare in two decimals, e.g. 100 + 1.5 gives 101.50, unlike the hundredths sent
        // everywhere else.
        if (payType.equals("gp")) {
            ((PayFragment)frag).payGP(String.format(Locale.US,"%.2f",  ((PayFragment)frag).paySum + commission), GooglePay_gateway, GooglePay_MerchantId);
            return;
        }

        JsonStore reqStore = new JsonStore(ctx);
        // order, amount and commission must match what prepare produced; both amounts go in
        // hundredths, so commission 1.5 is sent as 150.
        reqStore.SetParams("order", ((PayFragment)frag).order, "amount", String.format(Locale.US,"%.0f",  ((PayFragment)frag).paySum * 100), "commission", String.format(Locale.US,"%.0f",  commission * 100));

        ArgumentProc arg = (response1, context1, code, ErrMsg, type) -> {
            if (response1 != null) {
                // For sber, the reply carries the three values the SPay SDK needs. Every other
                // type, including choose_card when no cards are saved, goes to the web payment
                // page at url.
                if (payType.equals("sber")) {
                    paySber(response1.optString("apiKey"), response1.optString("merchantLogin"), response1.optString("bankInvoiceId"));
                }
                else {                                                                                  // на всякий
                    ((PayFragment)frag).payWeb(response1.optString("url"));
                }
            }
            else {
                Toast.makeText(context1, ServerErrorHandler.GetErrMessage(ErrMsg, "error"), Toast.LENGTH_LONG).show();
            }
        };

        reqStore.ParamType = JsonStore.WO_API_JSON_PARAM;
        reqStore.ViewDialog = MainView.findViewById(R.id.load);
        reqStore.ViewDisabled = MainView.findViewById(R.id.lay_btns);
        reqStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "pay/payUrlAbs", arg, JsonStore.RequestMethod.POST, "ViewDialog", true);

    }

    private void paySber(String ApiKey, String MerchantLogin, String bankInvoiceId) {
        // Hands the invoice to the SPay SDK together with this app's package name and the order
        // from prepare. The lambda returns null because the SDK callback is a Kotlin function type
        // that expects a return value.
        SPaySdkApp.Companion.getInstance().payWithBankInvoiceId(ctx,
                ApiKey,
                MerchantLogin,
                bankInvoiceId,
                ((PayFragment)frag).order,
                ctx.getPackageName(),
                "RU",
                paymentResult -> {

                    if (paymentResult instanceof PaymentResult.Success){
                        // успех - при этом не значит, что платеж свершился, поэтому проверяем статус
                        check(((PayFragment)frag).order);
                        Log.i("SberPay", "paySber: " + paymentResult);
                    } else if (paymentResult instanceof PaymentResult.Error){
                        // An error shows the merchant error's description briefly; Processing and
                        // other outcomes are only logged, and no status check is made for them.
                        Toast.makeText(ctx, ((PaymentResult.Error) paymentResult).getMerchantError().getDescription(), Toast.LENGTH_SHORT).show();
                        Log.i("SberPay", "paySber: " + paymentResult);
                    } else if (paymentResult instanceof PaymentResult.Processing) {
                        Log.i("SberPay", "paySber: " + paymentResult);
                    }
                    return null;
                }
        );
    }

    /*
    Проверка статуса платежа. Проверяется платеж только в нашей системе. Оплата непосредственно с карты у банка - вопрос времени.
     */
    protected void check(String order) {
        JsonStore reqStore = new JsonStore(ctx);
        reqStore.SetParams("accountId", ((PayFragment)frag).CurAccount.accountId,  "order", order);
        ArgumentProc arg = new ArgumentProc() {
            @Override
            public void Proc(JSONObject response, Context context, int code, String ErrMsg, String type) {
                if (response != null) {
                    // A missing statusSuccess reads as 0. A failed request, or a reply with any
                    // status other than 1, produces no message at all.
                    int result = response.optInt("statusSuccess", 0);

                    // PaySuccess runs only when the reply also has an amount key, and it gets that
                    // amount in hundredths as sent.
                    if (result == 1) {
                        if (response.has("amount")) {
                            ((PayFragment)frag).PaySuccess(response.optInt("amount", 0));
                        }
                    }
                }
            }
        };

        reqStore.ParamType = JsonStore.WO_API_JSON_PARAM;
        reqStore.ViewDialog = MainView.findViewById(R.id.load);
        reqStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "pay/payInfoAbs", arg, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    protected void gpFinal(Intent data) {
        PaymentData paymentData = PaymentData.getFromIntent(data);
        String pmd = paymentData.toJson();
        try {
            // The token is found at paymentMethodData.tokenizationData.token in the JSON from
            // toJson. If any level is missing, getJSONObject or getString throws, and no request
            // is sent.
            String token = new JSONObject(pmd).getJSONObject("paymentMethodData").getJSONObject("tokenizationData").getString("token");
            // NO_WRAP keeps the Base64 text on one line, so the token travels as a single
            // parameter value.
            String encode = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
            encode = encode.trim();

            JsonStore reqStore = new JsonStore(ctx);
            // Sends the same order, amount and commission as run, plus the account id and the
            // encoded token.
            reqStore.SetParams("order", ((PayFragment)frag).order, "amount", String.format(Locale.US,"%.0f",  ((PayFragment)frag).paySum * 100),
                    "commission", String.format(Locale.US,"%.0f",  commission * 100), "accountId",
                    ((PayFragment)frag).CurAccount.accountId, "token", encode);

            ArgumentProc arg = new ArgumentProc() {
                @Override
                public void Proc(JSONObject response, Context context, int code, String ErrMsg, String type) {
                    // Next becomes true only when Result is 0. A non-null reply with any other
                    // Result, or with none, ends with no message.
                    boolean Next = false;
                    String url_3DS = "";
                    String MD = "";
                    String PaReg = "";
                    String TermUrl = "";
                    String html = "";


                    if (response != null) {

                        if (response != null) {
                            // The 999 fallback keeps a missing or non-numeric Result from counting
                            // as 0.
                            if (response.has("Result") && response.optInt("Result", 999) == 0) {
                                Next = true;
                                JSONObject url = response.optJSONObject("URL_Pay");
                                // A non-empty acsUrl means a 3-D Secure page is needed. orderId,
                                // paReq and termUrl are kept so they can be posted to it as MD,
                                // PaReq and TermUrl.
                                if (url != null && url.has("acsUrl") && !url.optString("acsUrl").equals("")) {
                                    url_3DS = url.optString("acsUrl");
                                    MD = url.optString("orderId");
                                    PaReg = url.optString("paReq");
                                    TermUrl = url.optString("termUrl");
                                }
                                else if (response.has("message") && !response.optString("message").equals("")) {
                                    html = response.optString("message");
                                }
                            }

                        }
                    }
                    else {
                        // A failed request shows ErrMsg in a dialog rather than a toast, and
                        // nothing else follows.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(ErrMsg);
                        builder.setCancelable(true);

                        builder.show();
                    }

                    // The order of checks is: the 3-D Secure page first, then the HTML page, and
                    // only with neither is the payment treated as done. PaySuccess(0) adds nothing
                    // to the shown balance. Both pages return as request 2 and end in a status
                    // check.
                    if (Next) {
                        if (url_3DS.equals("")) {
                            if (html.equals("")) {
                                ((PayFragment)frag).PaySuccess(0);
                            }
                            else {
                                ((PayFragment)frag).openHtml(html);
                            }

                        }
                        else {
                            ((PayFragment)frag).Check3DS(url_3DS, MD, PaReg, TermUrl);
                        }
                    }
                }
            };

            reqStore.ParamType = JsonStore.WO_API_JSON_PARAM;
            reqStore.ViewDialog = MainView.findViewById(R.id.load);
            reqStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "pay/payGpAbs", arg, JsonStore.RequestMethod.POST, "ViewDialog", true);
        } catch (JSONException e) {
            // A JSON path error is only printed; the user sees nothing, and the order stays
            // unpaid.
            e.printStackTrace();
        }
    }

    /**
     * Called once as the screen is built. Only the first purpose in the reply is used; the others
     * are ignored.
     */
    protected void getPayPurpose() {
        JsonStore reqStore = new JsonStore(ctx);
        reqStore.SetParams("accountId", ((PayFragment)frag).CurAccount.accountId);

        ((PayFragment)frag).getPayPurposeParams(reqStore);

        ArgumentProc arg = new ArgumentProc() {
            @Override
            public void Proc(JSONObject response, Context context, int code, String ErrMsg, String type) {
                if (response != null) {
                    try {
                        // An absent or empty payPurposes list leaves the ids empty and the links
                        // and button as they were.
                        if (response.has("payPurposes") && response.getJSONArray("payPurposes").length() > 0) {

                            JSONObject payPurpose = response.getJSONArray("payPurposes").getJSONObject(0);

                            // isNull covers both a missing key and a JSON null, so neither one
                            // reaches the server or the links as the text null.
                            payPurposeId = payPurpose.isNull("id") ? "" : payPurpose.optString("id");
                            PurposeCode = payPurpose.isNull("code") ? "" : payPurpose.optString("code");

                            // The gateway name decides only whether the sber button is visible: it
                            // must equal the literal compared below exactly, including case.
                            String PayGate = payPurpose.isNull("PayGateName") ? "" : payPurpose.optString("PayGateName");

                            ((PayFragment)frag).setLinkAgree(payPurpose.isNull("LinkAgreement") ? "" : payPurpose.optString("LinkAgreement"));
                            ((PayFragment)frag).setLinkOrderAgree(payPurpose.isNull("LinkOrderAgreement") ? "" : payPurpose.optString("LinkOrderAgreement"));
                            ((PayView)((PayFragment)frag).ViewLayer).showSberButton(PayGate.equals("SBERBANK"));
                        }

                    } catch (JSONException e) {
                    }
                }
                else {
                    // A failed purposes request shows the server's error briefly; the ids stay
                    // empty, so a later prepare sends them blank.
                    Toast.makeText(context, ServerErrorHandler.GetErrMessage(ErrMsg, "error"), Toast.LENGTH_LONG).show();
                }
            }
        };

        reqStore.ParamType = JsonStore.WO_API_JSON_PARAM;
        reqStore.ViewDialog = MainView.findViewById(R.id.load);
        reqStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "pay/purposesAbs", arg, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    protected void getCards(View loadView) {

    }

    protected void chooseCard(String RebillId, View loadView) {

    }

    protected void delCard(String RebillId, View loadView) {
    }


    protected void changeAutopayment() {
    }
}
