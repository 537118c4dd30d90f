/*
 * Lists the signed-in user's accounts and lets the user add, open and unlink them. Adding starts a
 * login/registration activity for result 10, and a successful result refills Accounts through
 * MainData.getAccounts. Opening starts AccountItemActivity for result 11, and any return from it
 * rebinds so an edited description shows. Unlinking asks for confirmation and hands the account to
 * AccsData.del, which removes it from Accounts and rebinds on success.
 */
package ru.telrolio.asb.Accs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Main.Main.MainData;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class AccountsActivity extends ActivitySubjectArea {

    /**
     * Changed in place by AccsData.del after a successful unlink and passed to
     * MainData.getAccounts for a reload.
     */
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

        setContentView(R.layout.accounts);

        ((AccsView)ViewLayer).setTop();

        LoadData();

        Binding();
    }

    void plusClick(){
        Intent intent;
        try {
            // The target class name comes from a string resource and is resolved by reflection. If
            // it cannot be found, the error is only printed and nothing opens.
            intent = new Intent(this, Class.forName(getString(R.string.mod_login_reg)));
            intent.putExtra("AddAccUser", "1");
            intent.putExtra("needBack", true);
            startActivityForResult(intent, 10);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Boolean LoadDataLocal() {
        // Reads the store only while the list is empty, so repeated calls add no duplicates.
        if(Accounts.size() == 0){
            ArrayList<IdentityObject> accs = StoreBase.GetObjectList(Account.class, " user=? ", new String[]{LocalDataManager.User});
            if(accs.size() > 0)
                for (IdentityObject acc : accs){
                    Accounts.add((Account) acc);
                }
        }

        return true;
    }

    @Override
    protected void Binding() {
        ((AccsView)ViewLayer).Binding();
    }

    @Override
    protected void Refresh() {
        Binding();
    }

    void AccClick(Account acc){
        Intent intent = new Intent(this, AccountItemActivity.class);
        intent.putExtra("accountId", acc.accountId);
        startActivityForResult(intent, 11);
    }

    void DelClick(Account a, View load){
        new AlertDialog.Builder(this)
                .setTitle("Удаление лицевого счета")
                .setMessage("Вы уверены, что хотите отвязать лицевой счет от пользователя?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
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
        // Only a successful add triggers a reload; a cancelled add does nothing.
        if(requestCode == 10 && resultCode == RESULT_OK) {

            MainData.getAccounts(findViewById(R.id.load),this, Accounts);

        }
        else if(requestCode == 11) {
            Binding();
        }
    }

    String getDescription(String accID){

        KeyValue Name = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", new String[]{accID, AccountItemActivity.KEY_VAL_DESCR});

        // A missing record, a null value and the text "null" all yield an empty string.
        if(Name != null && Name.Value != null && !Name.Value.equals("null"))
            return Name.Value;

        return "";
    }


}
