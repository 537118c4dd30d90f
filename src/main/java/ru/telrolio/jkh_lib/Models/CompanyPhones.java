/*
 * Plain data holder for one company phone entry. Every field, including the availability times and
 * flags, is a String, so any parsing is left to the callers.
 */
package ru.telrolio.jkh_lib.Models;

import ru.telrolio.core_lib.Model.IdentityObject;

public class CompanyPhones extends IdentityObject {

    public String id;
    public String companyId;
    public String phoneName;
    public String phone;
    public String phoneCompPhones;
    public String availableTimeFrom;
    public String availableTimeto;
    public String allTime;
    public String availableWeekendsHoliday;
    public String accountId;

}
