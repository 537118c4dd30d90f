/*
 * Data holder for a reason record: name, uuid, initiator and account id on top of IdentityObject.
 */
package ru.telrolio.mod_service;

import ru.telrolio.core_lib.Model.IdentityObject;

public class Reason extends IdentityObject {

    public String name;
    public String uuid;
    public String initiator;
    public String accountId;

}
