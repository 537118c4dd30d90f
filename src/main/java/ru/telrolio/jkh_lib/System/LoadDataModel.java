/*
 * Database row that LocalDataManager.SaveToDB fills from its account fields and LoadFromDB reads
 * back; every field starts null.
 */
package ru.telrolio.jkh_lib.System;

import ru.telrolio.core_lib.Model.IdentityObject;

public class LoadDataModel extends IdentityObject {
    public String PersonalAccount = null;
    public String Password = null;
    public String Acc_Uuid = null;
    public String CompanyID = null;
    public String User = null;
    public String accId = null;
    public String userId = null;
    public String emptyFS = null;
}
