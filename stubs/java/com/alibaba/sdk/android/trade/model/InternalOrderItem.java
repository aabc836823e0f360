// Stand-in for the Alibaba trade SDK's model.InternalOrderItem: an order item with its resolved (numeric) item id.
package com.alibaba.sdk.android.trade.model;

public class InternalOrderItem {
	public String itemId;
}
