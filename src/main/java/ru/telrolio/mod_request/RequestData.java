/*
 * Loads, merges, caches and sends appeals (requests), their topics and attached files. Each method
 * builds a JsonStore call and passes an ArgumentProc callback that reads the JSON reply. The
 * callback merges the reply into lists owned by the hosting activity (ctx cast to RequestActivity
 * or ReqItemActivity), saves them through StoreBase and asks the activity or view to redraw. Most
 * methods cast ctx to ReqItemActivity without a check, and getReq casts it to RequestActivity, so
 * each method only works from its matching screen. Some calls chain: loadFileList ends by calling
 * loadFiles, loadFilesByIdentifiers calls loadFile once per returned URL, and loadTypes calls
 * setCurType once the topic list is rebuilt.
 */
package ru.telrolio.mod_request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.BitmapHandler;
import ru.telrolio.core_lib.Handlers.FileHelper;
import ru.telrolio.core_lib.Model.File2Send;
import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

/**
 * ctx and MainView are not declared here, so they come from BaseIODataLayer; MainView is where the
 * loading, input and button views are looked up by id.
 */
public class RequestData extends BaseIODataLayer {

    public RequestData(ActivitySubjectArea loc) {
        super(loc);
    }

    /**
     * Fetches the account's appeals and rebuilds RequestActivity.Requests from them. Appeals whose
     * id is already in the list reuse the existing Request object, so fields this method does not
     * set survive the refresh. The merged list is sorted newest first, stored for the account,
     * then the screen is refreshed and its scroll position restored.
     */
    void getReq(){

        JsonStore sr = new JsonStore(ctx);
        sr.SetParams("accountId", LocalDataManager.accountId);


        ArgumentProc ac = (js, cont, code, err, obj)->{

            if( js != null && js.has("appeals")) {
                try {
                    if (!js.isNull("appeals")) {
                        JSONArray fls = js.getJSONArray("appeals");

                        ArrayList<Request> listReqFiltered = new ArrayList<>();

                        // The JSONObject serves as an id-to-index map over the current list. For
                        // example, Requests holding ids 5 and 9 gives {"5":0,"9":1}, and a reply
                        // item with id "9" then updates the object at index 1 in place.
                        JSONObject dict = new JSONObject();
                        for (int i = 0; i < ((RequestActivity) ctx).Requests.size(); i++) {
                            dict.put(((RequestActivity) ctx).Requests.get(i).id.toString(), i);
                        }

                        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                        for (int i = 0; i < fls.length(); i++) {
                            Request li = new Request();
                            JSONObject oj = fls.getJSONObject(i);

                            // Every value in dict was stored with put(String, int), so the
                            // fallback 0 of optInt is not reached for a key that has() reports.
                            if (dict.has(oj.optString("id", "")))
                                li = ((RequestActivity) ctx).Requests.get(dict.optInt(oj.optString("id", ""), 0));

                            li.accountId = LocalDataManager.accountId;


                            // without an id from the server, use externalId or a random one
                            if(oj.isNull("id"))
                                if (oj.has("externalId") && !oj.isNull("externalId")){
                                    // optInt returns 0 when externalId cannot be read as a number.
                                    // The random branch gives a value from 0 to 1000000, because
                                    // Math.random() stays below 1. That id is drawn again on every
                                    // fetch.
                                    li.id = oj.optInt("externalId");
                                }
                                else
                                    li.id = (int) Math.floor((Math.random() * 1000001.0));
                            else
                                li.id = Integer.valueOf(oj.optString("id", ""));

                            // File metadata is stored under the parent key "mes_q_" plus the
                            // appeal id. getFilesCnt and loadFileList use the same key, so all
                            // three read and write one stored file list per appeal.
                            if(oj.has("filesData") && !oj.isNull("filesData") && oj.getJSONArray("filesData").length() > 0){
                                saveFilesUrls(oj.getJSONArray("filesData"), "mes_q_"+li.id);
                                li.files = oj.getJSONArray("filesData").length();
                            }

                            try{

                                // A null, empty or "0000-00-00" date becomes null, and so does a
                                // string the yyyy-MM-dd format rejects. The sort below puts these
                                // null dates after every dated appeal.
                                li.createdDate = (oj.isNull("createdDate") || oj.optString("createdDate").equals("") || oj.optString("createdDate").equals("0000-00-00")?null:parseFormat.parse(oj.optString("createdDate"))) ;
                            }catch (ParseException pe){
                                li.createdDate = null;
                            }
                            li.text = oj.optString("text", "");
                            li.externalTopicId = oj.optString("externalTopicId", "");
                            // When the reply has no topic text, the activity resolves a display
                            // name from externalTopicId, using its loaded topic list.
                            if(oj.isNull("topic") || oj.optString("topic", "").isEmpty()){
                                li.topic =  ((RequestActivity) ctx).getTopicNameForId(oj.optString("externalTopicId", ""));
                            }
                            else {
                                li.topic = oj.optString("topic", "");
                            }

                            li.status = oj.optString("status", "");
                            li.answer = oj.optString("answer", "");

                            listReqFiltered.add(li);
                        }

                        ((RequestActivity) ctx).Requests.clear();

                        // Newest first. Items without a date go after all dated ones.
                        Collections.sort(
                                listReqFiltered,
                                (lt, rt) -> {
                                    if ((lt.createdDate != null) && (rt.createdDate != null)) {
                                        // Comparing right to left reverses the natural date order.
                                        // Two appeals on 2023-05-02 and 2023-05-01 therefore come
                                        // out with the 05-02 one first.
                                        return rt.createdDate.compareTo(lt.createdDate);
                                    }
                                    if (lt.createdDate != null) {
                                        return -1;
                                    }
                                    if (rt.createdDate != null) {
                                        return 1;
                                    }

                                    return 0;
                                }
                        );
                        ((RequestActivity) ctx).Requests.addAll(listReqFiltered);
                        // The whole merged list is handed to StoreBase with an accountId filter,
                        // so the stored rows follow the same filter as the in-memory list.
                        StoreBase.SetListAsync(Request.class, ((RequestActivity) ctx).Requests, " accountId=? ", new String[]{LocalDataManager.accountId});
                        ((RequestActivity) ctx).Refresh();
                        // The scroll restore is posted to the main looper 10 ms later, so it runs
                        // after the refresh above has been queued rather than against the old
                        // list.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                ()->{
                                    ((RequestView) ctx.ViewLayer).ListScrollStay();
                                }
                        , 10);
                    }
                    else{
                        ((RequestActivity) ctx).Requests.clear();
                    }

                } catch (JSONException e) {
                    // A JSON error is only printed. Most reads fail in the parsing loop, before
                    // Requests is cleared, so the old list usually stays on screen.
                    e.printStackTrace();
                }

            }
        };
        sr.ParamType = JsonStore.WO_API_JSON_PARAM;
        sr.ViewDialog = MainView.findViewById(R.id.load);
        // The endpoint URL is the apiv2url resource followed by the path. The reply reaches ac,
        // and the load view from MainView is the indicator passed with the call.
        sr.RequestForFullURL(ctx.getString(R.string.apiv2url) + "appeal/getAppealsAbs", ac, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Uses the load_f child of the given view as the progress indicator for the file-count
     * request.
     */
    void getInfo(Request Req, View ViewDialog){
        getFilesCnt(Req,ViewDialog.findViewById(R.id.load_f));
    }

    /**
     * Asks the server for the documents of one appeal. It sets Req.files to the number returned
     * and replaces the stored file list under "mes_q_" plus id. It then saves the Request,
     * matching the stored row by account and by docUUID equal to Req.id, and refreshes
     * RequestActivity.
     */
    private void getFilesCnt(Request Req, View ViewDialog){

        JsonStore sr = new JsonStore(ctx);
        sr.SetParams("account_id", LocalDataManager.accountId);

        ArgumentProc ac = (js, cont, code, err, obj)->{

            if(js != null && js.has("docs")) {

                try {
                    JSONArray fls = js.getJSONArray("docs");
                    Req.files = fls.length();
                    saveFilesList("mes_q_"+Req.id, fls);
                    StoreBase.SetObject(Request.class, Req, " accountId=? and docUUID=? ", new String[]{LocalDataManager.accountId, Req.id.toString()});
                    ((RequestActivity) ctx).Refresh();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        sr.ParamType = JsonStore.WO_API_JSON_PARAM;
        sr.ViewDialog = ViewDialog;
        sr.RequestForFullURL(ctx.getString(R.string.apiv2url) + "appeal/getDocs", ac, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Rebuilds the stored FileItem list for one parent key from a "docs" array. Each entry is
     * matched to an existing stored item by uuid, so fields such as a cached uri or type carry
     * over. Stored items not present in the reply are not added to toFill.
     */
    private void saveFilesList(String id, JSONArray fls){
        ArrayList<FileItem> files = new ArrayList<>();

        ArrayList<IdentityObject> list = StoreBase.GetObjectList(FileItem.class, " ParentId=? ", new String[]{id});
        if(list.size()>0) {
            for(IdentityObject i:list){
                files.add((FileItem) i);
            }
        }
        ArrayList<FileItem> toFill = new ArrayList<>();
        JSONObject dict = new JSONObject();

        for(int i=0; i<files.size(); i++){
            try {
                dict.put(files.get(i).id, i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for(int i=0; i<fls.length(); i++){
            try {
                JSONObject oj = fls.getJSONObject(i);
                FileItem li = new FileItem();

                // Same index-map lookup as in getReq. A uuid missing from the map yields a fresh
                // FileItem.
                if(dict.has(oj.optString("uuid", "")))
                    li = files.get(dict.optInt(oj.optString("uuid", ""), 0));

                li.ParentId = id;
                li.name = oj.optString("name");
                li.id = oj.optString("uuid");

                toFill.add(li);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        // toFill holds the items in server order, and it is saved under the same ParentId filter
        // that was used to read the old items.
        StoreBase.SetListAsync(FileItem.class, toFill, " ParentId=? ", new String[]{id});
    }

    /**
     * Fetches the topic tree and flattens it into the Types list of whichever activity is the
     * host. Each top-level topic is followed directly by its children. A child gets the parent's
     * Description as parentId and "parent/child" as ViewName; topic "Water" with child "Leak", for
     * example, gives "Water/Leak". A missing or empty topics array leaves Types and CurType
     * untouched.
     */
    void loadTypes(){

        JsonStore sr = new JsonStore(ctx);
        sr.SetParams("accountId", LocalDataManager.accountId);

        ArgumentProc ac = new ArgumentProc() {
            @Override
            public void Proc(JSONObject js, Context cont, int code, String err, String obj) {

                if (js != null) {

                    try {

                        if (js.has("topics") && js.getJSONArray("topics").length() > 0) {
                            if(ctx instanceof ReqItemActivity)
                                ((ReqItemActivity) ctx).Types.clear();
                            else if(ctx instanceof RequestActivity)
                                ((RequestActivity) ctx).Types.clear();

                            JSONArray fls = js.getJSONArray("topics");
                            for (int i = 0; i < fls.length(); i++) {
                                JSONObject oj = fls.getJSONObject(i);
                                ReqType li = new ReqType();
                                li.accountId = LocalDataManager.accountId;
                                li.Description = oj.optString("description");


                                // Id fallback order is id, then externalId, then a random number
                                // from 0 to 1000000 turned into a string.
                                if(oj.isNull("id"))
                                    if (oj.isNull("externalId"))
                                        li.id = String.valueOf((int) Math.floor((Math.random() * 1000001.0)));
                                    else
                                        li.id = oj.optString("externalId");

                                else
                                    li.id = oj.optString("id");
                                // optInt gives 0 when order is missing. Items keep the server's
                                // order in the list; order_int is only stored.
                                li.order_int = oj.optInt("order");
                                li.comment = oj.optString("comment");
                                li.parentId = "";
                                li.externalId = oj.optString("externalId");

                                li.ViewName = li.Description;
                                if(ctx instanceof ReqItemActivity){

                                    ((ReqItemActivity) ctx).Types.add(li);
                                }
                                else if(ctx instanceof RequestActivity){
                                    ((RequestActivity) ctx).Types.add(li);
                                }


                                // Children are read only one level deep. Any nested children
                                // inside a child are ignored.
                                if (oj.has("children")) {

                                    JSONArray fls1 = oj.getJSONArray("children");
                                    for (int ii = 0; ii < fls1.length(); ii++) {
                                        JSONObject oj1 = fls1.getJSONObject(ii);

                                        ReqType li1 = new ReqType();
                                        li1.accountId = LocalDataManager.accountId;
                                        li1.Description = oj1.optString("description");


                                        if(oj1.isNull("id"))
                                            if (oj1.isNull("externalId"))
                                                li1.id = String.valueOf((int) Math.floor((Math.random() * 1000001.0)));
                                            else
                                                li1.id = oj1.optString("externalId");
                                        else
                                            li1.id = oj1.optString("id");
                                        li1.order_int = oj1.optInt("order");
                                        li1.comment = oj1.optString("comment");
                                        li1.parentId = li.Description;


                                        li1.ViewName = li.Description + "/" + li1.Description;
                                        li1.externalId = oj1.optString("externalId");
                                        if(ctx instanceof ReqItemActivity){
                                            ((ReqItemActivity) ctx).Types.add(li1);
                                        }
                                        else if(ctx instanceof RequestActivity){
                                            ((RequestActivity) ctx).Types.add(li1);
                                        }

                                    }


                                }

                            }
                            // Both activities have the new list saved for the account, but only
                            // RequestActivity gets a view refresh here. For any other kind of
                            // host, nothing is filled or saved.
                            if(ctx instanceof ReqItemActivity)
                                StoreBase.SetListAsync(ReqType.class, ((ReqItemActivity) ctx).Types, " accountId=? ", new String[]{LocalDataManager.accountId});
                            else if(ctx instanceof RequestActivity){
                                ((RequestView) ctx.ViewLayer).Refresh();
                                StoreBase.SetListAsync(ReqType.class, ((RequestActivity) ctx).Types, " accountId=? ", new String[]{LocalDataManager.accountId});
                            }

                            // Called after the rebuild because the list now holds new ReqType
                            // objects, and CurType may still point at an old one.
                            setCurType();

                        }
                    } catch (JSONException e) {
                        // A parse error shows a generic error toast. Types may already have been
                        // cleared and partly refilled at this point.
                        Toast.makeText(cont, "Ошибка", Toast.LENGTH_LONG).show();
                    }



                } else {
                    // A null reply shows the server error text; ServerErrorHandler maps err to
                    // that message, using "error" as its second argument.
                    Toast.makeText(cont, ServerErrorHandler.GetErrMessage(err, "error"), Toast.LENGTH_LONG).show();
                }
            }
        };
        sr.ParamType = JsonStore.WO_API_JSON_PARAM;
        // Only ReqItemActivity supplies a loading view. From RequestActivity the request runs
        // without one.
        if(ctx instanceof ReqItemActivity)
            sr.ViewDialog = ((ReqItemActivity) ctx).getLoad();
        sr.RequestForFullURL(ctx.getString(R.string.apiv2url) + "appeal/getAbsTopics", ac, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Rebinds ReqItemActivity.CurType to the entry in the rebuilt Types that has the same
     * ViewName. The first match wins. If there is no match, or either ViewName is null, CurType
     * keeps its old object, and other hosts return at once.
     */
    void setCurType(){
        if(!(ctx instanceof ReqItemActivity))
            return;

        if (((ReqItemActivity) ctx).CurType != null) {
            for (ReqType o : ((ReqItemActivity) ctx).Types) {
                if (o.ViewName != null && ((ReqItemActivity) ctx).CurType.ViewName != null)
                    if (o.ViewName.equals(((ReqItemActivity) ctx).CurType.ViewName)) {
                        ((ReqItemActivity) ctx).CurType = o;
                        return;
                    }
            }
        }
    }

    /**
     * Walks ReqItemActivity.Files and fires a separate request for each file that has no readable
     * local copy. Each callback captures its own FileItem. It stores the returned type and fileuri
     * path on that item, builds its bitmap, saves it under ParentId and id, and updates the file
     * view. How many replies arrive, and in what order, depends on the server.
     */
    void loadFiles(){

        for(FileItem file : ((ReqItemActivity) ctx).Files){
            // A file is fetched when its uri is null, when the uri has no path, or when that path
            // no longer exists on disk.
            if(file.uri == null || file.uri.getPath()==null || !(new File(file.uri.getPath()).exists())){
                JsonStore sr = new JsonStore(ctx);
                sr.SetParams("id", file.id);
                ArgumentProc ac = (js, cont, code, err, obj)->{
                    if(js!=null){
                        String type = js.isNull("type")?"":js.optString("type");
                        String fileuri = js.isNull("fileuri")?"":js.optString("fileuri");

                        file.type = type;
                        // fileuri is treated as a local file path. An empty or null value gives a
                        // file URI for the empty path.
                        file.uri = Uri.fromFile(new File(fileuri));
                        file.setBitmap(ctx);
                        StoreBase.SetObject(FileItem.class, file, " ParentId=? and id=? ", new String[]{file.ParentId, file.id});
                        ((ReqItemActivity) ctx).updateFiles();
                    }
                };

                sr.ParamType = JsonStore.WO_API_JSON_PARAM;
                sr.ViewDialog =  ((ReqItemActivity) ctx).getLoadFile();
                sr.RequestForFullURL(ctx.getString(R.string.apiv2url) + "appeal/appealFile", ac, JsonStore.RequestMethod.POST, "ViewDialog", true);

            }
        }
    }

    /**
     * Fetches the file list for CurReq and replaces ReqItemActivity.Files with it. Known files are
     * matched by id, so their bitmap and uri carry over. The list is saved under "mes_q_" plus the
     * appeal id, and loadFiles then downloads whatever is missing. A missing or empty files array
     * changes nothing.
     */
    void loadFileList(){
        JsonStore sr = new JsonStore(ctx);
        sr.SetParams("account_id", LocalDataManager.accountId, "appealId", ((ReqItemActivity) ctx).CurReq.id.toString());
        ArgumentProc ac = (js, cont, code, err, obj)->{
            try{
                if(js!=null && js.has("files") && !js.isNull("files") && js.getJSONArray("files").length()>0){
                    ArrayList<FileItem> files = new ArrayList<>();

                    JSONObject dict = new JSONObject();
                    for(int i=0; i<((ReqItemActivity) ctx).Files.size(); i++){
                        dict.put(((ReqItemActivity) ctx).Files.get(i).id, i);
                    }

                    JSONArray fls = js.getJSONArray("files");
                    for(int i = 0; i < fls.length(); i++){
                        JSONObject oj = fls.getJSONObject(i);
                        FileItem itm = new FileItem();

                        if(dict.has(oj.optString("id", "")))
                            itm = ((ReqItemActivity) ctx).Files.get(dict.optInt(oj.optString("id", ""), 0));


                        // This is the same parent key that getReq and getFilesCnt use, so the
                        // cached list is shared with the list screen.
                        itm.ParentId = "mes_q_" + ((ReqItemActivity) ctx).CurReq.id;
                        itm.name = oj.optString("name");
                        itm.id = oj.optString("id");

                        files.add(itm);
                    }

                    ((ReqItemActivity) ctx).Files.clear();
                    ((ReqItemActivity) ctx).Files.addAll(files);
                    StoreBase.SetListAsync(FileItem.class, ((ReqItemActivity) ctx).Files, " ParentId=? ", new String[]{"mes_q_" + ((ReqItemActivity) ctx).CurReq.id});
                    loadFiles();
                }
            }catch(JSONException e){
                Toast.makeText(cont, "Ошибка", Toast.LENGTH_LONG).show();
            }
        };

        sr.ParamType = JsonStore.WO_API_JSON_PARAM;
        sr.ViewDialog =  ((ReqItemActivity) ctx).getLoad();
        sr.RequestForFullURL(ctx.getString(R.string.apiv2url) + "appeal/appealFiles", ac, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Issues a GET to serverurl plus name with no parameters. It turns the returned fileuri into a
     * new FileItem under the given parent id, using the path as id, name and uri. The item is
     * appended to Files without a duplicate check, so calling this twice for the same name adds
     * two items.
     */
    void loadFile(String name, String id){
        JsonStore sr = new JsonStore(ctx);
        sr.SetParams();

        ArgumentProc ac = (js, cont, code, err, obj)->{
            if(js!=null){
                String fileuri = js.isNull("fileuri")?"":js.optString("fileuri");
                FileItem itm = new FileItem();

                itm.ParentId = id;
                itm.id = fileuri;
                itm.name = fileuri;
                itm.type = js.isNull("type")?"":js.optString("type");

                itm.uri = Uri.fromFile(new File(fileuri));

                itm.setBitmap(ctx);
                ((ReqItemActivity) ctx).Files.add(itm);
                ((ReqItemActivity) ctx).updateFiles();
            }
        };

        sr.ParamType = JsonStore.JSON_PARAM;
        sr.ViewDialog =  ((ReqItemActivity) ctx).getLoadFile();
        sr.RequestForFullURL(ctx.getString(R.string.serverurl) + name, ac, JsonStore.RequestMethod.GET, "ViewDialog", true, "");
    }

    /**
     * Replaces the stored FileItem list for one parent with entries built from identifier, name
     * and extention. Name "act" with extention "pdf", for example, gives "act.pdf", and a missing
     * extention gives "act.". An entry that throws is printed and skipped, and the rest are still
     * saved.
     */
    private void saveFilesUrls(JSONArray urls, String id) throws JSONException {
        ArrayList<FileItem> files = new ArrayList<>();

        ArrayList<IdentityObject> list = StoreBase.GetObjectList(FileItem.class, " ParentId=? ", new String[]{id});
        if(!list.isEmpty()) {
            for(IdentityObject i: list) {
                files.add((FileItem) i);
            }
        }
        ArrayList<FileItem> toFill = new ArrayList<>();


        for(int i=0; i<urls.length(); i++){
            try{
                JSONObject oj = urls.getJSONObject(i);
                FileItem itm = new FileItem();

                itm.ParentId = id;
                itm.id = oj.optString("identifier");
                itm.name = oj.optString("name")+"."+oj.optString("extention");

                toFill.add(itm);
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        StoreBase.SetListAsync(FileItem.class, toFill, " ParentId=? ", new String[]{id});


    }

    /**
     * Sends the ids of the given items as a JSON array string under fileIdentifiers. It then calls
     * loadFile for each URL in the reply, which adds one FileItem per URL under the parent id.
     */
    void loadFilesByIdentifiers(List<FileItem> urls, String id) {
        JsonStore sr = new JsonStore(ctx);
        sr.SetParams("accountId", LocalDataManager.accountId);
        JSONArray sendArray = new JSONArray();
        urls.forEach((url)->{
            sendArray.put(url.id);
        });
        sr.AddJsonParam("fileIdentifiers", sendArray.toString());

        ArgumentProc ac = (js, cont, code, err, obj)->{
            if(js!=null && js.has("urls")){
                JSONArray urlFiles = js.getJSONArray("urls");
                for(int i=0; i<urlFiles.length(); i++){
                    loadFile(urlFiles.optString(i, ""), id);
                }
            }
        };

        sr.ParamType = JsonStore.WO_API_JSON_PARAM;
        sr.ViewDialog =  ((ReqItemActivity) ctx).getLoadFile();
        sr.RequestForFullURL(ctx.getString(R.string.apiv2url) + "appeal/getFileUrls", ac, JsonStore.RequestMethod.POST, "ViewDialog", true, "");
    }

    /**
     * Creates a new appeal as a multipart POST. It requires non-empty text and a selected topic
     * with an id; the phone is sent as typed, even when empty. If validation fails, it shows a
     * toast asking for topic and text and marks each missing field with needFill.
     */
    void SendOrder(){


        if(!((EditText) MainView.findViewById(R.id.edt_text)).getText().toString().isEmpty() && ((ReqItemActivity) ctx).CurType != null && ((ReqItemActivity) ctx).CurType.id != null){

            JsonStore sr = new JsonStore(ctx);
            sr.SetParams("contactPhone", ((EditText) MainView.findViewById(R.id.edt_phone)).getText().toString(), "account_id", LocalDataManager.accountId, "text", ((EditText) MainView.findViewById(R.id.edt_text)).getText().toString(), "topic_id", ((ReqItemActivity) ctx).CurType.id);
            sr.SetByteArrs();
            // Files without a uri hold only a bitmap, which is sent as JPEG bytes with type
            // "image/jpg". Files with a uri are read from it and sent with their stored type.
            for(FileItem file : ((ReqItemActivity) ctx).Files){
                if(file.uri == null){
                    byte[] bytesFileData = BitmapHandler.BitMapToByteArr(file.bitmap);
                    sr.AddByteArrs(new File2Send(bytesFileData, "image/jpg"));
                }
                else{
                    byte[] bytesFileData = FileHelper.Uri2Bytes(ctx, file.uri);
                    sr.AddByteArrs(new File2Send(bytesFileData, file.type));
                }
            }


            ArgumentProc ac = (js, cont, code, err, obj)->{
                if(js !=null){
                    Toast.makeText(cont, "Обращение отправлено", Toast.LENGTH_SHORT).show();
                    ((ReqItemActivity) ctx).created();

                }
                else{
                    Toast.makeText(cont, ServerErrorHandler.GetErrMessage(err, "error"), Toast.LENGTH_LONG).show();
                }
            };

            // All attachments go under the multipart name "files". The send button is passed as
            // ViewDisabled alongside the load indicator.
            sr.attach_nm = "files";
            sr.ViewDialog = MainView.findViewById(R.id.load_send);
            sr.ViewDisabled = MainView.findViewById(R.id.btn_send);
            sr.isMultipart = true;
            sr.RequestForFullURL(ctx.getString(R.string.apiv2url) + "appeal/createAppealAbs", ac, JsonStore.RequestMethod.POST, "ViewDialog", true);
        }
        else{
            Toast.makeText(ctx, "Нужно заполнить тему и текст обращения" , Toast.LENGTH_SHORT).show();

            // The topic button is marked only when CurType is null, and the text field only when
            // its text is exactly empty.
            if(((ReqItemActivity) ctx).CurType == null){
                ((ReqItemActivity) ctx).ViewLayer.needFill(MainView.findViewById(R.id.btn_type));
            }
            if(((EditText) MainView.findViewById(R.id.edt_text)).getText().toString().equals(""))
                ((ReqItemActivity) ctx).ViewLayer.needFill(MainView.findViewById(R.id.edt_text));
        }

    }

    /**
     * Posts a rating and comment for one appeal. The rate is formatted with no decimals, using
     * half-up rounding in the default locale: 4.4 becomes "4" and 4.5 becomes "5". On success,
     * UpdateRate receives the original float, not the rounded value. No loading view is used.
     */
    void SendRate(String id, float rate, String comment){
        JsonStore sr = new JsonStore(ctx);
        sr.SetParams("account_id", LocalDataManager.accountId, "docUUID", id, "rate", String.format(Locale.getDefault(), "%.0f", rate), "comment", comment);

        ArgumentProc ac = new ArgumentProc() {
            @Override
            public void Proc(JSONObject js, Context cont, int code, String err, String obj) {
                if(js !=null){
                    Toast.makeText(cont, "Оценка отправлена", Toast.LENGTH_SHORT).show();
                    ((ReqItemActivity) ctx).UpdateRate(rate, comment);
                }
                else{
                    Toast.makeText(cont, ServerErrorHandler.GetErrMessage(err, "error"), Toast.LENGTH_LONG).show();
                }
            }
        };

        sr.ParamType = JsonStore.WO_API_JSON_PARAM;
        sr.ViewDialog = null;
        sr.RequestForFullURL(ctx.getString(R.string.apiv2url) + "appeal/rate", ac, JsonStore.RequestMethod.POST, "ViewDialog", true);

    }
}
