/*
 * Holds one line of a period's bill: a service row when is_root is true, or one of that service's
 * tariff rows when it is false; isPeny marks penalty charges, which are sorted and subtotalled
 * apart.
 */
package ru.telrolio.mod_charge;

import ru.telrolio.core_lib.Model.IdentityObject;

public class Charge extends IdentityObject {
    public String serviceName;
    public String tarifName;
    public String accountId;
    public String ChPeriodId;
    public String id;
    public String serviceId;
    public String serviceTypesId;
    public Double accruedTotal;
    public String unitName;
    public String volumePersonal;
    public String volumePublic;
    public String volumeTotal;
    public String typeName;
    public String unitId;
    public String unitPrice;

    public boolean isPeny=false;
    public boolean is_root=true;

    public Charge(){}

}
