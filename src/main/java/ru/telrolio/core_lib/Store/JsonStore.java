/*
 * Collects request parameters and files, encodes them according to ParamType, and sends one HTTP
 * request per call through JsonParser on AsyncTask's thread pool. RequestForURL prefixes a server
 * address, and RequestForFullURL picks how parameters travel for the method and starts a fresh
 * JsonTask. That task copies the lists, shows a progress dialog or view, and runs the call in the
 * background, where it may hand the request to a deferred query. On completion it hides the
 * dialog, notifies the current ActivityBase and passes the result, status and api name to the
 * ArgumentProc. Set parameters before each request, because the JSON encodings replace the whole
 * list with one entry.
 */
package ru.telrolio.core_lib.Store;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.Model.File2Send;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Parsers.JsonParser;
import ru.telrolio.core_lib.ViewModel.ActivityBase;

public class JsonStore {

    /**
     * Default encoding: each pair becomes name=value, URL-encoded and joined with &, e.g.
     * (a,1),(b,2) gives ?a=1&b=2.
     */
    public static final int KEY_VAL_AMP_PARAM = 1;
    /**
     * Non-api pairs go into a JSON object sent as apiValue=json, where apiValue is the value of
     * the pair named api.
     */
    public static final int API_JSON_PARAM = 2;
    /**
     * Sends the string set by SetJsonParam after the ?, and the pair list is not encoded.
     */
    public static final int JSON_PARAM = 3;
    /**
     * Like API_JSON_PARAM but sends only the JSON object after the ?, with unencoded names and
     * values.
     */
    public static final int WO_API_JSON_PARAM = 4;

    /**
     * Compared with a task's DialogType to choose the progress indicator; any other value shows
     * none.
     */
    public static final String VIEW_DIALOG_TYPE = "ViewDialog";
    public static final String PROGRESS_DIALOG_TYPE = "ProgressDialog";


    /**
     * Callback of the most recent request; each RequestForFullURL call replaces it, and the task
     * reads it only when it finishes.
     */
    private ArgumentProc ArgProc;

    public int ParamType = KEY_VAL_AMP_PARAM;
    /**
     * Forces the multipart upload path for PUT, POST and PATCH even when no files were added.
     */
    public boolean isMultipart = false;
    /**
     * Made visible while a VIEW_DIALOG_TYPE request runs and hidden when it ends.
     */
    public View ViewDialog = null;
    /**
     * Hidden or disabled during a VIEW_DIALOG_TYPE request, depending on both views' parents.
     */
    public View ViewDisabled = null;
    /**
     * Passed to JsonParser only when non-empty.
     */
    public String attach_nm = "";
    /**
     * When true, the parser's arrayOrOne is set to an empty string.
     */
    public boolean isOneFile = false;
    /**
     * When false, the activity hook HTTPParamsProcessing is skipped before encoding.
     */
    public boolean isHTTPParamsProcessing = true;
    /**
     * True from StartDialog until StopDialog of the latest task.
     */
    public boolean AsyncRun;

    /**
     * Task of the latest request; setNewActivity reaches the running request through it.
     */
    private JsonTask JTask;
    private Context CurrentContext;
    private String JsonParam = "";
    /**
     * Concatenation of every name and value, rebuilt by each GetUrlParams and passed to
     * HTTPPostProcessing.
     */
    private String ParamsWOhash = "";
    /**
     * Value of the last pair named api, also given to ArgumentProc as the request name.
     */
    private String ParamsApi = "";

    /**
     * GET and DELETE carry parameters in the URL; PUT, POST and PATCH carry them in the body.
     */
    @SuppressWarnings("WeakerAccess")
    public enum RequestMethod {
        GET, PUT, POST, PATCH, DELETE
    }

    /**
     * Pairs to send; for the JSON types GetUrlParams replaces the whole list with one entry.
     */
    private ArrayList<KeyValue> SQLparams;
    private ArrayList<File2Send> ByteArrs;

    public JsonStore(Context ctxt){
        CurrentContext = ctxt;
        SQLparams = new ArrayList<>();
        ByteArrs = new ArrayList<>();
    }

    /**
     * Leaves CurrentContext null, so the activity hooks and progress dialog are skipped until
     * setNewActivity supplies one.
     */
    public JsonStore(){
        SQLparams = new ArrayList<>();
        ByteArrs = new ArrayList<>();
    }

    //Устанавливает пары ключ-значение
    public void SetParams(String ...AttrVal){
        // Also drops the single entry left behind by a JSON-type request.
        SQLparams.clear();
        AddParams(AttrVal);
    }

    //Добавляет ключ-значение
    public void AddParams(String ...AttrVal){
        // Reads arguments as name, value, name, value, with the body advancing i a second time; an
        // odd final name gets an empty value, e.g. (a,1,b) gives (a,1),(b,"").
        for(int i=0;i<AttrVal.length;i++){
            int temp = i+1;
            if(temp==AttrVal.length){
                SQLparams.add(new KeyValue(AttrVal[i], ""));
            }else {
                SQLparams.add(new KeyValue(AttrVal[i], AttrVal[temp]));
            }
            i++;
        }
    }

    //устанавливает параметр в формате json
    public void AddJsonParam(String key, String json){
        // For the JSON types the value is parsed as an array if it starts with [, else as an
        // object, and invalid JSON is printed and the pair left out; with KEY_VAL_AMP_PARAM it is
        // sent as plain text.
        SQLparams.add(new KeyValue(key, json, "json"));
    }

    /**
     * Used only when ParamType is JSON_PARAM.
     */
    public void SetJsonParam(String json){
        this.JsonParam = json;
    }

    //заменяет массив файлов для отправки на сервер одним или несколькими файлами
    public void SetByteArrs(File2Send ...byteArrs){
        ByteArrs.clear();
        AddByteArrs(byteArrs);
    }

    //добавляет один или несколько файлов в массив файлов для отправки на сервер
    public void AddByteArrs(File2Send ...byteArrs){
        // Files accumulate until SetByteArrs clears them; a request does not clear them.
        for (File2Send mBytes : byteArrs) {
            ByteArrs.add(mBytes);
        }
    }

    //поле, которое будет преобразовано в число при отправке на сервер
    public void AddIntParam(String Attr, String Val){ SQLparams.add(new KeyValue(Attr, Val, "int"));}

    //поле, которое будет преобразовано в выражение true/false при отправке на сервер
    public void AddBoolParam(String Attr, String Val){ SQLparams.add(new KeyValue(Attr, Val, "bool"));}

    //Формирует строку параметров запроса в зависимости от ParamType
    private String GetUrlParams(){
        // The result always starts with ?, so a ParamType outside 1 to 4 yields just ?.
        String param = "?", key_api = "api";
        ParamsWOhash = "";
        ParamsApi = "";
        // Every pair is read before the activity hook runs, e.g. (api,users),(id,5) gives
        // ParamsApi users and ParamsWOhash apiusersid5.
        for(KeyValue kv : SQLparams){
            if(kv.Name.equals(key_api)) {
                ParamsApi = kv.Value;
            }
            ParamsWOhash +=kv.Name + kv.Value;
        }
        // The hook receives the live list before encoding, so any changes made to it there are
        // included in the result.
        if(CurrentContext instanceof ActivityBase){
            if(isHTTPParamsProcessing) {((ActivityBase)CurrentContext).HTTPParamsProcessing(SQLparams);}
        }

        if(ParamType == KEY_VAL_AMP_PARAM) {
            for (int i = 0; i < SQLparams.size(); i++) {
                if (i > 0) {
                    param += "&";
                }
                try {
                    if (SQLparams.get(i).Name != null && SQLparams.get(i).Value != null) {
                        // URLEncoder turns a space into +, so (q,"a b") becomes ?q=a+b.
                        param += URLEncoder.encode(SQLparams.get(i).Name, "UTF-8") + "=" + URLEncoder.encode(SQLparams.get(i).Value, "UTF-8") ;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        if(ParamType == API_JSON_PARAM || ParamType == WO_API_JSON_PARAM) {
            JSONObject jObj = new JSONObject();
            JSONObject jObjWOapi = new JSONObject();

            for (int i = 0; i < SQLparams.size(); i++) {
                // The api pair itself is left out of both objects; only its value is used as the
                // outer parameter name.
                if(SQLparams.get(i).Name == null || !SQLparams.get(i).Name.equals(key_api)) {
                    try {
                        if (SQLparams.get(i).Name != null && SQLparams.get(i).Value != null) {
                            // jObj holds URL-encoded names and values and jObjWOapi the raw ones,
                            // e.g. ("a b","x y") gives {"a+b":"x+y"} and {"a b":"x y"}.
                            jObj.put(URLEncoder.encode(SQLparams.get(i).Name, "UTF-8"), URLEncoder.encode(SQLparams.get(i).Value, "UTF-8"));
                            jObjWOapi.put(SQLparams.get(i).Name, SQLparams.get(i).Value);

                            // Typed entries remove the string just stored under the encoded name
                            // and store a typed value under the raw name.
                            if (SQLparams.get(i).KeyType != null && SQLparams.get(i).KeyType.equals("json")) {
                                jObj.remove(URLEncoder.encode(SQLparams.get(i).Name, "UTF-8"));
                                jObjWOapi.remove(SQLparams.get(i).Name);

                                if (SQLparams.get(i).Value.startsWith("[")) {
                                    JSONArray jArr = new JSONArray(SQLparams.get(i).Value);
                                    jObj.put(SQLparams.get(i).Name, jArr);
                                    jObjWOapi.put(SQLparams.get(i).Name, jArr);
                                } else {
                                    JSONObject subj_jObj = new JSONObject(SQLparams.get(i).Value);
                                    jObj.put(SQLparams.get(i).Name, subj_jObj);
                                    jObjWOapi.put(SQLparams.get(i).Name, subj_jObj);
                                }
                            }
                            if (SQLparams.get(i).KeyType != null && SQLparams.get(i).KeyType.equals("int")) {
                                try {
                                    // A value that is not an integer, e.g. 12a, stays a string
                                    // because the exception skips the replacement.
                                    int IntKey = Integer.parseInt(SQLparams.get(i).Value);
                                    jObj.remove(URLEncoder.encode(SQLparams.get(i).Name, "UTF-8"));
                                    jObjWOapi.remove(SQLparams.get(i).Name);
                                    jObj.put(SQLparams.get(i).Name, IntKey);
                                    jObjWOapi.put(SQLparams.get(i).Name, IntKey);
                                }catch (NumberFormatException nfe){}
                            }
                            if (SQLparams.get(i).KeyType != null && SQLparams.get(i).KeyType.equals("bool")) {
                                try {
                                    // parseBoolean returns true only for true in any letter case,
                                    // so other text becomes false and no exception occurs here.
                                    Boolean BoolKey = Boolean.parseBoolean(SQLparams.get(i).Value);
                                    jObj.remove(URLEncoder.encode(SQLparams.get(i).Name, "UTF-8"));
                                    jObjWOapi.remove(SQLparams.get(i).Name);
                                    jObj.put(SQLparams.get(i).Name, BoolKey);
                                    jObjWOapi.put(SQLparams.get(i).Name, BoolKey);
                                }catch (NumberFormatException nfe){}
                            }
                        }
                    } catch (UnsupportedEncodingException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // From here the list holds one pair (api value, raw JSON), which the multipart path in
            // JsonTask sends.
            SQLparams.clear();
            SQLparams.add(new KeyValue(ParamsApi, jObjWOapi.toString()));

            try {

                if(ParamType == WO_API_JSON_PARAM) {
                    // For (api,users),(id int 5) this gives ?{"id":5}.
                    param += jObjWOapi.toString();
                }else {
                    // The same input here gives ?users={"id":5}.
                    param += URLEncoder.encode(ParamsApi, "UTF-8") + "=" + jObj.toString();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if(ParamType == JSON_PARAM) {
            // Nothing is encoded; JsonParam goes out exactly as set.
            param += JsonParam;

        }



        return param;

    }

    //Выполняет запрос на URL (ключ строки локализации) с различными HTTP-методами. По умолчанию FALSE в ProgDialog
    public void RequestForURL(String baseURL, ArgumentProc ArgProc, RequestMethod RM){
        RequestForURL(baseURL, ArgProc, RM, PROGRESS_DIALOG_TYPE, false);
    }

    //Выполняет запрос на URL (ключ строки локализации) с различными HTTP-методами
    public void RequestForURL(String baseURL, ArgumentProc ArgProc, RequestMethod RM, boolean notDiffer){
        RequestForURL(baseURL, ArgProc, RM, PROGRESS_DIALOG_TYPE, notDiffer);
    }

    //Выполняет запрос на URL (ключ строки локализации) с заданным типом диалога
    public void RequestForURL(String baseURL, ArgumentProc ArgProc, RequestMethod RM, String DialogType){
        RequestForURL(baseURL, ArgProc, RM, DialogType, false);
    }

    //Выполняет запрос на URL (ключ строки локализации) с различными HTTP-методами
    public void RequestForURL(String baseURL, ArgumentProc ArgProc, RequestMethod RM, String DialogType, boolean notDiffer){
        // Prefixes the value ResHandler returns for the serverurl key, so baseURL here is a path
        // relative to that address.
        String url = ResHandler.getString(CurrentContext, "serverurl");
        RequestForFullURL(url + baseURL, ArgProc, RM, DialogType, notDiffer, "");
    }



    //Выполняет запрос на URL с progDialog по-умолчанию
    public void RequestForFullURL(String baseURL, ArgumentProc ArgProc, RequestMethod RM, boolean notDiffer){
        RequestForFullURL(baseURL, ArgProc, RM, PROGRESS_DIALOG_TYPE, notDiffer, "");
    }

    //Выполняет запрос на URL с заданным типом диалога
    public void RequestForFullURL(String baseURL, ArgumentProc ArgProc, RequestMethod RM, String DialogType, boolean notDiffer){
        RequestForFullURL(baseURL, ArgProc, RM, DialogType, notDiffer, "");
    }

    //Выполняет запрос на URL с progDialog по-умолчанию
    public void RequestForFullURL(String baseURL, ArgumentProc ArgProc, RequestMethod RM, boolean notDiffer, String outputParam){
        RequestForFullURL(baseURL, ArgProc, RM, PROGRESS_DIALOG_TYPE, notDiffer, outputParam);
    }

    //Выполняет запрос на URL с различными HTTP-методами
    public void RequestForFullURL(String baseURL, ArgumentProc ArgProc, RequestMethod RM, String DialogType, boolean notDiffer, String outputParam){

        // The task calls whichever callback is stored here at the moment it finishes.
        this.ArgProc = ArgProc;
        JTask = null;
        // A fresh task per request, since an AsyncTask instance can be executed only once.
        JTask = new JsonTask();
        JTask.DialogType = DialogType;
        JTask.notDiffer = notDiffer;
        JTask.OutputParam = outputParam;

        switch (RM){
            case GET:
            case DELETE:
                Uri uri = Uri.parse(baseURL);
                // Parameters are built before executeOnExecutor, whose onPreExecute then copies
                // the already rewritten list.
                String requestParams = GetUrlParams();

                //Проверяем, что в baseURL уже присутвуют параметры запроса
                if (uri != null && uri.getQuery() != null && requestParams != null && requestParams.startsWith("?")) {
                    // E.g. base /x?a=1 with parameters ?b=2 becomes /x?a=1&b=2.
                    requestParams = "&" + requestParams.substring(1);
                }

                // Two task arguments select the query-string form in doInBackground; the thread
                // pool lets several requests run at once.
                JTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RM.name(), baseURL + requestParams);
                break;
            case PUT:
                // Three arguments: method, URL and the encoded parameters used as the body.
                JTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PUT", baseURL, GetUrlParams());
                break;
            case POST:
                JTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "POST", baseURL, GetUrlParams());
                break;
            case PATCH:
                JTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PATCH", baseURL, GetUrlParams());
                break;
            default:
                break;
        }

    }

    /**
     * Points later dialogs and callbacks at context; a progress dialog that is showing is rebuilt
     * on it.
     */
    public void setNewActivity(Context context){
        this.CurrentContext = context;
        if(JTask != null){
            JTask.setNewActivity();
        }
    }

    //Асинхронная задача, которая выполняет запрос
    public class JsonTask extends AsyncTask<String, Integer, JSONObject> {

        /**
         * Progress dialog of this task, null when none is showing.
         */
        ProgressDialog pd;
        public String DialogType = "";
        /**
         * Filled by JsonParser during the request and read afterwards for the deferred-query and
         * error handling.
         */
        public ServerAnswerStat Sas = new ServerAnswerStat();
        /**
         * When true, a POST, PUT or DELETE that ends with Status 0 is not handed to DeferredQuery.
         */
        public boolean notDiffer = false;
        /**
         * If non-empty, sent as ?OutputParam in place of the encoded parameters.
         */
        public String OutputParam = "";
        // Copies of the store's lists, taken when the task starts, so the worker reads no list that
        // the caller changes for its next request.
        private ArrayList<KeyValue> SentParams;
        private ArrayList<File2Send> SentFiles;

        private void StartDialog() {
            AsyncRun = true;
            // When the activity is finishing, no dialog or view change is made, but AsyncRun is
            // still set.
            boolean isFinish = false;
            if(CurrentContext != null) {
                if(CurrentContext instanceof ActivityBase) {
                    isFinish = ((ActivityBase) CurrentContext).isFinishing();
                }
            }

            if (DialogType.equals(PROGRESS_DIALOG_TYPE) && !isFinish) {
                if(CurrentContext != null) {
                    // Not cancelable, so it stays until StopDialog dismisses it.
                    pd = new ProgressDialog(CurrentContext, ResHandler.getStyleId(CurrentContext,"CustomProgressDialogTheme"));
                    pd.setMessage(ResHandler.getString(CurrentContext,"waitserver"));
                    pd.setCancelable(false);
                    pd.show();
                }
            }
            if (DialogType.equals(VIEW_DIALOG_TYPE) && !isFinish) {
                if (ViewDialog != null) {
                    ViewDialog.setVisibility(View.VISIBLE);
                }
            }
            if (DialogType.equals(VIEW_DIALOG_TYPE) && !isFinish) {
                if (ViewDisabled != null) {
                    // When both views sit in LinearLayouts, ViewDisabled is hidden; otherwise it
                    // stays visible but disabled.
                    if(ViewDisabled.getParent() instanceof LinearLayout && ViewDialog != null
                            && ViewDialog.getParent() instanceof LinearLayout){
                        ViewDisabled.setVisibility(View.GONE);
                    }else {
                        ViewDisabled.setEnabled(false);
                    }
                }
            }
        }

        private void StopDialog() {
            AsyncRun = false;
            // If StartDialog skipped the dialog, pd is null and nothing happens; errors while
            // dismissing are ignored.
            if (DialogType.equals(PROGRESS_DIALOG_TYPE)) {
                try {
                    if (pd != null) {
                        if (pd.isShowing()) pd.dismiss();
                        pd = null;
                    }
                }catch(Exception ex){}
            }

            if (DialogType.equals(VIEW_DIALOG_TYPE)) {
                if (ViewDialog != null) {
                    ViewDialog.setVisibility(View.GONE);
                }
            }
            // Reverses the visibility or enabled change made in StartDialog, using the same parent
            // test.
            if (DialogType.equals(VIEW_DIALOG_TYPE)) {
                if (ViewDisabled != null) {
                    if(ViewDisabled.getParent() instanceof LinearLayout && ViewDialog != null
                            && ViewDialog.getParent() instanceof LinearLayout){
                        ViewDisabled.setVisibility(View.VISIBLE);
                    }else {
                        ViewDisabled.setEnabled(true);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the calling thread inside executeOnExecutor, after
            // GetUrlParams, so the copies hold this request's final parameters and files.
            SentParams = new ArrayList<>(SQLparams);
            SentFiles = new ArrayList<>(ByteArrs);
            StartDialog();
        }

        public void setNewActivity(){
            // Only a showing progress dialog is rebuilt on the new CurrentContext; view dialogs
            // are left as they are.
            if(pd != null && pd.isShowing()){
                StopDialog();
                StartDialog();
            }
        }

        @Override
        protected JSONObject doInBackground(String... Url) {
            // Runs on a pool thread with whatever context the store holds when the work starts.
            JsonParser jParser = new JsonParser(CurrentContext);
            String mt = "";
            if(!attach_nm.equals("")) {
                jParser.attach_nm = attach_nm;
            }

            if(isOneFile) {
                jParser.arrayOrOne = "";
            }
            JSONObject jObj=null;
            String Param;

            // Two arguments mean GET or DELETE with parameters in the URL; three mean PUT, POST or
            // PATCH with a body.
            switch (Url.length){
                case 2:
                    jObj = jParser.getJSONFromUrl(Url[1], Url[0], Sas, notDiffer);
                    // Status still 0, its initial value, sends POST, PUT or DELETE to
                    // DeferredQuery unless notDiffer is set; only DELETE reaches this branch, and
                    // the direct result is still returned.
                    if(Sas.Status == 0 && (Url[0].equals("POST") || Url[0].equals("PUT") || Url[0].equals("DELETE"))
                            && !notDiffer
                    ) {
                        jParser.DeferredQuery(Url[1], Url[0], null, null, null, Sas);
                    }
                    break;
                case 3:
                    // Files or isMultipart send the copy of SQLparams, which for the JSON types
                    // already holds only the api entry.
                    if(SentFiles.size()>0 || isMultipart){
                        jObj = jParser.getJSONFromUrlByteArr(Url[1], SentParams, Url[0], SentFiles, Sas, notDiffer);
                        if(Sas.Status == 0 && (Url[0].equals("POST") || Url[0].equals("PUT") || Url[0].equals("DELETE"))
                                && !notDiffer
                        ) {
                            // Here the DeferredQuery result replaces the direct one.
                            return jParser.DeferredQuery(Url[1], Url[0], null, SentParams, SentFiles, Sas);
                        }
                    }else {
                        //Если есть параметр, то он устанавливается
                        if(OutputParam != null && !OutputParam.equals("")) {
                            // OutputParam replaces the encoded parameters entirely.
                            mt = "?" + OutputParam;
                        }else {
                            mt = Url[2];
                        }

                        jObj = jParser.getJSONFromUrlPost(Url[1], mt, Url[0], Sas, notDiffer);
                        // PATCH is never deferred, since only POST, PUT and DELETE are checked.
                        if(Sas.Status == 0 && (Url[0].equals("POST") || Url[0].equals("PUT") || Url[0].equals("DELETE"))
                                && !notDiffer
                        ) {
                            // Drops the leading ?, e.g. ?users={...} becomes users={...} for the
                            // deferred copy.
                            Param = mt.substring(1);
                            return jParser.DeferredQuery(Url[1], Url[0], Param, null, null, Sas);
                        }
                    }
                    break;
                default:
                    break;
            }
            return jObj;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // Runs on the UI thread and closes this task's dialog before any callback runs.
            StopDialog();
            if(CurrentContext instanceof ActivityBase){
                // When the parser set StartDeferredQueryService the activity starts that service;
                // otherwise HTTPIOError receives the status on each completion.
                if(Sas.StartDeferredQueryService){
                    ((ActivityBase)CurrentContext).StartDifferQueryServ();
                }else {
                    ((ActivityBase) CurrentContext).HTTPIOError(Sas);
                }
                ((ActivityBase) CurrentContext).HTTPPostProcessing(jsonObject, ParamsApi, ParamsWOhash);

            }
            // jsonObject may be null, and any exception from the callback is printed and swallowed
            // so the task still ends normally.
            if (ArgProc != null) {
                try {
                    // ParamsApi is read from the store now, so it reflects the latest GetUrlParams
                    // on this store.
                    ArgProc.Proc(jsonObject, CurrentContext, Sas.Status, Sas.Message, ParamsApi);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            }

        @Override
        protected void onCancelled() {
            // A cancelled task only closes its dialog; neither the activity hooks nor ArgProc are
            // called.
            StopDialog();
            super.onCancelled();
        }
    }

    /**
     * Inner class, so each instance belongs to a store; the parser writes the status, message and
     * deferred flag into it.
     */
    public class ServerAnswerStat{
        /**
         * Left at 0 by the parser, this value triggers the deferred-query check in doInBackground.
         */
        public int Status = 0;
        public String Message = "";
        public boolean StartDeferredQueryService = false;
    }

}
