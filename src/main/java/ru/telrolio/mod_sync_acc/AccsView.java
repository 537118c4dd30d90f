/*
 * Builds the account list from the owning AccsFragment's Accounts, one inflated row per account,
 * and lets the user expand a row to reveal its charge and pay buttons. Binding rebuilds every row
 * from scratch and stores each Account as its row's tag. changeOpened and getViewByAcc find rows
 * by that tag, so they only work after Binding has run. fillAcc reads the newest charge period for
 * the account from the local store to fill the period, charge and balance text. Taps on a row or
 * its buttons go to the fragment's openTransactions, openCharges and openPay.
 */
package ru.telrolio.mod_sync_acc;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.ChPeriod;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;

public class AccsView extends BaseViewLayerFragment {

    /**
     * Binding matches each account against this with equals, and shows the buttons expanded on
     * every row that matches.
     */
    Account openedAcc;

    protected AccsView(ActivitySubjectArea ctx, Fragment frag, View container) {
        super(ctx, frag, container);
    }

    View getLoad() {
        return MainView.findViewById(R.id.load);
    }

    void Binding() {

        LinearLayout Items = MainView.findViewById(R.id.lay_list);

        // Clearing first means repeated calls replace the rows instead of appending a second copy
        // of each one.
        Items.removeAllViews();

        // alternates the account icon colour between rows
        int turn = 1;

        for(Account a : ((AccsFragment)this.frag).Accounts) {

            // The row is inflated with attachToRoot false because it is added to Items explicitly
            // once it has been filled.
            View accView = ctx.getLayoutInflater().inflate(R.layout.account_sync, Items, false);

            ((TextView)accView.findViewById(R.id.txt_acc)).setText(a.Description);

            fillAcc(a, accView);

            // turn starts at 1, so rows 0, 2 and 4 get the green icon and rows 1, 3 and 5 get the
            // blue one.
            if(turn != 0)
                ((ImageView)accView.findViewById(R.id.img_acc)).setImageResource(R.drawable.ic_pay_green);
            else
                ((ImageView)accView.findViewById(R.id.img_acc)).setImageResource(R.drawable.ic_pay_blue);

            turn ^= 1;

            if(openedAcc != null && openedAcc.equals(a)) {
                accView.findViewById(R.id.btn_charge).setVisibility(View.VISIBLE);
                accView.findViewById(R.id.btn_pay).setVisibility(View.VISIBLE);
            } else {
                accView.findViewById(R.id.btn_charge).setVisibility(View.GONE);
                accView.findViewById(R.id.btn_pay).setVisibility(View.GONE);
            }

            accView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The choice is made from the buttons' visibility at tap time, so it also sees
                    // rows expanded later by changeOpened: a tap on an expanded row opens its
                    // transactions, and a tap on any other row expands it instead.
                    if(accView.findViewById(R.id.btn_charge).getVisibility() == View.VISIBLE)
                        ((AccsFragment)frag).openTransactions(a);
                    else
                        changeOpened(a);
                }
            });

            accView.findViewById(R.id.btn_charge).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AccsFragment)frag).openCharges(a);
                }
            });

            accView.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AccsFragment)frag).openPay(a);
                }
            });

            // Any failure to parse jsonParams is only logged, and the pay button then keeps its
            // layout text.
            try {
                JSONObject params = new JSONObject(a.jsonParams);
                if(params.optBoolean("AutopaymentOn")) {
                    ((TextView)accView.findViewById(R.id.btn_pay)).setText(getSpanText(ctx.getString(R.string.pay_auto)));
                } else {
                    ((TextView)accView.findViewById(R.id.btn_pay)).setText(R.string.pay);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(!a.active)
                accView.findViewById(R.id.txt_close).setVisibility(View.VISIBLE);
            else
                accView.findViewById(R.id.txt_close).setVisibility(View.GONE);

            // The Account tag is the key that changeOpened and getViewByAcc compare against, so
            // every row must get one.
            accView.setTag(a);

            ctx.setFonts(accView);

            Items.addView(accView);

        }

        // With no accounts, the whole view is hidden instead of showing an empty list.
        if(((AccsFragment)frag).Accounts.size() > 0)
            MainView.setVisibility(View.VISIBLE);
        else
            MainView.setVisibility(View.GONE);

    }

    /**
     * Shows the buttons on every row whose tag equals a and hides them on all other rows. The rows
     * come from Binding and each one has a non-null tag, so getTag().equals does not throw.
     */
    void changeOpened(Account a) {
        LinearLayout Items = MainView.findViewById(R.id.lay_list);

        for(int i = 0; i < Items.getChildCount(); i++) {
            if(Items.getChildAt(i).getTag().equals(a)) {
                Items.getChildAt(i).findViewById(R.id.btn_charge).setVisibility(View.VISIBLE);
                Items.getChildAt(i).findViewById(R.id.btn_pay).setVisibility(View.VISIBLE);
            } else {
                Items.getChildAt(i).findViewById(R.id.btn_charge).setVisibility(View.GONE);
                Items.getChildAt(i).findViewById(R.id.btn_pay).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the first row whose tag equals acc, or null if no row matches.
     */
    View getViewByAcc(Account acc) {
        LinearLayout Items = MainView.findViewById(R.id.lay_list);
        View result = null;

        for(int i = 0; i < Items.getChildCount(); i++) {
            if(Items.getChildAt(i).getTag().equals(acc))
                return Items.getChildAt(i);
        }

        return result;
    }

    void fillAcc(Account a, View v) {
        // Rows are ordered by periodId descending, so the highest period comes first. If nothing
        // is found, the period and charge fields keep their layout text.
        ChPeriod ch = (ChPeriod)StoreBase.GetObject(ChPeriod.class, " accountId = ? order by periodId desc ", new String[]{a.accountId});
        if(ch != null) {
            ((TextView)v.findViewById(R.id.txt_period)).setText("Начислено за " + ch.periodName);
            ((TextView)v.findViewById(R.id.txt_charge)).setText(TextHandler.MoneyToString(ch.monthAmount));
        }

        // Zero and positive balances are blue and negative ones are red. For example, 0.0 is blue
        // and -12.5 is red.
        if(a.Saldo >= 0d)
            ((TextView)v.findViewById(R.id.txt_saldo)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.blue));
        else
            ((TextView)v.findViewById(R.id.txt_saldo)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.red));

        ((TextView)v.findViewById(R.id.txt_saldo)).setText(TextHandler.MoneyToString(a.Saldo));
    }
}
