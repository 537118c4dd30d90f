/*
 * Links a TabHost tab strip to a ViewPager so that choosing a tab turns to its page, and swiping
 * to a page selects its tab. Pages come either from a list of Views or, when mFragmentManager is
 * set before init(), from a list of Fragments; this choice fixes which adapter is used. In View
 * mode, hidden (GONE) tabs have their views removed from the page list. pageIndToTab and
 * tabIndToPage then translate between the page index and the tab index by counting only visible
 * tabs. In Fragment mode, page and tab indices match, and hidden tabs are skipped by jumping past
 * them during a swipe. The remaining methods style the tab strip's widths, backgrounds, text and
 * margins.
 */
package ru.telrolio.core_lib.SingleView;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import ru.telrolio.core_lib.Adapters.CustomFgmtPagerAdapter;
import ru.telrolio.core_lib.Adapters.CustomPagerAdapter;
import ru.telrolio.core_lib.Listners.TabChangeListener;
import ru.telrolio.core_lib.Other.CustomHorizontalScrollView;
import ru.telrolio.core_lib.R;

public class CustomTabPageView extends Fragment {
    public List<View> PagerViewsList = new ArrayList<>();
    public List<Fragment> FragmentViewsList = new ArrayList<>();

    public CustomHorizontalScrollView mScrollView;
    private TabHost mTabHost;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private TextView dummy;

    public TabChangeListener ChangeListener;
    public FragmentManager mFragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These views must be found here, before init() or any addTabPage call, because all of
        // those use mTabHost, mViewPager and dummy.
        View view = inflater.inflate(R.layout.customtabpageview, container, false);
        mScrollView=(CustomHorizontalScrollView)view.findViewById(R.id.tabscrollcore);
        mTabHost=(TabHost)view.findViewById(android.R.id.tabhost);
        // TabHost needs setup() before tabs can be added when it is found by id instead of through
        // a TabActivity.
        mTabHost.setup();
        mViewPager=(ViewPager)view.findViewById(R.id.viewpagercore);
        dummy=(TextView)view.findViewById(R.id.dummy);
        return view;
    }

    /**
     * Must run after onCreateView. The adapter type chosen here decides the index mapping, so
     * mFragmentManager has to be set beforehand to get Fragment mode.
     */
    public void init(){
        if (mFragmentManager==null)
            mPagerAdapter=new CustomPagerAdapter(PagerViewsList);
        else
            mPagerAdapter=new CustomFgmtPagerAdapter(mFragmentManager,FragmentViewsList);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // In Fragment mode, hidden tabs still have pages. Landing on one jumps the same
                // distance again from the current tab. For example, from tab 2 to hidden page 3, i
                // is 1, so the pager moves to page 4. That later selection runs this listener
                // again.
                if (mPagerAdapter instanceof CustomFgmtPagerAdapter){
                    int tab = mTabHost.getCurrentTab();
                    if (mTabHost.getTabWidget().getChildTabViewAt(position).getVisibility()!=View.VISIBLE){
                        int i = position - tab;
                        mViewPager.setCurrentItem(tabIndToPage(tab+i+i));
                        return;
                    }
                }

                mTabHost.setCurrentTab(pageIndToTab(position));

                // This scrolls the tab strip just enough to show the selected tab. For example,
                // with offset 0, extent 1000 and tab right edge 1200, it scrolls to 200. If
                // instead the tab's left edge is before the offset, it scrolls to that left edge.
                if (mScrollView.computeHorizontalScrollOffset()+mScrollView.computeHorizontalScrollExtent() < mTabHost.getCurrentTabView().getRight())
                    mScrollView.smoothScrollTo(mTabHost.getCurrentTabView().getRight() - mScrollView.computeHorizontalScrollExtent(),0);
                else
                if (mTabHost.getCurrentTabView().getLeft()<mScrollView.computeHorizontalScrollOffset())
                    mScrollView.smoothScrollTo(mTabHost.getCurrentTabView().getLeft(),0);

                // The listener gets the View page, so it fires only when PagerViewsList has an
                // entry at this position.
                if (ChangeListener != null && PagerViewsList.size()>position)
                ChangeListener.onChange(PagerViewsList.get(position),position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                int tab = mTabHost.getCurrentTab();
                // Both a tab click and the setCurrentTab call in onPageSelected arrive here. In
                // the second case, the page already matches the tab.
                mViewPager.setCurrentItem(tabIndToPage(tab));
            }
        });
    }

    public TabHost getTabHost(){
        return mTabHost;
    }

    /**
     * Counts visible tabs to find the tab holding the given page. For example, if tab 1 of tabs
     * 0..2 is GONE, page 1 maps to tab 2. It returns -1 if there are fewer visible tabs than that.
     */
    public int pageIndToTab(int position){
        if (mPagerAdapter instanceof CustomPagerAdapter) {
            int j =0;
            for (int i=0; i<mTabHost.getTabWidget().getTabCount(); i++) {
                if (mTabHost.getTabWidget().getChildTabViewAt(i).getVisibility() == View.VISIBLE) {
                    if (position == j)
                        return i;
                    j++;
                }
            }
            return -1;
        } else
            return position;
    }

    /**
     * This is the reverse of pageIndToTab. With tab 1 GONE, tab 2 maps to page 1. A hidden tab is
     * never counted, so asking for one returns -1.
     */
    public int tabIndToPage(int position){
        if (mPagerAdapter instanceof CustomPagerAdapter) {
            int j =0;
            for (int i=0; i<mTabHost.getTabWidget().getTabCount(); i++) {
                if (mTabHost.getTabWidget().getChildTabViewAt(i).getVisibility() == View.VISIBLE) {
                    if (position == i)
                        return j;
                    j++;
                }
            }
            return -1;
        } else
            return position;
    }

    public void addTabPage(String tag, String text, View v){
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(text);
        // TabHost requires content for every tab, so each one points at the shared dummy view. The
        // real content is the ViewPager page.
        tabSpec.setContent(dummy.getId());
        mTabHost.addTab(tabSpec);
        // A tab and its page are added together, so tab index and list index match while every tab
        // is visible.
        PagerViewsList.add(v);
    }

    public void addTabPage(String tag, View indicator, View v){
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(indicator);
        tabSpec.setContent(dummy.getId());
        mTabHost.addTab(tabSpec);
        PagerViewsList.add(v);
    }

    public void addTabPage(String tag, String text, Fragment v){
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(text);
        tabSpec.setContent(dummy.getId());
        mTabHost.addTab(tabSpec);
        FragmentViewsList.add(v);
    }

    public void addTabPage(String tag, View indicator, Fragment v){
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(indicator);
        tabSpec.setContent(dummy.getId());
        mTabHost.addTab(tabSpec);
        FragmentViewsList.add(v);
    }

    public void clear(){
        // Tabs and the View page list are emptied here.
        mTabHost.clearAllTabs();
        PagerViewsList.clear();
    }

    /**
     * The tab must still be visible when this is called. The view is removed by identity, and the
     * adapter is then refreshed so the pager drops that page.
     */
    public void tabSetInvisible(int tabPosition, View v){
        View tabView = mTabHost.getTabWidget().getChildTabViewAt(tabPosition);
        tabView.setVisibility(View.GONE);
        PagerViewsList.remove(v);
        mPagerAdapter.notifyDataSetChanged();
    }

    public void tabSetVisible(int tabPosition, View v){
        View tabView = mTabHost.getTabWidget().getChildTabViewAt(tabPosition);
        if (tabView.getVisibility() == View.GONE) {
            tabView.setVisibility(View.VISIBLE);
            // The view is reinserted at the tab's visible-page index, or appended when that index
            // is beyond the list end.
            if (tabIndToPage(tabPosition) > PagerViewsList.size())
                PagerViewsList.add(v);
            else
                PagerViewsList.add(tabIndToPage(tabPosition),v);
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * In Fragment mode, only the tab is hidden and the fragment keeps its page. onPageSelected
     * then steps over it.
     */
    public void tabSetInvisible(int tabPosition, Fragment v){
        View tabView = mTabHost.getTabWidget().getChildTabViewAt(tabPosition);
        tabView.setVisibility(View.GONE);
        mPagerAdapter.notifyDataSetChanged();
    }

    public void tabSetVisible(int tabPosition, Fragment v){
        View tabView = mTabHost.getTabWidget().getChildTabViewAt(tabPosition);
        if (tabView.getVisibility() == View.GONE) {
            tabView.setVisibility(View.VISIBLE);
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    public String getCurrentTabSpec(){
        return mTabHost.getCurrentTabTag();
    }

    /**
     * Indices outside the current View page list are ignored.
     */
    public void setPage(int position){
        if (position>=0 && position<PagerViewsList.size())
            mViewPager.setCurrentItem(position);
    }

    public void setDisplayableTabsCount(int width, int tabscount){
        for (int i =0; i<mTabHost.getTabWidget().getTabCount(); i++)
            mTabHost.getTabWidget().getChildAt(i).setMinimumWidth(width/tabscount);
    }

    public void setTabBackground(int position, int res){
        mTabHost.getTabWidget().getChildAt(position).setBackgroundResource(res);
    }

    public void setAllTabsBackground(int res){
        for (int i =0; i<mTabHost.getTabWidget().getTabCount(); i++)
            mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(res);
    }

    public void hideTabs(){
        // This collapses the tab strip by giving it zero height while the tabs themselves stay in
        // place.
        mTabHost.getLayoutParams().height=0;
    }

    public void setMarginTab(int left,int top, int right, int bottom){
        ViewGroup.MarginLayoutParams params=(ViewGroup.MarginLayoutParams)mTabHost.getLayoutParams();
        params.setMargins(left,top,right,bottom);
    }

    public void setTabTextSizeNColor(int position, int sizer,int res,Resources.Theme theme){
        // A custom indicator view may have no android.R.id.title child, so styling is skipped when
        // the lookup returns null.
        TextView tView = (TextView) mTabHost.getTabWidget().getChildAt(position).findViewById(android.R.id.title);
        if (tView != null) {
            tView.setAllCaps(false);
            tView.setTextSize(TypedValue.COMPLEX_UNIT_SP,sizer);
            tView.setTextColor(this.getResources().getColorStateList(res,theme));
        }
    }

    public void setAllTabsTextSizeNColor(int sizer,int res,Resources.Theme theme){
        for (int i=0; i<mTabHost.getTabWidget().getTabCount(); i++){
            TextView tView = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if (tView != null) {
                tView.setAllCaps(false);
                tView.setTextSize(TypedValue.COMPLEX_UNIT_SP,sizer);
                // Fragment.getResources throws IllegalStateException when the fragment is not
                // attached; in that case only the colour is skipped.
                try {
                    tView.setTextColor(this.getResources().getColorStateList(res,theme));
                } catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }
    }

    public void setDisplayProperties(Activity activity,int desiredCount, int colorRes, int colorTxt){
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // The share count is capped at the page count. For example, with desiredCount 5, 3 pages
        // and width 1080, each tab gets 360 px. Before init(), when there is no adapter,
        // desiredCount is used unchanged.
        if (mPagerAdapter != null && desiredCount>mPagerAdapter.getCount())
            this.setDisplayableTabsCount(width,mPagerAdapter.getCount());
        else
            this.setDisplayableTabsCount(width,desiredCount);


        this.setAllTabsBackground(colorRes);
        // The tab text size is fixed at 14 sp here.
        this.setAllTabsTextSizeNColor(14,colorTxt,activity.getTheme());
    }

    public void notifyAdapter(){
        if (mPagerAdapter != null)
            mPagerAdapter.notifyDataSetChanged();
    }
}
