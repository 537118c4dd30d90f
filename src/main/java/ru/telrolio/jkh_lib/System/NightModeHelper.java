/*
 * Turns LocalDataManager.nigtn_mode into the AppCompat default night mode, and into the night bits
 * of a Configuration uiMode value.
 */
package ru.telrolio.jkh_lib.System;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

public class NightModeHelper {

    /**
     * Light and dark force the mode, while NM_AUTO and any unknown value follow the system.
     * Exceptions are logged, not thrown.
     */
    public static void setNightMode(Context ctx) {
        try {
            switch (LocalDataManager.nigtn_mode) {
                case LocalDataManager.NM_LIGTH:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case LocalDataManager.NM_DARK:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                default: // авто режим, повторяем системный
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        } catch (Exception e) {
            Log.e("setNightMode", e.getMessage() == null ? "" : e.getMessage());
        }
    }

    /**
     * Together, the three XOR steps clear the night bits. For 0x21 (normal type, night yes), the
     * mask flip gives 0x11, and the NO step then leaves 0x01. The stored mode then sets YES or NO.
     * In auto mode the bits stay 0, which means undefined.
     */
    static int getUiNightMode(int mode) {
        if((mode & Configuration.UI_MODE_NIGHT_MASK) > 0)
            mode ^= Configuration.UI_MODE_NIGHT_MASK;
        if((mode & Configuration.UI_MODE_NIGHT_YES) > 0)
            mode ^= Configuration.UI_MODE_NIGHT_YES;
        if((mode & Configuration.UI_MODE_NIGHT_NO) > 0)
            mode ^= Configuration.UI_MODE_NIGHT_NO;

        if(LocalDataManager.nigtn_mode == LocalDataManager.NM_DARK)
            mode |= Configuration.UI_MODE_NIGHT_YES;
        if(LocalDataManager.nigtn_mode == LocalDataManager.NM_LIGTH)
            mode |= Configuration.UI_MODE_NIGHT_NO;

        return mode;
    }
}
