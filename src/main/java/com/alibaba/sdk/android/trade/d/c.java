package com.alibaba.sdk.android.trade.d;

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

final class c implements Runnable{
	final Activity f;
	final long c;
	final TaokeParams b_3;
	final TradeProcessCallback a;
	final Map e;
	final int d;
	final b g;
	
	c(
	    final b owner, final TradeProcessCallback callback, final TaokeParams params, long openId, final int openType, final Map extraParams, final Activity activity){
	    this.g = owner ;
	    this.a = callback ;
	    this.b_3 = params ;
	    this.c = openId ;
	    this.d = openType ;
	    this.e = extraParams ;
	    this.f = activity ;
	}
	@Override
	public final void run() {
		Map tempDefault = new HashMap();

		tempDefault.put("trade_tradeProcessCallback", a);
		tempDefault.put("trade_taokeParam", b_3);
		// 复制调用方参数，并补充默认的isv_code与pid
		Map uiBusiness = new HashMap();
		if (e != null) {
			uiBusiness.putAll(e);
		}
		if (!uiBusiness.containsKey("isv_code") && TradeConfigs.defaultISVCode != null) {
			uiBusiness.put("isv_code", TradeConfigs.defaultISVCode);
		}
		if (!uiBusiness.containsKey("pid") && TradeConfigs.defaultTaokePid != null) {
			uiBusiness.put("pid", TradeConfigs.defaultTaokePid);
		}
		uiBusiness.put("trade_api", "showShopByShopId");
		uiBusiness.put("trade_openId", String.valueOf(c));
		uiBusiness.put("trade_openType", String.valueOf(d));
		tempDefault.put("ui_contextParams", uiBusiness);

		UIBusRequest request = new UIBusRequest();
		request.activity = f;
		request.url = "alisdkui://showShopByShopId";

		// 根据模式配置设置WebView加载引擎
		String detailMode = null;
		String itemDetailViewType = e == null ? null : (String) e.get("itemDetailViewType");
		detailMode = TradeSdkContext.configs.getStringValue("TRADE_DETAIL_MODE", "auto");
		// 配置为auto时，使用调用方传入的视图类型
		if ("auto".equals(detailMode)) {
			detailMode = itemDetailViewType;
		}

		String preferHandleStr = null;
		String preferSecondHandleStr = null;
		preferHandleStr = g.b(detailMode);
		preferSecondHandleStr = g.b(TradeConfigs.defaultItemDetailWebViewType);

		List<String> list = new ArrayList<String>(2);
		if (preferHandleStr != null) {
			list.add(preferHandleStr);
		}

		if (preferSecondHandleStr != null) {
			list.add(preferSecondHandleStr);
		}

		String[] preferredHandlers = list.size() == 0 ? null : list.toArray(new String[0]);
		request.preferredHandlers = preferredHandlers;
		request.extraParams = tempDefault;
		request.scenario = 3;
		UIBus.getDefault().execute(request);	
	}
	
}
