// Stand-in for the Alibaba trade SDK's PromotionService interface (implemented by first-commit PromotionServiceImpl).
package com.alibaba.sdk.android.trade;

import android.app.Activity;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;

public interface PromotionService {
	void showPromotions(Activity activity, String type, String id, FailureCallback failureCallback);

	void showETicketDetail(Activity activity, long ttid, TradeProcessCallback callback);
}
