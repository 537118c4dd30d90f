/*
 * Keeps the registration form consistent. Binding attaches one shared watcher to six inputs and a
 * toggle to the agreement box, each re-running validation, which enables btn_reg only when the
 * fields the current option needs are filled and the box is checked. SetUk shows the label for
 * CurUk on btn_uk and switches which inputs are visible: option "1" uses account number, surname
 * and address, while the others use INN, document number and contractor. The activity calls
 * Binding after filling its option list, and calls SetUk again each time CurUk changes.
 */
package ru.telrolio.asb.Login;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import ru.telrolio.asb.R;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;

public class RegistrationView extends BaseViewLayer {
    protected RegistrationView(ActivitySubjectArea context) {
        super(context);
    }
    void Binding(){
        // A CheckedTextView does not toggle itself on click, so it is toggled here before the form
        // is re-validated.
        MainView.findViewById(R.id.chk_lis).setOnClickListener(v -> {
            ((CheckedTextView)MainView.findViewById(R.id.chk_lis)).toggle();
            validation();
        });
        // Only onTextChanged matters; each keystroke in any watched field re-checks the whole
        // form.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validation();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

        };
        ((TextView)MainView.findViewById(R.id.edt_addr)).addTextChangedListener(tw);
        ((TextView)MainView.findViewById(R.id.edt_contr)).addTextChangedListener(tw);
        ((TextView)MainView.findViewById(R.id.edt_email)).addTextChangedListener(tw);
        ((TextView)MainView.findViewById(R.id.edt_phone)).addTextChangedListener(tw);
        ((TextView)MainView.findViewById(R.id.edt_pass)).addTextChangedListener(tw);
        ((TextView)MainView.findViewById(R.id.edt_rep_pass)).addTextChangedListener(tw);
        ((TextView)MainView.findViewById(R.id.edt_phone)).addTextChangedListener(
                new PhoneNumberFormattingTextWatcher());
        // Run once at bind time so the button state matches the form before any input.
        validation();
    }

    void validation(){
        boolean ena = true;
        // Address is required only for "1" and contractor only for other options; email and both
        // passwords always are, and phone is not checked. Example: CurUk "2" with email,
        // passwords, contractor and the box set enables the button with an empty address.
        if(((RegistrationActivity)ctx).CurUk.equals("1")&&((TextView)MainView.findViewById(R.id.edt_addr)).length() ==0)
            ena=false;
        if(((TextView)MainView.findViewById(R.id.edt_email)).length() ==0)
            ena=false;
        if(((TextView)MainView.findViewById(R.id.edt_pass)).length() ==0)
            ena=false;
        if(((TextView)MainView.findViewById(R.id.edt_rep_pass)).length() ==0)
            ena=false;
        if(!((RegistrationActivity)ctx).CurUk.equals("1")&&((TextView)MainView.findViewById(R.id.edt_contr)).length() ==0)
            ena=false;
        if(!((CheckedTextView)MainView.findViewById(R.id.chk_lis)).isChecked()){
            ena=false;
        }
        MainView.findViewById(R.id.btn_reg).setEnabled(ena);
    }

    void SetUk(){
        String UkName = "";
        try{
            // The option whose key equals CurUk supplies the label; with no match, or if the
            // lookup throws, the label stays empty.
            for (KeyValue k : ((RegistrationActivity)ctx).Objects){
                if(k.Name.equals(((RegistrationActivity)ctx).CurUk)) {
                    UkName = k.Value;
                    break;
                }
            }
        }catch (Exception ex){

        }
        ((TextView)MainView.findViewById(R.id.btn_uk)).setText(UkName);

        // For option "1" the hidden document field is also emptied, so ChooseAccNumOrDocNum falls
        // back to the account number.
        if(((RegistrationActivity)ctx).CurUk.equals("1")){
            MainView.findViewById(R.id.edt_acc).setVisibility(View.VISIBLE);
            MainView.findViewById(R.id.edt_fio).setVisibility(View.VISIBLE);
            MainView.findViewById(R.id.edt_addr).setVisibility(View.VISIBLE);
            MainView.findViewById(R.id.edt_inn).setVisibility(View.GONE);
            MainView.findViewById(R.id.edt_doc).setVisibility(View.GONE);
            MainView.findViewById(R.id.edt_contr).setVisibility(View.GONE);
            ((TextView)MainView.findViewById(R.id.edt_doc)).setText("");
        }else{
            // For other options the account field is hidden but not cleared; a non-empty document
            // number still takes precedence when the number is chosen.
            MainView.findViewById(R.id.edt_acc).setVisibility(View.GONE);
            MainView.findViewById(R.id.edt_fio).setVisibility(View.GONE);
            MainView.findViewById(R.id.edt_addr).setVisibility(View.GONE);
            MainView.findViewById(R.id.edt_inn).setVisibility(View.VISIBLE);
            MainView.findViewById(R.id.edt_doc).setVisibility(View.VISIBLE);
            MainView.findViewById(R.id.edt_contr).setVisibility(View.VISIBLE);
        }
    }
}
