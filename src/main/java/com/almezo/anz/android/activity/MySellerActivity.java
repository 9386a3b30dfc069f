/*
 * Lists the user's sellers and offers two routes to BindSellerActivity: the bind button and the
 * top-right add icon. onCreate wires a SellerAdapter to mData and sets an empty view that shows
 * while the list has no rows. onResume calls UserApi.getTotal each time the screen returns, so the
 * list is reloaded after the user binds a seller and comes back. The response's "total" object is
 * parsed into a TotalEntity, and its seller list replaces the contents of mData.
 */
package com.almezo.anz.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.SellerAdapter;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.model.SellerEntity;
import com.almezo.anz.android.model.TotalEntity;
import com.almezo.anz.android.tools.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe 我的分销商
 */
public class MySellerActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBackup;
    private ImageButton mRight;
    private Button mBind;
    private ListView mListView;
    private SellerAdapter mAdapter;

    /**
     * The adapter is built from this instance, and onResume refills it in place with clear and add
     * instead of assigning a new list.
     */
    private ArrayList<SellerEntity> mData = new ArrayList<SellerEntity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_my_seller);
        initHead();
        mBind = (Button) findViewById(R.id.seller_bind_seller);
        mBind.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.listView);
        LinearLayout empty = (LinearLayout) findViewById(R.id.empty);
        // The ListView shows this layout in place of rows whenever the adapter reports no items,
        // for example before the first response or after an empty seller list.
        mListView.setEmptyView(empty);
        mAdapter = new SellerAdapter(mContext, mData);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void initHead() {
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        mRight = (ImageButton) findViewById(R.id.top_btn_right);
        // The right button gets an add icon and opens the same bind screen as mBind.
        mRight.setImageResource(R.drawable.ic_add);
        mBackup.setOnClickListener(this);
        mRight.setOnClickListener(this);
        ((TextView) findViewById(R.id.top_title)).setText(R.string.user_my_seller);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requested in onResume rather than onCreate, so a seller bound on another screen appears
        // when the user comes back.
        UserApi.getTotal(mContext, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeProgressDialog();
                if (response == null) {
                    return;
                }
                try {
                    // getJSONObject throws JSONException if "total" is missing. That exception is
                    // caught below, so the current rows stay as they were.
                    TotalEntity totalEntity = JsonUtils.fromJson(response.getJSONObject("total").toString(),TotalEntity.class);
                    ArrayList<SellerEntity> list = totalEntity.getSeller_list();
                    // A null list keeps the current rows. An empty list clears mData, and after
                    // notifyDataSetChanged the empty view shows.
                    if (list != null) {
                        mData.clear();
                        for (SellerEntity sellerEntity : list) {
                            mData.add(sellerEntity);
                        }
                        mAdapter.notifyDataSetChanged();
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
                showProgressDialog("", "正在查询...");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.seller_bind_seller:
                Utils.redirect(mContext, BindSellerActivity.class);
                break;
            case R.id.top_btn_left:
                finish();
                break;
            case R.id.top_btn_right:
                // The header add icon and the bind button lead to the same screen.
                Utils.redirect(mContext, BindSellerActivity.class);
                break;
            default:
                break;
        }
    }
}
