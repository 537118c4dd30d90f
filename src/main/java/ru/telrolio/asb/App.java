package ru.telrolio.asb;

import dagger.hilt.android.HiltAndroidApp;

/**
 * Root of the Hilt graph, living as long as the application.
 */
@HiltAndroidApp
public class App extends Hilt_App{
}
