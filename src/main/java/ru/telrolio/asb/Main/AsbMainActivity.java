/*
 * Main screen of the app: it keeps the user's accounts, picks the current one and fills the screen
 * with module fragments and activities whose class names come from string resources. LoadDataLocal
 * reads stored accounts, selects CurAcc and binds it to AsbMainView. LoadDataServ and account
 * switches go through accountsGeted, which requests per-account data from AsbMainData only when
 * the current account id changed or a swipe refresh is running. Bottom-module navigation goes
 * through setFragment, which checks DisableIntfsHandler first; back key and closeFragment return
 * to the null (main) state. Results of started activities are routed by request code in
 * onActivityResult.
 */
package ru.telrolio.asb.Main;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telrolio.mod_asb_area.area.AreaViewModel;

import java.util.ArrayList;

import dagger.hilt.android.AndroidEntryPoint;
import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Handlers.DelayHandler;
import ru.telrolio.core_lib.Handlers.DisableIntfsHandler;
import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.Listners.GooglePayReadyListener;
import ru.telrolio.core_lib.Listners.RefreshSwipeListener;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.SingleView.BottomDialog;
import ru.telrolio.core_lib.SingleView.InnerDialog;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Listeners.AccsDlgListener;
import ru.telrolio.jkh_lib.Listeners.BackBtnProcessing;
import ru.telrolio.jkh_lib.Listeners.ChargeDlgListener;
import ru.telrolio.jkh_lib.Listeners.MainActivityListener;
import ru.telrolio.jkh_lib.Listeners.NotificationListener;
import ru.telrolio.jkh_lib.Listeners.PayFragListener;
import ru.telrolio.jkh_lib.Listeners.PayFragProcessing;
import ru.telrolio.jkh_lib.Listeners.StartStopParentListener;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.ChPeriod;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.InitializeSberPay;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.RequestPermissionHelper;

@AndroidEntryPoint(ActivitySubjectArea.class)
public class AsbMainActivity extends Hilt_AsbMainActivity implements AccsDlgListener, ChargeDlgListener, PayFragListener, GooglePayReadyListener, MainActivityListener {

    /**
     * Accounts of the stored user, filled once from StoreBase in LoadDataLocal and walked by
     * setCurAcc, getAllAccInfo and getAllAccOtherInfo.
     */
    ArrayList<Account> Accounts = new ArrayList();
    /**
     * False until the first addAccRequest; that call starts the login/registration module and
     * later calls go to the view instead.
     */
    boolean mbAsk = false;


    @Override
    protected void setViewLayer() {
        ViewLayer = new AsbMainView(this);
    }

    @Override
    protected void setIODataLayer() {
        IODataLayer = new AsbMainData(this);
    }


    @Override
    public Boolean LoadDataLocal() {
        // Binds the stored user to the "user=?" placeholder of the query below.
        String selectParams[] = {LocalDataManager.User};
        // Read only while the list is empty: later calls (an account switch) reuse the accounts in
        // memory instead of appending the stored ones again.
        if (Accounts.isEmpty()) {
            ArrayList<IdentityObject> list = StoreBase.GetObjectList(Account.class, " user=? ", selectParams);
            for (IdentityObject obj : list) {
                Accounts.add((Account) obj);
            }
        }
        // The account list must be in place before choosing CurAcc, and the choice before Binding
        // pushes it to the view.
        setCurAcc();
        Binding();

        return true;
    }

    /**
     * Picks the current account, with later sources winning: first stored account, then the saved
     * accountId, then the "account_id" intent extra (only until the first load has run). With no
     * accounts, CurAcc keeps its previous value.
     */
    void setCurAcc() {
        // Default choice; with an empty list CurAcc is left as it was.
        if (!Accounts.isEmpty()) {
            CurAcc = Accounts.get(0);
        }

        // A saved accountId overrides the default only if some account matches it; otherwise the
        // first account stays.
        if (LocalDataManager.accountId != null) {
            for (Account account : Accounts) {
                if (account != null && account.accountId != null && account.accountId.equals(LocalDataManager.accountId)) {
                    CurAcc = account;
                    break;
                }
            }
        }
        // CurAccId is empty only until accountsGeted first records an account, so the launch extra
        // cannot undo a later manual switch. Example: after switching to account B, CurAccId is B
        // and an "account_id" extra naming A is ignored.
        if (CurAccId.equals("") && getIntent().hasExtra("account_id")) {
            for (Account account : Accounts) {
                if (account != null && account.accountId != null && account.accountId.equals(getIntent().getStringExtra("account_id"))) {
                    CurAcc = account;
                    break;
                }
            }
        }
        // Persists the result; a null CurAcc saves nothing.
        setCurAcc(CurAcc);
    }

    /**
     * Copies the account's id and company into LocalDataManager's static fields and saves them;
     * null input leaves them unchanged.
     */
    void setCurAcc(Account account) {
        if (account != null) {
            LocalDataManager.accountId = account.accountId;
            LocalDataManager.CompanyID = account.CompanyID;

            LocalDataManager.saveData();
        }
    }
    /**
     * Re-persists, and hands on to the area, only when the given account equals the current one.
     */
    void checkCurAcc(Account account) {
        if (account != null && account.equals(CurAcc)) {
            setCurAcc(account);
            areaViewModel.changeAccount();
        }
    }

    /**
     * Acts only when the current account is inactive and has the given account's id; the dialog
     * cannot be dismissed without pressing its button, which reopens the account list.
     */
    protected void isClose(Account account) {
        if (!CurAcc.active && CurAcc.accountId.equals(account.accountId)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Лицевой счет закрыт. Выберите другой");
            builder.setPositiveButton("Выбрать", (dialogInterface, i) -> {
                onAccsClick(null);
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    @Override
    public Boolean LoadDataServ() {

        ((AsbMainData) IODataLayer).getAccounts(((AsbMainView) ViewLayer).getAccsLoad());

        // Runs the refresh chain for whatever CurAcc is at this point.
        accountsGeted();

        return true;
    }
    @Override
    protected void Binding() {
        ((AsbMainView) ViewLayer).setAccount(CurAcc);
    }

    /**
     * The request code 10 used here makes onActivityResult call LoadDataServ when the
     * login/registration module returns.
     */
    void addAccRequest() {
        if (mbAsk) {
            ((AsbMainView) ViewLayer).addAccRequest();
        } else {
            mbAsk = true;
            Intent intent;
            try {
                intent = new Intent(this, Class.forName(getString(R.string.mod_login_reg)));
                intent.putExtra("AddAccUser", "1");
                startActivityForResult(intent, 10);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Id of the account for which full data was last requested; empty until the first request.
     * accountsGeted compares against it to skip repeats, and setCurAcc uses its emptiness to gate
     * the intent extra.
     */
    String CurAccId = "";

    void accountsGeted() {
        // Runs when the current id differs from the last one, nothing was requested yet, or a
        // swipe refresh is in progress. Example: CurAccId "A", CurAcc "A", no swipe, so nothing is
        // requested; after a switch to "B" the whole chain runs.
        if (CurAcc != null && CurAcc.accountId != null && (!CurAcc.accountId.equals(CurAccId) || CurAccId.equals("") || IsOnSwipe)) {
            CurAccId = CurAcc.accountId;
            ((AsbMainData) IODataLayer).getAccInfo(CurAcc, ((AsbMainView) ViewLayer).getAccLoad());
            ((AsbMainData) IODataLayer).getCharge(CurAcc, null);
            getAllAccInfo(CurAcc);
            getAllAccOtherInfo();
            setActionFragments();
            getNotif();

            // The launch intent's push is opened at most once per activity instance, however often
            // accounts are refreshed.
            if (!pushAlreadyShow) {
                pushAlreadyShow = true;
                openPush(getIntent());
            }
            phoneActivated();
            getBackground();
            getDisabledInterfaces();
            sendAnalytic();
        }
    }

    /**
     * Skips the given account by reference because it was already requested with the view's
     * loading indicator.
     */
    void getAllAccInfo(Account account) {
        for (Account item : Accounts) {
            if (item != account) {
                ((AsbMainData) IODataLayer).getAccInfo(item, null);
            }
        }
    }

    void getAllAccOtherInfo() {
        for (Account item : Accounts) {
            ((AsbMainData) IODataLayer).getAccOtherInfo(item);
        }
    }

    /**
     * Only a reply for the current account object (reference comparison) rebinds the view.
     */
    void accountGeted(Account account) {
        if (account == CurAcc) {
            Binding();
        }
    }

    /**
     * Stores the period, marks charges as present on the view and rebinds.
     */
    public void periodGeted(ChPeriod period) {
        CurPeriod = period;
        ((AsbMainView) ViewLayer).isChargesNotEmpty = true;
        Binding();
    }

    /**
     * Each field receives what setActionFragment returns for its previous value, so the same
     * fields carry over between refreshes. setCustomActionFragments runs first and is empty here.
     */
    protected void setActionFragments() {
        LinearLayout lay = findViewById(R.id.lay_actions);
        setCustomActionFragments(lay);
        mod_sync_acc = ((AsbMainView) ViewLayer).setActionFragment(lay, getString(R.string.mod_sync_acc), mod_sync_acc);
        mod_news = ((AsbMainView) ViewLayer).setActionFragment(lay, getString(R.string.mod_news_lent), mod_news);
        mod_registers = ((AsbMainView) ViewLayer).setActionFragment(lay, getString(R.string.mod_registers_lent), mod_registers);
        frag_main_actions = ((AsbMainView) ViewLayer).setActionFragment(lay, getString(R.string.frag_main_actions), frag_main_actions);
        frag_company_phones = ((AsbMainView) ViewLayer).setActionFragment(lay, getString(R.string.company_phones), frag_company_phones);
    }
    /**
     * Empty hook for subclasses to add their own fragments to lay_actions before the standard
     * ones.
     */
    protected void setCustomActionFragments(LinearLayout lay) {

    }
    protected Fragment setActionFragment(LinearLayout lay, String modName, Fragment currentFrag) {
        return ((AsbMainView) ViewLayer).setActionFragment(lay, modName, currentFrag);
    }
    /**
     * Empty hook; called after account refresh and when request code 9 returns.
     */
    protected void phoneActivated() {
    }

    protected void sendAnalytic() {
    }

    /**
     * The notifications module is created once from its resource class name, then asked to request
     * notifications with this activity as listener. Reflection failures are only printed.
     */
    @Override
    public void getNotif() {
        try {
            if (mod_notifications == null)
                mod_notifications = (Fragment) Class.forName(getString(R.string.mod_notifications)).newInstance();
            if (mod_notifications instanceof NotificationListener) {
                ((NotificationListener) mod_notifications).requestNotif(this);
            }
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the same notifications fragment instance that getNotif created inside a bottom dialog.
     */
    void openNotif() {
        new BottomDialog(mod_notifications).show(getSupportFragmentManager(), "NotifDlg");

    }

    @Override
    public NotificationListener getNotifFragment() {
        if (mod_notifications instanceof NotificationListener)
            return (NotificationListener) mod_notifications;
        else return null;
    }


    /**
     * Updates the bell count, and the bottom tab dots when the bottom fragment is an
     * AsbBottomFragment; nothing happens unless the module implements NotificationListener.
     */
    @Override
    public void notifsUpd() {
        if (mod_notifications instanceof NotificationListener) {
            ((AsbMainView) ViewLayer).refreshBell(((NotificationListener) mod_notifications).newNotifCount());
            if (frag_main_bottom != null && frag_main_bottom instanceof AsbBottomFragment) {
                ((AsbBottomFragment) frag_main_bottom).setDots(((NotificationListener) mod_notifications).newCountByTypes());
            }
        }
    }

    public void onPayClick(View view) {
        // One company id opens the first portal address; every other case, including a null
        // account or company, opens the second.
        if (CurAcc != null && CurAcc.CompanyID != null && CurAcc.CompanyID.equals("98")) {
            onUrlClick("https://pay-portal.example/login");
        } else {
            onUrlClick("https://service-portal.example/cabinet/login");
        }
    }

    /**
     * An empty or null accId passes no bundle; going through setFragment keeps the
     * disabled-interface check.
     */
    void onPayClick(View view, String accId) {
        Bundle b = null;
        if (accId != null && !accId.equals("")) {
            b = new Bundle();
            b.putString("accountId", accId);
        }
        setFragment(getString(R.string.mod_pay), b);
    }


    /**
     * Kept so AccsDlgSelect can dismiss the account list once a choice is made.
     */
    InnerDialog AccDlg;

    public void onAccsClick(View view) {
        Fragment frag = null;
        try {
            frag = (Fragment) Class.forName(getString(R.string.mod_accs_list)).newInstance();
            AccDlg = new InnerDialog(frag, toPixels(30.0F));
            AccDlg.show(getSupportFragmentManager(), "AccDlg");

        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the chosen id is stored, LoadDataLocal reuses the in-memory list and
     * setCurAcc picks that id, accountsGeted refetches because the id differs from CurAccId, then
     * the area view model is told.
     */
    @Override
    public void AccsDlgSelect(Account account) {
        if (AccDlg != null) {
            AccDlg.dismiss();
        }
        LocalDataManager.accountId = account.accountId;
        LocalDataManager.CompanyID = CurAcc.CompanyID;
        LoadDataLocal();
        accountsGeted();
        areaViewModel.changeAccount();
    }

    @Override
    public void setFragment(String modsCaseFragName) {
        setFragment(modsCaseFragName, null);
    }

    /**
     * DisableIntfsHandler result: null means allowed; an empty string shows a generic
     * access-closed message; any other text is shown as is. Example: "" gives the generic toast
     * and no navigation.
     */
    public void setFragment(String modsCaseFragName, Bundle bundle) {
        String isDisabledTxt = DisableIntfsHandler.isDisabled(LocalDataManager.accountId, modsCaseFragName);
        if (isDisabledTxt != null && !isDisabledTxt.equals("")) {
            Toast.makeText(this, isDisabledTxt, Toast.LENGTH_LONG).show();
        } else if (isDisabledTxt != null && isDisabledTxt.equals("")) {
            Toast.makeText(this, "Доступ в данный раздел закрыт", Toast.LENGTH_LONG).show();
        } else {
            // A named module already on screen is not rebuilt; null (main screen) always refreshes
            // the action bar and bottom area.
            if (modsCaseFragName == null || !modsCaseFragName.equals(activBottomFragmentStr)) {
                ((AsbMainView) ViewLayer).refreshActionBar();
                ((AsbMainView) ViewLayer).setBottomFragment(modsCaseFragName, bundle);
            }
            // Returning to the main screen re-places the registers feed in lay_actions.
            if (modsCaseFragName == null) {
                LinearLayout lay = findViewById(R.id.lay_actions);
                mod_registers = ((AsbMainView) ViewLayer).setActionFragment(lay, getString(R.string.mod_registers_lent), mod_registers);
            }
            // Remembered name drives the tab highlight; null marks the main screen.
            activBottomFragmentStr = modsCaseFragName;
            activBottomFragment();
        }
    }

    @Override
    public void openUserInerface() {
        Intent intent = null;
        try {
            intent = new Intent(this, Class.forName(getString(R.string.mod_user)));
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set in onCreate after LoadData; used on account switches and in checkCurAcc.
     */
    AreaViewModel areaViewModel;

    @Override
    public void openTransactions(Account account) {
        onTransactionsClick(null, account);
    }


    /**
     * Set to true when request code 12 returns, just before other account info is requested again.
     */
    protected boolean needUpdSetActionFragments = false;


    public void onTransactionsClick(View view) {
        onTransactionsClick(view, null);
    }

    /**
     * Started with request code 8; an account adds its id as the "accountId" extra.
     */
    void onTransactionsClick(View view, Account acc) {
        try {
            Intent it = new Intent(this, Class.forName(getString(R.string.mod_transactions)));
            if (acc != null) {
                it.putExtra("accountId", acc.accountId);
            }
            startActivityForResult(it, 8);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The charges module in a bottom dialog; empty values pass no "period" or "accountId".
     */
    @Override
    public void openCharge(String period, String accountId) {
        try {
            Fragment chargeDlg = (Fragment) Class.forName(getString(R.string.mod_charge)).newInstance();
            Bundle args = new Bundle();
            if (period != null && !period.equals("")) {
                args.putString("period", period);
            }
            if (accountId != null && !accountId.equals("")) {
                args.putString("accountId", accountId);
            }
            chargeDlg.setArguments(args);
            new BottomDialog(chargeDlg).show(getSupportFragmentManager(), "ChargeDlg");
        } catch (IllegalAccessException | ClassNotFoundException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPayChargeClick(String period, String accountId) {
        onPayClick(null, accountId);
    }



    /**
     * A new notification is marked read only when it has an id and "isNew" is true. An "activity"
     * extra is looked up as resource "push_open_<activity>": kind "activity" starts the named
     * class with all extras, kind "bottom_fragment" opens that module via setFragment.
     */
    @Override
    public void openPush(Intent intent) {

        if (intent.hasExtra("notifId") && intent.hasExtra("isNew") && intent.getBooleanExtra("isNew", false)) {
            if (mod_notifications instanceof NotificationListener) {
                ((NotificationListener) mod_notifications).sendNotifRead(this, intent.getStringExtra("notifId"));
            }
        }

        if (intent.hasExtra("activity") && intent.getStringExtra("activity") != null) {
            try {
                String activity = intent.getStringExtra("activity");
                // resource value has the form "<kind>@<target>"
                String act_bnd = ResHandler.getString(this, "push_open_" + activity);

                Intent newActivity = null;
                if (act_bnd.split("@")[0].equals("activity")) {
                    newActivity = new Intent(this, Class.forName(act_bnd.split("@")[1]));
                    if (intent.getExtras() != null) {
                        newActivity.putExtras(intent.getExtras());
                    }
                }

                if (act_bnd.split("@")[0].equals("bottom_fragment")) {
                    setFragment(act_bnd.split("@")[1], intent.getExtras());
                }

                // These special cases run after the resource mapping: "url" with external_url
                // replaces any pending start with a view intent, and "orders" with service_uuid
                // opens the service module and cancels a pending start.
                if (activity.equals("url") && intent.hasExtra("external_url")) {
                    newActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("external_url")));
                } else if (activity.equals("orders") && intent.hasExtra("service_uuid")) {
                    setFragment(getString(R.string.mod_service), intent.getExtras());
                    newActivity = null;
                }

                if (newActivity != null) {
                    startActivity(newActivity);
                }
                // Closes the notifications dialog if the module sits inside one. Any exception
                // here, such as a missing resource or class, is only printed.
                if (mod_notifications != null && mod_notifications.getParentFragment() instanceof DialogFragment) {
                    ((DialogFragment) mod_notifications.getParentFragment()).dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (intent.hasExtra("service_counter")) {
            setFragment(getString(R.string.mod_service), intent.getExtras());
        } else {
            // Without "activity" or "service_counter", a title or body is shown as a plain dialog;
            // with neither, nothing is shown.
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            if (intent.hasExtra("title") || intent.hasExtra("body")) {
                dlg.setTitle(intent.getStringExtra("title"));
                dlg.setMessage(intent.getStringExtra("body"));
                dlg.setCancelable(true);
                dlg.show();
            }
        }
    }


    @Override
    public void closeFragment(Fragment fragment) {
        // The fragment argument is ignored; any close returns to the main screen.
        setFragment(null);
    }

    /**
     * Places the bottom tab fragment in lay_bottom_tab, then highlights the active tab after a 100
     * ms delay rather than immediately.
     */
    void setBottomFragment() {
        LinearLayout lay = findViewById(R.id.lay_bottom_tab);
        frag_main_bottom = ((AsbMainView) ViewLayer).setActionFragment(lay, getString(R.string.frag_main_bottom), frag_main_bottom);

        DelayHandler.Delay(new Runnable() {
            @Override
            public void run() {
                activBottomFragment();
            }
        }, 100);
    }

    void activBottomFragment() {
        if (frag_main_bottom != null && frag_main_bottom instanceof AsbBottomFragment) {
            ((AsbBottomFragment) frag_main_bottom).activButton(activBottomFragmentStr);
        }
    }

    /**
     * Forwards Google Pay readiness to the shown bottom fragment only if it handles payments.
     */
    @Override
    public void PayReady() {
        Fragment curFrag = ((AsbMainView) ViewLayer).getBottomFrag();
        if (curFrag instanceof PayFragProcessing) {
            ((PayFragProcessing) curFrag).gpReady();
        }
    }

    /**
     * With a bottom module shown, it may consume Back through onBackClick; otherwise the screen
     * returns to main, and the event is consumed either way. With no module, default handling
     * applies.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == event.KEYCODE_BACK) {
            Fragment fragment = ((AsbMainView) ViewLayer).getBottomFrag();
            if (fragment != null) {
                if (!(fragment instanceof BackBtnProcessing && ((BackBtnProcessing) fragment).onBackClick())) {
                    setFragment(null);
                }
                return true;
            }

            return super.onKeyUp(keyCode, event);
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Request codes: 2 and 6 forward web and Google Pay results to the pay fragment; 9 reruns
     * phoneActivated; 10 reloads accounts; 12 closes the phone confirmation and refetches other
     * info; 13 calls the returned phone; 5 with OK opens the ordered module; 11 refreshes the
     * account header.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("need_pay")) {
                }
            }
        } else if (requestCode == 2) {
            Fragment bottomFrag = ((AsbMainView) ViewLayer).getBottomFrag();
            if (bottomFrag != null && bottomFrag instanceof PayFragProcessing) {
                ((PayFragProcessing) bottomFrag).webPay(resultCode, data);
            }
        } else if (requestCode == 6) {
            Fragment bottomFrag = ((AsbMainView) ViewLayer).getBottomFrag();
            if (bottomFrag != null && bottomFrag instanceof PayFragProcessing) {
                ((PayFragProcessing) bottomFrag).gpPay(resultCode, data);
            }
        } else if (requestCode == 9) {
            phoneActivated();
        } else if (requestCode == 10) {
            LoadDataServ();
        } else if (requestCode == 12) {
            ((AsbMainView) ViewLayer).dismissConfirmPhoneDlg();
            needUpdSetActionFragments = true;
            ((AsbMainData) IODataLayer).getAccOtherInfo(CurAcc);
        } else if (requestCode == 13 && data != null && data.hasExtra("phone")) {
            callPhone(data.getStringExtra("phone"));
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            try {
                Intent i = new Intent(this, Class.forName(getString(R.string.mod_ordered)));
                startActivity(i);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 11) {
            ((AsbMainView) ViewLayer).setAccountTop(CurAcc);
        }
    }

    /**
     * Offered when the launch intent carries "FirstTimeLogin"; "yes" opens the PIN module, loaded
     * by class name, as a dialog.
     */
    private void showDialogRegPIN() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Установка PIN");
        builder.setMessage("Назначить ПИН?");

        builder.setPositiveButton("Да", (dialog, which) -> {
            try {
                DialogFragment dlg = (DialogFragment) Class.forName(getString(R.string.mod_user_pin)).newInstance();
                dlg.show(getSupportFragmentManager(), "PinDlg");
            } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        });
        builder.setNegativeButton("Нет", null);
        builder.setCancelable(true);
        builder.show();
    }


    /**
     * The news module is told of stop and restart only if it implements StartStopParentListener.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mod_news instanceof StartStopParentListener) {
            ((StartStopParentListener) mod_news).onParentStop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // Any exception from the rate counter is ignored so restart handling continues.
            count_Rate_Us(1);
        } catch (Exception exp) {
        }
        if (mod_news instanceof StartStopParentListener) {
            ((StartStopParentListener) mod_news).onParentRestart();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Light mode is forced both app-wide and for this activity before super.onCreate, so the
        // activity is created with the day theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);

        // The layout must be set before the view layer and setBottomFragment look up views.
        setContentView(R.layout.main);

        ((AsbMainView) ViewLayer).setActionTop();
        ((AsbMainView) ViewLayer).setActionScroll();
        setBottomFragment();

        LoadData();

        // Obtained after LoadData. AccsDlgSelect and checkCurAcc (on account/info's reply) rely on it being set.
        areaViewModel = new ViewModelProvider(this).get(AreaViewModel.class);

        ((AsbMainData) IODataLayer).sendToken();
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe);
        swipeRefreshLayout.setOnRefreshListener(new RefreshSwipeListener(this, swipeRefreshLayout));

        // Only a non-null "FirstTimeLogin" extra triggers the PIN offer.
        if (getIntent().getStringExtra("FirstTimeLogin") != null) {
            showDialogRegPIN();
        }

        // The runtime notification permission exists from Android 13 (Tiramisu), so it is
        // requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RequestPermissionHelper requestPermissionHelper = new RequestPermissionHelper(this);
            requestPermissionHelper.requestNotificationPermission();
        }

        // The pay module is loaded by class name, as on the library's main screen.
        try {
            ((InitializeSberPay) Class.forName("ru.telrolio.mod_pay.InitializeSberPayImpl").newInstance()).init(this);
        } catch (Exception e) {
            Log.e("AsbMainActivity", "onCreate: ", e);
        }
    }

    void getBackground() {
        ((AsbMainData) IODataLayer).getBackground();
    }

    void getDisabledInterfaces() {
        ((AsbMainData) IODataLayer).getDisabledInterfaces();
    }

    /**
     * Refreshes the actions fragment in place (null layout and name), then re-places the EPD check
     * fragment.
     */
    public void otherInfoUpdated() {
        ((AsbMainView) ViewLayer).setActionFragment(null, null, frag_main_actions);
        checkEPD();
    }

    protected void checkEPD() {
        frag_check_epd = setActionFragment(findViewById(R.id.lay_actions), getString(R.string.frag_check_epd), frag_check_epd);
    }

    public void orderFeedback(String unumber, OrderFeedbackDialog dialog) {
        ((AsbMainData) IODataLayer).orderFeedback(unumber, dialog);
    }

    /**
     * Name of the bottom module on screen; null means the main screen.
     */
    public String activBottomFragmentStr = null;
    ChPeriod CurPeriod;
    /**
     * Current account; null until an account has been loaded.
     */
    protected Account CurAcc;
    /**
     * Guards the once-only openPush in accountsGeted.
     */
    boolean pushAlreadyShow = false;

    Fragment frag_main_bottom, mod_sync_acc, mod_registers;
    Fragment mod_news, mod_notifications;
    Fragment frag_company_phones;
    Fragment frag_main_actions;
    Fragment frag_check_epd;
}
