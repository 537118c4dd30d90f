/*
 * Callback interface whose one method, openTransactions, receives the Account to act on.
 */
package ru.telrolio.jkh_lib.Listeners;

import ru.telrolio.jkh_lib.Models.Account;

public interface PayFragListener {
    void openTransactions(Account acc);
}
