/*
 * Builds a list of the signed-in user's accounts with the current one highlighted, for use inside
 * a BottomDialog. onCreateView first runs getData, which loads accounts from the local store and
 * picks as current the first one whose accountId equals LocalDataManager.accountId. The header and
 * the rows are then built from that state. Each row shows the account number with any stored
 * description, the balance coloured by sign, an alternating icon and a closed mark for inactive
 * accounts. Tapping a row passes the account to the host activity when it implements
 * AccsDlgListener and the account may be opened.
 */
package ru.telrolio.asb.Accs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.SingleView.BottomDialog;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.core_lib.ViewModel.ActivityBase;
import ru.telrolio.jkh_lib.Listeners.AccsDlgListener;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class AccountsList extends Fragment {

    /**
     * Holds the same instance that sits in Accounts, because setAccsView finds it with ==.
     */
    Account CurAcc = null;

    ArrayList<Account> Accounts = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.accounts_list, container, false);

        getData();

        setCurAccView(view);

        setAccsView(view, inflater);

        if(getActivity() != null && getActivity() instanceof ActivityBase)
            ((ActivityBase)getActivity()).setFonts(view);

        return view;
    }

    private void getData(){
        ArrayList<IdentityObject> accs = StoreBase.GetObjectList(Account.class, " user=? ",
                new String[]{ LocalDataManager.User });


        if(!accs.isEmpty()){

            for (IdentityObject acc : accs){
                Accounts.add((Account) acc);

                // Only the first match becomes current; later accounts with the same id are not
                // checked.
                if(CurAcc == null)
                    try{
                        // The last list element is the account just added in this pass.
                        if(Accounts.get(Accounts.size()-1).accountId != null && Accounts.get(Accounts.size()-1).accountId.equals(LocalDataManager.accountId))
                            CurAcc = (Account) acc;
                    }
                    catch (Exception e){
                        // If the comparison throws, that account becomes current.
                        CurAcc = (Account) acc;
                    }
            }

        }
    }

    private void setCurAccView(View view){

        // With no matching account the header views are left as inflated.
        if(CurAcc != null){
            ((TextView)view.findViewById(R.id.txt_acc)).setText("ЛС №" + CurAcc.PersonalAccount);
            ((TextView)view.findViewById(R.id.txt_addr)).setText(CurAcc.Address);
        }

        view.findViewById(R.id.img_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    private void setAccsView(View view, LayoutInflater inflater){

        // Toggles per row, so icons go green, blue, green and so on, starting with green.
        boolean color = true;

        for(Account a: Accounts) {

            // Inflated against the root for layout params but not attached; it is added to
            // lay_list at the end of the loop.
            View acc_view = inflater.inflate(R.layout.account, (ViewGroup) view, false);

            ((TextView)acc_view.findViewById(R.id.txt_acc)).setText("ЛС №" + a.PersonalAccount);
            ((TextView)acc_view.findViewById(R.id.txt_fio)).setText(a.FIO);
            ((TextView)acc_view.findViewById(R.id.txt_addr)).setText(a.Address);

            KeyValue Name = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", new String[]{a.accountId, AccountItemActivity.KEY_VAL_DESCR});

            if(Name != null && Name.Value != null && !Name.Value.equals("") && !Name.Value.equals("null"))
                ((TextView)acc_view.findViewById(R.id.txt_acc)).setText("ЛС №" + a.PersonalAccount + " - " + Name.Value);

            // A zero balance counts as non-negative and is shown in blue.
            if(a.Saldo>=0)
                ((TextView)acc_view.findViewById(R.id.txt_saldo)).setTextColor(ColorHandler.getColorByRes(getActivity(), R.color.blue));
            else
                ((TextView)acc_view.findViewById(R.id.txt_saldo)).setTextColor(ColorHandler.getColorByRes(getActivity(), R.color.red));

            ((TextView)acc_view.findViewById(R.id.txt_saldo)).setText(TextHandler.MoneyToString(a.Saldo));

            if(a == CurAcc)
                acc_view.setBackgroundResource(R.drawable.bkgr_tr_blue_r10);

            if(color)
                ((ImageView)acc_view.findViewById(R.id.img_acc)).setImageResource(R.drawable.ic_pay_green);
            else
                ((ImageView)acc_view.findViewById(R.id.img_acc)).setImageResource(R.drawable.ic_pay_blue);

            color = !color;

            if(!a.active)
                acc_view.findViewById(R.id.txt_close).setVisibility(View.VISIBLE);
            else
                acc_view.findViewById(R.id.txt_close).setVisibility(View.GONE);

            // Missing or unparsable jsonParams leave this false; jsonParams of
            // {"openIfNotActiv":true} lets an inactive account still be chosen.
            boolean openIfNotActive = false;
            try{
                JSONObject params = new JSONObject(a.jsonParams);
                openIfNotActive = params.optBoolean("openIfNotActiv", false);
            }
            catch (Exception e){}

            // Copied into an effectively final local so the click listener below can capture it.
            boolean finalOpenIfNotActive = openIfNotActive;

            acc_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored when the host is not an AccsDlgListener, or when the
                    // account is inactive and lacks that flag.
                    if(getActivity() instanceof AccsDlgListener && (a.active || finalOpenIfNotActive) ) {
                        ((AccsDlgListener)getActivity()).AccsDlgSelect(a);
                    }
                }
            });

            ((LinearLayout)view.findViewById(R.id.lay_list)).addView(acc_view);
        }
    }

    void close(){
        Fragment parent = getParentFragment();
        // Outside a BottomDialog parent, close does nothing.
        if(parent instanceof BottomDialog){
            ((BottomDialog)parent).dismiss();
        }
    }


}
