/*
 * Shows contact details for the current account. onCreate sets the layout and top bar, then sends
 * a GET to account/contactData with the accountId kept in LocalDataManager. The reply's
 * contactData string is handed to ContactsView.setText for rendering, and any failure ends in a
 * toast. LoadDataLocal separately loads the matching Account row from local storage into
 * CurAccount.
 */
package ru.telrolio.asb.Contacts;

import android.os.Bundle;
import android.widget.Toast;

import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class ContactsActivity extends ActivitySubjectArea {
    Account CurAccount;

    @Override
    protected void setViewLayer() {
        ViewLayer = new ContactsView(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        ((ContactsView)ViewLayer).setTop();
        // The request runs after setContentView because the store is given the load and
        // contacts_text views from this layout.
        getContactInfo();

    }

    @Override
    public Boolean LoadDataLocal() {
        // The single placeholder in the query below is bound to this accountId.
        String[] ag = {LocalDataManager.accountId};
        CurAccount = (Account) StoreBase.GetObject(Account.class," accountId = ? ",ag);
        return true;
    }

    void getContactInfo(){
        JsonStore store = new JsonStore(this);
        store.SetParams("accountId",LocalDataManager.accountId);
        // Only code 200 with a contactData key shows text; a missing key and a non-200 code give
        // the same short toast.
        ArgumentProc resultView = (obj, context, code, results, ext) ->{
            if(code == 200){
                if (obj.has("contactData")){
                    ((ContactsView)ViewLayer).setText(obj.optString("contactData"));
                }else
                    Toast.makeText(context, "Не получилось получить контактные данные",Toast.LENGTH_SHORT).show();
            }else
                Toast.makeText(context, "Не получилось получить контактные данные",Toast.LENGTH_SHORT).show();
        };
        store.ParamType = JsonStore.KEY_VAL_AMP_PARAM;
        // The load view and the text view are given to the store for its progress and
        // disabled-state handling during the request.
        store.ViewDialog = findViewById(R.id.load);
        store.ViewDisabled = findViewById(R.id.contacts_text);
        store.RequestForFullURL(getString(R.string.apiv2url) + "account/contactData", resultView, JsonStore.RequestMethod.GET,"ViewDialog",true);
    }
}
