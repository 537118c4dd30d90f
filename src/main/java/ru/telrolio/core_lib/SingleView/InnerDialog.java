/*
 * BottomDialog subclass that sizes its window in customResume. The window is nearly screen-wide or
 * content-wide and content-high, and it is pinned to the top at offset startY when one was given.
 */
package ru.telrolio.core_lib.SingleView;

import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import ru.telrolio.core_lib.R;
import ru.telrolio.core_lib.ViewModel.ActivityBase;

public class InnerDialog extends BottomDialog {

    /**
     * Integer.MAX_VALUE marks that no vertical position was given, so the window keeps its default
     * gravity.
     */
    public InnerDialog(){startY = Integer.MAX_VALUE;}
    public InnerDialog(Fragment parentFragment){
        super(parentFragment);
        startY = Integer.MAX_VALUE;
    }
    public InnerDialog(Fragment parentFragment, int y){
        super(parentFragment);
        startY = y;
    }
    public boolean isWidthWrapC = false;
    int startY;
    @Override
    protected void customResume(){
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Leaves a margin of 16 units converted by toPixels: on a 1080-pixel display where that
        // returns 48, the width is 1032.
        params.width = size.x - ((ActivityBase)getActivity()).toPixels(16f);

        if(startY != Integer.MAX_VALUE) {
            getDialog().getWindow().setGravity(Gravity.TOP);
            params.y = startY;
        }

        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        if(isWidthWrapC)
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;

        params.windowAnimations = R.style.InnerDialogAnimation;
        getDialog().getWindow().setAttributes(params);

        getDialog().getWindow().getDecorView();

    }
}
