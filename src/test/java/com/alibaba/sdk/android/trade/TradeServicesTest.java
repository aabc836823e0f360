/*
 * Drives the trade SDK's page services from a goods detail screen. It checks the URL that each
 * service puts into the TradeWebViewActivity it starts, and the code and message that each reports
 * for bad input. page() idles the main looper so that a posted start is recorded, then next()
 * builds the started Activity from its intent. Failures arrive on an Outcome, whose await() spins
 * the looper through waitFor until onFailure has run. After every test, noOrderIsPaid checks that
 * no payment success was reported and clears the static default callback that one test installs.
 */
package com.alibaba.sdk.android.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.cart.data.ALBBThemeType;
import com.alibaba.sdk.android.trade.model.H5ConfirmPageUrlResp;
import com.alibaba.sdk.android.trade.model.OrderItem;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.trade.page.ItemDetailPage;
import com.alibaba.sdk.android.trade.response.TradeResultParser;
import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.ui.mall.ActivityGoodsDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * J59-J67: the trade SDK's services of the first commit, reached through AlibabaSDK.getService from the goods detail
 * screen; the shop behind them is the stand-in, which never reports an order paid.
 */
public class TradeServicesTest extends AppTest {

    /**
     * Prefix of every page URL expected below, so a change of host touches only this constant.
     */
    static final String SHOP = "https://h5.shop.invalid/";

    /** What a service told its caller. */
    static class Outcome implements TradeProcessCallback {
        /**
         * Stays null until onFailure runs, and await() polls on it; a failure with any code, zero
         * included, ends the wait.
         */
        Integer code;
        String msg;
        boolean paid;

        @Override
        public void onFailure(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        @Override
        public void onPaySuccess(TradeResult tradeResult) {
            paid = true;
        }

        /** The failure, once told. */
        String await() {
            // Spins the main looper until onFailure has run, or fails with waitFor's timeout; the
            // joined text, such as 14, a space and then the message, is what the tests compare.
            waitFor(() -> code != null);
            return code + " " + msg;
        }
    }

    Activity screen;
    /**
     * Once code is set, await() returns at once, so a test that expects a second failure uses a
     * new Outcome rather than this one.
     */
    Outcome outcome = new Outcome();

    @Before
    public void openGoodsDetail() {
        // Builds the screen with goodsId 1 and takes it through create, start and resume, so it
        // can start the trade page as a shown Activity does.
        screen = Robolectric.buildActivity(ActivityGoodsDetail.class, new Intent().putExtra("goodsId", "1")).setup().get();
    }

    @After
    public void noOrderIsPaid() {
        // Runs after every test; no call in this class leads to onPaySuccess.
        assertFalse(outcome.paid);
        // The field is static and outlives the test, and tradeServiceChecksItsArguments sets it,
        // so leaving it would send later failures to a stale callback.
        TradeConfigs.defaultTradeProcessCallback = null;
    }

    /** The trade page that the screen started once the main looper ran. */
    TradeWebViewActivity page() {
        // Idles first so that a start posted to the main looper is recorded before the next
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // next() throws an AssertionError if nothing was started or another class was.
        return next(screen, TradeWebViewActivity.class);
    }

    String url() {
        return page().getIntent().getStringExtra("url");
    }

    void noPage() {
        // Lets posted work run, then asserts that nothing was started, so a rejected call is shown
        // to have opened no page.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    static TaokeParams taoke(String pid) {
        TaokeParams t = new TaokeParams();
        t.pid = pid;
        return t;
    }

    @Test
    public void j59_tradeServiceShowsTheItemPage() {
        // The extra parameters are appended after the id, giving item.htm?id=AAHd5d&from=xms.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("from", "xms");
        AlibabaSDK.getService(TradeService.class).show(new ItemDetailPage("AAHd5d", params), taoke("p1"), screen, null, outcome);
        assertEquals(SHOP + "item.htm?id=AAHd5d&from=xms", url());
    }

    @Test
    public void tradeServiceChecksItsArguments() {
        TradeService trade = AlibabaSDK.getService(TradeService.class);
        // Each bad argument gets code 14 and a message that names it: a null Activity here, then a
        // null Page, then an empty item id.
        trade.show(new ItemDetailPage("1", null), null, null, null, outcome);
        assertEquals("14 参数错误: Activity", outcome.await());
        Outcome noPage = new Outcome();
        trade.show(null, null, screen, null, noPage);
        assertEquals("14 参数错误: Page", noPage.await());
        Outcome noItem = new Outcome();
        trade.show(new ItemDetailPage("", null), null, screen, null, noItem);
        assertEquals("14 参数错误: itemId", noItem.await());
        // without a callback of its own it tells the default one, and with neither nothing happens
        trade.show(null, null, screen, null, null);
        Outcome fallback = new Outcome();
        // With the static default installed, the same callback-less call now reports its failure
        // to fallback.
        TradeConfigs.defaultTradeProcessCallback = fallback;
        trade.show(null, null, screen, null, null);
        assertEquals("14 参数错误: Page", fallback.await());
        // None of the rejected calls above started a page.
        noPage();
    }

    @Test
    public void j60_shopServiceShowsTheShop() {
        // Shop id 42 lands in the shop_id query, and the view-type map and taoke arguments add
        // nothing to the URL.
        AlibabaSDK.getService(ShopService.class).showShopByShopId(screen, outcome, null, 42L, 1,
                Collections.singletonMap("itemDetailViewType", "taobaoNative"), taoke("p1"));
        assertEquals(SHOP + "shop/view_shop.htm?shop_id=42", url());
    }

    @Test
    public void j61_cartServiceShowsTheCart() {
        AlibabaSDK.getService(CartService.class).showCart(screen, outcome);
        TradeWebViewActivity cart = page();
        assertEquals(SHOP + "cart/my_cart.htm", cart.getIntent().getStringExtra("url"));
        // The cart page gets its title set as well as its url extra.
        assertEquals("购物车", cart.getTitle().toString());
    }

    @Test
    public void j62_addingAnItemOpensTheCartWithIt() {
        CartService cart = AlibabaSDK.getService(CartService.class);
        // The title argument becomes the page title, the params map follows itemId, and the URL
        // ends with the #sku fragment.
        cart.addItem2Cart(screen, outcome, "加入购物车", "123", Collections.singletonMap("k", "v"));
        TradeWebViewActivity page = page();
        assertEquals(SHOP + "cart/add.htm?itemId=123&k=v&action_tae=cart&from_tae=true#sku", page.getIntent().getStringExtra("url"));
        assertEquals("加入购物车", page.getTitle().toString());
        // The started page also carries a serializable context map whose trade_api entry is
        // showCart.
        assertEquals("showCart", ((Map<?, ?>) page.getIntent().getSerializableExtra("ui_contextParams")).get("trade_api"));
        // The caller's callback is left in the static CallbackContext field, not only passed
        // along.
        assertSame(outcome, CallbackContext.tradeProcessCallback);

        cart.addTaoKeItem2Cart(screen, outcome, null, "456", null, taoke("p1"));
        // With null params the query keeps an empty segment, hence the doubled && in the URL.
        assertEquals(SHOP + "cart/add.htm?itemId=456&&action_tae=cart&from_tae=true#sku", url());
    }

    @Test
    public void addingToTheCartChecksTheItem() {
        CartService cart = AlibabaSDK.getService(CartService.class);
        // An empty item id and one that isn't all digits are both refused as openItemId.
        cart.addItem2Cart(screen, outcome, null, "", null);
        assertEquals("14 参数错误: openItemId", outcome.await());
        Outcome openId = new Outcome();
        cart.addItem2Cart(screen, openId, null, "AAHd5d", null);
        assertEquals("14 参数错误: openItemId", openId.await());
        // A missing TaokeParams and one with an empty pid give the same message, which lists all
        // three checked inputs.
        for (TaokeParams t : Arrays.asList(null, taoke(""))) {
            Outcome noPid = new Outcome();
            cart.addTaoKeItem2Cart(screen, noPid, null, "123", null, t);
            assertEquals("14 参数错误: openItemId, taokeParams, taokeParams.pid", noPid.await());
        }
        Outcome openTaoke = new Outcome();
        cart.addTaoKeItem2Cart(screen, openTaoke, null, "AAHd5d", null, taoke("p1"));
        // Only the code, 14, is asserted for a non-numeric id with a valid pid.
        assertEquals(Integer.valueOf(14), Integer.valueOf(openTaoke.await().split(" ")[0]));
        noPage();
    }

    @Test
    public void j63_cartUrlsAndTheAddedCheck() {
        CartService cart = AlibabaSDK.getService(CartService.class);
        // A theme is appended as ALBBThemeType=DARK before #sku; the taoke variant below carries
        // none.
        assertEquals(SHOP + "cart/add.htm?itemId=123&&action_tae=cart&from_tae=true&ALBBThemeType=DARK#sku",
                cart.addItem2CartUrlWithItemId("123", ALBBThemeType.DARK));
        assertEquals(SHOP + "cart/add.htm?itemId=123&&action_tae=cart&from_tae=true#sku",
                cart.addTaokeItem2CartUrlWithItemId("123", null, taoke("p1")));
        // add_success.htm followed by a query counts as success, but a longer suffix or text
        // before the shop URL does not, so the check is on the whole page URL rather than on a
        // substring.
        assertTrue(cart.checkIsAddItemToCartSuccess(SHOP + "cart/add_success.htm?itemId=123"));
        assertFalse(cart.checkIsAddItemToCartSuccess(SHOP + "cart/add_success.htm.bak"));
        assertFalse(cart.checkIsAddItemToCartSuccess("x" + SHOP + "cart/add_success.htm"));
    }

    @Test
    public void cartUrlsNeedAnItemId() {
        CartService cart = AlibabaSDK.getService(CartService.class);
        // Each of a null, empty or non-numeric item id gives null instead of a URL, whatever the
        // theme or taoke arguments are.
        assertNull(cart.addItem2CartUrlWithItemId(null, null));
        assertNull(cart.addItem2CartUrlWithItemId("", ALBBThemeType.DEFAULT));
        assertNull(cart.addItem2CartUrlWithItemId("AAHd5d", null));
        assertNull(cart.addTaokeItem2CartUrlWithItemId("AAHd5d", null, taoke("p1")));
    }

    @Test
    public void j64_promotionsOfAShopAndOfAnItem() {
        PromotionService promotions = AlibabaSDK.getService(PromotionService.class);
        // Type shop puts the id into sn, and type auction puts it into itid.
        promotions.showPromotions(screen, "shop", "77", outcome);
        assertEquals(SHOP + "promotion/list.htm?sn=77", url());
        promotions.showPromotions(screen, "auction", "123", outcome);
        assertEquals(SHOP + "promotion/list.htm?itid=123", url());
    }

    @Test
    public void promotionsCheckTypeAndId() {
        PromotionService promotions = AlibabaSDK.getService(PromotionService.class);
        // Rows hold type, id and the expected failure: an empty type or null id, a non-numeric
        // auction id, and a type other than shop or auction.
        String[][] cases = {{"", "1", "14 参数错误: type, param"}, {"shop", null, "14 参数错误: type, param"},
                {"auction", "AAHd5d", "651 无法解析商品ID"}, {"coupon", "1", "14 参数错误: type must be shop or auction"}};
        for (String[] c : cases) {
            Outcome o = new Outcome();
            promotions.showPromotions(screen, c[0], c[1], o);
            // c[0] becomes the assertion message, so a mismatch names its row.
            assertEquals(c[0], c[2], o.await());
        }
        noPage();
    }

    @Test
    public void j65_eTicketDetail() {
        AlibabaSDK.getService(PromotionService.class).showETicketDetail(screen, 555L, outcome);
        assertEquals(SHOP + "eticket/detail.htm?orderId=555", url());
    }

    /** Runs a package-private confirm task of the SDK on a background thread, as its code expects. */
    void runConfirmTask(String name, Object... args) throws Exception {
        // Takes the first declared constructor, so the arguments must match it in order and type;
        // setAccessible lets the test call a constructor of a package-private class.
        Constructor<?> c = Class.forName("com.alibaba.sdk.android.trade.confirm." + name).getDeclaredConstructors()[0];
        c.setAccessible(true);
        // join() waits for the task to end, so any failure or start request is in place on return;
        // url() then idles the looper for a start that was posted to it.
        Thread thread = new Thread((Runnable) c.newInstance(args));
        thread.start();
        thread.join();
    }

    static OrderItem item(String id) {
        OrderItem item = new OrderItem();
        item.itemId = id;
        // Quantity 1 keeps orderItemsToString's expected text short.
        item.quantity = 1;
        return item;
    }

    @Test
    public void j66_orderConfirmTasksOpenTheConfirmPageOfTheItems() throws Exception {
        runConfirmTask("ConfirmUrlTask", Arrays.asList(item("123"), item("456")), outcome, screen, (Serializable) null);
        // The ids of all the items are joined by commas into one itemIds query.
        assertEquals(SHOP + "order/confirm_order.htm?itemIds=123,456", url());
        // TaokeConfirmTask takes the taoke parameters, the callback, one item, a name string, the
        // screen and a null.
        runConfirmTask("TaokeConfirmTask", taoke("p1"), outcome, item("789"), "OrderService.showTaokeOrder", screen, null);
        assertEquals(SHOP + "order/confirm_order.htm?itemIds=789", url());
        // Neither task reported a failure on its way to the confirm page.
        assertNull(outcome.code);
    }

    @Test
    public void orderConfirmTasksCheckTheirItems() throws Exception {
        // An empty item list is refused before any page opens.
        runConfirmTask("ConfirmUrlTask", Collections.emptyList(), outcome, screen, null);
        assertEquals("14 参数错误: orderItems", outcome.await());
        Outcome unknown = new Outcome();
        // A single non-numeric id fails the whole list with 651.
        runConfirmTask("ConfirmUrlTask", Arrays.asList(item("123"), item("AAHd5d")), unknown, screen, null);
        assertEquals("651 无法解析商品ID", unknown.await());
        Outcome noPid = new Outcome();
        // A null pid is refused, and the message names both taokeParams and its pid.
        runConfirmTask("TaokeConfirmTask", taoke(null), noPid, item("123"), "t", screen, null);
        assertEquals("14 参数错误: taokeParams, taokeParams.pid", noPid.await());
        Outcome unknownTaoke = new Outcome();
        runConfirmTask("TaokeConfirmTask", taoke("p1"), unknownTaoke, item("AAHd5d"), "t", screen, null);
        assertEquals("651 无法解析商品ID", unknownTaoke.await());
        noPage();
    }

    @Test
    public void j67_tradeResultsAreParsed() {
        // Ids given as JSON strings or as numbers both come out as Long: "123" and 456 become
        // [123, 456].
        TradeResult result = TradeResultParser.parseTradeResult("{\"paySuccessOrders\":[\"123\",456],\"payFailedOrders\":[789]}");
        assertEquals(Arrays.asList(123L, 456L), result.paySuccessOrders);
        assertEquals(Collections.singletonList(789L), result.payFailedOrders);
        // An absent key leaves the list null, not empty.
        assertNull(TradeResultParser.parseTradeResult("{}").paySuccessOrders);

        H5ConfirmPageUrlResp resp = TradeResultParser.parseConfirmPageUrlResp("{\"confirmPageURL\":\"" + SHOP + "confirm\",\"success\":true,\"errorCode\":null}");
        assertEquals(SHOP + "confirm", resp.confirmPageURL);
        assertTrue(resp.success);
        assertNull(resp.errorCode);
        // Without a success key the parsed response reads as not successful.
        assertFalse(TradeResultParser.parseConfirmPageUrlResp("{\"errorMsg\":\"x\"}").success);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("a", "1");
        map.put("b", null);
        // Pairs are joined as key:value with ^ in the map's iteration order, and a null value
        // prints as null; an empty map gives the text null, as a null list does for
        // orderItemsToString.
        assertEquals("a:1^b:null", TradeResultParser.mapToString(map));
        assertEquals("null", TradeResultParser.mapToString(new HashMap<>()));
        OrderItem item = item("123");
        item.skuId = 9L;
        // Each item is written with a leading space, as itemId, skuId and quantity.
        assertEquals(" itemId:123 skuId:9 quantity:1", TradeResultParser.orderItemsToString(Collections.singletonList(item)));
        assertEquals("null", TradeResultParser.orderItemsToString((List<OrderItem>) null));
    }

    @Test
    public void tradeResultCodesAndBadJson() {
        // Each row pairs an input code with the numeric code expected from both converters; 9000
        // and the non-numeric abc both give 808.
        String[][] codes = {{"4000", "805"}, {"8000", "804"}, {"6001", "806"}, {"6002", "807"}, {"9000", "808"}, {"abc", "808"}};
        for (String[] c : codes) {
            assertEquals(c[0], Integer.parseInt(c[1]), TradeResultParser.toMessage(c[0]).code);
            assertEquals(c[0], Integer.parseInt(c[1]), TradeResultParser.toResultCode(c[0]).code);
        }
        // The message ends with the input code in parentheses.
        assertEquals("用户取消了支付 (6001)", TradeResultParser.toResultCode("6001").message);
        // Text that is not JSON and a JSON array must each make both parsers throw; fail() throws
        // an AssertionError, which these catch blocks do not catch, so a parser that returns fails
        // the test.
        for (String bad : new String[]{"not json", "[1]"}) {
            try {
                TradeResultParser.parseTradeResult(bad);
                fail(bad);
            } catch (RuntimeException expected) {
            }
            try {
                TradeResultParser.parseConfirmPageUrlResp(bad);
                fail(bad);
            } catch (RuntimeException expected) {
            }
        }
    }
}
