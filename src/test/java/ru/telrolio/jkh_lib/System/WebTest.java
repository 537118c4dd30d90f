/*
 * Tests WebActivity in its pay and html modes. Each test opens the screen with extras, then calls
 * the WebViewClient's onPageFinished by hand, since Robolectric's WebView loads no pages. In pay
 * mode the form page keeps the screen open, and a page whose URL is successExitUrl plus a query
 * closes it with result code 222. In html mode the html extra is loaded as data, and a finished
 * page under ifExternalOpen hands ifExternalOpenUrl to a VIEW intent and closes the screen.
 */
package ru.telrolio.jkh_lib.System;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import ru.telrolio.jkh_lib.R;

/** The in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * Copies the given extras onto an explicit WebActivity intent, so each test only builds the
     * extras.
     */
    private static WebActivity open(Intent extras) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtras(extras);
        return Robolectric.buildActivity(WebActivity.class, it).setup().get();
    }

    @Test
    public void payPageLoadsAndTheSuccessPageClosesWithResult() {
        WebActivity web = open(new Intent().putExtra("Mode", "pay").putExtra("url", "http://127.0.0.1:18765/pay/form?id=7")
                .putExtra("successExitUrl", "http://127.0.0.1:18765/pay/success"));
        WebView view = web.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(view);
        // The shadow records the last URL passed to loadUrl, here the url extra unchanged.
        assertEquals("http://127.0.0.1:18765/pay/form?id=7", shadow.getLastLoadedUrl());

        shadow.getWebViewClient().onPageFinished(view, "http://127.0.0.1:18765/pay/form?id=7");
        assertTrue(!web.isFinishing());
        shadow.getWebViewClient().onPageFinished(view, "http://127.0.0.1:18765/pay/success?order=7");
        assertTrue(web.isFinishing());
        assertEquals(222, shadowOf(web).getResultCode());
    }

    @Test
    public void htmlModeAndTheExternalHandOff() {
        WebActivity html = open(new Intent().putExtra("Mode", "html").putExtra("html", "<p>Текст новости</p>")
                .putExtra("ifExternalOpen", "http://127.0.0.1:18765/app/").putExtra("ifExternalOpenUrl", "https://bank.invalid/open"));
        WebView view = html.findViewById(R.id.webview);
        // getLastLoadDataWithBaseURL shows the html extra went through loadDataWithBaseURL rather
        // than loadUrl.
        assertEquals("<p>Текст новости</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);

        // A finished URL under the ifExternalOpen prefix triggers the hand-off, which is checked
        // through the started intent.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1:18765/app/pay");
        Intent out = shadowOf(html).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://bank.invalid/open", out.getDataString());
        assertTrue(html.isFinishing());
    }
}
