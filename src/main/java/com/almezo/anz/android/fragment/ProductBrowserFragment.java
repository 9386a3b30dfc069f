/*
 * Lists the goods of one category in a pull-to-refresh list that loads pages from ShopApi and
 * opens a product detail screen on tap. The category arrives as a serialized argument and is read
 * before the first query. Refresh and reaching the last row both go through doQuery, which reads
 * mPage. The shared clearData flag decides whether a response replaces or extends the rows. The
 * scroll listener estimates the scroll offset and tells the hosting ProductBrowserActivity whether
 * to show its back-to-top control, and back2top performs that scroll.
 */
package com.almezo.anz.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.almezo.android.library.base.BaseFragment;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.activity.ProductBrowserActivity;
import com.almezo.anz.android.activity.ProductDetailActivity;
import com.almezo.anz.android.adapter.GoodsListAdapter;
import com.almezo.anz.android.api.ShopApi;
import com.almezo.anz.android.model.GoodsBean;
import com.almezo.anz.android.model.GoodsCategoryList;
import com.almezo.anz.android.model.GoodsList;
import com.almezo.anz.android.tools.ScreenUtil;
import com.almezo.anz.android.tools.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductBrowserFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    private ListView mListView;
    private GoodsListAdapter mAdapter;
    private ArrayList<GoodsBean> mData;
    private boolean scrollFlag;// 标记是否滑动
    /**
     * Cleared by a page shorter than Config.PAGE_SIZE or by a response without a goods list, which
     * stops last-row requests until a full page arrives.
     */
    private boolean mShouldAddPage = true;
    /**
     * Zero-based page index passed to ShopApi; it is reset to 0 on refresh and advanced before
     * each next-page request.
     */
    private int mPage = 0;
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * Must be set before doQuery runs, since its category ids are read there; onActivityCreated
     * assigns it before the first query.
     */
    private GoodsCategoryList gcl;
    /**
     * Set by a refresh so the next successful response replaces the rows instead of appending;
     * doQuery clears it once it has been used.
     */
    private boolean clearData=false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_category_list, container, false);
        initView(view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expects the argument key "category" to hold a GoodsCategoryList; the first query starts
        // right after it is read.
        gcl = (GoodsCategoryList)getArguments().getSerializable("category");
        doQuery();
    }

    private void initView(View view) {
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.product_list);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                mPage = 0;
                // The old rows stay on screen until the new page arrives, and doQuery's response
                // drops them then.
                clearData = true;
                doQuery();
            }
        });
        mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if(mShouldAddPage) {
                    mPage ++;
                    doQuery();
                }
            }
        });
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setOnItemClickListener(this);
        mData = new ArrayList<GoodsBean>();
        mAdapter = new GoodsListAdapter(mContext, mData);
        mListView.setAdapter(mAdapter);
        View emptyView = View.inflate(getActivity(), R.layout.list_empty_data,null);
        mPullToRefreshListView.setEmptyView(emptyView);
        mPullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE: {// 是当屏幕停止滚动时
                        scrollFlag = false;
                        break;
                    }
                    case SCROLL_STATE_FLING: // 是当用户由于之前划动屏幕并抬起手指，屏幕产生惯性滑动时
                        scrollFlag = true;
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:// 是当用户在划动屏幕时
                        scrollFlag = true;
                        break;
                }

            }

            // The host activity must be a ProductBrowserActivity, because it is cast on every
            // scroll event; the back-to-top control shows once the estimated offset reaches half
            // the screen height, e.g. 960 pixels on a 1920-pixel-high screen.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 滚动超过半屏时显示回到顶部按钮
                if (getScrollY() >= ScreenUtil.getScreenHeight(getActivity()) / 2) {
                    ((ProductBrowserActivity)(getActivity())).setBack2Top(true);
                }
                else {
                    ((ProductBrowserActivity)(getActivity())).setBack2Top(false);
                }
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Shifted by one like the news list, so list position 1 reads adapter item 0; the goods id
        // then goes to ProductDetailActivity under "goods_id".
        GoodsBean goods = (GoodsBean)mAdapter.getItem(position-1);
        Bundle data = new Bundle();
        data.putInt("goods_id", goods.getGoodsId());
        Utils.redirectAndPrameter(mContext, ProductDetailActivity.class, data);
    }

    /**
     * Requests page mPage for the current category, with empty sort fields and Config.PAGE_SIZE
     * items per page.
     */
    private void doQuery(){
        String category_id="",parent_category_id="";
        // A category id of -1 is sent as an empty string instead of "-1"; the parent id below is
        // handled the same way.
        if(gcl.getCategoryId() == -1){
            category_id = "";
        }else{
            category_id = String.valueOf(gcl.getCategoryId());
        }
        if(gcl.getParentCategoryId() == -1){
            parent_category_id = "";
        }else{
            parent_category_id =String.valueOf(gcl.getParentCategoryId());
        }
        String sort_type = "";
        String sort = "";
        ShopApi.getGoodsList(getActivity(),mPage,sort_type,sort,"",parent_category_id,category_id,Config.PAGE_SIZE,"",new ResponseCallBack<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {
                // Ends the pull indicator on every success, whether the request came from a
                // refresh or a next page.
                mPullToRefreshListView.onRefreshComplete();
                GoodsList goodsListBean = new Gson().fromJson(response.toString(),GoodsList.class);
                // A response with no parsed body or no goods list changes no rows and stops
                // further page requests.
                if(null != goodsListBean && null != goodsListBean.getGoodsLists()) {
                    if (goodsListBean.getGoodsLists().size() < Config.PAGE_SIZE) {
                        mShouldAddPage = false;
                    } else {
                        mShouldAddPage = true;
                    }
                    // Rows are replaced only when a refresh asked for it; a next-page response
                    // appends, so page 2's items follow page 1's.
                    if(clearData){
                        clearData = false;
                        mData.clear();
                    }
                    mData.addAll(goodsListBean.getGoodsLists());
                    mAdapter.notifyDataSetChanged();
                }else{
                    mShouldAddPage = false;
                }
                closeProgressDialog();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // A failed next page is asked for again at the next scroll to the bottom.
                if (mPage > 0) {
                    mPage--;
                }
                // Both the pull indicator and the progress dialog are ended here, since the failed
                // request may have started either one.
                mPullToRefreshListView.onRefreshComplete();
                closeProgressDialog();
                String msg = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, msg);
            }

            @Override
            public void onLoading() {
                super.onLoading();
                showProgressDialog("", "加载中...");
            }
        });
    }

    public void back2top(){
        // Animates the list back to row 0.
        mListView.smoothScrollToPosition(0);
    }


    /**
     * Estimates the scroll offset by treating every row above as the height of the first visible
     * child: with first visible position 3, a 200-pixel child and its top at -50, the result is 50
     * + 600 = 650; with no child shown it returns 0.
     */
    public int getScrollY() {
        int scrollY = 0;
        View c = mListView.getChildAt(0);
        if (c == null)
            return 0;
        else {
            int firstVisiblePosition = mListView.getFirstVisiblePosition();
            int top = c.getTop();
            scrollY = -top + firstVisiblePosition * c.getHeight();
        }
        return scrollY;
    }


}
