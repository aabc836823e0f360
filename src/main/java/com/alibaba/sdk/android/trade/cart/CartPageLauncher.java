/*
 * Builds the intent that opens TradeWebViewActivity for a cart page and starts it for a result
 * with RequestCode.OPEN_H5_TRADE. openCartUrl derives the URL from TradeSdkContext.cartUrlFormat
 * and tags it for the cart flow. It then applies the taoke trace step chosen by configuration, and
 * reports failure code 651 when no item ID is given. openCart opens the fixed
 * TradeSdkContext.cartUrl instead. The shared instance holds no fields besides constants.
 */
package com.alibaba.sdk.android.trade.cart;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.system.RequestCode;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TaokeTraceReporter;
import com.alibaba.sdk.android.trade.impl.TradeSdkContext;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.util.HttpHelper;
import com.alibaba.sdk.android.util.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class CartPageLauncher {

    public static final String TAG = "a";

    private CartPageLauncher(){

    }

    public static final CartPageLauncher INSTANCE = new CartPageLauncher();

    /**
     * 使用指定URL启动WebView
     * @param activity 当前的activity
     * @param callback 回调函数
     * @param title WebView的标题
     * @param openItemId 商品ID
     * @param cartParams 附加的参数
     * @param taokeParams 淘客参数
     * @param traceName 淘客打点使用的名称
     * @param uiContextParams WebView的上下文参数
     */
    public static void openCartUrl(Activity activity, TradeProcessCallback callback,String title,String openItemId, Map<String, String> cartParams, TaokeParams taokeParams, String traceName, HashMap<String, String> uiContextParams) {
        // Stored before any check, so the callback is registered in CallbackContext even on the
        // failure path below.
        CallbackContext.tradeProcessCallback = callback;
        String cartUrl = null;
        if (openItemId != null) {
            String exparamsString = "";
            if (cartParams != null) {
                exparamsString = HttpHelper.encodeRequest(cartParams);
            }
            // The format receives the item ID first and the URL-encoded cartParams second; with no
            // cartParams the second argument is the empty string.
            cartUrl = String.format(TradeSdkContext.cartUrlFormat, openItemId, exparamsString);
            // Appends action_tae=cart and from_tae=true as query parameters and sets the fragment
            // to sku, replacing any fragment the formatted URL had.
            cartUrl = Uri.parse(cartUrl).buildUpon().appendQueryParameter("action_tae", "cart").appendQueryParameter("from_tae", "true").fragment("sku").build().toString();
        }

        if (cartUrl == null) {
            CommonUtils.onFailure(callback, ResultCode.create(651));
            return;
        }
        if (taokeParams != null && openItemId != null) {
            // Only a TAOKE_TRACE_TYPE of 1 replaces the URL with the trace result's data. Any
            // other value, including the default 2, reports the trace and keeps the URL.
            // Long.valueOf throws NumberFormatException if openItemId is not a decimal long.
            if (TradeSdkContext.configs.getIntValue("TAOKE_TRACE_TYPE", 2) == 1) {
                Result traceResult = TaokeTraceReporter.INSTANCE.buildTraceResult(Long.valueOf(openItemId), cartUrl, taokeParams.pid, taokeParams.unionId);
                cartUrl = (String) traceResult.data;
            } else {
                TaokeTraceReporter.INSTANCE.reportTaoke(openItemId, cartUrl, taokeParams, traceName);
            }
        }

        Intent intent = new Intent(activity, TradeWebViewActivity.class);
        intent.putExtra("url", cartUrl);
        intent.putExtra("title", title);
        intent.putExtra("ui_contextParams", uiContextParams);
        activity.startActivityForResult(intent, RequestCode.OPEN_H5_TRADE);

    }


    /**
     * 显示购物车
     *
     * @param activity 当前的activity
     */
    public static void openCart(Activity activity, HashMap<String, String> uiContextParams) {
        Intent intent = new Intent(activity, TradeWebViewActivity.class);
        intent.putExtra("url", TradeSdkContext.cartUrl);
        intent.putExtra("title", ResourceUtils.getString("com_taobao_tae_sdk_cart_title"));
        // The extra is left out, rather than set to null, when no context parameters are given.
        if(uiContextParams!=null)
            intent.putExtra("ui_contextParams",uiContextParams);
        activity.startActivityForResult(intent, RequestCode.OPEN_H5_TRADE);
    }
}
