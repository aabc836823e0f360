/*
 * Validates a trade page request and forwards it to the page itself. show logs its inputs, falls
 * back to the globally configured callback when none is given, and reports a failure through that
 * callback for a missing activity or page before it delegates to Page.show.
 */
package com.alibaba.sdk.android.trade.impl;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.TradeService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.page.Page;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.webview.UiSettings;

/**
 * TradeService {@link TradeService} 服务的实现.
 *@see TradeService
 */
public final class TradeServiceImpl implements TradeService {
	

	/**
	 * 校验参数后，把页面交给{@link Page#show(TaokeParams, Activity, UiSettings, TradeProcessCallback)}处理.
	 */
	@Override
	public final void show(Page page, TaokeParams taokeParams, Activity activity,
			UiSettings uiSettings, TradeProcessCallback tradeProcessCallback) {

		// Logging runs before any check, so calls that then fail validation are still traced; a
		// null taokeParams is logged as "null" without reading pid.
		TradeSdkContext.logger
				.logi(
						"BaichuanTLOG",
						new StringBuilder("TradeServiceImpl.show(): page: ")
								.append(String.valueOf(page))
								.append(" taoke.pid: ")
								.append(taokeParams == null ? "null" : taokeParams.pid)
								.append(" activity:")
								.append(String.valueOf(activity)).toString());

		if (tradeProcessCallback == null) {
			tradeProcessCallback = TradeConfigs.defaultTradeProcessCallback;
		}

		// With no caller callback and no configured default there is nowhere to report errors, so
		// the call returns without showing anything or reporting a failure.
		if (tradeProcessCallback == null) {
			return;
		}
		// Activity is checked before page, so when both are null only the Activity failure is
		// reported.
		if (activity == null) {
			CommonUtils.onFailure(
					tradeProcessCallback,
					ResultCode.create(14, "Activity"));
			return;
		} else if (page == null) {
			CommonUtils.onFailure(
					tradeProcessCallback,
					ResultCode.create(14, "Page"));
			return;
		}
		page.show(taokeParams, activity, uiSettings, tradeProcessCallback);

	}

}
