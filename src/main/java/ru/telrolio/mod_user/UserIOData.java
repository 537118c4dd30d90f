/*
 * Drives the profile screen's server calls for the user's phone, e-mail, name and receipt-delivery
 * settings. Each method reads input from views under MainView, packs request fields into an
 * alternating name/value String array, and posts it through a fresh JsonStore to a path under the
 * apiv2url string resource. The server reply comes back to an ArgumentProc lambda, which either
 * calls a method on the activity's UserView or shows a Toast. Phone confirmation takes four
 * requests in a fixed order: savePhone, then ArgProcPreFunc, then confirmPhone, then
 * savePhoneImmediately, with user_sms_id carrying state between them.
 */
package ru.telrolio.mod_user;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

/**
 * ctx is cast to UserActivity in most reply handlers, and its ViewLayer to UserView in several, so
 * a context of any other type fails with ClassCastException when the reply arrives.
 */
public class UserIOData extends BaseIODataLayer {

    public UserIOData(ActivitySubjectArea context) {
        super(context);
    }

    /**
     * Set only by the reply handler in savePhone and read by confirmPhone, so confirmPhone sends
     * an empty userSmsId unless a savePhone round trip has already succeeded on this instance.
     */
    String user_sms_id = ""; //запоминание ключа для подтверждения кода подтверждения телефона

    /**
     * Second step of the phone flow, run as the reply to auth/preSendCode: it turns the returned
     * pretoken into the key for auth/sendCodeV2 and forwards callMethod as that request's reply
     * handler. The HTTP status is not checked here; only a non-null reply that has a pretoken
     * field goes on.
     */
    void ArgProcPreFunc(JSONObject json, Context _context, String serverResult, String phone, ArgumentProc callMethod, String smsOrCall){
        if (json!=null && json.has("pretoken")){ //Проверяем ошибки
            String[] params=new String[4];
            params[0]="phone";
            params[1]=phone;
            params[2]="key";
            String res = json.optString("pretoken");
            // The key is the md5 of TextHandler.forAuth() followed directly by the pretoken text,
            // so any change in the pretoken gives a different key.
            params[3]= LocalDataManager.md5(TextHandler.forAuth()+res);
            JsonStore LoadDataFromServer2 = new JsonStore(_context);
            LoadDataFromServer2.SetParams(params); //устанавливаем заранее созданные параметры
            LoadDataFromServer2.ParamType=JsonStore.WO_API_JSON_PARAM; //выбираем тип запроса
            LoadDataFromServer2.ViewDialog=MainView.findViewById(R.id.btn_phone).findViewById(R.id.load); // id View который будет скрыт
            LoadDataFromServer2.ViewDisabled=MainView.findViewById(R.id.btn_phone).findViewById(R.id.text); // id  View который будет disable
            // smsOrCall is appended as the last path segment; savePhone passes "call", giving
            // ".../auth/sendCodeV2/call".
            LoadDataFromServer2.RequestForFullURL(_context.getString(R.string.apiv2url) +"auth/sendCodeV2/"+smsOrCall,
                    callMethod, JsonStore.RequestMethod.POST, "ViewDialog",true);// запускаем процесс загрузки
        } else {
            // serverResult here is a string, and the error text is looked up under the keys
            // "error" and then "message"; this branch also covers a null reply.
            Toast.makeText(_context, "Ошибка при подтверждении: "+ServerErrorHandler.GetErrMessage2layer(serverResult,"error","message"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes every space, dash and parenthesis before TextHandler.PhonePlus7 runs, e.g. "(912)
     * 345-67-89" becomes "9123456789". Three methods call this, so savePhone, confirmPhone and
     * savePhoneImmediately send the same form of the number.
     */
    protected String handlePhone(String phone) {
        return TextHandler.PhonePlus7(phone.replace(" ", "").replace("-", "").replace("(", "").replace(")", ""));
    }


    /**
     * Entry point of phone confirmation; the number is read once here and captured by the lambdas
     * below, so later edits to the field do not affect this chain.
     */
    public void savePhone() {
        // Отправляет 2 запроса:
        // первый получает ключ для второго, который отправляет смс или совершает звонок
        // номер телефона который пользователь ввел в соответствующее поле
        String phone = handlePhone(((TextView) MainView.findViewById(R.id.edt_phone)).getText().toString());
        // Fields go in as name/value pairs, so the array length is always even, with names at even
        // indexes and values at odd ones.
        String[] params = new String[4];
        params[0] = "phone";
        params[1] = phone;
        params[2] = "key";
        params[3] = "YOUR_API_KEY";
        JsonStore LoadDataFromServer = new JsonStore(ctx);
        LoadDataFromServer.SetParams(params); //устанавливаем заранее созданные параметры

        //процесс обработки ответа от сервера

        ArgumentProc OpRes = (json, _context, serverResult, arr, result) -> {
            // Success needs HTTP 200 and a user_sms_id field. Only then is the id saved and
            // UserView.codePhone() called, which keeps confirmPhone from running with an id from a
            // failed send.
            if (serverResult == 200 && json != null && json.has("user_sms_id")) {
                user_sms_id = json.optString("user_sms_id");
                ((UserView) ((UserActivity) ctx).ViewLayer).codePhone();
            } else {
                Toast.makeText(_context, "не получилось сделать звонок", Toast.LENGTH_SHORT).show();
            }
        };


        //либо совершаем звонок на телефон либо Sms
        ArgumentProc smsOrCall; //метод обработки полученного сервером результата
        // Reply handler for preSendCode; the lambda's arr value is what ArgProcPreFunc gets as its
        // serverResult string for error text.
        smsOrCall = (json, context, serverResult, arr, result) -> {
            ArgProcPreFunc(json, context, arr, phone, OpRes, "call");

        };

        LoadDataFromServer.ParamType = JsonStore.WO_API_JSON_PARAM; //выбираем тип запроса
        LoadDataFromServer.ViewDialog = MainView.findViewById(R.id.btn_phone).findViewById(R.id.load); // id View который будет скрыт
        LoadDataFromServer.ViewDisabled = MainView.findViewById(R.id.btn_phone).findViewById(R.id.text); // id  View который будет disable
        // Both requests in this chain use the btn_phone load and text views, so the same button
        // stays busy for the first and second call.
        LoadDataFromServer.RequestForFullURL(ctx.getString(R.string.apiv2url) + "auth/preSendCode",
                smsOrCall, JsonStore.RequestMethod.POST, "ViewDialog",true);// запускаем процесс загрузки


    }


    /**
     * Third step: sends phone, the saved user_sms_id and the typed code, eight entries as four
     * name/value pairs. The number is read from the field again, so it must still match the one
     * used in savePhone.
     */
    public void confirmPhone() {
        //проверка кодов
        String[] params = new String[8];
        params[0] = "phone";
        params[1] = handlePhone(((TextView) MainView.findViewById(R.id.edt_phone)).getText().toString());
        params[2] = "userSmsId";
        params[3] = user_sms_id;
        params[4] = "code";
        params[5] = ((TextView) MainView.findViewById(R.id.code_phone).findViewById(R.id.edt)).getText().toString();
        params[6] = "key";
        params[7] = "YOUR_API_KEY";
        JsonStore LoadDataFromServer = new JsonStore(ctx);
        LoadDataFromServer.SetParams(params); //устанавливаем заранее созданные параметры

        //процесс обработки ответа от сервера
        ArgumentProc ProcessData; //метод обработки полученного сервером результата
        ProcessData = (json, _context, serverResult, arr, result) -> {
            // A 200 reply is not enough; only a result equal to "Done" counts as a correct code.
            // Any other result, a non-200 status or a missing field all show the same wrong-code
            // Toast.
            if (serverResult == 200 && json != null && json.has("result")) {
                if (json.optString("result").equals("Done")) {
                    // The number is stored only after the code check passes, through a separate
                    // user/updatePhone request.
                    savePhoneImmediately();
                } else {
                    Toast.makeText(_context, "неверный код подтверждения телефона", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(_context, "неверный код подтверждения телефона", Toast.LENGTH_SHORT).show();
            }
        };

        LoadDataFromServer.ParamType = JsonStore.WO_API_JSON_PARAM; //выбираем тип запроса
        LoadDataFromServer.ViewDialog = MainView.findViewById(R.id.code_phone).findViewById(R.id.load); // id View который будет скрыт
        LoadDataFromServer.ViewDisabled = MainView.findViewById(R.id.code_phone).findViewById(R.id.btn_done); // id  View который будет disable
        LoadDataFromServer.RequestForFullURL(ctx.getString(R.string.apiv2url) + "auth/checkSmsCode",
                ProcessData, JsonStore.RequestMethod.POST, "ViewDialog",true);// запускаем процесс загрузки
    }

    void saveMail() {
        //сохранение почты
        JsonStore LoadDataFromServer = new JsonStore(ctx);
        String[] params = new String[2];
        params[0] = "mail";
        params[1] = ((TextView) MainView.findViewById(R.id.edt_mail)).getText().toString().replace(" ", "");
        LoadDataFromServer.SetParams(params);

        //процесс обработки ответа от сервера

        ArgumentProc ProcessData = (json, _context, serverResult, arr, result) -> {
            // Three outcomes: successflag true moves the UI on; a JSON reply without it shows the
            // server's error field; no JSON at all shows text that ServerErrorHandler pulls from
            // arr under "error".
            if (json != null && json.optBoolean("successflag", false)) {
                ((UserView) ((UserActivity) ctx).ViewLayer).codeMail();
            } else if (json != null) {
                Toast.makeText(_context, json.optString("error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(_context, ServerErrorHandler.GetErrMessage(arr, "error"), Toast.LENGTH_LONG).show();
            }
        };

        LoadDataFromServer.ParamType = JsonStore.WO_API_JSON_PARAM; //выбираем тип запроса
        LoadDataFromServer.ViewDialog = MainView.findViewById(R.id.btn_mail).findViewById(R.id.load); // id View который будет скрыт
        LoadDataFromServer.ViewDisabled = MainView.findViewById(R.id.btn_mail).findViewById(R.id.text); // id  View который будет disable
        LoadDataFromServer.RequestForFullURL(ctx.getString(R.string.apiv2url) + "user/updateMail",
                ProcessData, JsonStore.RequestMethod.POST, "ViewDialog",true);// запускаем процесс загрузки
    }

    /**
     * Sends the address, stripped the same way as in saveMail so both requests carry one value,
     * with the code from the code_mail field.
     */
    void confirmMail() {//проверка кода почты
        JsonStore LoadDataFromServer = new JsonStore(ctx);
        String[] params = new String[4];
        params[0] = "mail";
        params[1] = ((TextView) MainView.findViewById(R.id.edt_mail)).getText().toString().replace(" ", "");
        params[2] = "code";
        params[3] = ((TextView) MainView.findViewById(R.id.code_mail).findViewById(R.id.edt)).getText().toString();
        LoadDataFromServer.SetParams(params);

        //процесс обработки ответа от сервера
        ArgumentProc ProcessData = (json, _context, serverResult, arr, result) -> {
            if (json != null && json.optBoolean("successflag", false)) {
                ((UserView) ((UserActivity) ctx).ViewLayer).confirmedMail();
            } else if (json != null) {
                Toast.makeText(_context, json.optString("error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(_context, ServerErrorHandler.GetErrMessage(arr, "error"), Toast.LENGTH_LONG).show();
            }
        };

        LoadDataFromServer.ParamType = JsonStore.WO_API_JSON_PARAM; //выбираем тип запроса
        LoadDataFromServer.ViewDialog = MainView.findViewById(R.id.code_mail).findViewById(R.id.load); // id View который будет скрыт
        LoadDataFromServer.ViewDisabled = MainView.findViewById(R.id.code_mail).findViewById(R.id.btn_done); // id  View который будет disable
        LoadDataFromServer.RequestForFullURL(ctx.getString(R.string.apiv2url) + "user/updateMailConfirm",
                ProcessData, JsonStore.RequestMethod.POST, "ViewDialog",true);// запускаем процесс загрузки
    }

    /**
     * Reads the paper receipt state for LocalDataManager.accountId. No busy views are set here,
     * unlike the user actions.
     */
    void getPapEPD() {
        JsonStore LoadDataFromServer = new JsonStore(ctx);
        String[] params = new String[2];
        params[0] = "accountId";
        params[1] = LocalDataManager.accountId;
        LoadDataFromServer.SetParams(params);
        //процесс обработки ответа от сервера
        ArgumentProc ProcessData = (json, _context, serverResult, arr, result) -> {
            // A null reply is ignored without a message; a reply without a boolean data field sets
            // the state to false.
            if (json != null) {
                ((UserView) ((UserActivity) ctx).ViewLayer).setPapEpd(json.optBoolean("data", false));
            }
        };

        LoadDataFromServer.ParamType = JsonStore.WO_API_JSON_PARAM; //выбираем тип запроса

        LoadDataFromServer.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/paperEpdStatus",
                ProcessData, JsonStore.RequestMethod.POST, "ViewDialog",true);// запускаем процесс загрузки
    }

    //загрузка информации о домофоне
    void getDomofon() {
        // Same shape as getPapEPD; the flag comes from hasDoorPhones, which defaults to false when
        // absent.
        JsonStore LoadDataFromServer = new JsonStore(ctx);
        String[] params = new String[2];
        params[0] = "accountId";
        params[1] = LocalDataManager.accountId;
        LoadDataFromServer.SetParams(params);
        //процесс обработки ответа от сервера
        ArgumentProc ProcessData = (json, _context, serverResult, arr, result) -> {
            if (json != null) {
                ((UserView) ((UserActivity) ctx).ViewLayer).setDomofon(json.optBoolean("hasDoorPhones", false));
            }
        };

        LoadDataFromServer.ParamType = JsonStore.WO_API_JSON_PARAM; //выбираем тип запроса
        LoadDataFromServer.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/addressinfo2",
                ProcessData, JsonStore.RequestMethod.POST, "ViewDialog",true);// запускаем процесс загрузки
    }

    //переключение отправки квитанции по почте
    void chMailEpd(boolean status)  {
        JsonStore LoadDataFromServer = new JsonStore(ctx);
        // SetParams() is called with no arguments before the single boolean field is added, so
        // this request sends sendEpd but no accountId, unlike chPapEpd.
        LoadDataFromServer.SetParams();
        LoadDataFromServer.AddBoolParam("sendEpd", Boolean.toString(status));

        //процесс обработки ответа от сервера
        ArgumentProc ProcessData = (json, _context, serverResult, arr, result) -> {
            if (json != null) {
                // Only success true passes the new status on to UserActivity.chUserMailEpd; a
                // false or missing flag leaves the activity state as it was.
                if (!json.optBoolean("success", false)) {
                    Toast.makeText(_context, "поменять не удалось", Toast.LENGTH_LONG).show();
                }else{
                    ((UserActivity) ctx).chUserMailEpd(status);
                }
            } else {
                Toast.makeText(_context, ServerErrorHandler.GetErrMessage(arr, "error"), Toast.LENGTH_LONG).show();
            }
        };

        LoadDataFromServer.ParamType = JsonStore.WO_API_JSON_PARAM; //выбираем тип запроса
        LoadDataFromServer.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/setMailEpd",
                ProcessData, JsonStore.RequestMethod.POST, "ViewDialog",true);// запускаем процесс загрузки
    }

    //переключение отправки квитанции на бумаге
    void chPapEpd(boolean status)  {
        // The accountId pair is set first and the boolean field is added after it, so the request
        // carries both accountId and status.
        JsonStore LoadDataFromServer = new JsonStore(ctx);

        String[] params = new String[2];
        params[0] = "accountId";
        params[1] = LocalDataManager.accountId; // брать из глобальной переменной
        LoadDataFromServer.SetParams(params);

        LoadDataFromServer.AddBoolParam("status", Boolean.toString(status));

        //процесс обработки ответа от сервера
        ArgumentProc ProcessData = (json, _context, serverResult, arr, result) -> {
            if (json != null) {
                // The server's message is shown when present, otherwise the fixed text. On success
                // no view or activity method is called, so the UI is not updated by this reply.
                if (!json.optBoolean("success", false)) {
                    Toast.makeText(_context, json.optString("message", "поменять не удалось"), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(_context, ServerErrorHandler.GetErrMessage(arr, "error"), Toast.LENGTH_LONG).show();
            }
        };

        LoadDataFromServer.ParamType = JsonStore.WO_API_JSON_PARAM; //выбираем тип запроса
        LoadDataFromServer.RequestForFullURL(ctx.getString(R.string.apiv2url) + "account/setPaperEpdStatus",
                ProcessData, JsonStore.RequestMethod.POST, "ViewDialog",true);// запускаем процесс загрузки
    }

    /**
     * Final phone step, reached only from confirmPhone after a "Done" result. It reuses the
     * code_phone busy views, so the code form stays busy until the update reply arrives.
     */
    void savePhoneImmediately() {
        String phone = handlePhone(((TextView) MainView.findViewById(R.id.edt_phone)).getText().toString());
        String[] params = new String[2];
        params[0] = "phone";
        params[1] = phone;
        JsonStore LoadDataFromServer = new JsonStore(ctx);
        LoadDataFromServer.SetParams(params);

        //процесс обработки ответа от сервера
        ArgumentProc ProcessData = (json, _context, serverResult, arr, result) -> {
            // Success is read from successflag, as in the mail methods, and leads to
            // UserView.confirmedPhone().
            if (json != null && json.optBoolean("successflag", false)) {
                ((UserView) ((UserActivity) ctx).ViewLayer).confirmedPhone();
            } else if (json != null) {
                Toast.makeText(_context, json.optString("error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(_context, ServerErrorHandler.GetErrMessage(arr, "error"), Toast.LENGTH_LONG).show();
            }
        };

        LoadDataFromServer.ParamType = JsonStore.WO_API_JSON_PARAM; //выбираем тип запроса
        LoadDataFromServer.ViewDialog = MainView.findViewById(R.id.code_phone).findViewById(R.id.load); // id View который будет скрыт
        LoadDataFromServer.ViewDisabled = MainView.findViewById(R.id.code_phone).findViewById(R.id.btn_done); // id  View который будет disable
        LoadDataFromServer.RequestForFullURL(ctx.getString(R.string.apiv2url) + "user/updatePhone",
                ProcessData, JsonStore.RequestMethod.POST, "ViewDialog",true);// запускаем процесс загрузки
    }

    /**
     * The name is sent exactly as typed, with no trimming or space removal, unlike the mail and
     * phone inputs.
     */
    void saveName() {

        String[] params = new String[2];
        params[0] = "name";
        params[1] = ((TextView) MainView.findViewById(R.id.edt_fio)).getText().toString();
        JsonStore LoadDataFromServer = new JsonStore(ctx);
        LoadDataFromServer.SetParams(params);

        //процесс обработки ответа от сервера
        ArgumentProc ProcessData = (json, _context, serverResult, arr, result) -> {
            // This endpoint's success flag is named success, not successflag as in saveMail or
            // savePhoneImmediately, so copying a handler between them needs the key changed.
            if (json != null && json.optBoolean("success", false)) {
                ((UserView) ((UserActivity) ctx).ViewLayer).nameSetted();
            } else if (json != null) {
                Toast.makeText(_context, json.optString("error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(_context, ServerErrorHandler.GetErrMessage(arr, "error"), Toast.LENGTH_LONG).show();
            }
        };

        LoadDataFromServer.ParamType = JsonStore.WO_API_JSON_PARAM; //выбираем тип запроса
        LoadDataFromServer.ViewDialog = MainView.findViewById(R.id.btn_fio).findViewById(R.id.load); // id View который будет скрыт
        LoadDataFromServer.ViewDisabled = MainView.findViewById(R.id.btn_fio).findViewById(R.id.text); // id  View который будет disable
        LoadDataFromServer.RequestForFullURL(ctx.getString(R.string.apiv2url) + "user/setName",
                ProcessData, JsonStore.RequestMethod.POST, "ViewDialog",true);// запускаем процесс загрузки
    }
}
