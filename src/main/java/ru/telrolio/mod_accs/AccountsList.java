/*
 * Shows the signed-in user's accounts from local storage as a list, with the current account shown
 * at the top. onCreateView calls getData first because setCurAccView and setAccsView both read the
 * CurAcc and Accounts fields it fills. Tapping a row hands that account to the host activity when
 * the host implements AccsDlgListener and the account is active or its JSON parameters allow
 * opening. The arrow dismisses the parent fragment when that parent is a BottomDialog.
 */
package ru.telrolio.mod_accs;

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

public class AccountsList extends androidx.fragment.app.Fragment {

    /**
     * Set to the first loaded account whose accountId equals LocalDataManager.accountId. If none
     * match it stays null: the header keeps its layout text and no row is highlighted.
     */
    Account CurAcc = null;
    ArrayList<Account> Accounts = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.accounts_list, container, false);
        // Must run before the two view builders, because both read the lists it fills.
        getData();
        setCurAccView(view);
        setAccsView(view, inflater);

        if (getActivity() != null && getActivity() instanceof ActivityBase) ((ActivityBase)getActivity()).setFonts(view);

        return view;
    }

    private void getData(){
        String[] params = {LocalDataManager.User};
        // Only the current user's accounts are loaded, using a bound parameter for the user
        // column.
        ArrayList<IdentityObject> list = StoreBase.GetObjectList(Account.class, " user=? ", params);
        if (list.size() > 0){
            for (IdentityObject obj : list){
                Accounts.add((Account)obj);
                // The null check keeps the first match, so a later account with the same id does
                // not replace it.
                if(CurAcc == null) {
                    try {
                        // The element read here is the one just added, which is obj itself.
                        if (Accounts.get(Accounts.size() - 1).accountId != null && Accounts.get(Accounts.size() - 1).accountId.equals(LocalDataManager.accountId))
                            CurAcc = (Account) obj;
                    } catch (Exception e) {
                        // If the comparison throws, this account becomes current.
                        CurAcc = (Account)obj;
                    }
                }
            }
        }
    }

    private void setCurAccView(View view){
        if (CurAcc != null) {
            ((TextView) view.findViewById(R.id.txt_acc)).setText("ЛС №" + CurAcc.PersonalAccount);
            ((TextView) view.findViewById(R.id.txt_addr)).setText(CurAcc.Address);
        }

        view.findViewById(R.id.img_arrow).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    private void setAccsView(View view, LayoutInflater inflater){
        int val = 1;
        if (Accounts != null && Accounts.size() > 0){
            for (Account acc : Accounts){
                // The root view is passed only for layout parameters; with attachToRoot false, the
                // row is added to lay_list explicitly at the end of the loop.
                View accView = inflater.inflate(R.layout.account, (ViewGroup)view, false);
                ((TextView) accView.findViewById(R.id.txt_acc)).setText("ЛС №" + acc.PersonalAccount);
                ((TextView) accView.findViewById(R.id.txt_fio)).setText(acc.FIO);
                ((TextView) accView.findViewById(R.id.txt_addr)).setText(acc.Address);
                // An optional user description is stored as a KeyValue, keyed by the account id
                // and the description key type.
                KeyValue kv = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? " , new String[]{acc.accountId, AccountItemActivity.KEY_VAL_DESCR});
                // Null, empty or literal "null" values are ignored. Otherwise the description is
                // appended after " - " to the account label.
                if (kv != null && kv.Value != null && !kv.Value.equals("") && !kv.Value.equals("null"))
                    ((TextView) accView.findViewById(R.id.txt_acc)).setText("ЛС №" + acc.PersonalAccount + " - " + kv.Value);
                // Zero and positive balances are blue and negative ones red. A NaN balance fails
                // the >= test, so it gets red, and the check below replaces its text with the
                // no-data string.
                if (acc.Saldo >= 0)
                    ((TextView) accView.findViewById(R.id.txt_saldo)).setTextColor(ColorHandler.getColorByRes(getActivity(), R.color.blue));
                else
                    ((TextView) accView.findViewById(R.id.txt_saldo)).setTextColor(ColorHandler.getColorByRes(getActivity(), R.color.red));
                if (Double.isNaN(acc.Saldo))
                    ((TextView) accView.findViewById(R.id.txt_saldo)).setText("Нет данных");
                else
                    ((TextView) accView.findViewById(R.id.txt_saldo)).setText(TextHandler.MoneyToString(acc.Saldo));
                // This is an identity comparison. It matches because CurAcc is one of the same
                // objects held in Accounts.
                if (acc == CurAcc){
                    accView.setBackgroundResource(R.drawable.bkgr_tr_blue_r10);
                }
                // alternate icon colour between rows
                if (val == 1)
                    ((ImageView) accView.findViewById(R.id.img_acc)).setImageResource(R.drawable.ic_pay_green);
                else
                    ((ImageView) accView.findViewById(R.id.img_acc)).setImageResource(R.drawable.ic_pay_blue);

                // val cycles 1, 2, 1, 2, so rows 1, 3, 5 get the green icon and rows 2, 4 the blue
                // one.
                val++;
                if (val > 2) val = 1;

                // Inactive accounts show the txt_close marker; active ones hide it completely.
                if (!acc.active) accView.findViewById(R.id.txt_close).setVisibility(View.VISIBLE);
                else accView.findViewById(R.id.txt_close).setVisibility(View.GONE);

                boolean canOpen = false;
                // If jsonParams is missing or not valid JSON, the exception is swallowed and
                // canOpen stays false, so an inactive account cannot be opened.
                try {
                    canOpen = new JSONObject(acc.jsonParams).optBoolean("openIfNotActiv", false);
                } catch (Exception e){}

                // The lambda needs an effectively final copy, because canOpen is reassigned inside
                // the try.
                boolean finalCanOpen = canOpen;
                accView.setOnClickListener(v -> {
                    // The host and the account state are checked at click time. A tap on an
                    // inactive row without the flag, or in a host without the listener, does
                    // nothing.
                    if(getActivity() instanceof AccsDlgListener && (acc.active || finalCanOpen))
                        ((AccsDlgListener)getActivity()).AccsDlgSelect(acc);
                });

                ((LinearLayout)view.findViewById(R.id.lay_list)).addView(accView);
            }
        }
    }

    /**
     * When the parent is not a BottomDialog, nothing happens.
     */
    void close(){
        Fragment cur = getParentFragment();
        if (cur instanceof BottomDialog)
            ((BottomDialog)cur).dismiss();
    }
}
