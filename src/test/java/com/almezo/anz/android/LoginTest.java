/*
 * Robolectric tests of the sign-in screen against the stub server. Each test reaches
 * LoginActivity, either through the launcher intent or directly, and fills the account and
 * password fields with the AppTest helpers. It then presses the login button and checks which
 * activity comes next or which toast text appeared. PHONE and PASSWORD are the seeded account's
 * credentials from the base class.
 */
package com.almezo.anz.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.almezo.anz.android.activity.LoginActivity;
import com.almezo.anz.android.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void appStartsAtLoginScreen() {
        // Resolving the launcher intent from the package manager checks the manifest's start
        // activity; the same activity also shows which application class was created.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.almezo.anz.android");
        Activity activity = start(launch);
        assertEquals(LoginActivity.class, activity.getClass());
        assertEquals(AnzApplication.class, activity.getApplication().getClass());
    }

    @Test
    public void seededUserSignsIn() {
        Activity main = signIn(PHONE, PASSWORD);
        assertEquals(MainActivity.class, main.getClass());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.login_edit_account, PHONE);
        type(login, R.id.login_edit_pwd, "wrong-password");
        click(login, R.id.login_btn);
        assertEquals("用户名或密码错误", toast());
        // A refused sign-in must leave nothing queued on the login screen's shadow, so no next
        // screen was started.
        assertNull(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyOrMalformedPhoneIsRefusedBeforeAnyRequest() {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.alert_msg_phone_null), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_edit_account, "12345");
        click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.alert_msg_phone_error), ShadowToast.getTextOfLatestToast());
    }
}
