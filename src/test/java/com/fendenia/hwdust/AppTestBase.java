package com.fendenia.hwdust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fendenia.hwdust.utils.SPUtil;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.view.LoginActivity;
import com.fendenia.hwdust.view.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubserver.StubServer;

/**
 * Runs the app's screens under Robolectric against the stub server, started once in-process and
 * reached through the JVM's proxy setting as the README describes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    private static final AtomicInteger users = new AtomicInteger();

    @Before
    public void startServer() {
        if (server == null) {
            server = StubServer.start(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // SPUtil keeps its preferences in a static field, so a session would outlive its test.
        SPUtil.getInstance(RuntimeEnvironment.getApplication()).logout();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Runs the main looper and waits until the condition holds, failing after 15 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The app's worker threads that the screen's inner classes started and that still run. */
    private static List<Thread> workers(Class<?> screen) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith(screen.getName() + "$")).collect(Collectors.toList());
    }

    /** Waits for the screen's worker threads to end, so that their replies are queued but not yet run. */
    protected static void joinWorkers(Class<?> screen) throws InterruptedException {
        for (Thread t : workers(screen)) {
            t.join(15000);
        }
    }

    /** Waits until the screen's worker threads, and those their replies start, have ended, and runs what they posted. */
    protected static void settle(Class<?> screen) {
        waitUntil(screen.getSimpleName() + " threads", () -> workers(screen).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the app's proxy at a closed port, as when the network is down; each test starts online again. */
    protected static void offline() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The activity the given one started last, started in its turn. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but got " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return start(type, intent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    /** True when a visible TextView under the view shows the text. */
    protected static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A fresh account made through the server's register call; returns its name. */
    protected static String newUser(String password) throws Exception {
        String name = "tester" + System.nanoTime() % 100000 + users.incrementAndGet();
        api("POST", "/user/register", null, "{\"name\":\"" + name + "\",\"password\":\"" + StrUtils.MD5(password) + "\"}", 201);
        return name;
    }

    /** Signs in through the server's API, apart from the app; returns the session cookie. */
    protected static String cookie(String name, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.airvendor.example/user").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((name + ":" + password).getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, c.getResponseCode());
        return c.getHeaderField("Set-Cookie").split(";")[0];
    }

    /** Calls the vendor API through the stub server, checks the status and returns the body. */
    protected static String api(String method, String path, String cookie, String json, int expect) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.airvendor.example" + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(method + " " + path, expect, c.getResponseCode());
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
    /** Logs in through the login screen, as a user does, and returns the main screen it opens. */
    protected static MainActivity login(String name, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_username, name);
        type(login, R.id.et_password, password);
        click(login, R.id.bt_login);
        waitUntil("login", login::isFinishing);
        return next(login, MainActivity.class);
    }
}
