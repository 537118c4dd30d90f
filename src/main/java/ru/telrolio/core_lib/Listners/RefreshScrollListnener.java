/*
 * When a list stops scrolling at its top or bottom edge, or its content cannot scroll in either
 * direction, asks the activity to load data.
 */
package ru.telrolio.core_lib.Listners;

import android.widget.AbsListView;

import ru.telrolio.core_lib.ViewModel.ActivityBase;

public class RefreshScrollListnener implements AbsListView.OnScrollListener {
    boolean BorderUp = true;
    boolean BorderDown = true;
    ActivityBase ABase;

    public RefreshScrollListnener(){}

    public RefreshScrollListnener(ActivityBase ABase) {
        this.ABase = ABase;
    }

    @Override
    public void onScroll(final AbsListView view, int i, int i2, int i3) {}

    @Override
    public void onScrollStateChanged(final AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // canScrollList(-1) is false at the top and canScrollList(1) is false at the bottom,
            // so either edge triggers the load.
            if(!view.canScrollList(-1) || !view.canScrollList(1)){
                ABase.LoadDataServ();
            }
        }
    }

}
