/*
 * Declares two boolean string checks, a date-time input callback and a dismiss callback.
 */
package ru.telrolio.core_lib.Listners;

import java.util.Date;

public interface DateTimeListener {
    public boolean CheckDatesReserved(String NSing);
    public boolean CheckDatesReserved(String NSing, String Login);
    public void OnDateTimeInput(Date date, String Time, String Login);
    public void OnDismiss(String login);
}
