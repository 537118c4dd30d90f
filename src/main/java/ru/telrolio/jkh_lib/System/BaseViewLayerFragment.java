/*
 * Holds the activity, fragment and root view for subclasses. It builds two-style titles and flags
 * an invalid field by playing the shake animation on it.
 */
package ru.telrolio.jkh_lib.System;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import ru.telrolio.core_lib.Other.CustomTypefaceSpan;
import ru.telrolio.jkh_lib.R;

public class BaseViewLayerFragment {

    protected ActivitySubjectArea ctx;
    protected Fragment frag;
    protected View MainView;

    protected BaseViewLayerFragment(ActivitySubjectArea ctx, Fragment frag, View MainView) {
        this.ctx = ctx;
        this.frag = frag;
        this.MainView = MainView;
    }

    /**
     * Same rule as in the activity helper: from the first newline to the end at 12dp in the
     * regular typeface. The text must contain a newline, or setSpan throws.
     */
    protected Spannable getSpanText(String text) {
        Spannable word = new SpannableString(text);

        word.setSpan(new AbsoluteSizeSpan(12, true), text.indexOf("\n"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        word.setSpan(new CustomTypefaceSpan(ctx.DinDisplayPro_Reg), text.indexOf("\n"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return word;
    }

    //анимация тряски неправильно заполненного поля
    public void needFill(View v){
        final View view = v;
        final Animation shake = AnimationUtils.loadAnimation(v.getContext(),R.anim.shake_errror);
        view.startAnimation(shake);
    }
}
