package com.almezo.anz.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.anz.android.activity.LoginActivity;
import com.almezo.anz.android.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Helpers shared by the account and main screen tests. */
abstract class ScreenTest extends AppTest {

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
