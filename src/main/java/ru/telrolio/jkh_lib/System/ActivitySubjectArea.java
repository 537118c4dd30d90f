/*
 * Base activity for the subject-area screens. On create it sends the app back to its launcher
 * activity when local data is not ready; otherwise it closes itself if this screen is disabled for
 * the current account. setContentView then builds the data and view layers and the action bar, and
 * logs an openActivity statistic, so subclasses must call it before they use ViewLayer or
 * IODataLayer. The class also adds the user UUID and a session hash to outgoing HTTP parameters,
 * counts down toward a rate-the-app prompt, places phone calls and posts usage actions to the
 * statistics endpoint.
 */
package ru.telrolio.jkh_lib.System;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Handlers.DisableIntfsHandler;
import ru.telrolio.core_lib.Listners.DisableIntfsListener;
import ru.telrolio.core_lib.Listners.HasSatatAction;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.GlobalParameter;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.core_lib.ViewModel.ActivityBase;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.R;

public class ActivitySubjectArea extends ActivityBase implements DisableIntfsListener, HasSatatAction {
    /**
     * Both layers stay null until setContentView runs.
     */
    public BaseViewLayer ViewLayer;
    public BaseIODataLayer IODataLayer;
    /**
     * Request codes for activity results; each constant has a distinct value from 7 to 14, so
     * results can be told apart.
     */
    public static final int ADD_ACC_2_USER_CODE=10;
    public static final int ACC_ACTIVITY_CODE=11;
    public static final int UPD_FRAGMENTS_CODE=12;
    public static final int REFS_ACTIVITY_CODE=13;
    public static final int AUTO_PASS_ACTIVITY_CODE=14;
    protected static final int LOGIN_ACTIVITY_CODE=7;
    protected static final int TRANSACT_ACTIVITY_CODE=8;
    public static final int USER_ACTIVITY_CODE=9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkDisabled runs only when no restart was started, so a screen that RestartIfNoData is
        // already tearing down does not also show the disabled notice.
        if (!RestartIfNoData()){checkDisabled();}
    }
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The layers are built here, not in onCreate, because BaseIODataLayer reads the first
        // child of the content view, which exists only after super.setContentView.
        setIODataLayer();
        setViewLayer();
        // This call comes after setViewLayer because it goes through ViewLayer and does nothing
        // while ViewLayer is null.
        setCustomActionBar();
        // Passing this as signatureCls lets a screen listed in getIntfs be logged under its short
        // name instead of openActivity.
        sendStatAction(null, this, "openActivity", getLocalClassName());
    }

    /**
     * Hook for subclasses to install a specialised data layer; setContentView calls it.
     */
    protected void setIODataLayer(){
        IODataLayer=new BaseIODataLayer(this);
    }
    protected void setViewLayer(){
        ViewLayer=new BaseViewLayer(this);
    }
    /**
     * Returns true, and relaunches the launcher activity with the whole task cleared, when this
     * activity is not the launcher and local data is unusable: LocalDataManager is not opened,
     * LocalDBHelper is null, or the account did not load correctly. The launcher activity itself
     * is exempt, so it never restarts into itself.
     */
    protected boolean RestartIfNoData(){
        Intent rstActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName());
        String rstActClassName=rstActivity.getComponent().getClassName();

        boolean res=!getLocalClassName().equals(rstActClassName)&&
                (!LocalDataManager.isOpened()||
                        GlobalParameter.LocalDBHelper == null||
                        !LocalDataManager.isAccLoadedCorrect()) ;

        if (res) {
            // finishAffinity closes every activity in this task before the launcher starts, so
            // Back cannot return to a screen that has no data.
            finishAffinity();
            startActivity(rstActivity);
        }
        return res;
    }
    /**
     * DisableIntfsHandler returns null when the screen is allowed. Any other string closes the
     * activity, and a blank message is replaced with a default notice.
     */
    protected void checkDisabled(){
        String msg=DisableIntfsHandler.isDisabled(LocalDataManager.accountId,getComponentName().getClassName());
        if (msg!=null){
            Toast.makeText(this,msg.equals("") ? "Доступ в данный раздел закрыт" :msg,Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public String isIntfDisabled(String signature) {
        return DisableIntfsHandler.isDisabled(LocalDataManager.accountId,signature);
    }

    @Override
    public void HTTPParamsProcessing(ArrayList<KeyValue> params) {
        super.HTTPParamsProcessing(params);
        if (LocalDataManager.userUuid!=null&&!LocalDataManager.userUuid.equals("")){
            params.add(new KeyValue("uuid",LocalDataManager.userUuid));
        }
        if (LocalDataManager.User!=null&&!LocalDataManager.User.equals("")&&LocalDataManager.Password!=null&&!LocalDataManager.Password.equals("")){
            params.add(new KeyValue("session",LocalDataManager.md5(LocalDataManager.User+LocalDataManager.Password)));
        }
    }

    protected void setCustomActionBar() {
        if (ViewLayer!=null)
            ViewLayer.setCustomActionBar();
    }
    @Override
    public void SetTitle(String title) {
        ViewLayer.SetTitle(title);
    }

    /**
     * Deletes local data through LocalDataManager.DeleteData before relaunching, so the launcher
     * starts with nothing stored.
     */
    protected void RestartLogin(){
        LocalDataManager.DeleteData();
        RestartPublic();
    }
    /**
     * Relaunches the launcher activity after finishing the whole task, and keeps local data.
     */
    public void RestartPublic() {
        Intent rstActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName());

        finishAffinity();
        startActivity(rstActivity);
    }

    /**
     * Any failure to start the VIEW intent, such as no app handling the link, is logged and shown
     * as a short toast instead of propagating.
     */
    public void onUrlClick(String targetURL) {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(targetURL));
            startActivity(intent);}catch (Exception e){
            Log.e("onUrlClick", "Cannot open url: " + targetURL, e);
            Toast.makeText(this,"Не удалось открыть ссылку",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables the view for one second to absorb repeated taps; re-enabling is posted to the main
     * looper, so it runs on the UI thread.
     */
    public void blockForSec(final View btn_send) {
        btn_send.setEnabled(false);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                btn_send.setEnabled(true);
            }
        }, 1000);
    }

    /**
     * Public entry to the protected RestartLogin, which clears data and relaunches.
     */
    public void RestartLoginPublic() {
        RestartLogin();
    }



    /**
     * Skipped entirely when Disabled_Activity lists rate_app in its quoted, comma-wrapped form, or
     * when Rate_Us is already negative. Otherwise it subtracts amount, saves, and shows RateMe
     * once the counter drops below zero, unless the account's jsonParams sets notShowRating.
     * Example: Rate_Us is 2 and amount is 3, giving -1, so RateMe runs; later calls do nothing
     * while the counter stays negative.
     */
    protected void count_Rate_Us(int amount) {
        if (LocalDataManager.Disabled_Activity==null||!LocalDataManager.Disabled_Activity.contains(",\"rate_app\","))
            if ( LocalDataManager.Rate_Us>=0){
        LocalDataManager.Rate_Us-=amount;
        LocalDataManager.RateSave();
        boolean notShowRating=false;
        // Any failure while loading AccountOtherInfo or parsing its jsonParams leaves
        // notShowRating false, so the prompt still appears.
        try {
            String s=((AccountOtherInfo)StoreBase.GetObject(AccountOtherInfo.class," accountId = ? ",new String[]{LocalDataManager.accountId})).jsonParams;
            JSONObject json=new JSONObject(s);
            notShowRating=json.optBoolean("notShowRating",false);
        } catch (Exception e) {

        }
        if (LocalDataManager.Rate_Us<0&&!notShowRating){
            RateMe();
        }
            }
    }
    /**
     * Yes opens the store page through a market link and falls back to the web URL when no app
     * handles it. No opens the feedback form. Yes, No and cancelling all leave the counter
     * negative, so count_Rate_Us stops prompting. Remind later sets the counter to 10, so the
     * prompt returns once more than ten units have been counted.
     */
    protected void RateMe() {
        final ActivitySubjectArea self=this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Вам нравится наше приложение?");
        builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                Toast.makeText(self,"Тогда оцените нас пожалуйста =)",Toast.LENGTH_LONG).show();
                dialog.dismiss();
                String url="";
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    url="market://details?id=" + appPackageName;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException anfe) {
                    url="https://play.google.com/store/apps/details?id=" + appPackageName;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });
        builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                negativeReview(self);
            }
        });
        builder.setNeutralButton("Напомнить позже", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                LocalDataManager.Rate_Us=10;
                LocalDataManager.RateSave();
            }
        });
        builder.setCancelable(true);
        builder.show();

    }

    /**
     * Shows a form whose EditText is prefilled with rate_body. Sending that template unchanged
     * shows a reminder and reopens this dialog; any edited text goes to
     * IODataLayer.SendNegativeReview.
     */
    private void negativeReview(final ActivitySubjectArea self) {

        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setTitle(getString(R.string.mail_rate_to_dev));

        LinearLayout linearLayout = new LinearLayout(self);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText nm_ed = new EditText(self);
        nm_ed.setLayoutParams(params);
        nm_ed.setText(getString(R.string.rate_body));
        nm_ed.setTextColor(ColorHandler.getColorByRes(self,R.color.black));
        nm_ed.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        nm_ed.setHint(getString(R.string.mail_rate_to_dev));
        linearLayout.addView(nm_ed);

        builder.setView(linearLayout);

        builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (nm_ed.getText().toString().equals(getString(R.string.rate_body))) {
                    Toast.makeText(ActivitySubjectArea.this, "Пожалуйста, укажите причину )", Toast.LENGTH_SHORT).show();
                    negativeReview(self);
                } else {
                    IODataLayer.SendNegativeReview(nm_ed.getText().toString());
                }
            }
        });

        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so the form closes only through Send or Cancel.
        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Logs a call statistic first. A null number becomes empty, and a 10-character number s is
     * treated as lacking its country prefix and becomes "+7" + s.
     */
    public void callPhone(String phone) {
        sendStatAction(null,null,"call",phone);
        if (phone==null) {phone="";}
        if (phone.length()==10){
            phone="+7"+phone;
        }
        final Activity self=this;

        actionCallIntent=new Intent(Intent.ACTION_CALL);
        actionCallIntent.setData(Uri.parse("tel:"+phone));
        // Without CALL_PHONE, it requests the permission with request code 2 and returns, so no
        // call is placed on this call; the built intent remains in actionCallIntent.
        if (ActivityCompat.checkSelfPermission(self, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Log.d("myAppName", "permission:CALL_PHONE: NOT granted!");
            ActivityCompat.requestPermissions(self, new String[] {Manifest.permission.CALL_PHONE}, 2);
            return;
        }
        startActivity(actionCallIntent);
    }

    @Override
    public void sendStatAction(final String accIdPar, Object signatureCls, String signature, String otherInfo) {
        final String accId=LocalDataManager.accountId;
        final String accountID = accIdPar==null ? accId : accIdPar;
        String tmpSignature=null;
        if (signatureCls!=null){
            ArrayList<KeyValue> intfs = getIntfs();
            for (KeyValue intf : intfs) {
                try {
                    // A class name not on the classpath prints its stack trace and is skipped, so
                    // the caller's signature is kept.
                    if (intf.Value!=null&&Class.forName(intf.Value).isInstance(signatureCls)) {
                        tmpSignature=intf.Name;
                        break;
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        final String signature_=tmpSignature==null ? signature : tmpSignature;

        JsonStore js=new JsonStore(this);
        js.SetParams("account_id",accountID,"signature",signature_,"other_info",otherInfo);
        ArgumentProc argp=new ArgumentProc() {
            @Override
            public void Proc(JSONObject result, Context ctx, int code, String method, String data) {
                // The result is only logged on success; a failed request has no other effect here.
                if (result!=null&&result.optBoolean("success"))
                {
                    Log.i("sendStatAction","Proc: "+method+" "+signature+" "+otherInfo);
                }
            }
        };
        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.RequestForFullURL(getString(R.string.apiv2url) + "statistics/createAction", argp, JsonStore.RequestMethod.POST,
                "ViewDialog", true);
    }

    /**
     * Maps statistic names to fully qualified class names for sendStatAction, which stops at the
     * first class the object is an instance of.
     */
    private ArrayList<KeyValue> getIntfs() {
        ArrayList<KeyValue> signarures=new ArrayList<>();
        signarures.add(new KeyValue("accruals","ru.telrolio.mod_charge.ChargeFragment"));
        signarures.add(new KeyValue("transactions","ru.telrolio.mod_transactions.TransactionsActivity"));
        signarures.add(new KeyValue("order","ru.telrolio.mod_service.Catalog.ServiceFragment"));
        signarures.add(new KeyValue("inquire","ru.telrolio.mod_news.News.NewsFragment"));
        signarures.add(new KeyValue("news","ru.telrolio.mod_news.NewsWeb.NewsWebActivity"));
        return signarures;
    }

    public void setFragment(String tag) {

    }
    public void closeFragment(Fragment fragment) {

    }
}
