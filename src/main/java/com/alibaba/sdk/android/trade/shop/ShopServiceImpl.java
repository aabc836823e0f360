/*
 * Opens a shop page: showShopByShopId packs its arguments into a ShowShopTask for
 * CommonUtils.startInitWaitTask, and handlerFor turns a view type into the handler name
 * ShowShopTask puts in its preferred handler list.
 */
package com.alibaba.sdk.android.trade.shop;

import android.app.Activity;

import com.alibaba.sdk.android.trade.ShopService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.webview.UiSettings;

import java.util.Map;

public final class ShopServiceImpl implements ShopService {
	
	@Override
	public final void showShopByShopId(Activity activity,
			TradeProcessCallback callback, UiSettings uiSettings,
			long openId, int openType, Map<String, String> itemDetailRequestParams,
			TaokeParams taokeParams) {
		// The shop page request itself is only built when ShowShopTask.run executes.
		CommonUtils.startInitWaitTask(activity, callback, new ShowShopTask(this, callback, taokeParams, openId, openType, itemDetailRequestParams, 
				activity), "api_showTaokeItemDetail");
	}
	
	
	static String handlerFor(String viewType) { // 将WebView类型映射为对应的处理器名称
		String handler = null;
		// Any other value, including null, yields null, which ShowShopTask treats as no
		// preference.
		if ("taobaoH5".equals(viewType)) {
			handler = "h5TaobaoShopHandlerInfoBuilder";
		} else if ("taobaoNative".equals(viewType)) {
			handler = "nativeTaobaoShopHandlerInfoBuilder";
		}
		return handler;
	}

}
