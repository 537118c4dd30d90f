/*
 * Declares a callback receiving entered text and a caller-supplied tag.
 */
package ru.telrolio.core_lib.Listners;

public interface TextInputListener {
    public void OnTextInput(String TextInput, Object tag);
}
