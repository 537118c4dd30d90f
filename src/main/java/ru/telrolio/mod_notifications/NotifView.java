/*
 * Display layer for the notifications screen. Binding connects the ListView to an adapter over the
 * fragment's Notifications list and wires swipe-to-refresh to the fragment, and Refresh redraws
 * the list after the fragment changes that list.
 */
package ru.telrolio.mod_notifications;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.telrolio.core_lib.Listners.RefreshSwipeListener;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;

public class NotifView extends BaseViewLayerFragment {

    NotifAdapter adapter;

    protected NotifView(ActivitySubjectArea ctx, Fragment part,  View mainView) {
        super(ctx,  part,  mainView);
    }

    View getLoad() {
        return MainView.findViewById(R.id.load);
    }

    void Binding() {
        ListView list = (ListView) MainView.findViewById(R.id.list);
        adapter = new NotifAdapter(ctx, ((NotifFragment)frag).Notifications, frag);
        list.setAdapter(adapter);
        // The ListView's direct parent must be a SwipeRefreshLayout, or this cast throws.
        SwipeRefreshLayout srl = (SwipeRefreshLayout) list.getParent();
        srl.setOnRefreshListener(new RefreshSwipeListener(frag, srl));
    }

    void Refresh() {
        // Called before Binding, this does nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
