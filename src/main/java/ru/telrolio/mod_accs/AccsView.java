/*
 * Builds the account list screen on top of AccountsActivity. setTop adds a back button, a title
 * and a plus button that calls plusClick. Binding redraws one account_item row for each entry of
 * the activity's Accounts list. Every row sends a click to AccClick and a delete tap to DelClick.
 * The ctx casts require the owning activity to be an AccountsActivity.
 */
package ru.telrolio.mod_accs;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;

public class AccsView extends BaseViewLayer {
    protected AccsView(ActivitySubjectArea ctx) {
        super(ctx);
    }

    void setTop(){
        setBackBtn(true);
        SetTitle("Лицевые счета");

        ImageView btn = new ImageView(this.ctx);
        btn.setImageResource(R.drawable.ic_plus);
        btn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                ((AccountsActivity)ctx).plusClick();
            }
        });

        setActionBarBtnView(btn, Gravity.CENTER, R.id.lay_right);
    }

    /**
     * Clearing first lets Binding be called again after a list change, such as a successful
     * delete, without duplicating rows.
     */
    void Binding(){
        ((LinearLayout)MainView_2.findViewById(R.id.lay_list)).removeAllViews();
        for(Account account: ((AccountsActivity)ctx).Accounts){
            final View view = LayoutInflater.from(ctx).inflate(R.layout.account_item, (ViewGroup)MainView_2, false);
            ((TextView)view.findViewById(R.id.txt_acc)).setText("ЛС №"+account.PersonalAccount);
            ((TextView)view.findViewById(R.id.txt_fio)).setText(account.FIO);
            ((TextView)view.findViewById(R.id.txt_addr)).setText(account.Address);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    ((AccountsActivity)ctx).AccClick(account);
                }
            });

            // The row's own load view is passed along, so progress for a delete is tied to the row
            // being removed.
            view.findViewById(R.id.img_del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    ((AccountsActivity)ctx).DelClick(account, view.findViewById(R.id.load));
                }
            });

            // A non-empty description is appended after " - " to the account label, the same
            // format AccountsList uses.
            String descr = ((AccountsActivity)ctx).getDescription(account.accountId);
            if (!descr.equals(""))
                ((TextView)view.findViewById(R.id.txt_acc)).setText("ЛС №"+account.PersonalAccount + " - " + descr);

            // Inactive accounts show the txt_close marker; active ones hide it completely.
            if (!account.active) view.findViewById(R.id.txt_close).setVisibility(View.VISIBLE);
            else view.findViewById(R.id.txt_close).setVisibility(View.GONE);

            ctx.setFonts(view);

            ((LinearLayout)MainView_2.findViewById(R.id.lay_list)).addView(view);
        }
    }
}
