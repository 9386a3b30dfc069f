package com.almezo.anz.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.almezo.android.library.network.RequestManager;
import com.almezo.anz.android.activity.LoginActivity;
import com.almezo.anz.android.widget.LineEditText;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Runs each test against a fresh replacement server, at the address the app's setting names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "123456";

    protected StubServer server;

    @Before
    public void startServer() {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_address)).getPort();
        server = StubServer.start(port);
        server.reset();
        // The tests stand for a finger on the screen: in touch mode, as on a phone, a list keeps
        // no selected row that its layout would scroll to.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** Answers still on their way belong to this test: the next one's screens get none of them. */
    @After
    public void cancelRequests() {
        RequestManager.getInstance(RuntimeEnvironment.getApplication()).cancelRequests(RuntimeEnvironment.getApplication());
    }

    /** Lets the main looper run until the condition holds: Volley answers on its own threads. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a toast and returns its text. */
    public static String toast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return start(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((LineEditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Drags a pull-to-refresh view down from its top and lets go. */
    public static void pull(View refreshView) {
        long t = SystemClock.uptimeMillis();
        float x = 10;
        float[] ys = {10, 60, 300, 600, 900};
        refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, ys[i], 0));
        }
        refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
        idle();
    }

    /** Signs in through the login screen and returns the screen it opens. */
    public static Activity signIn(String phone, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.login_edit_account, phone);
        type(login, R.id.login_edit_pwd, password);
        click(login, R.id.login_btn);
        return start(nextStarted(login));
    }

    /** The last SMS code the server logged for this phone. */
    public static String smsCode(String phone) {
        return StubServer.lastSmsCode(phone);
    }
}
