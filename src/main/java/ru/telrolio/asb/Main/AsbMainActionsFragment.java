/*
 * Adds three actions to the base set of main-screen buttons: writing a request, ordering a
 * callback through a dialog, and opening contacts, each skipped when the fragment has no activity.
 * callUK chooses how to call the managing company, preferring the phone list held by the main
 * activity and falling back to the company's single phone.
 */
package ru.telrolio.asb.Main;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import ru.telrolio.asb.Contacts.ContactsActivity;
import ru.telrolio.asb.R;
import ru.telrolio.jkh_lib.Main.Main.MainActionsFragment;
import ru.telrolio.jkh_lib.Models.Companies;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;

public class AsbMainActionsFragment extends MainActionsFragment {
    @Override
    protected void setBtns() {
        super.setBtns();

        setButton(R.drawable.mail, "Написать обращение", view -> {
            try {
                if (getActivity()!=null) {
                    // The target activity class is looked up by the name stored in the mod_request
                    // string; if no such class exists the error is only printed and nothing opens.
                    Intent intent = new Intent(getActivity(), Class.forName(getString(R.string.mod_request)));
                    getActivity().startActivity(intent);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        });
        setButton(R.drawable.telephone_1, "Заказать обратный звонок",view -> {
             if (getActivity()!=null) {
                new OrderFeedbackDialog().show(getActivity().getSupportFragmentManager(), "OrderFeedback");
            }
        });
        setButton(R.drawable.contacts_book, "Контакты", view -> {
            if (getActivity()!=null) {
                Intent intent = new Intent(getActivity(), ContactsActivity.class);

                getActivity().startActivity(intent);
            }
        });
    }
    @Override
    protected void callUK(){
        // requireActivity throws when the fragment is detached, and the cast needs the host to be
        // AsbMainActivity.
        Fragment frag_company_phones = ((AsbMainActivity) requireActivity()).frag_company_phones;
        if (frag_company_phones instanceof CompanyPhonesListener){
            CompanyPhonesListener cpl = ((CompanyPhonesListener) frag_company_phones);
            // The list is used only when it reports phones; otherwise control falls through to the
            // company's own number.
            if (cpl.havePhones()) {
                cpl.callListPhones();
                return;
            }
        }
        Companies com = getCom();
        if (getActivity() instanceof ActivitySubjectArea && com!=null && com.phone!=null)
            ((ActivitySubjectArea) getActivity()).callPhone(com.phone);
    }
}
