/*
 * Checks the main screen's mall tab and the tag and goods-list screens it leads to. text searches
 * a view tree depth-first for a TextView whose text matches exactly, and GoodsJobsTest reuses it.
 * firstRow waits until the first two-column goods row has a title, then returns both titles as
 * "left | right". mallTab starts ActivityMainTab and switches to the mall tab; the tests then read
 * it once the server's data arrives.
 */
package com.jalrirel.xms.ui.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.R;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.ui.home.ActivitySearch;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J28 the mall tab, J29 goods by tag with the four sort tabs. */
public class MallJobsTest extends AppTest {

    /** The TextView under root showing exactly this text, or null. */
    static TextView text(View root, String text) {
        // Checks root itself before its children, so the first match in pre-order wins; the
        // comparison is exact equality, not containment.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        // The loop condition also tests instanceof, so for a plain View the loop never runs and
        // the method falls through to null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The left and right titles of the first goods row under root, once they show. */
    static String firstRow(View root) {
        // Waits for the view to exist and for its text, because rows are inflated only once the
        // adapter has data.
        waitFor(() -> root.findViewById(R.id.goods_item_title1) != null
                && ((TextView) root.findViewById(R.id.goods_item_title1)).length() > 0);
        // For example, "星梦X1 旗舰手机 8+256G | 无线快充充电器" when those two goods share the first row.
        return ((TextView) root.findViewById(R.id.goods_item_title1)).getText() + " | "
                + ((TextView) root.findViewById(R.id.goods_item_title2)).getText();
    }

    static ActivityMainTab mallTab() {
        ActivityMainTab main = start(ActivityMainTab.class);
        // ll_mall is the tab button that brings the mall page forward.
        click(main, R.id.ll_mall);
        return main;
    }

    @Test
    public void j28_mallTabShowsHotTagsAndTheGoodsList() {
        ActivityMainTab main = mallTab();
        // The hot tags fill in after the server answers, with goods_text1 to goods_text5 holding
        // them in order.
        waitFor(() -> "数码".equals(((TextView) main.findViewById(R.id.goods_text1)).getText().toString()));
        assertEquals("服饰", ((TextView) main.findViewById(R.id.goods_text5)).getText().toString());
        assertEquals("星梦X1 旗舰手机 8+256G | 无线快充充电器", firstRow(main.findViewById(R.id.fragment_tab_mall_listview)));
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.fragment_tab_mall_listview)).getRefreshableView();
        // Removing the header and footer views that the pull-to-refresh list adds to its adapter
        // leaves the 4 data rows.
        assertEquals(4, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        click(main, R.id.goods_layout2);
        // Tag layout 2 opens the goods list for that tag and passes the tag's name as tagName.
        assertEquals("美妆", next(main, ActivityGoodsList.class).getIntent().getStringExtra("tagName"));
        click(main, R.id.goods_layout_more);
        next(main, ActivityGoodsAllTag.class);
        // The mall page is found under the tag that FragmentPagerAdapter gives each page,
        // android:switcher:<pager id>:<position>; the mall is position 3.
        View mall = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.id_viewpager + ":3").getView();
        mall.findViewById(R.id.sys_header_search_layout).performClick();
        // The search screen is told where it was opened from through come_from, which must be 2
        // from here; a missing extra would read as 0.
        assertEquals(2, next(main, ActivitySearch.class).getIntent().getIntExtra("come_from", 0));
        main.findViewById(R.id.goods_item_cover2).performClick();
        assertEquals("2", next(main, ActivityGoodsDetail.class).getIntent().getStringExtra("goodsId"));
    }

    @Test
    public void j29_goodsOfATagInTheFourSortTabs() {
        ActivityMainTab main = mallTab();
        click(main, R.id.goods_layout_more);
        ActivityGoodsAllTag all = next(main, ActivityGoodsAllTag.class);
        GridView grid = ((PullToRefreshGridView) all.findViewById(R.id.aty_all_tag_gridview)).getRefreshableView();
        // Waits until all 6 tags are in the grid before picking one.
        waitFor(() -> grid.getAdapter().getCount() == 6);
        View phone = text(grid, "手机");
        grid.performItemClick(phone, grid.getPositionForView(phone), 0);

        ActivityGoodsList list = next(all, ActivityGoodsList.class);
        assertEquals("手机", ((TextView) list.findViewById(R.id.header_title)).getText().toString());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) list.findViewById(R.id.activity_goods_tabs)).getChildAt(0);
        assertEquals(4, tabs.getChildCount());
        // Expected first row for each sort tab; null for 收藏 skips the comparison, and the test
        // only waits for some row to show.
        String[] expected = {"星梦X1 旗舰手机 8+256G | 无线快充充电器", "无线快充充电器 | 星梦X1 旗舰手机 8+256G", null,
                "无线快充充电器 | 星梦X1 旗舰手机 8+256G"};
        String[] names = {"推荐", "新品", "收藏", "价格"};
        for (int i = 0; i < 4; i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            assertEquals(names[i], tab.getText().toString());
            tab.performClick();
            // Each page is looked up by its pager tag at index i, after the click has made that
            // page current.
            Fragment page = list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.activity_goods_pager + ":" + i);
            String row = firstRow(page.getView());
            // names[i] serves as the assertion message, so a failure names the tab.
            if (expected[i] != null) assertEquals(names[i], expected[i], row);
        }
    }

    @Test
    public void screensWithoutTheirItemCloseWithAToast() {
        // Each of the three screens, built without its required extra, must finish at once and
        // show a toast; the comment screen uses the shorter wording.
        Activity noTag = Robolectric.buildActivity(ActivityGoodsList.class, new Intent()).setup().get();
        assertTrue(noTag.isFinishing());
        assertEquals("数据出错了~", lastToast());
        Activity noGoods = Robolectric.buildActivity(ActivityGoodsDetail.class, new Intent()).setup().get();
        assertTrue(noGoods.isFinishing());
        assertEquals("数据出错了~", lastToast());
        Activity noComments = Robolectric.buildActivity(ActivityGoodsComment.class, new Intent()).setup().get();
        assertTrue(noComments.isFinishing());
        assertEquals("数据出错~", lastToast());
    }
}
