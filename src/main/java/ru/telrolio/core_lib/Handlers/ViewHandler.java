/*
 * Reports whether a view is shown and whether any part of its on-screen rectangle overlaps the
 * display area taken from DisplayMetrics.
 */
package ru.telrolio.core_lib.Handlers;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

public class ViewHandler {

    public static boolean isVisible(View view, Context context){
        if (view == null) {
            return false;
        }
        if (!view.isShown()) {
            return false;
        }
        final Rect actualPosition = new Rect();
        view.getGlobalVisibleRect(actualPosition);
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final Rect screen = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        // intersect also shrinks actualPosition to the overlap; only its boolean result is used.
        return actualPosition.intersect(screen);
    }
}
