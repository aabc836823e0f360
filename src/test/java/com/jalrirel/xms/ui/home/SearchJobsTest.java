/*
 * Drives the search screen, its results screen and the search history saved through DBSearch,
 * reusing the HomeJobsTest helpers for rows, text and started Intents. search fills the keyword
 * box and sends the keyboard's search action, results opens a results screen for a type and
 * keyword, history reads the history list after switching to it when hidden, and clearHistory
 * confirms the clear dialog. Each test first releases the DBOpenHelper instance so the history
 * reads go through a new helper.
 */
package com.jalrirel.xms.ui.home;

import static com.jalrirel.xms.ui.home.HomeJobsTest.frame;
import static com.jalrirel.xms.ui.home.HomeJobsTest.open;
import static com.jalrirel.xms.ui.home.HomeJobsTest.recommendTab;
import static com.jalrirel.xms.ui.home.HomeJobsTest.row;
import static com.jalrirel.xms.ui.home.HomeJobsTest.started;
import static com.jalrirel.xms.ui.home.HomeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.R;
import com.jalrirel.xms.db.DBOpenHelper;
import com.jalrirel.xms.db.DBSearch;
import com.jalrirel.xms.db.item.SearchItem;
import com.jalrirel.xms.ui.mall.ActivityGoodsDetail;
import com.jalrirel.xms.ui.user.ActivityUserDetail;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** J22: searching by type, the search history in the t_search table (DBSearch) and clearing it. */
@Config(qualifiers = "w360dp-h780dp")
public class SearchJobsTest extends AppTest {

    @Before
    public void freshDatabase() {
        DBOpenHelper.getInstace().release(); // the helper of an earlier test's application
    }

    static ActivitySearch searchScreen() {
        // Every search screen opened here carries come_from set to 1.
        return open(new Intent(RuntimeEnvironment.getApplication(), ActivitySearch.class).putExtra("come_from", 1), ActivitySearch.class);
    }

    static void search(ActivitySearch screen, String keyword) {
        EditText input = screen.findViewById(R.id.aty_search_keyword);
        input.requestFocus();
        shadowOf(screen).setCurrentFocus(input); // Robolectric reports the focus only when told
        input.setText(keyword);
        // The search action, sent as the keyboard's search key would, is what starts the results
        // screen.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static ActivitySearchResult results(int type, String keyword) {
        return open(new Intent(RuntimeEnvironment.getApplication(), ActivitySearchResult.class)
                .putExtra("search_type", type).putExtra("keyword", keyword), ActivitySearchResult.class);
    }

    static String history(ActivitySearch screen) {
        ListView list = screen.findViewById(R.id.aty_search_listview);
        // Hot keys and history share one spot and aty_search_next toggles between them, so the
        // list is brought up first when hidden.
        if (!list.isShown()) click(screen, R.id.aty_search_next);
        String shown = "";
        // Keywords are joined with spaces in list order, newest first, and trim drops the last
        // space; an empty list gives "".
        for (int p = 0; p < list.getCount(); p++) shown += text(row(list, p), R.id.textSearch) + " ";
        return shown.trim();
    }

    static int visibility(ActivitySearchResult screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    static void clearHistory(ActivitySearch screen) {
        screen.findViewById(R.id.aty_search_delete).performClick();
        // Confirms the dialog the delete button opens; the frame lets the list redraw.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frame();
    }

    @Test
    public void j22_searchesArticlesByTypeKeepsTheKeywordAndClearsTheHistory() {
        View tab = recommendTab();
        tab.findViewById(R.id.sys_header_search_layout).performClick();
        ActivitySearch search = open(started(tab, ActivitySearch.class), ActivitySearch.class);
        search.findViewById(R.id.aty_search_type).performClick();
        // Menu item 2 of the type dialog selects articles, which reaches the Intent as search_type
        // 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_view_menu2).performClick();
        assertEquals("文章", text(search.getWindow().getDecorView(), R.id.aty_search_type));
        search(search, "手机");

        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("search_type", -1));
        ActivitySearchResult result = open(intent, ActivitySearchResult.class);
        ListView articles = result.findViewById(R.id.aty_search_result_listview_article);
        // For type 1 only the article section is shown; this list has no header, so its first
        // result is at position 0.
        waitFor(() -> articles.getAdapter().getCount() == 2);
        assertEquals("手机壳怎么挑", text(row(articles, 0), R.id.article_item_title));
        assertEquals(View.GONE, visibility(result, R.id.aty_search_result_user_layout));
        assertEquals(View.GONE, visibility(result, R.id.aty_search_result_goods_layout));
        assertEquals(View.GONE, visibility(result, R.id.aty_search_result_publish_layout));

        // The search was saved with keyword and type 1 as the first stored item.
        ArrayList<SearchItem> saved = DBSearch.getInstace().getAll();
        assertEquals("手机", saved.get(0).getKeyword());
        assertEquals(1, saved.get(0).getType());
        // A new search screen loads the saved history from the table.
        ActivitySearch again = searchScreen();
        assertEquals("手机", history(again));
        clearHistory(again);
        assertEquals("", history(again));
        assertEquals(0, DBSearch.getInstace().getCount());
    }

    @Test
    public void theHotSearchTitleSwitchesBetweenHotKeysAndHistory() {
        ActivitySearch search = searchScreen();
        View hot = search.findViewById(R.id.aty_search_hot_key1), history = search.findViewById(R.id.aty_search_listview);
        assertTrue(hot.isShown() && !history.isShown());
        click(search, R.id.aty_search_next);
        assertTrue(!hot.isShown() && history.isShown());
        click(search, R.id.aty_search_next);
        assertTrue(hot.isShown() && !history.isShown());
    }

    @Test
    public void eachSearchTypeShowsItsSections() {
        // Type 0 shows the article, user and publish sections but not goods, even for a keyword
        // that matches nothing.
        ActivitySearchResult all = results(0, "没有这个词");
        waitFor(() -> visibility(all, R.id.aty_search_result_article) == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(all, R.id.aty_search_result_user));
        assertEquals(View.VISIBLE, visibility(all, R.id.aty_search_result_publish));
        assertEquals(View.GONE, visibility(all, R.id.aty_search_result_goods_layout));

        // Types 3, 4 and 2 are checked in turn for users, goods and posts, each tap starting a
        // detail screen with the result's id.
        ActivitySearchResult users = results(3, "小明");
        ListView userList = users.findViewById(R.id.aty_search_result_listview_user);
        waitFor(() -> userList.getAdapter().getCount() > 0);
        assertEquals(View.GONE, visibility(users, R.id.aty_search_result_article_layout));
        userList.performItemClick(row(userList, 0), 0, 0);
        assertEquals("2", started(userList, ActivityUserDetail.class).getStringExtra("user_id"));

        ActivitySearchResult goods = results(4, "旗舰手机");
        ListView goodsList = goods.findViewById(R.id.aty_search_result_listview_goods);
        waitFor(() -> goodsList.getAdapter().getCount() == 1);
        View first = row(goodsList, 0);
        assertEquals("星梦X1 旗舰手机 8+256G", text(first, R.id.goods_item_title1));
        first.findViewById(R.id.goods_item_cover1).performClick();
        assertEquals("1", started(goodsList, ActivityGoodsDetail.class).getStringExtra("goodsId"));

        ActivitySearchResult posts = results(2, "新手机到手");
        ListView postList = posts.findViewById(R.id.aty_search_result_listview_publish);
        waitFor(() -> postList.getAdapter().getCount() > 0);
        View post = row(postList, 0);
        assertEquals("刚买的新手机，拍照真不错！", text(post, R.id.post_item_content));
        // Tapping a post's comment area opens the article detail for that post's id.
        post.findViewById(R.id.post_item_comment_layout).performClick();
        assertEquals("21", started(postList, ActivityArticleDetail.class).getStringExtra("articleId"));
    }

    @Test
    public void aSingleGoodsResultKeepsItsRowInView() {
        ActivitySearchResult goods = results(4, "旗舰手机");
        ListView goodsList = goods.findViewById(R.id.aty_search_result_listview_goods);
        waitFor(() -> goodsList.getAdapter().getCount() == 1);
        // After a frame the list must have a height above zero, so its single row is laid out in
        // view.
        frame();
        assertTrue(goodsList.getHeight() > 0);
    }

    @Test
    public void historyIgnoresBlankKeywordsKeepsEachOnceAndShowsTheNewestFive() throws Exception {
        ActivitySearch search = searchScreen();
        // A keyword of only spaces starts nothing and saves nothing.
        search(search, "   ");
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals(0, DBSearch.getInstace().getCount());

        // Seven taps on six distinct hot keys, the first key twice.
        int[] hotKeys = {R.id.aty_search_hot_key1, R.id.aty_search_hot_key2, R.id.aty_search_hot_key3,
                R.id.aty_search_hot_key4, R.id.aty_search_hot_key5, R.id.aty_search_hot_key8, R.id.aty_search_hot_key1};
        for (int key : hotKeys) { // 头条 原创 要闻 国际 新时代 腐向, then 头条 again
            Thread.sleep(2); // each search is saved with a later time
            // The frame lets the screen settle before the next tap.
            frame();
            click(search, key);
            assertEquals(ActivitySearchResult.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        }
        // The repeated keyword is stored once, so six rows remain.
        assertEquals(6, DBSearch.getInstace().getCount());
        ActivitySearch again = searchScreen();
        // Only the newest five show, newest first: the repeated first key moves to the front, and
        // the second key, now the oldest, drops out.
        assertEquals("头条 腐向 新时代 国际 要闻", history(again));
        ListView list = again.findViewById(R.id.aty_search_listview);
        // Position 2 of the history is the third newest keyword, which the started search
        // receives.
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals("新时代", shadowOf(again).getNextStartedActivity().getStringExtra("keyword"));

        clearHistory(again);
        assertEquals("", history(again));
        // Clearing a history that is already empty shows an error toast.
        clearHistory(again);
        assertEquals("清空数据出错~", lastToast());
    }
}
