// Stand-in for the Alibaba trade SDK's page.Page: a page that TradeService.show opens.
package com.alibaba.sdk.android.trade.page;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.webview.UiSettings;

public abstract class Page {
	public abstract void show(TaokeParams taokeParams, Activity activity, UiSettings uiSettings, TradeProcessCallback callback);
}
