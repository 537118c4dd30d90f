/*
 * Handles the pull-to-refresh gesture by hiding the spinner at once and passing the reload to
 * whichever target the constructor supplied. An activity gets LoadDataServ_OnSwipe, and a fragment
 * is called only if it implements LoadDataIntf.
 */
package ru.telrolio.core_lib.Listners;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.telrolio.core_lib.ViewModel.ActivityBase;

public class RefreshSwipeListener implements SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout mSwipeLayout;
    ActivityBase ABase;
    Fragment FBase;
    public RefreshSwipeListener(){}
    public RefreshSwipeListener(ActivityBase ABase, SwipeRefreshLayout mSwipeLayout){
        this.ABase = ABase;
        this.mSwipeLayout = mSwipeLayout;
    }
    public RefreshSwipeListener( Fragment FBase, SwipeRefreshLayout mSwipeLayout){
        this.FBase = FBase;
        this.mSwipeLayout = mSwipeLayout;
    }

    @Override
    public void onRefresh() {
        // The spinner is cleared before the load call, so it does not stay visible while the data
        // loads.
        mSwipeLayout.setRefreshing(false);
        if(ABase != null)  ABase.LoadDataServ_OnSwipe();
        if(FBase != null && FBase instanceof LoadDataIntf)  ((LoadDataIntf)FBase).LoadDataSwipe();
    }
}
