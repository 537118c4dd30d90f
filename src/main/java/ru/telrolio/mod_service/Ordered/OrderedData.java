/*
 * Does the server work for the order list. loadOrders posts the account id to demand/getDemands
 * and maps each element of "demands" to a ServOrder. It fills in service names and group paths
 * from locally stored ServiceItem and ServiceGroup rows, then sorts the list, writes it back to
 * the activity's Orders, saves it to the local store and asks the activity to refresh. The other
 * methods post a rating, a yes/no answer, a confirmation or files to their own demand endpoints
 * and show a toast when a request fails. A rating updates the visible list in place, and a
 * confirmation reloads the whole list. Every request is built from the apiv2url resource and
 * LocalDataManager.accountId.
 */
package ru.telrolio.mod_service.Ordered;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.BitmapHandler;
import ru.telrolio.core_lib.Handlers.FileHelper;
import ru.telrolio.core_lib.Model.File2Send;
import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.SingleView.BottomDialog;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.ServOrder;
import ru.telrolio.mod_service.ServiceGroup;
import ru.telrolio.mod_service.ServiceItem;

public class OrderedData extends BaseIODataLayer {
    public OrderedData(ActivitySubjectArea ctx) {
        super(ctx);
    }

    protected void loadReasons() {
    }

    protected void DelOrder(String requestId, String reason, BottomDialog dlg, View btn, View load) {
    }

    /**
     * A response without "demands", or with an empty array, leaves Orders as it was. Success,
     * error or not, openIntentExtras runs at the end of the callback.
     */
    protected void loadOrders() {
        JsonStore st = new JsonStore(ctx);
        st.SetParams("accountId", LocalDataManager.accountId);

        ArgumentProc ap = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jo, Context ctx, int status, String keyReq, String req) {
                if (jo != null){
                    try {
                        if (jo.has("demands") && jo.getJSONArray("demands").length() > 0){
                            ((OrderedActivity)OrderedData.this.ctx).Orders.clear();
                            JSONArray ords = jo.getJSONArray("demands");
                            for (int i = 0; i < ords.length(); i++) {
                                JSONObject o = ords.getJSONObject(i);
                                ServOrder ord = new ServOrder();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                try {
                                    // An empty, JSON-null or "0000-00-00" createDate gives a null
                                    // Date, as does any text that fails to parse as yyyy-MM-dd.
                                    // The comparator below sorts such orders last.
                                    ord.Date = o.isNull("createDate") || o.optString("createDate").equals("") || o.optString("createDate").equals("0000-00-00")?
                                            null: sdf.parse(o.optString("createDate"));
                                } catch (ParseException e) {
                                    ord.Date = null;
                                }
                                ord.accountId = LocalDataManager.accountId;
                                ord.text = o.optString("initialText");
                                ord.desireDate = o.optString("desireDate");
                                ord.desireTime = o.optString("desireTimeInterval");
                                ord.floor = o.optString("floor");
                                ord.comments = o.optString("comments");
                                ord.rating = o.optInt("rating");
                                ord.showRating = o.optBoolean("showRating");
                                ord.ratingComment = o.optString("ratingComment");
                                ord.status = o.optString("statusName");
                                ord.payStatus = o.optString("demandPayStatusName");
                                ord.subject = o.optString("groupName");
                                ord.providerStatus = o.optString("providerStatusName");
                                // absStatusName replaces statusName whenever it is present and not
                                // the text "null".
                                if (!o.optString("absStatusName").equals("") && !o.optString("absStatusName").equals("null"))
                                    ord.status = o.optString("absStatusName");
                                ord.ServiceId = o.optString("contractorDemandId", "");
                                ord.GroupId = o.optString("demandGroupId", "");
                                ord.qty = o.optInt("qty");
                                ord.servname = "";
                                ord.units = "";
                                // A ServiceId of "", "null" or "0" means no catalog item. When the
                                // item is found in the store, its name replaces the order text,
                                // its parent becomes GroupId, and its group path replaces the
                                // subject.
                                if (!ord.ServiceId.equals("") && !ord.ServiceId.equals("null") && !ord.ServiceId.equals("0")){
                                    String id = ord.ServiceId;
                                    String accId = LocalDataManager.accountId;
                                    ServiceItem si = (ServiceItem) StoreBase.GetObjectNull(ServiceItem.class, " uuid = ? and accountId = ? ", new String[]{id, accId});
                                    if (si != null){
                                        ord.servname = si.name;
                                        ord.units = si.unit;
                                        ord.text = ord.servname;
                                        ord.servcode = si.code;
                                        ord.servprice = si.price;
                                        ord.GroupId = si.parent;
                                        String g = getServiceGroup(si);
                                        if (g != null && !g.equals(""))
                                            ord.subject = g;
                                    }
                                }
                                // The flag is kept as the string "1" or "0", because OrderedView
                                // and checkTab compare it with "1".
                                ord.isArchive = o.optBoolean("isArchive")? "1":"0";
                                ord.id = o.optString("id");
                                ord.FIO = o.optString("fio");
                                ord.Phone = o.optString("phone");
                                ord.number = o.optString("order");
                                // An order with no order value (empty, "null" or "0") is a PPR
                                // order numbered by its id; otherwise it is payable and keeps the
                                // order number its lines share.
                                if (ord.number.equals("") || ord.number.equals("null") || ord.number.equals("0")){
                                    ord.orderType = OrderedActivity.ORDER_TYPE_PPR;
                                    ord.number = ord.id;
                                }else {
                                    ord.orderType = OrderedActivity.ORDER_TYPE_PAY;
                                }
                                // A set externalId replaces the number chosen above, and unionId
                                // copies the final number. For example, order "0", id "77" and an
                                // empty externalId give a PPR order whose number and unionId are
                                // both "77". The basket and the list grouping both match on this
                                // value.
                                ord.externalId = o.optString("externalId");
                                if (!ord.externalId.equals("") && !ord.externalId.equals("null") && !ord.externalId.equals("0"))
                                    ord.number = ord.externalId;
                                ord.unionId = ord.number;
                                ord.answer = o.optString("answer", "");
                                ((OrderedActivity)OrderedData.this.ctx).Orders.add(ord);
                            }
                            // Dates are compared in reverse, and null dates go after any dated
                            // order. Ties fall back to comparing number as a string, so "10" comes
                            // before "9".
                            Collections.sort(((OrderedActivity)OrderedData.this.ctx).Orders, new Comparator<ServOrder>() {
                                @Override
                                public int compare(ServOrder ao1, ServOrder ao2) {
                                    if (ao1 == null || ao2 == null)
                                        return 0;
                                    // newest first, orders without a date go last
                                    int r = ao1.Date == null ? (ao2.Date == null ? 0 : 1)
                                            : ao2.Date == null ? -1 : ao1.Date.compareTo(ao2.Date) * -1;
                                    if (r == 0) {
                                        r = ao1.number.compareTo(ao2.number);
                                    }
                                    return r;
                                }
                            });
                            // Saved under the accountId filter, which is the same filter
                            // LoadDataLocal reads back.
                            StoreBase.SetListAsync(ServOrder.class, ((OrderedActivity)OrderedData.this.ctx).Orders, " accountId=? ", new String[]{LocalDataManager.accountId});

                            OrderedData.this.ctx.PublicRefresh();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ctx, "Ошибка", Toast.LENGTH_LONG).show();
                    }

                }else {
                    Toast.makeText(ctx, ServerErrorHandler.GetErrMessage(keyReq, "error"), Toast.LENGTH_LONG).show();
                }
                ((OrderedActivity)OrderedData.this.ctx).openIntentExtras();
            }
        };

        st.ParamType = JsonStore.WO_API_JSON_PARAM;

        st.ViewDialog = ((OrderedActivity)ctx).getLoad();

        st.RequestForFullURL(ctx.getString(R.string.apiv2url) + "demand/getDemands", ap, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * rec is a depth budget shared by the recursion. getServiceGroup resets it to 7, so at most
     * six group levels are looked up.
     */
    int rec = 0;
    protected String getServiceGroup(ServiceItem item) {
        rec = 7;
        return recGroup(item.parent);

    }
    /**
     * Builds the group path root first. For example, with item parent B, B's parent A and A's
     * parent "", the result is "A / B". A missing group or an empty id ends the walk with "" at
     * that level.
     */
    private String recGroup(String parentId) {
        String endGr = "";
        String parentStr = "";
        rec -= 1;
        if (rec > 0)
            if (parentId != null && !parentId.equals("")){
                String accId = LocalDataManager.accountId;
                ServiceGroup g = (ServiceGroup) StoreBase.GetObject(ServiceGroup.class, " uuid = ? and accountId = ? ", new String[]{parentId, accId});
                if (g != null){
                    parentStr = recGroup(g.parent);
                    endGr = g.name;
                    if (parentStr.equals(""))
                        return endGr;
                    else
                        return parentStr + " / " + endGr;
                }
            }
        return endGr;
    }

    protected void SendRate(String orderId, float rating, String comment) {
        JsonStore st = new JsonStore(ctx);
        st.SetParams("accountId", LocalDataManager.accountId, "demandId", orderId, "ratingComment", comment);
        // The rating is sent as a whole number formatted with "%.0f".
        st.AddIntParam("rating", String.format(Locale.getDefault(), "%.0f", rating));

        ArgumentProc ap = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jo, Context ctx, int status, String keyReq, String req) {
                if (jo != null) {
                    Toast.makeText(ctx, "Оценка отправлена", Toast.LENGTH_SHORT).show();
                    ((OrderedActivity)OrderedData.this.ctx).UpdateRate(orderId, rating);
                }
                else
                    Toast.makeText(ctx, ServerErrorHandler.GetErrMessage(keyReq, "error"), Toast.LENGTH_LONG).show();
            }
        };

        st.ParamType = JsonStore.WO_API_JSON_PARAM;

        st.ViewDialog = null;
        st.RequestForFullURL(ctx.getString(R.string.apiv2url) + "demand/setDemandRating", ap, JsonStore.RequestMethod.POST, "ViewDialog", true);

    }

    /**
     * The yes/no answer to the rating sheet's question, true for "yes".
     */
    protected void SendAnswer(String orderId, boolean answerRes) {
        JsonStore st = new JsonStore(ctx);
        st.SetParams("accountId", LocalDataManager.accountId, "demandId", orderId);
        st.AddBoolParam("answer", Boolean.toString(answerRes));

        ArgumentProc ap = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jo, Context ctx, int status, String keyReq, String req) {
                // Success is silent; only failures are reported.
                if (jo == null)
                    Toast.makeText(ctx, ServerErrorHandler.GetErrMessage(keyReq, "error"), Toast.LENGTH_LONG).show();
            }
        };

        st.ParamType = JsonStore.WO_API_JSON_PARAM;
        st.ViewDialog = null;
        st.RequestForFullURL(ctx.getString(R.string.apiv2url) + "demand/setDemandAnswer", ap, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Whether the order was done, with the client's comment. The list is reloaded on success, since
     * the answer changes the order's status.
     */
    protected void SendConfirm(String orderId, boolean confirmRes, String comment) {
        JsonStore st = new JsonStore(ctx);
        st.SetParams("accountId", LocalDataManager.accountId, "demandId", orderId, "comment", comment);
        st.AddBoolParam("confirm", Boolean.toString(confirmRes));

        ArgumentProc ap = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jo, Context ctx, int status, String keyReq, String req) {
                if (jo != null) {
                    Toast.makeText(ctx, "Ответ отправлен", Toast.LENGTH_SHORT).show();
                    ((OrderedActivity)OrderedData.this.ctx).LoadDataServ();
                }
                else
                    Toast.makeText(ctx, ServerErrorHandler.GetErrMessage(keyReq, "error"), Toast.LENGTH_LONG).show();
            }
        };

        st.ParamType = JsonStore.WO_API_JSON_PARAM;
        // Unlike the rating and answer requests, this one shows the list's load view while it
        // runs.
        st.ViewDialog = ((OrderedActivity)ctx).getLoad();
        st.RequestForFullURL(ctx.getString(R.string.apiv2url) + "demand/setDemandConfirm", ap, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * The photos and files added on the confirm sheet, sent as multipart like a new demand's
     * attachments. Nothing is sent without files.
     */
    public void SendAttach(String orderId, ArrayList<FileItem> files) {
        if (files == null || files.size() == 0)
            return;
        JsonStore st = new JsonStore(ctx);
        st.SetParams("accountId", LocalDataManager.accountId, "demandId", orderId);
        st.SetByteArrs();
        for (FileItem fi : files) {
            // Files without a URI are camera bitmaps and are sent as JPEG bytes; the others are
            // read from their URI and keep their own type.
            if (fi.uri == null) st.AddByteArrs(new File2Send(BitmapHandler.BitMapToByteArr(fi.bitmap), "image/jpg"));
            else st.AddByteArrs(new File2Send(FileHelper.Uri2Bytes(ctx, fi.uri), fi.type));
        }

        ArgumentProc ap = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jo, Context ctx, int status, String keyReq, String req) {
                if (jo == null)
                    Toast.makeText(ctx, ServerErrorHandler.GetErrMessage(keyReq, "error"), Toast.LENGTH_LONG).show();
            }
        };

        // No ParamType is set here, unlike the JSON requests above.
        st.ViewDialog = null;
        st.RequestForFullURL(ctx.getString(R.string.apiv2url) + "demand/setDemandFiles", ap, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }
}
