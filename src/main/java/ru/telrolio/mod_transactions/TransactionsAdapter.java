/*
 * Turns a list of TransactionItem into rows and inflates a new row on every getView call, because
 * the recycled view is ignored. A row shows a month header when its month differs from the
 * previous item's, then the date, a label chosen by type ("0" for a charge, "1" for a payment) and
 * a signed amount. A charge tap calls openCharge when the context implements ChargeDlgListener. A
 * payment tap calls onUrlClick when the context is an ActivitySubjectArea. Building the last row
 * calls TransactionsActivity.LoadUp, so the context must be a TransactionsActivity and an
 * ActivityBase.
 */
package ru.telrolio.mod_transactions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.ViewModel.ActivityBase;
import ru.telrolio.jkh_lib.Listeners.ChargeDlgListener;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;

public class TransactionsAdapter extends BaseAdapter {
    protected Context ctx;
    protected LayoutInflater lInflater;
    protected ArrayList<TransactionItem> TransactionsArray;

    /**
     * The adapter keeps a reference to the caller's list, not a copy, so changes to it show after
     * notifyDataSetChanged.
     */
    public TransactionsAdapter(Context context, ArrayList<TransactionItem> t) {
        ctx = context;
        TransactionsArray = t;
        lInflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return TransactionsArray.size();
    }

    @Override
    public Object getItem(int i) {
        return TransactionsArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id, so ids are not stable when items are inserted or
        // removed.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        View v = lInflater.inflate(R.layout.transactionitem, viewGroup, false);
        final TransactionItem t = (TransactionItem) getItem(i);
        // The first row always starts a month. Later rows compare yyyyMM strings, so two items in
        // the same calendar month give equal strings and the second gets no header. If either date
        // is null, there is no header.
        boolean isNewMonth = true;

        if (i > 0) {
            TransactionItem t_prev = (TransactionItem) getItem(i - 1);
            if(t != null && t.date != null && t_prev != null && t_prev.date != null) {
                SimpleDateFormat f = new SimpleDateFormat("yyyyMM", Locale.getDefault());

                if (!f.format(t.date).equals(f.format(t_prev.date))) {
                    isNewMonth = true;
                } else {
                    isNewMonth = false;
                }
            } else {
                isNewMonth = false;
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        SimpleDateFormat sdf_month = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());

        try {

            if(isNewMonth) {
                v.findViewById(R.id.txt_month).setVisibility(View.VISIBLE);

                String month = sdf_month.format(t.date);

                ((TextView)v.findViewById(R.id.txt_month)).setText(TextHandler.Capitalize(month));

            } else {
                v.findViewById(R.id.txt_month).setVisibility(View.GONE);
            }

            ((TextView)v.findViewById(R.id.paymentDate)).setText(sdf.format(t.date));

            // Items that are not pending are drawn at half opacity, and pending ones at full
            // opacity.
            if(!t.pending)
                v.setAlpha(0.5f);
            else
                v.setAlpha(1.0f);

            String type = "Выполнен платеж";
            // A null type, date or amount throws a NullPointerException here or further down. The
            // catch below stops filling, and the row is still returned half filled.
            if(t.type.equals("0"))
                type = "Начислено";

            String name = "ЖКУ";
            if(t.reason != null && !t.reason.equals(""))
                name = t.reason;

            ((TextView)v.findViewById(R.id.name)).setText(type + " за " + name);

            if(t.type.equals("0")) {
                ((TextView) v.findViewById(R.id.paymentAmount)).setText("-"+ctx.getString(R.string.price_rub, TextHandler.MoneyToString(t.amount)));
                ((TextView) v.findViewById(R.id.paymentAmount)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.black));
                v.findViewById(R.id.img_paytype).setBackgroundResource(R.drawable.tran_charge_bkg);
                ((ImageView) v.findViewById(R.id.img_paytype)).setImageResource(R.drawable.ic_trans_charge);

                // A negative charge is a recalculation. For example, -150.0 is shown with a plus
                // sign as 150.0, in the payment colour and with the recalculation label.
                if(t.amount < 0d) {
                    ((TextView) v.findViewById(R.id.paymentAmount)).setText("+" + ctx.getString(R.string.price_rub, TextHandler.MoneyToString(t.amount * -1d)));
                    ((TextView) v.findViewById(R.id.paymentAmount)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.blue_nms));
                    ((TextView) v.findViewById(R.id.name)).setText("Перерасчет за " + name);
                }

                // The charge's month is passed to openCharge as a yyyyMM string together with its
                // accountId.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(ctx instanceof ChargeDlgListener) {
                            SimpleDateFormat f = new SimpleDateFormat("yyyyMM", Locale.getDefault());
                            ((ChargeDlgListener)ctx).openCharge(f.format(t.date), t.accountId);
                        }
                    }
                });
            }

            if(t.type.equals("1")) {
                ((TextView) v.findViewById(R.id.paymentAmount)).setText("+"+ctx.getString(R.string.price_rub, TextHandler.MoneyToString(t.amount)));
                ((TextView) v.findViewById(R.id.paymentAmount)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.blue_nms));
                v.findViewById(R.id.img_paytype).setBackgroundResource(R.drawable.tran_pay_bkg);
                ((ImageView) v.findViewById(R.id.img_paytype)).setImageResource(R.drawable.ic_trans_pay);

                // A failed payment shows its amount with no sign, in red, with the failure label
                // and icons. Any failMessage is put on a line above the date.
                if(t.fail) {
                    ((TextView) v.findViewById(R.id.paymentAmount)).setText(ctx.getString(R.string.price_rub, TextHandler.MoneyToString(t.amount)));
                    ((TextView) v.findViewById(R.id.paymentAmount)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.red));
                    ((TextView) v.findViewById(R.id.name)).setText("Платеж за " + name + " не выполнен");
                    v.findViewById(R.id.img_paytype).setBackgroundResource(R.drawable.tran_nopay_bkg);
                    ((ImageView) v.findViewById(R.id.img_paytype)).setImageResource(R.drawable.ic_trans_nopay);
                    if(t.failMessage != null && !t.failMessage.equals("")) {
                        TextView desc = (TextView) v.findViewById(R.id.paymentDate);
                        desc.setText(t.failMessage + "\n" + desc.getText());
                    }
                }

                // A tap on a payment hands its url to the activity's onUrlClick.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(ctx instanceof ActivitySubjectArea) {
                            ((ActivitySubjectArea)ctx).onUrlClick(t.url);
                        }
                    }
                });
            }

        } catch (NullPointerException e) {
            // Filling stops at the first null field, but the fonts are still applied and the row
            // is still returned.
            e.printStackTrace();
        }

        // This runs each time the last row is built, so LoadUp can be called more than once for
        // the same last item.
        if(i == TransactionsArray.size()-1) {
            ((TransactionsActivity)ctx).LoadUp(v.findViewById(R.id.load));
        }

        ((ActivityBase)ctx).setFonts(v);
        return v;
    }
}
