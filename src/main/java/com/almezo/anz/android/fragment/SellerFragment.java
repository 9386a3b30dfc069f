/*
 * Inflates the seller layout and returns it as the fragment's view, adding no listeners, data
 * loading or state of its own.
 */
package com.almezo.anz.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.almezo.android.library.base.BaseFragment;
import com.almezo.anz.android.R;

public class SellerFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_fragment_seller, container, false);
		return v;
	}
}
