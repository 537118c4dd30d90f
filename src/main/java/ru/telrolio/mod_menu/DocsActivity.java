/*
 * Lists documents as tappable rows in lay_list. Four fixed rows come first: three open URLs from
 * string resources and one starts the contracts activity by class name. setDocs then asks the
 * server for the account's house documents and appends a row for each one. Tapping a server
 * document calls fileFromServ, which requests the file and passes the returned type and file URI
 * to OpenFile.
 */
package ru.telrolio.mod_menu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

public class DocsActivity extends ActivitySubjectArea {
    /**
     * Captured when the activity is created, so a later change to LocalDataManager.accountId does
     * not affect this screen.
     */
    String accountId = LocalDataManager.accountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.docs);
        ViewLayer.setBackBtn(true);
        ViewLayer.SetTitle("Документы");


        LinearLayout lay_list = findViewById(R.id.lay_list);
        lay_list.removeAllViews();

        // The last argument of setButton is only used to hide the row: a fixed entry whose
        // resource string is empty is not added.
        setButton(R.drawable.ic_docs_black, "Нормативные документы", view -> onUrlClick(getString(R.string.norm_docs)), getString(R.string.norm_docs));
        setButton(R.drawable.ic_polit, "Политика конфиденциальности", view -> onUrlClick(getString(R.string.politics)), getString(R.string.politics));
        setButton(R.drawable.ic_tarif, "Тарифы", view -> onUrlClick(getString(R.string.tariff_docs)), getString(R.string.tariff_docs));

        DocsActivity activity = this;

        // The target class name comes from a resource. If it is missing or cannot be started, the
        // tap only prints the error.
        setButton(R.drawable.ic_contract, "Договоры", view -> {
            try {
                startActivity(new Intent(activity, Class.forName(getString(R.string.mod_contracts))));
            } catch (ClassNotFoundException | ActivityNotFoundException exc) {
                exc.printStackTrace();
            }
        }, getString(R.string.mod_contracts));

        setDocs();
    }

    /**
     * The server's rows are added to the list after the fixed rows and in the order of the
     * houseDocs array, because setButton always appends.
     */
    private void setDocs() {
        JsonStore js = new JsonStore(this);
        js.SetParams("accountId", accountId);

        // A null jyson means the request failed, and the toast text comes from ServerErrorHandler
        // for the status code. A malformed entry raises JSONException, which stops the loop, so
        // rows already added stay.
        ArgumentProc p = (jyson, context, err_code, statusCode, errMsg) -> {
            if (jyson != null) {
                try {
                    JSONArray array = jyson.getJSONArray("houseDocs");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        Document document = new Document(json.getString("documentName"), json.getString("id"), json.getString("url"));

                        setButton(R.drawable.ic_docs, document.documentName,
                                view ->
                                {
                                    // Joins the host and the path with exactly one slash: "/a.pdf"
                                    // and "a.pdf" both become docs_host + "/a.pdf".
                                    if (document.url.startsWith("/"))
                                        fileFromServ(getString(R.string.docs_host) + document.url);
                                    else
                                        fileFromServ(getString(R.string.docs_host) + "/" + document.url);
                                }, document.url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(context, ServerErrorHandler.GetErrMessage(statusCode, "error"), Toast.LENGTH_LONG).show();
        };
        // The account id is sent as request parameters with the WO_API_JSON_PARAM type; the POST
        // shows a dialog while waiting.
        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.RequestForFullURL(getString(R.string.apiv2url) + "account/getHouseDocs", p, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Makes a GET for the full file URL with no parameters and reacts to the reply through the
     * callback below.
     */
    void fileFromServ(String firl) {
        JsonStore js = new JsonStore(this);
        js.SetParams();
        js.RequestForFullURL(firl, (jyson, context, err_code, statusCode, errMsg) -> {
            boolean err = false;
            // A 404 error code shows "file not found" and sets err, which suppresses the generic
            // message below.
            if (err_code == 404) {
                err = true;
                Toast.makeText(context, "Файл не наи\u0306ден", Toast.LENGTH_SHORT).show();
            }
            // Missing or null type and fileuri are passed to OpenFile as empty strings.
            if (jyson != null) {
                err = true;
                OpenFile(jyson.isNull("type") ? "" : jyson.optString("type"), !jyson.isNull("fileuri") ? jyson.optString("fileuri") : "");
            }
            // The download-failed message appears only when neither a 404 nor a JSON reply was
            // seen.
            if(!err)
                Toast.makeText(context, "Не удалось скачать файл", Toast.LENGTH_SHORT).show();
        }, JsonStore.RequestMethod.GET, true);
    }

    /**
     * Each row is inflated from docs_item, and its icon is tinted black with SRC_ATOP. A null url
     * always adds the row; an empty url leaves it off the list.
     */
    void setButton(int resImg, String text, View.OnClickListener onClickListener, String url) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View btn = inflater.inflate(R.layout.docs_item, null);
        TextView txt = btn.findViewById(R.id.btn);
        txt.setText(text);
        btn.setOnClickListener(onClickListener);
        ImageView img = btn.findViewById(R.id.img);
        img.setImageResource(resImg);
        Drawable drawable = img.getDrawable();
        // The tint is applied to the drawable that img returns and is then set back on the view.
        drawable.setColorFilter(ColorHandler.getIntColorByRes(this, R.color.black), PorterDuff.Mode.SRC_ATOP);
        img.setImageDrawable(drawable);
        if (url != null) {
            if (url.equals(""))
                return;
        }
        LinearLayout lay_list = findViewById(R.id.lay_list);
        lay_list.addView(btn);
    }
}
