/*
 * Wraps a Google Pay PaymentsClient for one activity. On construction it asks whether the user can
 * pay with the cards described here and, if so, tells the activity through GooglePayReadyListener;
 * requestPayment then opens the payment sheet. Request JSON is built by small static builders from
 * static configuration fields (environment, gateway, merchant name and id, total price) that every
 * instance shares. Enviroment is read once, in the constructor; the other fields are read each
 * time a request is built, so all of them must be set beforehand. The payment outcome returns to
 * the activity as an activity result with the given request code.
 */
package ru.telrolio.core_lib.Handlers;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Listners.GooglePayReadyListener;

public class GooglePay {
    /**
     * Изначальная активити из которой делаем запрос
     */
    private Activity Ctx;
    /**
     * PayClient
     */
    private PaymentsClient mPaymentsClient;
    /**
     * Окружение разработчика
     */
    public static int Enviroment = WalletConstants.ENVIRONMENT_PRODUCTION;
    /**
     * Платёжный шлюз
     */
    public static String gateway = "";
    /**
     * Название продавца
     */
    public static String MerchantName = "";
    /**
     * Код продавца
     */
    public static String MerchantId = "";
    /**
     * Итоговая сумма покупки.
     */
    public static String totalPrice = "";

    /**
     * Конструктор для GooglePay
     * @param activity - активити с которого выполняется запрос
     */
    public GooglePay(Activity activity){
        Ctx = activity;
        // The client is fixed to the environment current at construction; changing Enviroment
        // later affects only new instances.
        mPaymentsClient = Wallet.getPaymentsClient(Ctx, new Wallet.WalletOptions.Builder()
                .setEnvironment(Enviroment).build());
        // The readiness check starts at once, and its answer arrives asynchronously.
        possiblyShowGooglePayButton();
    }

    /**
     * Проверяем возможность оплатить через GooglePay, затем сообщаем об этом активити.
     */
    private void possiblyShowGooglePayButton() {
        JSONObject isReadyToPayJson = GooglePay.getIsReadyToPayRequest();
        // A null JSON means a JSONException occurred while building it; the check is then skipped
        // silently and PayReady never fires.
        if (isReadyToPayJson == null) {
            return;
        }
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());
        if (request == null) {
            return;
        }
        Task<Boolean> task = mPaymentsClient.isReadyToPay(request);
        task.addOnCompleteListener(
                new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        try {
                            // getResult rethrows a failed task's ApiException, which is only
                            // printed. A false result is ignored, so the activity hears nothing
                            // unless payment is possible.
                            boolean result = task.getResult(ApiException.class);
                            if (result) {
                                if(Ctx instanceof GooglePayReadyListener){
                                    ((GooglePayReadyListener)Ctx).PayReady();
                                }
                            }
                        } catch (ApiException exception) {
                            exception.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Начать процесс оплаты через GooglePay
     * @param button - кнопка "Pay with GPay"
     * @param LOAD_PAYMENT_DATA_REQUEST_CODE - Код запроса
     */
    public void requestPayment(View button, int LOAD_PAYMENT_DATA_REQUEST_CODE) {
        JSONObject paymentDataRequestJson = GooglePay.getPaymentDataRequest();
        if (paymentDataRequestJson == null) {
            return;
        }

        PaymentDataRequest request = PaymentDataRequest.fromJson(paymentDataRequestJson.toString());
        // If the JSON cannot be turned into a request, nothing happens and no activity result is
        // delivered.
        if (request != null) {
            // AutoResolveHelper shows the payment sheet and delivers the outcome to Ctx's
            // onActivityResult with this request code.
            AutoResolveHelper.resolveTask(
                    mPaymentsClient.loadPaymentData(request), Ctx, LOAD_PAYMENT_DATA_REQUEST_CODE);
        }
    }

    private static JSONObject getBaseRequest() throws JSONException {
        // Google Pay API version 2.0, shared by both request kinds.
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0);
    }

    private static JSONObject getTokenizationSpecification() throws JSONException {
        JSONObject tokenizationSpecification = new JSONObject();
        // PAYMENT_GATEWAY tokenization: the card is tokenized for the gateway named in gateway,
        // with MerchantId sent as gatewayMerchantId. Both fields are read at call time.
        tokenizationSpecification.put("type", "PAYMENT_GATEWAY");
        tokenizationSpecification.put(
                "parameters",
                new JSONObject()
                        .put("gateway", gateway)
                        .put("gatewayMerchantId",  MerchantId));
        return tokenizationSpecification;
    }

    private static JSONArray getAllowedCardNetworks() {
        // Accepted card networks are limited to Mastercard and Visa.
        return new JSONArray()
                .put("MASTERCARD")
                .put("VISA");
    }

    private static JSONArray getAllowedCardAuthMethods() {
        return new JSONArray()
                .put("PAN_ONLY")
                .put("CRYPTOGRAM_3DS");
    }

    /**
     * Describe your app's support for the CARD payment method.
     *
     * <p>The provided properties are applicable to both an IsReadyToPayRequest and a
     * PaymentDataRequest.
     *
     * @return A CARD PaymentMethod object describing accepted cards.
     * @throws JSONException
     */
    private static JSONObject getBaseCardPaymentMethod() throws JSONException {
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", GooglePay.getAllowedCardAuthMethods());
        parameters.put("allowedCardNetworks", GooglePay.getAllowedCardNetworks());

        cardPaymentMethod.put("parameters", parameters);

        return cardPaymentMethod;
    }

    private static JSONObject getCardPaymentMethod() throws JSONException {
        JSONObject cardPaymentMethod = GooglePay.getBaseCardPaymentMethod();
        // Adds the tokenization specification to the base card method. Only the full payment
        // request uses this version; the readiness check uses the base one.
        cardPaymentMethod.put("tokenizationSpecification", GooglePay.getTokenizationSpecification());
        return cardPaymentMethod;
    }

    private static JSONObject getTransactionInfo() throws JSONException {
        JSONObject transactionInfo = new JSONObject();
        // totalPrice is sent as the string stored in the field, with status FINAL and the currency
        // fixed to RUB; for example, "150.00" requests 150.00 roubles.
        transactionInfo.put("totalPrice", totalPrice);
        transactionInfo.put("totalPriceStatus", "FINAL");
        transactionInfo.put("currencyCode", "RUB");

        return transactionInfo;
    }

    /**
     * Information about the merchant requesting payment information
     *
     * @return Information about the merchant.
     * @throws JSONException
     */
    private static JSONObject getMerchantInfo() throws JSONException {
        return new JSONObject().put("merchantName", MerchantName);
    }

    /**
     * An object describing accepted forms of payment by your app, used to determine a viewer's
     * readiness to pay.
     *
     * @return API version and payment methods supported by the app.
     */
    public static JSONObject getIsReadyToPayRequest() {
        try {
            // The readiness request is the base version plus the card method without tokenization;
            // any JSONException yields null.
            JSONObject isReadyToPayRequest = GooglePay.getBaseRequest();
            isReadyToPayRequest.put(
                    "allowedPaymentMethods",
                    new JSONArray().put(GooglePay.getBaseCardPaymentMethod()));

            return isReadyToPayRequest;
        } catch (JSONException e) {
            return null;
        }
    }

    /** An object describing information requested in a Google Pay payment sheet */
    public static JSONObject getPaymentDataRequest() {

        try {
            // The full request adds the tokenized card method, transaction info and merchant name
            // to the base version. Any JSONException yields null, so callers skip the payment.
            JSONObject paymentDataRequest = GooglePay.getBaseRequest();
            paymentDataRequest.put(
                    "allowedPaymentMethods", new JSONArray().put(GooglePay.getCardPaymentMethod()));
            paymentDataRequest.put("transactionInfo", GooglePay.getTransactionInfo());
            paymentDataRequest.put("merchantInfo", GooglePay.getMerchantInfo());

            return paymentDataRequest;
        } catch (JSONException e) {
            return null;
        }
    }
}
