/*
 * Shows the user's profile as three swipeable tabs, one fragment each for buyer, seller and offer,
 * with a TabLayout bound to a ViewPager. Tab titles come from mTitleList by the same index as the
 * fragments in mList, so both must stay in the same order. The top-right edit button opens
 * InfoAddressEditActivity. onPageSelected shows that button on the first tab and hides it on the
 * other two.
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

import com.almezo.android.library.base.BaseActivity;
import com.almezo.anz.android.R;
import com.almezo.anz.android.fragment.BuyerFragment;
import com.almezo.anz.android.fragment.OfferFragment;
import com.almezo.anz.android.fragment.SellerFragment;
import com.almezo.anz.android.tools.Utils;

import java.util.ArrayList;

/**
 * 描述: 存储个人信息页面
 */
public class UserInfoActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Title resources in page order. UserFragmentPagerAdapter.getPageTitle indexes this array by
     * position, so it needs one entry per fragment in mList.
     */
    private int[] mTitleList = {R.string.user_info_title_buyer, R.string.user_info_title_seller, R.string.user_info_title_offer};
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> mList;
    private ImageButton mBackup;
    private ImageButton mRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_user_info);
        initHead();
        mTabLayout = (TabLayout) findViewById(R.id.user_info_tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.user_info_tab_pager);
        mList = new ArrayList<>();

        // The add order fixes the page positions: buyer 0, seller 1, offer 2.
        mList.add(new BuyerFragment());
        mList.add(new SellerFragment());
        mList.add(new OfferFragment());
        mPagerAdapter = new UserFragmentPagerAdapter(getSupportFragmentManager(), mList);

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.addOnPageChangeListener(this);

        // setupWithViewPager builds the tabs from the adapter, taking each label from
        // getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);
    }

    private void initHead() {
        mBackup = (ImageButton) findViewById(R.id.top_btn_left);
        mRight = (ImageButton) findViewById(R.id.top_btn_right);
        mRight.setImageResource(R.drawable.ic_info_edit);
        mBackup.setOnClickListener(this);
        mRight.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.top_title);
        title.setText(R.string.user_info);
    }

    /**
     * Required by OnPageChangeListener. Scroll progress is not used.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The button's visibility changes only when a page is selected. Swiping to seller or offer
        // hides it, and returning to the buyer page shows it again.
        switch (position) {
            case 0:
                mRight.setVisibility(View.VISIBLE);
                break;
            case 1:
                mRight.setVisibility(View.GONE);
                break;
            case 2:
                mRight.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than these two ids are ignored.
        switch (v.getId()) {
            case R.id.top_btn_left:
                finish();
                break;
            case R.id.top_btn_right:
                Utils.redirect(mContext, InfoAddressEditActivity.class);
                break;
        }
    }

    /**
     * Serves the fragments already built in onCreate instead of creating them on demand, so
     * getItem returns those same instances.
     */
    private class UserFragmentPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> mList;

        public UserFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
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
            // The title comes from mTitleList at the same position. A fragment added to mList
            // without a matching title would throw ArrayIndexOutOfBoundsException here.
            return UserInfoActivity.this.mContext.getString(mTitleList[position]);
        }
    }
}
