/*
 * Main screen for a user's accounts. It loads the user's accounts from the local store, picks a
 * current account and persists its id, and binds that account and its newest charge period to the
 * view layer. Server requests go through the MainData layer, whose callbacks (accountGeted,
 * periodGeted, otherInfoUpdated, notifsUpd) rebind the view. Feature modules are resolved by
 * reflection from class names in string resources and shown as bottom fragments, dialogs or
 * activities. Push-notification extras and results from child activities, told apart by request
 * code, are routed to those same modules.
 */
package ru.telrolio.jkh_lib.Main.Main;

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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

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
import ru.telrolio.jkh_lib.R;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.InitializeSberPay;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.RequestPermissionHelper;

public class MainActivity extends ActivitySubjectArea implements AccsDlgListener, ChargeDlgListener, PayFragListener, GooglePayReadyListener, MainActivityListener {
    /**
     * Filled from the local store only while empty, so repeated LoadDataLocal calls do not add
     * duplicate entries.
     */
    ArrayList<Account> Accounts = new ArrayList<Account>();
    /**
     * Stays null when the user has no stored accounts; Binding and LoadDataLocal tolerate that,
     * but isClose does not.
     */
    public Account CurAcc;
    InnerDialog AccDlg;
    ChPeriod CurPeriod;
    /**
     * The first addAccRequest call opens the login module with request code 10; every later call
     * shows the view's own prompt instead.
     */
    boolean mbAsk = false;
    /**
     * Id of the account for which accountsGeted last ran its full load; the empty string means it
     * has not run yet.
     */
    String CurAccId = "";
    /**
     * Makes sure the push extras of the launching intent are handled once, on the first full load,
     * not on every account switch.
     */
    boolean pushAlreadyShow = false;

    Fragment mod_sync_acc;
    Fragment mod_news;
    Fragment mod_notifications;
    Fragment mod_registers;
    /**
     * Class-name string of the bottom fragment currently shown, or null when none is open;
     * setFragment compares against it to avoid rebuilding the same fragment.
     */
    public String activBottomFragmentStr = null;
    Fragment frag_main_actions;
    Fragment frag_main_bottom;
    Fragment frag_company_phones;
    Fragment frag_check_epd;
    /**
     * Raised after the request-code-12 result, when other account info is requested again for the
     * current account.
     */
    protected boolean needUpdSetActionFragments = false;

    @Override
    protected void setViewLayer() {
        ViewLayer = new MainView(this);
    }

    @Override
    protected void setIODataLayer() {
        IODataLayer = new MainData(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the view layer and the findViewById calls below can
        // reach their views.
        setContentView(R.layout.main);
        ((MainView) ViewLayer).setActionTop();
        ((MainView) ViewLayer).setActionScroll();
        // The bottom tab strip is attached before any data loads, so its buttons can be
        // highlighted by later setFragment calls.
        setBottomFragment();
        LoadData();
        ((MainData) IODataLayer).sendToken();
        SwipeRefreshLayout OnSwipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        OnSwipe.setOnRefreshListener(new RefreshSwipeListener(this, OnSwipe));

        // Only the presence of this extra matters; any value, even empty, opens the PIN prompt.
        if (getIntent().getStringExtra("FirstTimeLogin") != null){
            showDialogRegPIN();
        }

        //Запрос разрешения на уведомления для Android 13 и выше
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 on, notifications need a runtime permission, so it is requested
            // here.
            RequestPermissionHelper requestPermissionHelper = new RequestPermissionHelper(this);
            requestPermissionHelper.requestNotificationPermission();
        }

        try {
            // The payment module is loaded by class name; if it is absent from the build or its
            // init throws, the exception is only logged and the screen opens anyway.
            InitializeSberPay initializeSberPay = (InitializeSberPay) Class.forName("ru.telrolio.mod_pay.InitializeSberPayImpl").newInstance();
            initializeSberPay.init(this);
        } catch (Exception e) {
            Log.e("MainActivity", "onCreate: ", e);
        }
    }

    @Override
    public Boolean LoadDataLocal() {
        // Accounts are read only when the list is empty; a repeat call reuses the list already in
        // memory.
        if (Accounts.isEmpty()) {
            String[] pars = {LocalDataManager.User};
            // Only accounts stored for the current LocalDataManager.User are read.
            ArrayList<IdentityObject> stores = StoreBase.GetObjectList(Account.class, " user=? ", pars);
            if (!stores.isEmpty()) {
                for (IdentityObject store : stores) {
                    Accounts.add((Account) store);
                }
            }
        }
        setCurAcc();
        if (CurAcc != null) {
            String[] p = new String[1];
            p[0] = CurAcc.accountId;
            // The query sorts by periodId descending, so the period wanted here is the account's
            // latest one.
            CurPeriod = (ChPeriod) StoreBase.GetObject(ChPeriod.class, " accountId = ? order by periodId desc ", p);
        }
        // Binding runs even with no current account, so the view receives null account and period
        // values.
        Binding();
        return true;
    }

    public void updateSaldo() {
        ((MainView) ViewLayer).setAccount(CurAcc);
    }

    /**
     * Later rules win: first account, then the saved accountId, then an "account_id" intent extra.
     * Example: accounts A, B, C, saved id B, extra C gives C. With an empty list, CurAcc keeps its
     * earlier value.
     */
    void setCurAcc() {
        if (!Accounts.isEmpty()) {
            CurAcc = Accounts.get(0);
        }
        if (LocalDataManager.accountId != null) {
            for (Account acc : Accounts) {
                if (acc != null && acc.accountId != null && acc.accountId.equals(LocalDataManager.accountId)) {
                    CurAcc = acc;
                    break;
                }
            }
        }
        if (this.getIntent().hasExtra("account_id")){
            for (Account acc : Accounts) {
                if (acc != null && acc.accountId != null && acc.accountId.equals(this.getIntent().getStringExtra("account_id"))) {
                    CurAcc = acc;
                    break;
                }
            }
        }
        // Persists the chosen account's id and company so later sessions and DisableIntfsHandler
        // checks use it.
        setCurAcc(CurAcc);
    }

    void setCurAcc(Account acc) {
        if (acc != null) {
            LocalDataManager.accountId = acc.accountId;
            LocalDataManager.CompanyID = acc.CompanyID;
            // A null account leaves the stored ids unchanged.
            LocalDataManager.saveData();
        }
    }

    void checkCurAcc(Account acc) {
        // Re-persists only when the given account equals the current one; for any other account
        // this does nothing.
        if (acc != null && acc.equals(CurAcc)) {
            setCurAcc(acc);
        }
    }

    protected void isClose(Account acc){
        // Needs CurAcc to be non-null. The dialog cannot be cancelled, so the user is sent to the
        // account picker.
        if (!CurAcc.active && CurAcc.accountId.equals(acc.accountId)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Лицевой счет закрыт. Выберите другой");
            builder.setPositiveButton("Выбрать", (dialog, id) -> onAccsClick(null));
            builder.setCancelable(false);
            builder.show();
        }
    }

    @Override
    public Boolean LoadDataServ() {
        ((MainData) IODataLayer).getAccounts(((MainView) ViewLayer).getAccsLoad());
        accountsGeted();
        return true;
    }

    @Override
    protected void Binding() {
        ((MainView) ViewLayer).setAccount(CurAcc);
        ((MainView) ViewLayer).setCharge(CurPeriod, CurAcc);
    }

    void addAccRequest() {
        if (mbAsk) {
            ((MainView) ViewLayer).addAccRequest();
        } else {
            mbAsk = true;
            try {
                // Request code 10 is answered in onActivityResult by reloading the accounts from
                // the server.
                Intent it = new Intent(this, Class.forName(this.getString(R.string.mod_login_reg)));
                it.putExtra("AddAccUser", "1");
                startActivityForResult(it, 10);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    void accountsGeted() {
        // Runs the full load only for a new account, on the first call or during a swipe refresh.
        // Example: CurAccId "" and account "42" loads; a second call for "42" without a swipe does
        // nothing.
        if (CurAcc != null && CurAcc.accountId != null &&
                (!CurAcc.accountId.equals(CurAccId) || CurAccId.equals("") || IsOnSwipe)) {
            // The id is recorded before the requests go out, so a repeat call for the same account
            // is skipped.
            CurAccId = CurAcc.accountId;
            ((MainData) IODataLayer).getAccInfo(CurAcc, ((MainView) ViewLayer).getAccLoad());
            getCharge(CurAcc);
            // The current account is skipped by reference, since its info was already requested
            // above with a progress loader.
            getAllAccInfo(CurAcc);
            getAllAccOtherInfo();
            setActionFragments();
            getNotif();
            // Push extras of the launching intent are handled only after the notifications module
            // exists, because getNotif created it just above.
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
     * The other accounts are refreshed with a null loader, so no progress indicator is shown for
     * them.
     */
    void getAllAccInfo(Account skip) {
        for (Account acc : Accounts) {
            if (acc != skip) {
                ((MainData) IODataLayer).getAccInfo(acc, null);
            }
        }
    }

    void getAllAccOtherInfo() {
        for (Account acc : Accounts) {
            ((MainData) IODataLayer).getAccOtherInfo(acc);
        }
    }

    void accountGeted(Account obj) {
        // Compares references, so only a result for the exact current account object rebinds the
        // view.
        if (obj == CurAcc) {
            Binding();
        }
    }

    public void periodGeted(ChPeriod obj) {
        // A received period means charges exist, so the view flag is set before rebinding.
        CurPeriod = obj;
        ((MainView) ViewLayer).isChargesNotEmpty = true;
        Binding();
    }

    public void isChargesNotEmpty(boolean result) {
        ((MainView) ViewLayer).isChargesNotEmpty = result;
        Binding();
    }

    void getCharge(Account acc) {
        ((MainData) IODataLayer).getCharge(acc, ((MainView) ViewLayer).getChargeLoad());
    }

    public void onTransactionsClick(View view) {
        // Opens transactions for all accounts, because no accountId extra is added.
        onTransactionsClick(view, null);
    }

    void onTransactionsClick(View view, Account acc) {
        try {
            Intent it = new Intent(this, Class.forName(this.getString(R.string.mod_transactions)));
            if (acc != null) {
                it.putExtra("accountId", acc.accountId);
            }
            // Request code 8: the result may carry a "period" to open charges or a "need_pay" flag
            // to open payment, as onActivityResult handles.
            startActivityForResult(it, 8);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void onChargesClick(View view) {
        openCharge(null, null);
    }

    @Override
    public void openCharge(String period, String accountId){
        try {
            // A new charge fragment is created on each call; empty or null arguments are left out,
            // so it falls back to its own defaults.
            Fragment dateDlg = (Fragment) Class.forName(this.getString(R.string.mod_charge)).newInstance();
            Bundle args = new Bundle();
            if (period != null && !period.equals("")) {
                args.putString("period", period);
            }
            if (accountId != null && !accountId.equals("")) {
                args.putString("accountId", accountId);
            }
            dateDlg.setArguments(args);
            new BottomDialog(dateDlg).show(getSupportFragmentManager(), "ChargeDlg");
        } catch (IllegalAccessException | ClassNotFoundException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPayChargeClick(String period, String accountId) {
        // The period is dropped here; only the account id reaches the payment fragment.
        onPayClick(null, accountId);
    }

    public void onPayClick(View view) {
        // Opens the payment module with no arguments; setFragment may refuse it if the interface
        // is disabled.
        setFragment(this.getString(R.string.mod_pay));
    }
    /**
     * An empty account id is treated like null and gives a null Bundle.
     */
    void onPayClick(View view, String accountId) {
        Bundle args = null;
        if (accountId != null && !accountId.equals("")) {
            args = new Bundle();
            args.putString("accountId", accountId);
        }
        setFragment(this.getString(R.string.mod_pay), args);
    }

    public void onAccsClick(View view) {
        try {
            Fragment list = (Fragment) Class.forName(this.getString(R.string.mod_accs_list)).newInstance();
            // Kept in AccDlg so AccsDlgSelect can dismiss it after a choice.
            AccDlg = new InnerDialog(list, toPixels(30));
            AccDlg.show(getSupportFragmentManager(), "AccDlg");
        } catch (IllegalAccessException | ClassNotFoundException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void AccsDlgSelect(Account sel) {
        // The picker may also have been opened another way, so the dialog reference is checked
        // before dismissal.
        if (AccDlg != null){
            AccDlg.dismiss();
        }
        // Clearing and then restoring the bottom fragment rebuilds it for the new account, since
        // setFragment skips a name equal to the current one.
        String saveFrag = activBottomFragmentStr;
        setFragment(null);
        setFragment(saveFrag);
        LocalDataManager.accountId = sel.accountId;
        LocalDataManager.CompanyID = CurAcc.CompanyID;
        // Removing the extra stops setCurAcc from switching back to the account the activity was
        // launched with.
        getIntent().removeExtra("account_id");
        // LoadDataLocal now picks the selected account from the saved id, and accountsGeted sees a
        // new id and reloads everything.
        LoadDataLocal();
        accountsGeted();
    }

    protected void setActionFragments() {
        LinearLayout lay = (LinearLayout) findViewById(R.id.lay_actions);
        // The subclass hook runs before the built-in action fragments are set.
        setCustomActionFragments(lay);
        // Each call gets the fragment returned last time and stores the result, so the view layer
        // receives the existing instance again.
        mod_sync_acc = ((MainView) ViewLayer).setActionFragment(lay, this.getString(R.string.mod_sync_acc), mod_sync_acc);
        mod_news = ((MainView) ViewLayer).setActionFragment(lay, this.getString(R.string.mod_news_lent), mod_news);
        mod_registers = ((MainView) ViewLayer).setActionFragment(lay, this.getString(R.string.mod_registers_lent), mod_registers);
        frag_main_actions = ((MainView) ViewLayer).setActionFragment(lay, this.getString(R.string.frag_main_actions), frag_main_actions);
        frag_company_phones = ((MainView) ViewLayer).setActionFragment(lay, this.getString(R.string.company_phones), frag_company_phones);
    }

    /**
     * Empty by default; subclasses add their own action fragments to the layout here.
     */
    protected void setCustomActionFragments(LinearLayout lay) {

    }

    protected Fragment setActionFragment(LinearLayout lay, String activ, Fragment frag) {
        return ((MainView) ViewLayer).setActionFragment(lay, activ, frag);
    }

    void setBottomFragment() {
        LinearLayout lay = findViewById(R.id.lay_bottom_tab);
        this.frag_main_bottom = ((MainView) ViewLayer).setActionFragment(lay, this.getString(R.string.frag_main_bottom), this.frag_main_bottom);
        // The highlight waits 100 ms so the freshly added bottom fragment has time to settle
        // before activButton is called.
        DelayHandler.Delay(new Runnable() {
            @Override
            public void run() {
                activBottomFragment();
            }
        }, 100);
    }

    void activBottomFragment(){
        Fragment fragment = this.frag_main_bottom;
        // Nothing is highlighted unless the bottom fragment is a MainBottomFragment.
        if (fragment != null && fragment instanceof MainBottomFragment){
            MainBottomFragment bottFrag = (MainBottomFragment) fragment;
            bottFrag.activButton(this.activBottomFragmentStr);
        }
    }

    public void setFragment(String str) {
        setFragment(str, null);
    }

    public void setFragment(String str, Bundle args){
        // A null result means the section is allowed; an empty string means it is disabled with
        // the default message shown.
        String disabledText = DisableIntfsHandler.isDisabled(LocalDataManager.accountId, str);
        if (disabledText != null){
            Toast disableMsg = Toast.makeText(this, (disabledText.equals("") ? "Доступ в данный раздел закрыт" : disabledText), Toast.LENGTH_LONG);
            disableMsg.show();
            return;
        }
        // A null name always reaches the view, which clears the bottom area; a name equal to the
        // current one is not rebuilt.
        if (str == null || !str.equals(activBottomFragmentStr)) {
            ((MainView) ViewLayer).refreshActionBar();
            ((MainView) ViewLayer).setBottomFragment(str, args);
        }
        // When the bottom area closes, the registers action fragment is set again on the actions
        // layout.
        if (str == null) {
            LinearLayout lay = (LinearLayout) findViewById(R.id.lay_actions);
            mod_registers = ((MainView) ViewLayer).setActionFragment(lay, this.getString(R.string.mod_registers_lent), mod_registers);
        }
        // The new name is stored even when nothing was rebuilt, and the tab highlight follows it.
        activBottomFragmentStr = str;
        activBottomFragment();
    }

    public void getNotif() {
        try {
            // Created once and reused, so its state survives between notification requests.
            if (mod_notifications == null) {
                mod_notifications = (Fragment) Class.forName(this.getString(R.string.mod_notifications)).newInstance();
            }

            if (mod_notifications instanceof NotificationListener) {
                ((NotificationListener) mod_notifications).requestNotif(this);
            }
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    void openNotif() {
        // Expects getNotif to have created the fragment first.
        new BottomDialog(mod_notifications).show(getSupportFragmentManager(), "NotifDlg");
    }

    public NotificationListener getNotifFragment(){
        // Returns null when the module does not implement NotificationListener.
        if (mod_notifications instanceof NotificationListener) {
            return (NotificationListener) mod_notifications;
        }
        return null;
    }

    public void notifsUpd() {
        if (mod_notifications instanceof NotificationListener) {
            ((MainView) ViewLayer).refreshBell(((NotificationListener) mod_notifications).newNotifCount());
            Fragment frag = this.frag_main_bottom;
            if (frag != null && frag instanceof MainBottomFragment){
                MainBottomFragment bottFrag = (MainBottomFragment) frag;
                bottFrag.setDots(((NotificationListener) mod_notifications).newCountByTypes());
            }
        }
    }

    @Override
    public void openUserInerface() {
        try {
            Intent it = new Intent(this, Class.forName(this.getString(R.string.mod_user)));
            startActivity(it);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openPush(Intent args) {
        // A new push notification is marked read before anything is opened.
        if (args.hasExtra("notifId") && args.hasExtra("isNew") && args.getBooleanExtra("isNew", false)) {
            if (mod_notifications instanceof NotificationListener) {
                ((NotificationListener) mod_notifications).sendNotifRead(this, args.getStringExtra("notifId"));
            }
        }

        if (args.hasExtra("activity") && args.getStringExtra("activity") != null){
            try {
                Intent it = null;
                String param = args.getStringExtra("activity");
                // The "push_open_" resource for the param gives "kind@target". Example:
                // "activity@<class>" starts that class with all extras, and
                // "bottom_fragment@<name>" opens that bottom fragment. A value without "@" ends in
                // the catch below.
                String activity = ResHandler.getString(this, "push_open_" + param);
                if (activity.split("@")[0].equals("activity")) {
                    it = new Intent(this, Class.forName(activity.split("@")[1]));
                    if (args.getExtras() != null) {
                        it.putExtras(args.getExtras());
                    }
                }
                if (activity.split("@")[0].equals("bottom_fragment")) {
                    String fragment_param = activity.split("@")[1];
                    setFragment(fragment_param, args.getExtras());
                }

                // Some params override the resource: "url" opens the external link, "charges"
                // opens the charges dialog, and "orders" with service_uuid opens the service
                // module.
                if (param.equals("url") && args.hasExtra("external_url")) {
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setData(Uri.parse(args.getStringExtra("external_url")));
                } else if (param.equals("charges")) {
                    it = null;
                    openCharge(null, null);

                } else if (param.equals("orders") && args.hasExtra("service_uuid")) {
                    it = null;
                    setFragment(this.getString(R.string.mod_service), args.getExtras());
                }

                if (it != null) {
                    startActivity(it);
                }

                // If the notifications module is shown inside a dialog, that dialog is closed once
                // the target has opened.
                if (mod_notifications != null && mod_notifications.getParentFragment() instanceof DialogFragment) {
                    ((DialogFragment) mod_notifications.getParentFragment()).dismiss();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (args.hasExtra("service_counter")){
            setFragment(this.getString(R.string.mod_service), args.getExtras());
        } else {
            // Without routing extras, title and body are shown in a plain dialog; with neither
            // extra, nothing is shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (args.hasExtra("title") || args.hasExtra("body")) {
                builder.setTitle(args.getStringExtra("title"));
                builder.setMessage(args.getStringExtra("body"));
                builder.setCancelable(true);
                builder.show();
            }
        }
    }

    @Override
    public void closeFragment(Fragment frag) {
        // The given fragment is ignored; the bottom area is simply cleared.
        setFragment(null);
    }

    @Override
    public void openTransactions(Account obj){
        onTransactionsClick(null, obj);
    }

    @Override
    public void PayReady(){
        // The ready signal goes only to a bottom fragment that implements PayFragProcessing.
        Fragment fragment = ((MainView) ViewLayer).getBottomFrag();
        if (fragment instanceof PayFragProcessing){
            PayFragProcessing PayFragment = (PayFragProcessing) fragment;
            PayFragment.gpReady();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK: {
                // Back goes first to the open bottom fragment; if it does not handle it, the
                // bottom area closes, and the event is consumed either way.
                Fragment fragment = ((MainView) ViewLayer).getBottomFrag();
                if (fragment != null){
                    boolean result = false;
                    if (fragment instanceof BackBtnProcessing){
                        BackBtnProcessing frag = (BackBtnProcessing) fragment;
                        result = frag.onBackClick();
                    }
                    if (!result){
                        setFragment(null);
                    }
                    return true;
                }else{
                    // With no bottom fragment open, back keeps its default behavior.
                    return super.onKeyUp(keyCode, event);
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches below can run for one result, opening the charges dialog and then the
        // payment fragment.
        if (requestCode == 8) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("period")) {
                openCharge(data.getStringExtra("period"), data.getStringExtra("accountId"));
            }
            if (resultCode == RESULT_OK && data != null && data.hasExtra("need_pay")) {
                onPayChargeClick(data.getStringExtra("pay_period"), data.getStringExtra("pay_accountId"));
            }
        }else if (requestCode == 2){
            // Request codes 2 and 6 return payment results, which are handed to the open payment
            // fragment if there is one.
            Fragment fragment = ((MainView) ViewLayer).getBottomFrag();
            if (fragment instanceof PayFragProcessing){
                PayFragProcessing PayFragment = (PayFragProcessing) fragment;
                PayFragment.webPay(resultCode, data);
            }
        }else if (requestCode == 6) {
            Fragment fragment = ((MainView) ViewLayer).getBottomFrag();
            if (fragment instanceof PayFragProcessing){
                PayFragProcessing PayFragment = (PayFragProcessing) fragment;
                PayFragment.gpPay(resultCode, data);
            }
        } else if (requestCode == 9) {
            // Request code 9 repeats the phone-activation hook.
            phoneActivated();
        } else if (requestCode == 10) {
            // Request code 10 follows the add-account flow and reloads the accounts from the
            // server.
            LoadDataServ();
        } else if (requestCode == 12) {
            ((MainView) ViewLayer).dismissConfirmPhoneDlg();
            // Request code 12 closes the confirmation dialog and requests other info for the
            // current account again.
            needUpdSetActionFragments = true;
            ((MainData) IODataLayer).getAccOtherInfo(CurAcc);
        } else if (requestCode == 13 && data != null && data.hasExtra("phone")) { //Вызов телефона
            // Request code 13 carries a phone number to dial.
            callPhone(data.getStringExtra("phone"));
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            try {
                // Request code 5 with success opens the ordered module.
                Intent it = new Intent(this, Class.forName(this.getString(R.string.mod_ordered)));
                startActivity(it);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 11) {
            ((MainView) ViewLayer).setAccountTop(CurAcc);
        }
    }

    private void showDialogRegPIN(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Установка PIN");
        builder.setMessage("Назначить ПИН?");
        builder.setPositiveButton("Да", (dialog, id) -> {
            try {
                // The PIN module is created by reflection from its resource class name only when
                // the user agrees.
                DialogFragment UserPinDlg = (DialogFragment) Class.forName(this.getString( R.string.mod_user_pin)).newInstance();
                UserPinDlg.show(this.getSupportFragmentManager(), "PinDlg");
            } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        });
        builder.setNegativeButton("Нет", null);
        builder.setCancelable(true);
        builder.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // Exceptions from the counter are swallowed so a restart can never fail because of it.
            count_Rate_Us(1);
        } catch (Exception e) {

        }
        // A news module that implements StartStopParentListener is told about restarts and, in
        // onStop, about stops.
        if (mod_news instanceof StartStopParentListener) {
            StartStopParentListener lis = (StartStopParentListener) mod_news;
            lis.onParentRestart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mod_news instanceof StartStopParentListener) {
            StartStopParentListener lis = (StartStopParentListener) mod_news;
            lis.onParentStop();
        }
    }

    void getBackground(){
        ((MainData) IODataLayer).getBackground();
    }

    void getDisabledInterfaces(){
        ((MainData) IODataLayer).getDisabledInterfaces();
    }

    public void otherInfoUpdated(){
        ((MainView) ViewLayer).setActionFragment(null, null, frag_main_actions);
        checkEPD();
    }

    protected void checkEPD(){
        LinearLayout lay = (LinearLayout) findViewById(R.id.lay_actions);
        // The fragment is stored so the next call passes the existing instance back to the view.
        frag_check_epd = setActionFragment(lay, this.getString(R.string.frag_check_epd), frag_check_epd);
    }

    /**
     * Empty hook, called at the end of each full account load; subclasses may override it.
     */
    protected void sendAnalytic(){

    }

    /**
     * Empty hook, called on each full account load and on the request-code-9 result.
     */
    protected void phoneActivated(){

    }
}
