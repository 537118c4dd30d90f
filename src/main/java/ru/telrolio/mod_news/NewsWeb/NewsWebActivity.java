/*
 * Shows a news item on a web page screen built on the shared web activity. It supplies its own
 * layout and view layer, and fills the date and organization labels from the "date" and "org"
 * extras of the launching intent. Links the page opens are handed to an outside app through
 * ACTION_VIEW.
 */
package ru.telrolio.mod_news.NewsWeb;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import ru.telrolio.jkh_lib.System.WebActivity;
import ru.telrolio.mod_news.R;

public class NewsWebActivity extends WebActivity{
    @Override
    protected int getViewRes() {
        return R.layout.newsweb;
    }

    @Override
    protected void setViewLayer() {
        ViewLayer = new NewsWebView(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewLayer.setBackBtn(true);

        ((NewsWebView)ViewLayer).setBackBtnColor();

        ((TextView)findViewById(R.id.txt_dt)).setText(intent.getStringExtra("date"));
        ((TextView)findViewById(R.id.txt_uk)).setText(intent.getStringExtra("org"));
    }

    @Override
    protected boolean openLink(WebView view, String url) {
        // Any URL goes to whatever app handles ACTION_VIEW. If no app can take it, a short toast
        // is shown, and true is returned in both cases.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Не найдено приложения для открытия ссылки", Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
