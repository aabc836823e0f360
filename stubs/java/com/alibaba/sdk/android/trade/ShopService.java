// Stand-in for the Alibaba trade SDK's ShopService interface (implemented by first-commit trade/shop/ShopServiceImpl.java).
package com.alibaba.sdk.android.trade;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.webview.UiSettings;

import java.util.Map;

public interface ShopService {
	void showShopByShopId(Activity activity, TradeProcessCallback callback, UiSettings uiSettings, long openId, int openType, Map<String, String> itemDetailRequestParams, TaokeParams taokeParams);
}
