/*
 * Shows the seller that the invite code from BindActivity resolves to. onCreate reads the "code"
 * extra and passes it to UserApi.getSeller, then fills three text views from the reply's
 * "seller_info" object. The info button opens InfoAddressEditActivity with "first_info" set, and
 * the left title button closes the screen.
 */
package com.almezo.anz.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.R;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.model.SellerInfoEntity;
import com.almezo.anz.android.tools.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class BindResultActivity extends BaseActivity {
    @ViewInject(R.id.top_title)
    private TextView top_title;

    @ViewInject(R.id.tv_seller)
    private TextView tv_seller;

    @ViewInject(R.id.tv_addr)
    private TextView tv_addr;

    @ViewInject(R.id.tv_phone)
    private TextView tv_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_bind_result);
        // Injection has to follow setContentView, and getSellerInfo writes into the injected text
        // views, so the request is only made after this call.
        ViewUtils.inject(this);

        top_title.setText("绑定经销商");
        // A missing extra yields null, which goes to the request unchanged.
        getSellerInfo(getIntent().getStringExtra("code"));
    }

    /**
     * 获取经销商信息, for the "code" extra that BindActivity bound with.
     */
    private void getSellerInfo(String code) {
        // onLoading is not overridden here, so this screen opens no progress dialog of its own and
        // has none to close.
        UserApi.getSeller(mContext, code, new ResponseCallBack<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply without a "seller_info" object throws JSONException, which shows the
                    // not-found toast and leaves the three views unfilled.
                    SellerInfoEntity info = JsonUtils.fromJson(response.getJSONObject("seller_info").toString(),
                            SellerInfoEntity.class);
                    tv_seller.setText(info.getNickname());
                    tv_addr.setText(info.getAddress_full());
                    tv_phone.setText(info.getPhone());
                } catch (JSONException e) {
                    AlertUtil.showToast(mContext, "未查询到相关经销商信息");
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                AlertUtil.showToast(mContext, VolleyErrorHelper.getMessage(error));
            }
        });
    }

    @OnClick({R.id.top_btn_left, R.id.btn_info})
    public void click(View v){
        switch (v.getId()){
            // Sends the same "first_info" flag as BindActivity's info button.
            case R.id.btn_info:
                Bundle bundle = new Bundle();
                bundle.putBoolean("first_info", true);
                Utils.redirectAndPrameter(mContext, InfoAddressEditActivity.class, bundle);
                break;
            // Only finishes; this screen has no step state to unwind, unlike BindSellerActivity.
            case R.id.top_btn_left:
                finish();
                break;
        }
    }
}
