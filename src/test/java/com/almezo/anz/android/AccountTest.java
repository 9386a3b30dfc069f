/*
 * Drives the account screens end to end under Robolectric against a stub server: registering,
 * recovering a forgotten password, changing it while signed in, logging out, and the push alias
 * set at sign-in. Each test starts activities through the base class helpers, types into fields
 * and clicks buttons. It then checks toasts, started intents, saved preferences and the stub
 * server's store and log. Robolectric does not launch started activities, so each hand-off is
 * followed by reading the next started intent and starting it, and activity results are passed
 * back by hand with receiveResult.
 */
package com.almezo.anz.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.anz.android.activity.CustomWebActivity;
import com.almezo.anz.android.activity.FindPwdActivity;
import com.almezo.anz.android.activity.LoginActivity;
import com.almezo.anz.android.activity.MainActivity;
import com.almezo.anz.android.activity.RegisterActivity;
import com.almezo.anz.android.activity.ResetPwdActivity;
import com.almezo.anz.android.activity.SettingsActivity;
import com.almezo.anz.android.tools.UtilsAW;
import com.almezo.anz.android.widget.LineEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

/** Register, forgot password, change password, log out, push alias. */
public class AccountTest extends ScreenTest {
    /**
     * Not registered at the stub server, unlike PHONE, which the server refuses for registration
     * as already taken.
     */
    private static final String NEW_PHONE = "13600136000";

    /** Opens the register screen from the login screen's link. */
    private static RegisterActivity openRegister(LoginActivity login) {
        // The click only records a start on the login screen; nextStarted hands back that intent
        // and start launches it.
        click(login, R.id.register_btn);
        return start(nextStarted(login));
    }

    private static FindPwdActivity openFindPwd() {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.forgetPwd_btn);
        return start(nextStarted(login));
    }

    /**
     * Kept so that the logout test can check that the main screen finishes too.
     */
    private MainActivity main;

    /**
     * Signs in as PHONE to reach the main screen, then opens the given row of its user tab.
     */
    private <T extends Activity> T openFromUserTab(int rowId) {
        main = mainScreen(PHONE).get();
        return openFromUserTab(main, rowId);
    }

    @Test
    public void registerCreatesTheUserAndSignsIn() {
        LoginActivity login = start(LoginActivity.class, null);
        RegisterActivity register = openRegister(login);
        // Captured so that the register screen's result can later be handed back to the login
        // screen as Android would.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;

        type(register, R.id.register_edit_account, NEW_PHONE);
        // The code must be sent first; smsCode then supplies it from the stub server rather than
        // from a real message.
        assertEquals("验证码已发送，请注意查收", clickForToast(register, R.id.getcode_btn));
        type(register, R.id.edit_verify_code, smsCode(NEW_PHONE));
        type(register, R.id.register_edit_password, "abc123");
        type(register, R.id.register_edit_rep_password, "abc123");
        click(register, R.id.update_btn);
        // The register request is answered off the main thread, so the test waits until the screen
        // finishes before reading its result.
        waitFor(register::isFinishing);

        shadowOf(login).receiveResult(request, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        // The result fills in the login account, goes on to the main screen, saves the password
        // and leaves exactly one server session, so registering also signed in.
        assertEquals(NEW_PHONE, ((LineEditText) login.findViewById(R.id.login_edit_account)).getText());
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("abc123", DefaultPreference.getString(login, "pwd"));
        assertEquals(1, StubServer.store().sessionCount(NEW_PHONE));
    }

    @Test
    public void registerRefusesIncompleteInputBeforeAnyRequest() {
        RegisterActivity register = openRegister(start(LoginActivity.class, null));
        // Only log lines written after this point are checked below.
        int logSize = server.log().size();
        assertRefused(register, R.id.update_btn, register.getString(R.string.alert_msg_phone_null));
        type(register, R.id.register_edit_account, "2360013600");
        // A malformed number is refused by both the register and the code buttons.
        assertRefused(register, R.id.update_btn, register.getString(R.string.alert_msg_phone_error));
        assertRefused(register, R.id.getcode_btn, register.getString(R.string.alert_msg_phone_error));
        type(register, R.id.register_edit_account, NEW_PHONE);
        assertRefused(register, R.id.update_btn, register.getString(R.string.alert_msg_verifycode_null));
        type(register, R.id.edit_verify_code, "123456");
        assertRefused(register, R.id.update_btn, register.getString(R.string.alert_msg_password_null));
        // Passwords of 5 and 19 characters are refused as too short and too long.
        type(register, R.id.register_edit_password, "12345");
        assertRefused(register, R.id.update_btn, register.getString(R.string.alert_msg_password_too_short));
        type(register, R.id.register_edit_password, "1234567890123456789");
        assertRefused(register, R.id.update_btn, register.getString(R.string.alert_msg_password_too_long));
        type(register, R.id.register_edit_password, "123456");
        assertRefused(register, R.id.update_btn, register.getString(R.string.alert_msg_password_null_confirm));
        type(register, R.id.register_edit_rep_password, "123457");
        assertRefused(register, R.id.update_btn, register.getString(R.string.alert_msg_password_not_same));
        // None of the refusals above sent a code check, registration or code request to the
        // server.
        for (String line : server.log().subList(logSize, server.log().size())) {
            assertFalse(line, line.contains("/check_code") || line.contains("/register") || line.contains("/send/code"));
        }
    }

    @Test
    public void codeButtonCountsDownAndServerRefusalsAreShown() {
        RegisterActivity register = openRegister(start(LoginActivity.class, null));
        Button getCode = (Button) register.findViewById(R.id.getcode_btn);

        // a phone already registered: the server refuses and the button is given back at once
        type(register, R.id.register_edit_account, PHONE);
        assertEquals("该手机号已注册，请直接登录", clickForToast(register, R.id.getcode_btn));
        assertEquals(register.getString(R.string.get_verify_code), getCode.getText().toString());
        assertTrue(getCode.isClickable());

        // a new phone: the button counts down for 60 s
        type(register, R.id.register_edit_account, NEW_PHONE);
        clickForToast(register, R.id.getcode_btn);
        assertTrue(getCode.getText().toString().endsWith("秒后重试"));
        assertFalse(getCode.isClickable());
        // idleFor moves the main looper's clock forward, so the countdown ticks without real
        // waiting. Both 29 and 30 are accepted because a tick can fall on either side of the 30 s
        // mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(getCode.getText().toString(), getCode.getText().toString().matches("(29|30)秒后重试"));
        // 61 s in total is past the 60 s countdown, so the button's label and clickability are
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(register.getString(R.string.get_verify_code), getCode.getText().toString());
        assertTrue(getCode.isClickable());

        // the code is accepted only for the phone it was sent to
        String code = smsCode(NEW_PHONE);
        // The code sent for NEW_PHONE is tried with another number and must be refused, with the
        // screen left open.
        type(register, R.id.register_edit_account, "13600136001");
        type(register, R.id.edit_verify_code, code);
        type(register, R.id.register_edit_password, "123456");
        type(register, R.id.register_edit_rep_password, "123456");
        assertEquals("验证码错误或已过期", clickForToast(register, R.id.update_btn));
        assertFalse(register.isFinishing());
    }

    @Test
    public void agreementLinkShowsTheAgreementPage() {
        RegisterActivity register = openRegister(start(LoginActivity.class, null));
        TextView prompt = (TextView) register.findViewById(R.id.register_agreement);
        // The first clickable span in the agreement prompt is taken as the link.
        ClickableSpan link = ((Spanned) prompt.getText()).getSpans(0, prompt.length(), ClickableSpan.class)[0];
        // The click is repeated until the register screen records an activity start.
        waitFor(() -> {
            link.onClick(prompt);
            return shadowOf(register).peekNextStartedActivity() != null;
        });
        Intent intent = nextStarted(register);
        String html = UtilsAW.getFromAssets(register, "user_agreement.html");
        assertFalse(html.isEmpty());
        // The whole agreement HTML from assets travels as an extra, not as an address.
        assertEquals(html, intent.getStringExtra(CustomWebActivity.KEY_DATA));

        CustomWebActivity web = start(intent);
        WebView view = (WebView) web.findViewById(R.id.custom_web_view);
        // The web screen shows that same string through loadDataWithBaseURL.
        assertEquals(html, shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void forgotPasswordSetsTheNewPassword() {
        FindPwdActivity find = openFindPwd();
        type(find, R.id.phone_et, PHONE);
        assertEquals("验证码已发送，请注意查收", clickForToast(find, R.id.getcode_btn));
        // The stub server's log shows that a code request for PHONE reached it.
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("SMS code for " + PHONE + " (op 2)")));
        type(find, R.id.edit_verify_code, smsCode(PHONE));
        click(find, R.id.update_btn);
        View newPassword = find.findViewById(R.id.new_password_et);
        // The new-password fields appear only after the code is accepted, which happens
        // asynchronously.
        waitFor(() -> newPassword.getVisibility() == View.VISIBLE);
        type(find, R.id.new_password_et, "654321");
        type(find, R.id.rep_password_et, "654321");
        assertEquals("密码重置成功", clickForToast(find, R.id.update_btn));
        assertTrue(find.isFinishing());

        assertOnlyTheNewPasswordSignsIn();
    }

    @Test
    public void forgotPasswordChecksTheCodeAndTheNewPassword() {
        FindPwdActivity find = openFindPwd();
        type(find, R.id.phone_et, "13600136000");
        // An unregistered number is refused, and the button keeps its label, so no countdown has
        // started.
        assertEquals("该手机号尚未注册", clickForToast(find, R.id.getcode_btn));
        assertEquals(find.getString(R.string.get_verify_code),
                ((Button) find.findViewById(R.id.getcode_btn)).getText().toString());

        type(find, R.id.phone_et, PHONE);
        assertRefused(find, R.id.update_btn, find.getString(R.string.alert_msg_verifycode_null));
        clickForToast(find, R.id.getcode_btn);
        String code = smsCode(PHONE);
        // Builds a wrong code by taking whichever of the two values differs from the real one.
        type(find, R.id.edit_verify_code, code.equals("000000") ? "000001" : "000000");
        assertEquals("验证码错误或已过期", clickForToast(find, R.id.update_btn));
        // A rejected code keeps step two hidden.
        assertEquals(View.GONE, find.findViewById(R.id.new_password_et).getVisibility());

        type(find, R.id.edit_verify_code, code);
        click(find, R.id.update_btn);
        waitFor(() -> find.findViewById(R.id.new_password_et).getVisibility() == View.VISIBLE);
        assertRefused(find, R.id.update_btn, find.getString(R.string.alert_msg_password_null_new));
        type(find, R.id.new_password_et, "12345");
        assertRefused(find, R.id.update_btn, find.getString(R.string.alert_msg_password_too_short));
        type(find, R.id.new_password_et, "1234567890123456789");
        assertRefused(find, R.id.update_btn, find.getString(R.string.alert_msg_password_too_long));
        type(find, R.id.new_password_et, "654321");
        assertRefused(find, R.id.update_btn, find.getString(R.string.alert_msg_password_null_new_confirm));
        type(find, R.id.rep_password_et, "654320");
        assertRefused(find, R.id.update_btn, find.getString(R.string.alert_msg_password_not_same));

        // back in step two returns to the phone and code
        click(find, R.id.top_btn_left);
        assertFalse(find.isFinishing());
        assertEquals(View.VISIBLE, find.findViewById(R.id.phone_et).getVisibility());
    }

    @Test
    public void changePasswordWhileSignedIn() {
        ResetPwdActivity reset = openFromUserTab(R.id.user_reset_pwd);
        type(reset, R.id.reset_pwd_input_edit, PASSWORD);
        click(reset, R.id.reset_pwd_btn_confirm);
        // The save area appears only after the old password has been confirmed.
        assertEquals(View.VISIBLE, reset.findViewById(R.id.reset_pwd_save_area).getVisibility());
        type(reset, R.id.reset_pwd_new_pwd, "654321");
        type(reset, R.id.reset_pwd_new_pwd_confirm, "654321");
        assertEquals("密码修改成功", clickForToast(reset, R.id.reset_pwd_btn_save));
        assertTrue(reset.isFinishing());
        // The stored password follows the change.
        assertEquals("654321", DefaultPreference.getString(reset, "pwd"));

        assertOnlyTheNewPasswordSignsIn();
    }

    @Test
    public void changePasswordThenAFailedSignInClosesTheDialog() throws Exception {
        ResetPwdActivity reset = openFromUserTab(R.id.user_reset_pwd);
        type(reset, R.id.reset_pwd_input_edit, PASSWORD);
        click(reset, R.id.reset_pwd_btn_confirm);
        type(reset, R.id.reset_pwd_new_pwd, "654321");
        type(reset, R.id.reset_pwd_new_pwd_confirm, "654321");
        // Only log entries written after the save click are searched.
        int from = StubServer.log().size();
        // no idling: the server goes after it has answered the change and before the sign-in
        // that the answer starts
        assertTrue(reset.findViewById(R.id.reset_pwd_btn_save).performClick());
        // The main looper is not idled here, so the test polls the real clock for up to 10 s while
        // the request runs on another thread.
        long end = System.currentTimeMillis() + 10000;
        while (StubServer.log().stream().skip(from).noneMatch(l -> l.startsWith("HTTP PUT /api/v2.0.1/update_pwd "))) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // With the server gone, the sign-in started by the change answer fails.
        StubServer.stop();
        // Clears earlier toasts, so toast() only sees what follows the failure.
        ShadowToast.reset();
        toast();
        // After the failure the progress dialog is closed and the screen stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(reset.isFinishing());
    }

    @Test
    public void changePasswordChecksItsInput() {
        ResetPwdActivity reset = openFromUserTab(R.id.user_reset_pwd);
        // The old password is checked on the device before the save area is shown.
        assertRefused(reset, R.id.reset_pwd_btn_confirm, "原密码不能为空");
        type(reset, R.id.reset_pwd_input_edit, "1234567");
        assertRefused(reset, R.id.reset_pwd_btn_confirm, "原始密码输入错误");
        assertEquals(View.GONE, reset.findViewById(R.id.reset_pwd_save_area).getVisibility());

        type(reset, R.id.reset_pwd_input_edit, PASSWORD);
        click(reset, R.id.reset_pwd_btn_confirm);
        assertRefused(reset, R.id.reset_pwd_btn_save, "密码填写不能为空");
        type(reset, R.id.reset_pwd_new_pwd, "654321");
        type(reset, R.id.reset_pwd_new_pwd_confirm, "654322");
        assertRefused(reset, R.id.reset_pwd_btn_save, "两次输入密码不一致");
        type(reset, R.id.reset_pwd_new_pwd, "12345");
        type(reset, R.id.reset_pwd_new_pwd_confirm, "12345");
        assertRefused(reset, R.id.reset_pwd_btn_save, "密码长度不能低于6位");
        // a session the server no longer knows: its answer is shown
        StubServer.reset();
        type(reset, R.id.reset_pwd_new_pwd, "654321");
        type(reset, R.id.reset_pwd_new_pwd_confirm, "654321");
        assertEquals("登录已失效，请重新登录", clickForToast(reset, R.id.reset_pwd_btn_save));
        assertFalse(reset.isFinishing());
        // The refused change leaves the stored password as it was.
        assertEquals(PASSWORD, DefaultPreference.getString(reset, "pwd"));
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() {
        SettingsActivity settings = openFromUserTab(R.id.user_setting);
        // One session exists before logging out.
        assertEquals(1, StubServer.store().sessionCount(PHONE));
        click(settings, R.id.settings_logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.alert_msg_logout),
                ((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText().toString());
        // Confirming the dialog is what logs out.
        assertTrue(dialog.findViewById(R.id.custom_dialog_positive).performClick());

        assertEquals(LoginActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // The main screen finishes too, so going back cannot return to it.
        assertTrue(main.isFinishing());
        // The server ends the session asynchronously.
        waitFor(() -> StubServer.store().sessionCount(PHONE) == 0);
        // The saved user info is cleared to an empty string.
        assertEquals("", DefaultPreference.getString(settings, "userinfo"));
    }

    @Test
    public void signInSetsThePushAlias() {
        signIn(PHONE, PASSWORD);
        // Waits for the sign-in screen to log that the tag and alias were set.
        waitFor(() -> ShadowLog.getLogsForTag("LoginActivity").stream()
                .anyMatch(l -> l.msg.equals("Set tag and alias success")));
        // The push library's log shows the alias set to the phone number.
        assertTrue(ShadowLog.getLogsForTag("JPushInterface").stream()
                .anyMatch(l -> l.msg.startsWith("setAliasAndTags: alias=" + PHONE + " ")));
    }

    /** The old password is refused at sign-in and 654321 signs in. */
    private static void assertOnlyTheNewPasswordSignsIn() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.login_edit_account, PHONE);
        type(login, R.id.login_edit_pwd, PASSWORD);
        // The server's answer to the old password is the wrong-credentials toast.
        assertEquals("用户名或密码错误", clickForToast(login, R.id.login_btn));
        // signIn returns the screen it reached; MainActivity means the new password got through.
        assertEquals(MainActivity.class, signIn(PHONE, "654321").getClass());
    }
}
