// Stand-in for the Alibaba trade SDK's cart.ShowCartTask: opens the cart page.
package com.alibaba.sdk.android.trade.cart;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;

final class ShowCartTask implements Runnable {
	final Activity activity;

	ShowCartTask(CartServiceImpl service, TradeProcessCallback callback, Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		CartPageLauncher.openCart(activity, null);
	}
}
