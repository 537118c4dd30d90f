/*
 * A plain record for one charge or payment on an account, filled from the local store and shown by
 * TransactionsAdapter.
 */
package ru.telrolio.mod_transactions;

import java.util.Date;

import ru.telrolio.core_lib.Model.IdentityObject;

public class TransactionItem extends IdentityObject {
    public String accountId;
    public Date date;
    public String type; // 0 - charge; 1 - pay
    public String url;
    public Double amount;
    public boolean pending, fail;
    public String failMessage;
    public String reason;

    public TransactionItem() {}
}
