/*
 * Callback with a single init step that receives the base activity.
 */
package ru.telrolio.jkh_lib.System;

import ru.telrolio.core_lib.ViewModel.ActivityBase;

public interface InitializeSberPay {
    void init(ActivityBase ctx);
}
