/*
 * Network layer for the linked-accounts list. LoadDataServ posts the current accountId to the sync
 * endpoint and merges the result into AccsFragment.Accounts, reusing existing Account objects by
 * id. It saves the list locally under that parent and calls AccsGetted, which in turn calls
 * getAccInfo and getCharge for each account. Those two persist their responses through StoreBase
 * and redraw the account's row via AccsView.fillAcc. getAccInfo also fires getAccOtherInfo, which
 * only stores data. Every callback casts frag to AccsFragment and its ViewLayer to AccsView.
 */
package ru.telrolio.mod_sync_acc;

import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.Models.ChPeriod;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

public class AccsData extends BaseIODataLayerFragment {
    /**
     * Loading view used as the sync request's ViewDialog. It stays null unless setLoad runs before
     * LoadDataServ.
     */
    View load;
    public AccsData(ActivitySubjectArea Context, Fragment Fragment, View view)
    {
        super(Context, Fragment, view);
    }
    void setLoad(View load)
    {
        this.load = load;
    }



    void LoadDataServ()
    {
        JsonStore js = new JsonStore(ctx);
        js.SetParams("accountId", LocalDataManager.accountId);
        // Success needs a body with a sync_accounts array. Any other reply is ignored unless its
        // code is 404.
        ArgumentProc ap = (jObjectP, jret, code, errorMessage, ar) -> {
            if (jObjectP != null && jObjectP.has("sync_accounts"))
            {
                try {
                    JSONArray arr = jObjectP.getJSONArray("sync_accounts");
                    ArrayList<Account> newAcc = new ArrayList<>();
                    // JSONObject used as a map from accountId to its index in the current list.
                    // For example, accounts with ids "7" and "9" give {"7":0,"9":1}. With
                    // duplicate ids, the later index wins.
                    JSONObject existAcc = new JSONObject();
                    for (int i = 0; i < ((AccsFragment) frag).Accounts.size(); i++)
                        existAcc.put(((AccsFragment) frag).Accounts.get(i).accountId, i);

                    for (int i = 0; i < arr.length(); i++)
                    {
                        Account acc = new Account();
                        JSONObject obj = arr.getJSONObject(i);
                        // Reusing the existing instance keeps fields that are not overwritten
                        // below, such as Address and Saldo from getAccInfo.
                        if(existAcc.has(obj.optString("id", "")))
                            acc = ((AccsFragment)frag).Accounts.get(existAcc.optInt(obj.optString("id", ""), 0));

                        // parent ties each linked account to the current main account. The local
                        // store is saved and read by this value.
                        acc.parent = LocalDataManager.accountId;
                        acc.accountId = obj.optString("id", "");
                        acc.PersonalAccount = obj.optString("externalAccountNum", "");
                        acc.FIO = obj.optString("ownerFio", "");
                        acc.Description = obj.optString("description", "");
                        // A blank description is replaced by a fixed default label.
                        if(acc.Description.equals(""))
                            acc.Description = "Капремонт";
                        acc.addressUUID = obj.optString("addressUUID");
                        newAcc.add(acc);
                    }

                    ((AccsFragment) frag).Accounts.clear();
                    ((AccsFragment) frag).Accounts.addAll(newAcc);

                    // Accounts missing from the response are dropped from the list before it is
                    // saved asynchronously under this parent.
                    StoreBase.SetListAsync(Account.class, ((AccsFragment) frag).Accounts, " parent=? ", new String[]{LocalDataManager.accountId});

                    ((AccsFragment) frag).AccsGetted();

                } catch (JSONException e) {
                    // A JSON error inside the loop stops before the clear, so Accounts keeps its
                    // previous contents and AccsGetted is not called.
                    e.printStackTrace();
                }
            }
            else
            {
                // A 404 is treated as having no linked accounts: an empty list is stored and
                // bound. Other failures leave everything unchanged.
                if(code == 404)
                {
                    ((AccsFragment) frag).Accounts.clear();
                    StoreBase.SetListAsync(Account.class, ((AccsFragment) frag).Accounts, " parent=? ", new String[]{LocalDataManager.accountId});

                    ((AccsFragment) frag).AccsGetted();
                }
            }
        };
        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.ViewDialog = load;
        js.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/syncAccounts", ap,
                JsonStore.RequestMethod.POST, "ViewDialog", true);
    }



    /**
     * Fetches address, balance, company and active flag for one account, stores the Account and
     * redraws its row v. It also starts getAccOtherInfo right away, without waiting for this
     * response.
     */
    void getAccInfo(final Account acc, View v)
    {
        JsonStore js = new JsonStore(ctx);
        js.SetParams("accountId", acc.accountId);
        ArgumentProc ap = (jObjectP, jret, code, errorMessage, ar) -> {
            if (jObjectP != null)
            {
                acc.Address = jObjectP.optString("address", "");
                // The balance arrives in hundredths and is divided by 100, so 12345 becomes
                // 123.45. A missing balance gives NaN through optDouble.
                acc.Saldo = jObjectP.optDouble("balance")/100d;
                acc.CompanyID = jObjectP.optString("companyId", "");
                JSONObject obj = new JSONObject();
                try {
                    // Autopayment and rebill flags are copied from the main account's jsonParams
                    // under shorter names. If that text is not valid JSON, the catch leaves obj
                    // empty and jsonParams becomes "{}".
                    JSONObject params = new JSONObject(((AccsFragment) frag).Parent.jsonParams);
                    obj.put("AutopaymentOn", params.optBoolean("KapremontAutopaymentOn", false));
                    obj.put("RebillOn", params.optBoolean("KapremontRebillOn", false));
                    obj.put("openIfNotActiv", params.optBoolean("openIfNotActiv", false));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                acc.jsonParams = obj.toString();

                acc.active = true;
                // Accounts count as active unless isActive reads "0". For example, 0 or "0" gives
                // false, while a missing value or "1" gives true.
                if(jObjectP.has("isActive") && jObjectP.optString("isActive").equals("0"))
                    acc.active = false;
                // Saved keyed by both parent and accountId, so the same accountId under another
                // parent is a separate row.
                StoreBase.SetObject(Account.class, acc, " parent=? and accountId=? ", new String[]{LocalDataManager.accountId, acc.accountId});

                ((AccsView)((AccsFragment)frag).ViewLayer).fillAcc(acc, v);
            } else {
                Toast.makeText(jret, ServerErrorHandler.GetErrMessage(errorMessage, "error"), Toast.LENGTH_LONG).show();
            }
        };
        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.ViewDialog = v.findViewById(R.id.load);
        js.RequestForFullURL(ctx.getString(R.string.apiv2url)+ "account/info", ap, JsonStore.RequestMethod.POST, "ViewDialog", true);

        getAccOtherInfo(acc);
    }

    /**
     * Fetches the latest charge period for one account, stores it as a ChPeriod and redraws the
     * row.
     */
    void getCharge(final Account acc , View v)
    {
        JsonStore js = new JsonStore(ctx);
        js.SetParams("accountId", acc.accountId);
        ArgumentProc ap = (jObjectP, jret, code, errorMessage, ar) -> {
            if (jObjectP != null) {
                try {

                    // With a non-empty chargePeriods array, its first element is read. Otherwise
                    // the top-level object itself is read as the period.
                    if (jObjectP.has("chargePeriods") && jObjectP.getJSONArray("chargePeriods").length() > 0)
                        jObjectP = jObjectP.getJSONArray("chargePeriods").getJSONObject(0);

                    // Stored under the linked account's id, by which AccsView.fillAcc reads it.
                    ChPeriod ch = new ChPeriod();
                    ch.accountId = acc.accountId;
                    ch.id = jObjectP.optString("id", "");
                    // monthAmount is in hundredths as well, so 50000 becomes 500.0.
                    ch.monthAmount = jObjectP.optDouble("monthAmount")/100d;
                    ch.periodId = jObjectP.optString("periodId", "");
                    ch.periodName = jObjectP.optString("periodName", "");

                    // Keyed by accountId and periodId, so each new period adds a row instead of
                    // replacing the previous one.
                    StoreBase.SetObject(ChPeriod.class, ch, " accountId=? and periodId=? ", new String[]{ch.accountId, ch.periodId});

                    ((AccsView)((AccsFragment)frag).ViewLayer).fillAcc(acc, v);
                } catch (JSONException e) {

                }
            } else {
                Toast.makeText(jret, ServerErrorHandler.GetErrMessage(errorMessage, "error"), Toast.LENGTH_LONG).show();
            }
        };
        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.ViewDialog = v.findViewById(R.id.load);
        js.RequestForFullURL(ctx.getString(R.string.apiv2url)+ ctx.getString(R.string.api_sync_acc_last_period) , ap, JsonStore.RequestMethod.POST,
                "ViewDialog", true);
    }
    /**
     * Fetches owner, flat, delivery and certificate details for one account and stores them. No
     * row is redrawn.
     */
    void getAccOtherInfo(final Account acc)
    {
        JsonStore js = new JsonStore(ctx);
        js.SetParams("accountId", acc.accountId);
        ArgumentProc ap = (jObjectP, jret, code, errorMessage, ar) -> {
            if (jObjectP != null)
            {
                AccountOtherInfo inf = new AccountOtherInfo();
                inf.accountId = acc.accountId;
                inf.objectUUID = jObjectP.optString("objectUUID");
                inf.addressUUID = jObjectP.optString("addressUUID");
                inf.companyId = jObjectP.optString("companyId");
                inf.ownerFio = jObjectP.optString("ownerFio");
                inf.ownerTypeDescr = jObjectP.optString("ownerTypeName");
                try {
                    // The first owner replaces the top-level owner name and type, and any further
                    // owner names are appended. For example, owners A, B, C give "A, B, C".
                    // Without an owners array, getJSONArray throws, and the top-level values stay.
                    if (jObjectP.getJSONArray("owners").length() > 0) {
                        inf.ownerFio = jObjectP.getJSONArray("owners").getJSONObject(0).optString("name");
                        inf.ownerTypeDescr = jObjectP.getJSONArray("owners").getJSONObject(0).optString("ownerTypeDescr");
                        inf.documentDescr = jObjectP.getJSONArray("owners").getJSONObject(0).optString("documentDescr");
                        inf.documentTypeDescr = jObjectP.getJSONArray("owners").getJSONObject(0).optString("documentTypeDescr");
                    }
                    if (jObjectP.getJSONArray("owners").length() > 1) {
                        for (int i = 1; i < jObjectP.getJSONArray("owners").length(); i++)
                            inf.ownerFio += ", " + jObjectP.getJSONArray("owners").getJSONObject(i).optString("name");
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                try {
                    // A missing flat object skips both fields, leaving them as they were on the
                    // new object.
                    inf.square = jObjectP.getJSONObject("flat").optString("square");
                    inf.flatTypeDesc = jObjectP.getJSONObject("flat").optString("typeDesc");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    inf.is_mosoblerc = jObjectP.getJSONObject("vzaimorascheti").optBoolean("is_mosoblerc");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                inf.jsonTenants = jObjectP.optString("tenants");

                inf.certificatesAreAvailable = jObjectP.optBoolean("certificatesAreAvailable");
                inf.certificatesUnavailableMessage = jObjectP.optString("certificatesUnavailableMessage");
                inf.certificatesUnavPhone = jObjectP.optString("certificatesUnavPhone");

                inf.showMail = jObjectP.optBoolean("showMail");
                // isNull turns a JSON null into "" instead of the text "null" that optString would
                // return.
                inf.email = jObjectP.isNull("email") ? "" : jObjectP.optString("email");
                inf.epdDelivChange = jObjectP.optBoolean("epdDelivChange");
                inf.epdDelivType = jObjectP.isNull("epdDelivType") ? "" : jObjectP.optString("epdDelivType");
                try {
                    // The available delivery types are stored as raw JSON array text.
                    inf.epdDelivAvTypes = jObjectP.isNull("epdDelivAvTypes") ? "" : jObjectP.getJSONArray("epdDelivAvTypes").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                inf.showCameras = jObjectP.optBoolean("accessToCameras");

                // Only companyParams is kept, wrapped under its own key. If it is missing, the
                // catch leaves jsonParams as "{}".
                JSONObject obj = new JSONObject();
                try {
                    obj.put("companyParams", jObjectP.getJSONObject("companyParams"));
                } catch (Exception e)
                {
                }
                inf.jsonParams = obj.toString();

                // Keyed by accountId alone, unlike Account and ChPeriod rows.
                StoreBase.SetObject(AccountOtherInfo.class, inf, " accountId = ? ", new String[]{acc.accountId});
            }
        };
        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.RequestForFullURL(ctx.getString(R.string.apiv2url)+ "account/otherInfo", ap, JsonStore.RequestMethod.POST,
                "none", true);
    }
}
