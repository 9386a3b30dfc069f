/*
 * Lists the signed-in user's delivery addresses and lets the user add, edit, delete or, when the
 * screen is opened to choose one, pick an address. onResume asks the server for the list every
 * time the screen becomes visible, and onOperateSuccess asks again after the adapter reports an
 * operation. Both copy the server's entries into mData and skip blank ones. mData is the list
 * handed to the adapter. Every change edits it in place and then calls notifyDataSetChanged, so
 * the adapter is never given a new list.
 */
package com.almezo.anz.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.ShippingAddressAdapter;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.model.BuyerAddressEntity;
import com.almezo.anz.android.model.UserEntity;
import com.almezo.anz.android.tools.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述: 存储我的送货地址
 */
public class ShippingAddressActivity extends BaseActivity implements View.OnClickListener, ShippingAddressAdapter.OnOperateSuccessListener {

    /**
     * Top-left button, which closes the screen.
     */
    private ImageButton mBackup;
    /**
     * Top-right button, shown with an add icon, which opens the address editor.
     */
    private ImageButton mRight;
    private ListView mListView;
    private ShippingAddressAdapter mAdapter;
    private ArrayList<BuyerAddressEntity> mData;

    {
        // Created in an instance initializer so the list already exists when onCreate passes it to
        // the adapter. It starts empty until the first server reply fills it.
        mData = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_shipping_address);
        initHead();

        mListView = (ListView) findViewById(R.id.address_list);
        mAdapter = new ShippingAddressAdapter(mContext, mData);
        // The adapter calls back into onOperateSuccess and onDeleteSuccess on this activity.
        mAdapter.setOnOperateSuccessListener(this);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only in pick mode, when the caller set the "get_addr" extra to true, does a tap
                // return a result. Without that extra, the default false makes row taps do nothing
                // here.
                if(getIntent().getBooleanExtra("get_addr", false)){
                    Intent intent = new Intent();
                    // The position indexes mData directly, so it matches the row only while mData
                    // and the adapter's rows are in the same order.
                    intent.putExtra("addr", mData.get(position));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private void initHead() {
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        mRight = (ImageButton) findViewById(R.id.top_btn_right);
        mRight.setImageResource(R.drawable.ic_add);
        mBackup.setOnClickListener(this);
        mRight.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.top_title);
        title.setText(R.string.user_recive_address);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no locally stored user no request is made, and the list keeps whatever it showed
        // before.
        UserEntity userEntity = UserApi.getLocalUserEntity(mContext);
        if (userEntity != null) {
            long id = userEntity.getId();
            UserApi.getAddresses(mContext, String.valueOf(id), new ResponseCallBack<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Closed before parsing, so the dialog is dismissed even when parsing throws.
                    closeProgressDialog();
                    try {
                        // A missing key or a non-array value throws JSONException. That is caught
                        // below and only logged, which leaves the current list untouched.
                        JSONArray jsonArray = response.getJSONArray("buyer_address_list");
                        Type type = new TypeToken<ArrayList<BuyerAddressEntity>>() {
                        }.getType();
                        ArrayList<BuyerAddressEntity> list = JsonUtils.fromJson(jsonArray.toString(), type);
                        // If JsonUtils returns null, the old entries stay on screen instead of
                        // being cleared.
                        if (list != null) {
                            mData.clear();
                            for (BuyerAddressEntity bae : list) {
                                // An entry is dropped only when name, phone and address are all
                                // empty. For example, one with only a phone number is still shown.
                                if (TextUtils.isEmpty(bae.getName()) && TextUtils.isEmpty(bae.getPhone()) && TextUtils.isEmpty(bae.getAddress())) {
                                    continue;
                                }
                                mData.add(bae);
                            }
                            mAdapter.notifyDataSetChanged();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The dialog opened in onLoading is also closed on failure, before the toast
                    // with the readable error text is shown.
                    closeProgressDialog();
                    String errorReason = VolleyErrorHelper.getMessage(error);
                    AlertUtil.showToast(mContext, errorReason);
                }

                @Override
                public void onLoading() {
                    showProgressDialog("", "正在查询...");
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_btn_left:
                finish();
                break;
            case R.id.top_btn_right:
                Utils.redirect(mContext, AddressEditActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the whole list from the server rather than patching mData, so the screen shows the
     * server's state after the change. Unlike onResume, this request shows no progress dialog.
     */
    @Override
    public void onOperateSuccess(BuyerAddressEntity object) {
        UserEntity userEntity = UserApi.getLocalUserEntity(mContext);
        if (userEntity != null) {
            long id = userEntity.getId();
            UserApi.getAddresses(mContext, String.valueOf(id), new ResponseCallBack<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray jsonArray = response.getJSONArray("buyer_address_list");
                        Type type = new TypeToken<ArrayList<BuyerAddressEntity>>() {
                        }.getType();
                        ArrayList<BuyerAddressEntity> list = JsonUtils.fromJson(jsonArray.toString(), type);
                        if (list != null) {
                            mData.clear();
                            for (BuyerAddressEntity bae : list) {
                                if (TextUtils.isEmpty(bae.getName()) && TextUtils.isEmpty(bae.getPhone()) && TextUtils.isEmpty(bae.getAddress())) {
                                    continue;
                                }
                                mData.add(bae);
                            }
                            mAdapter.notifyDataSetChanged();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorReason = VolleyErrorHelper.getMessage(error);
                    AlertUtil.showToast(mContext, errorReason);
                }
            });
        }
    }

    @Override
    public void onDeleteSuccess(BuyerAddressEntity object) {
        // ArrayList.remove(Object) drops the first element that equals the given object. If no
        // element matches, mData stays as it was and the refresh changes nothing.
        mData.remove(object);
        mAdapter.notifyDataSetChanged();

    }
}
