package ru.telrolio.mod_user;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

/**
 * The user's profile: name, phone, e-mail, bill delivery, intercom and the settings dialogs. The
 * view and the server calls live in UserView and UserIOData; this activity holds the stored user
 * and passes the view's actions on to the server layer.
 */
public class UserActivity extends ActivitySubjectArea {

    public User CurUser;

    @Override
    protected void setViewLayer() {
        ViewLayer = new UserView(this);
    }

    @Override
    protected void setIODataLayer() {
        IODataLayer = new UserIOData(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user);
        ViewLayer.setBackBtn(true);
        ViewLayer.SetTitle("Данные пользователя");

        // Bound before the server calls, so their replies find the settings the view loads.
        LoadDataLocal();
        Binding();
        LoadDataServ();

        // Opened from the main screen (request 9) to confirm the stored phone: its button pops up.
        if ("1".equals(getIntent().getStringExtra("confirmPhone")))
            ((UserView) ViewLayer).confirmPhone();
    }

    @Override
    public Boolean LoadDataLocal() {
        CurUser = (User) StoreBase.GetObject(User.class, "userUuid=?", new String[]{LocalDataManager.userUuid});
        return true;
    }

    @Override
    public Boolean LoadDataServ() {
        ((UserIOData) IODataLayer).getPapEPD();
        ((UserIOData) IODataLayer).getDomofon();
        return true;
    }

    @Override
    public void Binding() {
        ((UserView) ViewLayer).Binding();
    }

    public void saveName() {
        ((UserIOData) IODataLayer).saveName();
    }

    // Asks for a code and starts the 90-second wait before it may be asked for again.
    public void savePhone() {
        ((UserIOData) IODataLayer).savePhone();
        ((UserView) ViewLayer).countdown();
    }

    public void confirmPhone() {
        ((UserIOData) IODataLayer).confirmPhone();
    }

    public void saveMail() {
        ((UserIOData) IODataLayer).saveMail();
    }

    public void confirmMail() {
        ((UserIOData) IODataLayer).confirmMail();
    }

    public void chPapEpd(boolean status) {
        ((UserIOData) IODataLayer).chPapEpd(status);
    }

    // Called once the server has switched the e-mail bill: kept as "sendEpd" in the user's
    // jsonParams, where the splash stores it from user/data.
    public void chUserMailEpd(boolean status) {
        try {
            JSONObject params = new JSONObject(CurUser.jsonParams != null ? CurUser.jsonParams : "{}");
            params.put("sendEpd", Boolean.toString(status));
            CurUser.jsonParams = params.toString();
            StoreBase.SetObject(User.class, CurUser, "userUuid=?", new String[]{LocalDataManager.userUuid});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
