/*
 * Shows one account's details: onCreate loads data, sets the title from the account number and
 * binds the view. LoadDataLocal reads the account, its extra info and a user description from the
 * local store by the "accountId" intent extra. LoadDataServ asks AccsData for the object name,
 * which AccsData caches before calling Binding again. AccountItemView reads CurAccount,
 * CurAccountInfo and Descr straight from this activity, so they must be set before Binding runs.
 */
package ru.telrolio.asb.Accs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.mod_user.ChangePwdFragment;

public class AccountItemActivity extends ActivitySubjectArea {

    Account CurAccount;
    AccountOtherInfo CurAccountInfo;
    KeyValue Obj;
    KeyValue Descr;
    /**
     * KeyType tags for KeyValue records. AccountsActivity, AccountsList and AccsData use the same
     * constants, so changing a value leaves records stored under the old value unfound.
     */
    static String KEY_VAL_OBJ = "ObjectName";
    static String KEY_VAL_DESCR = "AccountDescription";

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
        // Reads CurAccount, which LoadDataLocal fills from the store.
        ViewLayer.SetTitle("ЛС №" + CurAccount.PersonalAccount);

        Binding();
    }

    @Override
    public Boolean LoadDataLocal() {
        Intent intent = getIntent();
        CurAccount = (Account) StoreBase.GetObject(Account.class, " accountId = ? ", new String[]{intent.getStringExtra("accountId")});
        CurAccountInfo = (AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ", new String[]{intent.getStringExtra("accountId")});

        // The Obj lookup needs the object id from the extra info, so it is skipped and Obj stays
        // null when that record is missing.
        if(CurAccountInfo != null)
            Obj = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", new String[]{CurAccountInfo.objectUUID, KEY_VAL_OBJ});

        Descr = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", new String[]{intent.getStringExtra("accountId"), KEY_VAL_DESCR});

        return true;
    }

    @Override
    public Boolean LoadDataServ() {
        // Same guard as LoadDataLocal: without the extra info there is no object id to request.
        if(CurAccountInfo != null)
            ((AccsData)IODataLayer).getObj(CurAccountInfo.objectUUID);

        return true;
    }

    @Override
    protected void Binding() {
        ((AccountItemView) ViewLayer).Binding();

        findViewById(R.id.btn_chpwd).setOnClickListener(v -> {
            ChangePwdFragment dlg = new ChangePwdFragment(this);
            dlg.show(getSupportFragmentManager(), "PwdDlg");
        });

    }

   public void OnBtnSaveAccNameClick(View view){
        TextView edt = findViewById(R.id.edt_acc_add_name);
        String name = edt.getText().toString();
        // Saved under the account id and KEY_VAL_DESCR, the pair that LoadDataLocal and the
        // account lists query, so the new name is found there on the next read.
        this.Descr = new KeyValue(CurAccount.accountId, name, KEY_VAL_DESCR);
        StoreBase.SetObject(KeyValue.class, this.Descr,
                " Name = ? and KeyType = ? ", new String[]{CurAccount.accountId, KEY_VAL_DESCR});

        // Rebinding redraws the title with the new description and refills the edit field.
        Binding();
        Toast.makeText(this, "Название обновлено", Toast.LENGTH_SHORT).show();
    }
}
