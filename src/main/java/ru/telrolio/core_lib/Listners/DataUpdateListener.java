/*
 * Declares a single no-argument callback for signalling a data update.
 */
package ru.telrolio.core_lib.Listners;

public interface DataUpdateListener {
    public void OnDataUpdate();
}
