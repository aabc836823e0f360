// Stand-in for the Alibaba trade SDK's impl.TaokeTraceReporter: taoke (affiliate) traces are only logged, and a
// "traced" URL is the URL itself.
package com.alibaba.sdk.android.trade.impl;

import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.trade.model.TaokeParams;

public class TaokeTraceReporter {
	public static final TaokeTraceReporter INSTANCE = new TaokeTraceReporter();

	public Result buildTraceResult(Long itemId, String url, String pid, String unionId) {
		return new Result<String>(true, url);
	}

	/** itemId为String或Long */
	public void reportTaoke(Object itemId, String url, TaokeParams taokeParams, String traceName) {
		TradeSdkContext.logger.logi("TaokeTrace", traceName + " itemId:" + itemId + " pid:" + taokeParams.pid + " url:" + url);
	}

	public void reportTaokeTrace(Long itemId, String url, TaokeParams taokeParams, String traceName) {
		reportTaoke(itemId, url, taokeParams, traceName);
	}
}
