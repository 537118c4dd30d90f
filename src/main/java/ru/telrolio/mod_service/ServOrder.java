/*
 * Mutable service-order record with public fields for ids, subject and text, status and payment
 * state, quantity and units, customer contact and address, rating, desired date and time, and
 * service code, name and price. Beyond what IdentityObject provides, it has no behaviour.
 */
package ru.telrolio.mod_service;

import java.util.ArrayList;
import java.util.Date;

import ru.telrolio.core_lib.Model.IdentityObject;

public class ServOrder extends IdentityObject {

    public int isPayable;
    public String id;
    public String externalId;
    public String subject;
    public String status;
    public String payStatus;
    public String units;
    public int Attach;
    public String text;
    public int qty;
    public String Phone;
    public String FIO;
    public String Address;
    public int rating;
    public String comments;
    public String number;
    public String GroupId;
    public String ServiceId;
    public Date Date;
    /**
     * Other ServOrder records nested under this one.
     */
    public ArrayList<ServOrder> arr;
    public String isAccepted;
    public String answer;
    public String isArchive;
    public String analytics;
    public String cancelReason;
    /**
     * Starts as an empty string rather than null.
     */
    public String orderType = "";
    public String servcode;
    public String servname;
    public String servprice;
    public String accountId;
    public String unionId;
    public String desireDate;
    public String desireTime;
    public String ratingComment;
    public boolean showRating;
    public String providerStatus;
    public String floor;


}
