package ru.telrolio.mod_transactions;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.telrolio.core_lib.Listners.RefreshSwipeListener;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;

/**
 * Wires the transactions screen. A radio group maps the selected button to a type string and
 * passes it to the activity's changeType. A second click on the already checked button clears the
 * selection. The list is bound to the activity's TransactionsVis list, and Refresh notifies the
 * adapter.
 */
class TransactionsView extends BaseViewLayer {
    TransactionsAdapter adapter;

    /**
     * Set by the checked-change listener and read and reset by the click listener. Because a radio
     * button toggles its checked state before its click handler runs, the flag tells a fresh
     * selection apart from a click on the button that was already checked.
     */
    boolean changed = false;
    TransactionsView(ActivitySubjectArea Ctx) {
        super(Ctx);
    }

    View getLoad() {
        return MainView.findViewById(R.id.load);
    }

    void Binding() {

        final RadioGroup rg_p_c = MainView.findViewById(R.id.rg_p_c);
        rg_p_c.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                changed = true;
                // rb_p gives "1", rb_c gives "0", and no selection gives "". That empty value
                // comes through as id -1 after clearCheck.
                String type = i==R.id.rb_p ? "1" : "";
                type = i==R.id.rb_c ? "0" : type;

                ((TransactionsActivity)ctx).changeType(type);
            }
        });

        // a second click on the checked button clears the selection
        View.OnClickListener OC = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!changed && ((RadioButton)v).isChecked()) {
                    // clearCheck fires the checked-change listener, which sets changed and sends
                    // type "" before the next line resets changed.
                    rg_p_c.clearCheck();
                }
                changed = false;
            }
        };
        MainView.findViewById(R.id.rb_p).setOnClickListener(OC);
        MainView.findViewById(R.id.rb_c).setOnClickListener(OC);

        final ListView lv = MainView.findViewById(R.id.list);
        lv.setAdapter(adapter = new TransactionsAdapter(ctx, ((TransactionsActivity)ctx).TransactionsVis));

        // The list's direct parent must be a SwipeRefreshLayout, or this cast throws.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout)lv.getParent();
        swipe.setOnRefreshListener(new RefreshSwipeListener(ctx, swipe));
    }

    void Refresh() {
        // The adapter is null until Binding has run.
        if (adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }
}
