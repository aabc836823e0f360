/*
 * Tests the points features of the user centre (sharing and entering invite codes, the daily
 * sign-in calendar and claiming task rewards) by driving the app's screens and then checking the
 * result both on screen and on the server through me() and task(). Every test creates at least one
 * user with newUser, and two of them first check what a logged-out user gets. The three static
 * helpers read results that the screens do not expose directly: enterCode returns the dialog's
 * toast, circledDays returns the calendar's marked days and task returns one task's server record.
 */
package com.jalrirel.xms.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalrirel.xms.R;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.ui.ActivityMainTab;
import com.jalrirel.xms.ui.home.ActivitySign;
import com.jalrirel.xms.view.sign.DatePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** J43 invite friends, J44 a friend's invite code, J45 the daily sign-in, J46 task rewards. */
public class PointsJobsTest extends UserJobs {

    /** Enters the code in the user tab's invite-code dialog and returns the toast it ends with. */
    static String enterCode(ActivityMainTab main, String code) {
        click(main, R.id.user_input_code);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is taken to be a ViewGroup whose first child is the code field;
        // the cast fails if something else comes first.
        EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        input.setText(code);
        // Counting toasts before the click makes the wait finish on a toast raised by this submit.
        // Reading lastToast alone could return an older one, such as the first call's message when
        // j44 calls this twice.
        int toasts = ShadowToast.shownToastCount();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return lastToast();
    }

    /** The days of the shown month that the calendar circles, as it draws them. */
    static List<Integer> circledDays(DatePicker picker) {
        List<Integer> days = new ArrayList<>();
        // The width is split into seven weekday columns and the height into eight rows; the first
        // two rows are above the day grid, hence the minus 2 below.
        int cellW = picker.getWidth() / 7, rowH = picker.getHeight() / 8;
        // This uses today's month, so the result is only right while the picker shows the current
        // month.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // offset is the column of the 1st, with Sunday as 0. If the 1st is a Wednesday, offset is
        // 3, and a circle in column 5 of the first grid row gives (2-2)*7+5-3+1 = 3, the 3rd.
        int offset = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // The picker is drawn onto an off-screen bitmap through a Canvas whose drawCircle records
        // a day instead of painting. The picker must already be laid out, because a zero width or
        // height makes createBitmap throw.
        picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                days.add(((int) cy / rowH - 2) * 7 + (int) cx / cellW - offset + 1);
            }
        });
        return days;
    }

    static JSONObject task(int id) throws Exception {
        JSONObject tasks = new JSONObject(call(NetManager::getTask));
        // The loop has no bound. A task id that is not in the list ends with the JSONException
        // that getJSONObject throws past the array's end, so it never loops forever.
        for (int i = 0; ; i++) {
            if (tasks.getJSONArray("user_task_list").getJSONObject(i).getInt("task_id") == id) {
                // The reply's top-level user_point is copied into the matched task, so callers can
                // read the total and the task state from one object.
                return tasks.getJSONArray("user_task_list").getJSONObject(i).put("user_point", tasks.getInt("user_point"));
            }
        }
    }

    @Test
    public void j43_shareMyInviteCode() throws Exception {
        newUser();
        String code = inviteCode();
        ActivityMainTab main = userTab();
        click(main, R.id.user_invite_friend);
        ActivityInviteFriend invite = next(main, ActivityInviteFriend.class);
        waitFor(() -> ("我的邀请码：" + code).equals(text(invite, R.id.aty_invite_friend_my_info)));
        click(invite, R.id.aty_invite_friend_layout);
        // The share starts a chooser that wraps the ACTION_SEND intent. Its EXTRA_TEXT must hold
        // the code both in the message and as the code= URL parameter.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("我的邀请码：" + code) && shared.contains("&code=" + code));
        waitFor(() -> { // the share is counted for the share task
            try {
                return task(5).getInt("is_complete") == 1;
            } catch (Exception e) {
                // task throws checked exceptions that the condition lambda may not pass on, so
                // they are rethrown as an AssertionError to fail the test.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void j44_enterAFriendsInviteCode() throws Exception {
        newUser();
        String friendsCode = inviteCode();
        // The first user only supplies a code. The second newUser becomes the current user who
        // enters it.
        newUser();
        ActivityMainTab main = userTab();
        assertEquals("输入成功！", enterCode(main, friendsCode));
        assertEquals("您已经输入过邀请码", enterCode(main, friendsCode));
        // The total shows that only the first entry was credited and the refused repeat added
        // nothing.
        assertEquals(20, me().getInt("point"));
    }

    @Test
    public void inviteCodesAreChecked() throws Exception {
        ActivityInviteFriend noCode = start(ActivityInviteFriend.class); // logged out: the server gives no code
        waitForToast("请先登录");
        click(noCode, R.id.aty_invite_friend_layout);
        assertEquals("邀请码获取失败了~", lastToast());

        newUser();
        ActivityMainTab main = userTab();
        // A code of only spaces is refused as if it were empty.
        assertEquals("请输入邀请码~", enterCode(main, "   "));
        assertEquals("邀请码不存在", enterCode(main, "XM-NO-SUCH-CODE"));
        assertEquals("不能输入自己的邀请码", enterCode(main, inviteCode()));
        // None of the refused attempts earned points.
        assertEquals(0, me().getInt("point"));
    }

    @Test
    public void j45_signInOnTheCalendar() {
        String phone = newUser();
        ActivityMainTab main = start(ActivityMainTab.class);
        click(main, R.id.sign);
        ActivitySign sign = next(main, ActivitySign.class);
        // Opening the sign screen signs the user in, so a count of 1 is the first day.
        waitFor(() -> "1".equals(text(sign, R.id.aty_sign_num)));
        // The default nickname ends with the phone's characters from index 7 on, which are the
        // last four of an 11-digit number.
        assertEquals("用户" + phone.substring(7), text(sign, R.id.aty_sign_nickname));
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added for the shown month.
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DAY_OF_MONTH) + "日",
                text(sign, R.id.aty_sign_today));
        // A new user has signed in only today, so today must be the single circled day.
        assertEquals(List.of(today.get(Calendar.DAY_OF_MONTH)), circledDays(sign.findViewById(R.id.my_datepicker)));
        click(sign, R.id.aty_sign_get_score);
        assertEquals(ActivityEarnScore.class.getName(), started(sign));
    }

    @Test
    public void signInNeedsLoginAndCountsOnceADay() throws Exception {
        ActivityMainTab loggedOut = start(ActivityMainTab.class);
        click(loggedOut, R.id.sign);
        assertEquals(ActivityLogin.class.getName(), started(loggedOut));

        newUser();
        // The sign screen is opened twice on one day. The 5 points below show that the second
        // opening added nothing.
        for (int time = 0; time < 2; time++) {
            ActivitySign sign = start(ActivitySign.class);
            waitFor(() -> "1".equals(text(sign, R.id.aty_sign_num)));
        }
        assertEquals(5, me().getInt("point"));
    }

    @Test
    public void j46_claimATaskReward() throws Exception {
        newUser();
        // Signing in through the API completes the sign task before the screen opens, which is why
        // it first shows 5 points.
        call(NetManager::sign);
        ActivityMainTab main = userTab();
        click(main, R.id.user_score_layout);
        ActivityEarnScore earn = next(main, ActivityEarnScore.class);
        waitFor(() -> "我的积分：5分".equals(text(earn, R.id.aty_earn_score_my_info)));
        ListView tasks = earn.findViewById(R.id.aty_earn_score_listview);
        row(tasks, "签到").findViewById(R.id.task_item_img).performClick();
        waitFor(() -> "我的积分：10分".equals(text(earn, R.id.aty_earn_score_my_info)));
        JSONObject signTask = task(1);
        // After the claim the server reports is_complete 2 and 10 points, which is the 5 from
        // signing plus the 5 claimed.
        assertEquals(2, signTask.getInt("is_complete"));
        assertEquals(10, signTask.getInt("user_point"));
        assertEquals(R.drawable.tag_task_yes, shadowOf(((ImageView) row(tasks, "签到").findViewById(R.id.task_item_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void onlyADoneTaskCanBeClaimedAndOnlyOnce() throws Exception {
        newUser();
        call(NetManager::sign);
        // The sign task is signed and already claimed through the API, so the screen starts at 10
        // points with nothing left to claim there.
        call(cb -> NetManager.pickTask(1, cb));
        ActivityEarnScore earn = start(ActivityEarnScore.class);
        waitFor(() -> "我的积分：10分".equals(text(earn, R.id.aty_earn_score_my_info)));
        ListView tasks = earn.findViewById(R.id.aty_earn_score_listview);
        View comment = row(tasks, "发表评论");
        // The comment task has not been done, so its icon is tag_task_will.
        assertEquals(R.drawable.tag_task_will, shadowOf(((ImageView) comment.findViewById(R.id.task_item_img)).getDrawable()).getCreatedFromResId());
        int toasts = ShadowToast.shownToastCount();
        // Both clicks should do nothing: one is on an unfinished task and one is on a reward that
        // has already been claimed.
        comment.findViewById(R.id.task_item_img).performClick();
        row(tasks, "签到").findViewById(R.id.task_item_img).performClick();
        // No change is expected, so there is nothing to wait for. The test waits a fixed second
        // for any late reply, then checks that no toast appeared and the points did not change.
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(10, me().getInt("point"));
    }
}
