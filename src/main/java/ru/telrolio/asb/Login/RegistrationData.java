/*
 * Runs the two server calls of the registration form. find posts the option type, account or
 * document number, surname and INN to user/asb/findAcc, then fills address, contractor, email and
 * contractId from the reply. reg normalises the phone, checks that both password entries match,
 * and posts the same identity fields plus contractId, phone, password and email to
 * user/asb/regAcc. On success the returned account is saved locally and the activity finishes with
 * RESULT_OK. contractId links the two calls: only find sets it, so reg sends whatever the last
 * find left there.
 */
package ru.telrolio.asb.Login;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

public class RegistrationData extends BaseIODataLayer {

    /**
     * Input views are looked up once in the constructor and reused by both requests.
     */
    TextView address;
    TextView accountNum;
    TextView docNum;
    TextView fioPole;
    TextView contractor;
    TextView inn;
    TextView email;
    /**
     * Holds null until find first runs; find resets it to empty and fills it from the reply's
     * externalId.
     */
    String contractId;

    RegistrationData(ActivitySubjectArea context) {
        super(context);
        address = MainView.findViewById(R.id.edt_addr);
        contractor = MainView.findViewById(R.id.edt_contr);
        accountNum = MainView.findViewById(R.id.edt_acc);
        docNum = MainView.findViewById(R.id.edt_doc);
        fioPole = MainView.findViewById(R.id.edt_fio);
        inn = MainView.findViewById(R.id.edt_inn);
        email = MainView.findViewById(R.id.edt_email);
    }

    void reg() {
        // The formatted number is written back to the field so the user sees it; then spaces,
        // dashes and parentheses are stripped and a leading +7 dropped, e.g. "+7 (912) 345-67-89"
        // becomes "9123456789".
        String phone = TextHandler.PhonePlus7(((TextView)MainView.findViewById(R.id.edt_phone)).getText().toString());
        ((TextView)MainView.findViewById(R.id.edt_phone)).setText(phone);
        phone = phone.replace(" ","").replace("-","").replace("(","").replace(")","");
        if(phone.startsWith("+7"))
            phone = phone.substring(2);
        String pass = ((TextView)MainView.findViewById(R.id.edt_pass)).getText().toString();
        String paspass = ((TextView)MainView.findViewById(R.id.edt_rep_pass)).getText().toString();

        // Mismatched passwords stop here with a toast, before any request is built.
        if (!((TextView) MainView.findViewById(R.id.edt_pass)).getText().toString().equals(((TextView) MainView.findViewById(R.id.edt_rep_pass)).getText().toString())){
            Toast.makeText(ctx,"Пароли не совпадают!",Toast.LENGTH_LONG).show();
            return;
        }

        JsonStore store = new JsonStore(ctx);
        // ChooseAccNumOrDocNum also clears whichever of the two number fields is not sent.
        store.SetParams("type", ((RegistrationActivity)ctx).CurUk,
                "account", ChooseAccNumOrDocNum(),
                "lastName", fioPole.getText().toString(),
                "inn", inn.getText().toString(),
                "externalId", contractId,
                "phone", phone,
                "password", ((TextView)MainView.findViewById(R.id.edt_pass)).getText().toString(),
                "email",((TextView)MainView.findViewById(R.id.edt_email)).getText().toString());

        // On failure the error text is taken from results by ServerErrorHandler; on success the
        // account is saved with accountId as its match condition, and the RESULT_OK finish is what
        // AsbAddAccActivity turns into Success.
        ArgumentProc resultView = (obj, context, code, results, ext) ->{
            if(obj==null||code!=200){
                Toast.makeText(context, ServerErrorHandler.GetErrMessage(results,"error"),Toast.LENGTH_LONG).show();
            }else{
                // Save account data
                Account Acc = new Account();
                // Missing accountId and companyId fall back to empty strings.
                Acc.accountId = obj.optString("accountId","");
                Acc.CompanyID = obj.optString("companyId","");
                Acc.PersonalAccount = obj.optString("account");

                StoreBase.SetObject(Account.class, Acc," accountId=? ", new String[]{Acc.accountId});
                ctx.setResult(Activity.RESULT_OK,null);
                ctx.finish();
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.ViewDialog = MainView.findViewById(R.id.load);
        store.ViewDisabled = MainView.findViewById(R.id.btn_reg);
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "user/asb/regAcc", resultView, JsonStore.RequestMethod.POST,"ViewDialog",true);
    }

    void find(){
        // Previous lookup results are cleared first, so a failed or partial reply cannot leave
        // stale values behind.
        contractId = "";
        address.setText("");
        contractor.setText("");
        email.setText("");


        JsonStore store = new JsonStore(ctx);
        store.SetParams("type", ((RegistrationActivity)ctx).CurUk,
                "account", ChooseAccNumOrDocNum(),
                "lastName", fioPole.getText().toString(),
                "inn", inn.getText().toString()
        );
        ArgumentProc resultView = (obj, context, code, results, ext) -> {
            if(obj == null||code!=200) {
                Toast.makeText(context, ServerErrorHandler.GetErrMessage(results,"error"),Toast.LENGTH_LONG).show();
            } else {
                // Example: address "Street 5" with apartments "12" shows "Street 5, 12"; an empty
                // address leaves the field cleared.
                if(obj.optString("address","")!=null&&!obj.optString("address","").equals("")) {
                    String addr = obj.optString("address","");
                    if(obj.optString("apartments","")!=""&&!obj.optString("apartments","").equals("")) {
                        addr += (", " + obj.optString("apartments",""));
                    }
                    address.setText(addr);
                }
                // A raw address equal to ", ,  " clears the field, even if apartments were
                // appended above.
                if(obj.optString("address","").equals(", ,  "))
                    address.setText("");
                // Each remaining value is applied only when non-empty, so absent keys keep the
                // cleared state.
                if(obj.optString("legalEntity","")!=null&&!obj.optString("legalEntity","").equals(""))
                    contractor.setText(obj.optString("legalEntity",""));
                if(obj.optString("externalId","")!=null&&!obj.optString("externalId","").equals("")) {
                    contractId = obj.optString("externalId","");
                }
                if(obj.optString("email","")!=null&&!obj.optString("email","").equals("")) {
                    email.setText(obj.optString("email",""));
                }
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        // Unlike reg, no load view is assigned here and the mode string is "ProgressDialog".
        store.ViewDisabled = MainView.findViewById(R.id.btn_reg);
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "user/asb/findAcc", resultView, JsonStore.RequestMethod.POST, "ProgressDialog",true);
    }

    // The document number takes precedence over the account number; the unused field is cleared
    String ChooseAccNumOrDocNum(){
        // Example: document "D-1" and account "555" clears the account field and returns "D-1";
        // with both empty nothing is cleared and "" is returned.
        String doc = docNum.getText().toString();
        String acc = accountNum.getText().toString();
        if(doc!=null&&!doc.equals("")){
            accountNum.setText("");
            acc = doc;
        } else if(acc!=null&&!acc.equals("")) {
            docNum.setText("");
        }
        return acc;
    }
}
