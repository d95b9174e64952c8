package com.obrador.kaba_key;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page given in the "URL" extra (the privacy policy).
 */
public class WebActivity extends KabaBaseActivity {
    public static final String URL_EXTRA = "URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        WebView webView = (WebView) findViewById(R.id.web_view);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // Without the URL extra, getStringExtra returns null, and that null is what gets loaded.
        webView.loadUrl(getIntent().getStringExtra(URL_EXTRA));
    }
}
