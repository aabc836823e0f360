/*
 * Implements the public cart API. It validates item identifiers, opens the cart or add-to-cart
 * page, builds cart URLs for callers to load themselves, and checks a URL against the add-to-cart
 * success pattern. The page-opening methods log the call, resolve the identifier and substitute
 * TradeConfigs.defaultTradeProcessCallback for a null callback. On bad input they report failure
 * code 14; otherwise they hand a task to CommonUtils.startInitWaitTask. The URL builders run
 * synchronously, pass the URL through the UIBus filters, and return null instead of reporting a
 * failure.
 */
package com.alibaba.sdk.android.trade.cart;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.security.SecurityService;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.CartService;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.cart.data.ALBBThemeType;
import com.alibaba.sdk.android.trade.impl.TaokeTraceReporter;
import com.alibaba.sdk.android.trade.impl.TradeSdkContext;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.response.ResponseParser;
import com.alibaba.sdk.android.ui.bus.UIBus;
import com.alibaba.sdk.android.ui.bus.UIBusRequest;
import com.alibaba.sdk.android.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public final class CartServiceImpl implements CartService {
    /**
     * 显示购物车
     *
     * @param activity 当前的activity
     * @param callback 回调函数
     */
    @Override
    public final void showCart(final Activity activity, TradeProcessCallback callback) {
        // A null callback is replaced with the default, so failure and result reporting later has
        // a target.
        final TradeProcessCallback _callback = callback != null ? callback : TradeConfigs.defaultTradeProcessCallback;

        //检查是否初始化完成
        CommonUtils.startInitWaitTask(activity, _callback, new ShowCartTask(this, _callback, activity), "api_showCart");
    }

    /**
     * 添加商品到购物车
     *
     * @param activity             当前的activity
     * @param callback             回调函数
     * @param title                购物车页面的标题
     * @param itemIdOrOpenItemId   百川云控的openItemId，或者直接的itemId
     * @param exParams             附加的参数，参考exparams
     */
    @Override
    public final void addItem2Cart(Activity activity, TradeProcessCallback callback, String title, final String itemIdOrOpenItemId, final Map<String, String> exParams) {
        // Requires a non-null activity, because its toString() is called while building the log
        // line.
        TradeSdkContext.logger.logi("BaichuanTLOG",
                String.format("CartServiceImpl.addItem2Cart(): exParams:%s title:%s openItemId:%s activity:%s",
                        ResponseParser.mapToString(exParams),
                        title,
                        itemIdOrOpenItemId,
                        activity.toString()));
        final String openItemId;
        // Digit-only input such as "5123" is taken as the item ID. Other text is decoded by
        // analyzeItemId, and a null result or a missing security service leaves openItemId null.
        // Objects.toString with a null default keeps a null Long from becoming the text "null".
        if (!TextUtils.isEmpty(itemIdOrOpenItemId)) {
            if (itemIdOrOpenItemId.matches("^\\d+$")) {
                openItemId = itemIdOrOpenItemId;
            } else {
                SecurityService securityService = TradeSdkContext.securityService;
                if (securityService != null) {
                    openItemId = Objects.toString(securityService.analyzeItemId(itemIdOrOpenItemId), null);
                }else {
                    openItemId = null;
                }
            }
        }else {
            openItemId = null;
        }
        final TradeProcessCallback _callback = callback != null ? callback : TradeConfigs.defaultTradeProcessCallback;
        // Covers both empty input and a failed decode; the failure names openItemId, and no task
        // is started.
        if (TextUtils.isEmpty(openItemId)) {
            CommonUtils.onFailure(_callback, ResultCode.create(14, "openItemId"));
            return;
        }

        // Passes null taoke parameters, so the launcher skips the taoke trace step for plain
        // items.
        startCartTask(activity, _callback, title, openItemId, exParams, null, "api_addItem2Cart", "CartService.addItem2Cart");
    }


    /**
     * 添加淘客商品到购物车
     *
     * @param activity             当前的activity
     * @param callback             回调函数
     * @param title                购物车页面的标题
     * @param itemIdOrOpenItemId   百川云控的openItemId，或者直接的itemId
     * @param exParams             附加的参数，参考exparams
     * @param taokeParams 如果是taoke url，taoke的相关参数
     */
    @Override
    public final void addTaoKeItem2Cart(final Activity activity, TradeProcessCallback callback, String title, final String itemIdOrOpenItemId, final Map<String, String> exParams, final TaokeParams taokeParams) {
        TradeSdkContext.logger.logi("BaichuanTLOG",
                String.format("CartServiceImpl.addTaoKeItem2Cart(): exParams:%s title:%s openItemId:%s taoke.pid:%s activity:%s",
                        ResponseParser.mapToString(exParams),
                        title,
                        itemIdOrOpenItemId,
                        taokeParams == null? "null" : taokeParams.pid,
                        activity.toString()));
        // Same resolution as addItem2Cart: digits are kept and other text goes through
        // analyzeItemId. Empty input, a missing security service or a null decode all give null.
        String openItemIdInternal;
        if (!TextUtils.isEmpty(itemIdOrOpenItemId)) {
            if (itemIdOrOpenItemId.matches("^\\d+$")) {
                openItemIdInternal = itemIdOrOpenItemId;
            } else {
                SecurityService securityService = TradeSdkContext.securityService;
                if (securityService != null) {
                    openItemIdInternal = Objects.toString(securityService.analyzeItemId(itemIdOrOpenItemId), null);
                }else {
                    openItemIdInternal = null;
                }
            }
        }else {
            openItemIdInternal = null;
        }

        final String openItemId = openItemIdInternal;

        final TradeProcessCallback _callback = callback != null ? callback : TradeConfigs.defaultTradeProcessCallback;
        // A taoke add needs taokeParams, a non-empty pid and a resolved item ID. If any one is
        // missing, it fails with code 14 listing all three names.
        if (taokeParams == null || TextUtils.isEmpty(taokeParams.pid) || TextUtils.isEmpty(openItemId)) {
            CommonUtils.onFailure(_callback, ResultCode.create(14, "openItemId, taokeParams, taokeParams.pid"));
            return;
        }

        // The trace name given here is passed through CartOpenTask to the launcher for the taoke
        // report.
        startCartTask(activity, _callback, title, openItemId, exParams, taokeParams, "api_addTaoKeItem2Cart", "CartService.addTaoKeItem2Cart");
    }


    /**
     * 根据商品ID生成淘宝购物车页面的url
     *
     * @param t4pUrlForTaoke 商品ID或openItemId
     * @return 淘宝购物车页面的url
     */
    @Override
    public final String addItem2CartUrlWithItemId(String t4pUrlForTaoke, ALBBThemeType themeType) {

        // Null and empty input both return null before any URL work.
        if(t4pUrlForTaoke==null)
            return null;

        if (!TextUtils.isEmpty(t4pUrlForTaoke)) {
            final Long itemId;
            // A digit string is parsed directly, so one too long for a long makes Long.valueOf
            // throw NumberFormatException. Other text is decoded by the security service, which
            // must be present.
            if (t4pUrlForTaoke.matches("^\\d+$")) {
                itemId = Long.valueOf(t4pUrlForTaoke);
            } else {
                itemId = TradeSdkContext.securityService.analyzeItemId(t4pUrlForTaoke);
            }
            if (itemId == null) {
                return null;
            }

            String cartUrl;
            Uri uri;

            // Unlike openCartUrl, this always fills the format's extra-parameter slot with the
            // empty string.
            cartUrl = String.format(TradeSdkContext.cartUrlFormat, itemId, "");

            // With a theme, its enum constant name is added as the ALBBThemeType query parameter
            // before the sku fragment. Without one, the URL has the same form openCartUrl builds
            // for an item with no extra parameters.
            if (themeType != null) {
                uri = Uri.parse(cartUrl).buildUpon().appendQueryParameter("action_tae", "cart").appendQueryParameter("from_tae", "true").appendQueryParameter("ALBBThemeType", themeType.name()).fragment("sku").build();
            } else {
                uri = Uri.parse(cartUrl).buildUpon().appendQueryParameter("action_tae", "cart").appendQueryParameter("from_tae", "true").fragment("sku").build();
            }

            if(uri==null)
                return null;

            String url = uri.toString();
            // The URL is returned only after the UIBus filters for scenario 1 have processed it,
            // with the ui_contextParams key present and holding null. Any exception from the
            // filters is logged with the URL and becomes a null result.
            try {
                UIBusRequest request = new UIBusRequest();
                request.scenario = 1;
                request.url = url;
                request.extraParams = new HashMap<>();
                request.extraParams.put("ui_contextParams", null);
                return UIBus.getDefault().doFilters(request);
            } catch (Exception e) {
                AliSDKLogger.e("ui", "fail to execute do filters for url " + uri + ", the error message is " + e.getMessage(), e);
                return null;
            }
        }

        return null;
    }

    /**
     * 生成淘宝购物车页面的url，并进行淘客打点
     *
     * @param t4pUrlForTaoke 商品ID或openItemId
     * @return 淘宝购物车页面的url
     */
    @Override
    public final String addTaokeItem2CartUrlWithItemId(String t4pUrlForTaoke, ALBBThemeType themeType, TaokeParams taokeParams) {
        // The URL is built first, without taoke data. The trace is then reported against that URL,
        // which is null when building returned null.
        String url = addItem2CartUrlWithItemId(t4pUrlForTaoke, themeType);

        // No trace is sent when taokeParams is null. The item ID is resolved again with the same
        // digit-or-decode rule as the URL builder.
        if(taokeParams!=null && t4pUrlForTaoke!=null) {
            final Long itemId;
            if (t4pUrlForTaoke.matches("^\\d+$")) {
                itemId = Long.valueOf(t4pUrlForTaoke);
            } else {
                itemId = TradeSdkContext.securityService.analyzeItemId(t4pUrlForTaoke);
            }

            TaokeTraceReporter.INSTANCE.reportTaokeTrace(itemId, url,taokeParams,"CartService.addTaoKeItem2Cart");
        }

        return url;
    }

    @Override
    public final boolean checkIsAddItemToCartSuccess(String addItemToCartSuccessUrl) {
        // The pattern is compiled on every call and must match the whole URL, not just part of it;
        // the URL must be non-null.
        Pattern pattern = Pattern.compile(TradeSdkContext.addToCartSuccessPattern);
        return pattern.matcher(addItemToCartSuccessUrl).matches();
    }

    private void startCartTask(final Activity activity, TradeProcessCallback callback, final String title, final String openItemId, final Map<String, String> exParams, final TaokeParams taokeParams, String apiName, final String traceName) {
        // Defaulting again keeps the task's callback non-null for any caller of this private
        // helper.
        final TradeProcessCallback _callback = callback != null ? callback : TradeConfigs.defaultTradeProcessCallback;

        //check if init is finished
        CommonUtils.startInitWaitTask(activity, _callback, new CartOpenTask(this, openItemId, activity, _callback, title, exParams, taokeParams, traceName), apiName);
    }
}
