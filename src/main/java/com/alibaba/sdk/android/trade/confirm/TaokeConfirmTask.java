/*
 * Opens a confirm page for a single order item with taoke tracing. It checks taokeParams and its
 * pid, converts the item through TradeUrlHelper, and fetches the confirm page URL. A failed fetch
 * posts a TaokeConfirmFailureTask to the UI task runner. On success, the trace step chosen by
 * TAOKE_TRACE_TYPE runs before the page opens, so a type-1 trace URL can replace the confirm URL.
 */
package com.alibaba.sdk.android.trade.confirm;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TaokeTraceReporter;
import com.alibaba.sdk.android.trade.impl.TradeSdkContext;
import com.alibaba.sdk.android.trade.impl.TradeUrlHelper;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;
import com.alibaba.sdk.android.trade.model.InternalOrderItem;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Taoke交易结算页面任务实现类
 */
final class TaokeConfirmTask implements Runnable {
    final TaokeParams taokeParams;
    final TradeProcessCallback callback;
    final OrderItem orderItem;
    final String traceName;
    final Activity activity;
    final Serializable extra;


    TaokeConfirmTask(TaokeParams taokeParams, TradeProcessCallback callback, OrderItem orderItem, String traceName, Activity activity, Serializable extra) {
        this.taokeParams = taokeParams;
        this.callback = callback;
        this.orderItem = orderItem;
        this.traceName = traceName;
        this.activity = activity;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Fails with code 14, naming taokeParams and its pid, before any conversion or fetch.
        if(this.taokeParams==null || TextUtils.isEmpty(this.taokeParams.pid)){
            CommonUtils.onFailure(callback, ResultCode.create(14, "taokeParams, taokeParams.pid"));
            return;
        }
        InternalOrderItem item = TradeUrlHelper.toInternalItem(orderItem, callback);
        if (item == null) {
            return;
        }
        // fetchConfirmPage takes a list, so the single item is wrapped in a one-element list.
        List<InternalOrderItem> items = new ArrayList<>(1);
        items.add(item);


        H5ConfirmPageUrlResp confirmPageResp = TradeUrlHelper.fetchConfirmPage(items);
        if (confirmPageResp.success == false) {
            TradeSdkContext.uiTaskRunner.postUITask(new TaokeConfirmFailureTask(this,confirmPageResp));
            return;
        }

        // With type 1, the URL is replaced only when the trace result succeeds and carries
        // non-empty text. Any other value, including the default 2, reports the trace and leaves
        // the fetched URL unchanged. Long.valueOf requires item.itemId to parse as a long.
        if(TradeSdkContext.configs.getIntValue("TAOKE_TRACE_TYPE", 2) == 1) {
            Result traceResult = TaokeTraceReporter.INSTANCE.buildTraceResult(Long.valueOf(item.itemId), confirmPageResp.confirmPageURL, taokeParams.pid, taokeParams.unionId);
            if(traceResult.isSuccess() && (!TextUtils.isEmpty((CharSequence) traceResult.data))){
                confirmPageResp.confirmPageURL = (String) traceResult.data;
            }
        }else{
            //new trace service
            TaokeTraceReporter.INSTANCE.reportTaoke(Long.valueOf(item.itemId), confirmPageResp.confirmPageURL, this.taokeParams, this.traceName);
        }

        //open confirm page
        TradeUrlHelper.openConfirmPage(this.activity, this.callback, confirmPageResp.confirmPageURL, this.extra);
    }
}
