// Stand-in for the Alibaba trade SDK's TradeConfigs: the app-wide trade defaults (none set by the app).
package com.alibaba.sdk.android.trade;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;

public class TradeConfigs {
	public static TradeProcessCallback defaultTradeProcessCallback;
	public static String defaultISVCode;
	public static String defaultTaokePid;
	public static String defaultItemDetailWebViewType = "taobaoH5";
}
