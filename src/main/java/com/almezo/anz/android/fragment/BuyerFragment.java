/*
 * Shows the buyer's profile and document photos. onCreateView binds the rows and the two photo
 * views and builds the image options. Each onResume fetches the current user, fills in every
 * non-empty field, loads the photos as the Wi-Fi-only setting allows, and caches the user through
 * UserApi.save. A null response clears the stored user and goes to login. Tapping a photo opens it
 * full size, and getData copies four displayed texts into a Bundle.
 */
package com.almezo.anz.android.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.almezo.android.library.base.BaseFragment;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.preference.DefaultPreference;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.ExitUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.activity.ImageShowerActivity;
import com.almezo.anz.android.activity.LoginActivity;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.model.UserEntity;
import com.almezo.anz.android.tools.Utils;
import com.almezo.anz.android.widget.LineTextView;

import org.json.JSONObject;

public class BuyerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle keys used by getData for name, shop name, area and address.
     */
    public static final String KEY_INFO_NAME = "KEY_INFO_NAME";
    public static final String KEY_INFO_NICKNME = "KEY_INFO_NICKNME";
    public static final String KEY_INFO_AREA = "KEY_INFO_AREA";
    public static final String KEY_INFO_ADDRESS = "KEY_INFO_ADDRESS";

    private LineTextView mName;
    private LineTextView mId;
    private LineTextView mMoney;

    private LineTextView mShopName;
    private LineTextView mShopArea;
    private LineTextView mShopAddress;

    private ImageView mImageId;
    private ImageView mImageBusiness;
    /**
     * Both URLs start empty, so a tap before the first response opens nothing.
     */
    private String mIdCardUrl = "";
    private String mBusinessUrl = "";

    /**
     * Built in onCreateView, which runs before onResume, where the options are used.
     */
    private DisplayImageOptions mDisplayImageOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the system attaches it.
        View mView = inflater.inflate(R.layout.layout_fragment_buyer, container, false);

        mName = (LineTextView) mView.findViewById(R.id.buyer_address_name);
        mId = (LineTextView) mView.findViewById(R.id.buyer_address_id);
        mMoney = (LineTextView) mView.findViewById(R.id.buyer_address_money);
        mShopName = (LineTextView) mView.findViewById(R.id.buyer_address_nickname);
        mShopArea = (LineTextView) mView.findViewById(R.id.buyer_address_area);
        mShopAddress = (LineTextView) mView.findViewById(R.id.buyer_address_address);
        mImageId = (ImageView) mView.findViewById(R.id.buyer_address_image_id_pic);
        mImageBusiness = (ImageView) mView.findViewById(R.id.buyer_address_image_business_pic);

        mImageId.setOnClickListener(this);
        mImageBusiness.setOnClickListener(this);
        //设置显示图片的显示选项配置
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)//图片进行内存缓存
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return mView;
    }

    @Override
    public void onResume() {
        // The fetch runs on every resume, so changes made on other screens appear when the user
        // returns.
        super.onResume();
        UserApi.getUser(mContext, null, null, null, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response is treated as an expired login, not as a missing field.
                if (response != null) {
                    UserEntity userEntity = JsonUtils.fromJson(response.toString(), UserEntity.class);
                    if (userEntity != null) {
                        // Empty values are skipped, so a row keeps its earlier or layout text
                        // instead of being blanked.
                        if (!TextUtils.isEmpty(userEntity.getName()))
                            mName.setText(userEntity.getName());
                        if (!TextUtils.isEmpty(userEntity.getId_card()))
                            mId.setText(userEntity.getId_card());
                        if (!TextUtils.isEmpty(userEntity.getAnnual_sales()))
                            mMoney.setText(userEntity.getAnnual_sales());
                        if (!TextUtils.isEmpty(userEntity.getNickname()))
                            mShopName.setText(userEntity.getNickname());
                        // Only the province is tested. The province, city, county and town names
                        // are joined with single spaces.
                        if (!TextUtils.isEmpty(userEntity.getProvince_name()))
                            mShopArea.setText(userEntity.getProvince_name() + " " + userEntity.getCity_name() + " " + userEntity.getCounty_name() + " " + userEntity.getTown_name());
                        if (!TextUtils.isEmpty(userEntity.getAddress()))
                            mShopAddress.setText(userEntity.getAddress());

                        // The URL is stored even when empty, so the tap guard in onClick always
                        // matches the latest response.
                        mIdCardUrl = userEntity.getId_card_url();
                        if (!TextUtils.isEmpty(mIdCardUrl)) {
                            // The Wi-Fi-only setting defaults to false. When it is true the photo
                            // loads only on Wi-Fi; otherwise it always loads.
                            if (DefaultPreference.getBoolean(mContext, Config.KEY_WIFI_DOWNLOAD_IMAGE, false)) {
                                if (Utils.getNetworkTypeIsWifi(mContext) && mDisplayImageOptions != null) {
                                    ImageLoader.getInstance().displayImage(mIdCardUrl, mImageId, mDisplayImageOptions);
                                }
                            } else {
                                if (mDisplayImageOptions != null) {
                                    ImageLoader.getInstance().displayImage(mIdCardUrl, mImageId, mDisplayImageOptions);
                                }
                            }
                        }

                        mBusinessUrl = userEntity.getBusiness_license_url();
                        if (!TextUtils.isEmpty(mBusinessUrl)) {
                            if (DefaultPreference.getBoolean(mContext, Config.KEY_WIFI_DOWNLOAD_IMAGE, false)) {
                                if (Utils.getNetworkTypeIsWifi(mContext) && mDisplayImageOptions != null) {
                                    ImageLoader.getInstance().displayImage(mBusinessUrl, mImageBusiness, mDisplayImageOptions);
                                }
                            } else {
                                if (mDisplayImageOptions != null) {
                                    ImageLoader.getInstance().displayImage(mBusinessUrl, mImageBusiness, mDisplayImageOptions);
                                }
                            }
                        }
                        // Caches the fresh user under USERINFO, so later calls to
                        // UserApi.getLocalUserEntity see the updated data.
                        UserApi.save(mContext, userEntity);
                    }
                } else {
                    // Order matters: the toast shows first, then the stored user is removed so
                    // checkLogin returns false, then ExitApp runs, then LoginActivity opens.
                    AlertUtil.showToast(mContext, "登录失效");
                    DefaultPreference.remove(mContext, UserApi.USERINFO);
                    ExitUtil.getInstance().ExitApp();
                    Utils.redirect(mContext, LoginActivity.class);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only shows a toast. The stored user is kept, unlike in the
                // null-response case.
                String msg = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, msg);
            }
        });
    }

    /**
     * Must be called after onCreateView, because the rows are null before then. It returns the
     * text currently shown, which may still be layout defaults if no response has arrived.
     */
    public Bundle getData() {
        Bundle mData = new Bundle();
        mData.putString(BuyerFragment.KEY_INFO_NAME, mName.getText());
        mData.putString(BuyerFragment.KEY_INFO_NICKNME, mShopName.getText());
        mData.putString(BuyerFragment.KEY_INFO_AREA, mShopArea.getText());
        mData.putString(BuyerFragment.KEY_INFO_ADDRESS, mShopAddress.getText());
        return mData;
    }

    @Override
    public void onClick(View v) {
        // Opens ImageShowerActivity with the tapped photo's URL. Nothing happens if that URL is
        // empty.
        switch (v.getId()) {
            case R.id.buyer_address_image_id_pic:
                if (!TextUtils.isEmpty(mIdCardUrl)) {
                    Intent mIntentId = new Intent(mContext, ImageShowerActivity.class);
                    mIntentId.putExtra(ImageShowerActivity.KEY_SHOW_BIG_IMAGE_URL, mIdCardUrl);
                    mContext.startActivity(mIntentId);
                }

                break;
            case R.id.buyer_address_image_business_pic:
                if (!TextUtils.isEmpty(mBusinessUrl)) {
                    Intent mIntentBusiness = new Intent(mContext, ImageShowerActivity.class);
                    mIntentBusiness.putExtra(ImageShowerActivity.KEY_SHOW_BIG_IMAGE_URL, mBusinessUrl);
                    mContext.startActivity(mIntentBusiness);
                }
                break;
        }
    }
}
