/*
 * Shows a personal account's charges, one billing period per ViewPager page. onCreateView builds
 * the ChargeData and ChargeView layers, fills Periods from the local store, positions the pager
 * and then asks the server for periods; PeriodsLoaded repeats the positioning once they arrive.
 * pageSelected sets PagerIndex, loads that period's charges and PDF record from the store,
 * fetching charges when none are stored and always requesting the PDF address, and binds the page.
 * ChargeData fills Periods, Charges and epd directly and calls back into this class.
 */
package ru.telrolio.mod_charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import ru.telrolio.core_lib.Listners.LoadDataIntf;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Listeners.ChargeDlgListener;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.ChPeriod;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;

@SuppressLint("NonConstantResourceId")
public class ChargeFragment extends Fragment implements LoadDataIntf {
    ArrayList<ChPeriod> Periods =new ArrayList<>();

    /**
     * Any value outside 0 to Periods.size() - 1 counts as unset; intialiseViewPager then points it
     * at the last period.
     */
    int PagerIndex = -100;

    /**
     * Replaced by an "accountId" argument in onCreateView when one is given.
     */
    String accountId = LocalDataManager.accountId;

    ArrayList<Charge> Charges =new ArrayList<>();

    protected BaseIODataLayerFragment IODataLayer;
    protected BaseViewLayerFragment ViewLayer;
    ViewPager mViewPager;

    Account curAcc;

    EpdFile epd;

    /**
     * Set when a "period" argument matched a stored period; PeriodsLoaded then targets PagerIndex
     * instead of the last page.
     */
    private boolean ExternalPeriodSet = false;

    public ChargeFragment() {
        // Required empty public constructor
    }

    /**
     * accountId is read from the arguments before GetPeriodsLocal queries with it, and setLoad
     * runs before getPeriodsFromDB so that request gets ChargeView's loading view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.charge_list, container, false);

        IODataLayer = new ChargeData((ActivitySubjectArea) getActivity(), this, v);
        ViewLayer = new ChargeView((ActivitySubjectArea) getActivity(), this, v);


        Bundle bundle = this.getArguments();
        if(bundle != null){
            accountId = bundle.getString("accountId",LocalDataManager.accountId);
        }

        curAcc = (Account) StoreBase.GetObject(Account.class, " accountId = ? "
                , new String[]{accountId});

        ((ChargeView) ViewLayer).Binding();

        GetPeriodsLocal();

        ((ChargeData) IODataLayer).setLoad(((ChargeView) ViewLayer).getLoad());
        ((ChargeData) IODataLayer).getPeriodsFromDB();
        return v;
    }

    void uploadClick() {
        if(epd != null && epd.path != null && !epd.path.equals(""))
            ((ChargeData) IODataLayer).epdFromServ(epd.path);
    }

    void closeClick() {
        if(getParentFragment() instanceof DialogFragment)
        ((DialogFragment) getParentFragment()).dismiss();
    }

    private void GetPeriodsLocal()
    {
        ArrayList<IdentityObject> objlist = StoreBase.GetObjectList(ChPeriod.class
                , " accountId = ? order by periodId ", new String[]{accountId});
        Periods.clear();
        if(objlist.size() > 0)
        {
            for (IdentityObject obj : objlist
            ) {
                ChPeriod curChPeriod = (ChPeriod) obj;
                Periods.add(curChPeriod);

            }
        }

        Bundle bundle = this.getArguments();
        // Matching needs more than one stored period. The "period" argument must be a prefix of
        // periodId with dashes removed, so a periodId of 12-34 becomes 1234 and matches 12 or 123;
        // the lowest matching index wins.
        if(bundle != null && bundle.containsKey("period") && Periods.size() > 1){
            String year = bundle.getString("period","");
            for (int i = 0; i < Periods.size(); i++) {
                if(Periods.get(i).periodId.replace("-","").startsWith(year)) {
                    PagerIndex = i;
                    ExternalPeriodSet = true;
                    break;
                }
            }
        }

        intialiseViewPager();
    }

    /**
     * Runs after ChargeData replaced Periods from the server; setPages rebuilds the pager, which
     * then moves to the external period or the last one. onTarget is measured before the move.
     */
    void PeriodsLoaded()
    {
        setPages();
        boolean onTarget = mViewPager.getCurrentItem() == (ExternalPeriodSet ? PagerIndex : Periods.size() - 1);
        if(!ExternalPeriodSet)
            mViewPager.setCurrentItem(Periods.size() - 1);
        else
            mViewPager.setCurrentItem(PagerIndex);
        // When the pager already sits on the target page, no selection fires, so that
        // page is loaded directly.
        if(Periods.size() == 1) pageSelected(0);
        else if(onTarget) pageSelected(mViewPager.getCurrentItem());
    }

    /**
     * Uses index for the store lookups and PagerIndex for the server requests; pageSelected sets
     * PagerIndex to index first, so both name the same period.
     */
    private void LoadChargesLocal(int index)
    {
        ArrayList<IdentityObject> objlist = StoreBase.GetObjectList(Charge.class
                , " accountId = ? and ChPeriodId = ? order by isPeny,typeName,serviceName,unitPrice,tarifName "
                , new String[]{accountId, Periods.get(index).id});
        Charges.clear();

        if(objlist.size() > 0)
        {
            for (IdentityObject obj : objlist
            ) {
                Charge curCharge = (Charge) obj;
                Charges.add(curCharge);
            }
        }

        // The server is asked for charges only when none are stored; stored charges are shown as
        // they are until LoadDataSwipe fetches them again.
        if(Charges.size() == 0)
        {
            ((ChargeData) IODataLayer).getCharges(Periods.get(PagerIndex));
        }

        //other properties
        epd = (EpdFile) StoreBase.GetObject(EpdFile.class, " periodId = ?  "
                , new String[]{Periods.get(index).id});
        ((ChargeData) IODataLayer).getEpd(Periods.get(PagerIndex).id);
    }

    @Override
    public void LoadDataSwipe() {
        ((ChargeData) IODataLayer).getCharges(Periods.get(PagerIndex));
    }

    /**
     * With no periods PagerIndex becomes -1, the pager is not moved and no page loads here.
     */
    private void intialiseViewPager() {
        mViewPager = ((ChargeView) ViewLayer).intialiseViewPager();

        if(PagerIndex < 0 || PagerIndex > Periods.size() - 1)
            PagerIndex = Periods.size() - 1;
        boolean onTarget = PagerIndex >= 0 && mViewPager.getCurrentItem() == PagerIndex;
        if(PagerIndex >= 0)
            mViewPager.setCurrentItem(PagerIndex);
        if(Periods.size() == 1) pageSelected(0);
        else if(onTarget) pageSelected(PagerIndex);
    }

    /**
     * PagerIndex is set first because LoadChargesLocal's server requests read it. The page is
     * bound at once with stored data, and getCharges binds again when its reply arrives.
     */
    void pageSelected(int position)
    {
        PagerIndex = position;

        LoadChargesLocal(position);

        BindPage();
    }

    private void setPages() {
        ((ChargeView) ViewLayer).setPages(mViewPager);
    }

    void BindPage() {
        ((ChargeView) ViewLayer).BindPage(PagerIndex);
    }

    /**
     * Only moves the pager; PagerIndex is not changed here but when pageSelected runs.
     */
    void onPrevClick() {
        if (PagerIndex > 0) {
            mViewPager.setCurrentItem(PagerIndex - 1);
        }
    }

    void onNextClick() {
        if (PagerIndex < Periods.size() - 1) {
            mViewPager.setCurrentItem(PagerIndex + 1);
        }
    }

    /**
     * Hands the current period id and account to the hosting activity, then dismisses the dialog
     * parent; nothing happens when the activity does not implement ChargeDlgListener.
     */
    void payClick() {
        if(getActivity() instanceof ChargeDlgListener){
            ((ChargeDlgListener) getActivity()).onPayChargeClick(Periods.get(PagerIndex).id, accountId);
            closeClick();
        }
    }
}
