/*
 * Runs a goods search screen with an autocomplete box fed from stored search history, a paged
 * result list and a popup of recent searches. onCreate wires the views and either searches at once
 * for a search_text intent extra or, when history exists, shows the recent-search popup. The
 * search button, an autocomplete pick, a popup pick and reaching the list's last row each end in
 * search(). search() reads the shared search_text and mPage, requests one page from ShopApi and
 * appends it to mData. mPage must therefore be set before search() is called, and a page of 0
 * starts a fresh result list.
 */
package com.almezo.anz.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.UiUtil;
import com.almezo.anz.android.AnzApplication;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.GoodsListAdapter;
import com.almezo.anz.android.adapter.SearchHistoryAdapter;
import com.almezo.anz.android.api.ShopApi;
import com.almezo.anz.android.model.GoodsBean;
import com.almezo.anz.android.model.GoodsList;
import com.almezo.anz.android.model.SearchHistory;
import com.almezo.anz.android.tools.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    /**
     * Injected by ViewUtils.inject in onCreate, so it is null until that call has run.
     */
    @ViewInject(R.id.search_list)
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private ArrayList<GoodsBean> mData;
    private GoodsListAdapter mAdapter;
    private AppCompatAutoCompleteTextView mSearchView;
    /**
     * Holds the stored history rows that back the autocomplete adapter; the search button appends
     * newly saved entries here so suggestions grow without reloading the table.
     */
    private List<SearchHistory> mList;
    private String search_text;
    private PopupWindow popupWindow;

    /**
     * Anchor view for the recent-search popup opened from onCreate.
     */
    @ViewInject(R.id.search_layout)
    private FrameLayout search_layout;
    //是否可以加载下一页
    private boolean mShouldAddPage = true;
    //当前加载第几页
    private int mPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_search);
        ViewUtils.inject(this);

        mSearchView = (AppCompatAutoCompleteTextView) this.findViewById(R.id.search_view);
        try {
            // A database failure is only logged, which leaves mList null and lets the fallback
            // below supply an empty list.
            mList = AnzApplication.getInstance().getDb().findAll(Selector.from(SearchHistory.class));
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (mList == null) {
            mList = new ArrayList<>();
        }
        ArrayAdapter<SearchHistory> adapter = new ArrayAdapter<SearchHistory>(mContext, android.R.layout.simple_list_item_1, mList);
        mSearchView.setAdapter(adapter);

        mSearchView.setSingleLine(true);
        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion resets to page 0, so search() clears the previous results
                // before the new query's first page arrives.
                search_text = ((SearchHistory) parent.getAdapter().getItem(position)).getText();
                mSearchView.setText(search_text);
                mSearchView.setSelection(search_text.length());
                mPage = 0;
                search();
            }
        });

        // Pull gestures are switched off; paging happens only through the last-item-visible
        // listener below.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mPullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Once a short or empty page has cleared mShouldAddPage, further scrolls to the
                // bottom request nothing.
                if (mShouldAddPage) {
                    mPage++;
                    search();
                }
            }
        });
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setOnItemClickListener(this);
        mData = new ArrayList<>();
        mAdapter = new GoodsListAdapter(mContext, mData);
        mListView.setAdapter(mAdapter);

        search_text = this.getIntent().getStringExtra("search_text");
        if (search_text != null) {
            // Raising the threshold while the text is set programmatically keeps the suggestion
            // dropdown from opening; restoring it to 1 lets the user's first typed character
            // filter again.
            mSearchView.setThreshold(Integer.MAX_VALUE);
            mSearchView.setText(search_text);
            mSearchView.setSelection(search_text.length());
            mSearchView.setThreshold(1);
            // mPage is still 0 from its initializer here, so this loads the first page.
            search();
        } else {
            if (mList.size() > 0) {
                // The popup is shown 200 ms later, after onCreate has returned, so search_layout
                // is laid out before it is used as the anchor.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        initPoupWindow(search_layout);
                    }
                }, 200);
            }
        }
    }

    private void search() {
        // Page 0 starts a new query, so earlier results are dropped; later pages are appended to
        // what is already shown.
        if (mPage == 0) {
            mData.clear();
        }
        ShopApi.getGoodsList(this, mPage, "", "", "", "", "", Config.PAGE_SIZE, search_text,
                new ResponseCallBack<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("ANZ", response.toString());
                        GoodsList goodsListBean = new Gson().fromJson(response.toString(), GoodsList.class);
                        if (goodsListBean != null && goodsListBean.getGoodsLists() != null) {
                            if (goodsListBean.getGoodsLists().size() == 0) {
                                AlertUtil.showToast(mContext, "该商品不存在");
                            }
                            // A page shorter than Config.PAGE_SIZE is taken as the last one: if
                            // the size were 20, a reply of 7 items stops paging, while a full 20
                            // allows another request at the next bottom scroll.
                            if (goodsListBean.getGoodsLists().size() < Config.PAGE_SIZE) {
                                mShouldAddPage = false;
                            } else {
                                mShouldAddPage = true;
                            }
                            mData.addAll(goodsListBean.getGoodsLists());
                            mAdapter.notifyDataSetChanged();
                        } else {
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
                        closeProgressDialog();
                        String msg = VolleyErrorHelper.getMessage(error);
                        AlertUtil.showToast(mContext, msg);
                    }

                    @Override
                    public void onLoading() {
                        super.onLoading();
                        // Sets up the loading dialog that both onResponse and onErrorResponse
                        // close.
                        showProgressDialog("", "加载中...");
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The refreshable list has one header row before the data, so list position 1 maps to
        // adapter index 0.
        GoodsBean goods = (GoodsBean) mAdapter.getItem(position - 1);
        Bundle data = new Bundle();
        data.putInt("goods_id", goods.getGoodsId());
        Utils.redirectAndPrameter(mContext, ProductDetailActivity.class, data);
    }

    @OnClick({R.id.btn_search, R.id.search_back})
    public void click(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                // Trimmed input is used for both the query and the history entry, so "  shoes " is
                // searched and stored as "shoes".
                search_text = mSearchView.getText().toString().trim();
                if (search_text.equals("")) {
                    AlertUtil.showToast(mContext, "输入不能为空");
                    return;
                }
                mPage = 0;
                search();
                SearchHistory searchHistory = null;
                try {
                    // An exact-text lookup keeps duplicates out of the history table; an existing
                    // entry is neither saved again nor moved.
                    searchHistory = AnzApplication.getInstance().getDb().findFirst(Selector.from(SearchHistory.class).where("text", "=",
                            search_text));
                } catch (DbException e) {
                    e.printStackTrace();
                }
                if (searchHistory == null) {
                    SearchHistory sh = new SearchHistory();
                    sh.setDate(System.currentTimeMillis());
                    sh.setText(search_text);
                    try {
                        AnzApplication.getInstance().getDb().saveBindingId(sh);
                        mList.add(sh);
                        // A fresh adapter over the extended mList is installed so the new entry
                        // appears among the suggestions.
                        ArrayAdapter<SearchHistory> adapter1 = new ArrayAdapter<SearchHistory>(mContext,
                                android.R.layout.simple_list_item_1, mList);
                        mSearchView.setAdapter(adapter1);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.search_back:
                finish();
                break;
        }
    }

    private void initPoupWindow(View mview) {
        View pop_view = LayoutInflater.from(this).inflate(R.layout.layout_pop_search_history, null);
        // 创建并显示popWindow
        popupWindow = UiUtil.showPopupWindow(this, pop_view, mview, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        ListView lv = (ListView) pop_view.findViewById(R.id.lv_search_history);
        List<SearchHistory> histories = null;
        try {
            // orderBy with true sorts by id descending, so the limit of 10 keeps the ten most
            // recently saved searches.
            histories = AnzApplication.getInstance().getDb().findAll(Selector.from(SearchHistory.class).orderBy("id", true).limit(10));
        } catch (DbException e) {
            e.printStackTrace();
        }
        ArrayList<SearchHistory> datas = new ArrayList<SearchHistory>();
        datas.addAll(histories);
        lv.setAdapter(new SearchHistoryAdapter(this, datas));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the suggestion path, a popup pick leaves mPage unchanged; that is 0 only
                // when no bottom scroll has paged forward yet.
                popupWindow.dismiss();
                search_text = ((SearchHistory) ((SearchHistoryAdapter) parent.getAdapter()).getItem(position)).getText();
                if (search_text != null) {
                    mSearchView.setThreshold(Integer.MAX_VALUE);
                    mSearchView.setText(search_text);
                    mSearchView.setSelection(search_text.length());
                    mSearchView.setThreshold(1);
                    search();
                }
            }
        });
    }

}
