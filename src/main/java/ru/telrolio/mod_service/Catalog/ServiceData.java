/*
 * Loads the service catalog from the server and turns the reply into ServiceGroup and ServiceItem
 * objects for the owning ServiceFragment. getPrice posts the company id. Its callback replaces the
 * fragment's ServiceGroups and ServiceItems lists, hands each list to StoreBase for storage under
 * the current account, then calls the fragment's Refresh to redraw. The fragment passed in must be
 * a ServiceFragment, because the callback casts it. setLoad should be called before getPrice so
 * the request gets its loading view.
 */
package ru.telrolio.mod_service.Catalog;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.ServiceGroup;
import ru.telrolio.mod_service.ServiceItem;

public class ServiceData extends BaseIODataLayerFragment {
    /**
     * Loading view given to the request as its dialog view; it stays null until setLoad is called.
     */
    protected View load;

    public ServiceData(ActivitySubjectArea ctx, Fragment frag, View Load) {
        super(ctx, frag, Load);
    }

    void setLoad(View load){
        this.load = load;
    }

    /**
     * Results arrive only through the onData callback. A null reply object shows a server error
     * toast and leaves both lists and the screen unchanged.
     */
    protected void getPrice() {
        JsonStore js = new JsonStore(ctx);
        js.SetParams("companyId",LocalDataManager.CompanyID);
        ArgumentProc onData = new ArgumentProc() {
            @Override
            public void Proc(JSONObject obj, Context ctx, int exception, String msg, String repeat_id) {
                try {
                    if (obj != null) {
                        // A missing key leaves that list as it was, so a reply with only
                        // contractorServices keeps the groups already held.
                        if (obj.has("orderGroups")) {
                            ((ServiceFragment)frag).ServiceGroups.clear();
                            JSONArray ja = obj.getJSONArray("orderGroups");
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                ServiceGroup go = new ServiceGroup();

                                go.accountId = LocalDataManager.accountId;
                                // Every group from the server gets an empty parent, which
                                // setParent treats as the root, so all of them show at the top
                                // level.
                                go.parent = "";
                                go.uuid = jo.isNull("id") ? "" : jo.optString("id");
                                go.name = jo.isNull("name") ? "" : jo.optString("name");
                                go.iconB64 = jo.isNull("icon") ? "" : jo.optString("icon");
                                go.isCounterService = jo.optBoolean("isCounterService");
                                ((ServiceFragment)frag).ServiceGroups.add(go);

                            }
                            // Stored with the accountId filter so the rows belong to the current
                            // account; ServiceFragment reads them back with the same filter when
                            // its lists are empty.
                            StoreBase.SetListAsync(ServiceGroup.class, ((ServiceFragment)frag).ServiceGroups, " accountId=? ", new String[]{LocalDataManager.accountId});
                        }
                        if (obj.has("contractorServices")) {
                            ((ServiceFragment)frag).ServiceItems.clear();
                            JSONArray ja = obj.getJSONArray("contractorServices");
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                ServiceItem si = new ServiceItem();
                                si.uuid = jo.isNull("id") ? "" : jo.optString("id");
                                si.name = jo.isNull("name") ? "" : jo.optString("name");
                                si.price = jo.isNull("price") ? "" : jo.optString("price");
                                si.unit = jo.isNull("unit_name") ? "" : jo.optString("unit_name");
                                si.code = jo.isNull("code") ? "" : jo.optString("code");
                                // demandGroupId links the item to the group whose id matches,
                                // which is how setParent places it under that group.
                                si.parent = jo.isNull("demandGroupId") ? "" : jo.optString("demandGroupId");
                                si.viewPath = jo.isNull("viewPath") ? "" : jo.optString("viewPath");


                                si.iconUrl = jo.isNull("contractors_logo") ? "" : jo.optString("contractors_logo");
                                // A non-empty viewPath marks the item as served by a web page;
                                // pushOpen then opens it in WebActivity instead of adding it to
                                // the basket.
                                if(si.viewPath!=null && !si.viewPath.equals("")){
                                    si.isContractorsService = true;
                                }
                                // contractors_name and aboutService are copied only when present
                                // and non-empty; otherwise the fields keep whatever ServiceItem
                                // starts with.
                                if(!jo.isNull("contractors_name") && !jo.optString("contractors_name","").equals("")){
                                    si.cont_name = jo.optString("contractors_name","");
                                }
                                if(!jo.isNull("aboutService") && !jo.optString("aboutService","").equals("")){
                                    si.about = jo.optString("aboutService","");
                                }
                                //the service's own logo overrides the contractor's one
                                if(!jo.isNull("logo") && !jo.optString("logo","").equals("")){
                                    si.iconUrl = jo.optString("logo","");
                                }
                                si.accountId = LocalDataManager.accountId;
                                si.cnt = jo.isNull("dem_count") ? "" : jo.optString("dem_count");
                                si.rate_avg = jo.isNull("rating") ? "" : jo.optString("rating");

                                // The price arrives in hundredths, so "12550" becomes 12550 / 100
                                // = 125.5 before formatting. A null price was set to "" above, so
                                // parseDouble throws and the empty string is kept.
                                try {
                                    si.price = TextHandler.MoneyToStrTryTrimZ( ((double)Double.parseDouble(si.price)) / ((double)100.0d));
                                }
                                catch (NumberFormatException ex){
                                    //non-numeric price is kept as received
                                }
                                ((ServiceFragment)frag).ServiceItems.add(si);
                            }
                            StoreBase.SetListAsync(ServiceItem.class, ((ServiceFragment)frag).ServiceItems, " accountId=? ", new String[]{LocalDataManager.accountId});

                        }
                        ((ServiceFragment)frag).Refresh();
                    } else {
                        Toast.makeText(ctx, ServerErrorHandler.GetErrMessage(msg, "error"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A malformed array or element stops parsing here, so Refresh is not called
                    // for that reply.
                    e.printStackTrace();
                }

            }
        };
        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.ViewDialog = load;
        js.RequestForFullURL(ctx.getString(R.string.apiv2url) + "demand/contractorDemands", onData, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

}
