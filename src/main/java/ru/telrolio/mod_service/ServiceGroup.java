/*
 * Data holder for a service group: name, uuid, parent link, account, icon as a URL or base64 text,
 * and external-link and counter-service settings.
 */
package ru.telrolio.mod_service;

import ru.telrolio.core_lib.Model.IdentityObject;

public class ServiceGroup extends IdentityObject {

    public String name;
    public String uuid;
    public String parent;
    public String accountId;
    public String iconUrl;
    public String iconB64;
    public String ifExternalOpen;
    public String ifExternalOpenUrl;
    public String openLink;
    public boolean isCounterService;
    public String successExitUrl;
}
