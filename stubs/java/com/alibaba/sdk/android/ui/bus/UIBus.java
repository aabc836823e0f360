// Stand-in for the Alibaba SDK's ui.bus.UIBus: no URL filters; execute opens the request's page in
// TradeWebViewActivity (the shop scheme becomes the shop URL of TradeSdkContext).
package com.alibaba.sdk.android.ui.bus;

import com.alibaba.sdk.android.trade.impl.TradeSdkContext;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;

import java.util.Map;

public class UIBus {
	private static final UIBus DEFAULT = new UIBus();

	public static UIBus getDefault() {
		return DEFAULT;
	}

	public String doFilters(UIBusRequest request) {
		return request.url;
	}

	public void execute(UIBusRequest request) {
		String url = request.url;
		if ("alisdkui://showShopByShopId".equals(url)) {
			url = String.format(TradeSdkContext.shopUrlFormat, ((Map) request.extraParams.get("ui_contextParams")).get("trade_openId"));
		}
		TradeWebViewActivity.start(request.activity, url, null);
	}
}
