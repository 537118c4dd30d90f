/*
 * Plain data holder for one account record, with public fields and no methods of its own; active
 * starts as true and Saldo is stored as a double.
 */
package ru.telrolio.jkh_lib.Models;

import ru.telrolio.core_lib.Model.IdentityObject;

public class Account extends IdentityObject {
    public String accountId;
    public String CompanyID;
    public String PersonalAccount;
    public String FIO;
    public String Address;
    public double Saldo;
    public String user;
    public String parent;
    public boolean active=true;
    public String jsonParams;
    public String accountUUID;
    public String addressUUID;
    public String Description;
    public String inn;
    public String error;
}
