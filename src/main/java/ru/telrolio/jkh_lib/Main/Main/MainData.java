/*
 * Sends the main screen's account-related POST requests to paths under the apiv2url string
 * resource, building one fresh JsonStore per call. Each reply is handled in an ArgumentProc
 * callback that parses the JSON, writes the result through StoreBase and notifies the host
 * activity. The account list, per-account info, current charge period, extra account details,
 * background image and disabled interfaces are each fetched this way; getAccounts chains into
 * getAllAccInfo when the host is not a MainActivity. Shared state is ctx from BaseIODataLayer plus
 * LocalDataManager's User and accountId, and several callbacks cast ctx to MainActivity, so those
 * methods need that host.
 */
package ru.telrolio.jkh_lib.Main.Main;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.Model.DisabledInterface;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.Models.ChPeriod;
import ru.telrolio.jkh_lib.R;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;
import ru.telrolio.jkh_lib.System.push.PushService;
import ru.telrolio.jkh_lib.System.push.PushTokenUtils;
import ru.telrolio.jkh_lib.System.push.TokenCompleteListener;

public class MainData extends BaseIODataLayer {
    public MainData(ActivitySubjectArea ctx) {
        super(ctx);
    }

    /**
     * Passes the activity's own Accounts list, which the static overload rewrites in place.
     */
    void getAccounts (View view){
        getAccounts(view,ctx,((MainActivity)ctx).Accounts);
    }

    /**
     * Replaces the list's contents with the reply's accounts using clear then addAll, so every
     * holder of the same list reference sees the new set. Existing Account objects are reused by
     * id through a JSONObject acting as an id-to-index map, which keeps fields filled by earlier
     * info calls. With A and B held and B and C returned, B's object is updated, C is created and
     * A is dropped.
     */
    public static void getAccounts(View view,ActivitySubjectArea ctx, ArrayList<Account> Accounts){
        JsonStore jsonAcc = new JsonStore(ctx);
        ArgumentProc APAcc = (data,mContext,status,message,d)->{
            if (data!=null&&data.has("accounts")) {
                try {
                    JSONArray accounts = data.getJSONArray("accounts");
                    ArrayList<Account> list = new ArrayList<>();
                    JSONObject map = new JSONObject();
                    for (int j=0;j<Accounts.size();j++){
                        map.put(Accounts.get(j).accountId, j);
                    }
                    for (int i=0;i<accounts.length();i++) {
                        Account acc = new Account();
                        JSONObject account = accounts.getJSONObject(i);
                        if (map.has(account.optString("id", ""))) {
                            // The has check above guarantees the id is present, so the fallback
                            // index 0 is not reached here.
                            acc = Accounts.get(map.optInt(account.optString("id", ""), 0));
                        }
                        acc.PersonalAccount = account.optString("externalAccountNum", "");
                        acc.accountId = account.optString("id", "");
                        acc.FIO = account.optString("ownerFio", "");
                        acc.user = LocalDataManager.User;
                        // active changes only when the reply carries accountActive. Otherwise a
                        // reused object keeps its previous value and a new one keeps the Account
                        // default.
                        if (account.has("accountActive"))
                            acc.active = account.optBoolean("accountActive");
                        list.add(acc);
                    }
                    Accounts.clear();
                    Accounts.addAll(list);
                    // Stored asynchronously under a where clause on the current user, after the
                    // in-memory list is already updated.
                    StoreBase.SetListAsync(Account.class,Accounts," user=? ",new String[]{LocalDataManager.User});
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any reply without an accounts array, including null data, lands here. The toast
                // appears only when a view was passed in.
                if (view !=null)
                    Toast.makeText(mContext, ServerErrorHandler.GetErrMessage(message,"error"), Toast.LENGTH_LONG).show();
                if (ctx instanceof MainActivity) {
                    // A 404 status, or a message containing one of two fixed server texts, makes
                    // MainActivity start its add-account request.
                    if (status==404 || (message!=null &&
                            (message.contains("\"Не смогли найти аккаунты\"") || message.contains("\"Не найдены аккаунты\""))))
                        ((MainActivity) ctx).addAccRequest();
                }
            }
            // Runs after success and failure alike. MainActivity picks its current account and is
            // told the list is ready, while any other host starts info requests for every account
            // in the list, which may be unchanged.
            if (ctx instanceof MainActivity) {
                ((MainActivity) ctx).setCurAcc();
                ((MainActivity) ctx).accountsGeted();
            } else
                getAllAccInfo(view,ctx, Accounts);
        };
        jsonAcc.ParamType = JsonStore.WO_API_JSON_PARAM;
        jsonAcc.ViewDialog=view;
        jsonAcc.RequestForFullURL(ctx.getString(R.string.apiv2url)+"user/accounts", APAcc, JsonStore.RequestMethod.POST,"ViewDialog", true);
    }

    /**
     * Starts one independent request per account. Replies may arrive in any order, and each one
     * updates only its own account.
     */
    static void getAllAccInfo(View load, ActivitySubjectArea ctx, ArrayList<Account> list){
        for (Account acc:list)
            getAccInfo(acc,load,ctx);
    }
    void getAccInfo(Account acc,View load){
       getAccInfo(acc,load,ctx);
    }

    /**
     * Fills address, balance, company and a flags string on the given Account object itself, then
     * saves it and notifies the host. The view doubles as the request's progress target and as the
     * switch that allows error toasts.
     */
    static void getAccInfo(Account acc,View load,ActivitySubjectArea ctx){
        JsonStore jsonInfo = new JsonStore(ctx);
        jsonInfo.SetParams("accountId",acc.accountId);
        ArgumentProc APinfo = new ArgumentProc() {
            @Override
            public void Proc(JSONObject data, Context mContext, int status, String message, String d) {
                if (data!=null){
                    acc.Address = data.optString("address","");
                    // Balance arrives in hundredths, so 12345 becomes 123.45. A missing balance
                    // gives optDouble's NaN default, which stays NaN after division.
                    acc.Saldo = data.optDouble("balance")/100;
                    acc.CompanyID = data.optString("companyId","");
                    // Five server flags are packed into a JSON string on the account, each written
                    // as false when absent.
                    JSONObject js = new JSONObject();
                    try {
                        js.put("AutopaymentOn",data.optBoolean("AutopaymentOn",false));
                        js.put("RebillOn",data.optBoolean("RebillOn",false));
                        js.put("KapremontAutopaymentOn",data.optBoolean("KapremontAutopaymentOn",false));
                        js.put("KapremontRebillOn",data.optBoolean("KapremontRebillOn",false));
                        js.put("openIfNotActiv",data.optBoolean("openIfNotActiv",false));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    acc.jsonParams = js.toString();
                    // Only the string "0" clears active, and this reply never sets it back to
                    // true, so only a later getAccounts reply with accountActive can reactivate
                    // the account.
                    if (data.has("isActive") && data.optString("isActive").equals("0"))
                        acc.active = false;
                    // Written to the row matching the current user and this accountId.
                    StoreBase.SetObject(Account.class,acc," user=? and accountId=? ",new String[]{LocalDataManager.User,acc.accountId});

                    // MainActivity receives the updated account and compares it with its current
                    // one; any other host is simply refreshed.
                    if (ctx instanceof MainActivity) {
                        ((MainActivity) ctx).accountGeted(acc);
                        ((MainActivity) ctx).checkCurAcc(acc);
                    } else
                        ctx.PublicRefresh();
                } else {
                    if (load != null) {
                        String mess = ServerErrorHandler.GetErrMessage(message,"error");
                        // Messages longer than 50 characters are cut to their first 50 plus "...",
                        // so a 70-character message loses its last 20.
                        Toast.makeText(mContext,mess.length()>50 ? mess.substring(0,50)+"..." : mess,Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        jsonInfo.ParamType = JsonStore.WO_API_JSON_PARAM;
        jsonInfo.ViewDialog=load;
        jsonInfo.RequestForFullURL(ctx.getString(R.string.apiv2url)+"account/info", APinfo, JsonStore.RequestMethod.POST,"ViewDialog", true);
    }

    /**
     * Fetches charge periods for the account and keeps only the first entry. The callback casts
     * ctx to MainActivity unconditionally, so a MainActivity host is required.
     */
    protected void getCharge (Account curAccount,View load){

        JsonStore jsonCharge= new JsonStore(ctx);
        jsonCharge.SetParams("accountId", curAccount.accountId);
        ArgumentProc APCharge = new ArgumentProc() {
            @Override
            public void Proc(JSONObject data, Context mContext, int status, String message, String d) {
                if (data!=null){
                    try {
                        // Empty or missing chargePeriods, and null data, report false to
                        // isChargesNotEmpty. A JSONException is swallowed without reporting either
                        // way.
                        if (data.has("chargePeriods") && data.getJSONArray("chargePeriods").length() > 0) {
                            data = data.getJSONArray("chargePeriods").getJSONObject(0);
                            ChPeriod charge = new ChPeriod();
                            charge.accountId = data.optString("accountId", "");
                            charge.id = data.optString("id", "");
                            // monthAmount is also in hundredths, so 4550 becomes 45.5.
                            charge.monthAmount = data.optDouble("monthAmount") / 100;
                            charge.periodId = data.optString("periodId", "");
                            charge.periodName = data.optString("periodName", "");
                            // Keyed by accountId and periodId, so a repeated reply for the same
                            // period writes the same row.
                            StoreBase.SetObject(ChPeriod.class, charge, " accountId=? and periodId=? ", new String[]{charge.accountId, charge.periodId});
                            ((MainActivity) ctx).periodGeted(charge);
                            ((MainActivity) ctx).isChargesNotEmpty(true);
                        } else
                            ((MainActivity) ctx).isChargesNotEmpty(false);
                    } catch (JSONException ignored) {}
                } else {
                    ((MainActivity) ctx).isChargesNotEmpty(false);
                    if (load != null) {
                        Toast.makeText(mContext, ServerErrorHandler.GetErrMessage(message, "error"), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        jsonCharge.ParamType = JsonStore.WO_API_JSON_PARAM;
        jsonCharge.ViewDialog = load;
        jsonCharge.RequestForFullURL(ctx.getString(R.string.apiv2url)+"charge/periods", APCharge, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * The JsonStore is created up front and captured by the listener, which runs once the push
     * library reports a token. A null token sends nothing, the server's reply is only logged, and
     * an IllegalStateException thrown while obtaining or sending the token is dropped.
     */
    void sendToken( ) {
        JsonStore jsonToken = new JsonStore(ctx);
        try {
            PushTokenUtils.getInstance(ctx).sendToken(new TokenCompleteListener() {
                @Override
                public void onTokenComplete(String token, PushService pushService) {
                    if (token != null) {
                        // Sends the LocalDataManager.accountId current when the callback runs,
                        // along with the push service's name as tokenType.
                        jsonToken.SetParams("account_id",LocalDataManager.accountId, "token", token, "tokenType",pushService.getName());
                        ArgumentProc APToken = (data, mContext, status, message, d) -> {
                            Log.d("PushTokenUtils", "onTokenComplete: "+status+" "+message);
                        };
                        jsonToken.ParamType = JsonStore.WO_API_JSON_PARAM;
                        jsonToken.RequestForFullURL(ctx.getString(R.string.apiv2url) + "auth/setToken", APToken, JsonStore.RequestMethod.POST, "ViewDialog", true);
                    }
                }
            });
        } catch (IllegalStateException ignored){}
    }

    /**
     * Loads extra details for the account into a new AccountOtherInfo row. Unlike the other
     * requests, this one has no ViewDialog and passes "none" instead of "ViewDialog". isClose is
     * called right after the request starts, without waiting for the reply.
     */
    void getAccOtherInfo(Account curAccount){
        JsonStore jsonInfo= new JsonStore(ctx);
        jsonInfo.SetParams("accountId", curAccount.accountId);
        ArgumentProc APOInfo = new ArgumentProc() {
            @Override
            public void Proc(JSONObject data, Context mContext, int status, String message, String d) {
                if (data!=null){
                    AccountOtherInfo otherInfo = new AccountOtherInfo();
                    otherInfo.accountId = curAccount.accountId;
                    otherInfo.objectUUID = data.optString("objectUUID");
                    otherInfo.addressUUID = data.optString("addressUUID");
                    otherInfo.companyId = data.optString("companyId");
                    otherInfo.ownerFio = data.optString("ownerFio");
                    otherInfo.ownerTypeDescr = data.optString("ownerTypeName");
                    otherInfo.internetTvUrl = data.optString("internetTvUrl");
                    otherInfo.isOfferAccepted = data.optBoolean("offerAgree");
                    try {
                        // The first owner overrides the top-level ownerFio and ownerTypeName
                        // values, and each further owner's name is appended, so owners X, Y and Z
                        // give "X, Y, Z". A missing owners array throws on the first getJSONArray
                        // and leaves the top-level values in place.
                        if (data.getJSONArray("owners").length() > 0) {
                            otherInfo.ownerFio = data.getJSONArray("owners").getJSONObject(0).optString("name");
                            otherInfo.ownerTypeDescr = data.getJSONArray("owners").getJSONObject(0).optString("ownerTypeDescr");
                            otherInfo.documentDescr = data.getJSONArray("owners").getJSONObject(0).optString("documentDescr");
                            otherInfo.documentTypeDescr = data.getJSONArray("owners").getJSONObject(0).optString("documentTypeDescr");
                        }
                        if (data.getJSONArray("owners").length() > 1) {
                            for (int i = 1; i < data.getJSONArray("owners").length(); i++) {
                                otherInfo.ownerFio += ", " + data.getJSONArray("owners").getJSONObject(i).optString("name");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // A missing flat object throws before either field is set. Because each
                        // block has its own try, one missing object does not stop the fields after
                        // it.
                        otherInfo.square = data.getJSONObject("flat").optString("square");
                        otherInfo.flatTypeDesc = data.getJSONObject("flat").optString("typeDesc");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        otherInfo.is_mosoblerc = data.getJSONObject("vzaimorascheti").optBoolean("is_mosoblerc");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    otherInfo.jsonTenants = data.optString("tenants");
                    otherInfo.certificatesAreAvailable = data.optBoolean("certificatesAreAvailable");
                    otherInfo.certificatesUnavailableMessage = data.optString("certificatesUnavailableMessage");
                    otherInfo.certificatesUnavPhone = data.optString("certificatesUnavPhone");
                    otherInfo.showMail = data.optBoolean("showMail");
                    // The isNull check stores empty text for a missing or JSON null email, instead
                    // of whatever optString would return.
                    otherInfo.email = data.isNull("email") ? "" : data.optString("email");

                    otherInfo.epdDelivChange = data.optBoolean("epdDelivChange");
                    otherInfo.epdDelivType = data.isNull("epdDelivType") ? "" : data.optString("epdDelivType");
                    try {
                        // Available delivery types are kept as the array's JSON text. A present
                        // value that is not an array throws and leaves the field unset.
                        otherInfo.epdDelivAvTypes = data.isNull("epdDelivAvTypes") ? "" : data.getJSONArray("epdDelivAvTypes").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    otherInfo.showCameras = data.optBoolean("accessToCameras");

                    // Server keys are renamed inside jsonParams: for example,
                    // shouldShowNewAgreementPopup becomes newAgreement and epdNotification becomes
                    // needChangeEPD.
                    JSONObject js = new JSONObject();
                    // Each put has its own try, so a missing part, such as shouldConfirmContacts
                    // or companyParams, drops only its own key.
                    try {
                        js.put("newPhoneConfirm",data.optBoolean("shouldConfirmEmailOrPhoneForAgreement"));
                    } catch (Exception ignored) {
                    }
                    try {
                        js.put("newAgreement",data.optBoolean("shouldShowNewAgreementPopup"));
                    } catch (Exception ignored) {
                    }
                    try {
                        js.put("allowReclame",data.optString("allowReclame"));
                    } catch (Exception ignored) {
                    }
                    try {
                        js.put("phoneConfirmationId",data.getJSONObject("shouldConfirmContacts").getString("phoneConfirmationId"));
                    } catch (Exception ignored) {
                    }
                    try {
                        js.put("emailConfirmationId",data.getJSONObject("shouldConfirmContacts").getString("emailConfirmationId"));
                    } catch (Exception ignored) {
                    }
                    try {
                        js.put("needChangeEPD",data.optBoolean("epdNotification"));
                    } catch (Exception ignored) {
                    }
                    try {
                        js.put("notShowRating",data.optBoolean("notShowRating"));
                    } catch (Exception ignored) {
                    }
                    try {
                        js.put("companyParams",data.getJSONObject("companyParams"));
                    } catch (Exception ignored) {
                    }
                    otherInfo.jsonParams = js.toString();

                    // Keyed by accountId only; MainActivity is told the details changed after the
                    // write.
                    StoreBase.SetObject(AccountOtherInfo.class, otherInfo, " accountId = ? ", new String[]{curAccount.accountId});
                    ((MainActivity) ctx).otherInfoUpdated();
                }
            }
        };
        jsonInfo.ParamType = JsonStore.WO_API_JSON_PARAM;
        jsonInfo.RequestForFullURL(ctx.getString(R.string.apiv2url)+"account/otherInfo", APOInfo, JsonStore.RequestMethod.POST,"none", true);

        ((MainActivity) ctx).isClose(curAccount);
    }

    /**
     * Applies the cached background for the current account immediately, or the back_main drawable
     * if there is none, before the network reply arrives. The cache is the KeyValue row whose Name
     * is the accountId and whose KeyType is background_uri.
     */
    void getBackground (){
        KeyValue kv = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ",
                new String[]{LocalDataManager.accountId,"background_uri"});
        // Empty text, null and the literal text "null" all count as no cached uri.
        if (kv!=null && kv.Value!=null && !kv.Value.equals("") && !kv.Value.equals("null"))
            ((MainActivity) ctx).ViewLayer.SetBackground(kv.Value);
        else ((MainActivity) ctx).ViewLayer.SetBackgroundRes(R.drawable.back_main);

        JsonStore jsonBack = new JsonStore(ctx);
        jsonBack.SetParams("accountId",LocalDataManager.accountId);
        ArgumentProc APBack = new ArgumentProc() {
            @Override
            public void Proc(JSONObject data, Context mContext, int status, String message, String d) {
                if (data!=null){
                    String s = data.isNull("fileuri") ? "" : data.optString("fileuri");
                    KeyValue kv = new KeyValue(LocalDataManager.accountId,s,"background_uri");
                    // Only a non-empty uri other than "null" is cached and applied, so an empty
                    // reply leaves both the screen and the cache unchanged.
                    if (!s.equals("") && !s.equals("null")) {
                        StoreBase.SetObject(KeyValue.class, kv, " Name = ? and KeyType = ? ", new String[]{LocalDataManager.accountId, "background_uri"});
                        ((MainActivity) ctx).ViewLayer.SetBackground(s);
                    }
                }
            }
        };
        jsonBack.ParamType = JsonStore.WO_API_JSON_PARAM;
        jsonBack.RequestForFullURL(ctx.getString(R.string.apiv2url)+"account/background", APBack, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Rebuilds the stored DisabledInterface list for the current account from the reply. Null data
     * stores nothing, and a JSONException partway through the array keeps the entries parsed so
     * far.
     */
    void getDisabledInterfaces (){

        JsonStore jsonIntfafs = new JsonStore(ctx);
        jsonIntfafs.SetParams("accountId",LocalDataManager.accountId);
        ArgumentProc APIntfaces = new ArgumentProc() {
            @Override
            public void Proc(JSONObject data, Context mContext, int status, String message, String d) {
                if (data!=null){
                    ArrayList<DisabledInterface> disBlist = new ArrayList<>();
                    if (data.has("interfaces") && !data.isNull("interfaces")) {
                        try {
                            JSONArray arr = data.getJSONArray("interfaces");
                            for (int i=0;i<arr.length();i++){
                                JSONObject obj = arr.optJSONObject(i);
                                DisabledInterface disabled = new DisabledInterface();
                                disabled.accountId = LocalDataManager.accountId;
                                disabled.name = obj.optString("name");
                                disabled.message = obj.optString("message");
                                // For the name "news", looks up push_open_news first and then
                                // disabl_intf_news if that is empty. classNm takes the segment
                                // after the first "@" and stays unset when the text has none.
                                String open = ResHandler.getString(ctx,"push_open_"+disabled.name);
                                if (open.equals(""))
                                    open = ResHandler.getString(ctx,"disabl_intf_"+disabled.name);
                                if (open.split("@").length>1)
                                    disabled.classNm = open.split("@")[1];
                                disBlist.add(disabled);
                            }
                        } catch (JSONException ignored){}
                    }
                    // A closed account's blocks are added once, after the server's list.
                    disBlist.addAll(getDIifAccClosed());
                    // Saved synchronously with SetList under the account's where clause, unlike
                    // the asynchronous list write in getAccounts.
                    StoreBase.SetList(DisabledInterface.class,disBlist," accountId=? ",new String[]{LocalDataManager.accountId});
                }
            }
        };
        jsonIntfafs.ParamType = JsonStore.WO_API_JSON_PARAM;
        jsonIntfafs.RequestForFullURL(ctx.getString(R.string.apiv2url)+"account/getDisabledInterfaces", APIntfaces, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Reads the stored Account row for the current accountId. Only an inactive account yields
     * entries: two, named "orders" and "service", each with the same fixed message and the same
     * resource lookup for classNm as getDisabledInterfaces. A missing or active account yields an
     * empty list.
     */
    ArrayList<DisabledInterface> getDIifAccClosed(){
        ArrayList<DisabledInterface> disBlist = new ArrayList<>();
        Account acc = (Account) StoreBase.GetObject(Account.class, " accountId = ? ", new String[]{LocalDataManager.accountId});
        if (acc!=null && !acc.active){
            DisabledInterface disab = new DisabledInterface();
            disab.accountId = LocalDataManager.accountId;
            disab.name = "orders";
            disab.message = "Закрыто для данного ЛС";

            String open = ResHandler.getString(ctx,"push_open_"+disab.name);
            if (open.equals(""))
                open = ResHandler.getString(ctx,"disabl_intf_"+disab.name);
            if (open.split("@").length>1)
                disab.classNm = open.split("@")[1];
            disBlist.add(disab);

            DisabledInterface disab1 = new DisabledInterface();
            disab1.accountId = LocalDataManager.accountId;
            disab1.name = "service";
            disab1.message = "Закрыто для данного ЛС";

            String open1 = ResHandler.getString(ctx,"push_open_"+disab1.name);
            if (open1.equals(""))
                open1 = ResHandler.getString(ctx,"disabl_intf_"+disab1.name);
            if (open1.split("@").length>1)
                disab1.classNm = open1.split("@")[1];
            disBlist.add(disab1);
        }
        return disBlist;
    }
}
