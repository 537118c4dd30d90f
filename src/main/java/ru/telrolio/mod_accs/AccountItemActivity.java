/*
 * Shows one personal account. The account, its extra info, the building-complex name and a
 * user-given description are read from the local store using the "accountId" intent extra, and
 * AccountItemView then renders them. Edits go back out through this class: the description is
 * saved locally, while the delivery type, email change and email confirmation go to AccsData. The
 * view reads CurAccount, CurAccountInfo, Obj and Descr directly from these fields, so they must be
 * filled before Binding runs.
 */
package ru.telrolio.mod_accs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class AccountItemActivity extends ActivitySubjectArea {

    /**
     * These are KeyType values that separate rows in the shared KeyValue table. Descriptions are
     * keyed by account id and object names by objectUUID. AccountsActivity reads descriptions with
     * the same constant.
     */
    static String KEY_VAL_DESCR = "AccountDescription";
    static String KEY_VAL_OBJ = "ObjectName";

    Account CurAccount;
    AccountOtherInfo CurAccountInfo;
    KeyValue Obj;
    KeyValue Descr;

    @Override
    protected void setViewLayer() {
        ViewLayer = new AccountItemView(this);
    }

    @Override
    protected void setIODataLayer() {
        IODataLayer = new AccsData(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_all_info);

        LoadData();

        ViewLayer.setBackBtn(true);

        // This reads CurAccount, so it relies on LoadData having filled the fields first.
        ViewLayer.SetTitle("ЛС №"+CurAccount.PersonalAccount);

        Binding();

    }

    public Boolean LoadDataLocal() {

        Intent i = getIntent();

        CurAccount = (Account) StoreBase.GetObject(Account.class, " accountId = ? ", new String[]{i.getStringExtra("accountId")});
        CurAccountInfo = (AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ", new String[]{i.getStringExtra("accountId")});

        // Obj is looked up only when extra info exists, because its key objectUUID comes from that
        // record; otherwise Obj stays null.
        if(CurAccountInfo != null)
            Obj = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", new String[]{CurAccountInfo.objectUUID, KEY_VAL_OBJ});

        Descr = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", new String[]{i.getStringExtra("accountId"), KEY_VAL_DESCR});

        return true;
    }

    /**
     * Asks AccsData for the object data of this account's objectUUID. Nothing is requested when
     * the extra info is absent.
     */
    public Boolean LoadDataServ(){
        if(CurAccountInfo != null)
            ((AccsData)IODataLayer).getObj(CurAccountInfo.objectUUID);
        return true;
    }

    @Override
    protected void Binding() {

        ((AccountItemView)ViewLayer).Binding();

    }

    public void OnBtnSaveAccNameClick(View v){

        // Builds a new description record with Name set to the account id and KeyType set to
        // KEY_VAL_DESCR. LoadDataLocal and AccountsActivity.getDescription query the same pair, so
        // both find the saved text.
        Descr = new KeyValue(CurAccount.accountId, ((TextView)findViewById(R.id.edt_acc_add_name)).getText().toString(), KEY_VAL_DESCR);

        StoreBase.SetObject(KeyValue.class, Descr, " Name = ? and KeyType = ? ", new String[]{CurAccount.accountId, KEY_VAL_DESCR});

        // Rebinding rebuilds the title, so a non-empty description shows at once as a second title
        // line.
        Binding();

        Toast.makeText(this, "Название обновлено", Toast.LENGTH_SHORT).show();

    }

    void setDelivType(KeyValue keyval){
        ((AccsData)IODataLayer).setDelivType(keyval);
    }

    void checkEmptyMail(KeyValue value){
        // Acts only for keys whose Name begins with "email", and only when the account has no
        // email yet (null or empty).
        if(value.Name != null&&value.Name.startsWith("email")) {
            if (CurAccountInfo.email == null || CurAccountInfo.email.equals("")) {

                // Offers the profile email of the current user, found by
                // LocalDataManager.userUuid, only when that profile has a non-empty Email;
                // otherwise no dialog appears.
                final User U = (User) StoreBase.GetObject(User.class, "userUuid=?", new String[]{LocalDataManager.userUuid});
                if (U != null) if (U.Email != null && !U.Email.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountItemActivity.this);
                    builder.setMessage("Использовать почту профиля?");
                    builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ((AccountItemView)ViewLayer).setMail(U.Email);

                            // Puts the address into the mail field first, then starts the same
                            // change request that the confirm button sends.
                            changeMail(U.Email);
                        }
                    });
                    // Declining just closes the dialog and leaves the account email empty.
                    builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                }
            }
        }
    }

    void changeMail(String mail){
        ((AccsData)IODataLayer).changeMail(mail);
    }

    void confirmMail(String code){
        ((AccsData)IODataLayer).confirmMail(code);
    }

}
