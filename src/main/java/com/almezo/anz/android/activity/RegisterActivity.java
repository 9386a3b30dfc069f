/*
 * Collects a mobile number, a verification code and a password typed twice, then registers the
 * account through UserApi in two server steps: checkCode first and, only on a success code,
 * register. The get-code button calls UserApi.sendCode and drives a 60-second TimeCount that
 * relabels and locks the button until it expires or a send fails. On successful registration the
 * number and password go back to the starting activity as USERNAME and PASSWORD extras before it
 * finishes. The agreement HTML is read from assets on a background thread into mWebData, and the
 * highlighted agreement text opens it in CustomWebActivity once loaded.
 */
package com.almezo.anz.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.almezo.anz.android.tools.Utils;
import com.almezo.anz.android.tools.UtilsAW;
import com.almezo.anz.android.widget.LineEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Register Layout Activity
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys of the result Intent extras set after a successful registration, so the activity that
     * started this one can read the new credentials.
     */
    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";

    private TextView mTop_title;
    private ImageButton mBackup;
    private Button mRegister, mGetCodeBtn;
    private LineEditText mAccount, mVerifycode, mPassword, mRepPassword;
    /**
     * Stays null until the background read in onCreate stores the asset, and the agreement link
     * does nothing while it is empty.
     */
    private String mWebData; //用户协议 html
    private TimeCount timeCount; //验证码 倒计时

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_register);

        // 60000 ms total with 1000 ms ticks gives about one label update per second for a minute;
        // it is created before initView so the get-code button can start it from the first click.
        timeCount = new TimeCount(60000, 1000);

        initView();

        // The asset is read off the main thread and only stored in the field, with no callback, so
        // the link handler checks the field at click time.
        new Thread() {
            @Override
            public void run() {
                mWebData = UtilsAW.getFromAssets(getBaseContext(), "user_agreement.html");
            }
        }.start();
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    private void initView() {
        mTop_title = (TextView) findViewById(R.id.top_title);
        mTop_title.setText(R.string.register);
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        View right = findViewById(R.id.top_btn_right);
        right.setVisibility(View.INVISIBLE);
        mRegister = (Button) findViewById(R.id.update_btn);
        mGetCodeBtn = (Button) findViewById(R.id.getcode_btn);
        mAccount = (LineEditText) findViewById(R.id.register_edit_account);
        // The phone input type brings up a numeric keypad, used for both the number and the code.
        mAccount.getEditText().setInputType(InputType
                .TYPE_CLASS_PHONE);
        mVerifycode = (LineEditText) findViewById(R.id.edit_verify_code);
        mVerifycode.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mPassword = (LineEditText) findViewById(R.id.register_edit_password);
        mPassword.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType
                .TYPE_TEXT_VARIATION_PASSWORD);

        mRepPassword = (LineEditText) findViewById(R.id.register_edit_rep_password);
        mRepPassword.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType
                .TYPE_TEXT_VARIATION_PASSWORD);
        mBackup.setOnClickListener(this);
        mRegister.setOnClickListener(this);
        mGetCodeBtn.setOnClickListener(this);

        // Runs last, after the views are looked up, since it fills the agreement TextView.
        initSpannableText();
    }


	/* 设置高亮文字 */
	private void initSpannableText() {

		TextView promptTxt = (TextView) findViewById(R.id.register_agreement);
		promptTxt.setText(getClickableSpan());
		// Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, so
		// the agreement text would not react.
		promptTxt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private SpannableString getClickableSpan() {

        View.OnClickListener onLinkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click before the background asset read has finished opens nothing.
                if (!UtilsAW.isEmpty(mWebData)) {
                    Bundle bundle = new Bundle();
                    // CustomWebActivity receives both a URL and the preloaded HTML, under its two
                    // keys.
                    bundle.putString(
                            CustomWebActivity.KEY_URL,
                            "http://www.agreement-host.example/agreement.html");
                    bundle.putString(
                            CustomWebActivity.KEY_DATA,
                            mWebData);
                    Utils.redirectAndPrameter(
                            getBaseContext(),
                            CustomWebActivity.class,
                            bundle);
                }
            }
        };

        String promptStr = getResources().getString(R.string.register_prompt);
        SpannableString spanableInfo = new SpannableString(promptStr);
        // The clickable part runs from character index 20 to the end of the prompt string, so only
        // the tail of R.string.register_prompt is a link; for a 32-character prompt that is
        // indices 20 to 31, and the offset has to match the wording of the string resource in
        // every language.
        int start = 20;
        int end = spanableInfo.length();
        spanableInfo.setSpan(new Clickable(onLinkClickListener), start, end, Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanableInfo;
    }

	/**
     * 发送验证码
	 */
	public void sendVerifyCode() {
        // The number is checked first for emptiness, then by StringUtil.isMobileNo; either failure
        // shows one toast and sends no request.
        final String phone = mAccount.getText();
		if (TextUtils.isEmpty(phone)) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_phone_null));
        } else if (!StringUtil.isMobileNo(phone)) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_phone_error));
        } else {
            // The countdown starts in onLoading, when the request begins rather than on success,
            // so the button locks at once.
            UserApi.sendCode(mContext, 1, phone, new ResponseCallBack<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A non-success code stops the countdown early and restores the button
                        // label and clickability so a new code can be requested right away; the
                        // server message is shown in both cases.
                        if (response.getInt("code") != Config.STATUS_SUCCESS
                                && timeCount != null) {
                            timeCount.cancel();
                            mGetCodeBtn.setText(getString(R.string.get_verify_code));
                            mGetCodeBtn.setClickable(true);
                            mAccount.getEditText().setEnabled(true);
                        }

                        AlertUtil.showToast(mContext, response.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure resets the button the same way but shows no message.
                    if (timeCount != null) {
                        timeCount.cancel();
                        mGetCodeBtn.setText(getString(R.string.get_verify_code));
                        mGetCodeBtn.setClickable(true);
                        mAccount.getEditText().setEnabled(true);
                    }
                }

                @Override
                public void onLoading() {
                    timeCount.start();
                }
            });
        }
    }


	@Override
    public void onClick(View v) {
        // Ids other than the three registered click targets fall through to default and do
        // nothing.
        switch (v.getId()) {
            case R.id.update_btn:
                register();
                break;
            case R.id.top_btn_left:
                finish();
                break;
            case R.id.getcode_btn:
                sendVerifyCode();
                break;
            default:
                break;
        }
    }

    private void register() {

        // Checks run in a fixed order and stop at the first failure with one toast: number empty,
        // number format, code empty, password empty, length below 6, length above 18, confirmation
        // empty, mismatch. A 5-character password stops at the too-short toast; lengths 6 through
        // 18 pass.
        String userName = mAccount.getText();
        String verifycode = mVerifycode.getText();
        final String newPwdStr = mPassword.getText();
        final String repNewPwdStr = mRepPassword.getText();

        if (TextUtils.isEmpty(userName)) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_phone_null));
        } else if (!StringUtil.isMobileNo(userName)) {
            AlertUtil.showToast(this, getString(R.string.alert_msg_phone_error));
        } else if (TextUtils.isEmpty(verifycode)) {
            AlertUtil.showToast(this,
                    getString(R.string.alert_msg_verifycode_null));
        } else if (TextUtils.isEmpty(newPwdStr)) {
            AlertUtil.showToast(this,
                    getString(R.string.alert_msg_password_null));
        } else if (newPwdStr.length() < 6) {
            AlertUtil.showToast(this,
                    getString(R.string.alert_msg_password_too_short));
        } else if (newPwdStr.length() > 18) {
            AlertUtil.showToast(this,
                    getString(R.string.alert_msg_password_too_long));
        } else if (TextUtils.isEmpty(repNewPwdStr)) {
            AlertUtil.showToast(this,
                    getString(R.string.alert_msg_password_null_confirm));
        } else if (!newPwdStr.equals(repNewPwdStr)) {

            AlertUtil.showToast(this,
                    getString(R.string.alert_msg_password_not_same));
        } else {

            // register is called only from inside the success branch of this response, so a
            // rejected code never reaches registration.
            UserApi.checkCode(mContext, userName, verifycode, new ResponseCallBack<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getInt("code") == Config.STATUS_SUCCESS) {
                            // This inner request has no onLoading override, so the progress dialog
                            // shown by checkCode's onLoading stays up until one of these callbacks
                            // closes it.
                            UserApi.register(mContext, userName, newPwdStr, repNewPwdStr, verifycode, new ResponseCallBack<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    closeProgressDialog();

                                    try {
                                        if (response.getInt("code") == Config.STATUS_SUCCESS) {
                                            // The fields are read again at response time rather
                                            // than reusing the captured values, so the result
                                            // carries whatever they hold when the response
                                            // arrives.
                                            String userName = mAccount.getText();
                                            String newPwdStr = mPassword.getText();
                                            Intent resultIntent = new Intent();
                                            resultIntent.putExtra(USERNAME, userName);
                                            resultIntent.putExtra(PASSWORD, newPwdStr);
                                            // LoginActivity.CODE_FINISH_REGISTERACTIVITY is
                                            // returned as the result code together with the two
                                            // extras.
                                            setResult(LoginActivity.CODE_FINISH_REGISTERACTIVITY, resultIntent);
                                            finish();
                                        } else {
                                            AlertUtil.showToast(mContext, response.getString("message"));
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
                            });

                        } else {

                            // A rejected code ends the chain here, so the dialog opened by
                            // onLoading is closed before the server message is shown.
                            closeProgressDialog();

                            AlertUtil.showToast(mContext, response.getString("message"));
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
                    showProgressDialog("", getString(R.string.alert_msg_registing));
                }
            });

        }
    }

    /**
     * ClickableSpan that forwards its click to a plain View.OnClickListener, so the agreement
     * handler is written as an ordinary listener.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from touching the button; nulling the field makes the
        // null checks in sendVerifyCode's callbacks skip their button reset for responses that
        // arrive after destruction.
        if (timeCount != null) {
            timeCount.cancel();
            timeCount = null;
        }
    }


    /**
     * 验证码 倒计时
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // When the minute runs out the button returns to its get-code label and accepts clicks
            // again.
            mGetCodeBtn.setText(getString(R.string.get_verify_code));
            mGetCodeBtn.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Each tick keeps the button locked and replaces its label with the remaining
            // milliseconds formatted by TimeUtil using the retry pattern.
            mGetCodeBtn.setClickable(false);
            mGetCodeBtn.setText(TimeUtil.getTime2String(millisUntilFinished, "ss秒后重试"));
        }
    }

}
