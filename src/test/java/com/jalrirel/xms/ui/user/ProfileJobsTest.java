/*
 * Tests the profile side of the user centre: the user tab header with level and exp bar, the grade
 * screen, and the edit screens for nickname, sex, signature and delivery contact. Each edit is
 * checked three ways: on the server through me(), on a freshly started ActivityMyInfo, and where
 * it applies in MyApplication's cached profile. The edit helper drives one text edit screen from
 * its row: it types, saves, waits for the screen to close and expects the success toast. Other
 * tests cover refused input, logged-out shortcuts and screens started without their data.
 */
package com.jalrirel.xms.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.ui.ActivityMainTab;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** J35 my profile header and level, J36 nickname, sex and signature, J37 the delivery contact. */
public class ProfileJobsTest extends UserJobs {

    /** Types the text on an edit screen opened from ActivityMyInfo's row, saves, and waits until it closes. */
    static void edit(ActivityMyInfo info, int row, Class<? extends Activity> screen, String value) {
        click(info, row);
        Activity edit = next(info, screen);
        ((EditText) edit.findViewById(R.id.aty_modify_info_et)).setText(value);
        click(edit, R.id.save);
        // The screen closes only after a successful save. Waiting on isFinishing therefore marks
        // the save as done before the toast is read.
        waitFor(edit::isFinishing);
        assertEquals("保存成功~", lastToast());
    }

    @Test
    public void j35_userTabShowsMyProfileAndMyLevel() {
        String phone = newUser();
        // The API sign-in gives the 5 points the exp bar shows below. Following user 1 gives the
        // follow count of 1.
        call(NetManager::sign);
        call(cb -> NetManager.attentionUser("1", cb));
        login(phone, "123456");
        ActivityMainTab main = userTab();
        String nick = "用户" + phone.substring(7);
        waitFor(() -> nick.equals(text(main, R.id.user_nickname)));
        assertEquals("新手上路", text(main, R.id.user_remark));
        assertEquals("1", text(main, R.id.user_my_attention_num));
        assertEquals("0", text(main, R.id.user_my_fans_num));
        ProgressBar exp = main.findViewById(R.id.user_exp);
        // At the first level the bar runs to 100, and progress is the point total.
        assertEquals(5, exp.getProgress());
        assertEquals(100, exp.getMax());

        click(main, R.id.user_grade_layout);
        ActivityMyGrade grade = next(main, ActivityMyGrade.class);
        assertEquals(nick, text(grade, R.id.user_nickname));
        assertEquals("新手上路", text(grade, R.id.user_remark));
        assertEquals(5, ((ProgressBar) grade.findViewById(R.id.user_exp)).getProgress());
    }

    @Test
    public void myLevelShowsMoreThan100Points() {
        loginDemo(); // level 3, 120 points of 900
        // ActivityMyGrade reads the profile from the UserInfoItem extra. The logged-out test shows
        // that an empty intent makes it close with an error.
        Intent intent = new Intent().putExtra("UserInfoItem", MyApplication.getInstance().getMyInfo());
        ProgressBar exp = Robolectric.buildActivity(ActivityMyGrade.class, intent).setup().get().findViewById(R.id.user_exp);
        assertEquals(900, exp.getMax());
        assertEquals(120, exp.getProgress());
    }

    @Test
    public void j36_editNicknameSexAndSignature() throws Exception {
        newUser();
        ActivityMainTab main = userTab();
        click(main, R.id.user_head_img);
        ActivityMyInfo info = next(main, ActivityMyInfo.class);
        edit(info, R.id.aty_my_info_nickname_layout, ActivityModifyNickname.class, "星星");
        // The sex screen has no text field, so it is driven by hand: pick the girl row, save and
        // wait for it to close.
        click(info, R.id.aty_my_info_sex_layout);
        ActivityModifySex sex = next(info, ActivityModifySex.class);
        click(sex, R.id.aty_modify_sex_girl_layout);
        click(sex, R.id.save);
        waitFor(sex::isFinishing);
        edit(info, R.id.aty_my_info_sign_layout, ActivityModifySign.class, "今天也要加油");

        JSONObject me = me();
        assertEquals("星星", me.getString("nick_name"));
        // The server stores the girl choice as 0, and the info screen shows it as 女.
        assertEquals(0, me.getInt("sex"));
        assertEquals("今天也要加油", me.getString("sign"));
        // A new ActivityMyInfo shows the saved values, not only the screens that made the edits.
        ActivityMyInfo again = start(ActivityMyInfo.class);
        assertEquals("星星", text(again, R.id.aty_my_info_nickname));
        assertEquals("女", text(again, R.id.aty_my_info_sex));
        assertEquals("今天也要加油", text(again, R.id.aty_my_info_sign));
    }

    @Test
    public void j37_editTheDeliveryContact() throws Exception {
        newUser();
        ActivityMyInfo info = start(ActivityMyInfo.class);
        edit(info, R.id.aty_my_info_contact_name_layout, ActivityModifyContactName.class, "王小二");
        edit(info, R.id.aty_my_info_contact_tel_layout, ActivityModifyContactTel.class, "13512345678");
        edit(info, R.id.aty_my_info_user_addr_layout, ActivityModifyUserAddr.class, "广州市海珠区新港路2号");

        JSONObject me = me();
        assertEquals("王小二", me.getString("contact_name"));
        assertEquals("13512345678", me.getString("contact_tel"));
        assertEquals("广州市海珠区新港路2号", me.getString("user_addr"));
        // The edit also updates the app's cached profile, not only the server copy.
        assertEquals("13512345678", MyApplication.getInstance().getMyInfo().getContact_tel());
    }

    @Test
    public void editScreensRefuseAnEmptyValueOrAWrongPhone() {
        loginDemo();
        // Each case gives the screen, the input and the expected toast. Whitespace counts as
        // empty, and both a 10-digit number and an 11-digit number starting with 2 are refused as
        // phone numbers.
        Object[][] cases = {{ActivityModifyNickname.class, "  ", "请输入昵称！"}, {ActivityModifySign.class, "", "请输入个性签名！"},
                {ActivityModifyContactName.class, " ", "请输入联系人！"}, {ActivityModifyContactTel.class, "1390000000", "请输入正确的手机号码！"},
                {ActivityModifyContactTel.class, "23900000000", "请输入正确的手机号码！"}, {ActivityModifyUserAddr.class, "", "请输入收货地址！"}};
        for (Object[] c : cases) {
            // The screen class comes out of an Object array, so the cast is unchecked.
            @SuppressWarnings("unchecked") Activity edit = start((Class<? extends Activity>) c[0]);
            ((EditText) edit.findViewById(R.id.aty_modify_info_et)).setText((String) c[1]);
            click(edit, R.id.save);
            assertEquals(c[2], lastToast());
            // A refused value must keep the screen open so the user can correct it.
            assertFalse(edit.isFinishing());
        }
    }

    @Test
    public void loggedOutTheShortcutsOpenLoginAndProfileScreensClose() {
        // No user is created, so the tab is used logged out. It waits for the login prompt in the
        // header before any click.
        ActivityMainTab main = userTab();
        waitFor(() -> "登录/注册".equals(text(main, R.id.user_nickname)));
        for (int id : new int[]{R.id.user_head_img, R.id.user_my_fans, R.id.user_post_layout, R.id.user_score_layout, R.id.user_input_code}) {
            click(main, id);
            assertEquals(ActivityLogin.class.getName(), started(main));
        }
        // Without the UserInfoItem extra the grade screen closes at once and shows the data-error
        // toast.
        Activity grade = Robolectric.buildActivity(ActivityMyGrade.class, new Intent()).setup().get();
        assertTrue(grade.isFinishing());
        assertEquals("数据出错了~", lastToast());
        // Edit screens started without data close the same way.
        for (Class<? extends Activity> screen : List.of(ActivityModifyNickname.class, ActivityModifyContactTel.class)) {
            assertTrue(start(screen).isFinishing());
            assertEquals("数据出错了~", lastToast());
        }
    }
}
