/*
 * Runs a fragment-hosted ViewPager over a caller-supplied list of views, with a row of
 * page-indicator dots and optional automatic paging. Callers fill the public fields and then call
 * init() once the fragment's view exists. init() builds the adapter, applies the bottom margin,
 * and rebuilds the dots. A page-change listener keeps the dots in step with the current page.
 * StartLeaf and StopLeaf post and remove a main-thread runnable that moves to the next page every
 * 4000 ms and wraps to the first. The IsLeaf flag records whether that runnable is queued.
 */
package ru.telrolio.core_lib.SingleView;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import ru.telrolio.core_lib.Adapters.CustomPagerAdapter;
import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.R;

public class CustomPageVeiwer extends Fragment {
    private ViewPager mViewPager;
    private CustomPagerAdapter mPagerAdapter;
    private LinearLayout PointsLayout;

    public List<View> PagerViews = new ArrayList<>();
    /**
     * A null value leaves the pager's layout margin as it is; any other value is read as dp.
     */
    public Float PagerMarginBottom = null;
    public Float PointMarginSide;
    /**
     * The chained assignment sets both dot margins to 5 dp.
     */
    public Float PointMarginBottom = PointMarginSide = 5f;
    public String res_point_cpv="ic_point_cpv";

    /**
     * True while the paging runnable is queued; it holds the result of postDelayed, so a failed
     * post leaves it false.
     */
    boolean IsLeaf = false;
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mViewPager != null) {
                int next = mViewPager.getCurrentItem() + 1;

                // This wraps to the first page; for example, with 3 pages and current item 2, next
                // becomes 3 and is reset to 0.
                if (next >= PagerViews.size()) next = 0;
                mViewPager.setCurrentItem(next, true);

                // The runnable re-posts itself, so paging continues until StopLeaf removes it or
                // the pager is null.
                IsLeaf = handler.postDelayed(runnable, 4000);
            } else {
                IsLeaf = false;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custompageview, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        // Removing the queued runnable stops the handler from paging a destroyed fragment.
        StopLeaf();
        super.onDestroy();
    }

    /**
     * This needs getView() to be non-null, so it must be called after onCreateView; a null view
     * makes the NullPointerException catches print the error and skip that step.
     */
    public void init(){
        mPagerAdapter=new CustomPagerAdapter(PagerViews);
        try {
            mViewPager=(ViewPager)getView().findViewById(R.id.pager);
            if (PagerMarginBottom != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
                lp.bottomMargin = toPixels(PagerMarginBottom);
            }
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    PointsAlpha();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            PointsLayout=(LinearLayout)getView().findViewById(R.id.points);
            PointsInit();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one 11 dp square dot per page, all at 0.4 alpha, and then highlights the current one.
     */
    private void PointsInit(){
        PointsLayout.removeAllViews();
        for(int i=0; i<PagerViews.size(); i++) {
            ImageView im = new ImageView(getActivity());
            im.setImageResource(ResHandler.getDrawableId(getActivity(),res_point_cpv));
            im.setAlpha(0.4f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toPixels(11), toPixels(11));
            params.setMargins(toPixels(PointMarginSide), toPixels(5), toPixels(PointMarginSide), toPixels(PointMarginBottom));
            im.setLayoutParams(params);
            PointsLayout.addView(im);
        }
        PointsAlpha();
    }

    public void PointsAlpha(){
        for (int i = 0; i < PointsLayout.getChildCount(); i++){
            if (i == mViewPager.getCurrentItem())
                PointsLayout.getChildAt(i).setAlpha(1f);
            else
                PointsLayout.getChildAt(i).setAlpha(0.4f);
        }
        // When there is only one page, its dot is fully hidden.
        if (PointsLayout.getChildCount() == 1)
            PointsLayout.getChildAt(0).setAlpha(0f);
    }

    /**
     * Converts dp to pixels and truncates; for example, 11 dp at density 2.0 becomes 22 px.
     */
    private int toPixels(float dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void StartLeaf(){
        // The guard stops a second copy of the runnable from being queued, which would page twice
        // as fast.
        if (!IsLeaf)
            IsLeaf = handler.postDelayed(runnable, 4000);
    }
    public void StopLeaf(){
        if (IsLeaf) {
            handler.removeCallbacks(runnable);
            IsLeaf = false;
        }
    }
}
