/*
 * Runs the phone login flows against the server's v2 auth API and hands the results to
 * LoginActivity and LoginView. Each method fills a JsonStore with parameters, sends it to one auth
 * endpoint, and handles the reply in an ArgumentProc callback. Code delivery by call or SMS takes
 * two requests: preSendCode returns a pretoken, ArgProcPreFunc hashes it into the key for
 * sendCodeV2, and that reply's user_sms_id is sent back by confirmSimpleSMS with the typed code. A
 * successful password login or Telegram code check stores the returned key and uuid in
 * LocalDataManager's static fields, persists them and calls Success.
 */
package ru.telrolio.mod_login;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

public class LoginData extends BaseIODataLayer {

    /**
     * Filled from the sendCodeV2 reply in sendCall or sendSms and sent back as userSmsId by
     * confirmSimpleSMS, so a code can only be confirmed after a successful send; it stays empty
     * until then.
     */
    String user_sms_id = "";
    /**
     * Cache for checkAuth: the last normalized phone asked about and the server's firebase answer
     * for it.
     */
    String oldPhone = "";
    boolean oldCkeck = false;

    protected LoginData(ActivitySubjectArea context) {
        super(context);
    }

    /**
     * Uses the stored LocalDataManager.User when the phone field is empty; otherwise it strips
     * spaces, hyphens and parentheses, so "+7 (912) 345-67-89" becomes "+79123456789". Unlike
     * checkAuth, no PhonePlus7 step is applied.
     */
    protected String getLogin() {
        String toRet = LocalDataManager.User;
        return (((LoginActivity) ctx).getPhoneForAuth().equals("") ? toRet :
                ((LoginActivity) ctx).getPhoneForAuth().replace(" ", "").replace("-", "").replace("(", "").replace(")", ""));
    }

    protected String getPwd() {
        return " ";
    }

    public void Login() {
        LoginView ViewLayer = ((LoginView) ((LoginActivity) ctx).ViewLayer);
        String login = getLogin();
        String pwd = getPwd();
        JsonStore js = new JsonStore(ctx);
        js.SetParams(
                "login", login,
                "password", pwd);
        ArgumentProc OnResp =
                (jObj, cx, code, resultStr, er)->{
                    // Any parsed reply counts as success: the server's key becomes the stored
                    // Password, the login is kept as User, and saveData persists them before
                    // Success is called.
                    if(jObj != null) {
                        LocalDataManager.User = login;
                        LocalDataManager.Password = jObj.optString("key", "");
                        LocalDataManager.userUuid = jObj.optString("uuid", "");
                        LocalDataManager.saveData();
                        ((LoginActivity) ctx).Success();
                    } else
                        Toast.makeText(cx, ServerErrorHandler.GetErrMessage2layer(resultStr, "error", "message"), Toast.LENGTH_LONG).show();
                };
        // ParamType is set before the request is issued so the parameters are sent in that format.
        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.RequestForFullURL(ctx.getString(R.string.apiv2url) + "auth/login", OnResp, JsonStore.RequestMethod.POST, true);
    }

    /**
     * Second step of code delivery. The key is the md5 of TextHandler.forAuth() concatenated with
     * the pretoken, and viaWhat ("call" or "sms") is appended to the sendCodeV2 path. The caller's
     * OnResp handles that reply. A reply without a pretoken only produces an error toast.
     */
    void ArgProcPreFunc(JSONObject jObj, Context cx, String resultStr, String login, ArgumentProc OnResp, String viaWhat){
        if(jObj != null && jObj.has("pretoken")) {
            JsonStore js = new JsonStore(cx);
            js.SetParams("phone", login, "key", LocalDataManager.md5(TextHandler.forAuth() + jObj.optString("pretoken")));
            js.ParamType = JsonStore.WO_API_JSON_PARAM;
            js.RequestForFullURL(cx.getString(R.string.apiv2url) + "auth/sendCodeV2/" + viaWhat, OnResp, JsonStore.RequestMethod.POST, true);
        } else
            Toast.makeText(cx, "Ошибка при аутентификации: " + ServerErrorHandler.GetErrMessage2layer(resultStr, "error", "message"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches the view to call mode so waitCode shows the call prompt. checkSendCodeAgain is
     * raised even when the phone field is empty and nothing is sent.
     */
    void sendCall() {
        LoginView ViewLayer = ((LoginView) ((LoginActivity) ctx).ViewLayer);
        ViewLayer.callAuth = true;
        ViewLayer.smsAuth = false;
        ViewLayer.btn_simple_sms.setVisibility(View.GONE);
        ViewLayer.checkSendCodeAgain++;

        if (!((LoginActivity) ctx).getPhoneForAuth().equals("")) {
            JsonStore js = new JsonStore(ctx);
            js.SetParams(
                    "phone", getLogin(),
                    "key", "YOUR_API_KEY");
            ArgumentProc OnResp =
                    (jObj, cx, code, resultStr, er) -> {
                        // Only a 200 reply carrying user_sms_id counts as sent; the view then
                        // moves to code entry and starts the resend countdown.
                        if (code == 200 && jObj.has("user_sms_id")) {
                            user_sms_id = jObj.optString("user_sms_id");
                            Toast.makeText(cx, "отправлен запрос на звонок", Toast.LENGTH_SHORT).show();
                            ViewLayer.waitCode();
                            ViewLayer.countdown();
                        } else {
                            // A localCode of "0006" in the error additionally reveals the support
                            // block before the phone entry screen is restored.
                            if (ServerErrorHandler.GetErrMessage(resultStr, "localCode").equals("0006")) {
                                ((LoginActivity) ctx).supportShow(true);
                            }
                            Toast.makeText(cx, "не получилось сделать звонок: " + ServerErrorHandler.GetErrMessage2layer(resultStr, "error", "message"), Toast.LENGTH_SHORT).show();
                            ViewLayer.setNewPhone();
                        }
                    };

            // The phone is read again through getLogin when the preSendCode reply arrives, not
            // when the request was made.
            ArgumentProc OnRespPreSendCode =
                    (jObj, cx, code, resultStr, er) -> ArgProcPreFunc(jObj, cx, resultStr, getLogin(), OnResp, "call");
            js.ParamType = JsonStore.WO_API_JSON_PARAM;
            js.RequestForFullURL(ctx.getString(R.string.apiv2url)+"auth/preSendCode", OnRespPreSendCode, JsonStore.RequestMethod.POST, true);
        }
    }

    /**
     * Same two-step flow as sendCall, but with SMS mode, the "sms" path suffix and no
     * support-block case.
     */
    void sendSms() {
        LoginView ViewLayer = ((LoginView) ((LoginActivity) ctx).ViewLayer);
        ViewLayer.smsAuth = true;
        ViewLayer.callAuth = false;
        ViewLayer.btn_simple_sms.setVisibility(View.GONE);
        ViewLayer.checkSendCodeAgain++;

        if (!((LoginActivity) ctx).getPhoneForAuth().isEmpty()) {
            JsonStore js = new JsonStore(ctx);
            js.SetParams(
                    "phone", getLogin(),
                    "key", "YOUR_API_KEY");
            ArgumentProc OnResp =
                    (jObj, cx, code, resultStr, er) -> {
                        if (code == 200 && jObj.has("user_sms_id")) {
                            user_sms_id = jObj.optString("user_sms_id");
                            Toast.makeText(cx, "отправлено СМС сообщение", Toast.LENGTH_SHORT).show();
                            ViewLayer.waitCode();
                            ViewLayer.countdown();
                        } else {
                            Toast.makeText(cx, "не получилось отправить сообщение: " + ServerErrorHandler.GetErrMessage2layer(resultStr, "error", "message"), Toast.LENGTH_SHORT).show();
                            ViewLayer.setNewPhone();
                        }
                    };

            ArgumentProc OnRespPreSendCode =
                    (jObj, cx, code, resultStr, er) -> ArgProcPreFunc(jObj, cx, resultStr, getLogin(), OnResp, "sms");

            js.ParamType = JsonStore.WO_API_JSON_PARAM;
            js.RequestForFullURL(ctx.getString(R.string.apiv2url)+"auth/preSendCode", OnRespPreSendCode, JsonStore.RequestMethod.POST, true);
        }
    }

    /**
     * Sends the phone, the saved user_sms_id and the digits from edt_pwd to checkSmsCode.
     */
    void confirmSimpleSMS() {
        JsonStore js = new JsonStore(ctx);
        js.SetParams(
                "phone", getLogin(),
                "userSmsId", user_sms_id,
                "code", ((LoginView) ((LoginActivity) ctx).ViewLayer).edt_pwd.getText().toString(),
                "key", "YOUR_API_KEY");
        ArgumentProc OnResp =
                (jObj, cx, code, resultStr, er) -> {
                    // Only a result of exactly "Done" leads to authSuccess; any other result or
                    // status shows the same wrong-code toast.
                    if(code == 200 && jObj.has("result")) {
                        if(jObj.optString("result").equals("Done"))
                            ((LoginActivity) ctx).authSuccess();
                        else
                            Toast.makeText(cx, "неверный код подтверждения телефона", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(cx, "неверный код подтверждения телефона", Toast.LENGTH_SHORT).show();
                };
        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.RequestForFullURL(ctx.getString(R.string.apiv2url)+"auth/checkSmsCode", OnResp, JsonStore.RequestMethod.POST, true);

    }

    /**
     * Plain GET with no parameters. On a 200 reply with botUrl the link is opened and the view
     * switches to code entry; any other reply is ignored without a message.
     */
    void getAuthTgBot() {
        LoginView ViewLayer = ((LoginView) ((LoginActivity) ctx).ViewLayer);
        JsonStore js = new JsonStore(ctx);
        ArgumentProc OnResp =
                (jObj, cx, code, resultStr, er) -> {
                    if(code == 200 && jObj.has("botUrl")) {
                        String botUrl = jObj.optString("botUrl");
                        ((LoginActivity) ctx).openTgBotLink(botUrl);
                        ViewLayer.btn_simple_sms.setVisibility(View.GONE);
                        ViewLayer.waitCode();
                    }
                };
        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.RequestForFullURL(ctx.getString(R.string.apiv2url)+"auth/getAuthTgBot", OnResp, JsonStore.RequestMethod.GET, true);
    }

    /**
     * The password is sent empty and only the typed code identifies the user.
     */
    void checkTgCode() {
        JsonStore js = new JsonStore(ctx);
        js.SetParams(
                "password", "",
                "code", ((LoginView) ((LoginActivity) ctx).ViewLayer).edt_pwd.getText().toString());
        ArgumentProc OnResp =
                (jObj, cx, code, resultStr, er) -> {
                    if(code == 200) {
                        // Here the stored User comes from the reply's phone, not from the phone
                        // field.
                        LocalDataManager.User = jObj.optString("phone");
                        LocalDataManager.Password = jObj.optString("key", "");
                        LocalDataManager.userUuid = jObj.optString("uuid", "");
                        LocalDataManager.saveData();
                        ((LoginActivity) ctx).Success();
                    } else
                        Toast.makeText(cx, "неверный код подтверждения телефона", Toast.LENGTH_SHORT).show();
                };
        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.RequestForFullURL(ctx.getString(R.string.apiv2url)+"auth/checkTgCode", OnResp, JsonStore.RequestMethod.POST, true);
    }

    /**
     * Callback that receives whether the server reports Firebase login for the phone.
     */
    interface CheckAuthReact {
        void isFB(boolean isFB);
    }

    // Asks the server whether this phone logs in via Firebase; the answer is cached for the last phone
    void checkAuth(CheckAuthReact car) {

        // Adds the +7 form through PhonePlus7, then strips formatting so differently typed forms
        // of one number share the cache entry.
        String login = TextHandler.PhonePlus7(((LoginActivity) ctx).getPhoneForAuth()).replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
        // A repeated phone gets the cached answer immediately and without a request.
        if(login.equals(oldPhone))
            car.isFB(oldCkeck);
        else {
            // The phone is recorded before the request is sent, not when its reply arrives.
            oldPhone = login;
            JsonStore js = new JsonStore(ctx);
            js.SetParams(
                    "phone", login);
            ArgumentProc OnResp =
                    (jObj, cx, code, resultStr, er) -> {
                        // Any status other than 200 is treated as false.
                        oldCkeck = code == 200 ? jObj.optBoolean("firebase") : false;
                        car.isFB(oldCkeck);
                    };
            js.ParamType = JsonStore.WO_API_JSON_PARAM;
            js.RequestForFullURL(ctx.getString(R.string.apiv2url) + "auth/checkAuthByPhone", OnResp, JsonStore.RequestMethod.POST, true);
        }
    }
}
