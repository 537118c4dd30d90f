/*
 * Fills the account details screen from the owning AccountItemActivity, reading its fields through
 * ctx on each call. Binding looks up every label, value and divider view in MainView_2 and sets
 * the title, with the user's description as a second line when there is one. It then puts the
 * description into the edit field and picks one of two row sets. An account whose extra info has
 * companyId "98" gets address, owner, people count and tariff rows; any other account, or one with
 * no extra info, gets name and INN rows. Each setter sets the visibility of all six row pairs and
 * dividers, so switching between them leaves no row from the other set showing.
 */
package ru.telrolio.asb.Accs;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.telrolio.asb.R;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;

public class AccountItemView extends BaseViewLayer {

    TextView txt_name, t_name;
    TextView txt_inn, t_inn;
    TextView txt_owner, t_owner;
    TextView txt_tariff, t_tariff;
    TextView txt_addr, t_addr;
    TextView txt_count, t_count;
    TextView btn_chpwd;
    View name_divider, inn_divider, addr_divider, owner_divider, tariff_divider, count_divider;


    protected AccountItemView(ActivitySubjectArea ctx) {
        super(ctx);
    }

    /**
     * Looks the views up again on every call, so it can run repeatedly after data changes, such as
     * a saved description.
     */
    void Binding() {
        txt_name = MainView_2.findViewById(R.id.txt_name);
        t_name = MainView_2.findViewById(R.id.t_name);

        txt_inn = MainView_2.findViewById(R.id.txt_inn);
        t_inn = MainView_2.findViewById(R.id.t_inn);

        txt_addr = MainView_2.findViewById(R.id.txt_addr);
        t_addr = MainView_2.findViewById(R.id.t_addr);

        txt_owner = MainView_2.findViewById(R.id.txt_owner);
        t_owner = MainView_2.findViewById(R.id.t_owner);

        txt_count = MainView_2.findViewById(R.id.txt_count);
        t_count = MainView_2.findViewById(R.id.t_count);

        txt_tariff = MainView_2.findViewById(R.id.txt_tariff);
        t_tariff = MainView_2.findViewById(R.id.t_tariff);

        btn_chpwd = MainView_2.findViewById(R.id.btn_chpwd);

        name_divider = MainView_2.findViewById(R.id.name_divider);
        inn_divider = MainView_2.findViewById(R.id.inn_divider);
        addr_divider = MainView_2.findViewById(R.id.addr_divider);
        owner_divider = MainView_2.findViewById(R.id.owner_divider);
        count_divider = MainView_2.findViewById(R.id.count_divider);
        tariff_divider = MainView_2.findViewById(R.id.tariff_divider);

        // A description is shown only when it is non-null, not empty and not the text "null". For
        // a description "Дача" the title becomes the account line, a line break and "Дача";
        // otherwise it is just the account line.
        if( ((AccountItemActivity) ctx).Descr.Value != null &&
                !((AccountItemActivity) ctx).Descr.Value.equals("") &&
                !((AccountItemActivity) ctx).Descr.Value.equals("null") )
            SetSpanTitle("ЛС №" + ((AccountItemActivity) ctx).CurAccount.PersonalAccount +
                "\n" + ((AccountItemActivity) ctx).Descr.Value);
        else
            SetTitle("ЛС №" + ((AccountItemActivity) ctx).CurAccount.PersonalAccount);

        ((EditText)MainView_2.findViewById(R.id.edt_acc_add_name))
                .setText(((AccountItemActivity) ctx).Descr.Value);

        AccountOtherInfo info = ((AccountItemActivity) ctx).CurAccountInfo;
        if(info != null) {
            // companyId is compared as a string, and a null companyId falls to the other branch.
            if(info.companyId != null &&
                info.companyId.equals("98")) {
                setSevFlUser();
            }
            else {
                setOtherUser();
            }
        }
        else{
            setOtherUser();
        }
    }

    /**
     * Only reached when CurAccountInfo is non-null, which the reads below rely on.
     */
    private void setSevFlUser(){
        txt_name.setVisibility(View.GONE);
        t_name.setVisibility(View.GONE);

        txt_inn.setVisibility(View.GONE);
        t_inn.setVisibility(View.GONE);

        txt_addr.setVisibility(View.VISIBLE);
        t_addr.setVisibility(View.VISIBLE);

        txt_owner.setVisibility(View.VISIBLE);
        t_owner.setVisibility(View.VISIBLE);

        txt_count.setVisibility(View.VISIBLE);
        t_count.setVisibility(View.VISIBLE);

        txt_tariff.setVisibility(View.VISIBLE);
        t_tariff.setVisibility(View.VISIBLE);

        name_divider.setVisibility(View.GONE);
        inn_divider.setVisibility(View.GONE);
        addr_divider.setVisibility(View.VISIBLE);
        owner_divider.setVisibility(View.VISIBLE);
        count_divider.setVisibility(View.VISIBLE);
        tariff_divider.setVisibility(View.VISIBLE);

        // The address comes from the account itself; the other three values come from the extra
        // info.
        t_addr.setText(((AccountItemActivity) ctx).CurAccount.Address);
        t_owner.setText(((AccountItemActivity) ctx).CurAccountInfo.ownerFio);
        t_tariff.setText(((AccountItemActivity) ctx).CurAccountInfo.tariff);
        t_count.setText(((AccountItemActivity) ctx).CurAccountInfo.countPeople);
    }

    private void setOtherUser(){
        txt_name.setVisibility(View.VISIBLE);
        t_name.setVisibility(View.VISIBLE);

        txt_inn.setVisibility(View.VISIBLE);
        t_inn.setVisibility(View.VISIBLE);

        txt_addr.setVisibility(View.GONE);
        t_addr.setVisibility(View.GONE);

        txt_owner.setVisibility(View.GONE);
        t_owner.setVisibility(View.GONE);

        txt_count.setVisibility(View.GONE);
        t_count.setVisibility(View.GONE);

        txt_tariff.setVisibility(View.GONE);
        t_tariff.setVisibility(View.GONE);

        name_divider.setVisibility(View.VISIBLE);
        inn_divider.setVisibility(View.VISIBLE);
        addr_divider.setVisibility(View.GONE);
        owner_divider.setVisibility(View.GONE);
        count_divider.setVisibility(View.GONE);
        tariff_divider.setVisibility(View.GONE);

        // account info may be missing when this view is used as the fallback
        if(((AccountItemActivity) ctx).CurAccountInfo != null)
            t_name.setText(((AccountItemActivity) ctx).CurAccountInfo.ownerFio);
        // The INN comes from the account itself, so it is set even without extra info.
        t_inn.setText(((AccountItemActivity) ctx).CurAccount.inn);
    }

}
