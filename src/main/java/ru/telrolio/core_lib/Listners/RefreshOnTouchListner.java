/*
 * On each move event, infers the drag direction and asks the activity to load data when the view
 * cannot scroll further that way. It always returns false, so the view still handles the touch.
 */
package ru.telrolio.core_lib.Listners;

import android.view.MotionEvent;
import android.view.View;

import ru.telrolio.core_lib.ViewModel.ActivityBase;

public class RefreshOnTouchListner implements View.OnTouchListener {
    ActivityBase ABase;

    public RefreshOnTouchListner(){}

    public RefreshOnTouchListner(ActivityBase ABase){
        this.ABase = ABase;
    }

    public boolean onTouch(View view, MotionEvent e) {
        if (e.getAction() == e.ACTION_MOVE) {
            try {
                int id = e.getHistorySize() - 1;
                if (id < 0)
                    id = 0;
                float DEV = e.getHistoricalY(id) - e.getY();
                int isscrool = 0;
                // A finger moving up (positive DEV) checks scrolling down (1), the direction the
                // content would move.
                if (DEV > 0)
                    isscrool = 1;
                else if (DEV < 0)
                    isscrool = -1;
                if (!view.canScrollVertically(isscrool)) {
                    ABase.LoadDataServ();
                }
            } catch (IllegalArgumentException ignored) {}
        }
        return false;
    }
}
