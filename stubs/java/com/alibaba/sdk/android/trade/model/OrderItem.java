// Stand-in for the Alibaba trade SDK's model.OrderItem: one item of an order.
package com.alibaba.sdk.android.trade.model;

public class OrderItem {
	/** 商品ID或openItemId */
	public String itemId;
	public Long skuId;
	public int quantity;
}
