/*
 * Drives the account screens as a user does, typing into fields and clicking buttons. It then
 * checks toasts, the session stored in MyApplication and what the server reports. Each of
 * register, phone login, third-party login, password reset and logout has a success test and a
 * rules test. ask() turns a NetManager call into one string, either the data or "code msg", so
 * server-side effects can be checked directly. The tests share the server and the app's stored
 * session, so some of them clear the phone, password, user id or token themselves.
 */
package com.jalrirel.xms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.ui.user.ActivityForgetPsd;
import com.jalrirel.xms.ui.user.ActivityLogin;
import com.jalrirel.xms.ui.user.ActivityRegister;
import com.jalrirel.xms.ui.user.ActivitySet;

import cn.smssdk.SMSSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

/** J03 register, J04 phone login, J05 third-party login, J06 password reset, J07 logout. */
public class AccountJobsTest extends AppTest {

    private static MyApplication app() {
        return MyApplication.getInstance();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The server's answer to a NetManager call: the data, or "code msg" when it refused. */
    private static String ask(Consumer<NetManager.Callback> call) {
        // Both callbacks write the same slot, so the wait ends on either an answer or a refusal.
        String[] answer = new String[1];
        call.accept(new NetManager.Callback() {
            public void onSuccess(String data) {
                answer[0] = data;
            }

            public void onFail(int result, String msg) {
                answer[0] = result + " " + msg;
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private static String myNickOnServer() throws Exception {
        // A refusal gives "code msg", which is not JSON, so the parse throws instead of returning
        // a nickname.
        return new JSONObject(ask(NetManager::getMyInfo)).getString("nick_name");
    }

    /** The main tabs on the User tab, with the started-activity record cleared of their permission request. */
    private static ActivityController<ActivityMainTab> userTab() {
        ActivityController<ActivityMainTab> main = Robolectric.buildActivity(ActivityMainTab.class).setup();
        // Without clearing, next() would find the permission request first and fail.
        shadowOf(main.get()).clearNextStartedActivities();
        // click() idles the main looper, so the tab switch has happened on return.
        click(main.get(), R.id.ll_user);
        return main;
    }

    /** Fills the phone-code-password form of the register and password screens and sends it. */
    private static void fillAndSend(Activity a, String phone, String code, String password, String again) {
        // The register and reset screens share these view ids, so one helper fills both.
        type(a, R.id.register_account, phone);
        type(a, R.id.register_code, code);
        type(a, R.id.register_psd, password);
        type(a, R.id.register_retry_psd, again);
        click(a, R.id.register_btn);
    }

    @Test
    public void j03_registerWithPhonePasswordAndTheSmsCode() throws Exception {
        ActivityLogin login = start(ActivityLogin.class);
        click(login, R.id.login_register_btn);
        ActivityRegister register = next(login, ActivityRegister.class);
        String phone = freshPhone();
        type(register, R.id.register_account, phone);
        // smsCode captures System.out while the click runs and returns the digits the server
        // printed for this phone.
        String code = smsCode(phone, () -> click(register, R.id.register_get_code));
        waitForToast("验证码已发送");
        // The button stays disabled while its countdown runs.
        assertFalse(register.findViewById(R.id.register_get_code).isEnabled());

        ((CheckBox) register.findViewById(R.id.register_agreement_checkbox)).setChecked(true);
        fillAndSend(register, phone, code, "abc123", "abc123");
        waitFor(register::isFinishing);
        assertEquals("注册成功", lastToast());
        assertEquals(phone, app().getPhone());
        // The server now holds the new phone and accepts the new password.
        assertEquals(phone, new JSONObject(ask(NetManager::getMyInfo)).getString("user_tel"));
        assertTrue(ask(c -> NetManager.login(phone, "abc123", c)).contains("\"token\""));
    }

    @Test
    public void j03_registerRules_formChecksInOrder_countdown_serverRefusesWrongCodeAndTakenPhone() {
        ActivityRegister register = start(ActivityRegister.class);
        String phone = freshPhone();
        // Each row is phone, code, password, confirmation and expected toast, and each breaks one
        // rule in the order the form checks them. A wrong order shows up as a different toast. The
        // agreement box is still unchecked, which only the last row reaches.
        String[][] cases = {
                {"1380000", "1234", "abc", "abc", "请输入正确的手机号码!"},
                {phone, "", "abc", "abc", "请输入验证码!"},
                {phone, "1234", "", "abc", "请输入密码!"},
                {phone, "1234", "abc", "", "请输入确认密码!"},
                {phone, "1234", "abc", "abd", "两次输入的密码不一致!"},
                {phone, "1234", "abc", "abc", "请阅读并同意：用户协议 !"},
        };
        for (String[] c : cases) {
            // No waiting is needed, as these checks run before any request and their toast is
            // already shown.
            fillAndSend(register, c[0], c[1], c[2], c[3]);
            assertEquals(c[4], lastToast());
        }

        // The get-code button applies the same phone check as the form.
        type(register, R.id.register_account, "2380000000");
        click(register, R.id.register_get_code);
        assertEquals("请输入正确的手机号码!", lastToast());
        type(register, R.id.register_account, phone);
        click(register, R.id.register_get_code);
        View getCode = register.findViewById(R.id.register_get_code);
        // Idling advances the looper's clock without real waiting; one second in the label reads
        // 60s, and 62 more seconds restore the plain label and enable the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("获取验证码(60s)", text(register, R.id.register_get_code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertEquals("获取验证码", text(register, R.id.register_get_code));
        assertTrue(getCode.isEnabled());

        ((CheckBox) register.findViewById(R.id.register_agreement_checkbox)).setChecked(true);
        // With the form now valid, the server refuses a wrong code, and then the demo phone as
        // already taken; the screen stays open.
        fillAndSend(register, phone, "abcd", "abc", "abc");
        waitForToast("验证码错误");
        fillAndSend(register, "13900000000", "abcd", "abc", "abc");
        waitForToast("该手机号已注册");
        assertFalse(register.isFinishing());
    }

    @Test
    public void aClosedRegisterOrResetScreenLeavesNoHandlerWithTheSmsSdk() throws Exception {
        // Reads the SDK's static handler list by reflection and compares its size across a full
        // create-to-destroy cycle of both screens.
        Field field = SMSSDK.class.getDeclaredField("handlers");
        field.setAccessible(true);
        List<?> handlers = (List<?>) field.get(null);
        int before = handlers.size();
        Robolectric.buildActivity(ActivityRegister.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(ActivityForgetPsd.class).setup().pause().stop().destroy();
        assertEquals(before, handlers.size());
    }

    @Test
    public void j04_loginWithPhoneAndPasswordFromTheUserTab() {
        ActivityController<ActivityMainTab> main = userTab();
        assertEquals("登录/注册", text(main.get(), R.id.user_nickname));
        // The head image opens the login screen while logged out.
        main.get().findViewById(R.id.user_head_img).performClick();
        ActivityLogin login = next(main.get(), ActivityLogin.class);
        type(login, R.id.login_account, "13900000000");
        type(login, R.id.login_password, "123456");
        click(login, R.id.login_login_btn);
        waitFor(login::isFinishing);
        assertEquals("登录成功~", lastToast());
        // After pause and resume the tab shows the logged-in user's nickname in place of the login
        // prompt.
        main.pause().resume();
        assertEquals("小明", text(main.get(), R.id.user_nickname));
    }

    @Test
    public void j04_loginRules_phoneFormatEmptyPasswordAndWrongPasswordRefused() {
        ActivityLogin login = start(ActivityLogin.class);
        // A ten-digit phone and an empty password are refused locally, with their toasts shown at
        // once.
        String[][] cases = {{"1390000000", "123456", "请输入正确的手机号码！"}, {"13900000000", "", "请输入密码！"}};
        for (String[] c : cases) {
            type(login, R.id.login_account, c[0]);
            type(login, R.id.login_password, c[1]);
            click(login, R.id.login_login_btn);
            assertEquals(c[2], lastToast());
        }
        // The account field still holds the valid demo phone from the last row, so only the
        // password is wrong.
        type(login, R.id.login_password, "654321");
        click(login, R.id.login_login_btn);
        waitForToast("手机号或密码错误");
        assertFalse(login.isFinishing());
        // An empty user id means no session was stored.
        assertEquals("", app().getMyUserId());
    }

    @Test
    public void j05_loginWithWeChat() throws Exception {
        ActivityLogin login = start(ActivityLogin.class);
        click(login, R.id.login_weixin);
        waitFor(login::isFinishing);
        assertEquals("登录成功~", lastToast());
        // This login leaves type 2 and a non-empty open id in the app.
        assertEquals(2, app().getType());
        assertFalse(app().getOpenId().isEmpty());
        assertTrue(myNickOnServer().startsWith("微信用户"));
    }

    @Test
    public void j05_thirdPartyRules_qqAndWeiboTypeCodes_aSecondSignInIsTheSameAccount() throws Exception {
        // Each row is the platform, the type code expected after login, and the server nickname's
        // prefix.
        String[][] platforms = {{"QQ", "11", "QQ用户"}, {"Weibo", "3", "微博用户"}};
        String weiboUser = null;
        for (String[] p : platforms) {
            ActivityLogin login = start(ActivityLogin.class);
            click(login, p[0].equals("QQ") ? R.id.login_qq : R.id.login_sina_weibo);
            waitFor(login::isFinishing);
            assertEquals(Integer.parseInt(p[1]), app().getType());
            assertTrue(myNickOnServer().startsWith(p[2]));
            // Overwritten on each pass, so after the loop it holds the Weibo user's id.
            weiboUser = app().getMyUserId();
        }
        String oldToken = app().getToken();
        ActivityLogin again = start(ActivityLogin.class);
        click(again, R.id.login_sina_weibo);
        waitFor(again::isFinishing);
        assertEquals(weiboUser, app().getMyUserId());
        // Signing in again with the same platform keeps the user id but issues a new token.
        assertNotEquals(oldToken, app().getToken());
    }

    @Test
    public void j06_resetAForgottenPasswordThenTheLoginScreenLogsInWithIt() {
        String phone = newUser();
        // Clearing the saved account keeps the login screen from logging it back in by itself.
        app().setPhone(""); // signed out on this phone
        app().setPassword("");
        app().setUserId("");
        ActivityController<ActivityLogin> login = Robolectric.buildActivity(ActivityLogin.class).setup();
        click(login.get(), R.id.login_forget_password);
        ActivityForgetPsd forget = next(login.get(), ActivityForgetPsd.class);
        type(forget, R.id.register_account, phone);
        String code = smsCode(phone, () -> click(forget, R.id.register_get_code));
        fillAndSend(forget, phone, code, "654321", "654321");
        waitFor(forget::isFinishing);
        assertEquals("密码修改成功", lastToast());

        // Resuming the login screen is enough for it to log in and finish with no typing, using
        // the credentials that the reset left in the app.
        login.pause().resume();
        waitFor(login.get()::isFinishing);
        assertEquals("登录成功~", lastToast());
        // The old password is now refused by the server.
        assertEquals("400 手机号或密码错误", ask(c -> NetManager.login(phone, "123456", c)));
    }

    @Test
    public void j06_resetRules_formChecks_unknownPhoneAndWrongCodeRefused() {
        ActivityForgetPsd forget = start(ActivityForgetPsd.class);
        // The first two rows are refused locally; the next two reach the server, which refuses an
        // unregistered phone and then a wrong code.
        fillAndSend(forget, "12345", "1234", "abc", "abc");
        assertEquals("请输入正确的手机号码!", lastToast());
        fillAndSend(forget, "13900000000", "1234", "abc", "abd");
        assertEquals("两次输入的密码不一致!", lastToast());
        fillAndSend(forget, freshPhone(), "1234", "abc", "abc");
        waitForToast("该手机号未注册");
        fillAndSend(forget, "13900000000", "abcd", "abc", "abc");
        waitForToast("验证码错误");
        assertFalse(forget.isFinishing());
    }

    @Test
    public void j07_logOutFromTheSettings() {
        loginDemo();
        // Kept so that the server's side of the logout can be checked afterwards.
        String token = app().getToken();
        ActivityController<ActivityMainTab> main = userTab();
        click(main.get(), R.id.user_set);
        ActivitySet set = next(main.get(), ActivitySet.class);
        // The logout row is visible only while a session is stored.
        assertEquals(View.VISIBLE, set.findViewById(R.id.set_logout_layout).getVisibility());
        click(set, R.id.set_logout_layout);
        waitFor(set::isFinishing);
        assertEquals("", app().getMyUserId());
        assertNull(app().getMyInfo());
        main.pause().resume();
        assertEquals("登录/注册", text(main.get(), R.id.user_nickname));

        app().setToken(token); // the server no longer takes the old session
        assertEquals("401 请先登录", ask(NetManager::getMyInfo));
        // Cleared again so later tests start without a token.
        app().setToken("");
    }

    @Test
    public void j07_logoutRules_hiddenWhenLoggedOut_refusedByTheServerKeepsTheSession() {
        ActivitySet loggedOut = start(ActivitySet.class);
        // Without a session the logout row is hidden.
        assertEquals(View.GONE, loggedOut.findViewById(R.id.set_logout_layout).getVisibility());

        loginDemo();
        // With a token the server refuses, the logout fails with a toast that carries 401, and the
        // screen stays open.
        app().setToken("expired");
        ActivitySet set = start(ActivitySet.class);
        click(set, R.id.set_logout_layout);
        waitForToast("请先登录：401");
        assertFalse(set.isFinishing());
        // The demo user's id 2 is still stored, so a refused logout keeps the local session.
        assertEquals("2", app().getMyUserId());
    }
}
