/*
 * Validates promotion requests and opens the promotion pages. showPromotions adds one identifying
 * query parameter to TradeSdkContext.promotionUrl and hands the builder to ShowPromotionsTask once
 * initialisation is done. showETicketDetail forwards the order number to ETicketDetailTask the
 * same way.
 */
package com.alibaba.sdk.android.trade.promotion;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.trade.PromotionService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeSdkContext;
import com.alibaba.sdk.android.util.CommonUtils;

public final class PromotionServiceImpl implements PromotionService {


    @Override
    public void showPromotions(Activity activity, String type, String id, FailureCallback failureCallback) {
        // Requires a non-null activity, whose toString() is used in the log line.
        TradeSdkContext.logger.logi("BaichuanTLOG", String.format("PromotionServiceImpl.showPromotions(): type:%s param:%s activity:%s", type, id, activity.toString()));

        Uri.Builder urlBuilder = Uri.parse(TradeSdkContext.promotionUrl).buildUpon();
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
            CommonUtils.onFailure(failureCallback, ResultCode.create(14, "type, param"));
            return;
        }

        // A shop ID is added unchanged as sn. An auction ID is decoded first and added as itid,
        // failing with code 651 when it cannot be decoded. Any other type fails with code 14.
        if ("shop".equals(type)) {
            urlBuilder.appendQueryParameter("sn", id);
        } else if ("auction".equals(type)) {
            Long itemId = TradeSdkContext.securityService.analyzeItemId(id);
            if (itemId == null) {
                CommonUtils.onFailure(failureCallback, ResultCode.create(651));
                return;
            }
            urlBuilder.appendQueryParameter("itid", itemId.toString());
        } else {
            CommonUtils.onFailure(failureCallback, ResultCode.create(14, "type must be shop or auction"));
            return;
        }

        // No trade callback is passed to the wait task; the failures above go only to
        // failureCallback.
        CommonUtils.startInitWaitTask(activity, null, new ShowPromotionsTask(this, activity, urlBuilder), "api_showPromotions");

    }

    @Override
    public void showETicketDetail(Activity activity, long ttid, TradeProcessCallback callback) {
        // ttid is passed through as given, with no validation in this method.
        TradeSdkContext.logger.logi("BaichuanTLOG", String.format("PromotionServiceImpl.showETicketDetail(): orderId:%s activity:%s", ttid, activity.toString()));
        //check if init is finished
        CommonUtils.startInitWaitTask(activity, callback, new ETicketDetailTask(this, activity, callback, ttid),"api_showETicketDetail");
    }


}
