/*
 * Binds the payment form's widgets to the PayFragment that owns it. Binding fills the balance,
 * charge and amount from the fragment's current account and period, wires the checkboxes and pay
 * buttons, and ends with the card picker closed. Every amount edit goes through a text watcher
 * that stores paySum on the fragment and reruns validation, which shows the pay buttons only for a
 * positive sum with the visible order terms accepted. Pay actions go back to the fragment's
 * payClick or its data layer. showChooseCard and hideChooseCard swap the form for a list of saved
 * cards that refreashCards builds.
 */
package ru.telrolio.mod_pay;

import android.graphics.Paint;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.SingleView.BottomDialog;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.Models.ChPeriod;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;

import spay.sdk.SPaySdkApp;

public class PayView extends BaseViewLayerFragment {

    /**
     * Both start empty and are passed unchanged to ctx.onUrlClick when the matching terms area is
     * tapped.
     */
    protected String mobile_agreement = "";
    protected String order_agreement = "";

    protected PayView(ActivitySubjectArea ctx, Fragment frag, View MainView) {
        super(ctx, frag, MainView);
    }

    /**
     * When the fragment is hosted inside a BottomDialog, the dialog is dismissed; otherwise the
     * activity is asked to close the fragment itself.
     */
    void closeFrag(){

        Fragment parentFragment = frag.getParentFragment();
        if(parentFragment instanceof BottomDialog)
            ((BottomDialog)parentFragment).dismiss();
        else
            ctx.closeFragment(frag);
    }

    protected void Binding() {

        MainView.findViewById(R.id.img_close).setOnClickListener(v -> closeFrag());

        MainView.findViewById(R.id.chk_lis).setOnClickListener(v -> {
            ((CheckedTextView) MainView.findViewById(R.id.chk_lis)).toggle();
            validation();
        });

        // Re-runs validation after the toggle, because a visible but unchecked order-terms box
        // keeps the pay buttons hidden.
        MainView.findViewById(R.id.chk_order_lis).setOnClickListener(v -> {
            ((CheckedTextView) MainView.findViewById(R.id.chk_order_lis)).toggle();
            validation();
        });

        // The new checked state is pushed to the fragment straight away, so the fragment's
        // insurance value follows the box.
        MainView.findViewById(R.id.chk_ins).setOnClickListener(v -> {
            ((CheckedTextView) MainView.findViewById(R.id.chk_ins)).toggle();
            ((PayFragment) frag).SetInsurence(((CheckedTextView) MainView.findViewById(R.id.chk_ins)).isChecked());
        });
        MainView.findViewById(R.id.chk_quick).setOnClickListener(v -> {
            ((CheckedTextView) MainView.findViewById(R.id.chk_quick)).toggle();
        });

        MainView.findViewById(R.id.chk_auto).setOnClickListener(v -> {
            ((CheckedTextView) MainView.findViewById(R.id.chk_auto)).toggle();
            ((PayFragment) frag).changeAutopayment();
        });

        MainView.findViewById(R.id.img_auto_info).setOnClickListener(v -> ctx.onUrlClick("https://room.service-company.example/theme/angle/app/files/%D0%9E%D1%84%D0%B5%D1%80%D1%82%D0%B0%20%D1%80%D0%B5%D0%B3%D1%83%D0%BB%D1%8F%D1%80%D0%BD%D1%8B%D1%85%20%D0%BF%D0%BB%D0%B0%D1%82%D0%B5%D0%B6%D0%B5%D0%B9.docx"));

        ((TextView) MainView.findViewById(R.id.chk_lis)).setText(Html.fromHtml("<html>Я прочитал <font color=\"#0081FF\"><u>условия сервиса</u></font> и согласен с ними.</html>"));

        MainView.findViewById(R.id.v_lis).setOnClickListener(v -> {
            ctx.onUrlClick(mobile_agreement);
        });

        ((TextView) MainView.findViewById(R.id.chk_order_lis)).setText(Html.fromHtml("<html>Я прочитал <font color=\"#0081FF\"><u>условия оказания услуг</u></font> и согласен с ними.</html>"));

        MainView.findViewById(R.id.v_order_lis).setOnClickListener(v -> {
            ctx.onUrlClick(order_agreement);
        });

        TextView txtHistory = MainView.findViewById(R.id.txt_history);
        txtHistory.setPaintFlags(txtHistory.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtHistory.setOnClickListener(v -> {
            ((PayFragment) frag).transactions();
        });

        // frag must be a PayFragment whose CurAccount and CurPeriod are already set, because both
        // are dereferenced below without null checks.
        Account account = ((PayFragment) frag).CurAccount;
        ChPeriod period = ((PayFragment) frag).CurPeriod;

        ((TextView) MainView.findViewById(R.id.txt_charge)).setText("Начислено за " + period.periodName);
        ((TextView) MainView.findViewById(R.id.txt_charge_sum)).setText(TextHandler.MoneyToString(period.monthAmount));

        // A zero or positive Saldo shows the balance label in black. A negative Saldo shows the
        // debt label in red.
        if (account.Saldo >= 0.0) {
            ((TextView) MainView.findViewById(R.id.txt_balance)).setText("Баланс ЛС");
            ((TextView) MainView.findViewById(R.id.txt_balance_sum)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.black));
        } else {
            ((TextView) MainView.findViewById(R.id.txt_balance)).setText("Задолженность по ЛС");
            ((TextView) MainView.findViewById(R.id.txt_balance_sum)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.red));
        }
        ((TextView) MainView.findViewById(R.id.txt_balance_sum)).setText(TextHandler.MoneyToString(account.Saldo));

        ((TextView) MainView.findViewById(R.id.edt_to_pay)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty or unparseable entry, such as "12,5" with a comma, sets paySum to 0,
                // which hides the pay buttons.
                try {
                    ((PayFragment) frag).paySum = Double.parseDouble(s.toString());
                } catch (NumberFormatException e) {
                    ((PayFragment) frag).paySum = 0;
                }

                validation();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // When the account is in debt, the amount is prefilled with the debt. For example, a Saldo
        // of -1234.5 gives toPay 1234.5, shown as "1234.50" with the comma replaced by a dot so
        // the watcher can parse it.
        if (account.Saldo < 0.0) {

            double toPay = 0.0;

            toPay += -1 * account.Saldo;

            if (toPay < 0.0)
                toPay = 0.0;

            ((TextView) MainView.findViewById(R.id.edt_to_pay)).setText(String.format(Locale.getDefault(), "%.2f", toPay).replace(",","."));
        }

        // Runs after the debt prefill, so a fixed amount replaces it; a negative fixAmount is
        // clamped to 0.
        if(((PayFragment) frag).isFixAmount) {
            double toPay = 0.0;

            toPay += ((PayFragment) frag).fixAmount;

            if (toPay < 0.0)
                toPay = 0.0;

            ((TextView) MainView.findViewById(R.id.edt_to_pay)).setText(String.format(Locale.getDefault(), "%.2f", toPay).replace(",","."));

            // Keeps the amount field disabled whenever hideChooseCard restores the form, including
            // the call at the end of Binding.
            toPayEnabledDef=false;
        }

        // A non-empty payReason replaces the balance label and clears the three other balance and
        // charge texts.
        if(((PayFragment) frag).payReason!=null && !((PayFragment) frag).payReason.equals("")){
            ((TextView) MainView.findViewById(R.id.txt_balance)).setText(((PayFragment) frag).payReason);
            ((TextView) MainView.findViewById(R.id.txt_balance_sum)).setText("");
            ((TextView) MainView.findViewById(R.id.txt_charge)).setText("");
            ((TextView) MainView.findViewById(R.id.txt_charge_sum)).setText("");
        }

        ((CheckedTextView) MainView.findViewById(R.id.chk_ins)).setChecked(((PayFragment) frag).Insurence.Value.equals("1"));

        MainView.findViewById(R.id.btn_card).setOnClickListener(v -> {
            btnPayClick();
        });

        MainView.findViewById(R.id.btn_gp).setOnClickListener(v -> ((PayFragment) frag).payClick("gp", MainView.findViewById(R.id.gp_load), MainView.findViewById(R.id.btn_gp)));

        // When jsonParams fails to parse, the exception is printed and the autopayment and
        // quick-pay boxes keep their current state.
        try {
            JSONObject jObject = new JSONObject(account.jsonParams);
            ((CheckedTextView) MainView.findViewById(R.id.chk_auto)).setChecked(jObject.optBoolean("AutopaymentOn"));
            ((CheckedTextView) MainView.findViewById(R.id.chk_quick)).setChecked(jObject.optBoolean("RebillOn"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (account.parent == null || account.parent.equals(""))
            MainView.findViewById(R.id.chk_ins).setVisibility(View.VISIBLE);
        else
            MainView.findViewById(R.id.chk_ins).setVisibility(View.GONE);

        try{

            // Looks up the stored extra info for this account. When its is_mosoblerc flag is set,
            // an external page opens and this screen closes. Any exception in the lookup is
            // swallowed and the form stays open.
            AccountOtherInfo oi = (AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ", new String[]{account.accountId});

            if(oi != null){
                if(oi.is_mosoblerc){
                    ctx.onUrlClick("https://pay.vbrr.ru/mes/mos_obl_eirc/register.html");
                    closeFrag();
                }
            }

        } catch (Exception ignore){}

        // Ends with the card picker closed and the insurance, quick-pay, autopayment, info and
        // order-terms views hidden, whatever the earlier steps set.
        hideChooseCard();
        MainView.findViewById(R.id.chk_ins).setVisibility(View.GONE);
        MainView.findViewById(R.id.chk_quick).setVisibility(View.GONE);
        MainView.findViewById(R.id.chk_auto).setVisibility(View.GONE);
        MainView.findViewById(R.id.img_auto_info).setVisibility(View.GONE);
        MainView.findViewById(R.id.chk_order_lis).setVisibility(View.GONE);
        MainView.findViewById(R.id.v_order_lis).setVisibility(View.GONE);
    }

    /**
     * Sets whether the amount field is editable after the card picker closes. It becomes false
     * once a fixed amount applies.
     */
    boolean toPayEnabledDef = true;

    /**
     * The Sber button shows only when the caller's flag is true and the SDK reports it is ready
     * for this context; otherwise it is hidden. A click requires the service terms box to be
     * checked, then hands "sber" and the loader view to the data layer's prepare.
     */
    void showSberButton(boolean isReadyForSPay) {
            if(isReadyForSPay && SPaySdkApp.Companion.getInstance().isReadyForSPaySdk(ctx)) {
                MainView.findViewById(R.id.sber).setVisibility(View.VISIBLE);
                MainView.findViewById(R.id.sber).setOnClickListener(v -> {

                    if (!((CheckedTextView) MainView.findViewById(R.id.chk_lis)).isChecked()) {
                        Toast.makeText(ctx, "Для продолжения оплаты необходимо согласиться с условиями сервиса", Toast.LENGTH_SHORT).show();
                        needFill(MainView.findViewById(R.id.chk_lis));
                        return;
                    }
                    ((PayData) ((PayFragment) frag).IODataLayer).prepare("sber", MainView.findViewById(R.id.gp_load), v);
                });
            } else {
                MainView.findViewById(R.id.sber).setVisibility(View.GONE);
            }
    }

    /**
     * Refuses to pay until the service terms are accepted, showing a toast and marking the
     * checkbox with needFill. A checked quick-pay box sends "choose_card" to payClick instead of
     * "card".
     */
    private void btnPayClick() {
        if (!((CheckedTextView) MainView.findViewById(R.id.chk_lis)).isChecked()) {
            Toast.makeText(ctx, "Для продолжения оплаты необходимо согласиться с условиями сервиса", Toast.LENGTH_SHORT).show();
            needFill(MainView.findViewById(R.id.chk_lis));
            return;
        }
        if (!((CheckedTextView) MainView.findViewById(R.id.chk_quick)).isChecked())
            ((PayFragment) frag).payClick("card", MainView.findViewById(R.id.card_load), MainView.findViewById(R.id.btn_card));
        else
            ((PayFragment) frag).payClick("choose_card", MainView.findViewById(R.id.card_load), MainView.findViewById(R.id.btn_card));
    }

    /**
     * Shows the lay_btns layout only when paySum is above 0 and, while the order-terms box is
     * visible, that box is checked. Otherwise it uses INVISIBLE, which keeps the layout's space.
     * For example, paySum 250.0 with the order terms hidden shows the buttons.
     */
    void validation() {

        ((CheckedTextView) MainView.findViewById(R.id.chk_lis)).isChecked();
        boolean sumOk = ((PayFragment) frag).paySum > 0.0;

        // The order terms must be accepted when they are shown
        if (MainView.findViewById(R.id.chk_order_lis).getVisibility() == View.VISIBLE
                && !((CheckedTextView) MainView.findViewById(R.id.chk_order_lis)).isChecked())
            sumOk = false;

        if (sumOk)
            MainView.findViewById(R.id.lay_btns).setVisibility(View.VISIBLE);
        else
            MainView.findViewById(R.id.lay_btns).setVisibility(View.INVISIBLE);
    }

    /**
     * Hides both the Google Pay button and its containing layout.
     */
    void showGP() {

        MainView.findViewById(R.id.btn_gp).setVisibility(View.GONE);
        MainView.findViewById(R.id.lay_btn_gp).setVisibility(View.GONE);
    }

    /**
     * Locks the amount field and replaces the buttons and terms block with the picker. It then
     * rebuilds the card list. Pay closes the picker and pays with "card"; back only closes it.
     */
    void showChooseCard() {
        MainView.findViewById(R.id.edt_to_pay).setEnabled(false);
        MainView.findViewById(R.id.lay_btns).setVisibility(View.GONE);
        MainView.findViewById(R.id.lay_chk_txt).setVisibility(View.GONE);
        MainView.findViewById(R.id.lay_choose_card).setVisibility(View.VISIBLE);
        refreashCards();
        MainView.findViewById(R.id.btn_pay_choose).setOnClickListener(v -> {
            hideChooseCard();
            ((PayFragment) frag).payClick("card", MainView.findViewById(R.id.card_load), MainView.findViewById(R.id.btn_card));
        });
        MainView.findViewById(R.id.btn_back_choose).setOnClickListener(v -> {
            hideChooseCard();
        });
    }

    /**
     * Restores the field's default editability. It calls validation to recompute the buttons'
     * visibility, because showChooseCard set lay_btns to GONE.
     */
    void hideChooseCard() {
        MainView.findViewById(R.id.edt_to_pay).setEnabled(toPayEnabledDef);
        validation();
        MainView.findViewById(R.id.lay_chk_txt).setVisibility(View.VISIBLE);
        MainView.findViewById(R.id.lay_choose_card).setVisibility(View.GONE);
    }

    /**
     * Clears the container and inflates one row per entry in the fragment's RebillCards. An icon
     * is set only when getCardIconRes returns something other than Integer.MAX_VALUE. Only the
     * default card shows its marker, and INVISIBLE keeps the rows aligned. A tap on a row calls
     * chooseCard and a tap on the delete icon calls delCard, each with that card's RebillId and
     * the row's own load view.
     */
    public void refreashCards() {
        LinearLayout lay = (LinearLayout) MainView.findViewById(R.id.lay_cards);
        lay.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        for (RebillCard card : (((PayFragment) frag).RebillCards)
        ) {
            final View view = inflater.inflate(R.layout.card, lay, false);
            ((TextView) view.findViewById(R.id.card_pan)).setText(card.CardPan);
            if (CardsHandler.getCardIconRes(card.CardPan) != Integer.MAX_VALUE)
                ((ImageView) view.findViewById(R.id.card_img)).setImageResource(CardsHandler.getCardIconRes(card.CardPan));

            if (card.Default)
                view.findViewById(R.id.choose).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.choose).setVisibility(View.INVISIBLE);

            view.setOnClickListener(v -> ((PayFragment) frag).chooseCard(card.RebillId, view.findViewById(R.id.load)));

            view.findViewById(R.id.del_img).setOnClickListener(v -> ((PayFragment) frag).delCard(card.RebillId, view.findViewById(R.id.load)));

            lay.addView(view);
        }
    }
}
