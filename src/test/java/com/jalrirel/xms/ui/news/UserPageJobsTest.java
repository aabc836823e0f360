/*
 * Drives the user profile screen ActivityUserDetail under Robolectric: opening it from a feed
 * avatar, the toasts for a missing or unknown user id, following and unfollowing, and the refusals
 * for a guest and for oneself. profile builds the screen with a "user_id" extra and waits for the
 * header title, so assertions read loaded data. shown reads a TextView, and followIcon reports
 * which drawable resource the follow icon came from. The fan count is checked on a freshly built
 * profile, because the open screen keeps its old count after a click.
 */
package com.jalrirel.xms.ui.news;

import static com.jalrirel.xms.ui.news.CommunityJobsTest.feedRow;
import static com.jalrirel.xms.ui.news.CommunityJobsTest.newsTab;
import static com.jalrirel.xms.ui.news.CommunityJobsTest.selectTab;
import static com.jalrirel.xms.ui.news.CommunityJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.ui.user.ActivityUserDetail;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J26 a user's profile and posts (ActivityUserDetail), J27 following and unfollowing that user. */
public class UserPageJobsTest extends AppTest {

    /** The profile screen of the user, once it shows the user's name. */
    static ActivityUserDetail profile(String userId) {
        // setup() takes the activity through create, start and resume, so it begins loading the
        // user named by the extra.
        ActivityUserDetail screen = Robolectric.buildActivity(ActivityUserDetail.class,
                new Intent().putExtra("user_id", userId)).setup().get();
        // User data arrives asynchronously; returning earlier would let callers assert on empty
        // fields.
        waitFor(() -> !shown(screen, R.id.header_title).isEmpty());
        return screen;
    }

    static String shown(ActivityUserDetail screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int followIcon(ActivityUserDetail screen) {
        ImageView icon = screen.findViewById(R.id.aty_user_detail_header_attention_img);
        // Yields 0 when no drawable is set, so a comparison with either attention drawable fails
        // instead of throwing.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void anAvatarInAFeedOpensThatUsersProfileWithTheirPosts() {
        ActivityMainTab main = newsTab().get();
        // Waiting for a row of the first tab makes sure the feed has loaded before switching to
        // tab 1.
        feedRow(main, "新手机到手");
        selectTab(main, R.id.tabs, 1);
        feedRow(main, "周末看什么电影").findViewById(R.id.post_item_headimg).performClick();
        ActivityUserDetail screen = next(main, ActivityUserDetail.class);
        ListView posts = ((PullToRefreshListView) screen.findViewById(R.id.aty_user_detail_listview)).getRefreshableView();
        // Posts load after the header, so the test waits for a known post before reading the
        // header fields.
        waitFor(() -> titles(posts).contains("早餐打卡|"));
        assertEquals("小红", shown(screen, R.id.header_title));
        assertEquals("女", shown(screen, R.id.aty_user_detail_header_sex));
        assertEquals("护肤达人", shown(screen, R.id.aty_user_detail_header_info));
        // Only the prefix is asserted, leaving the number of fans free.
        assertTrue(shown(screen, R.id.aty_user_detail_header_fans).startsWith("粉丝："));
        assertTrue(titles(posts).contains("周末看什么电影|"));
    }

    @Test
    public void aProfileWithoutAUserIdOrOfAnUnknownUserSaysSo() {
        // Without a user id the screen toasts at once and finishes itself, so no wait is needed.
        ActivityUserDetail noId = Robolectric.buildActivity(ActivityUserDetail.class, new Intent()).setup().get();
        assertEquals("数据出错~", lastToast());
        assertTrue(noId.isFinishing());

        // An unknown id is only reported after the server answers, hence waitForToast rather than
        // lastToast.
        Robolectric.buildActivity(ActivityUserDetail.class, new Intent().putExtra("user_id", "999999")).setup();
        waitForToast("用户不存在");
    }

    @Test
    public void followingFlipsTheIconAndTheFanCountFollowsOnReload() {
        // The first new user becomes the followed star; the second newUser makes the account that
        // follows.
        newUser();
        String star = MyApplication.getInstance().getMyUserId();
        newUser();
        ActivityUserDetail screen = profile(star);
        assertEquals(R.drawable.tag_attention_no, followIcon(screen));
        assertEquals("粉丝：0", shown(screen, R.id.aty_user_detail_header_fans));
        assertEquals("暂无介绍", shown(screen, R.id.aty_user_detail_header_info));

        screen.findViewById(R.id.aty_user_detail_header_attention_img).performClick();
        waitFor(() -> followIcon(screen) == R.drawable.tag_attention_yes);
        // The open screen flips its icon but keeps showing 0 fans; only a reloaded profile shows
        // the new count.
        assertEquals("粉丝：0", shown(screen, R.id.aty_user_detail_header_fans));
        ActivityUserDetail again = profile(star);
        assertEquals("粉丝：1", shown(again, R.id.aty_user_detail_header_fans));
        assertEquals(R.drawable.tag_attention_yes, followIcon(again));

        // Unfollowing from the reloaded screen flips the icon back, and a third load shows 0 fans
        // again.
        again.findViewById(R.id.aty_user_detail_header_attention_img).performClick();
        waitFor(() -> followIcon(again) == R.drawable.tag_attention_no);
        assertEquals("粉丝：0", shown(profile(star), R.id.aty_user_detail_header_fans));
    }

    @Test
    public void aGuestOrTheUserHimselfCannotFollow() {
        // No login has happened, so the click comes from a guest and must leave the icon
        // unfollowed.
        ActivityUserDetail asGuest = profile("3");
        asGuest.findViewById(R.id.aty_user_detail_header_attention_img).performClick();
        waitForToast("请先登录");
        assertEquals(R.drawable.tag_attention_no, followIcon(asGuest));

        loginDemo();
        // The test expects the demo account to be user 2, so this profile is the viewer's own.
        ActivityUserDetail himself = profile("2");
        himself.findViewById(R.id.aty_user_detail_header_attention_img).performClick();
        waitForToast("不能关注自己");
    }
}
