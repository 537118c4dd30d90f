package ru.telrolio.core_lib.Handlers;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread after a delay in milliseconds.
 */
public class DelayHandler {

    public static void Delay(Runnable task, int ms) {
        new Handler(Looper.getMainLooper()).postDelayed(task, ms);
    }
}
