/*
 * Plain data holder for one company record: its identifiers, two name fields, a phone and a
 * document UUID.
 */
package ru.telrolio.jkh_lib.Models;

import ru.telrolio.core_lib.Model.IdentityObject;

public class Companies extends IdentityObject {

    public String id;
    public String orgUuid;
    public String orgName;
    public String orgNameAlt;
    public String phone;
    public String docUuid;
}
