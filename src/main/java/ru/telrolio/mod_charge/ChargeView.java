/*
 * Builds and updates the charges screen for a ChargeFragment, reading all its data (Periods,
 * Charges, curAcc, accountId, mViewPager) from that fragment and sending clicks and page changes
 * back to it. Binding wires the upload and close icons. intialiseViewPager gets the pager, fills
 * it through setPages with one inflated page per period, and reports page selection to the
 * fragment. BindPage then fills one page with the charge list, neighbour period labels, total and
 * pay button text. It returns early until the pager has an adapter, so setPages must run first.
 */
package ru.telrolio.mod_charge;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Adapters.CustomPagerAdapter;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Listners.RefreshSwipeListener;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;

/**
 * ChargeView ui-class responsible for changing the interface
 * When used term view or simple Frame implies view layer, those, various controls, fonts, DatePicker, etc.
 * Any class that inherits Fragment is View if it participates in the presentation
 */
public class ChargeView extends BaseViewLayerFragment {
    /**
     * Creates the view layer for the given fragment and its root view
     */
    protected ChargeView(ActivitySubjectArea ctx, Fragment frag, View mainView) {
        super(ctx, frag, mainView);
    }

    /**
     * Binding data and UI
     */
    void Binding(){
        // Every listener in this class casts frag to ChargeFragment, so the fragment passed to the
        // constructor must be one.
        MainView.findViewById(R.id.img_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChargeFragment)frag).uploadClick();
            }
        });
        MainView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChargeFragment)frag).closeClick();
            }
        });
        // ctx is null-checked only here; setPages and BindPage use ctx without a check.
        if (ctx != null)
            ctx.setFonts(MainView);
    }

    View getLoad(){
        return MainView.findViewById(R.id.load);
    }

    /**
     * Get ViewPager filled by #setPages
     *
     * @return ViewPager
     */
    ViewPager intialiseViewPager() {
        ViewPager vp = MainView.findViewById(R.id.viewpager);
        setPages(vp);
        // Only onPageSelected acts; the scroll callbacks are required by the interface and left
        // empty.
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                ((ChargeFragment)frag).pageSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        return vp;
    }

    /**
     * Set charge pages, one per period
     *
     * @param vp vp
     */
    void setPages(ViewPager vp) {
        if (vp == null)
            return;
        // Each call builds a fresh page list and adapter, replacing whatever the pager showed
        // before.
        final LayoutInflater inflater = LayoutInflater.from(ctx);
        final List<View> list = new ArrayList<>();
        List<String> indicators = new ArrayList<>();
        for (int i = 0; i < ((ChargeFragment)frag).Periods.size(); i++) {
            View page = inflater.inflate(R.layout.charges, null);
            // The first page has no earlier period, so its prev label is hidden; BindPage sets
            // prev text only when currentPage > 0.
            if (i == 0) page.findViewById(R.id.txt_prev).setVisibility(View.INVISIBLE);
            // The pay button shows only on the last period's page, and only when there is no
            // account or its Saldo is negative. With 3 periods and Saldo -150, page 2 shows pay.
            // With Saldo 0, no page shows it.
            if (i == ((ChargeFragment)frag).Periods.size()-1) {
                page.findViewById(R.id.txt_next).setVisibility(View.INVISIBLE);
                page.findViewById(R.id.btn_pay).setVisibility(View.VISIBLE);
                if (((ChargeFragment)frag).curAcc != null && ((ChargeFragment)frag).curAcc.Saldo >= 0)
                    page.findViewById(R.id.btn_pay).setVisibility(View.INVISIBLE);
            }
            else page.findViewById(R.id.btn_pay).setVisibility(View.INVISIBLE);
            list.add(page);
            // Fonts are applied to the page just added.
            ctx.setFonts(list.get(list.size() - 1));
            // Titles are added in the same loop as pages, so title i always names page i.
            indicators.add(((ChargeFragment)frag).Periods.get(i).periodName);
        }
        CustomPagerAdapter cpa = new CustomPagerAdapter(list);
        cpa.titles = indicators;
        vp.setAdapter(cpa);
    }

    /**
     * Bind the page №currentPage
     *
     * @param currentPage current page
     */
    void BindPage(int currentPage) {
        // If the adapter has not been set yet, nothing is bound.
        CustomPagerAdapter adapter = ((CustomPagerAdapter)((ChargeFragment)frag).mViewPager.getAdapter());
        if (adapter == null)
            return;
        View pageRoot = adapter.getItemView(currentPage);
        if (pageRoot == null)
            return;

        final ListView listView = pageRoot.findViewById(R.id.list);
        // The page gets the fragment's current Charges list, not a list kept per page, so the
        // fragment must load the selected period's charges before calling this.
        listView.setAdapter(new ChargeAdapter(ctx, ((ChargeFragment)frag).Charges));

        // Assumes the ListView's direct parent in the charges layout is a SwipeRefreshLayout; the
        // cast fails otherwise.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) listView.getParent();
        swipe.setOnRefreshListener(new RefreshSwipeListener(frag, swipe));
        ((TextView) pageRoot.findViewById(R.id.txt_month)).setText(((ChargeFragment)frag).Periods.get(currentPage).periodName);

        if (currentPage > 0){
            ((TextView) pageRoot.findViewById(R.id.txt_prev)).setText(((ChargeFragment)frag).Periods.get(currentPage-1).periodName);
            pageRoot.findViewById(R.id.txt_prev).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ChargeFragment)frag).onPrevClick();
                }
            });
        }
        // A next label appears only when a later period exists, matching the label hidden on the
        // last page in setPages.
        if (currentPage +1 < ((ChargeFragment)frag).Periods.size()){
            ((TextView) pageRoot.findViewById(R.id.txt_next)).setText(((ChargeFragment)frag).Periods.get(currentPage+1).periodName);
            pageRoot.findViewById(R.id.txt_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ChargeFragment)frag).onNextClick();
                }
            });
        }

        // A NaN monthAmount means no amount is available, so only the bare "Итого" label is shown.
        if (!Double.isNaN(((ChargeFragment)frag).Periods.get(currentPage).monthAmount)) {
            ((TextView) pageRoot.findViewById(R.id.txt_itog)).setText("Итого " + TextHandler.MoneyToString(((ChargeFragment)frag).Periods.get(currentPage).monthAmount) + " р.");
            checkPeny(((TextView) pageRoot.findViewById(R.id.txt_itog)));
        }
        else
            ((TextView) pageRoot.findViewById(R.id.txt_itog)).setText("Итого");
        pageRoot.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ChargeFragment)frag).payClick();
            }
        });
        String[] params = new String[] {
                ((ChargeFragment)frag).accountId
        };
        // The account is read from the local store by accountId. Its jsonParams decide the pay
        // button text. If the account is missing or the JSON is invalid, the exception is caught
        // and the button keeps its current text.
        Account acc = (Account) StoreBase.GetObject(Account.class, " accountId = ? ", params);
        try {
            JSONObject additionl = new JSONObject(acc.jsonParams);
            // optBoolean returns false when the AutopaymentOn key is absent, so the plain pay text
            // is used.
            if (additionl.optBoolean("AutopaymentOn")) {
                ((TextView) pageRoot.findViewById(R.id.btn_pay)).setText(getSpanText(ctx.getString(R.string.pay_auto)));
            } else {
                ((TextView) pageRoot.findViewById(R.id.btn_pay)).setText(R.string.pay);
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the current Charges and stops at the first penalty charge. If one is found, it appends
     * a second line, "Включая неустойки", to the total already shown and sets it again through
     * getSpanText.
     */
    private void checkPeny(TextView view){
        String txt = view.getText().toString();
        boolean peny = false;
        for (Charge charge :
                ((ChargeFragment)frag).Charges) {
            if (charge.isPeny){
                peny = true;
                break;
            }
        }
        if (peny){
            txt += "\n" + "Включая неустойки";
            view.setText(getSpanText(txt));
        }
    }
}
