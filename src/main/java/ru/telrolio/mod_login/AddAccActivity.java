/*
 * Lets the user choose the company for a new account. LoadDataLocal fills Cmpns from the stored
 * Companies rows, and LoadDataServ requests auth/companies only when that list is still empty. It
 * then stores the reply and puts the same companies into Cmpns. Tapping the company button shows
 * the company names in a FindListFragment dialog. The chosen index comes back through
 * FindListSelect, which maps it into Cmpns to set CurCompany.
 */
package ru.telrolio.mod_login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.SingleView.InnerDialog;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Companies;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.FindListFragment;

/**
 * Adds an account to the signed-in user (extra AddAccUser="1"). The company is chosen from the
 * stored companies through FindListFragment; Success() returns RESULT_OK, on which the caller
 * reloads the accounts. Extra needBack shows the back button.
 */
public class AddAccActivity extends ActivitySubjectArea implements FindListFragment.FindListListener {

    /**
     * This stays null until a company is chosen in FindListSelect.
     */
    protected Companies CurCompany;
    /**
     * Its order matches the names shown in the picker, because onCompanyClick builds them by
     * walking this list, and FindListSelect relies on that.
     */
    protected List<Companies> Cmpns = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_acc);

        ViewLayer.setBackBtn(getIntent().getBooleanExtra("needBack", false));
        SetTitle("Добавление ЛС");

        findViewById(R.id.btn_company).setOnClickListener(v -> onCompanyClick());

        LoadData();
    }

    @Override
    public Boolean LoadDataLocal() {
        // The list is cleared first so that a repeated load replaces the entries instead of
        // appending to them.
        Cmpns.clear();
        for (IdentityObject o : StoreBase.GetObjectList(Companies.class, " 1=1 ", null))
            Cmpns.add((Companies) o);
        return true;
    }

    /**
     * The companies come with the main screen's auth/companies; without them stored, the same call
     * is made here.
     */
    @Override
    public Boolean LoadDataServ() {
        // A non-empty list means no request is made, and the method returns true in both cases.
        if (!Cmpns.isEmpty())
            return true;
        JsonStore js = new JsonStore(this);
        js.SetParams();
        ArgumentProc o = (result, context, code, error, type) -> {
            // A null result, or one without a companies array, leaves both the stored rows and
            // Cmpns unchanged.
            JSONArray arr = result == null ? null : result.optJSONArray("companies");
            if (arr == null)
                return;
            ArrayList<Companies> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject el = arr.optJSONObject(i);
                // Entries that are not objects are skipped, and missing fields become empty
                // strings through optString.
                if (el == null)
                    continue;
                Companies c = new Companies();
                c.id = el.optString("id");
                c.orgName = el.optString("name");
                c.orgUuid = el.optString("companyUuid");
                c.phone = el.optString("phone");
                list.add(c);
            }
            // The list is stored with a condition that matches every row, and Cmpns is then
            // swapped to the same list so the picker shows the new companies.
            StoreBase.SetList(Companies.class, list, " 1=1 ", null);
            Cmpns.clear();
            Cmpns.addAll(list);
        };
        js.ViewDialog = findViewById(R.id.load);
        js.RequestForFullURL(getString(R.string.apiv2url) + "auth/companies", o, JsonStore.RequestMethod.GET, "ViewDialog", true);
        return true;
    }

    void onCompanyClick() {
        ArrayList<String> names = new ArrayList<>();
        for (Companies c : Cmpns)
            names.add(c.orgName);
        // Only names go to the picker, so its result is an index into Cmpns. Any change to Cmpns
        // between opening the dialog and choosing would shift that index.
        FindListFragment fsd = new FindListFragment(names);
        InnerDialog dlg = new InnerDialog(fsd);
        dlg.isWidthWrapC = true;
        dlg.show(getSupportFragmentManager(), "InnerDialog");
    }

    @Override
    public void FindListSelect(int Num) {
        // Num must be a valid index of Cmpns, or get throws IndexOutOfBoundsException.
        CurCompany = Cmpns.get(Num);
        ((TextView) findViewById(R.id.btn_company)).setText(CurCompany.orgName);
    }

    /**
     * The account is added: the caller reloads its accounts.
     */
    public void Success() {
        setResult(RESULT_OK);
        finish();
    }
}
