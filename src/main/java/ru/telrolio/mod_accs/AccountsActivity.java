/*
 * Lists the current user's accounts and routes actions on them. Accounts are read once from the
 * local store by LocalDataManager.User and drawn by AccsView. Tapping an account opens
 * AccountItemActivity, and deleting asks for confirmation and then hands the account to AccsData.
 * The plus action opens the login/registration module to link another account. Results from those
 * screens trigger either a rebind or an account reload.
 */
package ru.telrolio.mod_accs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Main.Main.MainData;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class AccountsActivity extends ActivitySubjectArea {

    ArrayList<Account> Accounts = new ArrayList<>();

    @Override
    protected void setViewLayer() {
        ViewLayer = new AccsView(this);
    }

    @Override
    protected void setIODataLayer() {
        IODataLayer = new AccsData(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.accounts);
        ((AccsView) ViewLayer).setTop();

        LoadData();

        Binding();

    }


    void plusClick(){
        try {
            // The target activity class is named in a string resource and resolved at run time. If
            // the class is missing, the exception is only logged and nothing opens.
            Intent intent = new Intent(this,Class.forName(getString(R.string.mod_login_reg)));
            intent.putExtra("AddAccUser", "1");
            intent.putExtra("needBack", true);
            // Request code 10 marks the add-account flow in onActivityResult.
            startActivityForResult(intent,10);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public Boolean LoadDataLocal() {

        // Loads only while the list is empty, so repeated LoadData calls do not add the same
        // accounts twice.
        if(Accounts.size()==0) {
            ArrayList<IdentityObject> accounts = StoreBase.GetObjectList(Account.class, " user=? ", new String[]{LocalDataManager.User});
            if (accounts.size() > 0)
                for (IdentityObject in : accounts) {
                    Accounts.add((Account) in);
                }
        }

        return true;
    }

    @Override
    protected void Binding() {
        ((AccsView) ViewLayer).Binding();
    }

    @Override
    protected void Refresh() {
        // Rebinds from the list already in memory without reading the store again.
        Binding();
    }

    void AccClick(Account a){

        Intent intent = new Intent(AccountsActivity.this,AccountItemActivity.class);
        intent.putExtra("accountId", a.accountId);
        // Request code 11 makes onActivityResult rebind on return, so a description renamed there
        // shows in the list.
        startActivityForResult(intent,11);

    }

    void DelClick(final Account a, final View load){
        new AlertDialog.Builder(this)
                .setTitle("Удаление лицевого счета")
                .setMessage("Вы уверены, что хотите отвязать лицевой счет от пользователя?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    // Only the "Да" answer deletes; the account and its load view both go to
                    // AccsData.del.
                    public void onClick(DialogInterface dialog, int which) {

                        ((AccsData)IODataLayer).del(a, load);

                    }
                })
                .setNegativeButton("Нет", null)
                .setCancelable(true)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successfully added account is fetched through MainData.getAccounts into this same
        // Accounts list, with the load view passed along. A cancelled add changes nothing.
        if(requestCode == 10 && resultCode == RESULT_OK){
            MainData.getAccounts(findViewById(R.id.load), this, Accounts);
        } else if(requestCode==11){
            Binding();
        }
    }

    /**
     * Returns the saved description for an account. It returns "" when there is none, or when the
     * stored value is null or the text "null".
     */
    String getDescription(String AccountId){

        KeyValue value = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", new String[]{AccountId, AccountItemActivity.KEY_VAL_DESCR});
        if(value != null&&value.Value != null&&!value.Value.equals("null"))
            return value.Value;

        return "";
    }

}
