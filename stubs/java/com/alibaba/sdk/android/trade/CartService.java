// Stand-in for the Alibaba trade SDK's CartService interface (implemented by first-commit CartServiceImpl).
package com.alibaba.sdk.android.trade;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.cart.data.ALBBThemeType;
import com.alibaba.sdk.android.trade.model.TaokeParams;

import java.util.Map;

public interface CartService {
	void showCart(Activity activity, TradeProcessCallback callback);

	void addItem2Cart(Activity activity, TradeProcessCallback callback, String title, String itemIdOrOpenItemId, Map<String, String> exParams);

	void addTaoKeItem2Cart(Activity activity, TradeProcessCallback callback, String title, String itemIdOrOpenItemId, Map<String, String> exParams, TaokeParams taokeParams);

	String addItem2CartUrlWithItemId(String itemIdOrOpenItemId, ALBBThemeType themeType);

	String addTaokeItem2CartUrlWithItemId(String itemIdOrOpenItemId, ALBBThemeType themeType, TaokeParams taokeParams);

	boolean checkIsAddItemToCartSuccess(String url);
}
