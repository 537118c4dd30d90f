/*
 * Initializes the SPaySdkApp singleton with the application, production stage, and a helper config
 * with an empty list.
 */
package ru.telrolio.mod_pay;

import java.util.Collections;

import ru.telrolio.core_lib.ViewModel.ActivityBase;
import ru.telrolio.jkh_lib.System.InitializeSberPay;

import spay.sdk.SPaySdkApp;
import spay.sdk.api.SPayHelperConfig;
import spay.sdk.api.SPayStage;

public class InitializeSberPayImpl implements InitializeSberPay {

    @Override
    public void init(ActivityBase activityBase){
        SPaySdkApp.Companion.getInstance().initialize(
                activityBase.getApplication(),
                true,
                SPayStage.Prod,
                new SPayHelperConfig(true, Collections.emptyList()),
                initializationResult -> null);
    }
}
