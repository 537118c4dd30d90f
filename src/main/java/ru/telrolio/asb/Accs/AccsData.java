/*
 * Sends the account screens' server requests and applies the answers to the calling activity. del
 * posts the account id to user/removeAccount and, when the reply has a success flag, removes that
 * account from AccountsActivity's list, saves the rest for the current user and rebinds. getObj
 * posts an object id to account/objectInfo, caches the returned name as a KeyValue on
 * AccountItemActivity and rebinds. Each callback casts ctx to the activity it expects, so del
 * works only for an AccountsActivity and getObj only for an AccountItemActivity.
 */
package ru.telrolio.asb.Accs;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

public class AccsData extends BaseIODataLayer {

    public AccsData(ActivitySubjectArea ctx) {
        super(ctx);
    }

    void del(Account a, View load){

        JsonStore job = new JsonStore(ctx);
        job.SetParams("accountId", a.accountId);

        ArgumentProc o = new ArgumentProc() {
            @Override
            public void Proc(JSONObject json, Context act, int ResponseCode, String error, String errorType) {
                // A reply without success true counts as failure. A parsed reply gives a generic
                // message; a null reply shows the message built from the error text.
                if(json != null && json.optBoolean("success", false)){
                    ((AccountsActivity)(ctx)).Accounts.remove(a);
                    // The list is written back after the removal, under the same user filter it
                    // was read with.
                    StoreBase.SetListAsync(Account.class, ((AccountsActivity)(ctx)).Accounts,
                            " user=? ", new String[]{LocalDataManager.User});

                    ((AccountsActivity)(ctx)).Binding();
                }
                else{
                    if(json != null)
                        Toast.makeText(act, "Не получилось удалить ЛС", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(act, ServerErrorHandler.GetErrMessage(error, "error"), Toast.LENGTH_LONG).show();
                }
            }
        };

        job.ParamType = JsonStore.WO_API_JSON_PARAM;
        job.ViewDialog = load;
        job.RequestForFullURL(ctx.getString(R.string.apiv2url) + "user/removeAccount",
                o, JsonStore.RequestMethod.POST, "ViewDialog", true);

    }

    void getOtherInfo(Account a){

    }

    void getObj(String uuid){

        JsonStore job = new JsonStore(ctx);
        job.SetParams("objectUuid", uuid);

        ArgumentProc o = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jsonObject, Context a, int ResponseCode, String kod, String error) {

                // A null reply is dropped with no message, leaving Obj as it was loaded from the
                // store.
                if(jsonObject != null){
                    // optString gives an empty string when the reply has no name.
                    KeyValue obj = new KeyValue(uuid, jsonObject.optString("name"), AccountItemActivity.KEY_VAL_OBJ);
                    ((AccountItemActivity)(ctx)).Obj = obj;
                    // Stored under the same name and type pair that LoadDataLocal queries, so the
                    // next LoadDataLocal finds it.
                    StoreBase.SetObject(KeyValue.class, obj, " Name = ? and KeyType = ? ", new String[]{uuid, AccountItemActivity.KEY_VAL_OBJ});

                    ((AccountItemActivity)(ctx)).Binding();
                }
            }
        };

        job.ParamType = JsonStore.WO_API_JSON_PARAM;
        job.ViewDialog = MainView.findViewById(R.id.load);
        job.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/objectInfo",
                o, JsonStore.RequestMethod.POST, "ViewDialog", true);

    }
}
