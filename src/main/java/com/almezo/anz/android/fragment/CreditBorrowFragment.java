/*
 * Shows a paged list of credit entries requested from PublicApi.getCreditInfo with a fixed 0L
 * argument, adding the next page whenever the last row becomes visible. onCreateView must run
 * first, since it creates mData and the CreditAdapter that wraps it; onActivityCreated then loads
 * page 0 into that list. doQuery appends each later page, and OnFinishOperateOrder, invoked by the
 * adapter, fetches page 0 again and replaces the rows. mPage and mShouldAddPage carry the paging
 * state across these calls, and a tapped row opens OrderDeatilActivity with its order id.
 */
package com.almezo.anz.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.almezo.android.library.base.BaseFragment;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.activity.OrderDeatilActivity;
import com.almezo.anz.android.adapter.CreditAdapter;
import com.almezo.anz.android.api.PublicApi;
import com.almezo.anz.android.model.CreditEntity;
import com.almezo.anz.android.tools.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: CreditBorrowFragment
 */
public class CreditBorrowFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnLastItemVisibleListener, CreditAdapter.OnOperateOrderListener {

    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private CreditAdapter mAdapter;
    /**
     * Shared with mAdapter by reference, so loads edit this list in place and then notify the
     * adapter; assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<CreditEntity> mData;
    /**
     * Cleared when a reply holds fewer rows than Config.PAGE_SIZE or none at all, after which
     * scrolling to the end requests nothing.
     */
    private boolean mShouldAddPage = true;
    /**
     * Page index sent with each request: 0 for a full reload, then one higher for every page
     * appended.
     */
    private int mPage = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.layout_fragment_credit, container, false);
        mPullToRefreshListView = (PullToRefreshListView) contentView.findViewById(R.id.credit_list);
        // With pulling disabled, the only way to load more is the OnLastItemVisibleListener
        // registered next.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mPullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        mPullToRefreshListView.setOnLastItemVisibleListener(this);

        TextView empty = (TextView) contentView.findViewById(R.id.empty);
        // Shown instead of the list whenever the adapter reports no rows.
        mPullToRefreshListView.setEmptyView(empty);

        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setDividerHeight((int) mContext.getResources().getDimension(R.dimen.divider_height));
        mListView.setOnItemClickListener(this);
        mData = new ArrayList<>();
        mAdapter = new CreditAdapter(mContext, mData);
        // Lets the adapter call OnFinishOperateOrder when an operation on an order is done.
        mAdapter.setOnOperateOrderListener(this);
        mListView.setAdapter(mAdapter);


        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resets paging so this first load asks for page 0 and, on a non-empty reply, replaces
        // mData.
        mPage = 0;
        PublicApi.getCreditInfo(mContext, 0L, mPage, new ResponseCallBack<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                String errorMessage = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, errorMessage);
            }

            @Override
            public void onLoading() {

                showProgressDialog("", "正在查询");
            }

            @Override
            public void onResponse(@Nullable JSONObject response) {
                closeProgressDialog();
                try {
                    JSONArray list = response.getJSONArray("credit_list");
                    Type type = new TypeToken<ArrayList<CreditEntity>>() {
                    }.getType();
                    ArrayList<CreditEntity> creditList = JsonUtils.fromJson(list.toString(), type);
                    if (creditList != null && !creditList.isEmpty()) {
                        // Fewer rows than a full page means no further page exists: with a
                        // PAGE_SIZE of 10, a reply of 4 ends paging, while 10 keeps it on.
                        if (creditList.size() < Config.PAGE_SIZE) {
                            mShouldAddPage = false;
                        } else {
                            mShouldAddPage = true;
                        }
                        mData.clear();
                        mData.addAll(creditList);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // No rows: paging stops, and whatever is already listed stays.
                        mShouldAddPage = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLastItemVisible() {
        // Only while another page is expected: advances mPage, then doQuery requests that page.
        if (mShouldAddPage) {
            mPage++;
            doQuery();
        }
    }

    /**
     * Requests page mPage and adds its rows after the ones already listed, applying the same
     * end-of-data check as the first load.
     */
    private void doQuery() {
        PublicApi.getCreditInfo(mContext, 0L, mPage, new ResponseCallBack<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                // The page that failed is asked for again when the list's end shows next.
                mPage--;
                String errorMessage = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, errorMessage);
            }

            @Override
            public void onLoading() {
                showProgressDialog("", "正在加载");
            }

            @Override
            public void onResponse(@Nullable JSONObject response) {
                closeProgressDialog();
                try {
                    JSONArray list = response.getJSONArray("credit_list");
                    Type type = new TypeToken<ArrayList<CreditEntity>>() {
                    }.getType();
                    ArrayList<CreditEntity> creditList = JsonUtils.fromJson(list.toString(), type);
                    if (creditList != null && !creditList.isEmpty()) {
                        if (creditList.size() < Config.PAGE_SIZE) {
                            mShouldAddPage = false;
                        } else {
                            mShouldAddPage = true;
                        }
                        // Adds after the existing rows instead of replacing them, so pages stack
                        // in request order.
                        mData.addAll(creditList);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mShouldAddPage = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts one because list positions start one row before the adapter's first item;
        // position 3 maps to adapter item 2.
        CreditEntity creditEntity = (CreditEntity) mAdapter.getItem(position-1);
        Bundle b = new Bundle();
        // The order id travels to OrderDeatilActivity in the Bundle under the key "id".
        b.putLong("id", creditEntity.getOrder().getOrder_info().getOrder_id());
        Utils.redirectAndPrameter(mContext, OrderDeatilActivity.class, b);
    }

    @Override
    public void OnBeginOperateOrder() {

    }

    @Override
    public void OnFinishOperateOrder() {
        // Full reload from page 0 after the adapter reports a finished operation; no onLoading
        // override, so no progress dialog is shown or closed.
        mPage = 0;
        PublicApi.getCreditInfo(mContext, 0L, mPage, new ResponseCallBack<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, errorMessage);
            }

            @Override
            public void onResponse(@Nullable JSONObject response) {
                try {
                    JSONArray list = response.getJSONArray("credit_list");
                    Type type = new TypeToken<ArrayList<CreditEntity>>() {
                    }.getType();
                    ArrayList<CreditEntity> creditList = JsonUtils.fromJson(list.toString(), type);
                    if (creditList != null && !creditList.isEmpty()) {
                        if (creditList.size() < Config.PAGE_SIZE) {
                            mShouldAddPage = false;
                        } else {
                            mShouldAddPage = true;
                        }
                        mData.clear();
                        mData.addAll(creditList);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // An empty reply clears the list as well, so the empty view replaces rows
                        // that are no longer returned.
                        mShouldAddPage = false;
                        mData.clear();
                        mAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
