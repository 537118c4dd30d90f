/*
 * Data holder for a work type with code, names, parent link and account.
 */
package ru.telrolio.mod_service;

import androidx.annotation.NonNull;

import ru.telrolio.core_lib.Model.IdentityObject;

public class WorkType extends IdentityObject {
    public String uuid;
    public String code;
    public String name;
    public String publicName;
    public String parentUUID;
    public String accountId;

    /**
     * Returns publicName, not name, so list displays show the public label.
     */
    @NonNull
    @Override
    public String toString() {
        return publicName;
    }
}
