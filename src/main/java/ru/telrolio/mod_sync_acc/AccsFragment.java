/*
 * Screen listing accounts linked to the current account. onCreateView builds the data and view
 * layers over the same root view, binds cached accounts from the local store, then starts the
 * server sync. When the sync reports back, AccsGetted rebinds and requests info and charges for
 * each account. A swipe clears the list and runs the same load again. The open actions forward to
 * the host activity only if it implements the matching listener.
 */
package ru.telrolio.mod_sync_acc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.telrolio.core_lib.Listners.LoadDataIntf;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Listeners.ChargeDlgListener;
import ru.telrolio.jkh_lib.Listeners.PayFragListener;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class AccsFragment extends Fragment implements LoadDataIntf {
    protected BaseIODataLayerFragment IODataLayer;
    protected BaseViewLayerFragment ViewLayer;
    /**
     * Shared with AccsData, which replaces its contents after a sync.
     */
    ArrayList<Account> Accounts = new ArrayList<>();
    /**
     * Local record of the current main account. getAccInfo reads its jsonParams.
     */
    Account Parent;

    public AccsFragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle savedState) {
        View view = inf.inflate(R.layout.sync_accounts, parent, false);

        // Both layers receive the same inflated view. setLoad must run before LoadDataServ so the
        // sync shows this view's loading indicator.
        IODataLayer = new AccsData((ActivitySubjectArea) getActivity(), this, view);
        ViewLayer = new AccsView((ActivitySubjectArea) getActivity(), this, view);

        ((AccsData) IODataLayer).setLoad(((AccsView) ViewLayer).getLoad());

        // Local data is bound first, so cached rows appear before the server answers.
        LoadDataLocal();
        ((AccsData)IODataLayer).LoadDataServ();

        ((ActivitySubjectArea)getActivity()).setFonts(view);

        return view;
    }

    @Override
    public void LoadDataSwipe()
    {
        // The list is cleared because LoadDataLocal reads the store only when the list is empty.
        Accounts.clear();
        LoadDataLocal();
        ((AccsData)IODataLayer).LoadDataServ();
    }

    void LoadDataLocal()
    {
        // A non-empty list is kept as it is, so server-merged accounts are not reloaded over.
        if(Accounts.size() == 0)
        {
            ArrayList<IdentityObject> ls = StoreBase.GetObjectList(Account.class, " parent=? ", new String[]{LocalDataManager.accountId});
            if(ls.size() > 0)
                for (IdentityObject o : ls) {
                    Accounts.add((Account) o);
                }
        }

        // Parent is reloaded on every call, so it tracks the main account record currently saved.
        Parent = (Account) StoreBase.GetObject(Account.class, " accountId=? ", new String[]{LocalDataManager.accountId});

        Binding();
    }
    void Binding()
    {
        ((AccsView)ViewLayer).Binding();
    }

    /**
     * Called after a sync has replaced Accounts. It rebinds, then requests details for each
     * account into that account's row.
     */
    void AccsGetted()
    {
        Binding();

        for (Account acc : Accounts) {
            // Each request gets its own row view, so both responses redraw the right row.
            View v = ((AccsView) ViewLayer).getViewByAcc(acc);
            ((AccsData) IODataLayer).getAccInfo(acc, v);
            ((AccsData) IODataLayer).getCharge(acc, v);
        }
    }
    void openTransactions(Account acc)
    {
        // If the activity does not implement the listener, the action does nothing.
        if(getActivity() instanceof PayFragListener)
            ((PayFragListener)getActivity()).openTransactions(acc);
    }
    void openCharges(Account acc)
    {
        // Only the accountId is passed. The first argument is null.
        if(getActivity() instanceof ChargeDlgListener)
            ((ChargeDlgListener)getActivity()).openCharge(null, acc.accountId);
    }
    void openPay(Account acc)
    {
        if(getActivity() instanceof ChargeDlgListener)
            ((ChargeDlgListener)getActivity()).onPayChargeClick(null, acc.accountId);
    }
}
