// Stand-in for the Alibaba Baichuan SDK's entry class com.alibaba.sdk.android.AlibabaSDK: hands out the trade
// services (first-commit impls) and the media stand-in, and reads the app's <meta-data>.
package com.alibaba.sdk.android;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.sdk.android.media.MediaServiceImpl;
import com.alibaba.sdk.android.trade.CartService;
import com.alibaba.sdk.android.trade.PromotionService;
import com.alibaba.sdk.android.trade.ShopService;
import com.alibaba.sdk.android.trade.TradeService;
import com.alibaba.sdk.android.trade.cart.CartServiceImpl;
import com.alibaba.sdk.android.trade.impl.TradeServiceImpl;
import com.alibaba.sdk.android.trade.promotion.PromotionServiceImpl;
import com.alibaba.sdk.android.trade.shop.ShopServiceImpl;
import com.alibaba.sdk.android.util.CommonUtils;

public class AlibabaSDK {

	/** 未知的服务返回null */
	public static <T> T getService(Class<T> c) {
		Object s = c == TradeService.class ? new TradeServiceImpl()
				: c == ShopService.class ? new ShopServiceImpl()
				: c == CartService.class ? new CartServiceImpl()
				: c == PromotionService.class ? new PromotionServiceImpl()
				: c == MediaService.class ? new MediaServiceImpl() : null;
		return c.cast(s);
	}

	/** 读取application的meta-data，没有时返回null */
	public static String getGlobalProperty(String key) {
		Context context = CommonUtils.getApplication();
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
