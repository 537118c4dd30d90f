/*
 * Collapses and expands a list of views while the user drags vertically over the touched view,
 * with the first list element as the reference view. On the first touch it records the reference
 * height and each view's measured height. On each move event, dragging up animates the reference
 * height toward 0, and dragging down animates it back to the recorded height, over 500 ms. The
 * update listener scales every view's height by its share of the reference height. onTouch always
 * returns false, so the touched view still handles the event itself.
 */
package ru.telrolio.core_lib.Listners;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class AnimateOnScroll implements View.OnTouchListener {

    ArrayList<View> lst;
    /**
     * Index-aligned with lst and filled once, on the first touch, so each entry is that view's
     * full height.
     */
    ArrayList<Integer> lst_h = new ArrayList<>();
    View Title;
    int TitleHeight = 0;
    boolean initials = false;
    ValueAnimator anim;
    ValueAnimator.AnimatorUpdateListener AUL = null;

    public AnimateOnScroll(ArrayList<View> lst) {
        this.lst = lst;
        if(lst != null && lst.size() > 0) {
            Title = lst.get(0);
        }
        if(Title != null) {
            AUL = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    for(int i = 0; i < AnimateOnScroll.this.lst.size(); i++) {
                        ViewGroup.LayoutParams   HLP = AnimateOnScroll.this.lst.get(i).getLayoutParams();
                        // Each view keeps its height ratio to the reference: with TitleHeight 200,
                        // a view recorded at 100 and an animated value of 50, its height becomes
                        // 50 * (100 / 200) = 25.
                        HLP.height = (int)(val *((double) AnimateOnScroll.this.lst_h.get(i) / AnimateOnScroll.this.TitleHeight ));
                        AnimateOnScroll.this.lst.get(i).setLayoutParams(HLP);
                    }
                }
            };
            anim = new ValueAnimator();
            anim.addUpdateListener(AUL);
            anim.setDuration(500);
        }
    }
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if(Title == null)
            return false;
        // Heights are captured lazily on the first touch, after layout has measured the views, and
        // are never refreshed afterwards.
        if(!initials) {
            initials = true;
            TitleHeight = Title.getMeasuredHeight();
            if(lst != null && lst.size() > 0)
                for(View vw: lst) {
                    lst_h.add(vw.getMeasuredHeight());
                }
        }
        if (e.getAction() == e.ACTION_MOVE)
        {
            try {
                // The last historical sample is the position just before the current one, so DEV
                // is the movement within this event batch; positive means the finger moved up.
                int id = e.getHistorySize()-1;
                if(id < 0)
                    id = 0;
                float oldY = e.getHistoricalY(id);
                float DEV = oldY - e.getY();
                if (DEV > 0) {
                    // Starting from the reference view's current height lets a reversed drag
                    // continue from wherever the previous animation left off.
                    anim.setIntValues(Title.getMeasuredHeight(), 0);
                    anim.start();
                } else if (DEV < 0) {
                    anim.setIntValues(Title.getMeasuredHeight(), TitleHeight);
                    anim.start();
                }
            } catch (IllegalArgumentException err) {
                err.printStackTrace();
            }

        }
        return false;
    }
}
