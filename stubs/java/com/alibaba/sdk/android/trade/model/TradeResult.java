// Stand-in for the Alibaba trade SDK's model.TradeResult: the orders of a payment.
package com.alibaba.sdk.android.trade.model;

import java.util.List;

public class TradeResult {
	public List<Long> paySuccessOrders;
	public List<Long> payFailedOrders;
}
