/*
 * Robolectric tests of the article detail screen and the screens it leads to. They cover reading
 * mix and published articles, commenting and replying, praising articles and comments, collecting,
 * reporting articles and goods, and the publishing rules. They also cover the guards for
 * logged-out users, empty input and missing ids. Screens are opened and read through
 * HomeJobsTest's open, row and text helpers. Each change made in the UI is checked against the
 * server through ask, which runs a NetManager call and returns the answer as a JSONObject. The
 * helpers are static and package-visible so other job tests can reuse them.
 */
package com.jalrirel.xms.ui.home;

import static com.jalrirel.xms.ui.home.HomeJobsTest.frame;
import static com.jalrirel.xms.ui.home.HomeJobsTest.open;
import static com.jalrirel.xms.ui.home.HomeJobsTest.recommendTab;
import static com.jalrirel.xms.ui.home.HomeJobsTest.row;
import static com.jalrirel.xms.ui.home.HomeJobsTest.started;
import static com.jalrirel.xms.ui.home.HomeJobsTest.tapBanner;
import static com.jalrirel.xms.ui.user.MyListsJobsTest.aRecycledRowKeepsTheDefaultHead;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.adapter.CommentListViewAdapter;
import com.jalrirel.xms.model.CommentItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.ui.mall.ActivityGoodsComment;
import com.jalrirel.xms.ui.mall.ActivityGoodsDetail;
import com.jalrirel.xms.ui.user.ActivityLogin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

/** J15–J21: reading an article, commenting, praising, collecting, reporting and the publishing rules. */
@Config(qualifiers = "w360dp-h780dp")
public class ArticleJobsTest extends AppTest {

    /** An article's detail screen as a list row opens it, once the article has loaded. */
    static ActivityArticleDetail detail(String id, int isMix) {
        // The intent carries articleId and isMix, as a list row would send them; loaded then waits
        // for the article.
        return loaded(open(new Intent(RuntimeEnvironment.getApplication(), ActivityArticleDetail.class)
                .putExtra("articleId", id).putExtra("isMix", isMix), ActivityArticleDetail.class));
    }

    static ActivityArticleDetail loaded(ActivityArticleDetail screen) {
        // A non-empty header title is taken as the sign that the article's data has arrived.
        waitFor(() -> text(screen, R.id.header_title).length() > 0);
        return screen;
    }

    static String text(Activity screen, int id) {
        // Searching from the decor view finds views anywhere in the window.
        return HomeJobsTest.text(screen.getWindow().getDecorView(), id);
    }

    /** The position of the list row whose content reads so. */
    static int rowOf(ListView list, String content) {
        // Only data rows are scanned: p starts after the header views and stops before the
        // footers. The result is a list position that row and performItemClick accept.
        for (int p = list.getHeaderViewsCount(); p < list.getCount() - list.getFooterViewsCount(); p++) {
            if (HomeJobsTest.text(row(list, p), R.id.comment_item_content).equals(content)) return p;
        }
        // The error names the missing content so a failure is easy to read.
        throw new AssertionError("no row " + content);
    }

    /** The data the server answers to a NetManager call. */
    static JSONObject ask(Consumer<NetManager.Callback> call) throws Exception {
        String data = AppTest.call(call);
        // A bare JSON array is wrapped under the key list so callers always get an object; for
        // example [{"id":"1"}] becomes {"list":[{"id":"1"}]}.
        return new JSONObject(data.startsWith("[") ? "{\"list\":" + data + "}" : data);
    }

    static JSONObject byId(JSONArray list, String id) {
        // Returns the first object whose id, read as a string, equals the given id.
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optString("id").equals(id)) return list.optJSONObject(i);
        throw new AssertionError("no id " + id);
    }

    /** Picks an item of the header menu ("更多"), as the user taps it. */
    static void menu(Activity screen, int item, String label) {
        // The header's right button opens an AlertDialog list. The label at the index is checked
        // before clicking, so a reordered menu fails here instead of running the wrong action.
        screen.findViewById(R.id.header_right).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(label, shadowOf(menu).getItems()[item].toString());
        shadowOf(menu).clickOnItem(item);
    }

    @Test
    public void j15_readsMixAndPublishedArticlesWithTheirComments() {
        View tab = recommendTab();
        // Banner 1 opens a mix article and banner 2 a published post, as the titles checked below
        // show.
        tapBanner(tab, 1);
        ActivityArticleDetail mix = loaded(open(started(tab, ActivityArticleDetail.class), ActivityArticleDetail.class));
        assertEquals("年度旗舰手机横评", text(mix, R.id.article_detail_title));
        ListView goods = mix.findViewById(R.id.article_detail_goodslist);
        assertEquals(View.VISIBLE, goods.getVisibility());
        // A mix article shows its goods list, here with two items.
        assertEquals(2, goods.getAdapter().getCount());
        ListView comments = mix.findViewById(R.id.article_detail_listview);
        // The shown comment count equals the list count less one: the extra row sits before the
        // first comment at position 1.
        assertEquals(text(mix, R.id.article_detail_comment_text), String.valueOf(comments.getCount() - 1));
        assertEquals("小明", HomeJobsTest.text(row(comments, 1), R.id.comment_item_nickname));
        // A reply row also shows the nickname and the text of the comment it answers.
        View reply = row(comments, rowOf(comments, "同意"));
        assertEquals("@小明：", HomeJobsTest.text(reply, R.id.comment_item_reply_nickname));
        assertEquals("写得很详细，收藏了", HomeJobsTest.text(reply, R.id.comment_item_reply_content));
        row(comments, 2);
        // Tapping the comment count must select position 1, the first comment.
        click(mix, R.id.article_detail_comment_layout);
        frame();
        assertEquals(1, comments.getSelectedItemPosition());

        tapBanner(tab, 2);
        ActivityArticleDetail post = loaded(open(started(tab, ActivityArticleDetail.class), ActivityArticleDetail.class));
        assertEquals("新手机到手", text(post, R.id.header_title));
        assertEquals("小明", text(post, R.id.article_detail_header2_nickname));
        assertEquals("刚买的新手机，拍照真不错！", text(post, R.id.article_detail_header2_content));
        // The post's two images appear as two children of the image layout.
        assertEquals(2, post.<LinearLayout>findViewById(R.id.article_detail_header2_img_layout).getChildCount());
        // rowOf throws if the comment is missing, so the call is itself the check.
        rowOf(post.findViewById(R.id.article_detail_listview), "求样张！");
    }

    @Test
    public void aRecycledCommentRowShowsNoEarlierAvatar() {
        // The nanoTime query gives the URL a value no earlier run used.
        String url = SysConfig.SERVER + "/img/avatar2.png?" + System.nanoTime();
        CommentItem with = new CommentItem(), without = new CommentItem();
        with.setAvatar_url(url);
        ActivityArticleDetail screen = detail("1", 1);
        // The two items, one with an avatar URL and one without, are passed to MyListsJobsTest's
        // check along with the head-image view id.
        aRecycledRowKeepsTheDefaultHead(screen, new CommentListViewAdapter(screen, new ArrayList<>(Arrays.asList(with, without))),
                R.id.comment_item_headimg, url);
    }

    @Test
    public void j16_commentsOnAnArticleThenRepliesToTheComment() {
        String phone = newUser();
        // A new user's nickname is the prefix followed by the phone from index 7 on; an
        // eleven-digit phone ending in 1234 gives the prefix plus 1234.
        String nick = "用户" + phone.substring(7);
        ActivityArticleDetail screen = detail("22", 0);
        click(screen, R.id.article_detail_comment);
        // Opening the input hides the bottom bar.
        assertEquals(View.GONE, screen.findViewById(R.id.article_detail_bottom_layout).getVisibility());
        EditText input = screen.findViewById(R.id.article_detail_input_content);
        // Adding the phone makes the comment unique to this run, so rowOf finds this comment and
        // not an older one.
        String words = "看点很多 " + phone;
        input.setText(words);
        // While there is text, the cancel button becomes a send button.
        assertEquals("发送", text(screen, R.id.article_detail_input_cancel));
        click(screen, R.id.article_detail_input_cancel);
        waitForToast("评论成功~");
        assertEquals("", input.getText().toString());
        assertEquals("取消", text(screen, R.id.article_detail_input_cancel));

        ListView list = screen.findViewById(R.id.article_detail_listview);
        int mine = rowOf(list, words);
        // Tapping one's own comment makes the input a reply to it, which the hint shows.
        list.performItemClick(row(list, mine), mine, mine);
        assertEquals("回复" + nick + "：", input.getHint().toString());
        // The toast list is reset so the second wait cannot match the first success toast.
        ShadowToast.reset();
        input.setText("我也这么想");
        // Sending through the keyboard action works the same as the button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitForToast("评论成功~");
        View reply = row(list, rowOf(list, "我也这么想"));
        assertEquals("@" + nick + "：", HomeJobsTest.text(reply, R.id.comment_item_reply_nickname));
        assertEquals(words, HomeJobsTest.text(reply, R.id.comment_item_reply_content));
        // After the reply is sent, the hint returns to the default prompt.
        assertEquals("说点什么呢？", input.getHint().toString());
    }

    @Test
    public void j17_praisesAndUnpraisesAnArticle() throws Exception {
        newUser();
        ActivityArticleDetail screen = detail("5", 1);
        // Each tap must move the count by one from this value, and the server's is_praise must
        // follow.
        int before = Integer.parseInt(text(screen, R.id.article_detail_praise_text));
        click(screen, R.id.article_detail_praise_layout);
        waitFor(() -> text(screen, R.id.article_detail_praise_text).equals(String.valueOf(before + 1)));
        // The heart image is identified by the resource it was created from.
        assertEquals(R.drawable.tag_heart5, shadowOf(screen.<ImageView>findViewById(R.id.article_detail_praise_img)
                .getDrawable()).getCreatedFromResId());
        assertEquals(1, ask(c -> NetManager.getArticlesDetail("5", c)).getJSONObject("article").getInt("is_praise"));

        click(screen, R.id.article_detail_praise_layout);
        waitFor(() -> text(screen, R.id.article_detail_praise_text).equals(String.valueOf(before)));
        assertEquals(0, ask(c -> NetManager.getArticlesDetail("5", c)).getJSONObject("article").getInt("is_praise"));
    }

    /** Taps the heart of the comment row twice, checking the count on screen and the server's is_praise. */
    static void praiseCommentTwice(ListView list, String content, Consumer<NetManager.Callback> comments, String id) throws Exception {
        int p = rowOf(list, content);
        int before = Integer.parseInt(HomeJobsTest.text(row(list, p), R.id.comment_item_praise_num));
        // step is 1 and then 0: the first tap praises and raises the count by one, the second tap
        // undoes it. The row is looked up again each time in case the list has rebuilt it.
        for (int step : new int[]{1, 0}) {
            row(list, p).findViewById(R.id.comment_item_praise_layout).performClick();
            waitFor(() -> HomeJobsTest.text(row(list, p), R.id.comment_item_praise_num).equals(String.valueOf(before + step)));
            JSONObject data = ask(comments);
            // ask puts a bare array reply under list; otherwise the comments are found under
            // commentList.
            assertEquals(step, byId(data.has("list") ? data.getJSONArray("list") : data.getJSONArray("commentList"), id).getInt("is_praise"));
        }
    }

    @Test
    public void j18_praisesAndUnpraisesArticleAndGoodsComments() throws Exception {
        newUser();
        ActivityArticleDetail article = detail("1", 1);
        praiseCommentTwice(article.findViewById(R.id.article_detail_listview), "写得很详细，收藏了",
                c -> NetManager.getArticlesDetail("1", c), "1");

        ActivityGoodsComment goods = open(new Intent(RuntimeEnvironment.getApplication(), ActivityGoodsComment.class)
                .putExtra("goods_id", "1").putExtra("title", "星梦X1 旗舰手机 8+256G"), ActivityGoodsComment.class);
        // getRefreshableView returns the inner ListView that the row helpers use.
        ListView list = goods.<PullToRefreshListView>findViewById(R.id.aty_goods_comment_listview).getRefreshableView();
        // Waits until HomeJobsTest.rows reports at least two.
        waitFor(() -> HomeJobsTest.rows(list) >= 2);
        praiseCommentTwice(list, "已入手，很流畅", c -> NetManager.getGoodsComment("1", 0, c), "4");
    }

    static boolean collected(String id) throws Exception {
        // Collected articles are read from articleList on page 0 of getMyPraise.
        JSONArray list = ask(c -> NetManager.getMyPraise(0, c)).getJSONArray("articleList");
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("id").equals(id)) return true;
        return false;
    }

    @Test
    public void j19_collectsAnArticleThenRemovesIt() throws Exception {
        newUser();
        ActivityArticleDetail screen = detail("3", 1);
        // The flag is cleared first, so seeing it turn true shows that collecting marks the
        // collected-articles list for refresh.
        SysConfig.IS_REFRESH_MY_SHOUCANG_ARTICLE = false;
        menu(screen, 1, "收藏该文章");
        waitForToast("收藏成功~");
        assertTrue(SysConfig.IS_REFRESH_MY_SHOUCANG_ARTICLE);
        assertTrue(collected("3"));

        // The same menu item now reads as the undo of collecting.
        menu(screen, 1, "取消收藏该文章");
        waitForToast("取消收藏成功~");
        assertFalse(collected("3"));
    }

    @Test
    public void aDetailThatFailsToLoadClosesItsLoadingViewAndStillCollects() throws Exception {
        ActivityArticleDetail[] screen = new ActivityArticleDetail[1];
        // With every reply set to {}, the article fails to load; the wait ends once the latest
        // dialog, the loading view, has closed.
        replying("{}", () -> {
            screen[0] = open(new Intent(RuntimeEnvironment.getApplication(), ActivityArticleDetail.class)
                    .putExtra("articleId", "3").putExtra("isMix", 1), ActivityArticleDetail.class);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
        newUser();
        // Collecting must still work on the screen whose article never loaded.
        menu(screen[0], 1, "收藏该文章");
        waitForToast("收藏成功~");
        assertTrue(collected("3"));
    }

    @Test
    public void j20_reportsAnArticleAndAGoodsItem() {
        newUser();
        ActivityArticleDetail article = detail("1", 1);
        menu(article, 0, "举报该文章");
        Intent intent = shadowOf(article).getNextStartedActivity();
        // An article report starts with type 1; a goods report uses type 2.
        assertEquals(1, intent.getIntExtra("type", 0));
        ActivityReport report = open(intent, ActivityReport.class);
        assertEquals("年度旗舰手机横评", text(report, R.id.aty_report_title));
        // A preset reason is enough to submit.
        click(report, R.id.aty_report_img_layout2);
        click(report, R.id.aty_report_submit);
        waitForToast("举报成功，我们将尽快处理");
        // A successful report closes the report screen.
        assertTrue(report.isFinishing());

        ActivityGoodsDetail goods = open(new Intent(RuntimeEnvironment.getApplication(), ActivityGoodsDetail.class)
                .putExtra("goodsId", "1"), ActivityGoodsDetail.class);
        waitFor(() -> text(goods, R.id.goods_detail_title).length() > 0);
        menu(goods, 0, "举报该商品");
        intent = shadowOf(goods).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("type", 0));
        report = open(intent, ActivityReport.class);
        assertEquals("星梦X1 旗舰手机 8+256G", text(report, R.id.aty_report_title));
        click(report, R.id.aty_report_img_layout8);
        // Option 8 alone is refused, as emptyCommentAndMissingReportReasonAreRefused shows, so a
        // reason is typed.
        report.<EditText>findViewById(R.id.aty_report_reason).setText("价格与描述不符");
        // The toast list is reset so the wait sees only the second success toast.
        ShadowToast.reset();
        click(report, R.id.aty_report_submit);
        waitForToast("举报成功，我们将尽快处理");
    }

    @Test
    public void j21_menuOpensThePublishingRules() {
        ActivityArticleDetail screen = detail("21", 0);
        menu(screen, 2, "查询爆料细则");
        ActivityPublishAgreement rules = next(screen, ActivityPublishAgreement.class);
        // The rules screen's text must start with the rules heading.
        assertTrue(text(rules, R.id.textViewShowAgreement).startsWith("社区发帖规则"));
    }

    @Test
    public void loggedOutUsersAreSentToLoginInsteadOfActing() {
        ActivityArticleDetail screen = detail("1", 1);
        ListView list = screen.findViewById(R.id.article_detail_listview);
        // Comment, praise, reply, comment praise, report and collect must each start the login
        // screen. Each tap takes the next started activity, so each tap is checked on its own.
        Runnable[] taps = {
                () -> click(screen, R.id.article_detail_comment),
                () -> click(screen, R.id.article_detail_praise_layout),
                () -> list.performItemClick(row(list, 1), 1, 1),
                () -> row(list, 1).findViewById(R.id.comment_item_praise_layout).performClick(),
                () -> menu(screen, 0, "举报该文章"),
                () -> menu(screen, 1, "收藏该文章")};
        for (Runnable tap : taps) {
            tap.run();
            assertEquals(ActivityLogin.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void emptyCommentAndMissingReportReasonAreRefused() {
        loginDemo();
        ActivityArticleDetail screen = detail("22", 0);
        click(screen, R.id.article_detail_comment);
        EditText input = screen.findViewById(R.id.article_detail_input_content);
        // Text made only of spaces counts as empty.
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("请输入内容！", lastToast());
        input.setText("");
        // With the input empty, the cancel button closes the input and the bottom bar shows again.
        click(screen, R.id.article_detail_input_cancel);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.article_detail_bottom_layout).getVisibility());

        ActivityReport report = open(new Intent(RuntimeEnvironment.getApplication(), ActivityReport.class)
                .putExtra("tipoff_id", "22").putExtra("type", 1), ActivityReport.class);
        // Submitting with no reason chosen is refused.
        click(report, R.id.aty_report_submit);
        assertEquals("请选择或输入举报原因", lastToast());
        click(report, R.id.aty_report_img_layout8);
        ShadowToast.reset();
        // Option 8 with no typed reason is refused as well, and the screen stays open.
        click(report, R.id.aty_report_submit);
        assertEquals("请选择或输入举报原因", lastToast());
        assertFalse(report.isFinishing());
    }

    @Test
    public void detailAndReportWithoutTheirIdsSayDataErrorAndClose() {
        // Only articleId is given, with no isMix; create alone shows the data-error toast and
        // finishes the screen.
        Activity detail = Robolectric.buildActivity(ActivityArticleDetail.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityArticleDetail.class).putExtra("articleId", "1")).create().get();
        assertEquals("数据出错~", lastToast());
        assertTrue(detail.isFinishing());
        ShadowToast.reset();
        // A report screen with no extras at all behaves the same way.
        Activity report = Robolectric.buildActivity(ActivityReport.class).create().get();
        assertEquals("数据出错~", lastToast());
        assertTrue(report.isFinishing());
    }
}
