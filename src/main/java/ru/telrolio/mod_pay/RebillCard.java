/*
 * Holds one saved card: rebill id, card number, default flag, expiry.
 */
package ru.telrolio.mod_pay;

import ru.telrolio.core_lib.Model.IdentityObject;

public class RebillCard extends IdentityObject {
    public String RebillId;
    public String CardPan;
    public boolean Default;
    public String ExpDate;
}
