/*
 * Application class marked for Hilt, making it the root of dependency injection.
 */
package ru.telrolio.asb;

import android.app.Application;

import dagger.hilt.android.HiltAndroidApp;

@HiltAndroidApp(Application.class)
public class App extends Hilt_App{
}
