/*
 * Turns the caller's order items into internal items and fetches the H5 confirm page URL for them.
 * It then either posts a ConfirmFailureTask to TradeSdkContext.uiTaskRunner or opens the confirm
 * page with the stored activity, callback and extra.
 */
package com.alibaba.sdk.android.trade.confirm;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeSdkContext;
import com.alibaba.sdk.android.trade.impl.TradeUrlHelper;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;
import com.alibaba.sdk.android.trade.model.InternalOrderItem;

import java.io.Serializable;
import java.util.List;

/**
 * 交易结算页面任务实现类
 */
final class ConfirmUrlTask implements Runnable {
    final List items;
    final TradeProcessCallback callback;
    final Activity activity;
    final Serializable extra;
    ConfirmUrlTask(List items, TradeProcessCallback callback, Activity activity, Serializable extra) {
        this.items = items;
        this.callback = callback;
        this.activity = activity;
        this.extra = extra;
    }

    @Override
    public final void run() {
        List<InternalOrderItem> itemList = TradeUrlHelper.toInternalItems(items, callback);
        // A null list ends the task here. The callback was already handed to toInternalItems, and
        // this method reports nothing itself.
        if (itemList == null) {
            return;
        }

        H5ConfirmPageUrlResp confirmPageResp = TradeUrlHelper.fetchConfirmPage(itemList);
        // The failure task receives this task and the response and runs on the UI task runner, so
        // this method does nothing further.
        if (confirmPageResp.success == false) {
            TradeSdkContext.uiTaskRunner.postUITask(new ConfirmFailureTask(this,confirmPageResp));
            return;
        }
        //open confirm page
        TradeUrlHelper.openConfirmPage(this.activity, this.callback, confirmPageResp.confirmPageURL, this.extra);
    }
}
