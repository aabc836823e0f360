package com.jalrirel.xms.ui.news;

import static com.jalrirel.xms.ui.user.MyListsJobsTest.aRecycledRowKeepsTheDefaultHead;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.adapter.DynamicListViewAdapter;
import com.jalrirel.xms.model.ArticleItem;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.ui.community.ActivityCommunity;
import com.jalrirel.xms.ui.fragment.ArticleFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J23 the News tab, J24 the community boards and their circles (ArticleFragment feeds). */
public class CommunityJobsTest extends AppTest {

    /** The texts shown in a view tree, each followed by '|'. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The circle feed that the tab pager shows now. */
    static View feedPage(FragmentActivity activity) {
        return feedPage(activity.getSupportFragmentManager().getFragments());
    }

    /** The shown circle feed among these fragments and the pages nested in them. */
    static View feedPage(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof ArticleFragment && f.getUserVisibleHint() && f.getView() != null) return f.getView();
            View nested = feedPage(f.getChildFragmentManager().getFragments());
            if (nested != null) return nested;
        }
        return null;
    }

    /** The list of the shown feed. */
    static ListView feedList(FragmentActivity activity) {
        return ((PullToRefreshListView) feedPage(activity).findViewById(R.id.fragment_article_listview)).getRefreshableView();
    }

    /** The titles of the posts that a list holds, each followed by '|'. */
    static String titles(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof ArticleItem) out.append(((ArticleItem) list.getItemAtPosition(i)).getArtTitle()).append('|');
        return out.toString();
    }

    /** Scrolls the list to the post with this title, as the user does, and returns its row (null while none shows). */
    static View row(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof ArticleItem && title.equals(((ArticleItem) list.getItemAtPosition(i)).getArtTitle())) {
                list.setSelection(i);
                for (int c = 0; c < list.getChildCount(); c++)
                    if (texts(list.getChildAt(c)).contains(title)) return list.getChildAt(c);
            }
        }
        return null;
    }

    /** Waits until the shown feed has the post with this title and returns its row. */
    static View feedRow(FragmentActivity activity, String title) {
        View[] row = new View[1];
        waitFor(() -> feedPage(activity) != null && (row[0] = row(feedList(activity), title)) != null);
        return row[0];
    }

    /** Taps a circle tab of the strip. */
    static void selectTab(FragmentActivity activity, int stripId, int index) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(stripId)).getChildAt(0)).getChildAt(index).performClick();
    }

    /** The main screen with its News tab open, as the user opens it. */
    static ActivityController<ActivityMainTab> newsTab() {
        ActivityController<ActivityMainTab> main = Robolectric.buildActivity(ActivityMainTab.class).setup();
        click(main.get(), R.id.ll_news);
        return main;
    }

    /** The board grid of the main screen's Community tab, once it shows the boards. */
    static GridView boards(ActivityMainTab main) {
        click(main, R.id.ll_community);
        GridView boards = ((PullToRefreshGridView) main.findViewById(R.id.fragment_tab_community_gridview)).getRefreshableView();
        waitFor(() -> texts(boards).contains("资讯"));
        return boards;
    }

    @Test
    public void newsTabShowsATabPerCircleOfBoard6PlusAllWithTheirPosts() {
        ActivityMainTab main = newsTab().get();
        feedRow(main, "新手机到手");
        assertEquals("科技|娱乐|生活|全部|", texts(main.findViewById(R.id.tabs)));
        assertTrue(titles(feedList(main)).contains("发布会看点|"));
        assertFalse(titles(feedList(main)).contains("早餐打卡"));
        assertEquals(View.VISIBLE, feedPage(main).findViewById(R.id.edit_layout).getVisibility());

        selectTab(main, R.id.tabs, 3);
        feedRow(main, "跑步第30天");
        assertEquals(View.GONE, feedPage(main).findViewById(R.id.edit_layout).getVisibility());
    }

    @Test
    public void aRecycledPostRowShowsNoEarlierAvatar() {
        String url = SysConfig.SERVER + "/img/avatar3.png?" + System.nanoTime();
        ArticleItem with = new ArticleItem(), without = new ArticleItem();
        with.setAvatarUrl(url);
        ActivityMainTab main = newsTab().get();
        aRecycledRowKeepsTheDefaultHead(main, new DynamicListViewAdapter(main, new ArrayList<>(Arrays.asList(with, without))),
                R.id.post_item_headimg, url);
    }

    @Test
    public void aBoardOfTheCommunityTabOpensWithATabPerCircleAndTheirPosts() {
        ActivityMainTab main = start(ActivityMainTab.class);
        GridView boards = boards(main);
        assertTrue(texts(boards).startsWith("数码|手机电脑与各种数码|美妆|"));

        boards.performItemClick(boards.getChildAt(0), 0, 0);
        ActivityCommunity community = next(main, ActivityCommunity.class);
        assertEquals("数码", ((TextView) community.findViewById(R.id.header_title)).getText().toString());
        feedRow(community, "年度旗舰手机横评");
        assertEquals("手机|电脑|全部|", texts(community.findViewById(R.id.activity_community_tabs)));
        assertEquals("手机壳怎么挑|百元耳机哪家强|年度旗舰手机横评|", titles(feedList(community)));
        assertEquals(View.GONE, feedPage(community).findViewById(R.id.edit_layout).getVisibility());
    }

    @Test
    public void aBoardScreenWithoutItsBoardIdSaysSoAndCloses() {
        ActivityCommunity community = Robolectric.buildActivity(ActivityCommunity.class,
                new Intent().putExtra("title", "数码")).setup().get();
        assertEquals("数据出错了~", lastToast());
        assertTrue(community.isFinishing());
    }
}
