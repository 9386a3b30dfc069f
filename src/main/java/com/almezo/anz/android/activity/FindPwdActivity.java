/*
 * Resets a forgotten password in two stages on one screen. In the first, the user enters a phone
 * number, requests a verification code through UserApi.sendCode and submits it to
 * UserApi.checkCode. A success reply supplies a token, sets isFirst to false, and changeView swaps
 * the visible fields. In the second, the new password is checked locally and sent with that token
 * to UserApi.resetPwd, and the screen finishes on success. The back button returns from the second
 * stage to the first instead of leaving, and a one-minute TimeCount throttles repeated code
 * requests.
 */
package com.almezo.anz.android.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.StringUtil;
import com.almezo.android.library.utils.TimeUtil;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.widget.LineEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTop_title;

    private ImageButton mBack;

    private LineEditText mAccount;

    private LineEditText mPassword;

    private LineEditText mRepPassword;

    private LineEditText mVerifycode;

    private Button mUpdateBtn;

    /**
     * True while the phone and code stage is shown, false in the new-password stage; onClick and
     * changeView both branch on it, and only a successful code check sets it false.
     */
    private boolean isFirst = true;

    /**
     * Token returned by checkCode and needed by resetPwd; it is cleared to empty whenever a code
     * check fails.
     */
    private String mToken = "";

    private Button mGetCodeBtn;

    /**
     * Countdown that locks the get-code button; it is started when the send request begins loading
     * and cancelled when sending fails, when a code check gets a reply, or in onDestroy.
     */
    private TimeCount timeCount;

    private View verifycode_ll; // 验证码布局

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_findpwd);
        // 60000 ms in total with a 1000 ms tick, so the button counts down once a second for one
        // minute before it can be pressed again.
        timeCount = new TimeCount(60000, 1000);
        initView();
    }

    private void initView() {
        mTop_title = (TextView) findViewById(R.id.top_title);
        mTop_title.setText(R.string.reset_password);

        mBack = (ImageButton) findViewById(R.id.top_btn_left);
        findViewById(R.id.top_btn_right).setVisibility(View.INVISIBLE);

        mUpdateBtn = (Button) findViewById(R.id.update_btn);

        verifycode_ll = findViewById(R.id.verifycode_ll);

        mVerifycode = (LineEditText) findViewById(R.id.edit_verify_code);
        mVerifycode.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mGetCodeBtn = (Button) findViewById(R.id.getcode_btn);

        mAccount = (LineEditText) findViewById(R.id.phone_et);
        mAccount.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);

        mPassword = (LineEditText) findViewById(R.id.new_password_et);
        mPassword.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mRepPassword = (LineEditText) findViewById(R.id.rep_password_et);
        mRepPassword.getEditText().setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        initListener();
        // changeView must run after all fields are bound, since it toggles each of them; with
        // isFirst still true it shows the phone and code stage.
        changeView();
    }

    public void initListener() {
        mBack.setOnClickListener(this);
        mUpdateBtn.setOnClickListener(this);
        mGetCodeBtn.setOnClickListener(this);
    }

    public void sendVerifyCode() {
        // The code field is cleared on every request so that a stale code is not submitted
        // alongside a new one.
        mVerifycode.setText("");
        String phone = mAccount.getText();
        // The phone must be non-empty and pass StringUtil.isMobileNo before any request is made;
        // either failure just shows a toast and returns.
        if (TextUtils.isEmpty(phone)) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_phone_null));
            return;
        }
        if (!StringUtil.isMobileNo(phone)) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_phone_error));
            return;
        }

        UserApi.sendCode(mContext, 2, phone, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    // A non-success code stops the countdown early and re-enables the button and
                    // the phone field; the server message is shown as a toast whether or not the
                    // send succeeded.
                    if (code != Config.STATUS_SUCCESS) {
                        if (timeCount != null) {
                            timeCount.cancel();
                            mGetCodeBtn.setText(getString(R.string.get_verify_code));
                            mGetCodeBtn.setClickable(true);
                            mAccount.getEditText().setEnabled(true);
                        }
                    }
                    AlertUtil.showToast(mContext, response.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure resets the button the same way but shows no toast.
                if (timeCount != null) {
                    timeCount.cancel();
                    mGetCodeBtn.setText(getString(R.string.get_verify_code));
                    mGetCodeBtn.setClickable(true);
                    mAccount.getEditText().setEnabled(true);
                }
            }

            @Override
            public void onLoading() {
                // The countdown starts when loading begins, not after success, so the button is
                // also locked while the request is in flight.
                timeCount.start();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The same button drives both stages: in the first it verifies the code, in the second
            // it submits the new password.
            case R.id.update_btn:
                if (isFirst) {
                    toResetPwd();
                } else {
                    resetPwd();
                }
                break;
            case R.id.top_btn_left:
                // Back leaves the screen only from the first stage; from the second it returns to
                // the phone and code fields, keeping the phone number already entered.
                if (isFirst) {
                    finish();
                } else {
                    isFirst = true;
                    changeView();
                }
                break;
            case R.id.getcode_btn:
                sendVerifyCode();
                break;
        }
    }

    private void changeView() {
        // Every field is hidden first and then only those of the current stage are shown, so the
        // result does not depend on the previous state.
        mAccount.setVisibility(View.GONE);
        mPassword.setVisibility(View.GONE);
        mRepPassword.setVisibility(View.GONE);
        verifycode_ll.setVisibility(View.GONE);

        if (isFirst) {
            verifycode_ll.setVisibility(View.VISIBLE);
            mAccount.setVisibility(View.VISIBLE);
            mUpdateBtn.setText(R.string.next_step);
        } else {
            mPassword.setVisibility(View.VISIBLE);
            mRepPassword.setVisibility(View.VISIBLE);

            // The password fields are cleared each time the second stage is entered, so going back
            // and checking the code again starts with empty passwords.
            mPassword.setText("");
            mRepPassword.setText("");

            mUpdateBtn.setText(R.string.submit);
        }
    }

    private void toResetPwd() {
        final String phone = mAccount.getText();
        String verifycode = mVerifycode.getText();

        // These are the same phone checks as in sendVerifyCode, plus a non-empty code; nothing is
        // sent unless all three pass.
        if (TextUtils.isEmpty(phone)) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_phone_null));
            return;
        }
        if (!StringUtil.isMobileNo(phone)) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_phone_error));
            return;
        }
        if (TextUtils.isEmpty(verifycode)) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_verifycode_null));
            return;
        }

        UserApi.checkCode(mContext, phone, verifycode, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeProgressDialog();
                // Any server reply, success or not, ends the countdown and unlocks the get-code
                // button.
                if (timeCount != null) {
                    timeCount.cancel();
                    mGetCodeBtn.setText(getString(R.string.get_verify_code));
                    mGetCodeBtn.setClickable(true);
                    mAccount.getEditText().setEnabled(true);
                }
                try {
                    String message = "";
                    // Only a success code stores the token and moves to the second stage; any
                    // other code clears the token and shows the server message.
                    if (response.getInt("code") == Config.STATUS_SUCCESS) {
                        mToken = response.getString("token");
                        isFirst = false;
                        changeView();

                    } else {
                        mToken = "";
                        message = response.getString("message");
                        AlertUtil.showToast(mContext, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                // A transport error also clears the token, but it leaves the stage and the
                // countdown unchanged.
                mToken = "";
                String msg = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, msg);
            }

            @Override
            public void onLoading() {
                showProgressDialog("", getString(R.string.alert_msg_checking));
            }
        });
    }

    private void resetPwd() {
        String phone = mAccount.getText();
        String newPwdStr = mPassword.getText();
        String repNewPwdStr = mRepPassword.getText();

        // The phone is only checked for emptiness here; the reset request identifies the user
        // through mToken and does not send the phone.
        if (TextUtils.isEmpty(phone)) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_phone_null));
            return;
        }
        if (TextUtils.isEmpty(newPwdStr)) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_password_null_new));
            return;
        }
        // The length must be 6 to 18 characters inclusive, so a 5-character password is rejected
        // as too short and a 19-character one as too long.
        if (newPwdStr.length() < 6) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_password_too_short));
            return;
        }
        if (newPwdStr.length() > 18) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_password_too_long));
            return;
        }
        if (TextUtils.isEmpty(repNewPwdStr)) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_password_null_new_confirm));
            return;
        }
        // Both values are still sent to the server after this local match.
        if (!newPwdStr.equals(repNewPwdStr)) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_password_not_same));
            return;
        }

        UserApi.resetPwd(mContext, mToken, newPwdStr, repNewPwdStr,
                new ResponseCallBack<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        closeProgressDialog();
                        try {
                            // The reply's code may arrive as an integer compared with
                            // Config.STATUS_SUCCESS or as a string compared with "OK". Either kind
                            // of success closes the screen, though only the integer form shows a
                            // success toast. A code of any other type is ignored without feedback.
                            Object obj = response.get("code");
                            if (obj instanceof Integer) {
                                String message = "";
                                if (response.getInt("code") == Config.STATUS_SUCCESS) {
                                    AlertUtil.showToast(mContext, "密码重置成功");
                                    finish();
                                } else {
                                    message = response.getString("message");
                                    AlertUtil.showToast(mContext, message);
                                }
                            } else if (obj instanceof String) {
                                String code = response.getString("code");
                                if ("OK".equals(code)) {
                                    finish();
                                } else {
                                    String msg = response.getString("message");
                                    AlertUtil.showToast(mContext, msg);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        closeProgressDialog();
                        String msg = VolleyErrorHelper.getMessage(error);
                        AlertUtil.showToast(mContext, msg);
                    }

                    @Override
                    public void onLoading() {
                        super.onLoading();
                        showProgressDialog("", getString(R.string.alert_msg_pwd_editing));
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling and nulling the timer stops further ticks from touching the buttons after the
        // screen is gone; the reset paths in the callbacks check for null before using it.
        if (timeCount != null) {
            timeCount.cancel();
            timeCount = null;
        }
    }

    /* 定义一个倒计时的内部类 */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // After the full minute the button is relabelled and can be pressed again.
            mGetCodeBtn.setText("获取验证码");
            mGetCodeBtn.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Each tick re-locks the button and shows the remaining seconds, formatted through
            // TimeUtil with the "ss" pattern.
            mGetCodeBtn.setClickable(false);
            mGetCodeBtn.setText(TimeUtil.getTime2String(millisUntilFinished, "ss秒后重试"));
        }
    }
}
