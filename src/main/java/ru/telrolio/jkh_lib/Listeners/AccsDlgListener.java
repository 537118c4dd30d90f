/*
 * Callback interface whose one method receives an Account object from its caller.
 */
package ru.telrolio.jkh_lib.Listeners;

import ru.telrolio.jkh_lib.Models.Account;

public interface AccsDlgListener {
    void AccsDlgSelect(Account object);
}
