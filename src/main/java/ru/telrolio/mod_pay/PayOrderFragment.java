/*
 * Sets up the shared payment screen for paying one order. After the base view is built, it hides
 * the balance and charge rows and locks the amount field. It fills that field from the orderSum
 * argument and shows the order-terms checkbox. The two overrides add order data to requests that
 * the base class builds: a forPayOrder flag for the payment purpose, and the orderId as demandId
 * for the commission request.
 */
package ru.telrolio.mod_pay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import ru.telrolio.core_lib.Store.JsonStore;

public class PayOrderFragment extends PayFragment {

    String orderId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.txt_balance).setVisibility(View.GONE);
        view.findViewById(R.id.txt_charge).setVisibility(View.GONE);
        view.findViewById(R.id.txt_balance_sum).setVisibility(View.GONE);
        view.findViewById(R.id.txt_charge_sum).setVisibility(View.GONE);
        view.findViewById(R.id.txt_history).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.edt_to_pay).setEnabled(false);


        Double orderPrice = 0.0;
        // Достаём аргументы фрагмента
        Bundle arguments = getArguments();
        // Without arguments, orderId stays null and the amount shows 0.00. A comma from the locale
        // is replaced with a dot, so 1500.0 is shown as 1500.00 and can still be parsed as a
        // double.
        if (arguments != null) {
            orderId = arguments.getString("orderId");
            orderPrice = arguments.getDouble("orderSum", 0.0);
        }

        ((TextView) view.findViewById(R.id.edt_to_pay)).setText(String.format(Locale.getDefault(), "%.2f", orderPrice).replace(",","."));
        view.findViewById(R.id.chk_order_lis).setVisibility(View.VISIBLE);
        view.findViewById(R.id.v_order_lis).setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    void getPayPurposeParams(JsonStore store) {
        store.AddBoolParam("forPayOrder", "true");
    }

    @Override
    void getComissParams(JsonStore store) {
        store.AddParams("demandId", orderId);
    }
}
