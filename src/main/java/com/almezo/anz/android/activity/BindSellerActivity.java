/*
 * Two-step seller binding on one screen. The user types a numeric code, getSellerInfo looks the
 * seller up, and a usable reply swaps the input area for a confirm area showing name, address and
 * phone; confirm then binds with the same code through UserApi.bind. mIsInput holds which step is
 * current and showArea renders it, so a step change must set the flag and then call showArea.
 * Back, from the title button or the system key, first returns from confirm to input and finishes
 * only from input. A successful bind stores the buyer flag, posts a BindEvent and finishes.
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
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.UserConstant;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.model.BindEvent;
import com.almezo.anz.android.model.SellerInfoEntity;
import com.almezo.anz.android.widget.LineEditText;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定经销商
 */
public class BindSellerActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton mBackup;
    private ImageButton mRight;
    private LinearLayout mInputArea;
    private LinearLayout mConfirmArea;
    private LineEditText mInputEdit;
    private Button mBind;
    private TextView mConfirmName;
    private TextView mConfirmAddress;
    private TextView mConfirmPhone;
    private Button mConfirm;
    /**
     * True means the input step and false the confirm step. onCreate never calls showArea, so the
     * first visibility comes from the layout until the step changes.
     */
    private boolean mIsInput = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_bind_seller);

        initHead();

        mInputArea = (LinearLayout) findViewById(R.id.bind_input_area);
        mConfirmArea = (LinearLayout) findViewById(R.id.bind_confirm_area);

        mInputEdit = (LineEditText) findViewById(R.id.bind_input_edit);
        // Limits the soft keyboard to digits; the code is still read back as text.
        mInputEdit.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        mBind = (Button) findViewById(R.id.bind_input_bind);
        mBind.setOnClickListener(this);

        mConfirmName = (TextView) findViewById(R.id.bind_seller_name);
        mConfirmAddress = (TextView) findViewById(R.id.bind_seller_address);
        mConfirmPhone = (TextView) findViewById(R.id.bind_seller_phone);
        mConfirm = (Button) findViewById(R.id.bind_seller_confirm);
        mConfirm.setOnClickListener(this);
    }

    private void initHead() {
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        mRight = (ImageButton) findViewById(R.id.top_btn_right);
        mBackup.setOnClickListener(this);
        // The right header button is hidden and gets no listener; only the left one is wired to
        // this activity.
        mRight.setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.top_title);
        title.setText(R.string.bind_seller);
    }

    /**
     * Keeps the two areas exclusive: one is VISIBLE and the other GONE, chosen by mIsInput.
     */
    private void showArea() {
        if (mIsInput) {
            mInputArea.setVisibility(View.VISIBLE);
            mConfirmArea.setVisibility(View.GONE);
        } else {
            mInputArea.setVisibility(View.GONE);
            mConfirmArea.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bind_input_bind:
                getSellerInfo();
                break;
            case R.id.bind_seller_confirm:
                confirm();
                break;
            case R.id.top_btn_left:
                // Same two-step rule as onBackPressed: leave the confirm area first, and finish
                // only from input.
                if (!mIsInput) {
                    mIsInput = true;
                    showArea();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * 获取经销商信息
     */
    private void getSellerInfo() {
        // Null or empty text sends no request and shows no message.
        String code = mInputEdit.getText();
        if (!TextUtils.isEmpty(code)) {
            UserApi.getSeller(mContext, code, new ResponseCallBack<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    closeProgressDialog();
                    // A null response does nothing beyond closing the dialog.
                    if (response != null) {
                        try {
                            SellerInfoEntity info = JsonUtils.fromJson(response.getJSONObject("seller_info").toString(),
                                    SellerInfoEntity.class);
                            // A null entity leaves the screen as it is, with no toast.
                            if (info != null) {
                                // Nickname and phone must both be non-empty for the seller to
                                // count as found, while an empty address is allowed. For example,
                                // a nickname with phone "" gives the not-found toast and keeps the
                                // input area.
                                if (!TextUtils.isEmpty(info.getNickname()) && !TextUtils.isEmpty(info.getPhone())) {
                                    // The flag flips and the areas swap before the text is set;
                                    // showArea only changes visibility, so this order does not
                                    // affect what is shown.
                                    mIsInput = false;
                                    showArea();
                                    mConfirmName.setText(info.getNickname());
                                    mConfirmAddress.setText(info.getAddress_full());
                                    mConfirmPhone.setText(info.getPhone());
                                } else {
                                    AlertUtil.showToast(mContext, "未查询到相关经销商信息");
                                }
                            }
                        } catch (JSONException e) {
                            // A reply without "seller_info" lands here and gets the same toast as
                            // an incomplete seller.
                            AlertUtil.showToast(mContext, "未查询到相关经销商信息");
                        }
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
                    showProgressDialog("", "正在获取...");
                }
            });
        }
    }

    /**
     * 绑定经销商确认
     */
    private void confirm() {
        // Reads the code from the field again instead of storing it during lookup. The input area
        // is GONE while confirming, so the field still holds the looked-up code.
        UserApi.bind(mContext, mInputEdit.getText(), new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeProgressDialog();
                try {
                    // On a success code the buyer flag is stored and BindEvent posted before
                    // finish, so other screens can react. Otherwise the server "message" is
                    // toasted, and a missing key only prints the JSONException.
                    if (response.getInt("code") == Config.STATUS_SUCCESS) {
                        DefaultPreference.putBoolean(mContext, UserConstant.USER_ISBUYER, true);
                        EventBus.getDefault().post(new BindEvent());
                        finish();
                    }
                    else{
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
                showProgressDialog("", "正在绑定...");
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same rule as the title back button, going from confirm
        // back to input before leaving.
        if (!mIsInput) {
            mIsInput = true;
            showArea();
        } else {
            super.onBackPressed();
        }
    }

}
