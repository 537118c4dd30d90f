/*
 * Plain data holder for a user record. Every field is a String, including phoneActivated, which is
 * not stored as a boolean.
 */
package ru.telrolio.jkh_lib.Models;

import ru.telrolio.core_lib.Model.IdentityObject;

public class User extends IdentityObject {
    public String userId;
    public String userUuid;
    public String userKey;
    public String Phone;
    public String  phoneActivated;
    public String Email;
    public String FIO;
    public String jsonParams;
    public String userLogin;
    public String secretQuestionsId;
    public String secretAnswer;
}
