/*
 * Shows the transactions of one account. The account comes from the "accountId" intent extra, or
 * from LocalDataManager.accountId when there is no extra. LoadDataLocal fills Transactions from
 * the local store once. Binding and Refresh first run checkType to filter them by type into
 * TransactionsVis, then let TransactionsView draw them. changeType changes the filter, and LoadUp
 * asks TransactionsData for items after the last one held. A charge tap opens a bottom dialog
 * whose fragment class is named by a string resource, and a pay request ends the activity with a
 * result for the caller.
 */
package ru.telrolio.mod_transactions;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.SingleView.BottomDialog;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Listeners.ChargeDlgListener;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class TransactionsActivity extends ActivitySubjectArea implements ChargeDlgListener {

    /**
     * checkType clears and refills TransactionsVis in place, so anything holding a reference to it
     * sees the new filtered contents.
     */
    ArrayList<TransactionItem> Transactions = new ArrayList<>();
    ArrayList<TransactionItem> TransactionsVis = new ArrayList<>();

    /**
     * An empty string keeps every item. Any other value keeps only the items whose type is exactly
     * equal to it.
     */
    String type = "";
    String accountId = LocalDataManager.accountId, description = "";

    @Override
    protected void setViewLayer() {
        ViewLayer = new TransactionsView(this);
    }

    @Override
    protected void setIODataLayer() {
        IODataLayer = new TransactionsData(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transactions);

        // пришли в конкретный лицевой
        Intent intent = getIntent();
        if(intent.hasExtra("accountId")) {
            accountId = intent.getStringExtra("accountId");
        }

        ViewLayer.setBackBtn(true);
        ViewLayer.SetTitle(getString(R.string.transactions));
        ((TransactionsData)IODataLayer).load = ((TransactionsView)ViewLayer).getLoad();

        LoadData();
    }

    @Override
    public Boolean LoadDataLocal() {

        // The store is read only while the list is empty, so later calls do not duplicate items.
        // Items come newest first.
        if(Transactions.size() == 0) {
            ArrayList<IdentityObject> Temp = StoreBase.GetObjectList(TransactionItem.class, "accountId = ? order by date desc ", new String[]{accountId});

            if (Temp.size() > 0) {
                for (IdentityObject to : Temp)
                    Transactions.add((TransactionItem) to);
            }
        }

        // description is looked up only for an account other than the current one. For the current
        // account it stays empty.
        if(!TextUtils.equals(accountId, LocalDataManager.accountId)) {
            Account acc = (Account) StoreBase.GetObject(Account.class, " accountId = ? ", new String[]{accountId});

            if(acc != null)
                description = acc.Description;
        }

        Binding();

        return true;
    }

    @Override
    public Boolean LoadDataServ() {
        ((TransactionsData)IODataLayer).getTransactions();
        return true;
    }

    @Override
    protected void Binding() {
        checkType();
        ((TransactionsView)ViewLayer).Binding();
    }

    @Override
    protected void Refresh() {
        checkType();
        ((TransactionsView)ViewLayer).Refresh();
    }

    /**
     * For example, with type "1" only the items whose type is "1" are kept, and with type "" every
     * item is kept.
     */
    void checkType() {
        TransactionsVis.clear();

        for(TransactionItem t : Transactions) {
            if(type.equals("") || type.equals(t.type))
                TransactionsVis.add(t);
        }
    }

    /**
     * Among the items loaded from the store, the last one is the oldest. It is passed on as the
     * point to load from, and nothing is requested while the list is empty.
     */
    public void LoadUp(View v) {
        TransactionItem t = null;

        if(Transactions.size() > 0)
            t = Transactions.get(Transactions.size()-1);

        if(t != null)
            ((TransactionsData)IODataLayer).LoadUp(t, v);
    }

    public void changeType(String type) {
        this.type = type;
        Refresh();
    }

    @Override
    public void onPayChargeClick(String dat, String accId) {
        Intent intent = new Intent();
        intent.putExtra("need_pay", "1");
        intent.putExtra("pay_period", dat);
        intent.putExtra("pay_accountId", accId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void openCharge(String dat, String accId) {
        try {
            // The fragment class name is read from a string resource and created by reflection. A
            // missing class, a failed instantiation or no access is only logged, and then no
            // dialog is shown.
            Class<?> cls = Class.forName(getString(R.string.mod_charge));
            Fragment frag = (Fragment) cls.newInstance();

            // передаем период начисления
            Bundle args = new Bundle();

            // Each argument is put into the bundle only when it is non-null and non-empty.
            if(dat != null && !dat.equals(""))
                args.putString("period", dat);
            if(accId != null && !accId.equals(""))
                args.putString("accountId", accId);

            frag.setArguments(args);

            BottomDialog modalDlg = new BottomDialog(frag);
            modalDlg.show(getSupportFragmentManager(), "ChargeDlg");

        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

}
