// Stand-in for the Alibaba trade SDK's promotion.ShowPromotionsTask: opens the promotion page.
package com.alibaba.sdk.android.trade.promotion;

import android.app.Activity;
import android.net.Uri;

import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;

final class ShowPromotionsTask implements Runnable {
	final Activity activity;
	final Uri.Builder urlBuilder;

	ShowPromotionsTask(PromotionServiceImpl service, Activity activity, Uri.Builder urlBuilder) {
		this.activity = activity;
		this.urlBuilder = urlBuilder;
	}

	@Override
	public void run() {
		TradeWebViewActivity.start(activity, urlBuilder.build().toString(), null);
	}
}
