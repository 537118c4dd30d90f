/*
 * Handles the network side of the demand screen owned by PprActivity. It loads the demand groups,
 * submits a new demand with its form fields and attachments, syncs the file list of an existing
 * demand and downloads missing files, and refreshes that demand's status fields. Each method
 * builds a JsonStore, sets its parameters and POSTs to an endpoint under the apiv2url string. The
 * ArgumentProc callback then writes the result into shared fields on the activity (Types, CurType,
 * Files, CurPpr) and persists lists through StoreBase. The code casts ctx to PprActivity
 * throughout. loadTypes ends by calling setCurType, and loadFileList ends by calling loadFiles.
 */
package ru.telrolio.mod_service.Ppr;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.BitmapHandler;
import ru.telrolio.core_lib.Handlers.FileHelper;
import ru.telrolio.core_lib.Model.File2Send;
import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.WorkType;

public class PprData extends BaseIODataLayer {

    protected PprData(ActivitySubjectArea context) {super(context);}

    /**
     * Requests the demand groups for the current account. A non-empty orderGroups array rebuilds
     * the activity's Types, persists the list and re-resolves CurType. A null result shows the
     * server error message.
     */
    protected void loadTypes()
    {
        JsonStore store=new JsonStore(ctx);
        store.SetParams("accountId",LocalDataManager.accountId);
        final ArgumentProc ShowAll= new ArgumentProc() {
            @Override public void Proc(JSONObject rslt, Context context, int id, String tab, String stmp) {
               if(rslt!=null)
               {
                try{
                    // A missing key or an empty array leaves the previous Types list as it was.
                    if (rslt.has("orderGroups")&&(rslt.getJSONArray("orderGroups").length() > 0)) {

                        ((PprActivity)ctx).Types.clear();

                        JSONObject obj;
                        WorkType tmp;

                        JSONArray objs = rslt.getJSONArray("orderGroups");

                        for (int i = 0; i < objs.length(); i++) {
                            obj = objs.getJSONObject(i);
                            tmp=new WorkType();
                            // accountId is set on every item so the rows match the accountId
                            // filter used when the list is stored below.
                            tmp.accountId=LocalDataManager.accountId;
                            tmp.name=obj.optString("name");
                            tmp.code=obj.optString("id");
                            // code and uuid both get the group id; SendOrder sends code as
                            // demandGroupId.
                            tmp.uuid=obj.optString("id");
                            tmp.publicName=obj.optString("name");
                            ((PprActivity)ctx).Types.add(tmp);
                        }

                        StoreBase.SetListAsync(WorkType.class, ((PprActivity)ctx).Types," accountId=? ", new String[]{LocalDataManager.accountId});
                        // Runs after Types is refilled, so CurType can be pointed at the matching
                        // object from the new list.
                        setCurType();
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, "Ошибка", Toast.LENGTH_LONG).show();
                }
               }else{
                   Toast.makeText(context, ServerErrorHandler.GetErrMessage(tab, "error"), Toast.LENGTH_LONG).show();
               }
            } };

        store.ParamType=JsonStore.WO_API_JSON_PARAM;
        store.ViewDialog=((PprActivity)ctx).getLoad();
        store.RequestForFullURL(ctx.getString(R.string.apiv2url)+"demand/demandGroups", ShowAll, JsonStore.RequestMethod.POST,"ViewDialog", true);
    }

    /**
     * Validates the form and, only if every check passes, posts the demand with its attachments.
     * Otherwise it highlights each missing field and reports it in a toast.
     */
    protected void SendOrder()
    {
        EditText edt=(EditText) MainView.findViewById(R.id.edt_floor);
        TextView dtdt=(TextView) MainView.findViewById(R.id.dt_date);
        TextView dttm=(TextView) MainView.findViewById(R.id.dt_time);
        // Passes only when a user and a type are chosen and the text is non-empty. A visible floor
        // field must also be non-empty, and the visible date and time fields must no longer show
        // their placeholder strings.
        if(((PprActivity)ctx).CurUser!=null&&((PprActivity)ctx).CurType!=null&&!(((EditText) MainView.findViewById(R.id.edt_text)).getText().toString().equals("")) && !(edt.getVisibility()==View.VISIBLE&&edt.getText().toString().equals("")) && !(dtdt.getVisibility()==View.VISIBLE&&dtdt.getText().toString().equals(ctx.getString(R.string.enter_date))) && !(dttm.getVisibility()==View.VISIBLE&&dttm.getText().toString().equals(ctx.getString(R.string.enter_time))))
        {

            String companyId = "";
            String[] accw ={LocalDataManager.accountId};
            // The company comes from the locally stored Account for the current accountId; if none
            // is stored, companyId is sent as an empty string.
            Account A = (Account) StoreBase.GetObject(Account.class," accountId = ? ",accw);
            if (A!=null)
            {
                companyId = A.CompanyID;
            }

            JsonStore store=new JsonStore(ctx);
            store.SetParams("accountId",LocalDataManager.accountId,
                    "phone",((EditText) MainView.findViewById(R.id.edt_phone)).getText().toString(),
                    "fio",((EditText) MainView.findViewById(R.id.edt_name)).getText().toString(),
                    "initialText",((EditText) MainView.findViewById(R.id.edt_text)).getText().toString(),
                    "demandGroupId",((PprActivity)ctx).CurType.code,
                    "companyId",companyId
            );
            // Optional fields are added only when the activity's visibility accessors report them
            // VISIBLE.
            if(((PprActivity)ctx).desireDateVisible()==View.VISIBLE) {store.AddParams("desireDate", ((TextView) MainView.findViewById(R.id.dt_date)).getText().toString()); }
            if(((PprActivity)ctx).desireTimeVisible()==View.VISIBLE) {store.AddParams("desireTimeInterval", ((TextView) MainView.findViewById(R.id.dt_time)).getText().toString()); }
            if(((PprActivity)ctx).floorVisible()==View.VISIBLE) {store.AddParams("floor", ((EditText) MainView.findViewById(R.id.edt_floor)).getText().toString());}

            store.SetByteArrs();
            FileItem fi;
            // Each attached file is sent as bytes. An item with no uri is a bitmap, encoded and
            // labelled "image/jpg"; any other item is read from its uri and keeps its own type.
            for (int i=0; i<((PprActivity)ctx).Files.size(); i++)
            {
                fi=((PprActivity)ctx).Files.get(i);
                if(fi.uri == null)store.AddByteArrs(new File2Send(BitmapHandler.BitMapToByteArr(fi.bitmap),"image/jpg"));
                else store.AddByteArrs(new File2Send(FileHelper.Uri2Bytes(ctx,fi.uri),fi.type));
            }

            ArgumentProc CallBack = new ArgumentProc() {
                @Override public void Proc(JSONObject rslt, Context context, int id, String tab, String str) {
                   // On success the activity's created() handles the rest of the flow.
                   if(rslt!=null)
                    {
                      Toast.makeText(context,"Заявка отправлена", Toast.LENGTH_SHORT).show();
                      ((PprActivity)ctx).created();
                    }
                    else
                    {
                        // The send button is passed as ViewDisabled below; showing it again here
                        // lets the user retry after a failed request.
                        MainView.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
                        Toast.makeText(context,ServerErrorHandler.GetErrMessage(tab,"error"), Toast.LENGTH_LONG).show();
                    }
                } };

            store.ViewDialog=MainView.findViewById(R.id.load_send);
            store.ViewDisabled=MainView.findViewById(R.id.btn_send);
            store.RequestForFullURL(ctx.getString(R.string.apiv2url)+"demand/setFreeDemand", CallBack,JsonStore.RequestMethod.POST, "ViewDialog", true);
        }else
            {
                // The send button is shown again because this path sends no request.
                MainView.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
                StringBuilder sb=new StringBuilder();
                sb.append("Нужно заполнить ");
                // l marks the end of the prefix. Each missing item appends ", " plus its name, and
                // the first separator is deleted later. For example, a missing type and text give
                // the prefix followed by "тему заявки, текст заявки".
                int l=sb.length();
                if(((PprActivity)ctx).CurType==null) { sb.append(", ").append("тему заявки"); ((PprActivity)ctx).ViewLayer.needFill(MainView.findViewById(R.id.btn_type));}
                if(((EditText) MainView.findViewById(R.id.edt_text)).getText().toString().equals("")) { sb.append(", ").append("текст заявки"); ((PprActivity)ctx).ViewLayer.needFill(MainView.findViewById(R.id.edt_text));}
                if(edt.getVisibility()==View.VISIBLE&&edt.getText().toString().equals("")) { sb.append(", ").append("этаж");  ((PprActivity)ctx).ViewLayer.needFill(edt);}
                if(dtdt.getVisibility()==View.VISIBLE&&dtdt.getText().toString().equals(ctx.getString(R.string.enter_date))) { sb.append(", ").append("желаемую дату"); ((PprActivity)ctx).ViewLayer.needFill(dtdt);}
                if(dttm.getVisibility()==View.VISIBLE&&dttm.getText().toString().equals(ctx.getString(R.string.enter_time))) { sb.append(", ").append("желаемое время"); ((PprActivity)ctx).ViewLayer.needFill(dttm);}
                // Those appended checks mirror every condition above except CurUser. So when
                // nothing was appended, the only failed check was a missing user, and the user
                // message is shown.
                if(l<sb.length()){sb.delete(l,l+2);Toast.makeText(ctx, sb.toString(), Toast.LENGTH_SHORT).show();}
                else Toast.makeText(ctx, "Не выбран пользователь", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps CurType for the first item in Types with the same publicName. If there is no match, or
     * either publicName is null, CurType keeps its old object.
     */
    protected void setCurType()
    {
        if (((PprActivity)ctx).CurType!=null){
            for (WorkType type : ((PprActivity)ctx).Types) {
            if(type.publicName!=null&&((PprActivity)ctx).CurType.publicName!=null&&type.publicName.equals(((PprActivity)ctx).CurType.publicName))
            { ((PprActivity)ctx).CurType=type; break;}}
        }
    }

    /**
     * Fetches the file list of demand ppr_id and rebuilds Files from it. Existing FileItem objects
     * with the same id are reused so their local uri and bitmap carry over. The list is stored
     * under ParentId "ppr"+ppr_id and then loadFiles fetches any missing content.
     */
    protected void loadFileList(final String ppr_id)
    {
        JsonStore store = new JsonStore(ctx);
        store.SetParams("demandId", ppr_id);
        final ArgumentProc rAll = new ArgumentProc() {
            @Override public void Proc(JSONObject rslt, Context context, int id, String block, String tabf) {
                try{
                    // A null result or an absent, null or empty files array changes nothing and
                    // skips loadFiles.
                    if (rslt!=null&&rslt.has("files") && !rslt.isNull("files") && rslt.getJSONArray("files").length() > 0) {
                        ArrayList<FileItem> Files = new ArrayList<FileItem>();
                        JSONObject names = new JSONObject();

                        JSONObject obj;
                        FileItem fi;
                        // names maps each current file id to its index. For example, Files [a, b]
                        // gives {"a":0, "b":1}; with duplicate ids the later index wins, because
                        // put overwrites.
                        int n=((PprActivity)ctx).Files.size();

                        for (int i=0; i<n; i++){
                            names.put(((PprActivity)ctx).Files.get(i).id, i);
                        }

                        JSONArray a= rslt.getJSONArray("files");
                        for (int i = 0; i < a.length(); i++) {
                            obj = a.getJSONObject(i);
                            fi = new FileItem();
                            // A known id reuses the existing object; an unknown id keeps the fresh
                            // FileItem, which has no uri, so loadFiles will request it.
                            if(names.has(obj.optString("id", ""))) fi=((PprActivity)ctx).Files.get(names.optInt(obj.optString("id", ""), 0));
                            fi.ParentId="ppr"+ppr_id;
                            fi.name=obj.optString("name");
                            fi.id=obj.optString("id");
                            Files.add(fi);
                        }
                        ((PprActivity)ctx).Files.clear();
                        ((PprActivity)ctx).Files.addAll(Files);
                        // The ParentId filter matches the value written into every item above.
                        StoreBase.SetListAsync(FileItem.class,((PprActivity)ctx).Files," ParentId=? ", new String[]{"ppr"+ppr_id});
                        loadFiles();
                    }
                }catch (JSONException e) {
                    Toast.makeText(context, "Ошибка", Toast.LENGTH_LONG).show();
                } } };

        store.ParamType=JsonStore.WO_API_JSON_PARAM;
        store.ViewDialog=((PprActivity)ctx).getLoadFile();
        store.RequestForFullURL(ctx.getString(R.string.apiv2url)+"demand/demandFiles", rAll, JsonStore.RequestMethod.POST,"ViewDialog", true);

    }

    /**
     * Starts one download request per file that has no usable local path, or whose path does not
     * exist on disk. Files already present locally are skipped.
     */
    protected void loadFiles()
    {
        for(final FileItem fi:((PprActivity)ctx).Files)
        {
            if(fi.uri==null||fi.uri.getPath()==null)
            {
                JsonStore store=new JsonStore(ctx);
                store.SetParams("demandFileId", fi.id);
                ArgumentProc CallBack= new ArgumentProc() {
                    @Override public void Proc(JSONObject jobj, Context context, int id, String block, String tabf) {
                        if(jobj!=null)
                        {
                            // JSON nulls become empty strings, because optString would otherwise
                            // return the text "null".
                            String type=jobj.isNull("type") ? "" : jobj.optString("type"),
                                    path=jobj.isNull("fileuri") ? "" : jobj.optString("fileuri");
                            fi.type=type;
                            // The server's fileuri is treated as a local file path and wrapped in
                            // a file Uri.
                            fi.uri=Uri.fromFile(new File(path));
                            fi.setBitmap(ctx);
                            // Only the row matching this item's ParentId and id is stored;
                            // updateFiles then lets the activity refresh.
                            StoreBase.SetObject(FileItem.class,fi," ParentId=? and id=? ",new String[]{fi.ParentId,fi.id});
                            ((PprActivity)ctx).updateFiles();
                        }
                    } };
                store.ParamType=JsonStore.WO_API_JSON_PARAM;
                store.ViewDialog=((PprActivity)ctx).getLoadFile();
                store.RequestForFullURL(ctx.getString(R.string.apiv2url)+"demand/demandFile", CallBack,JsonStore.RequestMethod.POST, "ViewDialog", true);
            }
            else
            if(!new File(fi.uri.getPath()).exists())
            {
                JsonStore store=new JsonStore(ctx);
                store.SetParams("demandFileId", fi.id);
                ArgumentProc CallBack= new ArgumentProc() {
                    @Override public void Proc(JSONObject jobj, Context context, int id, String block, String tabf) {
                        if(jobj!=null)
                        {
                            String type=jobj.isNull("type") ? "" : jobj.optString("type"),
                                    path=jobj.isNull("fileuri") ? "" : jobj.optString("fileuri");
                            fi.type=type;
                            fi.uri=Uri.fromFile(new File(path));
                            fi.setBitmap(ctx);
                            StoreBase.SetObject(FileItem.class,fi," ParentId=? and id=? ",new String[]{fi.ParentId,fi.id});
                            ((PprActivity)ctx).updateFiles();
                        }
                    } };
                store.ParamType=JsonStore.WO_API_JSON_PARAM;
                store.ViewDialog=((PprActivity)ctx).getLoadFile();
                store.RequestForFullURL(ctx.getString(R.string.apiv2url)+"demand/demandFile", CallBack,JsonStore.RequestMethod.POST, "ViewDialog", true);
            }

        }
    }

    protected void Cancel(String id){}

    /**
     * Fetches the demand ppr_id for the current account and copies the first returned entry into
     * CurPpr. It then rebinds the view using the activity's ReadOnly flag.
     */
    public void loadDemInfo(String ppr_id)
    {
        JsonStore store = new JsonStore(ctx);
        store.SetParams("accountId", LocalDataManager.accountId,
                        "demandId", ppr_id);
        ArgumentProc asw = new ArgumentProc() {
            public void Proc(JSONObject rslt, Context context, int code, String block, String tabf) {
                try {
                    if (rslt!=null&&rslt.has("demands") && (rslt.getJSONArray("demands").length() > 0)) {
                        JSONArray a = rslt.getJSONArray("demands");
                        if(a.length()>0)
                        {
                            JSONObject obj = a.getJSONObject(0);

                            ((PprActivity) ctx).CurPpr.status = obj.optString("statusName");
                            ((PprActivity) ctx).CurPpr.isArchive = obj.optBoolean("isArchive") ? "1" : "0";
                            ((PprActivity) ctx).CurPpr.answer = obj.optString("answer", "");
                            ((PprActivity) ctx).CurPpr.desireDate = obj.optString("desireDate", "");
                            ((PprActivity) ctx).CurPpr.desireTime = obj.optString("desireTimeInterval", "");
                            ((PprActivity) ctx).CurPpr.isPayable = obj.optInt("isPayable", 0);
                            ((PprActivity) ctx).CurPpr.floor = obj.optString("floor", "");
                            ((PprActivity) ctx).CurPpr.providerStatus = obj.optString("providerStatusName");

                            // absStatusName replaces statusName when it is present. The "null"
                            // comparison catches JSON null, which optString turns into the text
                            // "null".
                            if (!obj.optString("absStatusName").equals("")&&!obj.optString("absStatusName").equals("null")) {
                                ((PprActivity) ctx).CurPpr.status = obj.optString("absStatusName");
                            }
                        }

                        ((PprView)((PprActivity) ctx).ViewLayer).Binding(((PprActivity) ctx).ReadOnly);
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, "Ошибка", Toast.LENGTH_LONG).show();
                }
            }
        };

        store.ParamType = JsonStore.WO_API_JSON_PARAM;
            // Unlike the other requests here, this one assigns no ViewDialog before the request is
            // sent.
            store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "demand/getDemands", asw, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Appends the two fixed time intervals to the caller's list without clearing it. Each pair is
     * a short label and its "HH:MM - HH:MM" range.
     */
    protected void getTimeArr(ArrayList<KeyValue> arr) {
        arr.add(new KeyValue("с 09 до 12" , "09:00 - 12:00"));
        arr.add(new KeyValue("с 13 до 17" , "13:00 - 17:00"));
    }
}
