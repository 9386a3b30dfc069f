/*
 * Shows a paged list of orders filtered by a status type passed in the intent, and loads the next
 * page when the last row becomes visible. doFirstQuery, run on every onStart, and
 * OnFinishOperateOrder both reset to page 0 and replace the list, while doQuery appends the page
 * held in mPage. mShouldAddPage is set by comparing each response's size with Config.PAGE_SIZE,
 * and it decides whether reaching the end asks for another page. Tapping a row opens the order
 * detail screen with that order's id. When the adapter reports a finished order operation, the
 * list reloads without a progress dialog.
 */
package com.almezo.anz.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.OrderAdapter;
import com.almezo.anz.android.api.PublicApi;
import com.almezo.anz.android.model.OrderEntity;
import com.almezo.anz.android.tools.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe 订单页面
 */
public class OrderActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OrderAdapter.OnOperateOrderListener,PullToRefreshBase.OnLastItemVisibleListener  {

    /**
     * Extras key for the status filter. The values handled are the Config status constants in
     * getTitleByType; any other value still goes to the server, but the header keeps the layout's
     * title.
     */
    public static final String KEY_ORDER_QUERY_TYPE = "KEY_ORDER_QUERY_TYPE";
    private ImageButton mBackup;
    private ImageButton mRight;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private ArrayList<OrderEntity> mData;
    private OrderAdapter mAdapter;
    /**
     * True when the last page came back full, so another page may exist; it stays false after a
     * short or empty page.
     */
    private boolean mShouldAddPage = true;
    /**
     * Zero-based page index sent to getOrders; page 0 always replaces the list, and any higher
     * page is appended to it.
     */
    private int mPage = 0;

    //订单类型
    private int mType = Config.ORDER_DEFAULT_STATUS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_order);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // With no key in the extras, the filter falls back to ORDER_DEFAULT_STATUS, which is
            // titled as all orders.
            mType = bundle.getInt(KEY_ORDER_QUERY_TYPE, Config.ORDER_DEFAULT_STATUS);
        }
        initHead();
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.order_list);
        // Pull gestures are off, so new pages load only through onLastItemVisible, never by
        // pulling.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mPullToRefreshListView.setOnLastItemVisibleListener(this);
        TextView empty = (TextView) findViewById(R.id.empty);
        mPullToRefreshListView.setEmptyView(empty);
        // The inner ListView carries the library's header row, so click positions are one ahead of
        // adapter indices (see onItemClick).
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setOnItemClickListener(this);
        mData = new ArrayList<OrderEntity>();
        mAdapter = new OrderAdapter(mContext, mData);
        mAdapter.setOnOperateOrderListener(this);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Maps a status constant to its header text, for example ORDER_STATUS_SHIPPED to the
     * unreceived title. It returns null for any other value, and initHead then leaves the title
     * unchanged.
     */
    private String getTitleByType(int type) {
        String title = null;
        switch (type) {
            case Config.ORDER_DEFAULT_STATUS:
                title = mContext.getString(R.string.user_order_all);
                break;
            case Config.ORDER_STATUS_CANCEL:
                title = mContext.getString(R.string.user_order_cancel);
                break;
            case Config.ORDER_STATUS_CREATE:
                title = mContext.getString(R.string.user_order_unpaid);
                break;
            case Config.ORDER_STATUS_SHIPPED:
                title = mContext.getString(R.string.user_order_unreceive);
                break;
            default:
                break;
        }
        return title;
    }

    private void initHead() {
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        mRight = (ImageButton) findViewById(R.id.top_btn_right);
        mRight.setVisibility(View.GONE);
        mBackup.setOnClickListener(this);
        TextView title = (TextView)  findViewById(R.id.top_title);
        if (!TextUtils.isEmpty(getTitleByType(mType))) {
            title.setText(getTitleByType(mType));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading from page 0 in onStart refreshes the list each time the screen becomes visible
        // again, such as after returning from order detail.
        doFirstQuery();
    }

    private void doFirstQuery() {
        // Reset before the request so later pages count up from 0 again.
        mPage = 0;
        PublicApi.getOrders(mContext, mType, mPage, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeProgressDialog();
                try {
                    // getJSONArray throws JSONException when "order_list" is absent. That
                    // exception is caught below, so the rows and paging flag stay as they were.
                    JSONArray array = response.getJSONArray("order_list");
                    Type collectionType = new TypeToken<ArrayList<OrderEntity>>() {
                    }.getType();
                    ArrayList<OrderEntity> list = JsonUtils.fromJson(array.toString(), collectionType);
                    if (list != null && !list.isEmpty()) {
                        // If PAGE_SIZE were 10, a first page of 7 orders would set the flag false
                        // and stop paging, while exactly 10 would allow one more request.
                        if (list.size() < Config.PAGE_SIZE) {
                            mShouldAddPage = false;
                        } else {
                            mShouldAddPage = true;
                        }
                        mData.clear();
                        mData.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // An empty first page clears any old rows, so the empty view shows and
                        // paging stops.
                        mShouldAddPage = false;
                        mData.clear();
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
                showProgressDialog("", "正在查询");
            }
        });
    }

    @Override
    public void onLastItemVisible() {
        // The flag is only true after a full page, so reaching the end after a short or empty page
        // sends no request.
        if (mShouldAddPage) {
            // The page is raised before the request and lowered again in onErrorResponse.
            mPage = mPage + 1;
            doQuery();
        }
    }

    private void doQuery() {
        PublicApi.getOrders(mContext, mType, mPage, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeProgressDialog();
                try {
                    JSONArray array = response.getJSONArray("order_list");
                    Type collectionType = new TypeToken<ArrayList<OrderEntity>>() {
                    }.getType();
                    ArrayList<OrderEntity> list = JsonUtils.fromJson(array.toString(), collectionType);
                    if (list != null && !list.isEmpty()) {
                        if (list.size() < Config.PAGE_SIZE) {
                            mShouldAddPage = false;
                        } else {
                            mShouldAddPage = true;
                        }
                        // Pages after 0 are added to the end of the existing rows instead of
                        // replacing them.
                        mData.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // An empty page only stops paging; mPage stays at that page and no rows
                        // change.
                        mShouldAddPage = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                // The page that failed is asked for again when the list's end shows next.
                mPage = mPage - 1;
                String msg = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, msg);
            }

            @Override
            public void onLoading() {
                showProgressDialog("", "正在加载");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_btn_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header row takes position 0, so the first order is at position 1 and maps to adapter
        // index 0.
        OrderEntity orderEntity = (OrderEntity) mAdapter.getItem(position - 1);
        Bundle bundle = new Bundle();
        // The detail screen receives only the order id, under the key "id".
        bundle.putLong("id", orderEntity.getOrder_info().getOrder_id());
        Utils.redirectAndPrameter(mContext, OrderDeatilActivity.class, bundle);
    }

    @Override
    public void OnBeginOperateOrder() {

    }

    @Override
    public void OnFinishOperateOrder() {
        // Reloads from page 0 and replaces the rows, like doFirstQuery. This reload neither shows
        // nor closes a progress dialog.
        mPage = 0;
        PublicApi.getOrders(mContext, mType, mPage, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("order_list");
                    Type collectionType = new TypeToken<ArrayList<OrderEntity>>() {
                    }.getType();
                    ArrayList<OrderEntity> list = JsonUtils.fromJson(array.toString(), collectionType);
                    if (list != null && !list.isEmpty()) {
                        if (list.size() < Config.PAGE_SIZE) {
                            mShouldAddPage = false;
                        } else {
                            mShouldAddPage = true;
                        }
                        mData.clear();
                        mData.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mShouldAddPage = false;
                        mData.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // On failure only a toast appears. The rows already shown stay as they were, and mPage
            // stays at 0.
            @Override
            public void onErrorResponse(VolleyError error) {
                String msg = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, msg);
            }
        });
    }
}
