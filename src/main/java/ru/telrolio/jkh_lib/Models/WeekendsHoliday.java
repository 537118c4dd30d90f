/*
 * Plain data holder for one holiday or weekend entry, with all its dates kept as Strings.
 */
package ru.telrolio.jkh_lib.Models;

import ru.telrolio.core_lib.Model.IdentityObject;

public class WeekendsHoliday extends IdentityObject {

    public String id;
    public String dt;
    public String nameHoliday;
    public String dtCreate;
    public String weekend;
    public String stuffId;

}
