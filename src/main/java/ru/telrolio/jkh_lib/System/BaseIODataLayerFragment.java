/*
 * Holds the host activity, a fragment and that fragment's root view for fragment-level data code;
 * it does no work of its own.
 */
package ru.telrolio.jkh_lib.System;

import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseIODataLayerFragment {
    protected View MainView;
    protected ActivitySubjectArea ctx;
    protected Fragment frag;

    public BaseIODataLayerFragment(ActivitySubjectArea context, Fragment fragment, View fragView) {
        ctx = context;
        frag=fragment;
        MainView=fragView;
    }

}
