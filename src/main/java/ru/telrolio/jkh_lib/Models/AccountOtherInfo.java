/*
 * Plain data holder for extra per-account details, with no logic of its own. The flags use the
 * Boolean wrapper type, so each one can stay null, except showCameras, which starts as false.
 */
package ru.telrolio.jkh_lib.Models;

import ru.telrolio.core_lib.Model.IdentityObject;

public class AccountOtherInfo extends IdentityObject {
    public String accountId;

    public String objectUUID;
    public String addressUUID;
    public String square;
    public String tariff;
    public String countPeople;
    public String ownerFio;
    public String ownerTypeDescr;
    public String flatTypeDesc;
    public String documentDescr;
    public String documentTypeDescr;
    public String companyId;
    /**
     * ActivitySubjectArea.count_Rate_Us parses this field as a JSON object and reads its
     * notShowRating flag.
     */
    public String jsonParams;
    public String email;
    public String jsonTenants;
    public Boolean  isOfferAccepted;
    public String  epdDelivType;
    public String  epdDelivAvTypes;
    public Boolean  epdDelivChange;
    public String  internetTvUrl;
    public Boolean   is_mosoblerc;
    public Boolean  showMail;
    public Boolean  certificatesAreAvailable;
    public Boolean  showCameras = false;
    public String   certificatesUnavPhone;
    public String   certificatesUnavailableMessage;
}
