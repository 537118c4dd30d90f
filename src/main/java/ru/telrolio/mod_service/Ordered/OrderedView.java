/*
 * Binds the order list screen. A radio group switches between current and archived orders. Filter
 * rebuilds the activity's OrdersVis from Orders, merging neighbouring lines that share an order
 * number into one entry, and Refresh redraws the adapter over that list. Pull-to-refresh is handed
 * to RefreshSwipeListener.
 */
package ru.telrolio.mod_service.Ordered;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import ru.telrolio.core_lib.Listners.RefreshSwipeListener;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.ServOrder;

public class OrderedView extends BaseViewLayer {
    public OrderedView(ActivitySubjectArea ctx) {
        super(ctx);
    }

    View getLoad(){
        return MainView.findViewById(R.id.load_wait);
    }

    OrdersAdapter OrderListAdapter;
    /**
     * The starting tab is applied only when the archive tab is not already checked, so a tab set
     * earlier, for example by tabArch, is kept.
     */
    int rb_on_start = R.id.rb_ord;
    void Binding() {

        RadioGroup rbo = (RadioGroup)MainView.findViewById(R.id.rg_ord_arch);
        if (rbo.getCheckedRadioButtonId() != R.id.rb_arch)
            rbo.check(rb_on_start);

        rbo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Filter();
                Refresh();
            }
        });

        Filter();
        ListView lv = (ListView) MainView.findViewById(R.id.orderList);
        OrderListAdapter = new OrdersAdapter(ctx, ((OrderedActivity)ctx).OrdersVis);
        lv.setAdapter(OrderListAdapter);

        // The list's parent is expected to be the SwipeRefreshLayout; the cast fails with any
        // other layout.
        SwipeRefreshLayout srl = (SwipeRefreshLayout) lv.getParent();

        RefreshSwipeListener rsl = new RefreshSwipeListener(ctx, srl);
        srl.setOnRefreshListener(rsl);
    }

    void Refresh() {
        if (OrderListAdapter != null)
            OrderListAdapter.notifyDataSetChanged();
    }
    /**
     * Only consecutive lines with equal numbers merge, so the number-sorted order of Orders
     * matters. For example, A(5), B(5), C(6) gives OrdersVis [A, C] with A.arr = [A, B]. A new
     * head's arr is cleared so groups from an earlier pass do not linger.
     */
    void Filter() {
        boolean isArch = ((RadioGroup)MainView.findViewById(R.id.rg_ord_arch)).getCheckedRadioButtonId() == R.id.rb_arch;
        ServOrder curr, prev;
        ((OrderedActivity)ctx).OrdersVis.clear();
        for (ServOrder o : ((OrderedActivity)ctx).Orders
             ) {
            if (o.isArchive.equals("1") == isArch){
                prev = null;
                curr = o;
                if ( ((OrderedActivity)ctx).OrdersVis.size() > 0)
                    prev = ((OrderedActivity)ctx).OrdersVis.get(((OrderedActivity)ctx).OrdersVis.size() - 1);
                if (isSameOrder(curr, prev)){
                    if (prev.arr == null)
                        prev.arr = new ArrayList<>();
                    if (prev.arr.size() == 0)
                        prev.arr.add(prev);
                    prev.arr.add(curr);
                }else
                {
                    if (curr.arr != null)
                        curr.arr.clear();
                    ((OrderedActivity)ctx).OrdersVis.add(o);
                }
            }
        }
    }

    protected boolean isSameOrder(ServOrder curr, ServOrder prev){
        // Orders with an empty number never group.
        return prev != null && curr.number != null && prev.number != null && !prev.number.equals("") && prev.number.equals(curr.number);
    }

    public void tabArch() {
        ((RadioGroup)MainView.findViewById(R.id.rg_ord_arch)).check(R.id.rb_arch);
    }
}
