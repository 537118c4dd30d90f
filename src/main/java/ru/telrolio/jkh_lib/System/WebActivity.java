/*
 * Shows web content in a `WebView`, chosen by the intent's `Mode` extra: a URL by GET, a URL by
 * POST, or a raw HTML string. Link clicks are routed by `shouldOverrideUrlLoading`. Office and PDF
 * documents go through an embedded online viewer, other http(s) links go to the overridable
 * `openLink` hook, and any other scheme is handed to the system. When a page finishes loading, its
 * URL is matched by prefix against `successExitUrl` and `ifExternalOpen`. A match closes the
 * activity, either with result code 222 or after opening an external link.
 */
package ru.telrolio.jkh_lib.System;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

import ru.telrolio.jkh_lib.R;

public class WebActivity extends ActivitySubjectArea {

    //WEBVIEW
    Context ctx = this;
    WebView webView;
    protected Intent intent;

    String successExitUrl = "";
    String ifExternalOpen = "";
    String ifExternalOpenUrl = "";

    /**
     * Layout resource; it must contain `webview` and `progressBarWeb`, since both are looked up by
     * id below.
     */
    protected int getViewRes() {
        return R.layout.web;
    }

    @Override
    protected boolean RestartIfNoData() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getViewRes());

        intent = getIntent();

        // Any of these three extras may be absent and therefore null; `onPageFinished` treats null
        // and empty as "not configured".
        successExitUrl = intent.getStringExtra("successExitUrl");
        ifExternalOpen = intent.getStringExtra("ifExternalOpen");
        ifExternalOpenUrl = intent.getStringExtra("ifExternalOpenUrl");
        webView = findViewById(R.id.webview);
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            // Zoom is on unless the caller passes `needZoom` = false.
            webView.getSettings().setBuiltInZoomControls(intent.getBooleanExtra("needZoom", true));
            webView.getSettings().setSupportZoom(intent.getBooleanExtra("needZoom", true));
            webView.setWebChromeClient(new WebChromeClient() {
                // Each progress tick re-shows the bar, and it is hidden again at 100.
                public void onProgressChanged(WebView view, int progress) {
                    Log.d("WEBP", Integer.toString(progress));
                    findViewById(R.id.progressBarWeb).setVisibility(View.VISIBLE);
                    if (progress == 100) {
                        findViewById(R.id.progressBarWeb).setVisibility(View.GONE);
                    }
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    Log.d("WEB", url);
                    URL u = null;
                    try {
                        u = new URL(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    String path;
                    if (u != null) {
                        path = u.getPath();
                    } else {
                        path = url;
                    }
                    path = path.toLowerCase();

                    // Non-document http(s) links are decided by `openLink`. Its default `false`
                    // lets the `WebView` load them itself.
                    if (!path.endsWith(".pdf") && !path.endsWith(".xls") && !path.endsWith(".xlsx") && !path.endsWith(".csv") && !path.endsWith(".doc") && !path.endsWith(".docx")) {
                        if (url.startsWith("http:") || url.startsWith("https:")) {
                            Log.d("WEBO", url);
                            return openLink(view, url);
                        }
                    }
                    if (path.endsWith(".pdf") || path.endsWith(".xls") || path.endsWith(".xlsx") || path.endsWith(".csv") || path.endsWith(".doc") || path.endsWith(".docx")) {
                        // Documents are loaded through the Google Docs viewer with the original
                        // URL appended as its `url` parameter, so the file is shown inside this
                        // `WebView`.
                        url = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + url;
                        findViewById(R.id.progressBarWeb).setVisibility(View.VISIBLE);
                        view.loadUrl(url);
                    } else {
                        // Reached for non-http(s) schemes such as `tel:` or `mailto:`; if no app
                        // handles the link, a toast is shown instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ctx, "Не найдено приложения для открытия ссылки", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Returning true tells the `WebView` not to load the original request itself.
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d("WEBF", url);
                    findViewById(R.id.progressBarWeb).setVisibility(View.GONE);
                    findViewById(R.id.webview).setVisibility(View.VISIBLE);

                    // A prefix match means any finished page under `successExitUrl` ends the
                    // activity with result 222 and no data.
                    if (successExitUrl != null && !successExitUrl.equals("")){
                        if (url.startsWith(successExitUrl)){
                            setResult(222, null);
                            finish();
                        }
                    }
                    if (ifExternalOpen != null && !ifExternalOpen.equals("")){
                        if (url.startsWith(ifExternalOpen)){
                            Intent intent = null;
                            // The literal string "null" counts as unset, as well as null and
                            // empty. In that case the matched `ifExternalOpen` prefix itself is
                            // opened. Failures to start the activity are ignored, and the activity
                            // finishes either way.
                            if (ifExternalOpenUrl != null && !ifExternalOpenUrl.equals("") && !ifExternalOpenUrl.equals("null"))
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ifExternalOpenUrl));
                            else
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ifExternalOpen));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                            finish();
                        }
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d("WEBS", url);
                    findViewById(R.id.progressBarWeb).setVisibility(View.VISIBLE);
                }
            });

            String mode = intent.getStringExtra("Mode");
            // `Mode` must be present, since a switch on a null string throws
            // `NullPointerException`. An unknown mode loads nothing.
            switch (mode) {
                case "url":
                    Url();
                    break;
                case "post":
                    Post();
                    break;
                case "pay":
                    Pay();
                    break;
                case "html":
                    Html();
                    break;
            }
            registerForContextMenu(webView);
        }
    }

    /**
     * Identical to `Url()`: a GET load of the `url` extra.
     */
    void Pay() {
        String url = intent.getStringExtra("url");
        Log.d("WEB", url);
        webView.loadUrl(url);
    }

    void Url() {
        String url = intent.getStringExtra("url");
        Log.d("WEB", url);
        webView.loadUrl(url);
    }

    void Post() {
        String url = intent.getStringExtra("url");
        String postData = intent.getStringExtra("postData");
        Log.d("WEB", url);
        // `getBytes()` encodes the body with the platform default charset, and the `postData`
        // extra must be present.
        webView.postUrl(url, postData.getBytes());
    }

    void Html() {
        String html = intent.getStringExtra("html");
        // With a null base URL the content gets an `about:blank` origin, so relative links in the
        // HTML do not resolve to a site.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * Hook for link clicks on ordinary http(s) pages. Return true once a link has been handled, so
     * the `WebView` does not load it. The default false lets the `WebView` navigate to the link.
     */
    protected boolean openLink(WebView view, String url){
        // Открываем любые ссылки в webview, переопределить в дочерних классах нужном функционале
        return false;
    }
}
