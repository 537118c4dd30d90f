/*
 * Sends HTTP requests with HttpURLConnection and turns each response into a JSONObject. Three
 * request methods differ only in the body they send: none, a string, or a hand-built multipart
 * form with fields and files. Each records the status code and any error body in the caller's
 * ServerAnswerStat, and passes the collected text to parseJSON. Non-text responses are saved to
 * the app's files directory by getFileFromNet, which returns a small JSON text with the type and
 * path. DeferredQuery instead writes the body to a file and stores a DeferredQuery record through
 * StoreBase, which postJsonFromDefferedQuery can later stream to the server.
 */
package ru.telrolio.core_lib.Parsers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.FileHelper;
import ru.telrolio.core_lib.Model.DeferredQuery;
import ru.telrolio.core_lib.Model.File2Send;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.R;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;

public class JsonParser {

    /**
     * attach_nm followed by arrayOrOne gives the default multipart field name for files,
     * "pictures[]" as initialised; getJSONFromUrlByteArr uses it only when a File2Send has no
     * MPname.
     */
    public String attach_nm = "pictures";
    public String  arrayOrOne = "[]";
    /**
     * Used to find the files directory, read this package's info and load the user agent postfix
     * string.
     */
    private Context CurrentContext;

    public JsonParser(Context context){

        CurrentContext = context;
    }

    /**
     * The result is null whenever the labelled block is left by break before parseJSON. That
     * happens on a bad URL, an open failure, a status of 0 or less or 400 and above, or any
     * exception while reading. ServerStatus is filled in as an output parameter.
     */
    public JSONObject getJSONFromUrl(String url, final String method, JsonStore.ServerAnswerStat ServerStatus, boolean fromTablet) {

        JSONObject json = null;
        // Making HTTP request
        HttpURLconnection: {
            String line;
            StringBuilder answer = new StringBuilder();
            HttpURLConnection connection = null;
            try {


                URL u = new URL(url);
                Log.d("TEST URL", url);
                connection = (HttpURLConnection) u.openConnection();
                connection.setRequestMethod(method);
                connection.setReadTimeout(30000);
                connection.setConnectTimeout(30000);
                // Asks the server to close the socket after this one response.
                connection.setRequestProperty("connection", "close");
                setUserAgent(connection);
            } catch (MalformedURLException e) {
                Log.e("JSON Parser", "Error due to a malformed URL " + e.toString());
                break HttpURLconnection;
            } catch (IOException e) {
                Log.e("JSON Parser", "IO error " + e.toString());
                break HttpURLconnection;
            }
            try {
                // getResponseCode performs the request. The code is stored before the status
                // check, so the caller sees it on failure too.
                ServerStatus.Status = connection.getResponseCode();

                // HttpURLConnection reports -1 when the reply is not valid HTTP. The error body is
                // joined without line breaks into Message, and the result stays null.
                if (ServerStatus.Status <= 0 || ServerStatus.Status >= 400) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    while ((line = rd.readLine()) != null) {
                        answer.append(line);
                    }
                    ServerStatus.Message = answer.toString();
                    break HttpURLconnection;
                }
                // Only HTML and JSON replies are read as text, and anything else is downloaded to
                // a file. A reply with no Content-Type makes startsWith throw, and the generic
                // catch below turns that into a null result.
                if (connection.getContentType().startsWith("text/html") || connection.getContentType().startsWith("application/json")) {
                    InputStream in = connection.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(in);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
                    // available() only sizes the builder's first buffer; the loop still reads to
                    // the end of the stream.
                    StringBuilder sb = new StringBuilder(bis.available());
                    while ((line = reader.readLine()) != null) {
                        // Unlike the other request methods, this one keeps line breaks. The JSON
                        // parser accepts them as whitespace.
                        sb.append(line).append('\n');
                    }
                    answer = new StringBuilder(sb.toString());
                    bis.close();
                } else {
                    answer = getFileFromNet(connection);
                }
            } catch (IOException e) {
                Log.e("JSON Parser", "can not get InputStream IO error " + e.toString());
                // The marker is appended to whatever Message already held. If Message was null,
                // Java string concatenation gives "null@@@IO_ERROR".
                ServerStatus.Message = ServerStatus.Message + "@@@IO_ERROR";
                break HttpURLconnection;
            } catch (Exception e) {
                Log.e("JSON Parser", "что-то пошло не так " + e.toString());
                break HttpURLconnection;
            } finally {
                // Because this is a finally block, it also runs when a break leaves the try block.
                connection.disconnect();
            }
            json = parseJSON(answer);
        }
        return json;
    }
    /**
     * The first character of paramsJSON is a marker and is never sent. A leading "?{" marks a JSON
     * body and adds the JSON content type. Any other text is sent as-is after the first character,
     * so "?a=1&b=2" sends "a=1&b=2".
     */
    public JSONObject getJSONFromUrlPost(String url, String paramsJSON, final String method, JsonStore.ServerAnswerStat ServerStatus, boolean fromTablet) {

        JSONObject json = null;
        // Making HTTP request
        HttpURLconnection: {
            String line;
            StringBuilder answer = new StringBuilder();
            HttpURLConnection connection = null;
            try {
                URL u = new URL(url);
                connection = (HttpURLConnection) u.openConnection();
                // Allows five minutes for the reply but only ten seconds to connect.
                connection.setReadTimeout(300000);
                connection.setConnectTimeout(10000);
                connection.setRequestMethod(method);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                if(paramsJSON.startsWith("?{")) // флаг на отправку json
                    connection.setRequestProperty("Content-Type", "application/json");

                setUserAgent(connection);
            } catch (MalformedURLException e) {
                Log.e("JSON Parser", "Error due to a malformed URL " + e.toString());
                break HttpURLconnection;
            } catch (IOException e) {
                Log.e("JSON Parser", "IO error " + e.toString());
                break HttpURLconnection;
            }
            try {
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // For example, "?{\"id\":5}" writes {"id":5}. An empty paramsJSON throws here, and
                // the generic catch turns that into a null result.
                writer.write(paramsJSON.substring(1));

                writer.flush();
                writer.close();
                os.close();
                // The body must be written and the stream closed before this call, because
                // getResponseCode sends the request.
                ServerStatus.Status = connection.getResponseCode();
                if (ServerStatus.Status <= 0 || ServerStatus.Status >= 400) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    while ((line = rd.readLine()) != null) {
                        answer.append(line);
                    }
                    ServerStatus.Message = answer.toString();
                    break HttpURLconnection;
                }

                // Here plain text is also read inline, and lines are joined without separators.
                if (isContentTypeNotFile(connection.getContentType())) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = rd.readLine()) != null) {
                        answer.append(line);
                    }
                } else {
                    answer = getFileFromNet(connection);
                }
            } catch (IOException e) {
                Log.e("JSON Parser", "can not get InputStream IO error " + e.toString());
                ServerStatus.Message = ServerStatus.Message + "@@@IO_ERROR";
                break HttpURLconnection;
            } catch (Exception e) {
                Log.e("JSON Parser", "что-то пошло не так " + e.toString());
                break HttpURLconnection;
            } finally {
                connection.disconnect();
            }
            json = parseJSON(answer);
        }
        return json;
    }


    /**
     * params and files must be non-null, since both are iterated directly. Each KeyValue must have
     * a non-null Value, or the generic catch returns null.
     */
    public JSONObject getJSONFromUrlByteArr(String url, ArrayList<KeyValue> params, String method, ArrayList<File2Send> files, JsonStore.ServerAnswerStat ServerStatus, boolean fromTablet) {

        JSONObject json = null;
        // Making HTTP request
        HttpURLconnection:  {

            StringBuilder answer = new StringBuilder();
            String line;
            // Wrapping a random UUID in "***" makes it unlikely that the boundary appears inside
            // field values or file bytes.
            String boundary = "***" + UUID.randomUUID().toString() + "***";
            OutputStream connOutStrm = null;

            HttpURLConnection connection = null;
            try {
                URL u = new URL(url);

                connection = (HttpURLConnection) u.openConnection();
                connection.setReadTimeout(300000);
                connection.setConnectTimeout(10000);
                connection.setRequestMethod(method);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                setUserAgent(connection);
            } catch (MalformedURLException e) {
                Log.e("JSON Parser", "Error due to a malformed URL " + e.toString());
                break HttpURLconnection;
            } catch (IOException e) {
                Log.e("JSON Parser", "IO error " + e.toString());
                break HttpURLconnection;
            }
            try {
                connOutStrm=connection.getOutputStream();
                DataOutputStream os = new DataOutputStream(connOutStrm);


                // One part per field. The name is URL-encoded so quotes or non-ASCII characters
                // cannot break the header, and the value is sent as raw UTF-8 bytes.
                for(KeyValue i : params){
                    os.writeBytes("--" + boundary + "\r\n");
                    os.writeBytes("Content-Disposition: form-data; name=\"" + URLEncoder.encode(i.Name, "UTF-8") + "\"\r\n\r\n");
                    byte[] b = i.Value.getBytes("UTF-8");
                    os.write(b, 0, b.length);
                    os.writeBytes("\r\n");

                }
                // Counts only non-null files, so the generated names are numbered 1, 2, 3 and so
                // on in the order they are written.
                int ii=1;
                for (File2Send f : files) {
                    if (f != null) {
                        String fl;
                        String fl1=f.type;
                        // The extension is taken from the MIME subtype, so "image/jpeg" gives
                        // "jpeg". A type with no slash, or one that starts with a slash, is used
                        // whole.
                        if(f.type.indexOf("/")>0)fl1 = f.type.substring(f.type.lastIndexOf("/") + 1);
                        fl=UUID.randomUUID().toString();
                        // Characters 1 to 9 of a random UUID plus the counter. A UUID of
                        // "12345678-9abc-..." with ii 1 and type image/png gives the file name
                        // "2345678-9(1).png".
                        String nm=(fl.substring(1, 10))+"("+ii+")";
                        ii++;
                        os.writeBytes("--" + boundary + "\r\n");
                        String attachNM=attach_nm+arrayOrOne;
                        // A non-empty per-file MPname replaces the shared attach_nm + arrayOrOne
                        // field name.
                        if (f.MPname != null && !f.MPname.equals("")) {
                            attachNM=f.MPname;
                        }
                        os.writeBytes("Content-Disposition: form-data; name=\"" + attachNM + "\"; filename=\"" + nm + "."+fl1+ "\"\r\n");
                        os.writeBytes("Content-Type: " + f.type + "\r\n\r\n");

                        os.write(f.bytes, 0, f.bytes.length);
                        os.writeBytes("\r\n");

                    }

                }

                // The closing boundary ends with "--" to mark the end of the multipart body.
                os.writeBytes("--" + boundary + "--\r\n");
                os.flush();
                os.close();
                ServerStatus.Status = connection.getResponseCode();
                if (ServerStatus.Status <= 0 || ServerStatus.Status >= 400) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    while ((line = rd.readLine()) != null) {
                        answer.append(line);
                    }
                    ServerStatus.Message = answer.toString();
                    break  HttpURLconnection;
                }

                // Any successful reply is read as text here, whatever its content type; this
                // method never downloads files.
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = rd.readLine()) != null) {
                    answer.append(line);

                }
            } catch (IOException e) {
                Log.e("JSON Parser", "can not get InputStream IO error " + e.toString());
                ServerStatus.Message = ServerStatus.Message + "@@@IO_ERROR";
                break  HttpURLconnection;
            } catch (Exception e) {
                Log.e("JSON Parser", "что-то пошло не так " + e.toString());
                break  HttpURLconnection;
            } finally {
                connection.disconnect();
            }
            json=parseJSON(answer);


        }
        return json;
    }




    /**
     * For example, "[1,2]" becomes {"arr":[1,2]}, and an object text is parsed directly. Text that
     * fails both parses goes to the key=value fallback.
     */
    private JSONObject parseJSON(StringBuilder answer) {
        JSONObject json = null;
        try {

            if(answer.toString().startsWith("[")) {
                // Getting JSON Array from URL
                json = new JSONObject();
                JSONArray Arr = new JSONArray(answer.toString());
                json.put("arr",Arr);

            }
            else json = new JSONObject(answer.toString());

        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
            try {
                //если text/plain string
                json = new JSONObject();
                // For example, "status=ok&id=5" becomes {"status":"ok","id":"5"}. "a=b=c" keeps
                // only "b", a piece without "=" maps to "", and values are not URL-decoded.
                String tmp=answer.toString();
                String[]a1response=tmp.split("&");
                for(String str:a1response){
                    String[] a1response1=str.split("=");
                    String value="";
                    if(a1response1.length >1)value=a1response1[1];
                    json.put(a1response1[0],value);
                }
            } catch (Exception e1) {
                Log.e("JSON Parser", "Error again  " + e1.toString());
            }
        }
        return json;
    }
    /**
     * Sends nothing over the network and always reports success as {"success":"1"}. When
     * paramsJSON is non-empty it is written whole, including its first character, and params and
     * files are ignored. Otherwise the fields and files become a multipart body. When there is
     * neither, no file is made, and tmpname and boundary stay "".
     */
    public JSONObject DeferredQuery(String url, String method, String paramsJSON, ArrayList<KeyValue> params,
                                    ArrayList<File2Send> files, JsonStore.ServerAnswerStat ServerStatus) {
        String boundary = "";
        boolean jsn = paramsJSON != null && !paramsJSON.equals(""), par = params != null && params.size() > 0;
        String tmpname = "";

        if ((jsn) || par)
            try {

                // A random UUID file name in the app's files directory keeps queued bodies from
                // overwriting each other.
                tmpname = CurrentContext.getFilesDir().getPath() + "/" + UUID.randomUUID().toString();
                OutputStream filestreem = new FileOutputStream(tmpname);

                BufferedWriter writer = null;
                if (jsn) {
                    writer = new BufferedWriter(new OutputStreamWriter(filestreem, "UTF-8"));
                    writer.write(paramsJSON);
                    writer.flush();
                    writer.close();
                } else {
                    boundary = "***" + UUID.randomUUID().toString() + "***";
                    DataOutputStream os = new DataOutputStream(filestreem);


                    for (KeyValue i : params) {
                        if (i == null) continue;
                        os.writeBytes("--" + boundary + "\r\n");
                        os.writeBytes("Content-Disposition: form-data; name=\"" + URLEncoder.encode(i.Name, "UTF-8") + "\"\r\n\r\n");
                        // A null KeyValue is skipped, and a null value is written as an empty
                        // field.
                        byte[] b = i.Value == null ? "".getBytes("UTF-8") : i.Value.getBytes("UTF-8");
                        os.write(b, 0, b.length);
                        os.writeBytes("\r\n");


                    }

                    if (files != null) {
                        int ii = 1;
                        for (File2Send f1 : files) {
                            if (f1 != null) {
                                String fl;
                                String fl1 = f1.type;
                                if (f1.type.indexOf("/") > 0)
                                    fl1 = f1.type.substring(f1.type.lastIndexOf("/") + 1);
                                fl = UUID.randomUUID().toString();
                                String nm = (fl.substring(1, 10)) + "(" + ii + ")";
                                ii++;
                                os.writeBytes("--" + boundary + "\r\n");
                                // Unlike getJSONFromUrlByteArr, file parts here always use
                                // attach_nm followed by "[]". MPname is not consulted.
                                os.writeBytes("Content-Disposition: form-data; name=\"" + attach_nm + "[]\"; filename=\"" + nm + "." + fl1 + "\"\r\n");
                                os.writeBytes("Content-Type: " + f1.type + "\r\n\r\n");

                                os.write(f1.bytes, 0, f1.bytes.length);
                                os.writeBytes("\r\n");

                            }

                        }
                    }

                    os.writeBytes("--" + boundary + "--\r\n");
                    os.flush();
                    os.close();
                }
                filestreem.close();


            } catch (IOException e) {
                // A write failure is only logged, and the record below is still stored with this
                // file name.
                e.printStackTrace();
            }

        DeferredQuery dq = new DeferredQuery();
        dq.url = url;
        dq.Method = method;
        dq.file = tmpname;
        dq.boundary = boundary;
        dq.dt = Calendar.getInstance().getTime();

        // The api value comes from the last field named "api". Failing that, it is the text
        // between "api=" and the first "&" in paramsJSON, or else in the url. For example,
        // "...?api=save&x=1" gives "save". If "&" is missing or comes before "api=", substring
        // throws and api is left unset.
        try {
            if (params != null && par)
                for (KeyValue i : params) {
                    if (i.Name.equals("api"))
                        dq.api = i.Value;
                }
            else if (jsn)
                dq.api = paramsJSON.substring(paramsJSON.indexOf("api=") + 4, paramsJSON.indexOf("&"));
            else dq.api = url.substring(url.indexOf("api=") + 4, url.indexOf("&"));
        } catch (Exception e) {
            e.printStackTrace();

        }


        // The four values fill the where clause's placeholders in the same order: url, Method,
        // file and boundary.
        String[] str = new String[4];
        str[0] = url;
        str[1] = method;
        str[2] = tmpname;
        str[3] = boundary;

        StoreBase.SetObject(DeferredQuery.class, dq, " url=? and Method=? and file=? and boundary=? ", str);

        // Tells the caller that a queued request now exists for the deferred query service.
        ServerStatus.StartDeferredQueryService = true;
        try {
            JSONObject answer = new JSONObject("{\"success\":\"1\"}");
            return answer;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Returns the HTTP status code. It returns 0 if the connection could not be prepared, or if an
     * exception came before the status was read. The parsed reply, including an error body, is
     * stored in the caller's answer under "obj", so answer must be non-null. Unlike the instance
     * methods, no User-Agent is set here.
     */
    public static int postJsonFromDefferedQuery(String url, String method, String FileName, String boundary, JSONObject answer) {

        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Only multipart bodies stored by DeferredQuery carry a boundary, so JSON bodies are
            // sent without this header.
            if (boundary != null && !boundary.equals("")) {
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            }
        } catch (MalformedURLException e) {
            Log.e("JSON Parser", "Error due to a malformed URL " + e.toString());

            return 0;
        } catch (IOException e) {
            Log.e("JSON Parser", "IO error " + e.toString());

            return 0;
        }

        StringBuilder sb = new StringBuilder();
        int ServerStatus = 0;
        try {
            // An empty FileName means no body was queued, and the request is sent without writing
            // any output.
            if (!FileName.equals("")) {
                OutputStream os = connection.getOutputStream();
                FileInputStream ins = new FileInputStream(FileName);
                byte[] buffer = new byte[4096];
                int bytes;
                while ((bytes = ins.read(buffer)) != -1) {
                    os.write(buffer, 0, bytes);
                }
                os.close();
                ins.close();

            }
            String line;
            ServerStatus = connection.getResponseCode();
            if (ServerStatus <= 0 || ServerStatus >= 400) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

            } else {
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
            }
        } catch (IOException e) {
            Log.e("JSON Parser", "can not get InputStream IO error " + e.toString());
        } catch (Exception e) {
            Log.e("JSON Parser", "что-то пошло не так " + e.toString());
        } finally {
            connection.disconnect();
        }

        try {

            // A top-level array is not wrapped as in parseJSON, so it falls into the key=value
            // fallback below.
            answer.put("obj", new JSONObject(sb.toString()));
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
            try {
                //если text/plain string
                JSONObject json = new JSONObject();
                String tmp = sb.toString();
                String[] a1response = tmp.split("&");
                for (String str : a1response) {
                    String[] a1response1 = str.split("=");
                    String value = "";
                    if (a1response1.length > 1) value = a1response1[1];
                    json.put(a1response1[0], value);
                }
                answer.put("obj", json);
            } catch (Exception e1) {
                Log.e("JSON Parser", "Error again  " + e1.toString());
            }
        }
        return ServerStatus;
    }
    /**
     * A null contentType throws here, and the caller's generic catch handles it.
     */
    private boolean isContentTypeNotFile(String contentType) {
        if (
        contentType.startsWith("text/html") ||
        contentType.startsWith("text/plain") ||
        contentType.startsWith("application/json")
        )
            return true;
        else return false;

    }
    /**
     * Picks the file name in this order: the Content-Name header, the filename in
     * Content-Disposition, the last URL path segment, and finally "dnldfile". The name is then
     * URL-decoded.
     */
    private StringBuilder getFileFromNet(HttpURLConnection connection)throws IOException {
        String rootfolder = CurrentContext.getFilesDir().getPath() + "/";
        String fileName = connection.getHeaderField("Content-Name");
        if ((fileName == null) || (fileName.equals(""))) {
            try{
            String header = connection.getHeaderField("Content-Disposition");
            // For 'attachment; filename=a.pdf' with no quote, indexOf gives -1, so +10 cuts at 9.
            // The next substring then throws, and the catch re-cuts after "filename=", giving
            // "a.pdf". A missing header throws here and leaves the name empty.
            fileName = header.substring(header.indexOf("filename=\"") + 10);
                try {
                    fileName = fileName.substring(0, fileName.indexOf("\""));
                }
                catch (StringIndexOutOfBoundsException e){
                    fileName = header.substring(header.indexOf("filename=") + 9);
                }
            } catch (Exception e) {
                fileName = "";
            }
        }
        if ((fileName == null) || (fileName.equals(""))) {
            fileName = connection.getURL().getPath();


            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        if ((fileName == null) || (fileName.equals(""))) fileName = "dnldfile";
        fileName = URLDecoder.decode(fileName, "UTF-8");
        // keep only the last path segment so the file stays inside rootfolder
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        String filename = rootfolder + fileName;

        StringBuilder sb = null;
        // When the helper reports a matching file already exists for this name and content length,
        // nothing is read, and the existing path is returned.
        if(!FileHelper.IsFileExists(rootfolder,
                fileName, connection.getContentLength())) {

            InputStream inputStream = connection.getInputStream();
            //write the inputStream to a FileOutputStream
            OutputStream out = new FileOutputStream(filename);
            // Copies the body in 4 KB chunks so large downloads are never held in memory.
            byte[] buffer = new byte[4096];
            int bytes;
            while ((bytes = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, bytes);
            }
            out.close();
            inputStream.close();
        }
        // parseJSON turns this text into an object whose "type" is the reply's content type and
        // whose "fileuri" is the saved path.
        sb = new StringBuilder("{\"type\":\"" + connection.getContentType() + "\",\"fileuri\":\"" + filename + "\"}");
        return sb;
    }
    private void setUserAgent(HttpURLConnection connection) {
        try {
            PackageInfo packageInfo = CurrentContext.getPackageManager().getPackageInfo(CurrentContext.getPackageName(), 0);
            // The format is "package/version (Android release; incremental) manufacturer model
            // product", with the postfix string appended directly after it and no separator.
            String userAgentValue = packageInfo.packageName + "/" + packageInfo.versionName + " (";
            userAgentValue += "Android " + Build.VERSION.RELEASE + "; ";
            userAgentValue += Build.VERSION.INCREMENTAL + ") ";
            userAgentValue += Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT;
            userAgentValue += CurrentContext.getString(R.string.user_agent_postfix);
            connection.setRequestProperty("User-Agent", userAgentValue);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package normally succeeds. If it fails, the request simply
            // goes out without a custom User-Agent.
            e.printStackTrace();
        }
    }
    /**
     * A static form of the method above, building the same header for any URLConnection from a
     * given Context.
     */
    public static void setUserAgent(URLConnection connection, android.content.Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String userAgentValue = packageInfo.packageName + "/" + packageInfo.versionName + " (";
            userAgentValue += "Android " + Build.VERSION.RELEASE + "; ";
            userAgentValue += Build.VERSION.INCREMENTAL + ") ";
            userAgentValue += Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT;
            userAgentValue += context.getString(R.string.user_agent_postfix);
            connection.setRequestProperty("User-Agent", userAgentValue);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
