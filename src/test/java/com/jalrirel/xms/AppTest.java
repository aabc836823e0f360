package com.jalrirel.xms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.jalrirel.xms.net.NetManager;
import com.jalrirel.xms.ui.user.ActivityLogin;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.smssdk.SMSSDK;

import com.sun.net.httpserver.HttpServer;

import xmsserver.StubServer;

/**
 * Base of the app's tests: the stand-in server runs on the port that the build reserved (system property xms.server,
 * read by SysConfig), and the app is created by Robolectric from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The server, where this test sandbox started it. */
    protected static StubServer server;

    /** The phone's storage, the same in every test of a sandbox, as the app's SDTool and FileProvider keep the first they see. */
    private static Path sdcard;

    /** Storage mounted as on a phone, before the app's SDTool first looks and again for each test. */
    private static void phoneStorage() {
        try {
            if (sdcard == null) sdcard = Files.createTempDirectory("xms-sdcard");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @BeforeClass
    public static void startServer() {
        phoneStorage();
        try {
            if (server == null) server = StubServer.start(URI.create(System.getProperty("xms.server")).getPort());
        } catch (Exception alreadyRunning) {
            // another test sandbox of this JVM started it
        }
    }

    /** Runs the action while the server is down, as when the phone has no network. */
    protected static void offline(Runnable action) {
        replying(null, action);
    }

    /**
     * Runs the action while every request is answered with result 200 and this JSON text as its data (null: nothing
     * answers). The server then starts again from its data file, so a user logs in again after it.
     */
    protected static void replying(String data, Runnable action) {
        int port = URI.create(System.getProperty("xms.server")).getPort();
        server.stop();
        HttpServer other = null;
        try {
            if (data != null) {
                byte[] body = ("{\"result\":200,\"msg\":\"\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
                other = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                other.createContext("/", exchange -> {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                });
                other.start();
            }
            action.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (other != null) other.stop(0);
            try {
                server = StubServer.start(port);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Requests that the app has sent and that are not answered yet. */
    private static final AtomicInteger pending = new AtomicInteger();

    @Before
    public void countRequests() {
        phoneStorage();
        pending.set(0);
        MyApplication.getHttpQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet();
        });
    }

    /** Runs the main looper until every request that the app has sent is answered. */
    protected static void waitForReplies() {
        waitFor(() -> pending.get() == 0);
    }

    /** Runs the main looper until the condition holds, as replies arrive from the server's threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next Activity that the given one started, created and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " but got " + intent);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Logs in through the login screen, as a user does, and waits until the profile is cached. */
    protected static void login(String phone, String password) {
        // the login screen logs a saved account in again by itself: a user switching accounts logs out first
        MyApplication.getInstance().setPassword("");
        ActivityLogin login = start(ActivityLogin.class);
        ((EditText) login.findViewById(R.id.login_account)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        click(login, R.id.login_login_btn);
        waitFor(login::isFinishing);
    }

    /** A demo user of the stand-in server's data file: 小明, phone 13900000000, password 123456. */
    protected static void loginDemo() {
        login("13900000000", "123456");
    }

    /**
     * The phone code that the stand-in server sends while the action runs: it prints it as the text message, and this
     * reads it from there as the user reads the message.
     */
    protected static String smsCode(String phone, Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        System.setOut(new PrintStream(messages, true));
        Matcher code = Pattern.compile("to " + phone + ": your code is (\\d+)").matcher("");
        try {
            action.run();
            waitFor(() -> code.reset(messages.toString()).find());
        } finally {
            System.setOut(out);
        }
        return code.group(1);
    }

    /** A phone number that no user has yet. */
    protected static String freshPhone() {
        return "135" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
    }

    /** Registers a new user (password 123456) with the SMS code, as the app does, then logs in; returns the phone. */
    protected static String newUser() {
        String phone = freshPhone();
        String code = smsCode(phone, () -> SMSSDK.getVerificationCode("86", phone));
        call(c -> NetManager.register(phone, "123456", code, c));
        login(phone, "123456");
        return phone;
    }

    /** Sends a request through NetManager, as the logged-in user, and returns its data; a refusal fails the test. */
    protected static String call(Consumer<NetManager.Callback> request) {
        String[] reply = new String[2];
        request.accept(new NetManager.Callback() {
            public void onSuccess(String data) {
                reply[0] = data;
            }

            public void onFail(int code, String msg) {
                reply[1] = code + " " + msg;
            }
        });
        waitFor(() -> reply[0] != null || reply[1] != null);
        if (reply[1] != null) throw new AssertionError(reply[1]);
        return reply[0];
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
