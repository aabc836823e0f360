/*
 * Tests the lists reached from the user tab: followings and fans, own posts, own comments and
 * favourites, plus behaviour these list screens share: a refresh reply that cannot be read, a next
 * page that failed, and a recycled row with an avatar still loading. list unwraps the ListView
 * inside a PullToRefreshListView, shown counts only data rows, and tap clicks the row showing a
 * text through the list's item-click path and returns the Intent it started. Data is created
 * through NetManager calls as a freshly made user before the screen opens.
 * aRecycledRowKeepsTheDefaultHead is public so other test classes can check their own adapters the
 * same way.
 */
package com.jalrirel.xms.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.adapter.AttentionAndFansListViewAdapter;
import com.jalrirel.xms.model.UserItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.ui.home.ActivityArticleDetail;
import com.jalrirel.xms.ui.home.HomeJobsTest;
import com.jalrirel.xms.ui.mall.ActivityGoodsDetail;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** J39 my followings and fans, J40 my posts, J41 my comments, J42 my favourites. */
public class MyListsJobsTest extends UserJobs {

    /**
     * getRefreshableView is the inner ListView that holds the rows, headers and footers.
     */
    static ListView list(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** How many rows the list itself counts, headers and footers left out. */
    static int shown(ListView list) {
        // For example, getCount 12 with one header and one footer gives 10 data rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Taps the list row that shows this text and returns the Intent it started. */
    static Intent tap(Activity activity, ListView list, String text) {
        View row = row(list, text);
        // The row's own position and id are passed so the list's item-click listener runs as after
        // a real tap; clicking the row view would not reach it.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void j39_myFollowingsAndMyFans() {
        // This account is expected to follow 星梦小编 and 小明 and to have 小明 among its fans.
        login("13700000000", "123456");
        ActivityMainTab main = userTab();
        click(main, R.id.user_my_attention);
        ActivityMyAttention attention = next(main, ActivityMyAttention.class);
        ListView followed = list(attention, R.id.aty_my_attention_listview);
        // Looking up 小明 first confirms the list has loaded before tapping.
        row(followed, "小明");
        // Tapping 星梦小编 opens the profile of user "1".
        assertEquals("1", tap(attention, followed, "星梦小编").getStringExtra("user_id"));

        click(main, R.id.user_my_fans);
        ActivityMyFans fans = next(main, ActivityMyFans.class);
        Intent detail = tap(fans, list(fans, R.id.aty_my_fans_listview), "小明");
        assertEquals(ActivityUserDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("user_id"));
    }

    /**
     * Binds a new row to item 0, whose avatar is at this URL, and while it loads binds the row again to item 1, which has
     * none: once the picture has arrived the row still shows the default head.
     */
    public static void aRecycledRowKeepsTheDefaultHead(Activity screen, BaseAdapter adapter, int head, String url) {
        // A null convertView makes the adapter build a new row, which starts loading item 0's
        // avatar.
        View row = adapter.getView(0, null, null);
        // Passing that row back for item 1 reuses it, as ListView recycling would.
        adapter.getView(1, row, null);
        // A separate ImageView loads the same URL only to tell when the picture has arrived.
        ImageView loaded = new ImageView(screen);
        Picasso.with(screen).load(url).into(loaded);
        waitFor(() -> loaded.getDrawable() != null);
        long end = System.currentTimeMillis() + 1000; // Picasso hands finished loads over in batches
        // Waiting a further second gives a late delivery to the row time to happen before the
        // check.
        waitFor(() -> System.currentTimeMillis() > end);
        // The head image must still be the one created from head_default.
        assertEquals(R.drawable.head_default, shadowOf(row.<ImageView>findViewById(head).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRecycledFollowRowShowsNoEarlierAvatar() throws Exception {
        // The nanoTime query makes the URL new each run, so no cached copy can arrive before the
        // row is rebound.
        String url = SysConfig.SERVER + "/img/avatar1.png?" + System.nanoTime();
        UserItem with = new UserItem(), without = new UserItem();
        with.jsonToObject(new JSONObject().put("nick_name", "小明").put("avatar_url", url));
        without.jsonToObject(new JSONObject().put("nick_name", "星梦小编"));
        ActivityMyFans fans = start(ActivityMyFans.class);
        aRecycledRowKeepsTheDefaultHead(fans, new AttentionAndFansListViewAdapter(fans, new ArrayList<>(Arrays.asList(with, without))),
                R.id.attention_and_fans_item_headimg, url);
    }

    @Test
    public void aRefreshThatCannotBeReadEmptiesTheListOnScreenToo() throws Exception {
        loginDemo();
        // Four list screens are opened and each shows a known row first, so an empty list
        // afterwards can only come from the refresh.
        Activity[] screens = {start(ActivityMyAttention.class), start(ActivityMyFans.class), start(ActivityExchangeGift.class), start(ActivityMyGifts.class)};
        int[] lists = {R.id.aty_my_attention_listview, R.id.aty_my_fans_listview, R.id.activity_exchange_gift_listview, R.id.aty_my_goods_listview};
        String[] shown = {"星梦小编", "小红", "保温杯", "申请成功"};
        for (int i = 0; i < screens.length; i++) row(list(screens[i], lists[i]), shown[i]);
        // Every refresh inside the block gets "{}", which these screens cannot read as a list;
        // waitForReplies keeps all four requests inside the block.
        replying("{}", () -> {
            for (int i = 0; i < screens.length; i++) HomeJobsTest.pullDown(screens[i].findViewById(lists[i]));
            waitForReplies();
        });
        for (int i = 0; i < screens.length; i++) {
            ListView list = list(screens[i], lists[i]);
            // The expected row text labels each assertion, naming the screen that failed.
            assertEquals(shown[i], 0, shown(list));
        }
    }

    @Test
    public void j40_praiseAndDeleteMyPost() throws Exception {
        newUser();
        // The post is created through the API, so it appears in my articles when the screen loads.
        call(cb -> NetManager.publishCard("我的新帖", "今天天气不错", 6, 601, "", cb));
        ActivityMainTab main = userTab();
        click(main, R.id.user_post_layout);
        ActivityMyArticles mine = next(main, ActivityMyArticles.class);
        ListView posts = list(mine, R.id.aty_my_articles_listview);
        row(posts, "我的新帖").findViewById(R.id.post_item_praise_layout).performClick();
        // The row is looked up again each time, since the list may rebind it after the praise
        // reply.
        waitFor(() -> "1".equals(((TextView) row(posts, "我的新帖").findViewById(R.id.post_item_praise_text)).getText().toString()));
        // The server's own count confirms the praise was stored, not only shown.
        JSONObject onServer = new JSONObject(call(cb -> NetManager.getMyArticles(0, cb))).getJSONArray("article").getJSONObject(0);
        assertEquals(1, onServer.getInt("praise_count"));

        row(posts, "我的新帖").findViewById(R.id.post_item_delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你确定要删除吗？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list is empty when only headers and footers are left.
        waitFor(() -> posts.getAdapter().getCount() == posts.getHeaderViewsCount() + posts.getFooterViewsCount());
        // The server must also have no posts left for this user.
        assertEquals(0, new JSONObject(call(cb -> NetManager.getMyArticles(0, cb))).getJSONArray("article").length());
    }

    @Test
    public void j41_myCommentsOpenWhatTheyAreAbout() {
        newUser();
        // One comment on article "5" and one on goods "8", so each row should open a different
        // detail screen.
        call(cb -> NetManager.putCommentArticle("5", "写得真好", "", "", "", cb));
        call(cb -> NetManager.putCommentGoods("8", "想买这个", "", "", "", cb));
        ActivityMainTab main = userTab();
        click(main, R.id.user_comment_layout);
        ActivityMyComment comments = next(main, ActivityMyComment.class);
        ListView list = list(comments, R.id.aty_my_comment_listview);
        // The comment row also shows the title of the article it was made on.
        assertTrue(texts(row(list, "写得真好")).contains("百元耳机哪家强|"));
        Intent article = tap(comments, list, "写得真好");
        assertEquals(ActivityArticleDetail.class.getName(), article.getComponent().getClassName());
        assertEquals("5", article.getStringExtra("articleId"));
        // The default -1 makes a missing extra fail instead of matching.
        assertEquals(1, article.getIntExtra("isMix", -1));
        Intent goods = tap(comments, list, "想买这个");
        assertEquals(ActivityGoodsDetail.class.getName(), goods.getComponent().getClassName());
        assertEquals("8", goods.getStringExtra("goodsId"));
    }

    @Test
    public void aNextPageThatFailedIsAskedForAgain() {
        Activity comments = null, posts = null;
        // Round 0 creates eleven comments and posts, opens both screens and asks for page two
        // while offline; round 1 creates the data again for a new user and then stops, so the
        // screens from round 0 are the ones tested below.
        for (int round = 0; round < 2; round++) { // the server starts again from its data file after going down
            newUser();
            // Eleven items make a full first page of 10 and a second page of one.
            for (int i = 0; i < 11; i++) { // a page is 10
                String text = "第" + i + "条";
                call(cb -> NetManager.putCommentArticle("5", text, "", "", "", cb));
                call(cb -> NetManager.publishCard(text, text, 6, 601, "", cb));
            }
            if (round > 0) break;
            comments = start(ActivityMyComment.class);
            posts = start(ActivityMyArticles.class);
            ListView c = list(comments, R.id.aty_my_comment_listview), p = list(posts, R.id.aty_my_articles_listview);
            // The first page of 10 must be shown on both screens before scrolling to the end.
            waitFor(() -> shown(c) == 10 && shown(p) == 10);
            View commentScreen = comments.getWindow().getDecorView(), postScreen = posts.getWindow().getDecorView();
            // Reaching the end while offline makes both page-two requests fail.
            offline(() -> {
                HomeJobsTest.scrollToEnd(commentScreen, R.id.aty_my_comment_listview);
                HomeJobsTest.scrollToEnd(postScreen, R.id.aty_my_articles_listview);
                waitForReplies();
            });
        }
        ListView c = list(comments, R.id.aty_my_comment_listview), p = list(posts, R.id.aty_my_articles_listview);
        // Scrolling to the end again must ask for the failed page once more.
        HomeJobsTest.scrollToEnd(comments.getWindow().getDecorView(), R.id.aty_my_comment_listview);
        HomeJobsTest.scrollToEnd(posts.getWindow().getDecorView(), R.id.aty_my_articles_listview);
        waitForReplies();
        // Running the main looper's pending tasks lets both adapters apply the replies before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        // 10 from the first page plus 1 from the repeated second page gives 11.
        assertEquals(11, shown(c));
        assertEquals(11, shown(p));
    }

    @Test
    public void j42_myFavouriteArticlesPostsAndGoods() {
        newUser();
        // Articles "12" and "24" and goods "7" are favourited, expected to show as the three
        // titles below.
        call(cb -> NetManager.shoucangArticle("12", cb));
        call(cb -> NetManager.shoucangArticle("24", cb));
        call(cb -> NetManager.shoucangGoods("7", cb));
        ActivityMainTab main = userTab();
        click(main, R.id.user_praise_layout);
        ActivityMyPraise praise = next(main, ActivityMyPraise.class);
        String[] shown = {"卸妆油测评", "早餐打卡", "坚果礼盒 1.5kg"}; // the tabs 文章, 爆料, 商品
        View[] rows = new View[3];
        for (int i = 0; i < shown.length; i++) {
            // FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and the
            // position, which finds each tab's page.
            Fragment page = praise.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.activity_my_praise_pager + ":" + i);
            rows[i] = row(((PullToRefreshListView) page.getView().findViewById(R.id.fragment_article_listview)).getRefreshableView(), shown[i]);
        }
        // The row on the first tab opens article "12".
        rows[0].performClick();
        Intent detail = shadowOf(praise).getNextStartedActivity();
        assertEquals(ActivityArticleDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("12", detail.getStringExtra("articleId"));
    }
}
