/*
 * Shows one news category as a pull-to-refresh list that loads pages from NewsApi and opens a
 * detail screen when a row is tapped. The category id is read from the fragment arguments once the
 * activity exists, and reading it starts the first load. Three request paths share mData, mPage
 * and mShouldAddPage. The first load and the pull-down refresh fetch page 0 and replace the rows,
 * while reaching the last row fetches the next page and appends it. A page shorter than
 * Config.PAGE_SIZE, or an empty one, stops further page requests until a refresh returns a full
 * page.
 */
package com.almezo.anz.android.fragment;

import android.os.Bundle;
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
import com.almezo.anz.android.activity.InfomationDetailActivity;
import com.almezo.anz.android.adapter.NewsItemAdapter;
import com.almezo.anz.android.api.NewsApi;
import com.almezo.anz.android.model.HomeCategoryEntity;
import com.almezo.anz.android.model.NewsItemEntity;
import com.almezo.anz.android.tools.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeNewsFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener {

    /**
     * Argument key under which the caller stores the serialized HomeCategoryEntity read in
     * onActivityCreated.
     */
    public final static String CATEGORYFRAGMENT_KEY_DATA = "CATEGORYFRAGMENT_KEY_DATA";
    /**
     * Bundle key that carries the tapped item's id to InfomationDetailActivity.
     */
    public static final String CATEGORYFRAGMENT_KEY_NEWS_ID = "CATEGORYFRAGMENT_KEY_NEWS_ID";
    private NewsItemAdapter mAdapter;
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * The adapter is built over this same list object, so every update clears or appends in place
     * and then notifies the adapter rather than assigning a new list.
     */
    private ArrayList<NewsItemEntity> mData = new ArrayList<>();
    /**
     * Gates onLastItemVisible: a short or empty page sets it false so no request is made past the
     * last page, and a full page sets it true again.
     */
    private boolean mShouldAddPage = true;
    /**
     * Zero-based page index sent to NewsApi; the refresh paths reset it to 0 and the last-row
     * handler increments it before asking for the next page.
     */
    private int mPage = 0;
    /**
     * Stays -1 until a category argument is found; without one the first load never runs.
     */
    private long mId=-1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_home_category, container, false);
        initView(view);
        return view;

    }

    private void initView(View view) {
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.home_layout_list);
        mPullToRefreshListView.setOnItemClickListener(this);
        // Only the pull-down gesture refreshes; further pages come from the last-item listener,
        // not from a pull at the end.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefreshListView.setOnRefreshListener(this);
        mPullToRefreshListView.setOnLastItemVisibleListener(this);
        TextView empty = (TextView) view.findViewById(R.id.empty);
        mPullToRefreshListView.setEmptyView(empty);
        ListView listView = mPullToRefreshListView.getRefreshableView();
        listView.setDividerHeight(20);
        mAdapter = new NewsItemAdapter(getContext(), mData);
        listView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() is dereferenced directly, so arguments must have been set; a missing
        // category entry leaves mId at -1 and skips the first load.
        HomeCategoryEntity homeCategoryEntity = (HomeCategoryEntity) getArguments().getSerializable(CATEGORYFRAGMENT_KEY_DATA);
        if(homeCategoryEntity != null) {
            mId = homeCategoryEntity.getId();
            refreshInfomations();
        }
    }

    /**
     * Loads page 0 behind a progress dialog and replaces the shown rows; it runs only for the
     * first load.
     */
    private void refreshInfomations() {
        mPage = 0;
        NewsApi.getNewsList(mContext, mId, mPage, new ResponseCallBack<JSONObject>() {
            @Override
            public void onLoading() {
                showProgressDialog("", "正在查询");
            }

            @Override
            public void onResponse(JSONObject response) {
                closeProgressDialog();
                if(response != null) {
                    try {
                        // A response without a "list" array throws JSONException, which is only
                        // printed, so the rows and paging flags stay as they were.
                        JSONArray list = response.getJSONArray("list");
                        Type type = new TypeToken<ArrayList<NewsItemEntity>>() {
                        }.getType();
                        // The array is turned back into text so JsonUtils can parse it with the
                        // generic ArrayList type captured by the TypeToken.
                        ArrayList<NewsItemEntity> mDatas = JsonUtils.fromJson(list.toString(), type);
                        if(null != mDatas && !mDatas.isEmpty()){
                            // For example, if Config.PAGE_SIZE were 10, a first page of 7 items
                            // shows those 7 and stops further page requests, while 10 items keeps
                            // them on.
                            if(mDatas.size() < Config.PAGE_SIZE) {
                                mShouldAddPage = false;
                            }else {
                                mShouldAddPage = true;
                            }
                            mData.clear();
                            mData.addAll(mDatas);
                            mAdapter.notifyDataSetChanged();
                        }else {
                            mShouldAddPage = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                String msg = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, msg);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is shifted down by one, so list position 1 maps to adapter item 0, because
        // the listener counts one row before the data.
        NewsItemEntity itemEntity = (NewsItemEntity) mAdapter.getItem(position-1);
        if(itemEntity != null) {
            Bundle bundle = new Bundle();
            bundle.putLong(CATEGORYFRAGMENT_KEY_NEWS_ID, itemEntity.getId());
            Utils.redirectAndPrameter(getActivity(), InfomationDetailActivity.class, bundle);
        }

    }

    @Override
    public void onLastItemVisible() {
        // When false, reaching the last row does nothing and the list stays at its current length.
        if(mShouldAddPage) {
            mPage ++;
            doQuery();
        }
    }

    /**
     * Fetches page mPage and appends it to the shown rows; the caller has already advanced mPage.
     */
    private void doQuery(){
        NewsApi.getNewsList(mContext, mId, mPage, new ResponseCallBack<JSONObject>() {
            @Override
            public void onLoading() {
                showProgressDialog("", "正在加载");
            }

            @Override
            public void onResponse(JSONObject response) {
                closeProgressDialog();
                if(response != null) {
                    try {
                        JSONArray list = response.getJSONArray("list");
                        Type type = new TypeToken<ArrayList<NewsItemEntity>>() {
                        }.getType();
                        ArrayList<NewsItemEntity> mDatas = JsonUtils.fromJson(list.toString(), type);
                        if(null != mDatas && !mDatas.isEmpty()){
                            if(mDatas.size() < Config.PAGE_SIZE) {
                                mShouldAddPage = false;
                            }else {
                                mShouldAddPage = true;
                            }
                            // Appended without clearing, so earlier pages stay above the new one.
                            mData.addAll(mDatas);
                            mAdapter.notifyDataSetChanged();
                        }else {
                            mShouldAddPage = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The page was not loaded, so the next last-row event asks for it again.
                mPage --;
                closeProgressDialog();
                String msg = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, msg);
            }
        });
    }

    /**
     * Makes the same page-0 request and replace as the first load, but ends the pull indicator
     * instead of showing a dialog, since no onLoading is overridden here.
     */
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        mPage = 0;
        NewsApi.getNewsList(mContext, mId, mPage, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Ended first, so the pull indicator closes whatever the response holds.
                mPullToRefreshListView.onRefreshComplete();
                if(response != null) {
                    try {
                        JSONArray list = response.getJSONArray("list");
                        Type type = new TypeToken<ArrayList<NewsItemEntity>>() {
                        }.getType();
                        ArrayList<NewsItemEntity> mDatas = JsonUtils.fromJson(list.toString(), type);
                        if(null != mDatas && !mDatas.isEmpty()){
                            if(mDatas.size() < Config.PAGE_SIZE) {
                                mShouldAddPage = false;
                            }else {
                                mShouldAddPage = true;
                            }
                            mData.clear();
                            mData.addAll(mDatas);
                            mAdapter.notifyDataSetChanged();
                        }else {
                            mShouldAddPage = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Ending the refresh here too keeps the indicator from staying up after a failed
                // request.
                mPullToRefreshListView.onRefreshComplete();
                String msg = VolleyErrorHelper.getMessage(error);
                AlertUtil.showToast(mContext, msg);
            }
        });

    }

}
