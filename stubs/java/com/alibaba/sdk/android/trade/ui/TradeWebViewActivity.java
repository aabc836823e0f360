// Stand-in for the Alibaba trade SDK's ui.TradeWebViewActivity: a WebView showing the "url" extra under the "title"
// extra. It never reports a payment.
package com.alibaba.sdk.android.trade.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.sdk.android.system.RequestCode;

public class TradeWebViewActivity extends Activity {

	/** 以OPEN_H5_TRADE打开url，title可为null */
	public static void start(Activity activity, String url, String title) {
		Intent intent = new Intent(activity, TradeWebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		activity.startActivityForResult(intent, RequestCode.OPEN_H5_TRADE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			setTitle(title);
		}
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
