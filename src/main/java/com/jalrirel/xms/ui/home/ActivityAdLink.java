/*
 * Opens an external link in an embedded WebView, with the title taken from the intent; back steps
 * through the page history before the screen closes.
 */
package com.jalrirel.xms.ui.home;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.ui.ActivityBase;

/**
 * 广告外链：在 WebView 中打开 "link"，标题为 "title"
 */
public class ActivityAdLink extends ActivityBase {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_ad_link);
        ((TextView) findViewById(R.id.header_title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.aty_ad_link_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // 页面内的跳转留在本页打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("link"));
    }

    @Override
    public void onBackPressed() {
        // Goes back a page while this WebView has history, and closes the activity only when there
        // is none left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
