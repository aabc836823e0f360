/*
 * Exercises the my-messages and system-messages screens with messages created through real
 * NetManager calls. userWithMessages builds the data: one fresh user comments on goods 1 and
 * article 1, a second fresh user replies to both comments and follows the first user, and then the
 * first user logs back in. list waits for the expected row count, row and unread read a row's view
 * straight from the adapter, and tap clicks a row and returns the intent it started. Unread state
 * is checked in two places: MyApplication's message count, and the status of each message on the
 * server through unreadOnServer.
 */
package com.jalrirel.xms.ui.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.model.MsgItem;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.ui.home.ActivityArticleDetail;
import com.jalrirel.xms.ui.mall.ActivityGoodsComment;
import com.jalrirel.xms.ui.user.ActivityLogin;
import com.jalrirel.xms.ui.user.ActivityMyMsg;
import com.jalrirel.xms.ui.user.ActivitySysMsg;
import com.jalrirel.xms.ui.user.ActivityUserDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** J50–J52: my messages, clearing them, system messages. */
public class MessageJobsTest extends AppTest {

    /**
     * A fresh user (logged in again at the end) on whose goods-1 and article-1 comments another fresh user replies,
     * and whom that user follows: newest first, rows 2..4 are then types 5 (follow), 2 (article), 6 (goods). Returns the follower's id.
     */
    private static String userWithMessages() {
        // The phone is kept so this user can log back in at the end.
        String phone = newUser();
        // The second user's replies and follow target this id and nickname.
        String id = MyApplication.getInstance().getMyUserId(), nick = MyApplication.getInstance().getMyInfo().getNickName();
        call(cb -> NetManager.putCommentGoods("1", "好用", null, null, null, cb));
        call(cb -> NetManager.putCommentArticle("1", "写得好", null, null, null, cb));
        MyApplication.getInstance().setPassword(""); // else the login screen logs the saved user in again
        newUser();
        String fan = MyApplication.getInstance().getMyUserId();
        // A reply names the original comment's text, its author's nickname and its author's id,
        // and that author then receives a message for it.
        call(cb -> NetManager.putCommentGoods("1", "同感", nick, "好用", id, cb));
        call(cb -> NetManager.putCommentArticle("1", "同意", nick, "写得好", id, cb));
        call(cb -> NetManager.attentionUser(id, cb));
        MyApplication.getInstance().setPassword("");
        // Back as the first user, who now has three unread messages: follow, article reply and
        // goods reply.
        login(phone, "123456");
        return fan;
    }

    /**
     * Waits until the adapter count equals rows plus 3, so calling it with 0 waits for the list to
     * empty.
     */
    private static ListView list(ActivityMyMsg screen, int rows) {
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.aty_my_msg_listview)).getRefreshableView();
        waitFor(() -> list.getAdapter().getCount() == rows + 3); // the library's header and footer, the system header
        return list;
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for a fresh view at this position rather than reading laid-out
        // children, so it works for rows that are not on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean unread(ListView list, int position) {
        // A row counts as unread while its tip dot is visible.
        return row(list, position).findViewById(R.id.msg_item_tip).getVisibility() == View.VISIBLE;
    }

    /** Taps a row; returns the started intent. */
    private static Intent tap(ListView list, int position) {
        // Idling the main looper runs whatever the click posted before the started intent is read.
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    private static int unreadOnServer() {
        try {
            // Counts the server's messages with status 0, the unread ones; a JSON error fails the
            // test instead of returning a count.
            JSONArray rows = new JSONObject(call(NetManager::getMyMsg)).getJSONArray("userMessageList");
            int n = 0;
            for (int i = 0; i < rows.length(); i++) n += rows.getJSONObject(i).getInt("status") == 0 ? 1 : 0;
            return n;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void readMyMessages() {
        String fan = userWithMessages();
        ActivityMainTab main = start(ActivityMainTab.class);
        click(main, R.id.ll_user);
        click(main, R.id.user_msg_layout);
        ActivityMyMsg screen = next(main, ActivityMyMsg.class);
        // Rows 2 to 4 hold the three messages, below the list's headers.
        ListView list = list(screen, 3);
        TextView follow = row(list, 2).findViewById(R.id.msg_item_title);
        assertEquals("新粉丝", follow.getText().toString());
        assertTrue(unread(list, 2));
        // Three unread messages, so the app's count starts at 3.
        assertEquals(3, MyApplication.getInstance().getMsgCount());

        // Tapping the follow row opens the follower's profile and marks only that row as read.
        Intent user = tap(list, 2);
        assertEquals(ActivityUserDetail.class.getName(), user.getComponent().getClassName());
        assertEquals(fan, user.getStringExtra("user_id"));
        assertTrue(!unread(list, 2) && unread(list, 4));
        assertEquals(2, MyApplication.getInstance().getMsgCount());
        // The server may lag behind the screen, so the test polls until the server lists 2 unread
        // messages.
        waitFor(() -> unreadOnServer() == 2);
    }

    @Test
    public void myMessagesShowWhenTheReplyHasNoSystemMessages() {
        String mine = "{\"msg_id\":\"1\",\"type\":5,\"status\":1,\"key\":\"3\",\"title\":\"新粉丝\",\"content\":\"小红 关注了你\",\"update_dt\":\"2026-12-10 10:00:00\"}";
        // The reply has no system message list, yet the one message must still be listed.
        replying("{\"userMessageList\":[" + mine + "]}", () -> {
            ListView list = ((PullToRefreshListView) start(ActivityMyMsg.class).findViewById(R.id.aty_my_msg_listview)).getRefreshableView();
            waitFor(() -> list.getCount() == 1 + 3); // as the list itself counts, with its two headers and footer
        });
    }

    @Test
    public void eachMessageTypeOpensItsTargetAndOnlyUnreadOnesCount() {
        userWithMessages();
        ActivityMyMsg screen = start(ActivityMyMsg.class);
        ListView list = list(screen, 3);

        // 6/7: the goods' comments, headed with the message's title
        list.performItemClick(row(list, 4), 4, 4);
        ActivityGoodsComment comments = next(screen, ActivityGoodsComment.class);
        assertEquals("1", comments.getIntent().getStringExtra("goods_id"));
        assertEquals("新回复", ((TextView) comments.findViewById(R.id.header_title)).getText().toString());
        // Opening an unread message lowers the count by one, from 3 to 2.
        assertEquals(2, MyApplication.getInstance().getMsgCount());

        // 1-4: the article, as a post
        Intent article = tap(list, 3);
        assertEquals(ActivityArticleDetail.class.getName(), article.getComponent().getClassName());
        assertEquals("1", article.getStringExtra("articleId"));
        // isMix 0 opens the article as a plain post.
        assertEquals(0, article.getIntExtra("isMix", -1));
        assertEquals(1, MyApplication.getInstance().getMsgCount());

        // a read row opens again and counts nothing; the count never drops below 0
        assertEquals(ActivityGoodsComment.class.getName(), tap(list, 4).getComponent().getClassName());
        // That row is already read, so the count stays at 1.
        assertEquals(1, MyApplication.getInstance().getMsgCount());
        // With the count forced to 0, opening the still-unread follow row shows that the decrement
        // stops at 0.
        MyApplication.getInstance().setMsgCount(0);
        assertEquals(ActivityUserDetail.class.getName(), tap(list, 2).getComponent().getClassName());
        assertEquals(0, MyApplication.getInstance().getMsgCount());
    }

    @Test
    public void clearAllMyMessages() throws Exception {
        userWithMessages();
        ActivityMyMsg screen = start(ActivityMyMsg.class);
        list(screen, 3);
        click(screen, R.id.header_right);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你确定要清空消息吗？", shadowOf(confirm).getMessage().toString());
        // Confirming clears the messages both locally and on the server, and the list shrinks to
        // its 3 fixed views.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        list(screen, 0);
        assertEquals(0, MyApplication.getInstance().getMsgCount());
        assertEquals(0, new JSONObject(call(NetManager::getMyMsg)).getJSONArray("userMessageList").length());
    }

    @Test
    public void messagesNeedLoginAndClearingNeedsMessages() {
        ActivityMainTab main = start(ActivityMainTab.class);
        click(main, R.id.ll_user);
        click(main, R.id.user_msg_layout);
        // Without a login, the user tab's messages entry starts the login screen directly.
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ActivityMyMsg screen = start(ActivityMyMsg.class);
        // Started anyway, the screen toasts and loads nothing, so clearing finds no messages.
        waitForToast("请先登录");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(screen, R.id.header_right);
        assertEquals("当前消息为空！", lastToast());
        // assertSame shows that no confirmation dialog was created.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void viewSystemMessages() {
        loginDemo();
        ActivityMyMsg screen = start(ActivityMyMsg.class);
        TextView count = screen.findViewById(R.id.msg_listview_headerview_countview);
        // The system-message header shows the count in brackets, and its parent view opens the
        // system list.
        waitFor(() -> "(2)".equals(count.getText().toString()));
        ((View) count.getParent()).performClick();
        ActivitySysMsg sys = next(screen, ActivitySysMsg.class);
        ListView list = sys.findViewById(R.id.aty_my_msg_listview);
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.msg_item_title);
        assertEquals("版本检查", title.getText().toString());
        // A null view is enough for this click; the version-check item leads to the new-version
        // dialog once the check answers.
        list.performItemClick(null, 1, 1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "发现新版本".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void systemMessageTypes() throws Exception {
        // Without its list extra, the screen toasts and finishes.
        ActivitySysMsg empty = start(ActivitySysMsg.class);
        assertEquals("数据出错~", lastToast());
        assertTrue(empty.isFinishing());

        ArrayList<MsgItem> items = new ArrayList<>();
        // One item per type, 101 to 103 plus an unknown 999, each keyed with 2 followed by the
        // type, for example 2102.
        for (int type : new int[]{101, 102, 103, 999}) {
            MsgItem item = new MsgItem();
            item.jsonToObject(new JSONObject().put("type", type).put("key", "2" + type));
            items.add(item);
        }
        ActivitySysMsg sys = Robolectric.buildActivity(ActivitySysMsg.class,
                new Intent().putExtra("systemMessageList", items)).setup().get();
        ListView list = sys.findViewById(R.id.aty_my_msg_listview);
        // Type 101 only toasts and starts nothing.
        list.performItemClick(null, 0, 0);
        assertEquals("恭喜，级别提升~", lastToast());
        assertNull(shadowOf(sys).getNextStartedActivity());
        // Type 102 toasts that the post was deleted, yet still opens article 2102.
        list.performItemClick(null, 1, 1);
        assertEquals("帖子已删除~", lastToast());
        assertEquals("2102", shadowOf(sys).getNextStartedActivity().getStringExtra("articleId"));
        // Type 103 opens article 2103 as a plain post.
        list.performItemClick(null, 2, 2);
        Intent article = shadowOf(sys).getNextStartedActivity();
        assertEquals("2103", article.getStringExtra("articleId"));
        assertEquals(0, article.getIntExtra("isMix", -1));
        // An unknown type neither toasts anything new nor starts anything.
        list.performItemClick(null, 3, 3);
        assertNull(shadowOf(sys).getNextStartedActivity());
    }
}
