// Stand-in for the Alibaba trade SDK's page.ItemDetailPage: opens the item URL of TradeSdkContext in
// TradeWebViewActivity (an empty id fails with code 14).
package com.alibaba.sdk.android.trade.page;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeSdkContext;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.webview.UiSettings;

import java.util.Map;

public class ItemDetailPage extends Page {
	private final String itemId;
	private final Map<String, String> params;

	/** itemId: 商品ID或openItemId；params: 附加在URL上的参数，可为null */
	public ItemDetailPage(String itemId, Map<String, String> params) {
		this.itemId = itemId;
		this.params = params;
	}

	@Override
	public void show(TaokeParams taokeParams, Activity activity, UiSettings uiSettings, TradeProcessCallback callback) {
		if (TextUtils.isEmpty(itemId)) {
			CommonUtils.onFailure(callback, ResultCode.create(14, "itemId"));
			return;
		}
		Uri.Builder url = Uri.parse(String.format(TradeSdkContext.itemUrlFormat, Uri.encode(itemId))).buildUpon();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				url.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		TradeWebViewActivity.start(activity, url.build().toString(), null);
	}
}
