package com.almezo.anz.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.almezo.anz.android.api.UserApi;

import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Helpers for the tests that drive the buyer's screens: taps, list rows, dialogs, pulls. */
abstract class BuyerScreenTest extends AppTest {

    /** Signs in and waits until the user tab has stored the profile that later screens read. */
    static Activity signInBuyer(String phone) {
        Activity main = signIn(phone, PASSWORD);
        waitFor(() -> UserApi.getLocalUserEntity(main) != null);
        return main;
    }

    static <T extends Activity> T open(Activity from, Class<T> type, Bundle extras) {
        Intent intent = new Intent(from, type);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return start(type, intent);
    }

    /** The shown views with this id under root, in layout order. */
    static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View v, int id, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), id, found);
            }
        }
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The shown TextView whose text is exactly text, or null. */
    static TextView textView(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = textView(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The list row (a direct child of a list) that shows the text. */
    static View row(View root, String text) {
        View v = textView(root, text);
        assertNotNull("no row shows " + text, v);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** A finger tap on the view: down and up at its centre. */
    static void tap(View v) {
        assertTrue("not shown: " + v, v.isShown());
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    /** Taps the list row that shows the text (an item click on its list). */
    static void tapRow(View root, String text) {
        View row = row(root, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The dialog shown last. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** Taps the button with this text in the dialog shown last. */
    static void tapDialogButton(String text) {
        Dialog d = dialog();
        assertTrue("dialog not showing", d.isShowing());
        TextView b = textView(d.getWindow().getDecorView(), text);
        assertTrue("no button " + text, b instanceof Button);
        assertTrue(b.performClick());
        idle();
    }

    /** The entities a pull-to-refresh list holds (its adapter's items, the header row left out). */
    static List<Object> items(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<Object> items = new ArrayList<>();
        if (list.getAdapter() != null) {
            for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
                items.add(list.getAdapter().getItem(i));
            }
        }
        return items;
    }

    /** Scrolls the list until its item at index (header row left out) is laid out, and returns its row. */
    static View rowAt(ListView list, int index) {
        int position = index + list.getHeaderViewsCount();
        list.setSelection(position);
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + index + " not laid out", row);
        return row;
    }

    /** A seller-side step on the replacement server (/stub/orders/{num}/{action}). */
    void seller(long orderNum, String action) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/stub/orders/" + orderNum + "/" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new byte[0]);
        }
        assertTrue(c.getResponseCode() == 200);
        c.disconnect();
    }
}
