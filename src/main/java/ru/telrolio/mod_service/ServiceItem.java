/*
 * Data holder for a service offered in a catalogue: name, code, price and price code, unit,
 * description, parent, average rating and icon, plus the UI flag IsChecked and counter-service and
 * contractor markers.
 */
package ru.telrolio.mod_service;

import ru.telrolio.core_lib.Model.IdentityObject;

public class ServiceItem extends IdentityObject {

    public String name;
    public String code;
    public String accountId;
    public String cnt;
    public String price;
    public String priceCode;
    public String about;
    public String unit;
    public String parent;
    public String uuid;
    public String viewPath;
    public String rate_avg;
    public String iconUrl;
    public boolean IsChecked;
    public String cont_name;
    /**
     * False unless it is set explicitly.
     */
    public boolean isContractorsService = false;
    public boolean isCounterService;
}
