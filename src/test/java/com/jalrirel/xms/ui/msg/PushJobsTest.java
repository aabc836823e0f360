/*
 * Delivers push payloads as broadcasts to the app's own receiver and checks how the app reacts:
 * notifications in the status bar, unread-count messages that update badges and play a sound, and
 * other messages that open a system dialog. push sets the receive action and the package, sends
 * the broadcast, and idles the main looper so the receiver has run before any assertion.
 * notification and message build the two payload shapes: the first has type notification and an
 * extraMap JSON, the second has a messageId. The unread-count tests open the main screen's user
 * tab first, because the badge views live there.
 */
package com.jalrirel.xms.ui.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.ui.ActivitySysDialog;
import com.jalrirel.xms.ui.fragment.UserTabFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J53–J54: pushes, delivered as the push SDK delivers them: a broadcast to the manifest's receiver. */
public class PushJobsTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void push(Intent extras) {
        // setPackage limits the broadcast to this app, so only its manifest receiver gets it.
        app().sendBroadcast(extras.setAction("com.alibaba.sdk.android.push.RECEIVE").setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void notification(String title, String summary, String extraMap) {
        push(new Intent().putExtra("type", "notification").putExtra("title", title).putExtra("summary", summary)
                .putExtra("extraMap", extraMap));
    }

    private static void message(String title, String content) {
        push(new Intent().putExtra("messageId", "m1").putExtra("title", title).putExtra("content", content));
    }

    @Test
    public void notificationShowsInStatusBar() {
        notification("今日热点", "周末看什么电影？", "{\"id\":\"7\"}");
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // The notification id comes from extraMap's id, 7 here.
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("今日热点", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("周末看什么电影？", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Posted on the chat channel, and cancelled automatically when tapped.
        assertEquals("chat", shown.getChannelId());
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void notificationIdReplacesAndChannelTakesLastSummary() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        notification("A", "一", "{\"id\":\"1\"}");
        notification("B", "二", "{\"id\":\"1\"}");
        // The second notification has the same id 1 and replaces the first; the new id 2 then adds
        // a second entry.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("B", shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        notification("C", "三", "{\"id\":\"2\"}");
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // The channel's name follows the most recent summary, here 三.
        assertEquals("三", manager.getNotificationChannel("chat").getName().toString());
    }

    @Test
    public void notificationWithoutANumberForIdStillShows() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        notification("无编号", "一", "{}");
        // A missing id and a non-numeric id both fall back to 0, so the second notification
        // replaces the first.
        assertEquals("无编号", shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        notification("编号不是数字", "二", "{\"id\":\"abc\"}");
        assertEquals("编号不是数字", shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void unreadCountMessageBadgesAndSounds() {
        loginDemo();
        ActivityMainTab main = start(ActivityMainTab.class);
        click(main, R.id.ll_user);
        // The title XMS_PushMessage marks an unread-count message, with the count as its content.
        message("XMS_PushMessage", "5");
        // Both badges, on the main tab and on the user tab, show the count; the app stores it and
        // plays the tip sound.
        assertEquals("5", ActivityMainTab.mBadgeView.getText().toString());
        assertEquals(View.VISIBLE, ActivityMainTab.mBadgeView.getVisibility());
        assertEquals("5", UserTabFragment.mBadgeView.getText().toString());
        assertTrue(UserTabFragment.mBadgeView.isShown());
        assertEquals(5, MyApplication.getInstance().getMsgCount());
        // The SoundPool shadow records which raw resource was played.
        assertTrue(shadowOf(ActivityMainTab.soundPool).wasResourcePlayed(R.raw.tip));
    }

    @Test
    public void pushMessageRules() {
        ActivityMainTab main = start(ActivityMainTab.class);
        click(main, R.id.ll_user);
        // the badge shows at most 99; the count is kept whole
        message("XMS_PushMessage", "150");
        // 150 shows as 99 but is stored as 150.
        assertEquals("99", ActivityMainTab.mBadgeView.getText().toString());
        assertEquals(150, MyApplication.getInstance().getMsgCount());
        // a count that is no number is only logged
        message("XMS_PushMessage", "x");
        // The non-numeric count leaves the badge at 99.
        assertEquals("99", UserTabFragment.mBadgeView.getText().toString());
        // without the main screen's views nothing is kept
        ActivityMainTab.mBadgeView = null;
        message("XMS_PushMessage", "3");
        assertEquals(150, MyApplication.getInstance().getMsgCount());

        // any other title: the system dialog, in a new task; its OK closes it
        message("系统通知", "服务器将于今晚维护");
        // Any other title starts ActivitySysDialog from the application context, which is why the
        // intent carries the NEW_TASK flag.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(ActivitySysDialog.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Building the dialog from the started intent shows that the title and content travel in
        // that intent.
        ActivitySysDialog dialog = Robolectric.buildActivity(ActivitySysDialog.class, started).setup().get();
        assertEquals("系统通知", ((TextView) dialog.findViewById(R.id.aty_sys_dialog_title)).getText().toString());
        assertEquals("服务器将于今晚维护", ((TextView) dialog.findViewById(R.id.aty_sys_dialog_content)).getText().toString());
        assertFalse(dialog.isFinishing());
        // The OK button finishes the dialog activity.
        click(dialog, R.id.aty_sys_dialog_ok);
        assertTrue(dialog.isFinishing());
    }
}
