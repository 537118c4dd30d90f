/*
 * Two callbacks, each taking an account id and an amount as strings.
 */
package ru.telrolio.jkh_lib.Listeners;

public interface ChargeDlgListener {
    void openCharge(String accountId, String amount);

    void onPayChargeClick(String accountId, String amount);
}
