/*
 * Runs the login screen. It checks a phone number and password, sends them through UserApi.login,
 * and on a success code stores the user name, password and buyer/seller flags in
 * DefaultPreference. It then binds the user name as the JPush alias, opens MainActivity and closes
 * itself. The alias is set through mHandler; mAliasCallback posts the same message again 60
 * seconds later when JPush returns 6002 (a timeout, per its log text) and the device is online.
 * Registration is started for a result: when it comes back with CODE_FINISH_REGISTERACTIVITY, the
 * returned credentials fill the fields and login runs at once. The last saved user name is filled
 * in when the screen opens.
 */
package com.almezo.anz.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.VolleyError;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.UserConstant;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.tools.ExampleUtil;
import com.almezo.anz.android.tools.Utils;
import com.almezo.anz.android.tools.UtilsAW;
import com.almezo.anz.android.view.CustomDialog;
import com.almezo.anz.android.widget.LineEditText;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 功能描述
 *    登录
 *  
 * </pre>
 *
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private LineEditText mEdtUser,mEdtPassword;
    private Button mBtnLogin;

    /**
     * These are message codes for mHandler. handleMessage has a case for MSG_SET_ALIAS only.
     */
    private static final int MSG_SET_ALIAS = 1001;
    private static final int MSG_SET_TAGS = 1002;
    private static final String TAG = "LoginActivity";
    
    /**
     * onActivityResult matches this against the result code, not the request code.
     */
    public static final int CODE_FINISH_REGISTERACTIVITY=0x0a01;

    // 通过 Handler 异步设置 JPush 别名

    @SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS: {
                    // msg.obj holds the alias string, which is the user name posted by login() or
                    // by the retry in mAliasCallback. The result arrives in mAliasCallback.
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                    break;
                }
            }
        }
    };

    // JPush 设置别名结果的回调,超时后延时重试

    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs ;
            switch (code) {
                case 0: {
                    logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;
                }
                case 6002: {
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    if (ExampleUtil.isConnected(getApplicationContext())) {
                        // The retry reposts the alias that JPush reported, after 1000 * 60 = 60000
                        // ms. There is no retry limit, so every further timeout schedules another
                        // attempt.
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    } else {
                        // With no network, no retry is scheduled and the alias stays unset.
                        Log.i(TAG, "No network");
                    }
                    break;
                }
                default: {
                    logs = "Failed with errorCode = " + code;
                    // Any other code is only logged and is not retried.
                    Log.e(TAG, logs);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_login);

        initView();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 结束 RegisterActivity 界面的完成动作
		switch (resultCode) {
		// The request code is ignored, so any child activity that returns this result code
		// triggers an automatic login.
		case CODE_FINISH_REGISTERACTIVITY:
			// Without result data there are no credentials, so nothing happens.
			if (data!=null) {
				String username=data.getStringExtra(RegisterActivity.USERNAME);
				String pwd=data.getStringExtra(RegisterActivity.PASSWORD);
				mEdtUser.setText(username);
				mEdtPassword.setText(pwd);
				// 登陆
				login();
			}
			break;

		default:
			break;
		}
	}
    
    private void initView(){
        TextView mTextTitle = (TextView) findViewById(R.id.top_title);
        mTextTitle.setText(R.string.title_activity_login);

        View mTop_btn_left = findViewById(R.id.top_btn_left);
        mTop_btn_left.setVisibility(View.GONE);

        View mTop_btn_right = findViewById(R.id.top_btn_right);
        mTop_btn_right.setVisibility(View.GONE);



        mBtnLogin = (Button) findViewById(R.id.login_btn);
        
        // 电话
        mEdtUser = (LineEditText) findViewById(R.id.login_edit_account);
        // TYPE_CLASS_PHONE brings up the phone keypad. The password field combines the text class
        // with the password variation so its input is masked.
        mEdtUser.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        
        // 密码
        mEdtPassword = (LineEditText) findViewById(R.id.login_edit_pwd);
        mEdtPassword.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        findViewById(R.id.forgetPwd_btn).setOnClickListener(this);
        findViewById(R.id.register_btn).setOnClickListener(this);
        mTop_btn_left.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);

        // Fills in the last user name saved by a successful login and places the cursor after it.
        // For an 11-digit number the cursor lands at position 11.
        String username=DefaultPreference.getString(mContext, UserConstant.USER_NAME);
        if (!TextUtils.isEmpty(username)) {
        	mEdtUser.setText(username);
        	mEdtUser.getEditText().setSelection(username.length());
		}
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()){
            case R.id.login_btn:

                login();
                break;

            case R.id.register_btn:
                Intent intent = new Intent(this, RegisterActivity.class);
                // Request code 0; the reply is handled by result code in onActivityResult.
                startActivityForResult(intent, 0);
                break;
            case R.id.forgetPwd_btn:

                Utils.redirect(mContext, FindPwdActivity.class);
                break;
            case R.id.top_btn_left:
                finish();
                break;

            default:
                break;
        }
    }

    private void LoginStepAlert(String str){

        // The dialog shows the fixed alert_msg_logout string and one button; setSingleButton gets
        // null for both its arguments.
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(mContext);
        customBuilder
                .setMessage(R.string.alert_msg_logout)
                .setSingleButton(null, null);

        CustomDialog dialog = customBuilder.create();
        dialog.show();

    }
    
    /**
     * 登陆
     */
    private void login(){
    	final String userName =mEdtUser.getText();
    	final String password =mEdtPassword.getText();
                
       // The checks run in order and stop at the first failure: empty phone, then phone format via
       // UtilsAW.isCorrectPhone, then empty password. A request is sent only when all three pass.
       if (TextUtils.isEmpty(userName)) {
    	   // 提示输入手机号
    	   AlertUtil.showToast(this, getString(R.string.alert_msg_phone_null));
       } else if (!UtilsAW.isCorrectPhone(userName)) {
    	   // 提示输入的手机号不正确
    	   AlertUtil.showToast(this, getString(R.string.alert_msg_phone_error));
       } else if (TextUtils.isEmpty(password)) {
    	   // 提示输入密码
    	   AlertUtil.showToast(this, getString(R.string.alert_msg_password_null));
       } else {
    	   // 正常登陆
    	   UserApi.login(mContext, userName,password,new ResponseCallBack<JSONObject>(){

    	        @Override
    	        public void onResponse(JSONObject response)
    	        {
    	            // The dialog opened in onLoading is closed here and in onErrorResponse, before
    	            // anything else runs.
    	            closeProgressDialog();
    	            try {
    	            	// Success and failure both arrive as JSON. If "code", "isbuyer" or
    	            	// "isseller" is missing, a JSONException is only printed, so the user sees
    	            	// no message and stays on this screen.
    	            	int code=response.getInt("code");
    	                if(code==Config.STATUS_SUCCESS)
    	                {
    	                	// 读取用户买卖信息
    	                	boolean isbuyer = response.getBoolean("isbuyer");
    	                	boolean isseller = response.getBoolean("isseller");
    	                	
    	                	// The stored values are what initView prefills from on the next start.
    	                	Context context=LoginActivity.this.getBaseContext();
    	                	// 保存用户信息
    	                	DefaultPreference.putString(context, UserConstant.USER_NAME, userName);
                        	// The user name and password are saved exactly as typed.
                        	DefaultPreference.putString(context, UserConstant.USER_PASSWORD, password);
                        	DefaultPreference.putBoolean(context, UserConstant.USER_ISBUYER, isbuyer);
                        	DefaultPreference.putBoolean(context, UserConstant.USER_ISSELLER, isseller);
                        	
                        	// 用户登陆成功,绑定用户到Jpush服务器
                        	mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS,userName));
    	                	
    	                	// 跳转到主页
    	                    Utils.redirect(mContext, MainActivity.class);
    	                    // Finishing here removes login from the back stack, so back from
    	                    // MainActivity does not return to it.
    	                    finish();
    	                }
    					else {
    						// For any non-success code, the server's "message" text is shown as it
    						// is.
    						String message = response.getString("message");
                        	AlertUtil.showToast(mContext, message);
						}

    	            } catch (JSONException e) {
    	                e.printStackTrace();
    	            }
    	        }

    	        @Override
    	        public void onErrorResponse(VolleyError error) {
    	            closeProgressDialog();
    	            // VolleyErrorHelper turns the network failure into the text shown in the
    	            // toast.
    	            String message = VolleyErrorHelper.getMessage(error);
    	            AlertUtil.showToast(mContext, message);
    	        }

    	        @Override
    	        public void onLoading() {
    	            // This runs before the request completes, so the dialog is always up when the
    	            // response callbacks close it.
    	            showProgressDialog("", getString(R.string.alert_msg_loging));
    	        }
    	    });
	}

    }

}
