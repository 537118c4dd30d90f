/*
 * Data holder for a work analytic linked to a work type through workTypeUUID.
 */
package ru.telrolio.mod_service;

import androidx.annotation.NonNull;

import ru.telrolio.core_lib.Model.IdentityObject;

public class WorkAnalytic extends IdentityObject {
    public String uuid;
    public String name;
    public String description;
    public String workTypeUUID;

    /**
     * Returns name, so adapters that render items through toString show the analytic's name.
     */
    @NonNull
    @Override
    public String toString() {
        return name;
    }
}
