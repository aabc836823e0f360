/*
 * Resolves an item identifier into a numeric item ID and opens the cart page for it.
 * CartServiceImpl builds this task and hands it to CommonUtils.startInitWaitTask. When it runs, it
 * forwards all stored fields, plus a fixed set of UI context parameters, to
 * CartPageLauncher.openCartUrl.
 */
package com.alibaba.sdk.android.trade.cart;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.security.SecurityService;
import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeSdkContext;
import com.alibaba.sdk.android.trade.model.TaokeParams;

import java.util.HashMap;
import java.util.Map;

/**
 * 添加到购物车任务实现类
 */
final class CartOpenTask extends AbsRunnable {
    final CartServiceImpl service;
    final String openItemId;
    final Activity activity;
    final TradeProcessCallback callback;
    final String title;
    final Map exParams;
    final TaokeParams taokeParams;
    final String traceName;
    CartOpenTask(CartServiceImpl service, String openItemId, Activity activity, TradeProcessCallback callback, String title, Map exParams, TaokeParams taokeParams, String traceName) {
        this.service = service;
        this.openItemId = openItemId;
        this.activity = activity;
        this.callback = callback;
        this.title = title;
        this.exParams = exParams;
        this.taokeParams = taokeParams;
        this.traceName = traceName;
    }

    @Override
    public final void runWithoutException() {
        // Stays null when openItemId is empty or the security service is absent. A digit-only
        // string such as "123" is used as is; anything else, such as "abc123", is decoded by
        // analyzeItemId.
        String itemId = null;
        if (!TextUtils.isEmpty(this.openItemId)) {
            if (this.openItemId.matches("^\\d+$")) {
                itemId = this.openItemId;
            } else {
                SecurityService securityService = TradeSdkContext.securityService;
                if (securityService != null) {
                    itemId = String.valueOf(securityService.analyzeItemId(this.openItemId));
                }
            }
        }
        // These three entries reach the web view activity as the ui_contextParams extra, with
        // trade_api set to the name of the showCart API.
        HashMap<String, String> uiContextParams = new HashMap<String, String>();
        uiContextParams.put("trade_api", "showCart");
        uiContextParams.put("h5WebViewType", "taobaoH5");
        uiContextParams.put("isv_code", TradeConfigs.defaultISVCode);
        CartPageLauncher.INSTANCE.openCartUrl(this.activity, this.callback, this.title, itemId, this.exParams, taokeParams, traceName, uiContextParams);
    }

}
