/*
 * Renders the sorted charge list as rows, each showing a service name or a dash-prefixed tariff
 * name, the volume with its unit, and the amount. Type headers, divider lines and subtotals are
 * switched on by comparing a row with its neighbours. The list must already be ordered by penalty
 * flag and then type, as ChargeData sorts it, because headers and subtotals appear only where
 * adjacent rows differ. getMidItog and isPeny rescan the whole list for every row drawn.
 */
package ru.telrolio.mod_charge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.ViewModel.ActivityBase;

public class ChargeAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Charge> Charges;

    public ChargeAdapter(Context context, ArrayList<Charge> currs) {
        ctx = context;
        Charges = currs;

        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void Refresh()
    {
    }

    @Override
    public int getCount() {
        return Charges.size();
    }

    @Override
    public Object getItem(int position) {
        return Charges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a fresh row, so the optional header, lines and subtotal below start
        // from the layout's own visibility and only need switching on.
        View view = lInflater.inflate(R.layout.charge_item, parent, false);
        // A position outside the list returns the bare inflated row.
        if(position >= 0 && position < Charges.size())
        {
            Charge charge = Charges.get(position);

            ((TextView) view.findViewById(R.id.txt_name)).setText(charge.is_root?charge.serviceName:"- " + charge.tarifName);

            String amount = charge.volumeTotal+"";
            ((TextView) view.findViewById(R.id.txt_count)).setText(amount+" "+charge.unitName);

            String price;
            if(charge.is_root) {
                price = TextHandler.MoneyToString(charge.accruedTotal);
            } else {
                price = TextHandler.MoneyToString(charge.accruedTotal);
            }
            ((TextView) view.findViewById(R.id.txt_amount)).setText(ctx.getString(R.string.price_rub, price));

            // The top divider is hidden on the first row and on each tariff row, so lines only
            // separate one service group from the next.
            if(position == 0 || !charge.is_root)
                view.findViewById(R.id.topline).setVisibility(View.INVISIBLE);
            // Tariff rows lose only their top padding, keeping left, right and bottom, so they sit
            // close under their service row.
            if(!charge.is_root){
                //for spacing, top 0 now
                ((TextView) view.findViewById(R.id.txt_name)).
                        setPadding(((TextView) view.findViewById(R.id.txt_name)).getPaddingLeft(), 0,
                                ((TextView) view.findViewById(R.id.txt_name)).getPaddingRight(),
                                ((TextView) view.findViewById(R.id.txt_name)).getPaddingBottom());
                ((TextView) view.findViewById(R.id.txt_count)).
                        setPadding(((TextView) view.findViewById(R.id.txt_count)).getPaddingLeft(), 0,
                                ((TextView) view.findViewById(R.id.txt_count)).getPaddingRight(),
                                ((TextView) view.findViewById(R.id.txt_count)).getPaddingBottom());
                ((TextView) view.findViewById(R.id.txt_amount)).
                        setPadding(((TextView) view.findViewById(R.id.txt_amount)).getPaddingLeft(), 0,
                                ((TextView) view.findViewById(R.id.txt_amount)).getPaddingRight(),
                                ((TextView) view.findViewById(R.id.txt_amount)).getPaddingBottom());
            }

            // A type header appears on the first row of each run of equal typeName; for types A,
            // A, B the headers show on rows 0 and 2. An empty type name gets no header.
            if(charge.typeName != null && !charge.typeName.equals(""))
                if(position == 0 || !charge.typeName.equals(Charges.get(position - 1).typeName)){
                    ((TextView)  view.findViewById(R.id.txt_type)).setText(charge.typeName);
                    view.findViewById(R.id.txt_type).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.midline).setVisibility(View.VISIBLE);
                }

            // Subtotals show only when at least one penalty row exists. Then the last row of each
            // isPeny run gets one, which is the row just before the first penalty row and the
            // final row.
            if(isPeny())
            if(position == Charges.size() - 1 || charge.isPeny != Charges.get(position + 1 ).isPeny){
                String nol = charge.isPeny?"неустойки":"ЖКУ";
                ((TextView)  view.findViewById(R.id.txt_mid_itog)).setText("Итого за " + nol +" " + getMidItog(charge));
                view.findViewById(R.id.txt_mid_itog).setVisibility(View.VISIBLE);
                view.findViewById(R.id.botline).setVisibility(View.VISIBLE);
            }

            ((ActivityBase) ctx).setFonts(view);
        }
        return view;
    }

    /**
     * Adds accruedTotal over service rows with the same isPeny as the given row and skips tariff
     * rows; for services of 100 and 50 with their tariffs, plus a penalty of 5, the two subtotals
     * are 150 and 5.
     */
    private String getMidItog(Charge charge){
        Double result = 0.;
        for (Charge charg : Charges
             ) {
            if (charg.isPeny == charge.isPeny && charg.is_root) {
                result += charg.accruedTotal;
            }
        }
        return ctx.getString(R.string.price_rub, TextHandler.MoneyToString(result));
    }

    private boolean isPeny(){
        for (Charge charge: Charges
             ) {
            if(charge.isPeny) return true;
        }
        return false;
    }

}
