/*
 * Fetches a user's accounts and per-account data from the v2 API, caches them locally through
 * StoreBase and then notifies the hosting screen. Each request has the same shape: build a
 * JsonStore, set POST parameters, attach an ArgumentProc callback that parses the JSON reply, and
 * call RequestForFullURL with a URL built from the apiv2url resource. getAccounts refreshes the
 * account list, then either lets AsbMainActivity continue or calls getAccInfo for every account.
 * Most other calls read the current account id from LocalDataManager.accountId, and several
 * callbacks cast ctx to AsbMainActivity, so those require that host.
 */
package ru.telrolio.asb.Main;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.Model.DisabledInterface;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.Models.ChPeriod;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;
import ru.telrolio.jkh_lib.System.push.PushService;
import ru.telrolio.jkh_lib.System.push.PushTokenUtils;
import ru.telrolio.jkh_lib.System.push.TokenCompleteListener;

/**
 * Data layer bound to one ActivitySubjectArea, passed to the base class and used as ctx. Instance
 * methods delegate to static versions where those can also serve other hosts.
 */
public class AsbMainData extends BaseIODataLayer {
    public AsbMainData(ActivitySubjectArea ctx) {
        super(ctx);
    }

    /**
     * Instance shortcut that refreshes, in place, the Accounts list held by the owning
     * AsbMainActivity; ctx must be that activity or the cast fails.
     */
    void getAccounts(View dialog) {
        getAccounts(dialog, this.ctx, ((AsbMainActivity) this.ctx).Accounts);
    }//getAccounts

    /**
     * Requests user/accounts and rebuilds the given list in place. Existing Account objects whose
     * id comes back again are reused, so fields loaded earlier survive. On success or failure, an
     * AsbMainActivity host is then told to choose its current account, while any other host gets
     * getAccInfo for each account in the list.
     */
    public static void getAccounts(View dialog, ActivitySubjectArea ctx, ArrayList<Account> accounts) {
        JsonStore store = new JsonStore(ctx);
        ArgumentProc proc = (o, c, rc, mes, str) -> {
            if (o != null && o.has("accounts")) try {
                JSONArray jsonArray = o.getJSONArray("accounts");
                ArrayList<Account> accountsN = new ArrayList<>();
                // ent serves as a map from accountId to that account's index in the old list, e.g.
                // old ids "a","b" give {"a":0,"b":1}.
                JSONObject ent = new JSONObject();
                for (int i = 0; i < accounts.size(); i++) {
                    ent.put(accounts.get(i).accountId, i);
                }
                // The server's order decides the new order. Continuing the example, a reply with
                // ids "b","c" reuses the old object at index 1 for "b" and creates a new Account
                // for "c". The list becomes [old b, new c], and "a" is dropped.
                for (int inCycle = 0; inCycle < jsonArray.length(); inCycle++) {
                    Account account = new Account();
                    JSONObject obj = jsonArray.getJSONObject(inCycle);
                    // The has check guards the lookup, so the optInt fallback of 0 is never
                    // reached for an unknown id.
                    if (ent.has(obj.optString("id", "")))
                        account = accounts.get(ent.optInt(obj.optString("id", ""), 0));
                    account.PersonalAccount = obj.optString("externalAccountNum", "");
                    account.accountId = obj.optString("id", "");
                    account.FIO = obj.optString("ownerFio", "");
                    account.user = LocalDataManager.User;
                    // active changes only when the key is present, so a reused account keeps its
                    // previous flag and a new one keeps the Account default.
                    if (obj.has("accountActive")) account.active = obj.optBoolean("accountActive");
                    accountsN.add(account);
                }
                // The list is cleared only after the whole array has parsed; a JSONException
                // inside the loop leaves the old contents untouched.
                accounts.clear();
                accounts.addAll(accountsN);

                // The merged list is saved asynchronously under the logged-in user, using the user
                // filter.
                StoreBase.SetListAsync(Account.class, accounts, " user=? ", new String[]{LocalDataManager.User});
            } catch (JSONException e) {
                e.printStackTrace();
            }
            else {
                if (dialog != null)
                    Toast.makeText(c, ServerErrorHandler.GetErrMessage(mes, "error"), Toast.LENGTH_LONG).show();
                // The mes null check must come before contains because contains is called on it. A 404, or a
                // message containing either quoted text, is taken as "this user has no accounts"
                // and opens the add-account request.
                if (ctx instanceof AsbMainActivity && (rc == 404 || (mes != null && (mes.contains("\"Не смогли найти аккаунты\"") || mes.contains("\"Не найдены аккаунты\"")))))
                    ((AsbMainActivity) ctx).addAccRequest();
            }
            // Runs on both success and failure. After a failure, a non-activity host gets
            // getAllAccInfo over the list exactly as it was before the call.
            if (ctx instanceof AsbMainActivity) {
                ((AsbMainActivity) ctx).setCurAcc();
                ((AsbMainActivity) ctx).accountsGeted();
            } else getAllAccInfo(dialog, ctx, accounts);
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        // The dialog is handed to the store as ViewDialog; the callback separately uses its
        // nullness to decide whether to show an error toast.
        store.ViewDialog = dialog;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "user/accounts", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Issues one account/info request per account; each callback updates only its own Account
     * object.
     */
    static void getAllAccInfo(View dialog, ActivitySubjectArea ctx, ArrayList<Account> accounts) {
        for (Account a : accounts)
            getAccInfo(a, dialog, ctx);
    }

    /**
     * Instance shortcut using this layer's ctx.
     */
    void getAccInfo(Account acc, View f) {
        getAccInfo(acc, f, ctx);
    }

    /**
     * Requests account/info for one account and copies address, balance, company, INN and a packed
     * set of flags into that same Account object. It then saves the object under the current user
     * and its accountId.
     */
    static void getAccInfo(Account acc, View f, ActivitySubjectArea ctx) {
        JsonStore store = new JsonStore(ctx);
        store.SetParams("accountId", acc.accountId);
        ArgumentProc proc = (o, c, rc, mes, str) -> {
            if (o != null) {
                acc.Address = o.optString("address", "");
                // Balance arrives in hundredths, e.g. 12345 becomes 123.45. optDouble without a
                // fallback yields NaN for a missing key, and NaN divided by 100 stays NaN.
                acc.Saldo = o.optDouble("balance") / 100d;
                acc.CompanyID = o.optString("companyId", "");
                // The isNull check turns a JSON null or a missing inn into an empty string.
                acc.inn = !o.isNull("inn") ? o.optString("inn") : "";
                // The four payment flags and openIfNotActiv are packed into one JSON string in
                // jsonParams, each defaulting to false when absent.
                JSONObject objParams = new JSONObject();
                try {
                    objParams.put("AutopaymentOn", o.optBoolean("AutopaymentOn", false));
                    objParams.put("RebillOn", o.optBoolean("RebillOn", false));
                    objParams.put("KapremontAutopaymentOn", o.optBoolean("KapremontAutopaymentOn", false));
                    objParams.put("KapremontRebillOn", o.optBoolean("KapremontRebillOn", false));
                    objParams.put("openIfNotActiv", o.optBoolean("openIfNotActiv", false));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                acc.jsonParams = objParams.toString();
                // isActive can only switch active off, and only for the exact string "0"; any
                // other value leaves the flag as getAccounts set it.
                if (o.has("isActive") && o.optString("isActive").equals("0")) acc.active = false;
                StoreBase.SetObject(Account.class, acc, " user=? and accountId=? ", new String[]{LocalDataManager.User, acc.accountId});
                // An AsbMainActivity host receives the updated account and rechecks it as the
                // current one; any other host is asked to refresh.
                if (ctx instanceof AsbMainActivity) {
                    ((AsbMainActivity) ctx).accountGeted(acc);
                    ((AsbMainActivity) ctx).checkCurAcc(acc);
                } else ctx.PublicRefresh();
            } else if (f != null) {
                String m = ServerErrorHandler.GetErrMessage(mes, "error");
                // Long server messages are cut for the toast: a 60-character message becomes its
                // first 50 characters plus "...", 53 in all.
                if (m.length() > 50) m = m.substring(0, 50) + "...";
                Toast.makeText(c, m, Toast.LENGTH_LONG).show();
            }

        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.ViewDialog = f;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/info", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }//getAccInfo

    /**
     * Requests charge/periods for an account and uses only the first period in the reply. It
     * stores that period by accountId and periodId and passes it to the activity; an empty or
     * missing list does nothing.
     */
    protected void getCharge(Account account, View f) {
        JsonStore store = new JsonStore(ctx);
        store.SetParams("accountId", account.accountId);
        ArgumentProc proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject o, Context c, int rc, String mes, String str) {
                // A JSONException here is swallowed with no toast; the toast appears only when no
                // body came back and f is non-null.
                if (o != null) try {
                    if (o.has("chargePeriods") && o.getJSONArray("chargePeriods").length() > 0) {
                        JSONObject obj = o.getJSONArray("chargePeriods").getJSONObject(0);
                        ChPeriod per = new ChPeriod();
                        per.accountId = obj.optString("accountId", "");
                        per.id = obj.optString("id", "");
                        // Uses the same hundredths scaling as the balance, e.g. 4550 gives 45.5.
                        per.monthAmount = obj.optDouble("monthAmount") / 100d;
                        per.periodId = obj.optString("periodId", "");
                        per.periodName = obj.optString("periodName", "");
                        StoreBase.SetObject(ChPeriod.class, per, " accountId=? and periodId=? ", new String[]{per.accountId, per.periodId});
                        ((AsbMainActivity) ctx).periodGeted(per);
                    }
                } catch (JSONException e) {
                } else if (f != null)
                    Toast.makeText(c, ServerErrorHandler.GetErrMessage(mes, "error"), Toast.LENGTH_LONG).show();

            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.ViewDialog = f;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "charge/periods", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }//getCharge

    /**
     * Obtains a push token through PushTokenUtils and, once it is ready, posts it to auth/setToken
     * with the current account id and the push service's name.
     */
    void sendToken() {
        JsonStore jsonToken = new JsonStore(this.ctx);
        // An IllegalStateException raised while starting the token request is dropped, and the
        // method simply returns.
        try {
            PushTokenUtils.getInstance(ctx).sendToken(new TokenCompleteListener() {
                public void onTokenComplete(String token, PushService pushService) {
                    // A null token sends nothing; the reply for a sent token is only logged with
                    // its code and message.
                    if (token != null) {
                        jsonToken.SetParams("account_id", LocalDataManager.accountId, "token", token, "tokenType", pushService.getName());
                        ArgumentProc proc = (o, c, rc, mes, str) -> Log.d("PushTokenUtils", "onTokenComplete: " + rc + " " + mes);
                        jsonToken.ParamType = JsonStore.WO_API_JSON_PARAM;
                        jsonToken.RequestForFullURL(ctx.getString(R.string.apiv2url) + "auth/setToken", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
                    }
                }
            });
        } catch (IllegalStateException ignored) {
        }
    }//sendToken

    /**
     * Requests account/otherInfo and fills a new AccountOtherInfo for the given account, saves it
     * by accountId and tells the activity it changed. Nothing is stored when no body comes back.
     */
    void getAccOtherInfo(Account curAccount) {
        JsonStore store = new JsonStore(ctx);
        store.SetParams("accountId", curAccount.accountId);
        ArgumentProc proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject o, Context c, int rc, String mes, String str) {
                if (o != null) {
                    AccountOtherInfo info = new AccountOtherInfo();
                    info.accountId = curAccount.accountId;
                    info.objectUUID = o.optString("objectUUID");
                    info.addressUUID = o.optString("addressUUID");
                    info.companyId = o.optString("companyId");
                    // These ownerFio and ownerTypeDescr values are fallbacks, replaced below when
                    // the owners array has entries.
                    info.ownerFio = o.optString("ownerFio");
                    info.ownerTypeDescr = o.optString("ownerTypeName");
                    info.internetTvUrl = o.optString("internetTvUrl");
                    info.isOfferAccepted = o.optBoolean("offerAgree");
                    try {
                        // If owners is missing, getJSONArray throws and the catch leaves the
                        // top-level fallbacks in place.
                        if (o.getJSONArray("owners").length() > 0) {
                            info.ownerFio = o.getJSONArray("owners").getJSONObject(0).optString("name");
                            info.ownerTypeDescr = o.getJSONArray("owners").getJSONObject(0).optString("ownerTypeDescr");
                            info.documentDescr = o.getJSONArray("owners").getJSONObject(0).optString("documentDescr");
                            info.documentTypeDescr = o.getJSONArray("owners").getJSONObject(0).optString("documentTypeDescr");
                        }
                        // Further owner names are appended, e.g. owners named N1, N2, N3 give
                        // ownerFio "N1, N2, N3".
                        if (o.getJSONArray("owners").length() > 1) {
                            for (int i = 1; i < o.getJSONArray("owners").length(); i++)
                                info.ownerFio = info.ownerFio + ", " + o.getJSONArray("owners").getJSONObject(i).optString("name");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // A missing flat object throws on this first line, so neither square nor
                        // flatTypeDesc is set.
                        info.square = o.getJSONObject("flat").optString("square");
                        info.flatTypeDesc = o.getJSONObject("flat").optString("typeDesc");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        info.is_mosoblerc = o.getJSONObject("vzaimorascheti").optBoolean("is_mosoblerc");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    info.jsonTenants = o.optString("tenants");
                    info.certificatesAreAvailable = o.optBoolean("certificatesAreAvailable");
                    info.certificatesUnavailableMessage = o.optString("certificatesUnavailableMessage");
                    info.certificatesUnavPhone = o.optString("certificatesUnavPhone");
                    info.showMail = o.optBoolean("showMail");
                    // isNull is true for both a JSON null and a missing key, so in either case
                    // these fields become empty strings.
                    info.email = o.isNull("email") ? "" : o.optString("email");
                    info.epdDelivChange = o.optBoolean("epdDelivChange");
                    info.epdDelivType = o.isNull("epdDelivType") ? "" : o.optString("epdDelivType");
                    info.countPeople = o.isNull("countPeople") ? "" : o.optString("countPeople");
                    info.tariff = o.isNull("tariff") ? "" : o.optString("tariff");
                    try {
                        // The array of available delivery types is kept as its JSON text.
                        info.epdDelivAvTypes = o.isNull("epdDelivAvTypes") ? "" : o.getJSONArray("epdDelivAvTypes").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    info.showCameras = o.optBoolean("accessToCameras");
                    JSONObject jsonParams = new JSONObject();
                    // One try covers all puts except the contact-confirmation ids, which have their
                    // own try. The first other failure stops the rest: keys put before it are kept,
                    // and the later ones are absent.
                    try {
                        jsonParams.put("newPhoneConfirm", o.optBoolean("shouldConfirmEmailOrPhoneForAgreement"));
                        jsonParams.put("newAgreement", o.optBoolean("shouldShowNewAgreementPopup"));
                        jsonParams.put("allowReclame", o.optString("allowReclame"));
                        try {
                            // Both ids come from one shouldConfirmContacts object. If that object
                            // or the first id is missing, neither id is stored; if only the second
                            // id is missing, only the first is stored. Either way, the outer puts
                            // continue.
                            jsonParams.put("phoneConfirmationId", o.getJSONObject("shouldConfirmContacts").getString("phoneConfirmationId"));
                            jsonParams.put("emailConfirmationId", o.getJSONObject("shouldConfirmContacts").getString("emailConfirmationId"));
                        } catch (Exception ignored) {
                        }
                        jsonParams.put("needChangeEPD", o.optBoolean("epdNotification"));
                        jsonParams.put("notShowRating", o.optBoolean("notShowRating"));
                        // companyParams comes last, so when it is absent only this key is lost.
                        jsonParams.put("companyParams", o.getJSONObject("companyParams"));
                    } catch (Exception ignored) {
                    }
                    info.jsonParams = jsonParams.toString();
                    StoreBase.SetObject(AccountOtherInfo.class, info, " accountId = ? ", new String[]{curAccount.accountId});
                    ((AsbMainActivity) ctx).otherInfoUpdated();
                }
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        // Passes "none" where other requests pass "ViewDialog", and sets no ViewDialog. The
        // isClose call that follows sits outside the callback, so it runs regardless of the reply.
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/otherInfo", proc, JsonStore.RequestMethod.POST, "none", true);
        ((AsbMainActivity) ctx).isClose(curAccount);
    }//getAccOtherInfo

    /**
     * Shows the cached background for the current account at once, falling back to the bundled
     * back_main drawable, then asks account/background for a newer one.
     */
    void getBackground() {
        KeyValue keyValue = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", new String[]{LocalDataManager.accountId, "background_uri"});
        // A cached value that is empty or the literal text "null" counts as no background.
        if (keyValue != null && keyValue.Value != null && !keyValue.Value.equals("") && !keyValue.Value.equals("null"))
            ((AsbMainActivity) ctx).ViewLayer.SetBackground(keyValue.Value);
        else ((AsbMainActivity) ctx).ViewLayer.SetBackgroundRes(R.drawable.back_main);
        JsonStore store = new JsonStore(ctx);
        store.SetParams("accountId", LocalDataManager.accountId);
        ArgumentProc proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject o, Context c, int rc, String mes, String str) {
                if (o != null) {
                    String fileUri = ((o.isNull("fileuri") ? "" : o.optString("fileuri")));
                    KeyValue value = new KeyValue(LocalDataManager.accountId, fileUri, "background_uri");
                    // An empty or "null" fileuri neither overwrites the cache nor changes the
                    // display, so the cached image stays. The KeyValue is built before this check
                    // but saved only inside it.
                    if (!fileUri.equals("") && !fileUri.equals("null")) {
                        StoreBase.SetObject(KeyValue.class, value, " Name = ? and KeyType = ? ", new String[]{LocalDataManager.accountId, "background_uri"});
                        ((AsbMainActivity) ctx).ViewLayer.SetBackground(fileUri);
                    }
                }
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/background", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }//getBackground

    /**
     * Requests account/getDisabledInterfaces and stores the blocked features for the current
     * account, adding any blocks that apply to a closed account.
     */
    void getDisabledInterfaces() {
        JsonStore store = new JsonStore(ctx);
        store.SetParams("accountId", LocalDataManager.accountId);
        ArgumentProc proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject o, Context c, int rc, String mes, String str) {
                if (o != null) {
                    ArrayList<DisabledInterface> ints = new ArrayList<>();
                    if (o.has("interfaces") && !o.isNull("interfaces"))
                        try {
                            JSONArray jsonArr = o.getJSONArray("interfaces");
                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject jsonA = jsonArr.optJSONObject(i);
                                DisabledInterface disInt = new DisabledInterface();
                                disInt.accountId = LocalDataManager.accountId;
                                disInt.name = jsonA.optString("name");
                                disInt.message = jsonA.optString("message");
                                // Each name is mapped to a screen through string resources:
                                // push_open_<name> first, then disabl_intf_<name> when that is
                                // empty.
                                String temp = ResHandler.getString(ctx, "push_open_" + disInt.name);
                                if (temp.equals("")) temp = ResHandler.getString(ctx, "disabl_intf_" + disInt.name);
                                // classNm takes the piece after the first "@", e.g.
                                // "label@SomeScreen" gives "SomeScreen". Without an "@", or with
                                // nothing after it as in "label@", the split has one piece and
                                // classNm stays unset.
                                if (temp.split("@").length > 1) disInt.classNm = temp.split("@")[1];
                                ints.add(disInt);
                            }
                        } catch (JSONException ignored) {
                        }
                    // A closed account's blocks are added once, after the server's list.
                    ints.addAll(getDIifAccClosed());
                    // Runs only when a body came back. A missing or null interfaces key still
                    // saves the closed-account entries, which can be an empty list.
                    StoreBase.SetList(DisabledInterface.class, ints, " accountId=? ", new String[]{LocalDataManager.accountId});
                }
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/getDisabledInterfaces", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }//getDisabledInterfaces

    /**
     * Builds two blocked entries, orders and service, with one fixed message, but only when the
     * current account is cached and marked inactive; otherwise it returns an empty list.
     */
    ArrayList<DisabledInterface> getDIifAccClosed() {
        ArrayList<DisabledInterface> ints = new ArrayList<>();
        // This lookup filters by accountId alone, not by user.
        Account acc = (Account) StoreBase.GetObject(Account.class, " accountId = ? ", new String[]{LocalDataManager.accountId});
        if (acc != null && !acc.active) {
            DisabledInterface disInt = new DisabledInterface();
            disInt.accountId = LocalDataManager.accountId;
            disInt.name = "orders";
            disInt.message = "Закрыто для данного ЛС";
            // Uses the same resource lookup and "@" split as getDisabledInterfaces.
            String temp = ResHandler.getString(ctx, "push_open_" + disInt.name);
            if (temp.equals("")) temp = ResHandler.getString(ctx, "disabl_intf_" + disInt.name);
            if (temp.split("@").length > 1) disInt.classNm = temp.split("@")[1];
            ints.add(disInt);

            DisabledInterface disInt2 = new DisabledInterface();
            disInt2.accountId = LocalDataManager.accountId;
            disInt2.name = "service";
            disInt2.message = "Закрыто для данного ЛС";
            String temp2 = ResHandler.getString(ctx, "push_open_" + disInt2.name);
            if (temp2.equals("")) temp2 = ResHandler.getString(ctx, "disabl_intf_" + disInt2.name);
            if (temp2.split("@").length > 1) disInt2.classNm = temp2.split("@")[1];
            ints.add(disInt2);
        }
        return ints;
    }//getDIifAccClosed

    /**
     * Sends a callback request with the given phone number. Only a success flag of true shows a
     * short confirmation toast and dismisses the dialog.
     */
    void orderFeedback(String phoneToCall, OrderFeedbackDialog f) {
        JsonStore store = new JsonStore(ctx);
        store.SetParams("account_id", LocalDataManager.accountId, "contactData", phoneToCall);
        ArgumentProc proc = (o, c, rc, mes, str) -> {
            if (o != null) {
                // A missing or false success flag is handled like a missing body: a failure toast
                // and isLoad(false) on the dialog, which stays open.
                if (o.has("success") && o.optBoolean("success")) {
                    Toast.makeText(c, "Заявка отправлена", Toast.LENGTH_SHORT).show();
                    f.dismiss();
                } else {
                    Toast.makeText(c, "Заявка не отправлена", Toast.LENGTH_SHORT).show();
                    f.isLoad(false);
                }
            } else {
                Toast.makeText(c, "Заявка не отправлена", Toast.LENGTH_SHORT).show();
                f.isLoad(false);
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/orderFeedback", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }//orderFeedback
}
