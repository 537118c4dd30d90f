/*
 * Plain data holder that links an account and a period to a monthly amount stored as a double.
 */
package ru.telrolio.jkh_lib.Models;

import ru.telrolio.core_lib.Model.IdentityObject;

public class ChPeriod extends IdentityObject{

    public String id;
    public String accountId;
    public String periodId;
    public String periodName;
    public double monthAmount;
}
