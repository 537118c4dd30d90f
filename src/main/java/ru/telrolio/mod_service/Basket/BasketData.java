/*
 * Data layer for the basket fragment: it sends the basket as an order, and for a read-only basket
 * it loads the demand's details and attached files. It keeps no state of its own and reads and
 * writes the BasketFragment's Items and Files lists, then asks the fragment or its BasketView to
 * redraw. Server calls are POSTs to apiv2url plus a path, answered through ArgumentProc callbacks.
 * For files the order is loadDemFiles, which rebuilds and caches the list, then loadFiles, which
 * fetches the content of each file not yet on disk.
 */
package ru.telrolio.mod_service.Basket;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.SingleView.BottomDialog;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;
import ru.telrolio.mod_service.Ordered.OrderedActivity;
import ru.telrolio.mod_service.R;

public class BasketData extends BaseIODataLayerFragment {
    protected BasketData(ActivitySubjectArea act, Fragment fr, View view) { super(act, fr, view); }

    protected void SendOrder() {
        JsonStore request = new JsonStore(ctx);

        String cName = ((BasketFragment)frag).CustomerName;
        // Stays empty when no date was picked, and that empty value is still sent.
        String date = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        if(((BasketFragment)frag).dis_date!=null)
        {
            date = sdf.format(((BasketFragment)frag).dis_date);
        }
        String time = ((BasketFragment) frag).dis_time;

        // Customer fields are sent once at top level, and the per-item fields go into the demands
        // array.
        request.SetParams("accountId", LocalDataManager.accountId,"fio", cName,"phone",((BasketFragment)frag).CustomerPhone);

        JSONArray arr = new JSONArray();
        // Items with qty of zero or less are skipped, so a basket with no positive quantities
        // sends an empty array.
        for (int i = 0; i < ((BasketFragment)frag).Items.size(); i++) {
            if(((BasketFragment)frag).Items.get(i).qty <= 0) continue;
            JSONObject serv = new JSONObject();
            try {
                serv.put("contractorDemandId", ((BasketFragment)frag).Items.get(i).ServiceId);
                serv.put("demandGroupId", ((BasketFragment)frag).Items.get(i).GroupId);
                serv.put("qty", Integer.toString(((BasketFragment)frag).Items.get(i).qty));
                // Comment, date and time are the same for the whole basket and are repeated in
                // every entry.
                serv.put("comments", ((BasketFragment)frag).CustomerComment);
                serv.put("desireDate", date);
                serv.put("desireTimeInterval", time);
                arr.put(serv);
            } catch (JSONException e) {
                // An item whose JSON fails to build is left out, and the order is still sent.
                e.printStackTrace();
            }
        }
        // The array goes as serialized text, not as a nested JSON value.
        request.AddJsonParam("demands", arr.toString());
        ArgumentProc p = new ArgumentProc() {
            @Override
            public void Proc(JSONObject json, Context ctx, int Result, String ErrNumber, String ErrDescription) {
                // Any non-null response counts as success, and a null one means the request
                // failed.
                if (json != null) {
                    Toast.makeText(BasketData.this.ctx, "Заказ отправлен", Toast.LENGTH_SHORT).show();
                    // Inside a parent fragment the basket is emptied and the orders list is shown;
                    // otherwise an OrderedActivity host reloads its data.
                    if(((BasketFragment)BasketData.this.frag).ParentFrag != null)
                    {
                        ((BasketFragment)BasketData.this.frag).ParentFrag.clearBasket();
                        ((BasketFragment)BasketData.this.frag).ParentFrag.myOrders();
                    }
                    else if (BasketData.this.ctx instanceof OrderedActivity)
                    {
                        ((OrderedActivity) BasketData.this.ctx).LoadDataServ();
                    }
                    ((BasketFragment)BasketData.this.frag).Items.clear();
                    // When the basket is shown in a BottomDialog, it closes after a successful
                    // send.
                    Fragment parent = ((BasketFragment)BasketData.this.frag).getParentFragment();
                    if (parent instanceof BottomDialog) {
                        ((BottomDialog) parent).dismiss();
                    }
                } else {
                    // This branch uses the callback's ctx parameter, not the field, and turns
                    // ErrNumber into a message with "error" passed as the second argument.
                    Toast.makeText(ctx, ServerErrorHandler.GetErrMessage(ErrNumber,"error"), Toast.LENGTH_LONG).show();

                }
            }
        };
        request.ParamType = JsonStore.WO_API_JSON_PARAM;
        // Loading and disabled views come from the BasketView so they show while the order is
        // being sent.
        request.ViewDialog = ((BasketView)((BasketFragment)frag).ViewLayer).getLoadSend();
        request.ViewDisabled = ((BasketView)((BasketFragment)frag).ViewLayer).getLoadDisSend();
        request.RequestForFullURL(ctx.getString(R.string.apiv2url)+"demand/setPaidDemand", p, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }
    /**
     * Appends two fixed time slots without clearing the list first, so calling it twice adds
     * duplicates.
     */
    protected void getTimeArr(ArrayList<KeyValue> list) {
        list.add(new KeyValue("с 09 до 12", "09:00 - 12:00"));
        list.add(new KeyValue("с 13 до 17", "13:00 - 17:00"));
    }

    public void loadDemInfo()
    {
        // Runs only for a read-only basket with at least one item, and the first item's id is
        // taken as the demand id.
        if(((BasketFragment)frag).Readonly && ((BasketFragment)frag).Items.size() > 0)
        {
            String id = ((BasketFragment)frag).Items.get(0).id;
            // The two requests run independently, so their responses can arrive in either order.
            loadDemInfo(id);
            loadDemFiles(id);
        }
    }
    private void loadDemInfo(String id)
    {
        JsonStore request = new JsonStore(ctx);
        request.SetParams("accountId",LocalDataManager.accountId,"demandId",id);
        ArgumentProc p = new ArgumentProc() {
            @Override
            public void Proc(JSONObject json, Context ctx, int Result, String ErrNumber, String ErrDescription) {
                try {
                    if (json != null && json.has("demands") && json.getJSONArray("demands").length() > 0) {
                        JSONArray jarr = json.getJSONArray("demands");
                        if(jarr.length() > 0)
                        {
                            // Only the first returned demand is used, and its fields are copied
                            // onto Items.get(0).
                            JSONObject ppr = jarr.getJSONObject(0);
                            ((BasketFragment)BasketData.this.frag).Items.get(0).status = ppr.optString("statusName");
                            ((BasketFragment)BasketData.this.frag).Items.get(0).isArchive = ppr.optBoolean("isArchive")?"1":"0";
                            ((BasketFragment)BasketData.this.frag).Items.get(0).answer = ppr.optString("answer","");
                            ((BasketFragment)BasketData.this.frag).Items.get(0).providerStatus = ppr.optString("providerStatusName");
                            // absStatusName replaces statusName only when it holds real text; for
                            // a JSON null, Android's optString gives the literal "null", which is
                            // why that is excluded.
                            if(!ppr.optString("absStatusName").equals("")&&!ppr.optString("absStatusName").equals("null"))
                            {
                                ((BasketFragment)BasketData.this.frag).Items.get(0).status = ppr.optString("absStatusName");
                            }
                        }

                        ((BasketView)((BasketFragment)BasketData.this.frag).ViewLayer).Binding();


                    }
                } catch (JSONException e) {
                    Toast.makeText(ctx, "Ошибка", Toast.LENGTH_LONG).show();
                }
            }
        };
        request.ParamType = JsonStore.WO_API_JSON_PARAM;
        request.RequestForFullURL(ctx.getString(R.string.apiv2url)+"demand/getDemands", p, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    protected void loadDemFiles(final String ppr_id) {
        JsonStore request = new JsonStore(ctx);
        request.SetParams("demandId",ppr_id);
        ArgumentProc p = new ArgumentProc() {
            @Override
            public void Proc(JSONObject json, Context ctx, int Result, String ErrNumber, String ErrDescription) {
                try {
                    if (json != null && json.has("files") && !json.isNull("files") && json.getJSONArray("files").length() > 0) {
                        ArrayList<FileItem> files = new ArrayList<>();
                        // Maps already known file ids to their index in Files
                        JSONObject ids = new JSONObject();
                        for (int i = 0; i < ((BasketFragment)BasketData.this.frag).Files.size(); i++) {
                            ids.put(((BasketFragment)BasketData.this.frag).Files.get(i).id, i);
                        }

                        JSONArray jarr = json.getJSONArray("files");
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject fi = jarr.getJSONObject(i);
                            FileItem file = new FileItem();

                            // A known id reuses the existing FileItem so its local uri, type and
                            // bitmap are kept. For example, if Files holds id "a" and the response
                            // lists "a" and "b", "a" keeps its object, "b" is created new, and any
                            // id missing from the response is dropped.
                            if (ids.has(fi.optString("id", ""))) {
                                file = ((BasketFragment)BasketData.this.frag).Files.get(ids.optInt(fi.optString("id", ""),0));
                            }

                            // The "ppr" prefix plus the demand id is the key for this demand's
                            // rows in the local store.
                            file.ParentId = "ppr"+ppr_id;
                            file.name = fi.optString("name");
                            file.id = fi.optString("id");
                            files.add(file);
                        }
                        ((BasketFragment)BasketData.this.frag).Files.clear();
                        ((BasketFragment)BasketData.this.frag).Files.addAll(files);
                        // The local store is replaced with the new list for this ParentId, and
                        // then the content of missing files is fetched.
                        StoreBase.SetListAsync(FileItem.class, ((BasketFragment)BasketData.this.frag).Files, " ParentId=? ", new String[]{"ppr"+ppr_id});
                        loadFiles();
                    }
                } catch (JSONException e) {
                    Toast.makeText(ctx, "Ошибка", Toast.LENGTH_LONG).show();
                }
            }
        };
        request.ParamType = JsonStore.WO_API_JSON_PARAM;
        request.ViewDialog = ((BasketFragment)frag).getLoadFile();
        request.RequestForFullURL(ctx.getString(R.string.apiv2url)+"demand/demandFiles", p, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    protected void loadFiles() {
        for (final FileItem fi : ((BasketFragment)frag).Files) {
            // A file is skipped when its uri points to an existing local file, so only content
            // that is absent is requested.
            if(fi.uri != null && fi.uri.getPath() != null && new File(fi.uri.getPath()).exists()) continue;

            JsonStore request = new JsonStore(ctx);
            request.SetParams("demandFileId", fi.id);
            // One request per file; each response updates its own FileItem and redraws the
            // fragment's files.
            ArgumentProc p2 = new ArgumentProc() {
                @Override
                public void Proc(JSONObject fip, Context ctx, int Result, String ErrNumber, String ErrDescription) {
                    if(fip != null) {
                        String type = fip.isNull("type")?"":fip.optString("type");
                        // A null fileuri becomes an empty path, and the uri is still set from it.
                        String fileuri = fip.isNull("fileuri")?"":fip.optString("fileuri");
                        fi.type = type;
                        fi.uri = Uri.fromFile(new File(fileuri));
                        fi.setBitmap(BasketData.this.ctx);
                        // The row is matched on both ParentId and id, so only this file's record
                        // is written.
                        StoreBase.SetObject(FileItem.class, fi, " ParentId=? and id=? ", new String[]{fi.ParentId, fi.id});
                        ((BasketFragment)frag).updateFiles();
                    }
                }
            };
            request.ParamType = JsonStore.WO_API_JSON_PARAM;
            request.ViewDialog = ((BasketFragment)frag).getLoadFile();
            request.RequestForFullURL(ctx.getString(R.string.apiv2url) + "demand/demandFile", p2, JsonStore.RequestMethod.POST, "ViewDialog", true);
        }
    }
}
