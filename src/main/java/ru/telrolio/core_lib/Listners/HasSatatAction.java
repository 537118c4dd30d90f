/*
 * Declares one method taking a tag, an object, a category and a label.
 */
package ru.telrolio.core_lib.Listners;

public interface HasSatatAction {
    void sendStatAction(String TAG, Object OBJECT, String category, String lbl);
}
