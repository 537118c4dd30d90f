/*
 * Payment callbacks: two take a code and Intent, one an int amount, two nothing.
 */
package ru.telrolio.jkh_lib.Listeners;

import android.content.Intent;

public interface PayFragProcessing {
    void gpPay(int reqCode, Intent data);
    void gpReady();
    void webPay(int resultCode, Intent data);
    void PaySuccess(int amount);
    void PayFail();
}
