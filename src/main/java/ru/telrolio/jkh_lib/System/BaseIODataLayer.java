/*
 * Runs network work for an ActivitySubjectArea. The constructor stores the activity's first
 * content child as MainView, and SendNegativeReview posts the user's feedback to mail_support.php
 * with the current account's PersonalAccount in the subject line.
 */
package ru.telrolio.jkh_lib.System;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.json.JSONObject;

import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.R;

public class BaseIODataLayer {
    protected View MainView;
    protected ActivitySubjectArea ctx;

    public BaseIODataLayer(ActivitySubjectArea context) {
        ctx = context;
        ViewGroup contentRoot =ctx.findViewById(android.R.id.content);
        // Reading child 0 of android.R.id.content needs the layout to be set already, which
        // ActivitySubjectArea satisfies by building this layer inside its setContentView override.
        MainView=(ViewGroup) contentRoot.getChildAt(0);
    }

    /**
     * Looks up the Account row for LocalDataManager.accountId and fills the rate_subject string
     * with its PersonalAccount, an empty string and the app name.
     */
    protected void SendNegativeReview(String mail){

        JsonStore js =new JsonStore(ctx);
        Account acc=(Account) StoreBase.GetObject(Account.class," accountId = ? ",new String[]{LocalDataManager.accountId});
        js.SetParams("accountId",LocalDataManager.accountId,
                "subject",ctx.getString(R.string.rate_subject,acc.PersonalAccount,"",ctx.getString(R.string.app_name)),
                "body",mail);
        js.RequestForURL("mail_support.php", new ArgumentProc() {
            @Override
            public void Proc(JSONObject res, Context ctx, int code, String s, String data) {
                // Success is judged only by HTTP status 200; any other code shows the failure
                // toast without reading the response.
                if (code==200){
                    Toast.makeText(ctx, "Отзыв отправлен разработчикам", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(ctx, "Что-то у нас настолько все плохо, что даже сообщение не отправилось. Простите =(", Toast.LENGTH_SHORT).show();
                }
            }
        }, JsonStore.RequestMethod.POST, "none",true);
    }

}
