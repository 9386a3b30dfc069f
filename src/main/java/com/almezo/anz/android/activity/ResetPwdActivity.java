/*
 * Changes the signed-in user's password in two stages on one screen: the confirm area takes the
 * current password and compares it with the one stored in DefaultPreference, and only a match
 * switches to the save area for the new password. mIsInput selects which area is visible and
 * showArea applies it; the top-left button and the system back key step from the save area back to
 * the confirm area before leaving. Saving calls UserApi.changePwd and, on a success code, stores
 * the new password locally and logs in again with it before finishing.
 */
package com.almezo.anz.android.activity;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.almezo.anz.android.model.UserEntity;
import com.almezo.anz.android.widget.LineEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reset User password Activity
 */
public class ResetPwdActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBackup;
    private ImageButton mRight;
    private LinearLayout mConfirmArea;
    private LineEditText mOriginalInput;
    private Button mConfirm;
    private LinearLayout mSaveArea;
    private LineEditText mNewPwd;
    private LineEditText mNewPwdConfirm;
    private Button mSave;

    /**
     * true shows the current-password area and false the new-password area; each change is
     * followed by showArea so the layout matches the flag.
     */
    private boolean mIsInput = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_reset_pwd);

        initHead();

        mConfirmArea = (LinearLayout) findViewById(R.id.reset_pwd_confirm_area);
        mOriginalInput = (LineEditText) findViewById(R.id.reset_pwd_input_edit);
        mOriginalInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType
                .TYPE_TEXT_VARIATION_PASSWORD);
        mConfirm = (Button) findViewById(R.id.reset_pwd_btn_confirm);
        mConfirm.setOnClickListener(this);

        mSaveArea = (LinearLayout) findViewById(R.id.reset_pwd_save_area);
        mNewPwd = (LineEditText) findViewById(R.id.reset_pwd_new_pwd);
        mNewPwdConfirm = (LineEditText) findViewById(R.id.reset_pwd_new_pwd_confirm);
        mNewPwd.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mNewPwdConfirm.getEditText().setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mSave = (Button) findViewById(R.id.reset_pwd_btn_save);
        mSave.setOnClickListener(this);

        // Applies the initial flag, so the screen opens on the current-password area.
        showArea();
    }

    private void initHead() {
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        mRight = (ImageButton) findViewById(R.id.top_btn_right);
        mBackup.setOnClickListener(this);
        // GONE rather than INVISIBLE, so the header's right button takes no space.
        mRight.setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.top_title);
        title.setText(R.string.reset_pwd_title);
    }

    private void showArea() {
        if (mIsInput) {
            mConfirmArea.setVisibility(View.VISIBLE);
            mSaveArea.setVisibility(View.GONE);
        } else {
            mConfirmArea.setVisibility(View.GONE);
            mSaveArea.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_pwd_btn_confirm:
                confirm();
                break;

            case R.id.reset_pwd_btn_save:
                save();
                break;

            case R.id.top_btn_left:
                // Same rule as onBackPressed: leaving the save area returns to the confirm step
                // instead of closing.
                if (!mIsInput) {
                    mIsInput = true;
                    showArea();
                } else {
                    finish();
                }
                break;
        }
    }


    private void confirm() {
        String pwd = mOriginalInput.getText();

        // The typed value is compared with the locally stored password; no request is made at this
        // step.
        if (TextUtils.isEmpty(mOriginalInput.getText())) {
            AlertUtil.showToast(mContext, "原密码不能为空");
        } else {
            String originalPwd = DefaultPreference.getString(mContext, UserConstant.USER_PASSWORD);
            // When no password is stored, neither branch runs: no toast and no change of area.
            if (!TextUtils.isEmpty(originalPwd)) {
                if (originalPwd.equals(pwd)) {
                    mIsInput = false;
                } else {
                    mIsInput = true;
                    AlertUtil.showToast(mContext, "原始密码输入错误");
                }
                showArea();
            }
        }
    }

    private void save() {
        final String newPwd = mNewPwd.getText();
        final String newPwdConfirm = mNewPwdConfirm.getText();
        // Checks run as: either field empty, then mismatch, then length below 6; for example
        // "abc12" typed twice passes the match and stops at the length toast. Only after all three
        // is a request sent.
        if (TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(newPwdConfirm)) {
            AlertUtil.showToast(mContext, "密码填写不能为空");
        } else {
            if (newPwd.equals(newPwdConfirm)) {

                if (newPwd.length() < 6) {
                    AlertUtil.showToast(mContext, "密码长度不能低于6位");
                } else {
                    UserEntity userEntity = UserApi.getLocalUserEntity(mContext);
                    // Without a locally stored user entity nothing is sent and no message is
                    // shown.
                    if (userEntity != null) {
                        // The old password sent is the stored one from preferences, which confirm
                        // already found equal to the typed one.
                        UserApi.changePwd(mContext, userEntity.getId(), DefaultPreference.getString(mContext, UserConstant.USER_PASSWORD),
                                newPwd, newPwdConfirm, new ResponseCallBack<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            if (response.getInt("code") == Config.STATUS_SUCCESS) {
                                                // The new password is stored before logging in, so
                                                // the preference matches the server by the time
                                                // login runs with it.
                                                DefaultPreference.putString(mContext, UserConstant.USER_PASSWORD, newPwd);
                                                //修改密码成功 后，去再登陆一下
                                                UserApi.login(mContext, DefaultPreference.getString(mContext,
                                                                UserConstant.USER_NAME), newPwd,
                                                        new ResponseCallBack<JSONObject>() {
                                                            // The login call has no onLoading, so the dialog
                                                            // opened for changePwd stays up until this callback
                                                            // closes it; any login response, whatever its code,
                                                            // ends with the success toast and finish.
                                                            @Override
                                                            public void onResponse(JSONObject response) {
                                                                closeProgressDialog();

                                                                AlertUtil.showToast(mContext, "密码修改成功");
                                                                finish();
                                                            }

                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                closeProgressDialog();
                                                                AlertUtil.showToast(mContext, VolleyErrorHelper.getMessage(error));
                                                            }
                                                        });
                                            } else {
                                                // A non-success code ends the chain here with the
                                                // dialog closed and the server message shown.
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
                                        showProgressDialog("", "正在修改密码");
                                    }
                                });
                    }
                }

            } else {
                AlertUtil.showToast(mContext, "两次输入密码不一致");
            }
        }
    }

    /**
     * The hardware back key follows the same two-step rule as the top-left button.
     */
    @Override
    public void onBackPressed() {
        if (!mIsInput) {
            mIsInput = true;
            showArea();
        } else {
            super.onBackPressed();
        }
    }
}
