package ru.telrolio.core_lib.Handlers;

import ru.telrolio.core_lib.Model.DisabledInterface;
import ru.telrolio.core_lib.Store.StoreBase;

/**
 * Looks up the interfaces the server disabled for an account (the DisabledInterface rows stored from
 * account/getDisabledInterfaces). A result of null means enabled; otherwise the server's message.
 */
public class DisableIntfsHandler {

    public static String isDisabled(String accountId, String className) {
        return find(" accountId=? and classNm=? ", accountId, className);
    }

    public static String isDisabledName(String accountId, String name) {
        return find(" accountId=? and name=? ", accountId, name);
    }

    private static String find(String where, String accountId, String value) {
        if (accountId == null || value == null) {
            return null;
        }
        DisabledInterface row = (DisabledInterface) StoreBase.GetObjectNull(DisabledInterface.class, where,
                new String[]{accountId, value});
        if (row == null) {
            return null;
        }
        return row.message == null ? "" : row.message;
    }
}
