/*
 * Builds the news screen's UI: the action bar, a radio filter between all news and top posts, and
 * the list with swipe-to-refresh. User actions are sent back to NewsFragment through readAll and
 * changeType. The adapter is bound to the fragment's NewsItemsVis, and Refresh only notifies it.
 */
package ru.telrolio.mod_news.News;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Listners.RefreshSwipeListener;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.mod_news.R;

public class NewsView extends BaseViewLayerFragment {


    NewsAdapter adapter;


    protected NewsView(ActivitySubjectArea ctx, Fragment frag, View MainView) {
        super(ctx, frag, MainView);
    }

    /**
     * Both action bar slots are cleared first, then filled with the news icon on the left and a
     * text button on the right that marks all news notifications read.
     */
    void MainTop() {
        ctx.ViewLayer.clearActionBarBtnView(R.id.lay_left);
        ctx.ViewLayer.clearActionBarBtnView(R.id.lay_right);
        ctx.ViewLayer.setBackBtn(false);

        ImageView imageView = new ImageView(ctx);
        imageView.setImageResource(R.drawable.ic_news_title);
        ctx.ViewLayer.setActionBarBtnView(imageView, R.id.lay_left);

        ctx.ViewLayer.SetTitle("Новости");

        TextView textView = new TextView(ctx);
        textView.setText("Просмотреть все");
        textView.setTextColor(ColorHandler.getColorByRes(ctx, R.color.white_nms));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setGravity(Gravity.CENTER);

        ctx.ViewLayer.setActionBarBtnView(textView, 0, R.id.lay_right);

        // Read only after the view is added to the action bar; before that its layout params are
        // null.
        textView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;


        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewsFragment) frag).readAll();
            }
        });

        ctx.setFonts(textView);


    }

    View getLoad(){
        return MainView.findViewById(R.id.load_wait);
    }

    /**
     * The listener is attached before check(rb_news), so if that call changes the selection,
     * changeType(false) runs and the full list is shown.
     */
    void Binding() {
        RadioGroup rg = MainView.findViewById(R.id.rg_news_top);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                boolean param = false;
                if(id == R.id.rb_top){
                    param = true;
                }
                ((NewsFragment) frag).changeType(param);

            }
        });
        ((RadioGroup) MainView.findViewById(R.id.rg_news_top)).check(R.id.rb_news);

        ListView lv = (ListView) MainView.findViewById(R.id.list);
        // Passes the fragment's own NewsItemsVis instance, so checkType's in-place rebuild plus
        // notifyDataSetChanged is enough to update rows.
        adapter = new NewsAdapter(ctx, ((NewsFragment) frag).NewsItemsVis, frag);
        lv.setAdapter(adapter);
        // The list's direct parent in the layout must be the SwipeRefreshLayout, or this cast
        // throws.
        SwipeRefreshLayout swiperef = (SwipeRefreshLayout)lv.getParent();
        swiperef.setOnRefreshListener(new RefreshSwipeListener(frag, swiperef));

    }

    /**
     * The adapter is null until Binding runs, and the fragment already calls Refresh before that.
     */
    void Refresh(){
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
