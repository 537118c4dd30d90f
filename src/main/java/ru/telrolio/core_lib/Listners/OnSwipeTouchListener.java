/*
 * Lets the user drag the touched view sideways by shifting its left and right margins in opposite
 * directions, and reports swipes through the overridable onSwipeLeft and onSwipeRight hooks. The
 * GestureDetector's scroll callbacks add each step to oldDeviation, and a horizontal fling reports
 * a swipe at once and sets isFlingSwiped. When the finger lifts, onTouch reports a swipe if the
 * offset is far enough from targetPadding and no fling has already done so. ToSwiped then animates
 * the offset back to targetPadding on the main thread. TargetView is taken from the latest onTouch
 * call, so setMargins and ToSwiped only have a view to act on after a touch.
 */
package ru.telrolio.core_lib.Listners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    public View TargetView;
    /**
     * Accumulated drag offset; positive when the finger has moved left, because GestureDetector
     * scroll distances are the previous x minus the current x.
     */
    public float oldDeviation = 0;
    /**
     * Resting offset that ToSwiped animates toward; release decisions measure the distance from
     * this value.
     */
    public int targetPadding = 0;
    public boolean isHorizontScroll = false;
    private boolean isFlingSwiped = false;

    public OnSwipeTouchListener(Context ctx){
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    /**
     * Only views whose layout params are MarginLayoutParams move; for any other params this does
     * nothing.
     */
    void setMargins (int l, int t, int r, int b) {
        if (TargetView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) TargetView.getLayoutParams();
            p.setMargins(l, t, r, b);
            TargetView.requestLayout();
        }
    }
    /**
     * Sets the resting offset back to zero and animates the view there.
     */
    public void BackPublic() {
        targetPadding = 0;
        ToSwiped();
    }

    public void onHorizontScroll(float mov) {
        this.isHorizontScroll = true;
        oldDeviation += mov;
        // Opposite left and right margins shift the view sideways without changing its width; a
        // positive offset moves it left.
        setMargins((int)oldDeviation* -1, 0, (int)oldDeviation,0);
    }

    public boolean onTouch(View v, MotionEvent event) {
        this.TargetView = v;
        int action = event.getAction();
        // Both flags are cleared before the detector runs, because onScroll and onFling set them
        // during onTouchEvent for this same event.
        isHorizontScroll = false;
        isFlingSwiped = false;
        boolean r = gestureDetector.onTouchEvent(event);
        int actionCode = action & MotionEvent.ACTION_MASK;
        if(actionCode == MotionEvent.ACTION_POINTER_UP ||
                actionCode == MotionEvent.ACTION_UP ||
                actionCode == MotionEvent.ACTION_OUTSIDE ||
                actionCode == MotionEvent.ACTION_CANCEL) {
            // On release, unless a fling already reported it, an offset more than 50 past the
            // target counts as a swipe. Above the target means left, below means right. Either
            // way the view then springs back.
            if(oldDeviation != targetPadding){
                if(!isFlingSwiped && Math.abs(oldDeviation - targetPadding) > 50) {
                    if(oldDeviation - targetPadding < 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                }
                ToSwiped();
                // Consuming the UP event after a spring-back stops it from also being handled as a
                // plain click.
                if(actionCode == MotionEvent.ACTION_UP)
                    r = true;
            }
        }
        if(isHorizontScroll) {
            try{
                // Clearing the drawable state drops any pressed highlight while the view is
                // dragged; a view without a background is caught here.
                TargetView.getBackground().setState(new int[] {});
            } catch(NullPointerException e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    /**
     * Steps the offset 20 pixels toward targetPadding every 5 ms and snaps once it is within 30.
     * From 100 with a target of 0 it goes 80, 60, 40, 20, then 0, and the runnable reposts itself
     * until the two are equal.
     */
    public void ToSwiped(){
        final Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(oldDeviation - targetPadding) > 30) {
                    oldDeviation += java.lang.Math.signum(oldDeviation - targetPadding) * -20;
                } else{
                    oldDeviation = targetPadding;
                }
                setMargins((int)oldDeviation* -1, 0, (int)oldDeviation,0);
                if (oldDeviation != targetPadding) {
                    h.postDelayed(this, 5);
                } else {
                    h.removeCallbacks(this);
                }
            }
        }, 5);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distance in pixels between the fling's down and up events.
         */
        public static final int SWIPE_DISTANCE_THRESHOLD = 50;
        /**
         * Velocity in pixels per second, as supplied by GestureDetector.
         */
        private static final int SWIPE_VELOCITY_THRESHOLD = 50;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown keeps the detector receiving the rest of the gesture,
            // which scroll and fling detection depend on.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            // The movement must be mostly horizontal and pass either the distance or the velocity
            // threshold; a rightward fling reports onSwipeRight.
            if (Math.abs(distanceX) > Math.abs(distanceY) && (Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD || Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)) {
                isFlingSwiped = true;
                if (distanceX > 0)
                    onSwipeRight();
                else
                    onSwipeLeft();
            }
            return result;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            onHorizontScroll(distanceX);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Hook for subclasses; it also runs on release when the view was dragged more than 50 pixels
     * right of the target.
     */
    public void onSwipeRight() {
        //Not implemented
    }

    public void onSwipeLeft() {
        //Not implemented
    }
}
