// Stand-in for the Alibaba SDK's callback.CallbackContext: the trade callback of the page last opened.
package com.alibaba.sdk.android.callback;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;

public class CallbackContext {
	public static TradeProcessCallback tradeProcessCallback;
}
