/*
 * Two callbacks without arguments, onParentRestart and onParentStop, for an implementer to handle.
 */
package ru.telrolio.jkh_lib.Listeners;

public interface StartStopParentListener {
    void onParentRestart();
    void onParentStop();
}
