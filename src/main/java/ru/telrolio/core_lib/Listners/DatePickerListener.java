/*
 * Declares a callback receiving a chosen Date and a caller-supplied identifier.
 */
package ru.telrolio.core_lib.Listners;

import java.util.Date;

public interface DatePickerListener {
    public void OnDateInput(Date date, Object Identifier);
}
