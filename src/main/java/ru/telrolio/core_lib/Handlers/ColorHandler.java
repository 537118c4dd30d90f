package ru.telrolio.core_lib.Handlers;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Colours from resources by id, for setTextColor and colour filters.
 */
public class ColorHandler {

    public static int getColorByRes(Context ctx, int resId) {
        return ContextCompat.getColor(ctx, resId);
    }

    public static int getIntColorByRes(Context ctx, int resId) {
        return ContextCompat.getColor(ctx, resId);
    }
}
