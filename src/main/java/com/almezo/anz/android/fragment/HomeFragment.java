/*
 * Shows a scrollable row of tabs above a ViewPager, built from the news categories returned by
 * NewsApi.getNewsType. onCreateView sets up the header and finds the pager and tab views.
 * onActivityCreated then requests the categories, and on a non-empty reply refreshCategorys
 * attaches a HomeCategoryPagerAdapter and binds the tabs to it. If the request fails, the reply is
 * null or the list is empty, the pager gets no adapter and no tabs appear.
 */
package com.almezo.anz.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.almezo.android.library.base.BaseFragment;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.android.library.utils.JsonUtils;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.HomeCategoryPagerAdapter;
import com.almezo.anz.android.api.NewsApi;
import com.almezo.anz.android.model.HomeCategoryEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: HomeFragment
 * @Description: home fragment
 */
public class HomeFragment extends BaseFragment {
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.layout_fragment_home, container, false);

        initHeadView(contentView);
        initView(contentView);
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        NewsApi.getNewsType(mContext, new ResponseCallBack<JSONObject>() {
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
                // Only a non-null reply is parsed; otherwise the dialog is closed and nothing else
                // changes.
                if (response != null) {
                    //解析列表数据
                    try {
                        JSONArray list = response.getJSONArray("news_type_list");
                        Type type = new TypeToken<ArrayList<HomeCategoryEntity>>() {
                        }.getType();
                        ArrayList<HomeCategoryEntity> categoryEntityList = JsonUtils.fromJson(list.toString(), type);
                        // An empty or unparsed category list leaves the pager untouched.
                        if (categoryEntityList != null && !categoryEntityList.isEmpty()) {
                            refreshCategorys(categoryEntityList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void initView(View contentView) {
        mViewPager = (ViewPager) contentView.findViewById(R.id.home_tab_pager);
        mTabLayout = (TabLayout) contentView.findViewById(R.id.home_tab_layout);
        // Scrollable mode lets many categories run past the screen width instead of squeezing
        // every tab to fit.
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

    }

    private void initHeadView(View view) {
        //返回按钮
        ImageButton backup = (ImageButton) view.findViewById(R.id.top_btn_left);
        ImageButton right = (ImageButton) view.findViewById(R.id.top_btn_right);

        // INVISIBLE hides the buttons but keeps their space in the header.
        right.setVisibility(View.INVISIBLE);
        backup.setVisibility(View.INVISIBLE);
        //标题
        TextView title = (TextView) view.findViewById(R.id.top_title);
        title.setText(R.string.fragment_title_news);
    }

    /**
     * Runs after each successful load and builds a fresh adapter from the given list, replacing
     * any previous one.
     */
    private void refreshCategorys(ArrayList<HomeCategoryEntity> categoryEntityList) {

        // The pager adapter gets this fragment's child fragment manager, so the fragments it
        // manages are nested inside this one.
        HomeCategoryPagerAdapter categoryPagerAdapter = new HomeCategoryPagerAdapter(getChildFragmentManager(), categoryEntityList);
        mViewPager.setAdapter(categoryPagerAdapter);
        mViewPager.setCurrentItem(0);
        // The tabs are built from the adapter attached above, so setAdapter must come before this
        // call.
        mTabLayout.setupWithViewPager(mViewPager);
    }

}
