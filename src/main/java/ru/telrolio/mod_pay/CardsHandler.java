/*
 * Chooses a card icon drawable from the first one or two digits of a card number, returning
 * Integer.MAX_VALUE when nothing matches or the number is null or shorter than two characters.
 */
package ru.telrolio.mod_pay;

public class CardsHandler {
    public static int getCardIconRes(String pan) {
        int res = Integer.MAX_VALUE;
        // At least two characters are needed for the two-digit substring below.
        if (pan != null && pan.length() > 1) {
            // The one-digit match is a fallback; a two-digit match below replaces it.
            switch (pan.substring(0, 1)) {
                case "2": res = R.drawable.ic_card_mir; break;
                case "4": res = R.drawable.ic_card_visa; break;
            }
            // For example, "5105..." misses the first switch but matches "51" here, giving
            // ic_card_mastercard; "4111..." keeps ic_card_visa because "41" has no case.
            switch (pan.substring(0, 2)) {
                case "30": res = R.drawable.ic_card_diners_club; break;
                case "31": res = R.drawable.ic_card_jbc; break;
                case "34": res = R.drawable.ic_card_american_express; break;
                case "35": res = R.drawable.ic_card_jbc; break;
                case "36": res = R.drawable.ic_card_diners_club; break;
                case "37": res = R.drawable.ic_card_american_express; break;
                case "38": res = R.drawable.ic_card_diners_club; break;
                case "50": res = R.drawable.ic_card_maestro; break;
                case "51": res = R.drawable.ic_card_mastercard; break;
                case "52": res = R.drawable.ic_card_mastercard; break;
                case "53": res = R.drawable.ic_card_mastercard; break;
                case "54": res = R.drawable.ic_card_mastercard; break;
                case "55": res = R.drawable.ic_card_mastercard; break;
                case "56": res = R.drawable.ic_card_maestro; break;
                case "57": res = R.drawable.ic_card_maestro; break;
                case "58": res = R.drawable.ic_card_maestro; break;
                case "62": res = R.drawable.ic_card_union_pay; break;
                case "63": res = R.drawable.ic_card_maestro; break;
                case "67": res = R.drawable.ic_card_maestro; break;
            }
        }
        return res;
    }
}
