package ru.telrolio.mod_login;

import android.os.Bundle;

import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_fb_auth.AuthFbHandler;
import ru.telrolio.mod_fb_auth.AuthFbListener;

/**
 * Sign-in by phone, started for result by the splash. "Enter" on the phone step asks the server
 * whether this phone signs in through Firebase; otherwise, and when Firebase fails, a code comes by
 * call (later by SMS through btn_simple_sms) or from the Telegram bot. A confirmed code signs in
 * with LoginData.Login, which ends in Success and RESULT_OK.
 */
public class LoginActivity extends ActivitySubjectArea implements AuthFbListener {

    boolean firstRepeat = true;
    /**
     * Set while a Firebase code is awaited: Enter then signs in with it instead of checkSmsCode.
     */
    boolean fbAuth = false;
    AuthFbHandler authFb;

    @Override
    protected void setViewLayer() {
        ViewLayer = new LoginView(this);
    }

    @Override
    protected void setIODataLayer() {
        IODataLayer = new LoginData(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        authFb = new AuthFbHandler(this);
        Binding();
    }

    @Override
    protected void Binding() {
        LoginView view = (LoginView) ViewLayer;
        view.Binding();
        findViewById(R.id.btn_enter).setOnClickListener(v -> onEnterClick());
        findViewById(R.id.btn_back).setOnClickListener(v -> {
            fbAuth = false;
            view.back();
        });
        view.btn_simple_sms.setOnClickListener(v -> ((LoginData) IODataLayer).sendSms());
        findViewById(R.id.btn_tg).setOnClickListener(v -> ((LoginData) IODataLayer).getAuthTgBot());
        findViewById(R.id.btn_support).setOnClickListener(v -> onUrlClick("mailto:" + LocalDataManager.sup_mail));
        findViewById(R.id.btn_polit).setOnClickListener(v -> onUrlClick(getString(R.string.politics)));
    }

    void onEnterClick() {
        LoginView view = (LoginView) ViewLayer;
        if (!view.sendPhone) {
            if (fbAuth)
                authFb.signInWithPhoneAuthCredential(PhoneAuthProvider.getCredential(authFb._verificationId, view.edt_pwd.getText().toString()));
            else
                confirmSimpleSMS();
            return;
        }
        ((LoginData) IODataLayer).checkAuth(isFB -> {
            if (isFB) {
                view.loadStart();
                String phone = TextHandler.PhonePlus7(getPhoneForAuth()).replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, this, authFb.mCallbacks);
            } else
                sendCall();
        });
    }

    @Override
    public String getPhoneForAuth() {
        return ((LoginView) ViewLayer).edt_login.getText().toString();
    }

    public void Success() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void authSuccess() {
        ((LoginData) IODataLayer).Login();
    }

    void supportShow(boolean need) {
        ((LoginView) ViewLayer).supportShow(need);
    }

    /**
     * Opens the bot, which gives the code; the four-digit watcher then sends it to checkTgCode.
     */
    void openTgBotLink(String botUrl) {
        ((LoginView) ViewLayer).telegram = true;
        onUrlClick(botUrl);
    }

    void confirmTelegram() {
        ((LoginData) IODataLayer).checkTgCode();
    }

    void confirmSimpleSMS() {
        if (!fbAuth)
            ((LoginData) IODataLayer).confirmSimpleSMS();
    }

    @Override
    public void setNewPhone() {
        fbAuth = false;
        ((LoginView) ViewLayer).setNewPhone();
    }

    @Override
    public void waitFbCode() {
        fbAuth = true;
        ((LoginView) ViewLayer).waitCode();
    }

    @Override
    public void sendCall() {
        fbAuth = false;
        ((LoginData) IODataLayer).sendCall();
    }

    @Override
    public void loadFinish() {
        ((LoginView) ViewLayer).loadFinish();
    }
}
