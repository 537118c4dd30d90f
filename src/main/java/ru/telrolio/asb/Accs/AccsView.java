/*
 * Builds the accounts screen for the hosting AccountsActivity. It sets up a back button, a title
 * and a plus icon, then adds one inflated row per entry in the activity's Accounts list. Taps on
 * the plus icon, a row or a row's delete icon are all passed back to the activity, so this class
 * keeps no account state of its own. Binding can be run again to refresh, because it empties
 * lay_list before adding rows.
 */
package ru.telrolio.asb.Accs;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.telrolio.asb.R;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;

public class AccsView extends BaseViewLayer {
    protected AccsView(ActivitySubjectArea context) {
        super(context);
    }

    /**
     * Fills the action bar; the plus icon goes centred into the lay_right slot and forwards taps
     * to plusClick.
     */
    void setTop(){
        setBackBtn(true);
        SetTitle("Лицевые счета");
        ImageView plus = new ImageView(ctx);
        plus.setImageResource(R.drawable.ic_plus);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AccountsActivity)ctx).plusClick();
            }
        });
        setActionBarBtnView(plus, Gravity.CENTER,R.id.lay_right);
    }
    void Binding(){

        ((LinearLayout)MainView.findViewById(R.id.lay_list)).removeAllViews();
        // Rows are added in the order of the activity's list, after the container was emptied
        // above.
        for(Account a : ((AccountsActivity)ctx).Accounts){
            // MainView is passed as parent only for layout parameters (attachToRoot is false); the
            // row is attached to lay_list explicitly at the end of the loop.
            View view = LayoutInflater.from(ctx).inflate(R.layout.account_item,(ViewGroup)MainView,false);
            ((TextView)view.findViewById(R.id.txt_acc)).setText("ЛС №" + a.PersonalAccount);
            ((TextView)view.findViewById(R.id.txt_fio)).setText(a.FIO);
            ((TextView)view.findViewById(R.id.txt_addr)).setText(a.Address);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AccountsActivity)ctx).AccClick(a);
                }
            });
            // The row's own load view is handed over with the account, so progress for a delete
            // can be shown on that row.
            view.findViewById(R.id.img_del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AccountsActivity)ctx).DelClick(a,view.findViewById(R.id.load));
                }
            });
            // An empty description keeps the plain label; otherwise it is appended, e.g. account
            // 123 with description "Home" shows "ЛС №123 - Home".
            String desc = ((AccountsActivity)ctx).getDescription(a.accountId);
            if(!desc.equals("")){
                ((TextView)view.findViewById(R.id.txt_acc)).setText("ЛС №" + a.PersonalAccount + " - " + desc);
            }
            // The closed marker is shown only for inactive accounts and hidden otherwise.
            if(!a.active){
                view.findViewById(R.id.txt_close).setVisibility(View.VISIBLE);
            }else{
                view.findViewById(R.id.txt_close).setVisibility(View.GONE);
            }

            // Fonts are applied after all texts are set and before the row is added.
            ctx.setFonts(view);

            ((LinearLayout)MainView.findViewById(R.id.lay_list)).addView(view);
        }
    }
}
