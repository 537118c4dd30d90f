/*
 * Callback interface whose one method, onBackClick, returns a boolean to its caller.
 */
package ru.telrolio.jkh_lib.Listeners;

public interface BackBtnProcessing {
    boolean onBackClick();
}
