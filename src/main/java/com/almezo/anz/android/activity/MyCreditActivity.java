/*
 * Shows two tabs of credit orders, each backed by a fragment, and labels each tab with a count
 * fetched from the server. onCreate builds the fragment list, hands it to a pager adapter and
 * binds the TabLayout to the ViewPager. onResume then asks PublicApi.getCreditCount for the counts
 * each time the screen comes back to the foreground. The callback stores the two counts in fields
 * that the adapter's getPageTitle reads, and notifyDataSetChanged makes the tabs pick up the new
 * titles.
 */
package com.almezo.anz.android.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.almezo.android.library.base.BaseActivity;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.anz.android.R;
import com.almezo.anz.android.api.PublicApi;
import com.almezo.anz.android.fragment.CreditAlreadFragment;
import com.almezo.anz.android.fragment.CreditBorrowFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe 我的信用界面
 */
public class MyCreditActivity extends BaseActivity implements View.OnClickListener {
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ArrayList<Fragment> mList;
    private PagerAdapter mPagerAdapter;

    private ImageButton mBackup;
    private ImageButton mRight;

    /**
     * Both counts start at 0, so the tabs read "（0）" until a response arrives, and they keep the
     * last value if a request fails.
     */
    private long mBorrowPayCount = 0;
    private long mAlreadyPayCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_my_credit);
        initHead();
        mTabLayout = (TabLayout) findViewById(R.id.my_credit_tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.my_credit__tab_pager);
        mList = new ArrayList<Fragment>();
        mList.add(new CreditBorrowFragment());
        mList.add(new CreditAlreadFragment());
        // The order of the list sets the tab order: position 0 is the borrow fragment, which
        // matches the position == 0 check in getPageTitle.
        mPagerAdapter = new CreditFragmentPagerAdapter(getSupportFragmentManager(), mList);
        mViewPager.setAdapter(mPagerAdapter);
        //设置初始时当前页显示的页面，默认显示tab1
        mViewPager.setCurrentItem(0);
        // This runs after the adapter is set, so the tabs are filled from the adapter's page count
        // and titles.
        mTabLayout.setupWithViewPager(mViewPager);
    }

    private void initHead() {
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        mRight = (ImageButton) findViewById(R.id.top_btn_right);
        // Only the back button is used on this screen, so the right-hand slot is hidden.
        mRight.setVisibility(View.GONE);
        mBackup.setOnClickListener(this);
        ((TextView) findViewById(R.id.top_title)).setText(R.string.user_my_credit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running this in onResume refreshes the counts every time the user returns here, not only
        // on first creation.
        PublicApi.getCreditCount(mContext, new ResponseCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeProgressDialog();
                // A null response leaves both counts and the titles as they were; the dialog is
                // still closed.
                if (response == null) {
                    return;
                }
                try {
                    // getInt throws JSONException if a key is missing or not numeric. If the
                    // second key fails, the first count is already stored but the titles are not
                    // redrawn.
                    mBorrowPayCount = response.getInt("borrowPayCount");
                    mAlreadyPayCount = response.getInt("alreadyPayCount");
                    mPagerAdapter.notifyDataSetChanged();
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
            case R.id.top_btn_left:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Pager over the fragment list that onCreate passes in; each title adds a count read from the
     * outer activity's fields.
     */
    private class CreditFragmentPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mList;

        public CreditFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
            super(fm);
            mList = list;
        }

        @Override
        public Fragment getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // For example, a borrowPayCount of 3 gives the borrow title followed by "（3）" in
            // full-width parentheses. Every position other than 0 gets the already-paid title.
            return position == 0 ? mContext.getString(R.string.tab_tltle_borrow_pay_order) + "（" + mBorrowPayCount + "）" : mContext.getString(R.string.tab_tltle_already_pay_order) + "（" + mAlreadyPayCount + "）";
        }
    }
}
