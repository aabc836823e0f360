// Stand-in for the Alibaba trade SDK's impl.TradeSdkContext: the shared state that the SDK's init would fill. The
// shop URLs point at a host that never resolves (.invalid), so every page shows the WebView's error page.
package com.alibaba.sdk.android.trade.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.security.SecurityService;

public class TradeSdkContext {
	/** 没有云控服务：全数字的ID即商品ID，非数字的openItemId无法解析（返回null） */
	public static SecurityService securityService = openItemId -> openItemId != null && openItemId.matches("^\\d+$")
			? Long.valueOf(openItemId) : null;
	public static Logger logger = new Logger();
	public static Configs configs = new Configs();
	public static UITaskRunner uiTaskRunner = new UITaskRunner();

	/** 商品ID, exparams */
	public static String cartUrlFormat = "https://h5.shop.invalid/cart/add.htm?itemId=%s&%s";
	public static String cartUrl = "https://h5.shop.invalid/cart/my_cart.htm";
	public static String promotionUrl = "https://h5.shop.invalid/promotion/list.htm";
	/** 加购成功后跳转的页面 */
	public static String addToCartSuccessPattern = "https?://h5\\.shop\\.invalid/cart/add_success\\.htm([?#].*)?";
	/** 商品ID或openItemId */
	public static String itemUrlFormat = "https://h5.shop.invalid/item.htm?id=%s";
	public static String shopUrlFormat = "https://h5.shop.invalid/shop/view_shop.htm?shop_id=%s";
	/** 逗号分隔的商品ID */
	public static String confirmUrlFormat = "https://h5.shop.invalid/order/confirm_order.htm?itemIds=%s";
	public static String eticketUrlFormat = "https://h5.shop.invalid/eticket/detail.htm?orderId=%s";

	public static class Logger {
		public void logi(String tag, String msg) {
			Log.i(tag, msg);
		}
	}

	/** 没有服务端配置：总是返回默认值 */
	public static class Configs {
		public int getIntValue(String key, int defaultValue) {
			return defaultValue;
		}

		public String getStringValue(String key, String defaultValue) {
			return defaultValue;
		}
	}

	public static class UITaskRunner {
		public void postUITask(Runnable task) {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}
}
