/*
 * Fills the about screen with the version, links and a developer label with an inline logo, and
 * wires two email buttons. It looks up the current account and user through StoreBase. Their
 * personal account number and full name are inserted into the email subject, so recipients can
 * identify the sender.
 */
package ru.telrolio.mod_menu;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class AboutActivity extends ActivitySubjectArea {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ViewLayer.setBackBtn(true);
        ViewLayer.SetTitle("О приложении");

        // Links are opened through onUrlClick from the base activity, with the address taken from
        // a string resource or a literal.
        findViewById(R.id.txt_user_politic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUrlClick(getString(R.string.politics));
            }
        });

        TextView txt_dev = findViewById(R.id.txt_dev);
        txt_dev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUrlClick("http://developer.example/");
            }
        });
        TextView txt_company = findViewById(R.id.txt_company);
        // Falls back to the app name when the layout leaves the company label empty.
        if (txt_company.getText().toString().equals(""))
            txt_company.setText(R.string.app_name);

        // The string is 33 characters long and ends in two spaces. The span over index 32 to 33
        // swaps the last space for the logo drawable, and the space at index 31 separates it from
        // the text.
        Spannable text = new SpannableString("Разработка и дизайн IT-компания  ");
        Drawable d = getDrawable(R.drawable.abs);
        // Bounds must be set explicitly, because ImageSpan draws the drawable at its bounds, here
        // 44 by 14 after toPixels.
        d.setBounds(0, 0, toPixels(44), toPixels(14));
        text.setSpan(new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE), 32, 33, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        txt_dev.setText(text);

        // If the package info cannot be read, the version label keeps its layout text and the
        // error is only printed.
        try {
            PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.txt_versoin)).setText("Версия " + p.versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        // Either lookup may return null, for example with no account selected; each field then
        // becomes an empty string.
        Account acc = (Account) StoreBase.GetObject(Account.class, " accountId = ? ", new String[]{LocalDataManager.accountId});
        User u = (User) StoreBase.GetObject(User.class, "userUuid=?", new String[]{LocalDataManager.userUuid});
        String per_acc = acc != null ? acc.PersonalAccount : "";
        String userFio = u != null ? u.FIO : "";
        String accFio = acc != null ? acc.FIO : "";
        // The user's full name wins when it is non-empty; otherwise the account holder's name is
        // used.
        String fio = userFio != null && !userFio.equals("") ? userFio : accFio;

        // Final copies are needed for the anonymous listeners, which capture values from this
        // method.
        final String finalPer_acc = per_acc;
        final String finalFio = fio;
        findViewById(R.id.btn_mail_dev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent Email = new Intent(Intent.ACTION_SENDTO);
                Email.setData(Uri.parse("mailto:" + Uri.encode(LocalDataManager.sup_mail) + "?subject=" + Uri.encode(getString(R.string.mail_subject, finalPer_acc, finalFio, getString(R.string.app_name))) + "&body=" + Uri.encode(getString(R.string.mail_body))));
                startActivity(Intent.createChooser(Email, getString(R.string.mail_to_dev)));
            }
        });

        findViewById(R.id.img_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logo opens an email to the address from uk_mail_addr, and does nothing when
                // that resource is empty.
                if (!getString(R.string.uk_mail_addr).equals("")) {
                    Intent Email = new Intent(Intent.ACTION_SENDTO);
                    Email.setData(Uri.parse("mailto:" + Uri.encode(getString(R.string.uk_mail_addr)) + "?subject=" + Uri.encode(getString(R.string.mail_subject, finalPer_acc, finalFio, getString(R.string.app_name))) + "&body=" + Uri.encode(getString(R.string.mail_body))));
                    startActivity(Intent.createChooser(Email, getString(R.string.mail_to_uk)));
                }
            }
        });

        // Opens the Telegram support chat through the same onUrlClick path as the other links.
        findViewById(R.id.btn_telegram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUrlClick("https://t.me/example_support");
            }
        });
    }

}
