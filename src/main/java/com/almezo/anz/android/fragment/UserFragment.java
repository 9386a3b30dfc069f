/*
 * Shows the signed-in user's account page. On every resume it sends three independent requests
 * (profile, order totals, credit count) and writes each reply into the header text, order badges
 * and seller/credit counters. The views those callbacks write to are looked up in onCreateView, so
 * they exist before any reply arrives. The totals reply also stores a boolean under
 * MainActivity.KEY_SHOW_MASK in shared preferences. A null profile or totals reply is treated as
 * an expired login, and taps on the page's areas open other activities through onClick.
 */
package com.almezo.anz.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.almezo.android.library.base.BaseFragment;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.ExitUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.activity.LoginActivity;
import com.almezo.anz.android.activity.MainActivity;
import com.almezo.anz.android.activity.MyCreditActivity;
import com.almezo.anz.android.activity.MySellerActivity;
import com.almezo.anz.android.activity.OrderActivity;
import com.almezo.anz.android.activity.ResetPwdActivity;
import com.almezo.anz.android.activity.SettingsActivity;
import com.almezo.anz.android.activity.ShippingAddressActivity;
import com.almezo.anz.android.activity.UseInstructionsActivity;
import com.almezo.anz.android.activity.UserInfoActivity;
import com.almezo.anz.android.api.PublicApi;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.model.SellerEntity;
import com.almezo.anz.android.model.TotalEntity;
import com.almezo.anz.android.model.UserEntity;
import com.almezo.anz.android.tools.Utils;
import com.almezo.anz.android.widget.UserOrderItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各种数据与用户数据相关
 */
public class UserFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Rows of the account section; each is used only to receive clicks, and onClick tells them
     * apart by view id.
     */
    private LinearLayout mUserInfo;
    private RelativeLayout mUserSeller;
    private RelativeLayout mUserCredit;
    private LinearLayout mResetPwd;
    private LinearLayout mUserInstructions;
    private LinearLayout mSettings;

    /**
     * 个人资料
     */
    private CircleImageView mPhoto;                         //头像
    /**
     * Header texts, filled from the profile reply in onResume; name and phone are hidden when
     * empty.
     */
    private TextView mUserName;                             //用户姓名
    private TextView mUserPhone;                            //用户手机
    private TextView mUserMsg;                              //个性签名

    /**
     * 订单记录
     */
    private UserOrderItem mUnPaid;                          //待付款
    /**
     * Order status items; only mUnPaid and mUnReceive ever receive a count from the totals reply,
     * while mCancel and mAll only have their badge hidden.
     */
    private UserOrderItem mUnReceive;                       //待收货
    private UserOrderItem mCancel;                          //已取消
    private UserOrderItem mAll;                             //全部

    /**
     * 我的卖家/信用额度
     */
    private TextView mUserSellerNumber;                     //我的卖家数量
    /**
     * Filled from the credit-count reply, or set to "0" when that reply cannot be parsed.
     */
    private TextView mUserCreditNumber;                     //信用额度数量

    /**
     * 账户及设置
     */
    private LinearLayout mUserShippingAddress;              //收货地址

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.layout_fragment_user, container, false);
        //个人基本信息
        LinearLayout mUserTopArea = (LinearLayout) v.findViewById(R.id.user_top_area);
        // The whole header opens UserInfoActivity, the same screen as the user_info row.
        mUserTopArea.setOnClickListener(this);
        mPhoto = (CircleImageView) v.findViewById(R.id.user_photo);
        mUserName = (TextView) v.findViewById(R.id.user_top_name);
        mUserPhone = (TextView) v.findViewById(R.id.user_top_phone);
        mUserMsg = (TextView) v.findViewById(R.id.user_top_msg);

        //订单信息
        mUnPaid = (UserOrderItem) v.findViewById(R.id.user_order_unpaid);
        mUnReceive = (UserOrderItem) v.findViewById(R.id.user_order_unreceive);
        mCancel = (UserOrderItem) v.findViewById(R.id.user_order_cancel);
        mAll = (UserOrderItem) v.findViewById(R.id.user_order_all);
        // All four order items share this fragment as listener; onClick picks the order status
        // from the clicked view's id.
        mUnPaid.setOnClickListener(this);
        mUnReceive.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mAll.setOnClickListener(this);

        //我的卖家
        mUserSeller = (RelativeLayout) v.findViewById(R.id.user_seller_area);
        mUserSellerNumber = (TextView) v.findViewById(R.id.user_seller_number);

        //信用额度
        mUserCredit = (RelativeLayout) v.findViewById(R.id.user_credit_area);
        mUserCreditNumber = (TextView) v.findViewById(R.id.user_credit_number);

        //管理
        mUserShippingAddress = (LinearLayout) v.findViewById(R.id.user_shipping_address);
        mUserInfo = (LinearLayout) v.findViewById(R.id.user_info);
        mResetPwd = (LinearLayout) v.findViewById(R.id.user_reset_pwd);
        mUserInstructions = (LinearLayout) v.findViewById(R.id.user_use_instructions);
        mSettings = (LinearLayout) v.findViewById(R.id.user_setting);
        // Every id handled in onClick is registered here; a view added to the layout needs both a
        // listener here and a case there.
        mUserSeller.setOnClickListener(this);
        mUserCredit.setOnClickListener(this);
        mUserShippingAddress.setOnClickListener(this);
        mUserInfo.setOnClickListener(this);
        mResetPwd.setOnClickListener(this);
        mUserInstructions.setOnClickListener(this);
        mSettings.setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Badges start hidden with a zero count so no number shows before the totals reply arrives
        // and sets the real counts.
        mUnPaid.setNumber(0);                  //设置数量
        mUnPaid.setNumberVisibility(View.INVISIBLE);
        mUnReceive.setNumber(0);
        mUnReceive.setNumberVisibility(View.INVISIBLE);
        mCancel.setNumberVisibility(View.INVISIBLE);
        mAll.setNumberVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        //获取用户信息
        UserApi.getUser(mContext, null, null, null, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // A null reply is taken as an expired login and handled in the else branch; only a
                // non-null reply updates the header.
                if (null != jsonObject) {
                    UserEntity userEntity = JsonUtils.fromJson(jsonObject.toString(), UserEntity.class);
                    if (null != userEntity) {
                        String name = userEntity.getName();
                        // The phone line shows the entity's username field, not a separate phone
                        // field.
                        String phone = userEntity.getUsername();
                        String nickname = userEntity.getNickname();
                        // GONE rather than INVISIBLE, so an empty name takes no space in the
                        // header layout.
                        if (!TextUtils.isEmpty(name)) {
                            mUserName.setText(name);
                            mUserName.setVisibility(View.VISIBLE);
                        } else {
                            mUserName.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(phone)) {
                            mUserPhone.setText(phone);
                            mUserPhone.setVisibility(View.VISIBLE);
                        } else {
                            mUserPhone.setVisibility(View.GONE);
                        }

                        // With an empty nickname the signature line is left as it was, keeping the
                        // layout's text or the value from an earlier resume.
                        if (!TextUtils.isEmpty(nickname)) {
                            mUserMsg.setText(nickname);
                        }
                        //用户信息存储
                        UserApi.save(mContext, userEntity);
                    }
                } else {
                    //登录失效
                    AlertUtil.showToast(mContext, "登录失效");
                    // Stored user info under UserApi.USERINFO is removed before ExitUtil's ExitApp
                    // is called and LoginActivity is opened.
                    DefaultPreference.remove(mContext, UserApi.USERINFO);
                    ExitUtil.getInstance().ExitApp();
                    Utils.redirect(mContext, LoginActivity.class);
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network errors only show a toast; all views keep their previous values.
                String error = VolleyErrorHelper.getMessage(volleyError);
                AlertUtil.showToast(mContext, error);
            }
        });

        //订单等全部信息
        UserApi.getTotal(mContext, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    if (null != jsonObject) {
                        // getJSONObject throws JSONException when "total" is missing or not an
                        // object, which sends control to the catch block that zeroes the counts.
                        JSONObject totalObject = jsonObject.getJSONObject("total");
                        if (totalObject != null) {
                            TotalEntity totalEntity = JsonUtils.fromJson(totalObject.toString(), TotalEntity.class);
                            if (totalEntity != null) {
                                ArrayList<SellerEntity> sellerList = totalEntity.getSeller_list();
                                //卖家
                                if (null != sellerList) {
                                    // The seller count is the list size, so three sellers show
                                    // "3"; a null list leaves the previous text in place.
                                    mUserSellerNumber.setText(String.valueOf(sellerList.size()));
                                }

                                //未支付未收货数量
                                int unPaidCount = totalEntity.getTodo_pay_count();
                                int unReceiveCount = totalEntity.getTodo_receive_count();
                                // A zero count hides the badge instead of showing 0; for example
                                // unpaid 2 and unreceive 0 shows "2" on the unpaid item only.
                                if (0 == unPaidCount) {
                                    mUnPaid.setNumberVisibility(View.INVISIBLE);
                                } else {
                                    mUnPaid.setNumber(unPaidCount);
                                    mUnPaid.setNumberVisibility(View.VISIBLE);
                                }
                                if (0 == unReceiveCount) {
                                    mUnReceive.setNumberVisibility(View.INVISIBLE);
                                } else {
                                    mUnReceive.setNumber(unReceiveCount);
                                    mUnReceive.setNumberVisibility(View.VISIBLE);
                                }

                                //保存是否显示遮罩
                                SharedPreferences shared = Utils.getSharedPreference(mContext);
                                SharedPreferences.Editor editor = shared.edit();
                                // The flag is true when either pending count is positive; for
                                // example counts 0 and 1 store true, and 0 and 0 store false.
                                if (unPaidCount > 0 || unReceiveCount > 0) {
                                    editor.putBoolean(MainActivity.KEY_SHOW_MASK, true);
                                } else {
                                    editor.putBoolean(MainActivity.KEY_SHOW_MASK, false);
                                }
                                // commit writes synchronously and returns whether it succeeded, so
                                // the flag is stored before this callback returns.
                                editor.commit();
                            }
                        }
                    } else {
                        //登录失效
                        AlertUtil.showToast(mContext, "登录失效");
                        DefaultPreference.remove(mContext, UserApi.USERINFO);
                        ExitUtil.getInstance().ExitApp();
                        Utils.redirect(mContext, LoginActivity.class);
                    }
                } catch (JSONException ex) {
                    //解析失败时数量置为0
                    mUserSellerNumber.setText("0");
                    // In this path mCancel, mAll and the mask flag are not touched, so the flag
                    // keeps whatever value was stored last.
                    mUnPaid.setNumber(0);
                    mUnPaid.setNumberVisibility(View.INVISIBLE);
                    mUnReceive.setNumber(0);
                    mUnReceive.setNumberVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                String error = VolleyErrorHelper.getMessage(volleyError);
                AlertUtil.showToast(mContext, error);
            }
        });

        //信用额度
        PublicApi.getCreditCount(mContext, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Unlike the other two callbacks, a null reply here does nothing, with no logout
                // or redirect.
                if (null != jsonObject) {
                    try {
                        // getInt throws JSONException when the key is missing or the value cannot
                        // be read as a number, which leads to the "0" fallback.
                        int borrowPayCount = jsonObject.getInt("borrowPayCount");
                        mUserCreditNumber.setText(String.valueOf(borrowPayCount));
                    } catch (JSONException e) {
                        //解析失败时数量置为0
                        mUserCreditNumber.setText("0");
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // As with the other requests, a failure only shows a toast and leaves the credit
                // count unchanged.
                String error = VolleyErrorHelper.getMessage(volleyError);
                AlertUtil.showToast(mContext, error);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by resource id; each case opens an activity through Utils, and ids
        // not listed fall through to default and are ignored.
        switch (v.getId()) {
            case R.id.user_seller_area:
                //我的卖家
                Utils.redirect(mContext, MySellerActivity.class);
                break;
            case R.id.user_credit_area:
                //信用额度
                Utils.redirect(mContext, MyCreditActivity.class);
                break;
            case R.id.user_shipping_address:
                Utils.redirect(mContext, ShippingAddressActivity.class);
                break;
            case R.id.user_info:
                Utils.redirect(mContext, UserInfoActivity.class);
                break;
            case R.id.user_reset_pwd:
                Utils.redirect(mContext, ResetPwdActivity.class);
                break;
            case R.id.user_use_instructions:
                Utils.redirect(mContext, UseInstructionsActivity.class);
                break;
            case R.id.user_setting:
                Utils.redirect(mContext, SettingsActivity.class);
                break;
            case R.id.user_order_unpaid:
                //待支付
                Bundle dataPay = new Bundle();
                // OrderActivity receives its query type under KEY_ORDER_QUERY_TYPE; unpaid maps to
                // ORDER_STATUS_CREATE, unreceived to ORDER_STATUS_SHIPPED, cancelled to
                // ORDER_STATUS_CANCEL and all to ORDER_DEFAULT_STATUS.
                dataPay.putInt(OrderActivity.KEY_ORDER_QUERY_TYPE, Config.ORDER_STATUS_CREATE);
                Utils.redirectAndPrameter(mContext, OrderActivity.class, dataPay);
                break;
            case R.id.user_order_unreceive:
                //待收货
                Bundle dataReceive = new Bundle();
                dataReceive.putInt(OrderActivity.KEY_ORDER_QUERY_TYPE, Config.ORDER_STATUS_SHIPPED);
                Utils.redirectAndPrameter(mContext, OrderActivity.class, dataReceive);
                break;
            case R.id.user_order_cancel:
                //已取消
                Bundle dataCancel = new Bundle();
                dataCancel.putInt(OrderActivity.KEY_ORDER_QUERY_TYPE, Config.ORDER_STATUS_CANCEL);
                Utils.redirectAndPrameter(mContext, OrderActivity.class, dataCancel);
                break;
            case R.id.user_order_all:
                //全部的订单
                Bundle dataAll = new Bundle();
                dataAll.putInt(OrderActivity.KEY_ORDER_QUERY_TYPE, Config.ORDER_DEFAULT_STATUS);
                Utils.redirectAndPrameter(mContext, OrderActivity.class, dataAll);
                break;
            // Same destination as the user_info row, so header and row open one profile screen.
            case R.id.user_top_area:
                Utils.redirect(mContext, UserInfoActivity.class);
                break;
            default:
                break;
        }
    }
}
