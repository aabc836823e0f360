/*
 * Builds and dispatches the UI bus request that opens a shop page. The constructor only captures
 * its arguments; run merges the caller's parameters with configured defaults, derives an ordered
 * list of preferred handlers from the configured detail mode and the default view type, and
 * executes the request through the default UIBus.
 */
package com.alibaba.sdk.android.trade.shop;

import android.app.Activity;

import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeSdkContext;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.ui.bus.UIBus;
import com.alibaba.sdk.android.ui.bus.UIBusRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ShowShopTask implements Runnable{
	final Activity activity;
	final long openId;
	final TaokeParams taokeParams;
	final TradeProcessCallback callback;
	final Map itemDetailRequestParams;
	final int openType;
	final ShopServiceImpl owner;
	
	ShowShopTask(
	    final ShopServiceImpl owner, final TradeProcessCallback callback, final TaokeParams params, long openId, final int openType, final Map itemDetailRequestParams, final Activity activity){
	    this.owner = owner ;
	    this.callback = callback ;
	    this.taokeParams = params ;
	    this.openId = openId ;
	    this.openType = openType ;
	    this.itemDetailRequestParams = itemDetailRequestParams ;
	    this.activity = activity ;
	}
	@Override
	public final void run() {
		// extraParams carries the callback and the taoke parameters as objects, while
		// contextParams below collects the caller's parameters together with the string values
		// added here.
		Map extraParams = new HashMap();

		extraParams.put("trade_tradeProcessCallback", callback);
		extraParams.put("trade_taokeParam", taokeParams);
		// 复制调用方参数，并补充默认的isv_code与pid
		Map contextParams = new HashMap();
		if (itemDetailRequestParams != null) {
			contextParams.putAll(itemDetailRequestParams);
		}
		// Defaults only fill gaps: a caller map that contains "pid" or "isv_code", even mapped to
		// null, keeps its own entry.
		if (!contextParams.containsKey("isv_code") && TradeConfigs.defaultISVCode != null) {
			contextParams.put("isv_code", TradeConfigs.defaultISVCode);
		}
		if (!contextParams.containsKey("pid") && TradeConfigs.defaultTaokePid != null) {
			contextParams.put("pid", TradeConfigs.defaultTaokePid);
		}
		// These three keys are written after the caller's entries, so they replace any same-named
		// keys the caller passed.
		contextParams.put("trade_api", "showShopByShopId");
		contextParams.put("trade_openId", String.valueOf(openId));
		contextParams.put("trade_openType", String.valueOf(openType));
		extraParams.put("ui_contextParams", contextParams);

		UIBusRequest request = new UIBusRequest();
		request.activity = activity;
		request.url = "alisdkui://showShopByShopId";

		// 根据模式配置设置WebView加载引擎
		String itemDetailViewType = itemDetailRequestParams == null ? null : (String) itemDetailRequestParams.get("itemDetailViewType");
		// The configured mode wins unless it is "auto", which is also the result when the setting
		// is absent.
		String detailMode = TradeSdkContext.configs.getStringValue("TRADE_DETAIL_MODE", "auto");
		// 配置为auto时，使用调用方传入的视图类型
		if ("auto".equals(detailMode)) {
			detailMode = itemDetailViewType;
		}

		// Example: mode "auto", itemDetailViewType "taobaoNative" and default type "taobaoH5" give
		// [nativeTaobaoShopHandlerInfoBuilder, h5TaobaoShopHandlerInfoBuilder]; if both resolve to
		// the same name it appears twice.
		String preferHandleStr = ShopServiceImpl.handlerFor(detailMode);
		String preferSecondHandleStr = ShopServiceImpl.handlerFor(TradeConfigs.defaultItemDetailWebViewType);

		List<String> list = new ArrayList<String>(2);
		if (preferHandleStr != null) {
			list.add(preferHandleStr);
		}

		if (preferSecondHandleStr != null) {
			list.add(preferSecondHandleStr);
		}

		// When neither type maps to a handler the request gets null instead of an empty array.
		String[] preferredHandlers = list.size() == 0 ? null : list.toArray(new String[0]);
		request.preferredHandlers = preferredHandlers;
		request.extraParams = extraParams;
		request.scenario = 3;
		UIBus.getDefault().execute(request);	
	}
	
}
