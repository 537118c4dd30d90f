/*
 * Extends the shared add-account screen with two additions. A registration button starts
 * RegistrationActivity for a result, and picking a company sets the login field's hint to what
 * that company expects. When registration returns RESULT_OK under request code 110, the inherited
 * Success is run.
 */
package ru.telrolio.asb.Login;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ru.telrolio.asb.R;
import ru.telrolio.mod_login.AddAccActivity;

public class AsbAddAccActivity extends AddAccActivity{

    static final int ADD_ACC_ACTIVITY_CODE = 110;

    public void onReg(View view){
        Intent in = new Intent(this,RegistrationActivity.class);
        this.startActivityForResult(in,ADD_ACC_ACTIVITY_CODE);
    }

    @Override
    public void FindListSelect(int Num) {
        CurCompany = Cmpns.get(Num);
        ((TextView)findViewById(R.id.btn_company)).setText(CurCompany.orgName);
        // Only ids 98, 99 and 100 change the hint; any other id leaves the previous hint in place.
        switch (CurCompany.id){
            case "98":
                ((TextView)findViewById(R.id.edt_login)).setHint("Лицевой счет");
                break;
            case "99":
                ((TextView)findViewById(R.id.edt_login)).setHint("Номер договора / ИНН");
                break;
            case "100":
                ((TextView)findViewById(R.id.edt_login)).setHint("№ Договора / ИНН");
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, or a cancelled registration, are left to the superclass only.
        if(requestCode==ADD_ACC_ACTIVITY_CODE&&resultCode==RESULT_OK){
            Success();
        }
    }
}
