/*
 * Builds the request-list screen on top of BaseViewLayer: setTop fills the action bar, and Binding
 * connects the ListView to a RequestAdapter over the hosting RequestActivity's Requests list. Both
 * cast ctx to RequestActivity, so the layer only works inside that activity. Refresh redraws from
 * that same list, so the activity must change Requests in place rather than replace it.
 */
package ru.telrolio.mod_request;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.telrolio.core_lib.Listners.RefreshSwipeListener;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;

public class RequestView extends BaseViewLayer {
    /**
     * Null until Binding runs.
     */
    RequestAdapter adapter;
    protected RequestView(ActivitySubjectArea act) {
        super(act);
    }

    void setTop() {
        setBackBtn(true);
        SetTitle("Мои обращения");
        ImageView addBtn = new ImageView(ctx);
        addBtn.setImageResource(R.drawable.ic_new);
        // New-request clicks are handed to the hosting activity.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RequestActivity)ctx).newClick();
            }
        });
        setActionBarBtnView(addBtn,Gravity.CENTER, R.id.lay_right);

    }

    void Binding() {
        ListView list = MainView.findViewById(R.id.list);

        // The adapter shares the activity's list object, so later in-place edits show up on
        // Refresh.
        adapter = new RequestAdapter(ctx, ((RequestActivity) ctx).Requests);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent myIntent = new Intent(ctx, ReqItemActivity.class);
                // position indexes Requests directly, so list and adapter order must match.
                myIntent.putExtra("req_id",((RequestActivity)ctx).Requests.get(position).id.toString());
                // The detail screen's result returns to the activity under request code 4.
                ctx.startActivityForResult(myIntent,4);
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Fires each time scrolling comes to rest.
                if(i == SCROLL_STATE_IDLE){ListScrollStay();}
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        // Posted to the main looper, so it runs after Binding has returned and the adapter is
        // attached.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ListScrollStay();
            }
        }, 10);

        // The list is wrapped in a SwipeRefreshLayout
        SwipeRefreshLayout swipelist = ((SwipeRefreshLayout)list.getParent());
        // The cast fails unless the list is a direct child of the refresh layout.
        swipelist.setOnRefreshListener(new RefreshSwipeListener(ctx,swipelist));

    }

    void Refresh() {
        // Guards calls made before Binding has created the adapter.
        if (adapter != null) {adapter.notifyDataSetChanged();}
    }

    void ListScrollStay()
    {
        ListView list = MainView.findViewById(R.id.list);
        int first = list.getFirstVisiblePosition();
        int last = list.getLastVisiblePosition();
        for (int i = first; i<=last; i++)
        {
        }
    }
}
