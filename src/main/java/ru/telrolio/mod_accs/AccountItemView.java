/*
 * Renders one account's details into the activity's layout and drives the email change flow.
 * Binding reads the fields of the owning AccountItemActivity, parses the tenant and delivery
 * option lists from JSON strings, and wires up the delivery picker and the mail field. It can be
 * called again, and it clears and redraws the tenant list each time. Editing the mail field slides
 * in a confirm button. Pressing it records pendingMail and asks the activity to request a change;
 * codeMail then switches to code entry, and confirmedMail stores the address into the account info
 * and hides the controls.
 */
package ru.telrolio.mod_accs;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;

public class AccountItemView extends BaseViewLayer {

    /**
     * The single text watcher on the mail field, kept so that the next Binding can remove it
     * before attaching a new one.
     */
    private TextWatcher popupWatcher;

    /**
     * The address last submitted for confirmation. confirmedMail saves this value rather than the
     * field's current text, so edits made after the code was sent are not stored.
     */
    private String pendingMail;

    protected AccountItemView(ActivitySubjectArea activity) {
        super(activity);
    }

    void Binding()
    {

        // A description that is null, "" or the literal text "null" counts as absent. Example:
        // account 123 with description "Дача" gets the two-line title "ЛС №123\nДача"; otherwise
        // the title is just "ЛС №123".
        if(((AccountItemActivity)ctx).Descr.Value!=null&&!((AccountItemActivity)ctx).Descr.Value.equals("")&&!((AccountItemActivity)ctx).Descr.Value.equals("null")) {
            SetSpanTitle("ЛС №" + ((AccountItemActivity) ctx).CurAccount.PersonalAccount + "\n" + ((AccountItemActivity) ctx).Descr.Value);
        } else {
            SetTitle("ЛС №" + ((AccountItemActivity) ctx).CurAccount.PersonalAccount);
        }

        ((EditText)MainView_2.findViewById(R.id.edt_acc_add_name)).setText(((AccountItemActivity)ctx).Descr.Value);

        // Concatenation turns a null square into "null кв.м", so the check below blanks it. A
        // square of "54.2" becomes "54.2 кв.м".
        String squere = ((AccountItemActivity)ctx).CurAccountInfo.square + " " + "кв.м";
        if(((AccountItemActivity)ctx).CurAccountInfo.square == null || ((AccountItemActivity)ctx).CurAccountInfo.square.equals(""))
            squere = "";

        ((TextView)MainView_2.findViewById(R.id.t_plasement_type)).setText(((AccountItemActivity)ctx).CurAccountInfo.flatTypeDesc);

        ((TextView) MainView_2.findViewById(R.id.t_addr)).setText(((AccountItemActivity)ctx).CurAccount.Address);
        ((TextView) MainView_2.findViewById(R.id.t_build_compl)).setText(((AccountItemActivity)ctx).Obj.Value);
        ((TextView) MainView_2.findViewById(R.id.t_squere)).setText(squere);
        ((TextView) MainView_2.findViewById(R.id.t_owner)).setText(((AccountItemActivity)ctx).CurAccountInfo.ownerFio);
        ((TextView) MainView_2.findViewById(R.id.t_doc)).setText(((AccountItemActivity)ctx).CurAccountInfo.documentTypeDescr+" "+((AccountItemActivity)ctx).CurAccountInfo.documentDescr);

        LinearLayout roomers = MainView_2.findViewById(R.id.lay_acc);
        // Cleared first so that a repeated Binding does not append the tenants a second time.
        roomers.removeAllViews();

        LayoutInflater vi = LayoutInflater.from(ctx);

        JSONArray rs = new JSONArray();

        // A null, empty or "null" string leaves rs empty. Text that fails to parse does too, since
        // the exception is only logged. In either case no tenants are listed.
        if(((AccountItemActivity)ctx).CurAccountInfo.jsonTenants==null || ((AccountItemActivity)ctx).CurAccountInfo.jsonTenants.equals("") || ((AccountItemActivity)ctx).CurAccountInfo.jsonTenants.equals("null")){
        }else {
            try {
                rs = new JSONArray(((AccountItemActivity) ctx).CurAccountInfo.jsonTenants);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The tenants heading is hidden when there are none to show.
        if(rs.length()==0){
            MainView_2.findViewById(R.id.txt_roomers).setVisibility(View.GONE);
        }else {
            MainView_2.findViewById(R.id.txt_roomers).setVisibility(View.VISIBLE);
        }

        for(int i = 0; i < rs.length(); i++){
            try {
                JSONObject val = rs.getJSONObject(i);
                View roomer = vi.inflate(R.layout.roomer_item, null);

                // An entry without "name" still adds a row, which keeps the layout's default
                // texts. A JSON null name or registration type shows as an empty string.
                if(val.has("name")) {
                    String name = val.isNull("name") ? "" : val.optString("name");
                    String regName = val.isNull("regTypeDescr") ? "" : val.optString("regTypeDescr");

                    ((TextView)roomer.findViewById(R.id.txt_fio)).setText(name);
                    ((TextView)roomer.findViewById(R.id.txt_reg_type)).setText("Регистрация: "+regName);
                }

                roomers.addView(roomer);

            } catch (JSONException e) {
                // An element that is not a JSON object is skipped, and the remaining elements are
                // still drawn.
                e.printStackTrace();
            }
        }

        // The delivery block is shown only when epdDelivChange is true; a null value hides it just
        // as false does.
        if(((AccountItemActivity)ctx).CurAccountInfo.epdDelivChange!=null&&((AccountItemActivity)ctx).CurAccountInfo.epdDelivChange){
            MainView_2.findViewById(R.id.lay_deliv).setVisibility(View.VISIBLE);
            ((TextView)MainView_2.findViewById(R.id.t_deliv)).setText(((AccountItemActivity)ctx).CurAccountInfo.epdDelivType);

            // Available options arrive as a JSON array of objects with "key" and "value". A string
            // that cannot be parsed yields no options.
            JSONArray delivModes = new JSONArray();

            if(((AccountItemActivity)ctx).CurAccountInfo.epdDelivAvTypes==null || ((AccountItemActivity)ctx).CurAccountInfo.epdDelivAvTypes.equals("") || ((AccountItemActivity)ctx).CurAccountInfo.epdDelivAvTypes.equals("null")){
            }else {
                try {
                    delivModes = new JSONArray(((AccountItemActivity) ctx).CurAccountInfo.epdDelivAvTypes);
                } catch (JSONException e) {}
            }


            final ArrayList<KeyValue> delivTypes = new ArrayList<>();

            for(int i = 0; i < delivModes.length(); i++){

                try {
                    // The field first holds the raw epdDelivType key. If an option has the same
                    // key, its value replaces the key as the label. Example: type "email" with
                    // option key "email" and value "По почте" shows "По почте".
                    if(delivModes.getJSONObject(i).optString("key").equals(((AccountItemActivity)ctx).CurAccountInfo.epdDelivType)){
                        ((TextView)MainView_2.findViewById(R.id.t_deliv)).setText(delivModes.getJSONObject(i).optString("value"));
                    }

                    delivTypes.add(new KeyValue(delivModes.getJSONObject(i).optString("key"), delivModes.getJSONObject(i).optString("value")));
                } catch (JSONException e) {}
            }

            // The dialog lists the delivTypes built during this Binding. Choosing item i hands
            // delivTypes.get(i) to the activity, which forwards it to AccsData.
            MainView_2.findViewById(R.id.lay_deliv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setAdapter(new ArrayAdapter(ctx, R.layout.arr_item, delivTypes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            ((AccountItemActivity)ctx).setDelivType(delivTypes.get(i));

                        }
                    });
                    builder.setCancelable(true);
                    builder.show();

                }
            });

        }else {
            MainView_2.findViewById(R.id.lay_deliv).setVisibility(View.GONE);
        }

        if(((AccountItemActivity)ctx).CurAccountInfo.showMail!=null&&((AccountItemActivity)ctx).CurAccountInfo.showMail){

            MainView_2.findViewById(R.id.lay_mail).setVisibility(View.VISIBLE);

            final EditText edt_mail = MainView_2.findViewById(R.id.t_mail);

            final View btn_mail = MainView_2.findViewById(R.id.btn_mail);

            // The previous Binding's watcher is still attached at this point, so the text is set
            // only when it differs. Setting the same text again would fire that watcher and pop up
            // the confirm button.
            if(!edt_mail.getText().toString().equals(((AccountItemActivity)ctx).CurAccountInfo.email)){
                edt_mail.setText(((AccountItemActivity)ctx).CurAccountInfo.email);
            }

            Runnable close = new Runnable() {
                @Override
                public void run() {
                    // Restores the stored email before hiding the button. While the button is
                    // still visible the watcher ignores this change; hiding it first would make
                    // the reset pop the button up again.
                    edt_mail.setText(((AccountItemActivity)ctx).CurAccountInfo.email);
                    btn_mail.setVisibility(View.INVISIBLE);

                    MainView_2.findViewById(R.id.code_mail).setVisibility(View.GONE);

                }
            };

            Runnable click = new Runnable() {
                @Override
                public void run() {
                    // The submitted address is remembered here so that confirmedMail stores
                    // exactly what was sent.
                    pendingMail = edt_mail.getText().toString();
                    ((AccountItemActivity)ctx).changeMail(pendingMail);
                }
            };

            // Each Binding replaces the previous watcher on the same field.
            popupBtn(edt_mail, btn_mail, click, close, "Подтвердить");

        }else {
            MainView_2.findViewById(R.id.lay_mail).setVisibility(View.GONE);
        }
    }

    void setMail(String mail){
        ((TextView)MainView_2.findViewById(R.id.t_mail)).setText(mail);
    }

    /**
     * Attaches one watcher to the field. On the first change while btn_popup is INVISIBLE, the
     * watcher wires the button's text and close parts to click and close. It then styles the text
     * as a green button labeled with title and slides it in from 400 px to the right over 1000 ms.
     * Further typing does nothing while the button is visible; hiding the button re-arms the
     * watcher.
     */
    private void popupBtn(final View tv, final View btn_popup, final Runnable click, final Runnable close, final String title){

        if(popupWatcher != null) ((EditText)tv).removeTextChangedListener(popupWatcher);
        popupWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(btn_popup.getVisibility() == View.INVISIBLE) {

                    btn_popup.findViewById(R.id.text).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            click.run();
                        }
                    });

                    btn_popup.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            close.run();
                        }
                    });

                    ((TextView)btn_popup.findViewById(R.id.text)).setText(title);
                    ((TextView)btn_popup.findViewById(R.id.text)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.white));
                    btn_popup.findViewById(R.id.text).setBackgroundResource(R.drawable.bkgr_green_r10);

                    btn_popup.setTranslationX(400);
                    btn_popup.setVisibility(View.VISIBLE);
                    btn_popup.animate().setDuration(1000).translationX(0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        };
        ((EditText)tv).addTextChangedListener(popupWatcher);

    }

    /**
     * Called once the code has been sent. The button turns into a plain, unclickable label with
     * transparent background and black text, and the code entry row appears. The button stays
     * visible, so further edits of the mail field do not show the popup again.
     */
    void codeMail(){

        ((TextView)MainView_2.findViewById(R.id.btn_mail).findViewById(R.id.text)).setText("Код отправлен");
        ((TextView)MainView_2.findViewById(R.id.btn_mail).findViewById(R.id.text)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.black));
        MainView_2.findViewById(R.id.btn_mail).findViewById(R.id.text).setBackgroundColor(0);

        MainView_2.findViewById(R.id.btn_mail).findViewById(R.id.text).setOnClickListener(null);

        MainView_2.findViewById(R.id.code_mail).setVisibility(View.VISIBLE);

        // The entered code goes to the activity's confirmMail, which passes it on to AccsData.
        MainView_2.findViewById(R.id.code_mail).findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((AccountItemActivity)ctx).confirmMail(((TextView)MainView_2.findViewById(R.id.code_mail).findViewById(R.id.edt)).getText().toString());

            }
        });

    }

    /**
     * Persists the address the confirmation code was sent to as the account email.
     */
    void confirmedMail(){
        ((AccountItemActivity)ctx).CurAccountInfo.email = pendingMail != null ? pendingMail : ((EditText)MainView_2.findViewById(R.id.t_mail)).getText().toString();
        // Writes the whole account info row, matched by account id, so LoadDataLocal reads the new
        // email next time.
        StoreBase.SetObject(AccountOtherInfo.class, ((AccountItemActivity)ctx).CurAccountInfo, " accountId = ? ", new String[]{((AccountItemActivity)ctx).CurAccount.accountId});

        // Hiding the button re-arms the field's watcher, so the next edit starts the flow again.
        MainView_2.findViewById(R.id.btn_mail).setVisibility(View.INVISIBLE);

        ((TextView)MainView_2.findViewById(R.id.code_mail).findViewById(R.id.edt)).setText("");
        MainView_2.findViewById(R.id.code_mail).setVisibility(View.GONE);

        Toast.makeText(ctx, "почта обновлена", Toast.LENGTH_SHORT).show();
    }

}
