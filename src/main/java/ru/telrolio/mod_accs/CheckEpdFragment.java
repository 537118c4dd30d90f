/*
 * Walks an account holder from paper receipts to e-mail receipts through a chain of dialogs and
 * server calls. The fragment's own view is empty; on creation it loads the cached account info and
 * user, and only offers the switch when the account's JSON params ask for it and delivery is
 * currently "print". Accepting leads to enterMail, then possibly confirmMail and the
 * getCode/codeMail verification round, and finally setDevType, which changes the delivery type on
 * the server and then updates the cached record. Each step's dialog or callback starts the next
 * one, and failures reopen the previous dialog.
 */
package ru.telrolio.mod_accs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

public class CheckEpdFragment extends Fragment{

    /**
     * Host activity, set only when it is an ActivitySubjectArea; every dialog and request uses it,
     * so nothing is shown when it stays null.
     */
    ActivitySubjectArea ctx;
    User user;
    AccountOtherInfo accOI;
    /**
     * needChEPDshowed keeps the offer to one showing per fragment instance; nextConfirm decides
     * whether the e-mail dialog's positive button sends the address for confirmation (true) or
     * skips straight to setDevType (false).
     */
    boolean needChEPDshowed = false, nextConfirm = false;
    /**
     * Last e-mail dialog shown, kept so the text watcher can relabel its positive button.
     */
    AlertDialog curDialog = null;
    /**
     * Address the server accepted in confirmMail; devTypeChanged writes it into the cached account
     * only when it is non-empty.
     */
    String saveMail = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.empty, container, false);
        if(getActivity() instanceof ActivitySubjectArea)
            ctx = (ActivitySubjectArea) getActivity();

        // Both records are read from local storage by the ids in LocalDataManager; the later
        // dialogs read their e-mail fields.
        accOI = (AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ", new String[] { LocalDataManager.accountId });
        user = (User) StoreBase.GetObject(User.class, "userUuid=?", new String[]{LocalDataManager.userUuid});

        if(ctx != null)
            needChEPD();

        return v;
    }

    void needChEPD(){
        try{
            // Any parse failure of jsonParams lands in the catch and simply shows nothing.
            if(!needChEPDshowed && accOI != null && (new JSONObject(accOI.jsonParams)).optBoolean("needChangeEPD", false) && accOI.epdDelivType != null && accOI.epdDelivType.equals("print")){
                needChEPDshowed = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.DialogWithBlackBtns);
                builder.setTitle("Электронные квитанции");
                builder.setMessage("Вы хотите перейти на получение квитанций по электронной почте?");
                builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enterMail("");
                    }
                });
                // Declining leaves the flag set, so the offer does not come back while this
                // fragment lives.
                builder.setNegativeButton("Нет", null);
                builder.setCancelable(false);
                builder.show();
            }
        }catch (Exception e){
            return;
        }
    }

    /**
     * Picks the prefilled address and the path the positive button takes; mail, when non-empty,
     * replaces the prefill so a rejected address can be edited again.
     */
    void enterMail(String mail){
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.DialogWithBlackBtns);
        builder.setTitle("Электронные квитанции");
        final View view = LayoutInflater.from(ctx).inflate(R.layout.epd_dlg_view, null, false);
        ((TextView)view.findViewById(R.id.txt)).setText("Укажите электронную почту для получения квитанции\n");
        ((TextView)view.findViewById(R.id.edt)).setHint("E-mail");
        ((TextView)view.findViewById(R.id.edt)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(view);
        TextWatcher changeMail = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Any edit of a prefilled address means it has to be confirmed, so the flag flips and
            // the button is relabelled from confirming to requesting a code.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                nextConfirm = true;
                if(curDialog != null)
                    curDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("Получить код");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        String btnName = "";
        // Reset on each showing, because an earlier dialog may have left it true.
        nextConfirm = false;
        // An address already stored on the account needs no new confirmation, so nextConfirm stays
        // false and the button goes straight to setDevType unless the user edits the field; the
        // watcher is added after setText so the prefill itself does not trip it.
        if(accOI.email != null && !accOI.email.equals("") && !accOI.email.equals("null")) {
            ((TextView) view.findViewById(R.id.edt)).setText(accOI.email);
            ((TextView) view.findViewById(R.id.edt)).addTextChangedListener(changeMail);
            btnName = "Подтвердить";
        } else if(user.Email != null && !user.Email.equals("") && !user.Email.equals("null")) {
            nextConfirm = true;
            ((TextView) view.findViewById(R.id.edt)).setText(user.Email);
            ((TextView) view.findViewById(R.id.edt)).addTextChangedListener(changeMail);
            btnName = "Подтвердить";
        }else {
            view.findViewById(R.id.edt).setEnabled(true);
            nextConfirm = true;
            btnName = "Получить код";
        }

        builder.setPositiveButton(btnName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With the account's own address and no edits, the delivery type is changed
                // without calling changeEmail, so saveMail stays empty.
                if(nextConfirm)
                    confirmMail(((TextView) view.findViewById(R.id.edt)).getText().toString() );
                else
                    setDevType();
            }
        });
        // Runs after the watcher is attached, so when a watcher exists this setText also sets
        // nextConfirm to true.
        if(mail != null && !mail.equals(""))
            ((TextView)view.findViewById(R.id.edt)).setText(mail);
        builder.setNegativeButton("Отмена", null);
        builder.setCancelable(false);
        curDialog = builder.show();
    }

    void confirmMail(String mail) {

        // An empty address is not sent; the dialog is reopened with a short notice.
        if (mail == null || mail.equals("")){
            enterMail(mail);
            Toast.makeText(ctx, "Не заполнена почта", Toast.LENGTH_SHORT).show();
            return;
        }

        JsonStore store = new JsonStore(ctx);
        store.SetParams("accountId", LocalDataManager.accountId, "email", mail);

        ArgumentProc proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jsonObject, Context context, int errCode, String accCode, String s1) {
                // "change" means the server took the address outright and "sendCode" means it
                // mailed a code; since "change" is checked first, it wins when both are true.
                if(jsonObject != null && (jsonObject.optBoolean("change",false) || jsonObject.optBoolean("sendCode",false))){
                    saveMail = mail;
                    if(jsonObject.optBoolean("change",false)){
                        setDevType();
                        return;
                    } else if(jsonObject.optBoolean("sendCode",false)){
                        getCode();
                        return;
                    }
                }
                else {
                    // A non-null response without either flag gets a fixed message, while a null
                    // response takes its text from ServerErrorHandler by accCode; both reopen the
                    // dialog with the same address.
                    if(jsonObject != null){
                        Toast.makeText(context, "Не получилось отправить код", Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(context, ServerErrorHandler.GetErrMessage(accCode, "error"), Toast.LENGTH_LONG).show();
                    enterMail(mail);
                }
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/changeEmail", proc, JsonStore.RequestMethod.POST, "ProgressDialog", true);
    }

    /**
     * Code-entry dialog; Cancel returns to an empty e-mail dialog, not to the code step.
     */
    void getCode(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.DialogWithBlackBtns);
        builder.setTitle("Электронные квитанции");
        final View view = LayoutInflater.from(ctx).inflate(R.layout.epd_dlg_view, null, false);
        ((TextView)view.findViewById(R.id.txt)).setText("Введите код, отправленный на вашу почту\n");
        ((TextView)view.findViewById(R.id.edt)).setHint("Код");
        view.findViewById(R.id.edt).setEnabled(true);
        ((TextView)view.findViewById(R.id.edt)).setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(view);
        builder.setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                codeMail(((TextView) view.findViewById(R.id.edt)).getText().toString() );
            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enterMail("");
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Posts the code with the account id; only "success" true moves on to setDevType.
     */
    void codeMail(String code) {
        JsonStore store = new JsonStore(ctx);
        store.SetParams("accountId", LocalDataManager.accountId, "code", code);
        ArgumentProc proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jsonObject, Context context, int errCode, String accCode, String s1) {
                if (jsonObject != null && jsonObject.optBoolean("success", false)) {
                   setDevType();
                }
                else {
                    // On failure the code dialog is shown again before the toast, so the user can
                    // retry at once.
                    getCode();
                    if(jsonObject != null){
                        Toast.makeText(context, "Не получилось подтвердить код", Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(context, ServerErrorHandler.GetErrMessage(accCode, "error"), Toast.LENGTH_LONG).show();
                }
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/confirmEmail", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Asks the server to set the account's delivery type to the e-mail key; the local record
     * changes only in devTypeChanged, after the server reports success.
     */
    void setDevType() {
        JsonStore store = new JsonStore(ctx);
        store.SetParams("accountId", LocalDataManager.accountId, "delivType", emailDelivKey());
        ArgumentProc proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject jsonObject, Context context, int errCode, String accCode, String s1) {

                if(jsonObject != null && jsonObject.optBoolean("success", false)){
                    devTypeChanged();
                } else if(jsonObject != null)
                    Toast.makeText(context, "Не получилось сменить тип доставки", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, ServerErrorHandler.GetErrMessage(accCode, "error"), Toast.LENGTH_LONG).show();
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/changeDelivType", proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * The key of the account's e-mail delivery type ("ПД на электронную почту"): the first of
     * epdDelivAvTypes whose key starts with "email", as the details screen tells them apart.
     */
    String emailDelivKey(){
        // Any failure to parse epdDelivAvTypes, and a list with no matching key, both fall through
        // to the plain "email" key. For example, [{"key":"print"},{"key":"email_pdf"}] yields
        // "email_pdf".
        try {
            JSONArray types = new JSONArray(accOI.epdDelivAvTypes);
            for (int i = 0; i < types.length(); i++)
                if (types.getJSONObject(i).optString("key").startsWith("email"))
                    return types.getJSONObject(i).optString("key");
        } catch (Exception e) {}
        return "email";
    }

    /**
     * Mirrors the server change in the cached AccountOtherInfo so that needChEPD no longer matches
     * "print".
     */
    void devTypeChanged(){
        accOI.epdDelivType = emailDelivKey();
        // Empty when the account's existing address was kept, so the stored e-mail is left as it
        // was.
        if(saveMail != null && !saveMail.equals(""))
            accOI.email = saveMail;
        // Saved under the same accountId condition used to load it in onCreateView.
        StoreBase.SetObject(AccountOtherInfo.class, accOI, " accountId = ? ", new String[] { LocalDataManager.accountId });
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.DialogWithBlackBtns);
        builder.setTitle("Электронные квитанции");
        builder.setMessage("Получение квитанций на электронную почту успешно подключено");
        builder.setPositiveButton("Закрыть", null);
        builder.setCancelable(true);
        builder.show();
    }

}
