/*
 * Hosts the registration form. onCreate fills a fixed list of three options keyed "1" to "3", then
 * binds the view and shows the chosen option. The chosen key lives in CurUk; RegistrationView
 * reads it for field visibility and validation, and RegistrationData sends it as the request type.
 * Button handlers pass find and register to RegistrationData, while onObjClick opens a picker
 * whose choice returns through FindListSelect.
 */
package ru.telrolio.asb.Login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.SingleView.InnerDialog;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.FindListFragment;

public class RegistrationActivity extends ActivitySubjectArea implements FindListFragment.FindListListener {
    /**
     * List order equals picker row order, so a picker index selects the matching entry.
     */
    ArrayList<KeyValue> Objects = new ArrayList<>();
    /**
     * Defaults to the first entry's key, so the form opens showing that option's fields.
     */
    String CurUk = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        // Cleared first so that re-running onCreate does not duplicate the entries.
        Objects.clear();
        Objects.add(new KeyValue("1", "Примерсервис - Северная зона ФЛ"));
        Objects.add(new KeyValue("2", "Примерсервис - Северная зона ЮЛ"));
        Objects.add(new KeyValue("3", "Примерсервис - Красноярск ЮЛ"));

        ((RegistrationView)ViewLayer).Binding();
        ((RegistrationView)ViewLayer).SetUk();
    }

    @Override
    protected void setIODataLayer() {
        IODataLayer = new RegistrationData(this);
    }

    @Override
    protected void setViewLayer() {
        ViewLayer = new RegistrationView(this);
    }

    public void onRegClick(View view){
        ((RegistrationData)IODataLayer).reg();
    }

    public void onObjClick(View view){
        // Labels are collected in list order, so the index returned by the picker is a position in
        // Objects.
        ArrayList<String> Strings = new ArrayList<String>();
        for (KeyValue k : Objects)
            Strings.add(k.Value);
        FindListFragment fsd = new FindListFragment();
        fsd.Strings = Strings;
        InnerDialog bottomDialog = new InnerDialog(fsd);
        bottomDialog.isWidthWrapC = true;
        bottomDialog.show(getSupportFragmentManager(), "InnerDialog");
    }

    public void onFindClick(View view){
        ((RegistrationData)IODataLayer).find();
    }

    void accAdded(){
        // An empty Intent is returned with RESULT_OK, which is what AsbAddAccActivity checks
        // before calling Success.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void FindListSelect(int Num) {
        // Example: picking the second row (index 1) sets CurUk to "2", and SetUk switches to the
        // fields for options other than "1".
        CurUk = Objects.get(Num).Name;
        ((RegistrationView) ViewLayer).SetUk();
    }
}
