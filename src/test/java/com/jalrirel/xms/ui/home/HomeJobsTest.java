/*
 * Drives the home screen's Recommend tab and the article screens it opens under Robolectric, then
 * checks what their lists, tags and banner show and which Activity each tap starts. Static helpers
 * do the shared work: recommendTab starts the main screen and waits for a loaded feed, list, rows
 * and row reach into pull-to-refresh lists, frame and the looper calls let queued layout run, and
 * started reads the next Intent started from the view's Activity. Row positions count header rows,
 * so the tests read the first article at position 2 of the Recommend list and at 1 of the tag and
 * ranked lists. SearchJobsTest reuses frame, open, recommendTab, row, started and text.
 */
package com.jalrirel.xms.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.R;
import com.jalrirel.xms.adapter.SliderAdapter;
import com.jalrirel.xms.model.AdvertItem;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.ui.fragment.RecommendTabFragment;
import com.jalrirel.xms.ui.mall.ActivityGoodsDetail;
import com.jalrirel.xms.view.ADViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

/** J11–J14: the home feed, its banner, the tag lists and the ranked lists. */
@Config(qualifiers = "w360dp-h780dp")
public class HomeJobsTest extends AppTest {

    /** The Recommend tab of the main screen, once its tags and first page have loaded. */
    static View recommendTab() {
        // Clicking ll_recommend makes the Recommend tab the shown one; the loop then looks for its
        // fragment among those the support fragment manager holds.
        ActivityMainTab main = start(ActivityMainTab.class);
        click(main, R.id.ll_recommend);
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecommendTabFragment) {
                View tab = ((RecommendTabFragment) f).getView();
                // Waiting on both the first page and the fifth tag label means callers never
                // assert on tags or rows before both have arrived.
                waitFor(() -> rows(list(tab, R.id.fragment_tab_recommend_listview)) > 0
                        && ((TextView) tab.findViewById(R.id.tag_text5)).length() > 0);
                return tab;
            }
        }
        // Reached only when no fragment is a RecommendTabFragment, which fails the calling test.
        throw new AssertionError("no Recommend tab");
    }

    static ListView list(View root, int id) {
        // The view with this id must be a PullToRefreshListView or the cast throws; the ListView
        // inside it is the one that holds the rows and headers.
        return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
    }

    /** The rows of the list's own adapter, header rows left out. */
    static int rows(ListView list) {
        // Assumes the list wraps its adapter in a HeaderViewListAdapter, as ListView does once
        // headers or footers are added, or the cast throws; the wrapped count leaves those extra
        // rows out.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The list row at a position (header rows counted), scrolled into view. */
    static View row(ListView list, int position) {
        // setSelection only requests the position; the frame lays the list out so the child at
        // that position exists.
        list.setSelection(position);
        frame();
        // getChildAt takes an index among laid-out children, so the position is made relative to
        // the first visible one: position 14 with first visible 9 gives child 5.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Runs the main looper over the next frame, which lays out what changed. */
    static void frame() {
        // Twenty milliseconds of looper time lets posted layout and scroll work run, and idleFor
        // moves the clock on by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static String text(View root, int id) {
        // Throws if the id doesn't name a TextView under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Scrolls a pull-to-refresh list to its end and lets it come to rest there. */
    public static void scrollToEnd(View root, int id) {
        // The loop below scrolls one list height at a time until the last item is visible.
        PullToRefreshListView ptr = root.findViewById(id);
        ListView list = ptr.getRefreshableView();
        while (list.getLastVisiblePosition() < list.getCount() - 1) list.scrollListBy(list.getHeight());
        // Reporting SCROLL_STATE_IDLE straight to the pull-to-refresh view hands it the resting
        // end position, so its end-of-list handling runs; the paging tests rely on this to bring
        // the next page.
        ptr.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Pulls a pull-to-refresh view down from its top and lets go, as a finger does. */
    public static void pullDown(View ptr) {
        // Every event reuses t as both down time and event time.
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves of 20 px from y=20 to y=600, thirty in all, drag 590 px below the down point at
        // y=10.
        for (int y = 20; y <= 600; y += 20) ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        // Lifting at the last move's point ends the gesture as a release.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    /** The Activity that a view's screen started; checks its class. */
    static Intent started(View view, Class<?> cls) {
        // The view's context must be the Activity itself or the cast throws;
        // getNextStartedActivity removes the Intent it returns, so successive calls check starts
        // in order, and when nothing was started the next line fails on the null Intent.
        Intent intent = shadowOf((Activity) view.getContext()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T open(Intent intent, Class<T> cls) {
        // setup runs create, start, postCreate, resume and visible, so the screen is shown and
        // reads the Intent's extras as on a device.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Taps the banner page that shows "n/total". */
    static void tapBanner(View tab, int n) {
        ADViewPager banner = tab.findViewById(R.id.fragment_home_big_photo_display);
        // The label is 1-based and the pager 0-based, so n=3 selects item 2; no smooth scroll plus
        // idling the looper lets the pager lay that page out at once.
        banner.setCurrentItem(n - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The page is found by its "n/" label rather than by child index, since the pager holds
        // several pages as children.
        for (int i = 0; i < banner.getChildCount(); i++) {
            View page = banner.getChildAt(i);
            if (text(page, R.id.current_index_tv).startsWith(n + "/")) {
                page.findViewById(R.id.common_slider_imageview).performClick();
                return;
            }
        }
        throw new AssertionError("no banner page " + n);
    }

    @Test
    public void j11_homeFeedShowsBannerHotTagsAndPagedArticles() {
        // The tab arrives with its first page and tags already loaded.
        View tab = recommendTab();
        ADViewPager banner = tab.findViewById(R.id.fragment_home_big_photo_display);
        assertEquals(4, banner.getAdapter().getCount());
        assertTrue(banner.isPlaying());
        assertEquals("好物 数码 手机 美妆 家居", text(tab, R.id.tag_text1) + " " + text(tab, R.id.tag_text2) + " "
                + text(tab, R.id.tag_text3) + " " + text(tab, R.id.tag_text4) + " " + text(tab, R.id.tag_text5));

        ListView list = list(tab, R.id.fragment_tab_recommend_listview);
        assertEquals(10, rows(list));
        // Position 2 holds the first article, positions 0 and 1 being header rows.
        View first = row(list, 2);
        assertEquals("冬季取暖器推荐", text(first, R.id.article_item_title));
        first.performClick();
        Intent detail = started(tab, ActivityArticleDetail.class);
        // The article id and isMix flag both come from the tapped row's item.
        assertEquals("13", detail.getStringExtra("articleId"));
        assertEquals(1, detail.getIntExtra("isMix", -1));

        scrollToEnd(tab, R.id.fragment_tab_recommend_listview);
        // The end-of-list scroll asks for the next page, which brings the rows from 10 to 13.
        waitFor(() -> rows(list) == 13);
        // Position 14 is the thirteenth article, counting the two header rows.
        assertEquals("年度旗舰手机横评", text(row(list, 14), R.id.article_item_title));
    }

    @Test
    public void homePagingStopsAfterAnEmptyPage() {
        View tab = recommendTab();
        ListView list = list(tab, R.id.fragment_tab_recommend_listview);
        scrollToEnd(tab, R.id.fragment_tab_recommend_listview);
        // Also waiting for the dialog to close makes sure page 1 has fully finished before the
        // next scroll.
        waitFor(() -> rows(list) == 13 && !ShadowDialog.getLatestDialog().isShowing());
        scrollToEnd(tab, R.id.fragment_tab_recommend_listview); // page 2 is empty
        Dialog loading = ShadowDialog.getLatestDialog();
        // A showing dialog proves a request for page 2 went out.
        assertTrue(loading.isShowing());
        waitFor(() -> !loading.isShowing());
        scrollToEnd(tab, R.id.fragment_tab_recommend_listview);
        // The same dialog object proves no newer one was made, so after the empty page an end
        // scroll requests nothing.
        assertSame(loading, ShadowDialog.getLatestDialog()); // no further request
        assertEquals(13, rows(list));
    }

    @Test
    public void aFailedOrMalformedPageLeavesTheFeedAndIsAskedForAgain() {
        View tab = recommendTab();
        ActivityMainTab main = (ActivityMainTab) tab.getContext();
        ListView list = list(tab, R.id.fragment_tab_recommend_listview);
        // Inside replying, the reload from switching tabs away and back gets "{}", a reply without
        // the feed's data.
        replying("{}", () -> { // showing the tab again reloads page 0
            click(main, R.id.ll_community);
            click(main, R.id.ll_recommend);
            waitForReplies();
        });
        frame();
        // The ten rows from before survive the malformed reply.
        assertEquals(10, rows(list));
        // The page 1 request made inside offline fails, so nothing is appended.
        offline(() -> {
            scrollToEnd(tab, R.id.fragment_tab_recommend_listview);
            waitForReplies();
        });
        scrollToEnd(tab, R.id.fragment_tab_recommend_listview); // page 1 again, not page 2
        waitForReplies();
        // Thirteen rows show the failed page was asked for again and appended once.
        assertEquals(13, rows(list));
    }

    @Test
    public void leavingTheMainScreenBeforeItsTabsAnswer() {
        // Each tab switch starts that tab's request; the screen is then destroyed before any
        // reply, and the test passes if the late replies throw nothing.
        ActivityController<ActivityMainTab> main = Robolectric.buildActivity(ActivityMainTab.class).setup();
        click(main.get(), R.id.ll_community);
        click(main.get(), R.id.ll_news);
        click(main.get(), R.id.ll_mall);
        main.pause().stop().destroy();
        waitForReplies();
    }

    @Test
    public void j12_eachBannerTypeOpensItsScreen() {
        View tab = recommendTab();
        // Banner pages 1 to 4 carry different ad types, each checked against the screen and extras
        // it starts.
        tapBanner(tab, 1);
        Intent mix = started(tab, ActivityArticleDetail.class);
        assertEquals("1", mix.getStringExtra("articleId"));
        assertEquals(1, mix.getIntExtra("isMix", -1));
        tapBanner(tab, 2);
        Intent post = started(tab, ActivityArticleDetail.class);
        assertEquals("21", post.getStringExtra("articleId"));
        assertEquals(0, post.getIntExtra("isMix", -1));
        tapBanner(tab, 3);
        assertEquals("1", started(tab, ActivityGoodsDetail.class).getStringExtra("goodsId"));
        tapBanner(tab, 4);
        Intent link = started(tab, ActivityAdLink.class);
        // The link is the xms.server system property followed by the ad image path.
        assertEquals(System.getProperty("xms.server") + "/img/ad4.png", link.getStringExtra("link"));
        // Opening the link screen checks the header title it shows.
        assertEquals("星梦新闻活动", open(link, ActivityAdLink.class).<TextView>findViewById(R.id.header_title).getText().toString());
    }

    @Test
    public void aBannerLinkOverHttpsOpensToo() {
        // Built by hand so the adapter gets one type 4 ad whose URL uses https, independent of the
        // server's banner data.
        AdvertItem ad = new AdvertItem();
        ad.setAdType("4");
        ad.setAdUrl("https://www.example.com/event");
        ActivityMainTab main = start(ActivityMainTab.class);
        // Clearing the starts made while the main screen launched leaves only the banner tap's
        // start for started to read.
        shadowOf(main).clearNextStartedActivities();
        // A null convertView and parent make getView build a fresh page.
        View page = new SliderAdapter(main, Collections.singletonList(ad)).getView(0, null, null);
        page.findViewById(R.id.common_slider_imageview).performClick();
        assertEquals("https://www.example.com/event", started(page, ActivityAdLink.class).getStringExtra("link"));
    }

    @Test
    public void j13_allTagsThenATagListsItsArticles() {
        View tab = recommendTab();
        // The third hot tag's layout passes that tag's name as tagName.
        tab.findViewById(R.id.tag_layout3).performClick();
        assertEquals("手机", started(tab, ActivityArticleList.class).getStringExtra("tagName"));

        tab.findViewById(R.id.tag_layout_all).performClick();
        ActivityArticleAllTag all = open(started(tab, ActivityArticleAllTag.class), ActivityArticleAllTag.class);
        GridView grid = all.<PullToRefreshGridView>findViewById(R.id.aty_all_tag_gridview).getRefreshableView();
        // The grid holds eight tags once the tag list has loaded.
        waitFor(() -> grid.getCount() == 8);
        // A null view is enough for performItemClick; position 5 picks the sixth tag.
        grid.performItemClick(null, 5, 5); // 电脑
        ActivityArticleList tagList = next(all, ActivityArticleList.class);
        assertEquals("电脑", text(tagList.getWindow().getDecorView(), R.id.header_title));
        ListView list = list(tagList.getWindow().getDecorView(), R.id.activity_article_listview);
        waitFor(() -> rows(list) == 2);
        // This list has one header row, so its articles start at position 1.
        assertEquals("机械键盘入门", text(row(list, 1), R.id.article_item_title));
        row(list, 2).performClick();
        assertEquals("2", started(list, ActivityArticleDetail.class).getStringExtra("articleId"));
    }

    @Test
    public void aMalformedReloadShowsWhatTheTagGridAndTagListHold() {
        ActivityArticleAllTag all = start(ActivityArticleAllTag.class);
        PullToRefreshGridView ptr = all.findViewById(R.id.aty_all_tag_gridview);
        GridView grid = ptr.getRefreshableView();
        waitFor(() -> grid.getCount() == 8);
        // The reply holds one named tag object followed by a bare 0.
        replying("{\"tagList\":[{\"tag_name\":\"新标签\"},0]}", () -> {
            pullDown(ptr);
            // The wait reads the adapter's count and the later assertion the grid's, so after the
            // frame the grid must have caught up with its adapter.
            waitFor(() -> grid.getAdapter().getCount() == 1);
            waitForReplies();
        });
        frame();
        assertEquals(1, grid.getCount());
        assertEquals("新标签", text(grid.getChildAt(0), R.id.tag_item_name));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityArticleList.class).putExtra("tagName", "电脑");
        // A controller is kept, not just the Activity, so the shared check can pause and resume
        // the screen.
        ActivityController<ActivityArticleList> tagList = Robolectric.buildActivity(ActivityArticleList.class, intent).setup();
        ListView list = list(tagList.get().getWindow().getDecorView(), R.id.activity_article_listview);
        waitFor(() -> rows(list) == 2);
        showsWhatItHoldsAfterAMalformedReload(tagList, list);
    }

    @Test
    public void tagListsLoadMoreOnlyAfterAPageOfMoreThanThree() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityArticleList.class).putExtra("tagName", "好物");
        View screen = open(intent, ActivityArticleList.class).getWindow().getDecorView();
        ListView list = list(screen, R.id.activity_article_listview);
        waitFor(() -> rows(list) == 10);
        scrollToEnd(screen, R.id.activity_article_listview);
        // A first page of ten plus a second of three gives 13 rows.
        waitFor(() -> rows(list) == 13 && !ShadowDialog.getLatestDialog().isShowing());
        Dialog loading = ShadowDialog.getLatestDialog();
        scrollToEnd(screen, R.id.activity_article_listview); // the last page had 3
        // The same dialog as before means no request followed the page of three.
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void j14_rankedEntriesOpenTheirListsByType() {
        View tab = recommendTab();
        int[] entries = {R.id.article_layout1, R.id.article_layout2, R.id.article_layout3, R.id.article_layout4};
        String[] titles = {"置顶文章", "按点赞数", "按评论数", "最新发布"};
        Intent[] lists = new Intent[4];
        // Entry i starts the ranked list with type i+1 and its title; the default of 0 fails the
        // check when type is missing.
        for (int i = 0; i < 4; i++) {
            tab.findViewById(entries[i]).performClick();
            lists[i] = started(tab, ActivityArticleList2.class);
            assertEquals(i + 1, lists[i].getIntExtra("type", 0));
            assertEquals(titles[i], lists[i].getStringExtra("title"));
        }
        // Opens the type 1 list, which holds two entries.
        View top = open(lists[0], ActivityArticleList2.class).getWindow().getDecorView();
        assertEquals("置顶文章", text(top, R.id.header_title));
        ListView topList = list(top, R.id.activity_article_listview);
        waitFor(() -> rows(topList) == 2);
        assertEquals("轻薄本怎么选", text(row(topList, 1), R.id.article_item_title));
        assertEquals("年度旗舰手机横评", text(row(topList, 2), R.id.article_item_title));

        ListView byPraise = list(open(lists[1], ActivityArticleList2.class).getWindow().getDecorView(), R.id.activity_article_listview);
        waitFor(() -> rows(byPraise) == 10);
        // last starts at Integer.MAX_VALUE so the first count always passes; each later count must
        // be no larger, which checks the praise list runs from most hearts to fewest.
        for (int p = 1, last = Integer.MAX_VALUE; p <= 10; p++) {
            int hearts = Integer.parseInt(text(row(byPraise, p), R.id.article_item_heart_num));
            assertTrue(hearts <= last);
            last = hearts;
        }
    }

    @Test
    public void aMalformedReloadShowsWhatTheRankedListHolds() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityArticleList2.class).putExtra("type", 1).putExtra("title", "置顶文章");
        ActivityController<ActivityArticleList2> top = Robolectric.buildActivity(ActivityArticleList2.class, intent).setup();
        ListView list = list(top.get().getWindow().getDecorView(), R.id.activity_article_listview);
        waitFor(() -> rows(list) == 2);
        showsWhatItHoldsAfterAMalformedReload(top, list);
    }

    /** Resumes the list's screen while its reply can't be read: the list then shows what its adapter holds. */
    static void showsWhatItHoldsAfterAMalformedReload(ActivityController<?> screen, ListView list) {
        // Inside replying, the reload on resume gets "{}"; waiting for zero rows shows the adapter
        // was emptied before the reply finished.
        replying("{}", () -> {
            screen.pause().resume();
            waitFor(() -> rows(list) == 0);
            waitForReplies();
        });
        frame();
        // After a frame the ListView's count, header rows included, must equal its adapter's, so
        // the list has redrawn for the emptied data.
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }

    @Test
    public void aRankedListWithoutTypeSaysDataErrorAndCloses() {
        // Built without an Intent, so no type extra; only create runs, and that alone makes the
        // screen show the toast and finish.
        ActivityArticleList2 screen = Robolectric.buildActivity(ActivityArticleList2.class).create().get();
        assertEquals("数据出错了~", lastToast());
        assertTrue(screen.isFinishing());
    }
}
