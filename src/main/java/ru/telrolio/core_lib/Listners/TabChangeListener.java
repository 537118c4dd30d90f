/*
 * Declares a callback receiving the selected tab view and its position.
 */
package ru.telrolio.core_lib.Listners;

import android.view.View;

public interface TabChangeListener{
    public void onChange(View tab, int position);
}
