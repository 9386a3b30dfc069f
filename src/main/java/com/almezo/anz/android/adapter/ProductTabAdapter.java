/*
 * Supplies one product-browsing page per category to a view pager, with the category's name as the
 * tab title. Each page fragment is built on first request and given its category under the
 * argument key "category". It is then cached by position, so later requests and getFrgment return
 * that same instance.
 */
package com.almezo.anz.android.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.almezo.android.library.base.BaseFragment;
import com.almezo.anz.android.fragment.ProductBrowserFragment;
import com.almezo.anz.android.model.GoodsCategoryList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductTabAdapter extends FragmentPagerAdapter {

	private List<GoodsCategoryList> mList;
	private Map<Integer, BaseFragment> fragmentMap;

	public ProductTabAdapter(FragmentManager fm,List<GoodsCategoryList> list ) {
		super(fm);
		fragmentMap= new HashMap<Integer, BaseFragment>();
		mList = list ;
	}

	@Override
	public Fragment getItem(int position) {
		 BaseFragment fragment = fragmentMap.get(position);
		if (fragment == null) {
			fragment=new ProductBrowserFragment();
			Bundle data = new Bundle();
			data.putSerializable("category", mList.get(position));
			fragment.setArguments(data);
			fragmentMap.put(position, fragment);
		 }
		 return fragment; 
	}
	
	/**
	 * Returns null for a position whose page has not been requested yet.
	 */
	public Fragment getFrgment(int postion){
		return fragmentMap.get(postion);
	}

	/**
	 * Return the title of the item at <code>position</code>.
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		return mList.get(position).getCategoryName();
	}

	@Override
	public int getCount() {
		// Count and titles read the list directly, so the list must be non-null.
		return mList.size();
	}
}
