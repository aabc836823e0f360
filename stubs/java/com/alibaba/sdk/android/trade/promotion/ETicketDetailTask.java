// Stand-in for the Alibaba trade SDK's promotion.ETicketDetailTask: opens the e-ticket page of an order.
package com.alibaba.sdk.android.trade.promotion;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeSdkContext;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;

final class ETicketDetailTask implements Runnable {
	final Activity activity;
	final long ttid;

	ETicketDetailTask(PromotionServiceImpl service, Activity activity, TradeProcessCallback callback, long ttid) {
		this.activity = activity;
		this.ttid = ttid;
	}

	@Override
	public void run() {
		TradeWebViewActivity.start(activity, String.format(TradeSdkContext.eticketUrlFormat, ttid), null);
	}
}
