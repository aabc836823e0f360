/*
 * Robolectric tests that follow the app from the splash screen to the main tabs. They also cover
 * what start-up sets up, when push is bound again, the update offer and download, and the main
 * tabs' permission and notification prompts. The static helpers share state through the
 * MyApplication singleton: boundAgo stores a bind time that the tests later compare with getTime.
 * They also use Robolectric's main looper and its list of shown dialogs. SysConfig.isActive is
 * static and outlives a test, so each test that changes it sets it back to true at the end.
 */
package com.jalrirel.xms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.android.volley.RequestQueue;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.R;
import com.jalrirel.xms.SysConfig;
import com.jalrirel.xms.model.VersionItem;
import com.jalrirel.xms.tools.ClassUpdate;
import com.jalrirel.xms.tools.SDTool;
import com.jalrirel.xms.ui.user.ActivitySet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** J01 launch, J02 start-up services, J08 push binding, J09 update offer, J10 permissions and notifications. */
public class LaunchJobsTest extends AppTest {

    private static MyApplication app() {
        return MyApplication.getInstance();
    }

    /** Launches the splash as the launcher does and follows it to the main tabs, once they are started. */
    private static ActivityMainTab launch() {
        // The lambda polls and also stores the next started intent, so main[0] holds the intent
        // for the main tabs once the wait ends.
        ActivityInit splash = start(ActivityInit.class);
        Intent[] main = new Intent[1];
        waitFor(() -> (main[0] = shadowOf(splash).getNextStartedActivity()) != null && main[0].getComponent() != null
                && ActivityMainTab.class.getName().equals(main[0].getComponent().getClassName()));
        // After forwarding, the splash must close itself rather than stay behind the tabs.
        assertTrue(splash.isFinishing());
        // The tabs are built from the exact intent the splash sent, so they get whatever extras it
        // carried.
        return Robolectric.buildActivity(ActivityMainTab.class, main[0]).setup().get();
    }

    private static String userTabName(ActivityMainTab tabs) {
        // The user tab is opened first so that the nickname view is filled; when no account is
        // logged in it shows the login label instead of a name.
        click(tabs, R.id.ll_user);
        return ((TextView) tabs.findViewById(R.id.user_nickname)).getText().toString();
    }

    private static void idle(Duration d) {
        // Advances the main looper clock by d and runs every task posted within that span, with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Sets when push was last bound, as that many seconds ago. */
    private static long boundAgo(int seconds) {
        // The multiply is done in long, so 601 seconds becomes 601000 ms without overflow. The
        // value is returned so a test can compare it with what getTime holds after a possible
        // bind.
        long time = System.currentTimeMillis() - seconds * 1000L;
        app().setTime(String.valueOf(time));
        return time;
    }

    /** What the system reports of the app's process: in front of the user or in the background. */
    private static void inForeground(boolean front) {
        // The process list gets a single entry under the app's package name with this pid. Its
        // importance decides whether the app counts as foreground (FOREGROUND) or background
        // (CACHED).
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo("com.jalrirel.xms", Process.myPid(), null);
        info.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private static AlertDialog updateDialog() {
        // Scans every dialog Robolectric recorded as shown and returns only an AlertDialog that is
        // still showing and has the update-offer title. A null result means no offer is up.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && "发现新版本".equals(((ShadowAlertDialog) shadowOf(d)).getTitle().toString())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void j01_launchLogsInAgainWithTheSavedPhoneAndOpensTheTabs() {
        // A saved demo account gives the splash a phone and password to log in with again.
        loginDemo();
        String oldToken = app().getToken();
        long begin = System.currentTimeMillis();
        ActivityMainTab tabs = launch();
        // At least one second of real time must pass between starting the splash and opening the
        // main tabs.
        assertTrue(System.currentTimeMillis() - begin >= 1000);
        // A new login replaces the saved token, so the token after launch must differ from the old
        // one.
        assertNotEquals(oldToken, app().getToken());
        assertEquals("小明", userTabName(tabs));
    }

    @Test
    public void j01_splashRules_refusedLoginWipesTheSession_notTaskRootFinishes() {
        loginDemo();
        // Changing the stored password makes the repeat login fail. The splash must then clear the
        // user id, phone, token and profile, which leaves the user tab logged out.
        app().setPassword("changed-elsewhere");
        ActivityMainTab tabs = launch();
        assertEquals("", app().getMyUserId());
        assertEquals("", app().getPhone());
        assertEquals("", app().getToken());
        assertNull(app().getMyInfo());
        assertEquals("登录/注册", userTabName(tabs));

        ActivityController<ActivityInit> second = Robolectric.buildActivity(ActivityInit.class);
        // This second splash is marked as not the task root, so it must finish at once. Its
        // started activities are cleared first so the later null check sees only what this splash
        // starts.
        shadowOf(second.get()).setIsTaskRoot(false);
        shadowOf(second.get()).clearNextStartedActivities();
        second.setup();
        assertTrue(second.get().isFinishing());
        // Two seconds of looper time let any delayed forwarding run, and none may start an
        // activity.
        idle(Duration.ofSeconds(2));
        assertNull(shadowOf(second.get()).getNextStartedActivity());
    }

    @Test
    public void j01_aMalformedLoginOrProfileReplyStillOpensTheTabs() throws Exception {
        loginDemo();
        // The body "x" is not a JSON object, so each launch in this test must reach the tabs even
        // though the reply cannot be parsed.
        replying("\"x\"", LaunchJobsTest::launch);

        loginDemo();
        app().setPhone(""); // an account that came in through QQ
        app().setOpenId("qq-open-id");
        app().setAccessToken("qq-token");
        // The second case is a saved account with an empty phone that carries an open id and
        // access token instead.
        app().setType(1);
        replying("\"x\"", LaunchJobsTest::launch);

        // the login is answered by the server itself, the profile then by the malformed reply
        loginDemo();
        AtomicBoolean answered = new AtomicBoolean();
        // The listener marks the moment the real server's answer to the login check has been
        // dispatched, so the malformed body can be applied only to the profile request that
        // follows.
        MyApplication.getHttpQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED && request.getUrl().endsWith("/user/login/check.json")) answered.set(true);
        });
        // Only create is run; the splash starts its login without being resumed.
        ActivityInit splash = Robolectric.buildActivity(ActivityInit.class).create().get();
        // Waits up to 15 s of wall-clock time in 20 ms sleeps, without idling the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!answered.get() && System.currentTimeMillis() < end) Thread.sleep(20); // the reply waits on the main looper
        // The profile request then gets the malformed body, and the splash must still finish.
        replying("\"x\"", () -> waitFor(splash::isFinishing));
    }

    @Test
    public void j02_startUpReadiesTheServicesAndBindsPushOnlyForASavedAccount() {
        assertEquals(0, app().getTime()); // the app started with no saved account
        assertNotNull(MyApplication.getHttpQueue());
        // The HTTP queue, the storage client and the push service must all exist after start-up.
        assertNotNull(app().getOssClient());
        assertNotNull(app().pushService);

        loginDemo();
        long bound = boundAgo(60);
        app().onCreate(); // the next start of the app, with the account saved
        // The bind is dated 60 s back, so a time at least 60000 ms later shows that onCreate bound
        // push again, even though the 600 s interval used on app switches had not passed.
        assertTrue(app().getTime() >= bound + 60000);
    }

    @Test
    public void startUpInThePushProcessBindsPushForTheSavedAccount() throws Exception {
        loginDemo();
        long bound = boundAgo(60);
        // The process list now names only the push process, under this pid, so the new instance
        // sees itself running as that process.
        ActivityManager.RunningAppProcessInfo channel = new ActivityManager.RunningAppProcessInfo("com.jalrirel.xms:channel", Process.myPid(), null);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(channel));
        MyApplication other = new MyApplication(); // the push process makes the app anew
        // attachBaseContext is protected, so it is reached through reflection to give the fresh
        // instance the running app's base context before onCreate.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(other, app().getBaseContext());
        other.onCreate();
        assertTrue(other.getTime() >= bound + 60000);
    }

    @Test
    public void j08_goingToTheBackgroundAfterTenMinutesRebindsPush() {
        loginDemo();
        // The flag starts as true so the test can see the stop clear it.
        SysConfig.isActive = true;
        ActivityController<ActivityMainTab> tabs = Robolectric.buildActivity(ActivityMainTab.class).setup();
        // 601 s is just past the 600 s interval.
        long bound = boundAgo(601);
        inForeground(false);
        // With the process reported as background, stopping the tabs counts as leaving the app:
        // the flag drops and push is bound again.
        tabs.pause().stop();
        assertFalse(SysConfig.isActive);
        assertTrue(app().getTime() >= bound + 601000);
        SysConfig.isActive = true;
    }

    @Test
    public void j08_rebindRules_onlyAfterTheIntervalOnlyWithAUserAndOnlyOnAppSwitches() {
        loginDemo();
        SysConfig.isActive = true;
        ActivityController<ActivitySet> set = Robolectric.buildActivity(ActivitySet.class).setup();
        long bound = boundAgo(601);

        // a screen stopping behind another of the app's screens is no app switch
        set.pause().stop();
        assertTrue(SysConfig.isActive);
        // The bind time stays exactly as it was set, so no bind happened.
        assertEquals(bound, app().getTime());

        // the app goes to the background within 600 s of the last bind: no bind
        bound = boundAgo(598);
        inForeground(false);
        // The screen is restarted and resumed, then stopped again while the process is reported as
        // background.
        set.restart().resume().pause().stop();
        assertFalse(SysConfig.isActive);
        assertEquals(bound, app().getTime());

        // back in front more than 600 s after it: bound again
        bound = boundAgo(601);
        inForeground(true);
        set.restart().resume();
        assertTrue(SysConfig.isActive);
        // Returning to the front also checks the interval and binds again.
        assertTrue(app().getTime() >= bound + 601000);

        // logged out: no bind however long it was
        app().setUserId("");
        bound = boundAgo(700);
        inForeground(false);
        set.pause().stop();
        assertEquals(bound, app().getTime());
        SysConfig.isActive = true;
    }

    @Test
    public void j09_aNewerServerVersionIsOfferedOnTheMainTabsAndDownloadedForTheInstaller() throws Exception {
        // No account is logged in; the server reports version 1.1 against the installed 1.0, as
        // the message below shows.
        ActivityMainTab tabs = launch();
        AlertDialog dialog = updateDialog();
        assertNotNull(dialog);
        assertEquals("当前版本：1.0\n最新版本：1.1", ((ShadowAlertDialog) shadowOf(dialog)).getMessage().toString());
        assertEquals("以后再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("立即更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        shadowOf(tabs).clearNextStartedActivities(); // the permission request
        // Accepting downloads the package and then starts a view intent for the installer, with a
        // content URI from the app's file provider.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = shadowOf(tabs).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.jalrirel.xms.provider", install[0].getData().getAuthority());
        // The file is named after the new version name and is stored under SDTool's temp base.
        File apk = new File(SDTool.getInstance().getTempBase(), "xms_1.1.apk");
        assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).startsWith("Placeholder for the app update"));
    }

    @Test
    public void j09_updateRules_sameVersionNoOffer_forcedCannotBeDeclined_manualCheckSaysUpToDate() {
        ActivityMainTab tabs = Robolectric.buildActivity(ActivityMainTab.class).setup().get(); // no version known: nothing
        assertNull(updateDialog());
        VersionItem item = new VersionItem();
        // Code 1 named 1.0 matches the installed version, so an automatic check shows nothing.
        item.setVersionCode(1);
        item.setVersionName("1.0");
        ClassUpdate update = new ClassUpdate(tabs);
        update.setAutoUpdate(true);
        update.initUpdate(item);
        assertNull(updateDialog());

        update.setAutoUpdate(false);
        // A manual check of the same version shows an up-to-date toast instead of a dialog.
        update.initUpdate(item);
        assertEquals("当前已是最新版本", lastToast());

        item.setVersionCode(2);
        item.setVersionName("2.0");
        item.setForced(true);
        // A higher code that is flagged as forced shows an offer that cannot be cancelled and has
        // its decline button hidden.
        update.initUpdate(item);
        AlertDialog forced = updateDialog();
        assertNotNull(forced);
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void j10_mainTabsAskForMissingPermissionsAndForNotifications() {
        // Only INTERNET and ACCESS_NETWORK_STATE are granted and notifications are off, so both
        // the permission request and the notification prompt must appear.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ActivityMainTab tabs = Robolectric.buildActivity(ActivityMainTab.class).setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(tabs).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        // The request uses code 0 and lists exactly the six permissions that were not granted, in
        // this order.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WRITE_SECURE_SETTINGS,
                Manifest.permission.WRITE_APN_SETTINGS, Manifest.permission.WRITE_SETTINGS), Arrays.asList(asked.requestedPermissions));

        // The notification prompt is the first MaterialDialog shown; get throws if there is none.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MaterialDialog).findFirst().get();
        assertEquals("请手动将通知打开\n否则通知栏上不显示通知", dialog.getTitleView().getText().toString());
        // Its positive button opens the system's details page for this package.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent settings = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.jalrirel.xms", settings.getDataString());

        // Back on the main tabs moves the task to the background instead of finishing the
        // activity.
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(tabs).isTaskMovedToBack());
        assertFalse(tabs.isFinishing());
    }

    @Test
    public void j10_nothingIsAskedWhenAllIsGrantedAndNotificationsAreOn() {
        // All eight permissions are granted and notifications are left on, so neither a request
        // nor a MaterialDialog may appear.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WRITE_SECURE_SETTINGS,
                Manifest.permission.WRITE_APN_SETTINGS, Manifest.permission.WRITE_SETTINGS);
        ActivityMainTab tabs = Robolectric.buildActivity(ActivityMainTab.class).setup().get();
        assertNull(shadowOf(tabs).getLastRequestedPermission());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof MaterialDialog));
    }
}
