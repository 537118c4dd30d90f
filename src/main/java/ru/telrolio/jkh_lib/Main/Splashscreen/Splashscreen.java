/*
 * Runs the launch screen: it opens the local database, loads stored login data, applies night mode
 * and requests the app config, then either opens a login or PIN activity or goes straight to
 * start. start shows the saved name and greeting, checks the store for an update, and then fetches
 * the user profile through SplashscreenData, whose callback calls setName and startMain. startMain
 * opens the main activity with the launch intent's extras, deep-link values and a first-login
 * flag, and finishes this one. Both login paths report back through request code 7 in
 * onActivityResult.
 */
package ru.telrolio.jkh_lib.Main.Splashscreen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Parsers.SqlLiteParser;
import ru.telrolio.core_lib.Store.GlobalParameter;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.R;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.NightModeHelper;

import static com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE;
import static com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE;

public class Splashscreen extends ActivitySubjectArea {

    /**
     * KeyType under which the per-version update prompt counters are kept in the KeyValue store.
     */
    private static final String NEW_VER_CH = "chNewVer";

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Read only by setExtras, which adds isNew=true to the main activity intent while this stays
     * true.
     */
    protected boolean setIsNew = true;
    /**
     * Set to true after the full login screen is launched; startMain then keeps it through
     * isFirstTimeLogin or forces it true when no account id is stored.
     */
    protected boolean FirstTimeLogin = false;

    @Override
    protected void setViewLayer() {
        ViewLayer = new SplashscreenView(this);
    }

    @Override
    protected void setIODataLayer() {
        IODataLayer = new SplashscreenData(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        analitics();
        ((SplashscreenView) ViewLayer).setBackgound();
        // The database helper is assigned ahead of LocalDataManager and the store reads later in
        // the launch flow.
        GlobalParameter.LocalDBHelper = new SqlLiteParser(this);
        new LocalDataManager(this);
        // Empty hook for subclasses, called after local data is loaded and before the theme is
        // applied.
        customDataManagment();
        changeTheme();
        ((SplashscreenData) IODataLayer).getConfigInfo();
        // Stored credentials need both a non-empty userUuid and a non-empty password; otherwise
        // the full login activity is shown.
        if (LocalDataManager.userUuid != null && !LocalDataManager.userUuid.equals("") &&
                LocalDataManager.Password != null && !LocalDataManager.Password.equals("")) {
            // PIN entry is skipped when it is not required, when the stored PIN is missing or not
            // exactly 5 characters, or when the activity is recreated from saved state.
            if (!LocalDataManager.requirePIN || LocalDataManager.Pin == null
                    || LocalDataManager.Pin.length() != 5 || savedInstanceState != null) {
                tryStart();
            } else {
                try {
                    // Login and PIN screens share request code 7, so onActivityResult treats both
                    // results the same way.
                    startActivityForResult(new Intent(this, Class.forName(getString(R.string.mod_login_pin))), 7);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                startActivityForResult(new Intent(this, Class.forName(getString(R.string.mod_login))), 7);
                // Runs only if the login class was found, marking this session as a first login
                // for startMain.
                FirstTimeLogin = true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    protected void changeTheme() {
        NightModeHelper.setNightMode(this);

    }

    protected void tryStart() {
        start();
    }

    protected void start() {

        setName();
        ((SplashscreenView) ViewLayer).greeting();
        checkUpdates();

    }

    /**
     * Every branch leads to getUser_2, including a failed lookup; in the prompt case it is reached
     * through the NeedNewVersionSoft click listener.
     */
    protected void checkUpdates() {
        AppUpdateManager appUpdateManager =
                AppUpdateManagerFactory.create(this);


        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE)) {

                // Example: the first time version code 120 is seen the count becomes 1 and the
                // prompt shows; on the next launch it is 2 and the profile loads directly.
                if (checkVerCount(appUpdateInfo.availableVersionCode()) <= 1) {
                    NeedNewVersionSoft((dialog, which) -> {
                        getUser_2();
                    });
                } else {
                    getUser_2();
                }
            } else {
                getUser_2();
            }

        });
        appUpdateInfoTask.addOnFailureListener(e -> getUser_2());
    }

    // Increments and stores how many times the given available version has been seen
    protected int checkVerCount(int upVer) {
        String sin[] = new String[]{Integer.toString(upVer), NEW_VER_CH};
        KeyValue val = ((KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", sin));

        // A missing or mismatched record becomes a fresh counter for this version with Value 0.
        if (val == null || val.KeyType == null || !val.KeyType.equals(NEW_VER_CH)) {
            val = new KeyValue(Integer.toString(upVer), "0", NEW_VER_CH);
        }
        int checks = 0;
        // An unparsable stored Value is treated as 0, so the count restarts at 1.
        try {
            checks = Integer.parseInt(val.Value);
        } catch (Exception e) {
        }
        checks++;
        val.Value = Integer.toString(checks);
        sin = new String[]{val.Name, NEW_VER_CH};
        // The record is written back under the same Name and KeyType, so each available version
        // code keeps its own count.
        StoreBase.SetObject(KeyValue.class, val, " Name = ? and KeyType = ? ", sin);
        return checks;
    }

    protected void getUser_2() {
        ((SplashscreenData) IODataLayer).getUser();
    }

    /**
     * With no cached User or no FIO the view gets an empty name and keeps the plain greeting.
     */
    void setName() {
        String sin[] = new String[]{LocalDataManager.userUuid};
        User user = ((User) StoreBase.GetObject(User.class, "userUuid=?", sin));
        if (user == null) {
            ((SplashscreenView) ViewLayer).setName("");
        } else {
            String fio = "";
            if (user.FIO != null) {
                fio = user.FIO;
            }
            ((SplashscreenView) ViewLayer).setName(fio);
        }
    }

    @Override
    protected boolean RestartIfNoData() {
        return false;
    }

    protected void customDataManagment() {
    }

    /**
     * Opens the main activity and finishes this one; finish runs even when the class name cannot
     * be resolved.
     */
    protected void startMain() {
        try {
            // With a stored account id the flag comes from isFirstTimeLogin; without one the main
            // activity is always told this is a first login.
            if (LocalDataManager.accountId != null && !LocalDataManager.accountId.equals("")) {
                FirstTimeLogin = isFirstTimeLogin(LocalDataManager.accountId);
            } else {
                FirstTimeLogin = true;
            }
            Intent i = new Intent(this, Class.forName(getString(R.string.activ_main)));
            // Extras are copied before FirstTimeLogin is added, so that flag overrides any same
            // key from the launch intent.
            setExtras(i);
            if (FirstTimeLogin) {
                i.putExtra("FirstTimeLogin", "1");
            }

            startActivity(i);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        finish();

    }

    /**
     * Copies the launch intent's extras and, for a URI containing the deeplink text, adds the last
     * path segment as activity and each query parameter as a string extra. Example: a matching
     * link ending in /pay?id=5 adds activity=pay and id=5.
     */
    protected void setExtras(Intent i) {
        Uri data = getIntent().getData();
        Bundle extras = getIntent().getExtras();
        // setFlags replaces any flags on the intent with no-animation only.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (setIsNew) {
            i.putExtra("isNew", true);
        }
        if (extras != null) {
            i.putExtras(extras);
        }
        if (data != null) {
            if (data.toString().contains(getText(R.string.deeplink))) {
                i.putExtra("activity", data.getLastPathSegment());
                // Query values are added after the copied extras, so they replace same-named keys.
                for (String key : data.getQueryParameterNames()) {
                    i.putExtra(key, data.getQueryParameter(key));
                }
            }
        }
    }

    /**
     * Logs a qr_code_install event when the pending dynamic link's last path segment is install;
     * any exception, including a link with no path segment, is ignored.
     */
    private void analitics() {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            if (pendingDynamicLinkData != null) {
                                try {
                                    Uri data = pendingDynamicLinkData.getLink();
                                    if (data != null) {
                                        if (data.toString().contains(getText(R.string.deeplink))) {
                                            if (data.getLastPathSegment().equals("install")) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("os_project", "Android " + getPackageName());
                                                mFirebaseAnalytics.logEvent("qr_code_install", bundle);
                                            }
                                        }

                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
        } catch (Exception e) {

        }

    }

    /**
     * Code 7 is the login or PIN result: success continues with start, and any other result closes
     * the splash screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 7: {
                if (resultCode == RESULT_OK) {
                    start();
                } else {
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Returns the current flag regardless of the account id; overriding it changes the value
     * startMain sends.
     */
    public boolean isFirstTimeLogin(String osAccount) {
        return FirstTimeLogin;
    }
}
