/*
 * Drives the goods detail, comment and trade screens under Robolectric against the test server's
 * data, using helpers inherited from AppTest. detail builds ActivityGoodsDetail with a goodsId
 * extra, and loaded adds a wait until the title view is filled, so assertions read the server's
 * answer rather than the empty layout. heart reports which drawable resource the praise image came
 * from. menu opens the header's alert dialog and menuItem clicks into the latest one, so menuItem
 * must follow a menu call. Tests that praise, collect or reply first log in a fresh user, because
 * those actions change per-user state that a later loaded call reads back.
 */
package com.jalrirel.xms.ui.mall;

import static com.jalrirel.xms.ui.mall.MallJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.trade.ui.TradeWebViewActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.ui.home.ActivityArticleDetail;
import com.jalrirel.xms.ui.home.HomeJobsTest;
import com.jalrirel.xms.ui.user.ActivityLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** J30 a goods item, J31 its praise, J32 its collection, J33 its comments, J34 its trade page. */
public class GoodsJobsTest extends AppTest {

    /**
     * Prefix of the URL that the trade page must receive; the tests append the item's id exactly
     * as the server gives it.
     */
    static final String ITEM_URL = "https://h5.shop.invalid/item.htm?id=";

    /**
     * Runs the activity through its whole setup lifecycle and returns at once, before any network
     * answer, so its views may still be empty.
     */
    static ActivityGoodsDetail detail(String goodsId) {
        Intent intent = new Intent().putExtra("goodsId", goodsId);
        return Robolectric.buildActivity(ActivityGoodsDetail.class, intent).setup().get();
    }

    /** The detail once the server's answer shows. */
    static ActivityGoodsDetail loaded(String goodsId) {
        ActivityGoodsDetail d = detail(goodsId);
        // A non-empty title is the sign that the reply has been applied; waitFor blocks until the
        // condition holds.
        waitFor(() -> ((TextView) d.findViewById(R.id.goods_detail_title)).length() > 0);
        return d;
    }

    static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int heart(Activity a) {
        // Compares by the resource id the drawable was created from, read through its shadow,
        // because a Drawable cannot be compared to a resource; in these tests tag_heart3 shows no
        // praise and tag_heart5 shows praise.
        return shadowOf(((ImageView) a.findViewById(R.id.goods_detail_praise_img)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the detail's menu and returns its items. */
    static String menu(Activity a) {
        // header_right opens the menu dialog, and getItems lists its entries as text, for example
        // [举报该商品, 收藏该商品].
        click(a, R.id.header_right);
        return Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    static void menuItem(int which) {
        // Acts on the most recent alert dialog, so a menu call must come first; index 1 is the
        // collect or uncollect entry in every menu these tests open.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    @Test
    public void j30_detailShowsTheItem() {
        ActivityGoodsDetail d = loaded("1");
        assertEquals("商品详情", shown(d, R.id.header_title));
        assertEquals("星梦X1 旗舰手机 8+256G", shown(d, R.id.goods_detail_title));
        assertEquals("2999.00", shown(d, R.id.goods_detail_dis_price));
        assertEquals("￥3299.00", shown(d, R.id.goods_detail_ori_price));
        // The original price must be drawn struck through, so the test checks the paint flag bit
        // rather than the text.
        assertTrue((((TextView) d.findViewById(R.id.goods_detail_ori_price)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // Only a lower bound is checked, because the count grows as comments are posted on this
        // item.
        assertTrue(Integer.parseInt(shown(d, R.id.goods_detail_comment_text)) >= 2);
        assertEquals(R.drawable.tag_heart3, heart(d));
        // The description HTML reaches the WebView through loadDataWithBaseURL, and the shadow
        // records the data from the last such call.
        assertEquals("<p>骁龙旗舰芯片，5000mAh大电池。</p>",
                shadowOf((WebView) d.findViewById(R.id.goods_detail_webview)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aDetailReplyWithoutTheItemClosesTheLoadingViewAndSaysSo() {
        // Two replies that lack the item, one with no goods key and one with an empty goods array,
        // must both take the same error path.
        for (String data : new String[]{"{}", "{\"goods\":[]}"}) {
            // Reset so that waitForToast in the second round cannot match the toast left over from
            // the first round.
            ShadowToast.reset();
            replying(data, () -> {
                detail("1");
                waitForToast("数据出错了~");
            });
            // Checked after replying's block ends: the loading dialog must be dismissed on the
            // error path as well.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void unknownItemShowsTheServersMessageAndCannotBeCollected() {
        // an unknown item: the server's message; its menu finds nothing loaded
        loginDemo();
        // Goods 999 is unknown to the test server, which answers with an error message that the
        // screen toasts unchanged.
        ActivityGoodsDetail d = detail("999");
        waitForToast("商品不存在：400");
        // The menu still offers collecting, but with no item loaded, choosing it only shows the
        // loading notice.
        assertTrue(menu(d).contains("收藏该商品"));
        menuItem(1);
        assertEquals("数据加载中...", lastToast());
    }

    @Test
    public void j31_praiseAndUnpraise() {
        // A fresh user has no praise on goods 3, so the first click praises rather than unpraises.
        newUser();
        ActivityGoodsDetail d = loaded("3");
        // Baseline count: after praising it must read one higher, and after unpraising it must
        // return to this value.
        int count = Integer.parseInt(shown(d, R.id.goods_detail_praise_text));
        click(d, R.id.goods_detail_praise_layout);
        // The icon changes only after the server answers, so the test waits for it before reading
        // the count.
        waitFor(() -> heart(d) == R.drawable.tag_heart5);
        assertEquals("" + (count + 1), shown(d, R.id.goods_detail_praise_text));
        // A second, freshly loaded screen shows the praise was stored on the server and not only
        // drawn locally.
        ActivityGoodsDetail again = loaded("3");
        assertEquals(R.drawable.tag_heart5, heart(again));
        assertEquals("" + (count + 1), shown(again, R.id.goods_detail_praise_text));

        click(again, R.id.goods_detail_praise_layout);
        waitFor(() -> heart(again) == R.drawable.tag_heart3);
        assertEquals("" + count, shown(again, R.id.goods_detail_praise_text));
        // A third load confirms that the server also holds the unpraise.
        assertEquals("" + count, shown(loaded("3"), R.id.goods_detail_praise_text));
    }

    @Test
    public void praiseAndCollectNeedALogin() {
        // With no login, the praise tap and the menu's collect entry must both open the login
        // screen.
        ActivityGoodsDetail d = loaded("3");
        click(d, R.id.goods_detail_praise_layout);
        next(d, ActivityLogin.class);
        menu(d);
        menuItem(1);
        next(d, ActivityLogin.class);
    }

    @Test
    public void j32_collectAndUncollect() {
        newUser();
        // Cleared first, so the later assertion proves that collecting set the my-collections
        // refresh flag.
        SysConfig.IS_REFRESH_MY_SHOUCANG_GOODS = false;
        ActivityGoodsDetail d = loaded("5");
        // Entry 1's text follows the collection state: 收藏该商品 when not collected and 取消收藏该商品 when
        // collected.
        assertEquals("[举报该商品, 收藏该商品]", menu(d));
        menuItem(1);
        waitForToast("收藏成功~");
        assertTrue(SysConfig.IS_REFRESH_MY_SHOUCANG_GOODS);

        ActivityGoodsDetail again = loaded("5");
        assertEquals("[举报该商品, 取消收藏该商品]", menu(again));
        menuItem(1);
        waitForToast("取消收藏成功~");
        assertEquals("[举报该商品, 收藏该商品]", menu(loaded("5")));
    }

    @Test
    public void j33_readAndPostComments() {
        String phone = newUser();
        ActivityGoodsDetail d = loaded("6");
        click(d, R.id.goods_detail_comment_layout);
        // The comment screen's header shows the goods title that the detail passes on.
        ActivityGoodsComment c = next(d, ActivityGoodsComment.class);
        assertEquals("暖光床头灯", shown(c, R.id.header_title));
        EditText input = c.findViewById(R.id.aty_goods_comment_input_content);
        waitFor(() -> ((TextView) c.findViewById(R.id.header_title)).length() > 0);

        // Sending with an empty field is refused on the spot with a toast.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("请输入内容！", lastToast());
        input.setText("灯光很柔和");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitForToast("评论成功~");
        ListView list = ((PullToRefreshListView) c.findViewById(R.id.aty_goods_comment_listview)).getRefreshableView();
        // The new comment appears only after the list reloads, so the test waits for its row by
        // exact text.
        waitFor(() -> text(list, "灯光很柔和") != null);

        // reply to that comment
        View row = text(list, "灯光很柔和");
        // Clicking a row turns the input into a reply, and the hint names the commenter; a fresh
        // user's nickname is 用户 plus the last four digits of the phone, so a phone ending in 1234
        // gives the hint 回复用户1234：.
        list.performItemClick(row, list.getPositionForView(row), 0);
        String nick = "用户" + phone.substring(phone.length() - 4);
        assertEquals("回复" + nick + "：", input.getHint().toString());
        ShadowToast.reset();
        input.setText("谢谢");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitForToast("评论成功~");
        // A reply is listed with the prefix @nick：, and once it is sent the hint returns to the
        // default.
        waitFor(() -> text(list, "@" + nick + "：") != null);
        assertEquals("说点什么呢？", input.getHint().toString());
    }

    @Test
    public void aTypedReplyOutlivesARefreshOfTheComments() {
        newUser();
        // Built directly with the goods_id and title extras that the comment screen reads.
        ActivityGoodsComment c = Robolectric.buildActivity(ActivityGoodsComment.class,
                new Intent().putExtra("goods_id", "1").putExtra("title", "t")).setup().get();
        PullToRefreshListView ptr = c.findViewById(R.id.aty_goods_comment_listview);
        ListView list = ptr.getRefreshableView();
        waitFor(() -> text(list, "已入手，很流畅") != null);
        View row = text(list, "已入手，很流畅");
        list.performItemClick(row, list.getPositionForView(row), 0);
        EditText input = c.findViewById(R.id.aty_goods_comment_input_content);
        // The reply hint, 回复 + nick + ：, is kept so the test can check it survives the refresh.
        String hint = input.getHint().toString();
        input.setText("同感");
        // Pull-to-refresh reloads the list; the typed text and the reply target must both survive
        // it.
        HomeJobsTest.pullDown(ptr);
        // Lets the refresh's reply arrive before the list is read again.
        waitForReplies();
        waitFor(() -> text(list, "已入手，很流畅") != null);
        assertEquals("同感", input.getText().toString());
        assertEquals(hint, input.getHint().toString());
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitForToast("评论成功~");
        // hint.substring(2) drops the two characters 回复 and leaves nick followed by ：, which
        // matches how the posted reply shows: @nick：.
        waitFor(() -> text(list, "@" + hint.substring(2)) != null);
    }

    @Test
    public void replyingNeedsALogin() {
        // No login here, so tapping a comment to reply must open the login screen instead.
        ActivityGoodsComment c = Robolectric.buildActivity(ActivityGoodsComment.class,
                new Intent().putExtra("goods_id", "1").putExtra("title", "t")).setup().get();
        ListView list = ((PullToRefreshListView) c.findViewById(R.id.aty_goods_comment_listview)).getRefreshableView();
        waitFor(() -> text(list, "已入手，很流畅") != null);
        View row = text(list, "已入手，很流畅");
        list.performItemClick(row, list.getPositionForView(row), 0);
        next(c, ActivityLogin.class);
    }

    @Test
    public void j34_buyOpensTheTradePage() {
        ActivityGoodsDetail d = loaded("2");
        // Buy opens the trade web view with ITEM_URL followed by this item's id.
        click(d, R.id.goods_detail_buy);
        TradeWebViewActivity trade = next(d, TradeWebViewActivity.class);
        assertEquals(ITEM_URL + "AAGPd5d-HAAeGwJedwSnHk02", trade.getIntent().getStringExtra("url"));

        // goods rows inside an article
        ActivityArticleDetail a = Robolectric.buildActivity(ActivityArticleDetail.class,
                new Intent().putExtra("isMix", 1).putExtra("articleId", "1")).setup().get();
        // isMix 1 mixes goods rows into article 1; the test waits until the charger's row has
        // rendered.
        waitFor(() -> text(a.getWindow().getDecorView(), "无线快充充电器") != null);
        // The title view's parent is the row that holds that goods item's own buy button.
        View row = (View) text(a.getWindow().getDecorView(), "无线快充充电器").getParent();
        row.findViewById(R.id.goods_item2_buy).performClick();
        // The article's buy button must open the same trade URL that goods 2's detail opened,
        // because both show the charger.
        assertEquals(ITEM_URL + "AAGPd5d-HAAeGwJedwSnHk02", next(a, TradeWebViewActivity.class).getIntent().getStringExtra("url"));
        assertNotEquals("成功", lastToast());
    }
}
