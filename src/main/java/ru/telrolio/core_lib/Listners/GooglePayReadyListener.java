/*
 * Declares a single no-argument callback with no parameters or result.
 */
package ru.telrolio.core_lib.Listners;

public interface GooglePayReadyListener {
    public void PayReady();
}
