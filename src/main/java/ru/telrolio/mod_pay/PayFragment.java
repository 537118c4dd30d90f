/*
 * Drives the payment screen. It reads the account, fixed-amount settings and success URL from its
 * arguments, builds the PayData and PayView layers, and requests the payment purposes. A click
 * goes through payClick to PayData.prepare, whose reply comes back to showComiss; confirming calls
 * PayData.run, which calls back payGP, payWeb, Check3DS or openHtml. Pages started by Check3DS and
 * openHtml return as request 2 to onActivityResult, which checks the status through webPay. A
 * confirmed payment reaches PaySuccess, which updates the shown balance and closes the screen.
 */
package ru.telrolio.mod_pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.wallet.AutoResolveHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.GooglePay;
import ru.telrolio.core_lib.Listners.HasSatatAction;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.SingleView.BottomDialog;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Listeners.MainActivityListener;
import ru.telrolio.jkh_lib.Listeners.PayFragListener;
import ru.telrolio.jkh_lib.Listeners.PayFragProcessing;
import ru.telrolio.jkh_lib.Main.Main.MainActivity;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.Models.ChPeriod;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.WebActivity;

public class PayFragment extends Fragment implements PayFragProcessing {
    /**
     * Read from the local store by LoadDataLocal; PayData reads its accountId for the prepare,
     * check, gpFinal and purposes requests.
     */
    public Account CurAccount;
    ChPeriod CurPeriod;

    public BaseIODataLayerFragment IODataLayer;
    public BaseViewLayerFragment ViewLayer;

    private GooglePay mGooglePay;
    /**
     * Set by PayData.prepare and read by run, paySber, gpFinal and webPay's status check. It is
     * null before the first successful prepare.
     */
    public String order;

    /**
     * The amount in whole units; PayData multiplies it by 100 for every request, and payGP adds
     * the commission to it.
     */
    public double paySum = 0;
    /**
     * Starts as the stored current account and is replaced by the accountId argument in
     * onCreateView.
     */
    String accountId = LocalDataManager.accountId;

    /**
     * True only when the arguments carry activity set to pay; in that case every payClick also
     * reports a paymentPush stat action.
     */
    boolean byPayPush = false;

    public boolean isFixAmount = false;
    public double fixAmount = 0;
    public String payReason;
    /**
     * Passed to WebActivity as successExitUrl. It starts as the pay_success_url setting; the
     * "successPayUrl" argument replaces it only when that argument is non-empty.
     */
    String successPayUrl;

    public ArrayList<RebillCard> RebillCards = new ArrayList<>();

    /**
     * The insurance flag row for this account, defaulting to 1. LoadDataLocal rebuilds it once
     * accountId is final, because this initializer runs with the value from before the arguments
     * were read.
     */
    KeyValue Insurence = new KeyValue(accountId, "1", "InsurenceFlag");
/**********************************************************************************************************************************************************************************************************************************************/

    /*
    Назначение слоев
     */
    protected void setLayers(View Main) {
        // Both layers share this fragment and the inflated view; PayData casts the fragment back
        // to PayFragment to reach its public fields.
        IODataLayer = new PayData((ActivitySubjectArea)getActivity(), this, Main);
        ViewLayer = new PayView((ActivitySubjectArea)getActivity(), this, Main);
    }

/**********************************************************************************************************************************************************************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pay, container, false);
        // Inside a bottom dialog, the view gets the dialog's background.
        if (getParentFragment() instanceof BottomDialog) {
            view.setBackgroundResource(R.drawable.bkgr_bottom_dlg);
        }

        setLayers(view);
        // The setting gives the default first, so the argument below can replace it.
        successPayUrl = getString(R.string.pay_success_url);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            accountId = bundle.getString("accountId", LocalDataManager.accountId);
            byPayPush = (bundle.containsKey("activity")) && bundle.getString("activity", "").equals("pay");

            // The flag follows the key's presence alone, so a fix_amount of 0 still counts as
            // fixed. The amount arrives as text, as push extras carry it.
            isFixAmount = bundle.containsKey("fix_amount");
            fixAmount = Double.parseDouble(bundle.getString("fix_amount", "0"));
            payReason = bundle.getString("pay_reason", "");

            String successUrl = bundle.getString("successPayUrl", "");
            if (successUrl != null && !successUrl.equals("")) {
                successPayUrl = successUrl;
            }
        }

        // Must run after the argument block, because it looks up the account, period and insurance
        // flag by the final accountId.
        LoadDataLocal();

        ((PayView)ViewLayer).Binding();

        ((ActivitySubjectArea)getActivity()).setFonts(view);

        // The merchant name is set before GooglePay is built, and subclasses can override
        // setGpMerchName to change it.
        setGpMerchName();
        mGooglePay = new GooglePay(getActivity());

        ((PayData)IODataLayer).getCards(null);
        ((PayData)IODataLayer).getPayPurpose();



        return view;
    }

    protected void setGpMerchName(){
        // Set on the class, not on an instance, so it holds for every GooglePay object.
        GooglePay.MerchantName = "Демо";
    }
/**********************************************************************************************************************************************************************************************************************************************/

    void transactions() {
        ((ActivitySubjectArea) getActivity()).closeFragment(this);
        // The fragment closes in either case; the transactions screen opens only when the activity
        // implements PayFragListener.
        if (getActivity() instanceof PayFragListener) {
            ((PayFragListener) getActivity()).openTransactions(CurAccount);
        }
    }

    void LoadDataLocal() {
        Insurence = new KeyValue(accountId, "1", "InsurenceFlag");
        // The latest period is the row with the highest periodId.
        CurAccount = (Account) StoreBase.GetObject(Account.class, " accountId = ? ", new String[]{accountId});
        CurPeriod = (ChPeriod) StoreBase.GetObject(ChPeriod.class, " accountId = ? order by periodId desc ", new String[]{accountId});

        KeyValue k = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", new String[]{accountId, "InsurenceFlag"});
        // Only a stored value of exactly 0 turns the flag off; a missing row, a null or any other
        // value keeps 1.
        if (k != null) {
            if (k.Value != null && k.Value.equals("0")) {
                Insurence.Value = "0";
            }
        }
    }

/**********************************************************************************************************************************************************************************************************************************************/
    void SetInsurence(boolean isTrue) {
        if (isTrue) {
            Insurence.Value = "1";
        }
        else {
            Insurence.Value = "0";
        }
        // Writes the row matched by account and flag type, so each account keeps its own flag.
        StoreBase.SetObject(KeyValue.class, Insurence, " Name = ? and KeyType = ? ", new String[]{accountId, "InsurenceFlag"});
    }
/**********************************************************************************************************************************************************************************************************************************************/
    /*
    Кнопка оплаты
     */
    void payClick(String btnId, View loadView, View disabledView) {
        // Выбор карт можно проверить в последнюю очередь

        if (btnId.equals("choose_card") && RebillCards.size() != 0) {
            ((PayView)ViewLayer).showChooseCard();
        }
        else {
            ((PayData)IODataLayer).prepare(btnId, loadView, disabledView);
        }

        // Runs after either branch above. Note that choose_card with no saved cards reaches
        // prepare as its pay type, which run then treats as a web payment.
        if (byPayPush && getActivity() instanceof HasSatatAction) {
            ((HasSatatAction) getActivity()).sendStatAction(null, null, "paymentPush", null);
        }

    }
/**********************************************************************************************************************************************************************************************************************************************/
//    Диалог
            public void showComiss(String btnId, String paySum) {
                // A plain confirm dialog with the sum passed in as text; its pay button calls the
                // same PayData.run as the commission dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.pay_dialog_title, paySum));
                builder.setMessage("Продолжить?");
                builder.setNegativeButton("Отмена",null);
                builder.setPositiveButton("Оплатить", (dialogInterface, i) -> ((PayData)IODataLayer).run(btnId));

                builder.setCancelable(true);
                builder.show();
            }

            public void showComiss(String btnId, double paySum, double commission, String min_commission) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Shows commission and total with two decimals: paySum 100 and commission 1.5 give
                // 1.50 and 101.50. min_commission is the third argument and is empty when no
                // minimum applies.
                builder.setMessage(getString(R.string.send_pay_with_commission, String.format(Locale.US, "%.2f",  commission), String.format(Locale.US, "%.2f", paySum + commission), min_commission));
                builder.setNegativeButton("Отмена",null);
                // Cancelling only closes the dialog; only the pay button starts run, for the type
                // that prepare checked.
                builder.setPositiveButton("Оплатить", (dialogInterface, i) -> ((PayData)IODataLayer).run(btnId));

                builder.setCancelable(true);
                builder.show();
            }

//    Диалог
/**********************************************************************************************************************************************************************************************************************************************/

    public void payGP(String sum_amount, String gp_g, String gp_MerchId) {
        // Sum, gateway and merchant id are static GooglePay fields, so they are set right before
        // each requestPayment; gpPay then handles the outcome codes.
        GooglePay.totalPrice = sum_amount;
        GooglePay.gateway = gp_g;
        GooglePay.MerchantId = gp_MerchId;
        mGooglePay.requestPayment(null, 6);
    }

/**********************************************************************************************************************************************************************************************************************************************/
    public void payWeb(String paybuy) {
        // Mode pay opens the payment url; successExitUrl is added only when it is non-empty.
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("Mode", "pay");
        intent.putExtra("url", paybuy);
        if (successPayUrl != null && !successPayUrl.equals("")) {
            intent.putExtra("successExitUrl", successPayUrl);
        }

        // Started through the activity, so the result reaches the activity's onActivityResult.
        // Check3DS and openHtml start from this fragment, so theirs reach onActivityResult below.
        getActivity().startActivityForResult(intent, 2);
    }
/**********************************************************************************************************************************************************************************************************************************************/
    @Override
    public void gpReady() {
        ((PayView)ViewLayer).showGP();
    }

    /**
     * Ignores both the result code and the data, so closing the page in any way, paid or
     * cancelled, leads to a status check of the current order.
     */
    @Override
    public void webPay(int intentResultCode, Intent data) {
        ((PayData)IODataLayer).check(order);
    }

    /**
     * Only RESULT_OK goes on to gpFinal; a cancel or an error leaves the order unpaid and shows no
     * message here.
     */
    @Override
    public void gpPay(int intentResultCode, Intent data) {
        switch (intentResultCode) {
            case Activity.RESULT_OK:
                ((PayData)IODataLayer).gpFinal(data);
                break;
            case Activity.RESULT_CANCELED:
                // пользователь закрыл окно оплаты
                break;
            case AutoResolveHelper.RESULT_ERROR:
                // The status is read and then dropped.
                AutoResolveHelper.getStatusFromIntent(data);
                // Generally, there is no need to show an error to the user.
                // The Google Pay payment sheet will present any account errors.
                break;
            default:
                // Do nothing.
        }

    }
/**********************************************************************************************************************************************************************************************************************************************/
    @Override
    public void PaySuccess(int sum) {
        // PayText comes from after_pay_text in the companyParams of the account's stored
        // jsonParams. A missing companyParams throws and falls back to empty, and a missing key
        // gives empty through optString.
        String PayText = "";

        AccountOtherInfo info = (AccountOtherInfo)StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ", new String[]{accountId});

        if (info != null && info.jsonParams != null) {
            try {
                JSONObject js_obj = new JSONObject(info.jsonParams);
                PayText = js_obj.getJSONObject("companyParams").optString("after_pay_text");

            } catch (JSONException e) {
                PayText = "";
            }
        }

        // With text, the balance update and closing wait for OK. When the fragment has no
        // activity, neither branch does anything.
        if (PayText.length() > 0 && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pay_success);
            builder.setMessage(PayText);
            builder.setPositiveButton("OK", (dialogInterface, i) -> {
                addToBalance(sum);
                ((PayView)ViewLayer).closeFrag();
            });

            // Dismissing the dialog by cancel skips both the balance update and closing the
            // screen.
            builder.setCancelable(true);
            builder.show();
        }
        else {
            if (getActivity() != null) {
                addToBalance(sum);
                Log.d("PAY Succes", "PaySuccess: " + sum);
                ((PayView)ViewLayer).closeFrag();
                Toast.makeText(getActivity(), R.string.pay_success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The library's main screen adds the paid sum (in hundredths) to the balance it shows. The ASB
     * main screen shows the balance too, as it reads it again with the accounts.
     */
    private void addToBalance(int sum) {
        // sum is in hundredths, so 12345 adds 123.45 to Saldo before updateSaldo redraws it; other
        // activities skip this step.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).CurAcc.Saldo += (sum / 100d);
            ((MainActivity) getActivity()).updateSaldo();
        }
    }

    /**
     * The 3-D Secure and HTML pages (request 2) end like the card page: the status is checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes only reach super.
        if (requestCode == 2)
            webPay(resultCode, data);
    }

    @Override
    public void PayFail() {
        Toast.makeText(getActivity(), R.string.pay_faild, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the 3-D Secure page at URL with a form POST whose body holds MD, PaReq and TermUrl,
     * each URL-encoded, so an MD of a b becomes MD=a+b.
     */
    public void Check3DS(String URL, String MD, String PaReg, String TermUrl) {
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("Mode", "post");
        intent.putExtra("url", URL);

        try {
            String PostData = "MD=" + URLEncoder.encode(MD, "UTF-8")
                    + "&PaReq=" + URLEncoder.encode(PaReg, "UTF-8")
                    + "&TermUrl=" + URLEncoder.encode(TermUrl, "UTF-8");
            intent.putExtra("postData", PostData);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported in Java, so this catch should not run; if it did, the page
            // would open with no postData.
            e.printStackTrace();
        }
        startActivityForResult(intent, 2);
    }


    /**
     * Shows the server's HTML text directly instead of loading a URL; the result returns as
     * request 2, like Check3DS.
     */
    public void openHtml(String html) {
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("Mode", "html");
        intent.putExtra("html", html);
        startActivityForResult(intent, 2);
    }


    /**
     * Card actions only pass the rebill id and load view through to PayData.
     */
    void chooseCard(String cardRebillId, View loadView) {
        ((PayData)IODataLayer).chooseCard(cardRebillId, loadView);
    }

    void delCard(String cardRebillId, View loadView) {
        ((PayData)IODataLayer).delCard(cardRebillId, loadView);
    }


    void changeAutopayment() {
        ((PayData)IODataLayer).changeAutopayment();
    }

    void enableButton() {
    }

    void getComissParams(JsonStore js) {

    }

    /**
     * Stored on PayView fields; getPayPurpose passes empty strings here when the links are null.
     */
    void setLinkAgree(String str) {
        ((PayView)ViewLayer).mobile_agreement = str;

    }

    void setLinkOrderAgree(String str) {
        ((PayView)ViewLayer).order_agreement = str;
    }

    void getPayPurposeParams(JsonStore js) {

    }

    /**
     * Shown when prepare gets code 418; a null or empty message becomes Ошибка.
     */
    void getMail(String mess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(mess == null || mess.equals("") ? "Ошибка" : mess);
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {

        });
        builder.setCancelable(true);
        builder.setPositiveButton("Ввести почту", (dialogInterface, i) -> {
            // The pay screen closes and the user screen opens only when the activity implements
            // MainActivityListener; otherwise the button just dismisses the dialog.
            if (getActivity() instanceof MainActivityListener) {
                ((PayView)ViewLayer).closeFrag();
                ((MainActivityListener) getActivity()).openUserInerface();
            }
        });
        builder.show();
    }
}
