/*
 * Supplies one HomeNewsFragment page per home category, titled with the category's name. Fragments
 * are cached by category id, so repeated requests for a category reuse one instance. Each request
 * replaces that instance's arguments with the current category.
 */
package com.almezo.anz.android.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.almezo.anz.android.fragment.HomeNewsFragment;
import com.almezo.anz.android.model.HomeCategoryEntity;

import java.util.HashMap;
import java.util.List;

public class HomeCategoryPagerAdapter extends FragmentStatePagerAdapter {
    private List<HomeCategoryEntity> mCategoryList;
    /**
     * Entries are only ever added, so each category's fragment stays referenced for as long as the
     * adapter lives.
     */
    private HashMap<Long, HomeNewsFragment> mHashMap = new HashMap<Long, HomeNewsFragment>();

    public HomeCategoryPagerAdapter(FragmentManager fm, List<HomeCategoryEntity> categoryList) {
        super(fm);
        this.mCategoryList = categoryList;
    }

    /**
     * A null category at the position yields null instead of a fragment.
     */
    @Override
    public Fragment getItem(int position) {
        HomeCategoryEntity homeCategoryEntity = mCategoryList.get(position);
        HomeNewsFragment fragment = null;
        if (homeCategoryEntity == null) {
            return null;
        } else {
            long categoryId = homeCategoryEntity.getId();
            fragment = mHashMap.get(categoryId);
            if (fragment == null) {
                fragment = new HomeNewsFragment();
                mHashMap.put(categoryId, fragment);
            }
            Bundle data = new Bundle();
            data.putSerializable(HomeNewsFragment.CATEGORYFRAGMENT_KEY_DATA, homeCategoryEntity);
            // Arguments are replaced on every call, so a reused fragment always carries the
            // category currently at that position.
            fragment.setArguments(data);
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The category is dereferenced without a null check, so a null entry here throws
        // NullPointerException.
        return mCategoryList.get(position).getName();
    }

    @Override
    public int getCount() {
        // The list is held by reference, so the page count follows later changes to it once the
        // pager is told via notifyDataSetChanged.
        return mCategoryList.size();
    }
}
