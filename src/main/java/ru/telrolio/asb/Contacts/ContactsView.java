/*
 * Presents the contacts screen: setTop fills the action bar, and setText renders the HTML fetched
 * by ContactsActivity into contacts_text with tappable links. It also holds helpers that open the
 * dialer for a number and read the company id, which returns an empty string when that id is null
 * or empty.
 */
package ru.telrolio.asb.Contacts;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.telrolio.asb.R;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class ContactsView extends BaseViewLayer {
    protected ContactsView(ActivitySubjectArea context) {
        super(context);
        Binding();
    }

    void setTop(){
        setBackBtn(true);
        SetTitle("Контакты");

    }
    void Binding(){

    }
    void setText(String text){
        TextView tv = (TextView)MainView.findViewById(R.id.contacts_text);
        tv.setText(Html.fromHtml(text,Html.FROM_HTML_MODE_LEGACY));
        // Without this movement method the links in the rendered HTML would not react to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void call(String num){
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + num));
        ContextCompat.startActivity(ctx,intent, null);
    }

    private String getCompanyId(){
        if(LocalDataManager.CompanyID==null||LocalDataManager.CompanyID.equals(""))
            return "";
        return LocalDataManager.CompanyID;
    }
}
