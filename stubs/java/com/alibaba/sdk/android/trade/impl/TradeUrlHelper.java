// Stand-in for the Alibaba trade SDK's impl.TradeUrlHelper: order items to item ids, and the confirm page. The
// stand-in shop answers a confirm page for the given item ids on its own host; no order there is ever paid.
package com.alibaba.sdk.android.trade.impl;

import android.app.Activity;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;
import com.alibaba.sdk.android.trade.model.InternalOrderItem;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TradeUrlHelper {

	/** 失败时已通知cb并返回null */
	public static List<InternalOrderItem> toInternalItems(List items, TradeProcessCallback cb) {
		if (items == null || items.isEmpty()) {
			CommonUtils.onFailure(cb, ResultCode.create(14, "orderItems"));
			return null;
		}
		List<InternalOrderItem> result = new ArrayList<InternalOrderItem>(items.size());
		for (Object item : items) {
			InternalOrderItem internal = toInternalItem((OrderItem) item, cb);
			if (internal == null) {
				return null;
			}
			result.add(internal);
		}
		return result;
	}

	/** 失败时已通知cb并返回null */
	public static InternalOrderItem toInternalItem(OrderItem item, TradeProcessCallback cb) {
		String id = item == null ? null : item.itemId;
		Long itemId = id == null ? null : TradeSdkContext.securityService.analyzeItemId(id);
		if (itemId == null) {
			CommonUtils.onFailure(cb, ResultCode.create(651));
			return null;
		}
		InternalOrderItem internal = new InternalOrderItem();
		internal.itemId = itemId.toString();
		return internal;
	}

	public static H5ConfirmPageUrlResp fetchConfirmPage(List<InternalOrderItem> items) {
		StringBuilder ids = new StringBuilder();
		for (InternalOrderItem item : items) {
			ids.append(ids.length() == 0 ? "" : ",").append(item.itemId);
		}
		H5ConfirmPageUrlResp resp = new H5ConfirmPageUrlResp();
		resp.success = true;
		resp.confirmPageURL = String.format(TradeSdkContext.confirmUrlFormat, ids);
		return resp;
	}

	public static void openConfirmPage(final Activity activity, TradeProcessCallback cb, final String url, Serializable extra) {
		TradeSdkContext.uiTaskRunner.postUITask(new Runnable() {
			@Override
			public void run() {
				TradeWebViewActivity.start(activity, url, null);
			}
		});
	}
}
