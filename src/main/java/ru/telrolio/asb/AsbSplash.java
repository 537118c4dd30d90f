/*
 * Splash screen that, when the base asks for a theme, forces app-wide light mode.
 */
package ru.telrolio.asb;

import androidx.appcompat.app.AppCompatDelegate;

import ru.telrolio.jkh_lib.Main.Splashscreen.Splashscreen;

public class AsbSplash extends Splashscreen {
    @Override
    public void changeTheme() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
