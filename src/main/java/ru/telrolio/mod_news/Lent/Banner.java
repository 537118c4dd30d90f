/*
 * Banner record cached per accountId through StoreBase; NewsLentData fills it from server JSON,
 * while read is set locally on tap.
 */
package ru.telrolio.mod_news.Lent;

import ru.telrolio.core_lib.Model.IdentityObject;

public class Banner extends IdentityObject {
    public String id;
    public String accountId;
    public String companyId;
    public String name;
    public String url;
    public String imagePath;
    public boolean isEnabled;
    public boolean read;
}
