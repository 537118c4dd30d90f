/*
 * Sends account actions to the server and applies the results to the activity that owns this
 * layer. Each method fills a JsonStore with parameters and POSTs them to a path under the apiv2url
 * string. The response then arrives in an ArgumentProc callback. Those callbacks cast ctx to
 * AccountsActivity (del) or AccountItemActivity (the rest), so each method works only when this
 * layer belongs to that activity. On success a callback updates the activity's fields, persists
 * them through StoreBase and calls Binding to redraw. A non-null reply without the expected flag
 * shows a fixed toast, and a null reply shows the ServerErrorHandler message for longCode.
 */
package ru.telrolio.mod_accs;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

public class AccsData extends BaseIODataLayer {


    public AccsData(ActivitySubjectArea ctx) {
        super(ctx);
    }

    /**
     * Removal is local only after the server reports success, so a failed request leaves the list
     * and the store unchanged.
     */
    void del(final Account account, View dialog){
        JsonStore store = new JsonStore(this.ctx);
        store.SetParams("accountId", account.accountId);
        ArgumentProc proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject json, Context ctx, int Code, String longCode, String errMessage) {
                if (json != null && json.optBoolean("success", false)){
                    ((AccountsActivity)AccsData.this.ctx).Accounts.remove(account);
                    // Writes the remaining accounts back to the store under the same user filter
                    // AccountsList reads with, so the deleted account no longer appears there.
                    StoreBase.SetListAsync(Account.class, ((AccountsActivity)AccsData.this.ctx).Accounts, " user=? ", new String[]{LocalDataManager.User});
                    ((AccountsActivity)AccsData.this.ctx).Binding();
                }
                else if (json != null) Toast.makeText(ctx, "Не получилось удалить ЛС", Toast.LENGTH_LONG).show();
                else Toast.makeText(ctx, ServerErrorHandler.GetErrMessage(longCode, "error"), Toast.LENGTH_LONG).show();
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        // The caller's view is given to the store as the view tied to the request, named again by
        // the "ViewDialog" argument below.
        store.ViewDialog = dialog;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "user/removeAccount", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    void getOtherInfo(Account account){

    }

    /**
     * Looks up the display name for an object UUID and caches it as a KeyValue of the object key
     * type. There is no failure branch, so a null reply leaves Obj and the screen unchanged.
     */
    void getObj(String objectUUID){
        JsonStore store = new JsonStore(this.ctx);
        store.SetParams("objectUuid", objectUUID);
        ArgumentProc proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject json, Context ctx, int Code, String longCode, String errMessage) {
                if (json != null){
                    // optString returns an empty string when "name" is absent, so a reply without
                    // it still stores and shows an empty name.
                    KeyValue kv = new KeyValue(objectUUID, json.optString("name"), AccountItemActivity.KEY_VAL_OBJ);
                    ((AccountItemActivity)AccsData.this.ctx).Obj = kv;
                    // The filter matches the same UUID and key type, so a repeated lookup replaces
                    // the cached entry instead of adding another.
                    StoreBase.SetObject(KeyValue.class, kv, " Name = ? and KeyType = ? ", new String[]{objectUUID, AccountItemActivity.KEY_VAL_OBJ});
                    ((AccountItemActivity)AccsData.this.ctx).Binding();
                }
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.ViewDialog = MainView.findViewById(R.id.load);
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/objectInfo", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    void setDelivType(final KeyValue kv){
        // Selecting the delivery type already in effect sends no request. A null kv.Name skips
        // this test and is sent.
        if (kv.Name != null && kv.Name.equals(((AccountItemActivity)ctx).CurAccountInfo.epdDelivType)) return;
        if (((AccountItemActivity)ctx).CurAccount == null) return;
        JsonStore store = new JsonStore(this.ctx);
        store.SetParams("accountId", ((AccountItemActivity)ctx).CurAccount.accountId, "delivType", kv.Name);
        ArgumentProc proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject json, Context ctx, int Code, String longCode, String errMessage) {
                if (json != null && json.optBoolean("success", false)){
                    ((AccountItemActivity)AccsData.this.ctx).CurAccountInfo.epdDelivType = kv.Name;
                    StoreBase.SetObject(AccountOtherInfo.class, ((AccountItemActivity)AccsData.this.ctx).CurAccountInfo, " accountId = ? ", new String[]{((AccountItemActivity)AccsData.this.ctx).CurAccount.accountId});
                    ((AccountItemActivity)AccsData.this.ctx).Binding();
                    ((AccountItemActivity)AccsData.this.ctx).checkEmptyMail(kv);
                }
                else if (json != null) Toast.makeText(ctx, "Не получилось сменить тип доставки", Toast.LENGTH_LONG).show();
                else Toast.makeText(ctx, ServerErrorHandler.GetErrMessage(longCode, "error"), Toast.LENGTH_LONG).show();
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.ViewDialog = MainView.findViewById(R.id.load);
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/changeDelivType", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * The server either applies the address at once ("change") or sends a confirmation code
     * ("sendCode"). If both flags are true, "change" wins.
     */
    void changeMail(String email){
        if (((AccountItemActivity)ctx).CurAccount == null) return;
        JsonStore store = new JsonStore(this.ctx);
        store.SetParams("accountId", ((AccountItemActivity)ctx).CurAccount.accountId, "email", email);
        ArgumentProc proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject json, Context ctx, int Code, String longCode, String errMessage) {
                if (json != null && (json.optBoolean("change", false) || json.optBoolean("sendCode", false))) {
                    if (json.optBoolean("change", false)) ((AccountItemView)((AccountItemActivity)AccsData.this.ctx).ViewLayer).confirmedMail();
                    else if (json.optBoolean("sendCode", false)) ((AccountItemView)((AccountItemActivity)AccsData.this.ctx).ViewLayer).codeMail();
                }
                else if (json != null) Toast.makeText(ctx, "Не получилось отправить код", Toast.LENGTH_LONG).show();
                else Toast.makeText(ctx, ServerErrorHandler.GetErrMessage(longCode, "error"), Toast.LENGTH_LONG).show();
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        // The progress and disabled views are looked up inside the btn_mail container, so only
        // that button reacts during the request.
        store.ViewDialog = MainView.findViewById(R.id.btn_mail).findViewById(R.id.load);
        store.ViewDisabled = MainView.findViewById(R.id.btn_mail).findViewById(R.id.text);
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/changeEmail", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * A correct code ends in the same confirmedMail call as a direct change in changeMail.
     */
    void confirmMail(String code){
        if (((AccountItemActivity)ctx).CurAccount == null) return;
        JsonStore store = new JsonStore(this.ctx);
        store.SetParams("accountId", ((AccountItemActivity)ctx).CurAccount.accountId, "code", code);
        ArgumentProc proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject json, Context ctx, int Code, String longCode, String errMessage) {
                if (json != null && json.optBoolean("success", false)) {
                    ((AccountItemView)((AccountItemActivity)AccsData.this.ctx).ViewLayer).confirmedMail();
                }
                else if (json != null) Toast.makeText(ctx, "Не получилось подтвердить код", Toast.LENGTH_LONG).show();
                else Toast.makeText(ctx, ServerErrorHandler.GetErrMessage(longCode, "error"), Toast.LENGTH_LONG).show();
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        // These views come from the code_mail container instead of btn_mail.
        store.ViewDialog = MainView.findViewById(R.id.code_mail).findViewById(R.id.load);
        store.ViewDisabled = MainView.findViewById(R.id.code_mail).findViewById(R.id.text);
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/confirmEmail", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

}
