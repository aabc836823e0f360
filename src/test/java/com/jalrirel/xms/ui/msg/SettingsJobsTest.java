/*
 * Drives the settings screen under Robolectric and checks what it shares and which pages it opens.
 * The share helper taps the share row and unwraps the chooser intent into the plain SEND text.
 * sharesOnServer reads the logged-in user's task list from the server to see whether the share was
 * counted. The tests compare the share text with the user's id and nickname, repeat the share as a
 * guest, whose text has an empty code, and open each info row's page, checking its title and that
 * its back button closes it.
 */
package com.jalrirel.xms.ui.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.ui.user.ActivityAbout;
import com.jalrirel.xms.ui.user.ActivityAgreement;
import com.jalrirel.xms.ui.user.ActivityContact;
import com.jalrirel.xms.ui.user.ActivityEmail;
import com.jalrirel.xms.ui.user.ActivitySet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** J55–J56: sharing the app and the info pages, from the settings. */
public class SettingsJobsTest extends AppTest {

    /** The text that the share chooser offers, after the settings screen has loaded. */
    private static String share(ActivitySet set) {
        // the loading dialog is shared by all screens and may close early: wait for the invite code itself
        waitForReplies();
        // Robolectric records started activities instead of launching them, so the chooser is read
        // back from the screen's shadow, and the real SEND intent comes from its EXTRA_INTENT
        // extra.
        click(set, R.id.set_share_layout);
        Intent chooser = shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("云帆新闻阅读资讯", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** How many shares the server has counted for the logged-in user's share task. */
    private static int sharesOnServer() {
        try {
            // The first task whose kind is "share" supplies the count, and a JSON error is
            // rethrown unchecked so the helper can run inside the polling lambda without a throws
            // clause.
            JSONArray tasks = new JSONObject(call(NetManager::getTask)).getJSONArray("user_task_list");
            for (int i = 0; i < tasks.length(); i++)
                if ("share".equals(tasks.getJSONObject(i).getString("kind"))) return tasks.getJSONObject(i).getInt("task_count");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Reached only when no task has kind "share", so a missing task fails the test instead of
        // reading as zero shares.
        throw new AssertionError("no share task");
    }

    @Test
    public void shareTheApp() {
        newUser();
        // Both values are read before the UI runs because the expected text is built from them:
        // for user id 123 the code is XM123, and the link ends with the URL-encoded nickname.
        String id = MyApplication.getInstance().getMyUserId(), nick = MyApplication.getInstance().getMyInfo().getNickName();
        ActivityMainTab main = start(ActivityMainTab.class);
        click(main, R.id.ll_user);
        click(main, R.id.user_set);
        String text = share(next(main, ActivitySet.class));
        assertTrue(text, text.startsWith("一起来云帆新闻赚积分换礼品吧！我的邀请码：XM" + id + "\n"));
        assertTrue(text, text.endsWith("nick_name=" + Uri.encode(nick) + "&code=XM" + id));
        // The server count is polled until it equals 1, since a new user starts with no counted
        // shares.
        waitFor(() -> sharesOnServer() == 1);
    }

    @Test
    public void shareWithoutLoginSendsNoCode() {
        ActivitySet set = start(ActivitySet.class);
        // Without a login the screen shows the login toast and hides the logout row, yet sharing
        // still works and yields a text with an empty code and nickname.
        waitForToast("请先登录");
        assertEquals(View.GONE, set.findViewById(R.id.set_logout_layout).getVisibility());
        String text = share(set);
        assertTrue(text, text.startsWith("一起来云帆新闻赚积分换礼品吧！我的邀请码：\n") && text.endsWith("?nick_name=&code="));
    }

    @Test
    public void openTheInfoPages() {
        ActivitySet set = start(ActivitySet.class);
        // Parallel arrays: index i of rows, pages and titles describes one info row, so a new page
        // needs an entry in all three.
        int[] rows = {R.id.set_contact_layout, R.id.set_email_layout, R.id.set_agreement_layout, R.id.set_about_layout};
        Class<?>[] pages = {ActivityContact.class, ActivityEmail.class, ActivityAgreement.class, ActivityAbout.class};
        String[] titles = {"联系我们", "意见反馈", "用户协议", "关于我们"};
        for (int i = 0; i < rows.length; i++) {
            click(set, rows[i]);
            // The cast turns each Class<?> element into the Class<Activity> that next expects.
            @SuppressWarnings("unchecked")
            Activity page = next(set, (Class<Activity>) pages[i]);
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.header_title)).getText().toString());
            click(page, R.id.header_back);
            // Each page must be finished by its back button before the next row is tapped on the
            // same settings screen.
            assertTrue(page.isFinishing());
        }
    }
}
