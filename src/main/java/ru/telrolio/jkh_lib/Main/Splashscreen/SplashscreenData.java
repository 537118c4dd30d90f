/*
 * Sends the two server requests of the launch screen through JsonStore, one for the app config and
 * one for the user profile. The profile callback caches the user locally, refreshes the displayed
 * name and, whatever the outcome, hands off to Splashscreen.startMain.
 */
package ru.telrolio.jkh_lib.Main.Splashscreen;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.R;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

public class SplashscreenData extends BaseIODataLayer {

    SplashscreenData(ActivitySubjectArea activityContext) {
        super(activityContext);
    }

    /**
     * On a response object, builds a User from its fields plus the stored uuid and password and
     * saves it keyed by userUuid; on failure, status 426 triggers NeedNewVersion and other errors
     * show a toast.
     */
    void getUser() {
        JsonStore store = new JsonStore(ctx);
        ArgumentProc argumentProc = (obj, erroString, stCode, MessageText, logoPic) -> {
            if (obj != null) {
                User user = new User();
                user.userId = obj.optString("id", "");
                user.userUuid = LocalDataManager.userUuid;
                user.userKey = LocalDataManager.Password;
                user.userLogin = obj.optString("login", "");
                // FIO is filled from firstName, which setName later shows in the greeting.
                user.FIO = obj.optString("firstName", "");
                user.Phone = obj.optString("phone", "");
                user.Email = obj.optString("email", "");
                user.secretQuestionsId = obj.optString("secretQuestionsId", "");
                user.secretAnswer = obj.optString("secretAnswer", "");
                user.phoneActivated = obj.optString("phoneActivated", "");
                // jsonParams keeps only sendEpd when the response has it; otherwise it is stored
                // as {}.
                JSONObject jsonObject = new JSONObject();
                try {
                    if (obj.has("sendEpd"))
                        jsonObject.put("sendEpd", obj.optString("sendEpd"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                user.jsonParams = jsonObject.toString();
                String sin[] = new String[]{LocalDataManager.userUuid};
                StoreBase.SetObject(User.class, user, "userUuid=?", sin);
                ((Splashscreen) ctx).setName();
            } else {
                if (stCode == 426) {
                    ctx.NeedNewVersion();
                } else {
                    Toast.makeText(erroString, ServerErrorHandler.GetErrMessage(MessageText, "error"), Toast.LENGTH_LONG).show();
                }

            }
            ((Splashscreen) ctx).startMain();
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "user/data", argumentProc, JsonStore.RequestMethod.POST, "none", true);
    }

    /**
     * Updates sup_mail only when the response holds a non-null, non-empty value, but saves the
     * config for any response object; a failed request changes nothing.
     */
    void getConfigInfo() {
        JsonStore store = new JsonStore(ctx);
        ArgumentProc argumentProc = (obj, erroString, stCode, MessageText, logoPic) -> {
            if (obj != null) {
                if (obj.has("sup_mail") && !obj.isNull("sup_mail")) {
                    if (!obj.optString("sup_mail").equals("")) {
                        LocalDataManager.sup_mail = obj.optString("sup_mail");
                    }
                }
                LocalDataManager.configSave();
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "user/app_config", argumentProc, JsonStore.RequestMethod.POST, "none", true);
    }
}
