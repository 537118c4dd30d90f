/*
 * Declares a callback sending a rate string, a float value and an entity id.
 */
package ru.telrolio.core_lib.Listners;

public interface RateDialogListener {
    public void SendRate(String rate, float ratin_value, String entity_id);
}
