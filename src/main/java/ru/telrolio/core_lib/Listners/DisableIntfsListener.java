/*
 * Declares a lookup returning a String for a given interface name.
 */
package ru.telrolio.core_lib.Listners;

public interface DisableIntfsListener {
    String isIntfDisabled(String IntfName);
}
