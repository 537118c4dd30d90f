/*
 * Draws the banner strip for NewsLentFragment. Binding rebuilds the row of banner views from the
 * shared Banners list and hides the whole strip when the list is empty. Each banner view shows a
 * read or unread border and its image, and passes taps to the fragment. scrollOne and
 * newElementScroll carry out the auto-scroll steps that the fragment schedules.
 */
package ru.telrolio.mod_news.Lent;

import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import ru.telrolio.core_lib.Handlers.DownloadImageTask;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.mod_news.R;

public class NewsLentView extends BaseViewLayerFragment {
    protected NewsLentView(ActivitySubjectArea baseactivity, Fragment baseFragment, View mainview) {
        super(baseactivity, baseFragment, mainview);

    }

    View getLoad() {return MainView.findViewById(R.id.load);}
    void Binding()
    {
        LinearLayout list = MainView.findViewById(R.id.lay_list);
        list.removeAllViews();
        View view = new View(ctx);
        // A spacer of toPixels(10) width sits at each end of the row. newElementScroll relies on
        // them: it inserts before the last child and removes the view then at index 1.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ctx.toPixels(10),1);
        view.setLayoutParams(params);
        list.addView(view);
        for (Banner bnr:((NewsLentFragment)frag).Banners)
        {
            list.addView(getView4Bnr(bnr,list));
        }
        view = new View(ctx);
        view.setLayoutParams(params);
        list.addView(view);
        if (((NewsLentFragment)frag).Banners.size()>0)
        {
            MainView.setVisibility(View.VISIBLE);
        }
        else MainView.setVisibility(View.GONE);
    }
    View getView4Bnr(Banner bnr, LinearLayout list)
    {
        final View view = ctx.getLayoutInflater().inflate(R.layout.baner,list,false);
        // Read banners get the gray border and unread ones the green border; cliked switches a
        // banner to gray as soon as it is tapped.
        if (bnr.read)
            view.setBackgroundResource(R.drawable.bkgr_stroke_gray_r12);
        else
            view.setBackgroundResource(R.drawable.bkgr_stroke_green_r12);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewsLentFragment)frag).Click(bnr,view);
            }
        });
        ImageView img = view.findViewById(R.id.img);
        img.setClipToOutline(true);
        // The image is first set through getImageLocal, then requested again for the same path by
        // a DownloadImageTask.
        DownloadImageTask.getImageLocal(img ,ctx.getResources(),bnr.imagePath,ctx);
        DownloadImageTask dwn = new DownloadImageTask(img, ctx.getResources(),ctx);
        dwn.execute(bnr.imagePath);
        return view;
    }

    void cliked(View itemView)
    {
        itemView.setBackgroundResource(R.drawable.bkgr_stroke_gray_r12);
    }
    /**
     * Advances the strip by toPixels(140), the step used by each auto-scroll tick.
     */
    void scrollOne()
    {
        ((HorizontalScrollView)MainView.findViewById(R.id.scroll)).smoothScrollBy(ctx.toPixels(140),0);
    }

    void newElementScroll(Banner bnr) {
        final LinearLayout ll = MainView.findViewById(R.id.lay_list);
        // Guards the getChildAt(1) call below.
        if (ll.getChildCount() < 2)
            return;
        // Example: [spacer, A, B, C, spacer] becomes [spacer, A, B, C, A2, spacer] with a new view
        // for the rotated banner. About 1000 ms later, after one scroll step, A is removed,
        // leaving [spacer, B, C, A2, spacer] to match the rotated list.
        final View first = ll.getChildAt(1);
        ll.addView(getView4Bnr(bnr,ll),ll.getChildCount()-1);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollOne();
                    }
                });

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The banner view that followed the leading spacer when this element was added.
                        ll.removeView(first);
                    }
                }, 500);
            }
        },500);



    }
}
