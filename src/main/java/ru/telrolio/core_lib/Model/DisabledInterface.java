/*
 * Four string fields, all null until assigned; equality uses the inherited id.
 */
package ru.telrolio.core_lib.Model;

public class DisabledInterface extends IdentityObject {
    public String name;
    public String accountId;
    public String message;
    public String classNm;
}
