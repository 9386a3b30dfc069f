package com.almezo.anz.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.almezo.anz.android.fragment.ProductFragment;
import com.almezo.anz.android.model.GoodsBean;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.anz.android.activity.LoginActivity;
import com.almezo.anz.android.activity.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Helpers shared by the screen tests: screens, lists, gestures, toasts and the server's log. */
abstract class ScreenTest extends AppTest {

    static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** Waits for the activity to start another screen, checks which one, and returns the intent. */
    static Intent assertOpens(Activity from, Class<?> screen) {
        Intent next = nextStarted(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Lets the main looper's clock run on, for delayed and animated work. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The ListView inside a PullToRefreshListView. */
    static ListView list(View root, int id) {
        return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
    }

    /** The goods rows of a list, without its header and footer rows. */
    static List<GoodsBean> goods(ListView list) {
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<GoodsBean> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((GoodsBean) adapter.getItem(i));
        }
        return rows;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (GoodsBean g : goods(list)) {
            names.add(g.getGoodsName());
        }
        return names;
    }

    static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        idle();
    }

    /** Shows MainActivity's shop tab and returns its fragment. */
    static ProductFragment shopTab(Activity main) {
        main.findViewById(R.id.layout_botttom_second).performClick();
        idle();
        return (ProductFragment) ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("ProductFragment");
    }

    /** How many requests the server has answered with this method whose API path and query start with this. */
    int requests(String method, String start) {
        int n = 0;
        for (String line : server.log()) {
            if (line.startsWith("HTTP " + method + " /api/v2.0.1" + start)) {
                n++;
            }
        }
        return n;
    }

    /** The seller side: lists count more goods like goods id, through the server's stub endpoint. */
    void copyGoods(long id, int count) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/stub/goods/" + id + "/copies?count=" + count)
                    .openConnection();
            c.setRequestMethod("POST");
            if (c.getResponseCode() != 200) {
                throw new AssertionError("copies: HTTP " + c.getResponseCode());
            }
            c.disconnect();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }


    /** Clicks and returns the next toast shown (after a server answer, if one is awaited). */
    static String clickForToast(Activity activity, int id) {
        ShadowToast.reset();
        click(activity, id);
        return toast();
    }

    /** Clicks and checks the toast the screen shows at once, before any request. */
    static void assertRefused(Activity activity, int id, String message) {
        click(activity, id);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** Signs in through the login screen; the main screen it opens, under a controller. */
    static ActivityController<MainActivity> mainScreen(String phone) {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.login_edit_account, phone);
        type(login, R.id.login_edit_pwd, PASSWORD);
        click(login, R.id.login_btn);
        return Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup();
    }

    /** Shows the user tab and waits until it has stored the signed-in user. */
    static void showUserTab(MainActivity main) {
        main.findViewById(R.id.layout_botttom_fouth).performClick(); // a radio button: no click listener
        waitFor(() -> !DefaultPreference.getString(main, "userinfo").isEmpty());
    }

    /** Opens a screen through its row on the user tab. */
    static <T extends Activity> T openFromUserTab(MainActivity main, int rowId) {
        showUserTab(main);
        click(main, rowId);
        return start(nextStarted(main));
    }
}
